package com.priberel.taskmsg.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * 桌面图标角标（通用广播方式：三星、LG 等支持 BADGE_COUNT_UPDATE 的桌面）
 */
public class BadgeHelper {

    /**
     * 设置桌面图标上的未读数
     * @param context 上下文
     * @param count 未读数，0 为清除
     */
    public static void setBadgeCount(Context context, int count) {
        ComponentName launcher = getLauncherComponent(context);
        if (launcher == null) {
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", Math.max(0, count));
        intent.putExtra("badge_count_package_name", launcher.getPackageName());
        intent.putExtra("badge_count_class_name", launcher.getClassName());
        context.sendBroadcast(intent);
    }

    /**
     * 本应用的启动页面
     */
    static ComponentName getLauncherComponent(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch == null ? null : launch.getComponent();
    }
}
