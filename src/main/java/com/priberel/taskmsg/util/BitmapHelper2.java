package com.priberel.taskmsg.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/**
 * 视频缩略图
 */
public class BitmapHelper2 {
    private static BitmapHelper2 instance;

    private BitmapHelper2() {
    }

    public static synchronized BitmapHelper2 getInstance() {
        if (instance == null) {
            instance = new BitmapHelper2();
        }
        return instance;
    }

    /**
     * 取视频第一帧作为缩略图
     * @param filePath 视频路径
     * @return 缩略图，取不到时为null
     */
    public Bitmap createVideoThumbnail(String filePath) {
        try {
            return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        } catch (Exception e) {
            Utility.DebugError(e);
            return null;
        }
    }
}
