package com.priberel.taskmsg.util;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * 沉浸式（透明）状态栏的着色：在透明状态栏下面铺一块与状态栏等高的色块
 * 仅在窗口设置了 FLAG_TRANSLUCENT_STATUS 时生效
 */
public class SystemBarTintManager {
    private static final String TINT_VIEW_TAG = "SystemBarTintManager.statusBarTint";

    private View statusBarTintView;

    public SystemBarTintManager(Activity activity) {
        Window win = activity.getWindow();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                || (win.getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) == 0) {
            return;
        }
        ViewGroup decorView = (ViewGroup) win.getDecorView();
        statusBarTintView = decorView.findViewWithTag(TINT_VIEW_TAG);
        if (statusBarTintView == null) {
            statusBarTintView = new View(activity);
            statusBarTintView.setTag(TINT_VIEW_TAG);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, getStatusBarHeight(activity.getResources()));
            params.gravity = Gravity.TOP;
            statusBarTintView.setLayoutParams(params);
            statusBarTintView.setVisibility(View.GONE);
            decorView.addView(statusBarTintView);
        }
    }

    /**
     * 是否显示状态栏色块
     */
    public void setStatusBarTintEnabled(boolean enabled) {
        if (statusBarTintView != null) {
            statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 设置状态栏色块颜色
     */
    public void setTintColor(int color) {
        if (statusBarTintView != null) {
            statusBarTintView.setBackgroundColor(color);
        }
    }

    private static int getStatusBarHeight(Resources res) {
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0;
    }
}
