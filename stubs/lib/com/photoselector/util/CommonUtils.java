/*
 * Stand-in for com.photoselector.util.CommonUtils of the PhotoSelector library, which no registry serves.
 * Only the members this project calls: starting activities (optionally for a result, with one String extra),
 * turning a content/file Uri into a file path, and the screen width.
 */
package com.photoselector.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

public class CommonUtils {

    public static void launchActivity(Context context, Class<?> activity) {
        Intent intent = new Intent(context, activity);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchActivity(Context context, Class<?> activity, String key, String value) {
        Intent intent = new Intent(context, activity);
        intent.putExtra(key, value);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void launchActivity(Fragment fragment, Class<?> activity) {
        fragment.startActivity(new Intent(fragment.getActivity(), activity));
    }

    public static void launchActivityForResult(Activity context, Class<?> activity, int requestCode) {
        context.startActivityForResult(new Intent(context, activity), requestCode);
    }

    public static void launchActivityForResult(Activity context, Intent intent, int requestCode) {
        context.startActivityForResult(intent, requestCode);
    }

    public static void launchActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }

    /** File path of a content:// (MediaStore) or file:// Uri; null when it cannot be resolved. */
    public static String query(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equals(uri.getScheme()) || uri.getScheme() == null) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    public static int getWidthPixels(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }
}
