/*
 * Runs a camera barcode-scanning screen that returns the scanned text to the caller in a result
 * Intent under the "value" extra. Intent extras read in onCreate decide which barcode formats are
 * read, whether several codes are collected, whether duplicates are rejected, and whether an album
 * button is shown. Camera hits arrive in handleResult, and album photos are decoded on a worker
 * thread by scanner. Both feed result, which either finishes at once with one value or adds it to
 * a comma-joined buffer that onOkClick wraps in brackets. The Handler created in onCreate carries
 * all UI work back to the main thread and paces camera restarts.
 */
package com.priberel.taskmsg.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.model.PhotoModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends Activity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;
    private Vibrator mVibrator;
    private Handler handler;
    private ProgressDialog pd;

    private TextView tv_album;
    private TextView tv_ok;
    private TextView tv_cancel;
    private TextView tv_result;

    /**
     * These flags are set once from Intent extras in onCreate. isMulti keeps the screen open to
     * collect codes until OK is tapped, isRepetition turns on the duplicate check in result, and
     * canAlbum shows the album button.
     */
    private boolean isMulti = false;
    private boolean isRepetition = false;
    private boolean canAlbum = false;
    /**
     * Stays 0 unless the caller passes 1 or 2; 0 leaves the scanner view's own format list
     * unchanged.
     */
    int codeType = 0;

    /**
     * Holds the scanned values joined by commas in scan order, e.g. "A1,B2"; it is only filled in
     * multi mode.
     */
    private StringBuffer buffer = new StringBuffer();
    /**
     * Starts empty and is only filled and applied when codeType is 1 or 2.
     */
    List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.scanner_zxing_activity);

        this.tv_cancel = (TextView) this.findViewById(R.id.tv_cancel);
        this.tv_ok = (TextView) this.findViewById(R.id.tv_ok);
        this.tv_album = (TextView) this.findViewById(R.id.tv_album);
        this.tv_result = (TextView) this.findViewById(R.id.tv_result);
        this.mScannerView = (ZXingScannerView) this.findViewById(R.id.scannerView);

        handler = new Handler();

        Intent intent = this.getIntent();
        codeType = intent.getIntExtra("codeType", 0);
        isMulti = intent.getBooleanExtra("isMulti", false);
        isRepetition = intent.getBooleanExtra("isRepetition", false);
        canAlbum = intent.getBooleanExtra("canAlbum", false);

        // 1: 仅一维码, 2: 仅二维码
        if (codeType == 1) {
            // The one-dimensional set is built by taking the view's default formats, removing
            // every 2D format from get2DCodes, and then removing EAN_8 as well.
            formats.addAll(mScannerView.getFormats());
            formats.removeAll(this.get2DCodes());
            formats.remove(BarcodeFormat.EAN_8);
            mScannerView.setFormats(formats);
        } else if (codeType == 2) {
            formats.addAll(this.get2DCodes());
            mScannerView.setFormats(formats);
        }

        mScannerView.setFlash(true); // 开启闪光灯
        mScannerView.setAutoFocus(true); // 自动对焦

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Cancel is visible in both modes; OK only appears in multi mode, where it returns the
        // buffer.
        if (isMulti) {
            tv_ok.setVisibility(View.VISIBLE);
            tv_cancel.setVisibility(View.VISIBLE);
        } else {
            tv_ok.setVisibility(View.GONE);
            tv_cancel.setVisibility(View.VISIBLE);
        }


        if (canAlbum) {
            this.tv_album.setVisibility(View.VISIBLE);
        } else {
            this.tv_album.setVisibility(View.GONE);
        }

    }

    /**
     * Builds a fresh list on each call, used both to subtract from and to replace the view's
     * formats.
     */
    private List<BarcodeFormat> get2DCodes() {
        List<BarcodeFormat> fms = new ArrayList<BarcodeFormat>();
        fms.add(BarcodeFormat.AZTEC); // Aztec码
        fms.add(BarcodeFormat.DATA_MATRIX); // 资料矩阵码
        fms.add(BarcodeFormat.MAXICODE); // MaxiCode码
        fms.add(BarcodeFormat.PDF_417); // 便携式资料档案
        fms.add(BarcodeFormat.QR_CODE); // QR码
        return fms;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again before each start so results keep reaching this activity after
        // a pause.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera while the screen is hidden; onResume starts it again.
        mScannerView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // The format and text are logged before result runs. In single mode result finishes the
        // activity, and the vibration still follows.
        Utility.DebugMsg(rawResult.getBarcodeFormat().toString());
        Utility.DebugMsg(rawResult.getText());
        this.result(rawResult.getText());
        mVibrator.vibrate(50);
    }

    public void onOkClick(View v) {
        //返回
        if (!TextUtils.isEmpty(buffer.toString())) {
            String value = "[" + buffer.toString() + "]";
            Intent data = new Intent();
            data.putExtra("value", value);
            this.setResult(RESULT_OK, data);
        }
        finish();
    }

    public void onCancelClick(View v) {
        finish();
    }

    /**
     * Opens the photo selector; the chosen photos come back through onActivityResult.
     */
    public void onAlbumlClick(View v) {
        MediaHelper.SelectorPhoto(ScannerActivity.this, 1, false);
    }

    public void result(final String value) {

        if (isMulti) {
            //是否扫描重复
            if (isRepetition && ("," + buffer.toString() + ",").contains("," + value + ",")) {
                Toast.makeText(ScannerActivity.this, "该码值已经存在!", Toast.LENGTH_SHORT).show();
                //等待 1.5秒再继续扫描
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScannerView.startCamera();
                    }
                }, 1500);
            } else {
                //存入缓存
                if (!TextUtils.isEmpty(buffer.toString())) {
                    // A comma is added only between entries, so the buffer never starts with one.
                    buffer.append(",");
                }
                buffer.append(value);
                //显示内容
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String show = value;
                        if (!TextUtils.isEmpty(tv_result.getText().toString())) {
                            show = tv_result.getText().toString() + "\n" + value;
                        }
                        tv_result.setText(show);
                    }
                });
                //等待 1.5秒再继续扫描
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScannerView.startCamera();
                    }
                }, 1500);
            }
        } else {
            //返回
            Intent data = new Intent();
            data.putExtra("value", value);
            this.setResult(RESULT_OK, data);
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the photo selector is handled; other result codes and
        // request codes are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                if (data != null && data.getExtras() != null) {
                    List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                    if (photos != null && !photos.isEmpty()) {
                        // Each photo gets its own loading dialog, a 1 s delay and a worker thread,
                        // so decoding stays off the main thread.
                        for (final PhotoModel photo : photos) {
                            showLoadingDialog();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                final String code = scanner(photo.getOriginalPath());
                                                // scanner returns the decoded text, or the
                                                // "NotFound" marker when no code is located. It
                                                // returns null when the bitmap cannot be loaded or
                                                // decoding fails on checksum or format, and these
                                                // last two outcomes show different alerts.
                                                if (!TextUtils.isEmpty(code) && !code.equals("NotFound")) {
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideLoadingDialog();
                                                            // result runs on the main thread through the
                                                            // Handler, so in single mode a decoded album code is
                                                            // returned just as a camera scan would be.
                                                            result(code);
                                                        }
                                                    }, 1000);
                                                } else {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideLoadingDialog();
                                                            if (code != null && code.equals("NotFound")) {
                                                                DialogHelper.Alert(ScannerActivity.this, "提示", "照片中未扫描到二维码");
                                                            } else {
                                                                DialogHelper.Alert(ScannerActivity.this, "提示", "-照片中未扫描到二维码-");
                                                            }
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                                // Any other exception from scanner, such as one from
                                                // reading the file, ends in a generic failure alert
                                                // instead of ending the worker thread abruptly.
                                                e.printStackTrace();
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hideLoadingDialog();
                                                        DialogHelper.Alert(ScannerActivity.this, "提示", "相册扫码失败");
                                                    }
                                                });
                                            }
                                        }
                                    }).start();
                                }
                            }, 1000);

                        }
                    }
                }
            }
        }
    }

    /**
     * 扫描二维码图片的方法
     */
    private String scanner(String path) throws Exception {
        Bitmap scanBitmap = getDecodeAbleBitmap(path);
        if (scanBitmap == null) {
            return null;
        }
        int width = scanBitmap.getWidth();
        int height = scanBitmap.getHeight();
        // Pixels are copied row by row as packed ARGB ints with a stride equal to the width;
        // RGBLuminanceSource turns them into luminance.
        int[] pixels = new int[width * height];
        scanBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        BinaryBitmap bitmap1 = new BinaryBitmap(new HybridBinarizer(source));
        Reader reader = new MultiFormatReader();// 读码器
        try {
            Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8"); // 设置二维码内容的编码
            // Album decoding is limited to the same formats the camera view uses, so codeType
            // applies to photos too.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, mScannerView.getFormats());
            hints.put(DecodeHintType.TRY_HARDER, true);
            Result result = reader.decode(bitmap1, hints);
            return result.getText();
        } catch (NotFoundException e) {
            e.printStackTrace();
            // This marker lets the caller tell "no code in the image" apart from the other
            // failures, which return null below.
            return "NotFound";
        } catch (ChecksumException e) {
            e.printStackTrace();
        } catch (FormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Bitmap getDecodeAbleBitmap(String path) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first pass reads only the dimensions; the bitmap it returns is discarded.
            opts.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
            // The downscale factor aims for a height near 400 px. A 1200 px tall photo gives 3,
            // while anything under 400 px gives 0, which is raised to 1 so the image is decoded at
            // full size.
            opts.inSampleSize = opts.outHeight / 400;
            if (opts.inSampleSize <= 0) {
                opts.inSampleSize = 1;
            }
            opts.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, opts);
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    private void showLoadingDialog() {
        // The dialog is posted so it is created on the main thread. It is queued ahead of the 1 s
        // delayed decode, so pd is set before hideLoadingDialog can run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = DialogHelper.showDialog(ScannerActivity.this, "扫描中...", true);
            }
        });
    }

    /**
     * pd is cleared after dismissing so a later call does nothing; if dismiss throws, the
     * exception is logged and pd is still cleared.
     */
    private void hideLoadingDialog() {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            pd = null;
        }
    }

}
