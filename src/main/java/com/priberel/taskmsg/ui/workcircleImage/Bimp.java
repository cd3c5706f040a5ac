package com.priberel.taskmsg.ui.workcircleImage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * 本地图片的缩小解码
 */
public class Bimp {
    /** 解码后的最大边长 */
    private static final int MAX_SIDE = 1280;

    /**
     * 按2的幂缩小采样，使宽高都不超过 MAX_SIDE
     */
    public static Bitmap revitionImageSize(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("无法解码图片: " + path);
        }
        int sample = 1;
        while (options.outWidth / sample > MAX_SIDE || options.outHeight / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("无法解码图片: " + path);
        }
        return bitmap;
    }
}
