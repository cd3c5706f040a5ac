/*
 * Handles chat push messages in place of the inherited app-message logic: it parses a ChatMsg,
 * stores it once per server id and current user, then chooses between a notification and a short
 * vibration. A group message in a muted group stops right after the insert unless the current user
 * is @-mentioned. Otherwise a background thread waits 2 s, rereads the stored row, and notifies if
 * it is still unviewed, the app is in the background or the screen is locked; if it was viewed in
 * the foreground, only a vibration may follow. Errors on the calling thread are logged and the
 * message dropped.
 */
package com.priberel.taskmsg.push.listener;

import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.db.Local_setting;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.im.messages.ChatMsg;
import com.priberel.taskmsg.push.CoreService;
import com.priberel.taskmsg.push.db.DaoSession;
import com.priberel.taskmsg.push.db.Msg;
import com.priberel.taskmsg.push.db.MsgDao;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.Date;
import java.util.HashMap;

public class ChatMsgListener extends AppMsgListener {

    public ChatMsgListener(CoreService service) {
        super(service);
    }

    @Override
    public void onReceiveMsg(String msg) {
        try {
            Gson gson = Utility.CreateGson();
            // final because the background thread below reads it.
            final ChatMsg msgChat = gson.fromJson(msg, ChatMsg.class);

            final DaoSession session = DBHelper.getPushSession(service, true);
            final MsgDao dao = session.getMsgDao();
            Msg dbMsg = dao.queryBuilder().
                    where(MsgDao.Properties.Server_id.eq(msgChat.getId()),
                            MsgDao.Properties.User_id.eq(service.getUserId_2())).
                    unique();
            // A row already stored for this server id and user means a duplicate, which is skipped
            // without a notification.
            if (dbMsg == null) {
                dbMsg = new Msg();
                final String id = Utility.GetGUID();
                dbMsg.setId(id);
                dbMsg.setContent(msg);
                dbMsg.setType(msgChat.getType());
                dbMsg.setCreatetime(new Date());
                dbMsg.setSendtime(msgChat.getSendtime());
                dbMsg.setServer_id(msgChat.getId());
                dbMsg.setUser_id(service.getUserId_2());
                dbMsg.setReceive_status(0);
                dbMsg.setView_status(0);
                dbMsg.setGroup_type(msgChat.getGroupType());
                dbMsg.setGroup_id(msgChat.getGroupId());
                dbMsg.setSender_id(msgChat.getSenderId());
                dao.insert(dbMsg);

                // Only group messages, those with a non-empty group type, go through the mute
                // check.
                if (!TextUtils.isEmpty(msgChat.getGroupType())) {
                    try {
                        // The service's cached user is preferred; the application's current user
                        // is the fallback.
                        Local_user user = service.userCache;
                        if (service.userCache == null)
                        {
                            user = Utility.GetApplication(service).getCurrentUser(false);
                        }
                        if (MessageHelper.isGroupMute(user, msgChat.getGroupType(), msgChat.getGroupId())) {
                            boolean isAlarm = false;
                            // Example: a muted group with atUserIds [5, 9] and current user 9 sets
                            // isAlarm and goes on to notify; with no list or no match the method
                            // returns.
                            if (msgChat.getAtUserIds() != null) {
                                for (int atId : msgChat.getAtUserIds()) {
                                    if (atId == user.getUser_id()) {
                                        isAlarm = true;
                                        break;
                                    }
                                }
                            }
                            if (isAlarm == false) {
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        // If the mute check throws, the message is treated as not muted and
                        // handling continues.
                        ex.printStackTrace();
                    }
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Utility.DebugError(e);
                        }

                        // Without this the query could hand back the cached entity from the insert
                        // instead of the row as it stands now.
                        session.clear();//清除缓存数据，重新加载最新的.
                        Msg pushMsg = dao.queryBuilder().
                                where(
                                        MsgDao.Properties.Id.eq(id)
                                ).
                                unique();
                        // && binds tighter than ||, so any one of: row still unviewed, app in the
                        // background, or screen locked triggers the notification.
                        if ( pushMsg != null && pushMsg.getView_status() == 0  ||
                                ApplicationHelper.isBackground(ChatMsgListener.this.service) ||
                                DeviceHelper.isLockScreenOn(ChatMsgListener.this.service) )
                        {
                            MessageHelper.NotifyMsg(msgChat, Utility.GetApplication(service));
                        }
                        else {
                            // Reached with the app in the foreground and the screen unlocked, and
                            // the row either viewed or gone; a gone row does nothing.
                            if (pushMsg!=null && ChatMsgListener.this.service != null) {
                                // Messages the current user sent get no vibration.
                                if (pushMsg.getSender_id().intValue() != ChatMsgListener.this.service.getUserId_2().intValue()) {
                                    HashMap<String, Local_setting> settings =  Utility.GetApplication(ChatMsgListener.this.service)
                                                .getCurrentUser(false).settings;
                                    //是否消息通知
                                    Local_setting notify = settings.get("notify");
                                    Local_setting noDisturb = settings.get("noDisturb");//是否免打扰
                                    Local_setting noDisturbStart = settings.get("noDisturbStart");//免打扰开始时间
                                    Local_setting noDisturbEnd = settings.get("noDisturbEnd");//免打扰结束时间
                                    Local_setting notifyVibrating = settings.get("notifyVibrating");//震动
                                    // parseBoolean is true only for the text true in any letter
                                    // case, so any other value turns the feature off.
                                    if (Boolean.parseBoolean(notify.getValue())){
                                        boolean vibrating = Boolean.parseBoolean(notifyVibrating.getValue());
                                        // Inside the no-disturb window vibration is suppressed;
                                        // outside it a viewed message vibrates for 150 ms.
                                        if(MessageHelper.isNoDisturb(noDisturb,noDisturbStart,noDisturbEnd))
                                            vibrating = false;
                                        if(vibrating) {
                                            // 震动，需要android.permission.VIBRATE权限
                                            Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                                            vibrator.vibrate(150);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }).start();

            }
        }
        catch (Exception ex)
        {
            Utility.DebugError(ex);
        }
    }

}
