/*
 * Restarts the push core service from notification posted and removed events, throttled to at most
 * once per three minutes.
 */
package com.priberel.taskmsg.push;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.priberel.taskmsg.util.ServiceHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.Date;

@SuppressLint("OverrideAbstract")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationLiveService extends NotificationListenerService {

    /**
     * Shared across instances; null until the first event, which only records the time.
     */
    public static Date lastCheckTime;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        checkService();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        checkService();
    }

    private void checkService() {
        if (lastCheckTime == null) {
            lastCheckTime = new Date();
        } else {
            long interval = new Date().getTime() - lastCheckTime.getTime();
            // 180000 ms is three minutes; for example, an event 200 s after the last check starts
            // the service and resets the time, while one at 100 s does nothing.
            if (interval > 180000) {
                Utility.DebugMsg("通过NotificationLiveService检查推送服务");

                lastCheckTime = new Date();

                ServiceHelper.StartCoreService(getApplicationContext());
            }
        }
    }
}
