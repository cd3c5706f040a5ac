package com.priberel.taskmsg.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 各厂商桌面图标角标
 */
public class AppBadgeHelper {

    /**
     * 按当前未读消息数刷新桌面角标
     * @param activity 页面
     */
    public static void updateBadgeNumber(Activity activity) {
        try {
            int count = Math.max(0, Math.min(MessageHelper.getUnreadMsgCount(activity), 99));
            String manufacturer = DeviceHelper.GetDeviceManufacturer();
            if (manufacturer.equalsIgnoreCase("Xiaomi")) {
                setXiaoMiBadgeNumber(activity, count);
            } else if (manufacturer.equalsIgnoreCase("HUAWEI")) {
                setHuaWeiBadgeNumber(activity, count);
            } else {
                BadgeHelper.setBadgeCount(activity, count);
            }
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    /**
     * 小米桌面角标（MIUI 广播方式）
     */
    public static void setXiaoMiBadgeNumber(Context context, int number) {
        ComponentName launcher = BadgeHelper.getLauncherComponent(context);
        if (launcher == null) {
            return;
        }
        try {
            Intent intent = new Intent("android.intent.action.APPLICATION_MESSAGE_UPDATE");
            intent.putExtra("android.intent.extra.update_application_component_name",
                    launcher.getPackageName() + "/" + launcher.getClassName());
            intent.putExtra("android.intent.extra.update_application_message_text", number > 0 ? String.valueOf(number) : "");
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    /**
     * 华为桌面角标（EMUI 桌面 ContentProvider 方式）
     */
    public static void setHuaWeiBadgeNumber(Context context, int number) {
        ComponentName launcher = BadgeHelper.getLauncherComponent(context);
        if (launcher == null) {
            return;
        }
        try {
            Bundle extra = new Bundle();
            extra.putString("package", launcher.getPackageName());
            extra.putString("class", launcher.getClassName());
            extra.putInt("badgenumber", number);
            context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                    "change_badge", null, extra);
        } catch (Exception e) {
            // 非华为桌面没有该 Provider
            Utility.DebugError(e);
        }
    }
}
