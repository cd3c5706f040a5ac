package com.priberel.taskmsg.keyboard.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 键盘工具：软键盘开关、dp换算、记住软键盘高度
 */
public class Utils {
    private static final String PREFS = "emoticons_keyboard";
    private static final String KEY_HEIGHT = "def_keyboard_height";

    public static void closeSoftKeyboard(Context context) {
        if (!(context instanceof Activity)) return;
        View view = ((Activity) context).getCurrentFocus();
        if (view == null) view = ((Activity) context).getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void openSoftKeyboard(EditText et) {
        if (et == null) return;
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
    }

    public static int dip2px(Context context, float dipValue) {
        return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 上次软键盘高度（px），未知时为 240dp */
    public static int getDefKeyboardHeight(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_HEIGHT, dip2px(context, 240));
    }

    public static void setDefKeyboardHeight(Context context, int height) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_HEIGHT, height).apply();
    }

    /** 表情图标（drawable 资源名，可带 .png 后缀）的资源 id，找不到时为 0 */
    public static int getDrawableId(Context context, String iconUri) {
        if (iconUri == null) return 0;
        String name = iconUri.endsWith(".png") ? iconUri.substring(0, iconUri.length() - 4) : iconUri;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
