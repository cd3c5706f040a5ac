/*
 * Stand-in for me.dm7.barcodescanner.zxing.ZXingScannerView (barcodescanner library), which no registry serves.
 * A plain FrameLayout in place of the camera preview: no camera is opened. While "started" (startCamera) it decodes,
 * with the real com.google.zxing core, the frames it is handed through decodeFrame (luminance bytes, as a camera
 * preview callback would deliver them) or decodeBitmap, restricted to getFormats(), and reports a hit to its
 * ResultHandler; like the library it then pauses until startCamera() is called again.
 */
package me.dm7.barcodescanner.zxing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ZXingScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private List<BarcodeFormat> formats;
    private MultiFormatReader reader;
    private boolean previewing;
    private boolean flash;
    private boolean autoFocus = true;

    public ZXingScannerView(Context context) {
        super(context);
        setFormats(null);
    }

    public ZXingScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFormats(null);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public Collection<BarcodeFormat> getFormats() {
        return formats;
    }

    /** null restores all formats. */
    public void setFormats(List<BarcodeFormat> formats) {
        this.formats = formats == null ? new ArrayList<BarcodeFormat>(Arrays.asList(BarcodeFormat.values()))
                : new ArrayList<BarcodeFormat>(formats);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, this.formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader = new MultiFormatReader();
        reader.setHints(hints);
    }

    public void startCamera() {
        previewing = true;
    }

    public void stopCamera() {
        previewing = false;
    }

    public void setFlash(boolean flag) {
        flash = flag;
    }

    public void setAutoFocus(boolean state) {
        autoFocus = state;
    }

    /** A preview frame (YUV: its first width*height bytes are the luminance). Returns the result, or null. */
    public Result decodeFrame(byte[] data, int width, int height) {
        return decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
    }

    public Result decodeBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return decode(new RGBLuminanceSource(w, h, pixels));
    }

    private Result decode(LuminanceSource source) {
        if (!previewing) return null;
        Result result = null;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
        if (result != null) {
            stopCamera();
            if (resultHandler != null) resultHandler.handleResult(result);
        }
        return result;
    }
}
