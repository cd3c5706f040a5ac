package com.priberel.taskmsg.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import com.priberel.taskmsg.push.CoreService;

import java.util.List;

//服务启停
public class ServiceHelper {
    private static final String MEDIA_SERVICE = "com.priberel.taskmsg.ui.webrtc.MediaService";
    private static final String FLOAT_SERVICE = "com.priberel.taskmsg.ui.webrtc.FloatService";

    //启动消息推送服务
    public static void StartCoreService(Context context) {
        try {
            context.startService(new Intent(context, CoreService.class));
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    //服务是否在运行
    public static boolean isServiceWork(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(200);
        if (list != null)
            for (ActivityManager.RunningServiceInfo info : list)
                if (info.service.getClassName().equals(className))
                    return true;
        return false;
    }

    //启动媒体服务（音视频通话、视频播放）
    public static void startMediaService(Activity activity) {
        try {
            activity.startService(new Intent().setClassName(activity, MEDIA_SERVICE));
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    //关闭通话浮动窗口
    public static void stopFloatService(Context context) {
        try {
            context.stopService(new Intent().setClassName(context, FLOAT_SERVICE));
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }
}
