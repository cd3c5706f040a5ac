package com.priberel.taskmsg.util;

import android.content.Context;
import android.content.SharedPreferences;

//SharedPreferences存取
public class ShareUtil {
    private static final String NAME = "taskmsg";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key) {
        return sp(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return sp(context).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
