package com.priberel.taskmsg.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

//界面与推送服务（不同进程）之间的广播
public class BroadcastHelper {
    private static final BroadcastHelper instance = new BroadcastHelper();

    public static BroadcastHelper getInstance() {
        return instance;
    }

    //发送广播，参数放在附加项"args"中
    public void sendNativeBroadcast(Context context, String action, String args) {
        Intent intent = new Intent(action);
        if (args != null)
            intent.putExtra("args", args);
        context.sendBroadcast(intent);
    }

    //注册只收本应用和系统广播的接收器（Android 13 起不导出），其他应用发来的收不到
    public Intent registerNativeReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        return context.registerReceiver(receiver, filter);
    }

    //发送广播，按名称放入多个附加项
    public void sendNativeBroadcast(Context context, String action, String[] names, String[] values) {
        Intent intent = new Intent(action);
        for (int i = 0; i < names.length; i++)
            intent.putExtra(names[i], values[i]);
        context.sendBroadcast(intent);
    }
}
