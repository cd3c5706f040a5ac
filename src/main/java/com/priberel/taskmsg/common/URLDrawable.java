package com.priberel.taskmsg.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

/**
 * 网络图片的占位Drawable，图片下载完成后由 URLImageParser 设置 bitmap 和大小
 */
public class URLDrawable extends BitmapDrawable {
    public Bitmap bitmap;

    public URLDrawable() {
        super();
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, getBounds(), getPaint());
        }
    }
}
