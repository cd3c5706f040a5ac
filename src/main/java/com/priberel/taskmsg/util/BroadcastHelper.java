package com.priberel.taskmsg.util;

import android.content.Context;
import android.content.Intent;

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

    //发送广播，按名称放入多个附加项
    public void sendNativeBroadcast(Context context, String action, String[] names, String[] values) {
        Intent intent = new Intent(action);
        for (int i = 0; i < names.length; i++)
            intent.putExtra(names[i], values[i]);
        context.sendBroadcast(intent);
    }
}
