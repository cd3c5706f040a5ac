package com.priberel.taskmsg.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.push.AccountContentProvider;
import com.priberel.taskmsg.push.CoreService;
import com.priberel.taskmsg.push.JobLiveService;

import java.util.List;

//服务启停
public class ServiceHelper {
    private static final String MEDIA_SERVICE = "com.priberel.taskmsg.ui.webrtc.MediaService";
    private static final String FLOAT_SERVICE = "com.priberel.taskmsg.ui.webrtc.FloatService";
    private static final String ACCOUNT_TYPE = "com.priberel.taskmsg.account";
    private static final int LIVE_JOB_ID = 1;
    private static final long LIVE_PERIOD = 15 * 60;

    //启动消息推送服务
    public static void StartCoreService(Context context) {
        try {
            context.startService(new Intent(context, CoreService.class));
        } catch (Exception e) {
            Utility.DebugError(e);
        }
    }

    //保活：定时任务 JobLiveService 和账号同步 AccountLiveService 周期拉起推送服务
    public static void StartLiveService(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                scheduler.schedule(new JobInfo.Builder(LIVE_JOB_ID, new ComponentName(context, JobLiveService.class))
                        .setPeriodic(LIVE_PERIOD * 1000).build());
            }
            Account account = new Account(context.getString(R.string.app_name), ACCOUNT_TYPE);
            AccountManager.get(context).addAccountExplicitly(account, null, null);
            ContentResolver.setIsSyncable(account, AccountContentProvider.AUTHORITY, 1);
            ContentResolver.setSyncAutomatically(account, AccountContentProvider.AUTHORITY, true);
            ContentResolver.addPeriodicSync(account, AccountContentProvider.AUTHORITY, new Bundle(), LIVE_PERIOD);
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
