package com.priberel.taskmsg.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

/**
 * 图片处理及图片加载器
 */
public class BitmapHelper {
    /** 用户头像（列表中的小头像） */
    public static final String ImageLoaderType_userHead = "userHead";
    /** 用户大头像 */
    public static final String ImageLoaderType_userHead_big = "userHead_big";
    /** 图片浏览、缩略图 */
    public static final String ImageLoaderType_gallery = "gallery";
    /** 整屏大图（启动页、广告图、原图查看） */
    public static final String ImageLoaderType_splash = "splash";
    /** 聊天 */
    public static final String ImageLoaderType_chat = "chat";

    private static final HashMap<String, ImageLoader> imageLoaders = new HashMap<String, ImageLoader>();

    /** 按类型区分的加载器：各自的线程池和默认显示参数，共用全局加载器的内存及磁盘缓存 */
    private static class TypedImageLoader extends ImageLoader {
    }

    /**
     * 取得指定类型的图片加载器（首次使用时初始化）
     * @param context 上下文
     * @param type ImageLoaderType_*
     * @return 已初始化的加载器
     */
    public static synchronized ImageLoader getImageLoader(Context context, String type) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ImageLoader base = ImageLoader.getInstance();
        if (!base.isInited()) {
            base.init(new ImageLoaderConfiguration.Builder(appContext)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build());
        }
        if (type == null) {
            return base;
        }
        ImageLoader loader = imageLoaders.get(type);
        if (loader == null) {
            DisplayImageOptions.Builder options = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY);
            int threads;
            if (type.equals(ImageLoaderType_splash)) {
                options.cacheInMemory(false).bitmapConfig(Bitmap.Config.ARGB_8888).considerExifParams(true);
                threads = 1;
            } else if (type.equals(ImageLoaderType_gallery)) {
                options.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true);
                threads = 3;
            } else if (type.equals(ImageLoaderType_userHead_big)) {
                options.cacheInMemory(true).bitmapConfig(Bitmap.Config.ARGB_8888);
                threads = 2;
            } else {
                // userHead、chat：小图，多线程
                options.cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565);
                threads = 3;
            }
            loader = new TypedImageLoader();
            loader.init(new ImageLoaderConfiguration.Builder(appContext)
                    .threadPoolSize(threads)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .memoryCache(base.getMemoryCache())
                    .diskCache(base.getDiskCache())
                    .defaultDisplayImageOptions(options.build())
                    .build());
            imageLoaders.put(type, loader);
        }
        return loader;
    }

    /**
     * 读取图片尺寸（不解码像素）
     * @param path 图片路径
     * @return outWidth/outHeight/outMimeType
     */
    public static BitmapFactory.Options getBitmapOptions(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * 按目标尺寸采样解码图片文件
     * @param path 图片路径
     * @param reqWidth 目标宽度
     * @param reqHeight 目标高度
     * @return 图片，解码失败为null
     */
    public static Bitmap compressBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = getBitmapOptions(path);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 按目标尺寸采样解码图片资源
     */
    public static Bitmap compressBitmap(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * 压缩图片到用户图片缓存目录（等比缩小到不超过指定宽高，JPEG 质量80）
     * @param context 上下文
     * @param userId 当前用户ID
     * @param srcPath 源图片路径
     * @param ext 新文件扩展名，如 jpg、timg
     * @param reqWidth 最大宽度
     * @param reqHeight 最大高度
     * @param deleteSrc 压缩后是否删除源文件
     * @return 新文件路径，失败为null
     */
    public static String compressBitmap(Context context, String userId, String srcPath, String ext,
                                        int reqWidth, int reqHeight, boolean deleteSrc) {
        if (srcPath == null || !new File(srcPath).exists()) {
            return null;
        }
        Bitmap bitmap = compressBitmap(srcPath, reqWidth, reqHeight);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        if (scale < 1) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        String desPath = getImageCacheDir(context, userId) + Utility.GetGUID() + "." + ext;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(desPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
        } catch (Exception e) {
            Utility.DebugError(e);
            return null;
        } finally {
            bitmap.recycle();
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }
        if (deleteSrc) {
            new File(srcPath).delete();
        }
        return desPath;
    }

    /**
     * 用户图片缓存目录（以/结尾）
     */
    public static String getImageCacheDir(Context context, String userId) {
        return FileHelper.getCacheDir("user_" + userId + "/image/");
    }

    /**
     * 圆角图片
     * @param bitmap 源图
     * @param roundPx 圆角半径（像素）
     * @return 圆角图片，源图为null时为null
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(new RectF(rect), roundPx, roundPx, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * 读取图片文件并缩放到指定大小
     * @param keepRatio true 时等比缩放到不超过指定宽高，false 时拉伸为指定宽高
     * @return 缩放后的图片，读取失败为null
     */
    public static Bitmap zoomBitmap(String path, int width, int height, boolean keepRatio) {
        return zoom(compressBitmap(path, width, height), width, height, keepRatio);
    }

    /**
     * 读取图片资源并缩放到指定大小
     */
    public static Bitmap zoomBitmap(Resources res, int resId, int width, int height, boolean keepRatio) {
        return zoom(compressBitmap(res, resId, width, height), width, height, keepRatio);
    }

    private static Bitmap zoom(Bitmap bitmap, int width, int height, boolean keepRatio) {
        if (bitmap == null) {
            return null;
        }
        int w = width;
        int h = height;
        if (keepRatio) {
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            w = Math.max(1, Math.round(bitmap.getWidth() * scale));
            h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        }
        if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
