package com.priberel.taskmsg.ui.webrtc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.Utility;

/**
 * 通话悬浮窗：通话界面最小化后显示，点击回到通话界面；通话结束后自动关闭。
 * 没有悬浮窗权限时改为一条常驻通知，点击同样回到通话界面。
 */
public class FloatService extends Service {
    private static final int NOTIFY_ID = 0x5246;
    private WindowManager wm;
    private View floatView;
    private Handler handler;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!AndroidWebRtcClient.isWebRtcAlive()) {
                //通话已结束
                stopSelf();
                return;
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        AndroidWebRtcClient client = new AndroidWebRtcClient();
        String title = (client.getType() == null ? "" : client.getType()) + "通话中";
        if (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)) {
            showFloatView(title);
        } else {
            showNotification(title);
        }
        handler.postDelayed(tick, 1000);
    }

    private void showFloatView(String title) {
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        floatView = LayoutInflater.from(this).inflate(R.layout.float_call_view, null);
        ((TextView) floatView.findViewById(R.id.tv_float)).setText(title);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;
        lp.x = 20;
        lp.y = 200;
        //拖动悬浮窗，轻点则回到通话
        floatView.setOnTouchListener(new View.OnTouchListener() {
            float downX, downY;
            int startX, startY;
            boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = e.getRawX();
                        downY = e.getRawY();
                        startX = lp.x;
                        startY = lp.y;
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int) (e.getRawX() - downX), dy = (int) (e.getRawY() - downY);
                        if (Math.abs(dx) > 10 || Math.abs(dy) > 10) moved = true;
                        lp.x = startX - dx;
                        lp.y = startY + dy;
                        wm.updateViewLayout(floatView, lp);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!moved) backToCall();
                        return true;
                }
                return false;
            }
        });
        try {
            wm.addView(floatView, lp);
        } catch (Exception e) {
            Utility.DebugError(e);
            floatView = null;
            showNotification(title);
        }
    }

    private void showNotification(String title) {
        Intent intent = new Intent(this, FloatService.class).setAction("back");
        PendingIntent pi = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Notification n = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText("点击返回通话")
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFY_ID, n);
    }

    /** 回到通话界面 */
    private void backToCall() {
        if (AndroidWebRtcClient.isWebRtcAlive()) {
            AndroidWebRtcClient c = new AndroidWebRtcClient();
            ApplicationHelper.openConverse(this, c.getType(), c.getOtherId(), c.getServerId(), c.getSendId(), c.getRoom(),
                    c.getPub(), c.getGroupType(), c.getUsersId(), c.isIsReceiver(), false, true);
        }
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "back".equals(intent.getAction())) {
            backToCall();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        if (floatView != null) {
            try {
                wm.removeView(floatView);
            } catch (Exception e) {
                Utility.DebugError(e);
            }
            floatView = null;
        }
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFY_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
