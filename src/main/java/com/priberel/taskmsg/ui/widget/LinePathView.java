package com.priberel.taskmsg.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 手写签名板：记录手指的笔画，save(path) 将签名保存为PNG图片
 */
public class LinePathView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float lastX, lastY;
    // 是否已经签名
    private boolean isTouched = false;
    private int backColor = Color.WHITE;

    public LinePathView(Context context) {
        this(context, null);
    }

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                isTouched = true;
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                isTouched = true;
                break;
            default:
                return super.onTouchEvent(event);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(backColor);
        canvas.drawPath(path, paint);
    }

    /**
     * 清除签名
     */
    public void clear() {
        path.reset();
        isTouched = false;
        invalidate();
    }

    /**
     * 是否已签名
     */
    public boolean getTouched() {
        return isTouched;
    }

    /**
     * 保存签名为PNG图片
     *
     * @param path 保存路径，目录不存在时自动创建
     */
    public void save(String path) throws IOException {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) {
            throw new IOException("签名区域大小无效");
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(backColor);
        canvas.drawPath(this.path, paint);

        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建目录：" + dir.getPath());
        }
        FileOutputStream fos = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                throw new IOException("保存图片失败");
            }
            fos.flush();
        } finally {
            fos.close();
            bitmap.recycle();
        }
    }
}
