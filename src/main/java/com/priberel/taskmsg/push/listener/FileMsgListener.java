/*
 * Handles an incoming file-message push by parsing the JSON and storing it in the push database
 * once per server id and user. A repeated push of the same message finds the existing row and is
 * ignored. After the insert, and only if the group is not muted, a background thread waits,
 * rereads the row and decides between a full notification and a short vibration. The thread shares
 * the DAO session, the dao and the generated local id with the insert, so a view made during the
 * wait changes how the user is alerted.
 */
package com.priberel.taskmsg.push.listener;

import android.os.Vibrator;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.db.Local_setting;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.im.messages.FileMsg;
import com.priberel.taskmsg.push.CoreService;
import com.priberel.taskmsg.push.PushMessageListener;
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

public class FileMsgListener extends PushMessageListener {

    public FileMsgListener(CoreService service) {
        super(service);
    }

    @Override
    public void onReceiveMsg(final String msg) {
        try {
            Gson gson = Utility.CreateGson();
            // msgFile is final because the background thread reads it; a payload that fails to
            // parse throws here and is logged by the outer catch, so nothing is stored.
            final FileMsg msgFile = gson.fromJson(msg, FileMsg.class);

            final DaoSession session = DBHelper.getPushSession(service, true);
            final MsgDao dao = session.getMsgDao();

            // unique() gives null when no row matches, which is the only case that stores and
            // alerts; a second push with the same server id for the same user does nothing.
            Msg _msg = dao.queryBuilder().where(MsgDao.Properties.Server_id.eq(msgFile.getId())
                    , MsgDao.Properties.User_id.eq(service.getUserId_2())).unique();
            if (_msg == null) {
                final Msg dbMsg = new Msg();
                // The local GUID is kept so the delayed check can find exactly this row again by
                // primary key.
                final String id = Utility.GetGUID();
                dbMsg.setId(id);
                // The raw JSON is stored as the content, not the parsed object.
                dbMsg.setContent(msg);
                dbMsg.setType(msgFile.getType());
                dbMsg.setCreatetime(new Date());
                dbMsg.setSendtime(msgFile.getSendtime());

                dbMsg.setServer_id(msgFile.getId());
                dbMsg.setUser_id(service.getUserId_2());
                // Both status flags start at 0, and the delayed check treats view_status 0 as
                // still unviewed.
                dbMsg.setReceive_status(0);
                dbMsg.setView_status(0);
                dbMsg.setGroup_type(msgFile.getGroupType());
                dbMsg.setGroup_id(msgFile.getGroupId());
                dbMsg.setSender_id(msgFile.getSenderId());
                dao.insert(dbMsg);

                // The mute check applies only to group messages; when muted, the method returns
                // after the insert, so the message is stored but no notification or vibration
                // follows.
                if(!TextUtils.isEmpty(msgFile.getGroupType())) {
                    try {
                        // Prefers the user cached on the service and loads the current user from
                        // the application only when that cache is null.
                        Local_user u = service.userCache;
                        if (service.userCache == null) {
                            u = Utility.GetApplication(service).getCurrentUser(false);
                        }
                        if (MessageHelper.isGroupMute(u, msgFile.getGroupType(), msgFile.getGroupId()))
                            return;
                    } catch (Exception ignored) {
                        // An error in the mute check is only printed, and alerting goes on as if
                        // the group were not muted.
                        ignored.printStackTrace();
                    }
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The two-second wait lets the open conversation mark the message
                            // viewed before the alert is chosen; an interrupt is only logged and
                            // the check runs at once.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Utility.DebugError(e);
                        }

                        //等待片刻后重新查询该消息的查看状态
                        session.clear();
                        // The session was cleared just before, so this query reads the view status
                        // from the database rather than a cached entity.
                        Msg _msg = dao.queryBuilder().where(MsgDao.Properties.Id.eq(id)).unique();
                        // Any one condition is enough for a full notification; for example, a
                        // message already viewed still notifies when the app is in the background
                        // or the screen is locked.
                        if ((_msg != null && _msg.getView_status() == 0) || ApplicationHelper.isBackground(service) || DeviceHelper.isLockScreenOn(service)) {
                            MessageHelper.NotifyMsg(msgFile, Utility.GetApplication(service));
                        }else if(_msg != null && service != null
                                && _msg.getSender_id().intValue() != service.getUserId_2().intValue()){
                            //消息已查看时只震动提示
                            HashMap<String, Local_setting> sett = Utility.GetApplication(service).getCurrentUser(false).settings;
                            // Reached only when the row was viewed, the app is in the foreground,
                            // the screen is unlocked and the sender is not the current user; these
                            // settings decide whether to vibrate.
                            Local_setting local_setting = sett.get("notify");
                            Local_setting noDisturb = sett.get("noDisturb");
                            Local_setting noDisturbStart = sett.get("noDisturbStart");
                            Local_setting noDisturbEnd = sett.get("noDisturbEnd");
                            Local_setting notifyVibrating = sett.get("notifyVibrating");

                            // Boolean.parseBoolean is true only for "true" in any case, so any
                            // other value turns the alert off.
                            boolean isNotify = Boolean.parseBoolean(local_setting.getValue());
                            if(isNotify) {
                                boolean isVibrating = Boolean.parseBoolean(notifyVibrating.getValue());//是否震动
                                // An active no-disturb window overrides the vibration setting.
                                boolean isNoDisturb = MessageHelper.isNoDisturb(noDisturb, noDisturbStart, noDisturbEnd);//是否免打扰
                                if(isNoDisturb) {
                                    isVibrating = false;
                                }

                                if(isVibrating) {
                                    //震动
                                    Vibrator vibrator = (Vibrator) service.getSystemService(service.VIBRATOR_SERVICE);
                                    // A short 150 ms pulse instead of a notification.
                                    vibrator.vibrate(150);
                                }
                            }
                        }
                    }
                }).start();
            }
        } catch (Exception ex) {
            // Errors from parsing, the query or the insert are logged here; errors inside the
            // background thread are outside this try.
            Utility.DebugError(ex);
        }
    }
}
