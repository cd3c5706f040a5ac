/*
 * UI helpers shared across screens: posting error-bar changes to the main activity's handler,
 * showing and dismissing a loading ProgressDialog, hiding the soft keyboard with retries, widening
 * a DrawerLayout's left drag edge by reflection, and tinting the status bar. The dialog methods
 * work as a pair: showLoadingDialog may return null, and dismissLoadingDialog accepts that null.
 */
package com.priberel.taskmsg.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;

import java.lang.reflect.Field;

/**
 * 对UI方面的处理
 */
public class UIHelper {
    /**
     * 显示错误消息
     * @param msg 错误消息
     * @param mApp 应用上下文
     */
    public static void showErrorBar(final String msg, final MeansApplication mApp) {
        // Without a main activity the message is dropped; otherwise the call is posted so it runs
        // on that activity's handler thread even when called from a worker thread.
        if (mApp.mainActivity != null) {
            mApp.mainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    // mainActivity is read again when the runnable runs, not when it was posted.
                    mApp.mainActivity.showErrorBar(msg);
                }
            });
        }
    }

    /**
     * 隐藏错误消息
     * @param mApp 应用上下文
     */
    public static void hideErrorBar(final MeansApplication mApp) {
        if (mApp.mainActivity != null) {
            mApp.mainActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    mApp.mainActivity.hideErrorBar();
                }
            });
        }
    }

    /**
     * 加载中，请稍候（进度条）
     * @param context 展示的上下文
     * @return
     */
    public static ProgressDialog showLoadingDialog(Context context) {
        return showLoadingDialog(context, "加载中，请稍候......");
    }

    /**
     * 加载中，请稍候（进度条）
     * @param context 展示的上下文
     * @param msg 提示信息
     * @return 进度条
     */
    public static ProgressDialog showLoadingDialog(Context context, String msg) {
        // Null is returned when the Activity is finishing or when creating or showing the dialog
        // throws, so callers must allow a null result.
        ProgressDialog progressDialog = null;
        boolean canDisplay = true;
        if (context instanceof Activity) {
            if (context == null || ((Activity) context).isFinishing()) {
                canDisplay = false;
            }
        }
        if (canDisplay) {
            try {
                progressDialog = new ProgressDialog(context);

                progressDialog.setMessage(msg);
                progressDialog.show();
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }

        return progressDialog;
    }

    /**
     * 输入法隐藏键盘
     * @param context
     * @param webView
     * @param handler
     */
    public static void HideKeyboard(Context context, final WebView webView, final Handler handler) {
        final InputMethodManager mgr = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);

        final boolean[] isOk = {false};
        // new Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one; results from the ResultReceiver are delivered on that thread.
        final Handler hdl = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                isOk[0] = true;
                super.handleMessage(msg);
            }
        };

        final ResultReceiver rr = new ResultReceiver(hdl) {
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Only RESULT_HIDDEN marks success; any other result leaves isOk false, so the
                // loop tries again.
                if (resultCode == InputMethodManager.RESULT_HIDDEN) {
                    Message msg = new Message();
                    msg.arg1 = resultCode;
                    hdl.handleMessage(msg);
                }
                super.onReceiveResult(resultCode, resultData);
            }
        };

        //在另个线程中检测软键盘是否关闭
        new Thread(new Runnable() {
            @Override
            public void run() {
                //最多尝试15次
                for (int i = 0; i < 15; i++) {
                    if (isOk[0])
                        break;
                    if (i > 0) {
                        try {
                            Thread.sleep(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Without a handler the hide request is made straight from this worker thread;
                    // with one it is posted so it runs on the handler's thread.
                    if (handler == null) {//单独隐藏调用
                        mgr.hideSoftInputFromWindow(webView.getWindowToken(), 0, rr);
                    } else { //通过handler在其线程中隐藏键盘
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                mgr.hideSoftInputFromWindow(webView.getWindowToken(), 0, rr);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Skips dismissing when the Activity is finishing or the dialog is null, and only logs errors
     * thrown by dismiss().
     */
    public static void dismissLoadingDialog(ProgressDialog dialog, Context context) {
        boolean canDismiss = true;
        if (context instanceof Activity) {
            if (context == null || ((Activity) context).isFinishing()) {
                canDismiss = false;
            }
        }
        if (canDismiss && dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
    }

    /**
     * 设置边栏从屏幕边缘拖出的范围，如果小于displayWidthPercentage指定的宽度，则扩大范围
     * @param activity 当前活动
     * @param drawerLayout 需要设置的边栏
     * @param displayWidthPercentage 边栏拖出范围占屏幕边缘的宽度百分比。例如20%传0.2
     */
    public static void SetDrawerLeftEdgeSize(Activity activity, DrawerLayout drawerLayout, float displayWidthPercentage) {
        if (activity == null || drawerLayout == null) return;
        try {
            // find ViewDragHelper and set it accessible
            Field leftDraggerField = drawerLayout.getClass().getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(drawerLayout);
            // find edgesize and set is accessible
            Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            int edgeSize = edgeSizeField.getInt(leftDragger);

            // set new edgesize
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // The edge only ever grows: on a 1080-pixel-wide screen with 0.2 the target is 216, so
            // an existing edge of 40 becomes 216 while one of 300 stays 300.
            edgeSizeField.setInt(leftDragger, Math.max(edgeSize, (int) (dm.widthPixels * displayWidthPercentage)));
        } catch (NoSuchFieldException e) {
            // ignore
        } catch (IllegalArgumentException e) {
            // ignore
        } catch (IllegalAccessException e) {
            // ignore
        }
    }

    /**
     * 显示状态栏
     * @param activity
     */
    public static void showStatusBar(Activity activity){
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        // The tint comes from the bg_toolbar color resource, so every screen using this overload
        // shares the toolbar background color.
        tintManager.setTintColor(activity.getResources().getColor(R.color.bg_toolbar));
    }

    public static void showStatusBar(Activity activity, String color){
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException for
        // text it cannot parse, which is not caught here.
        tintManager.setTintColor(Color.parseColor(color));
    }
}
