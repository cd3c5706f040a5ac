/*
 * Turns a JSON push message into an AppMsg, stores it once in the push database and raises a
 * notification. Parsing first tries AppMsg directly; if that throws, it reads the message as a
 * generic map and either builds a minimal AppMsg for an org-change enable-users event or maps an
 * AppMsgCustom onto AppMsg field by field. A message already stored for the same server id and
 * current user is ignored. Any exception, including one from a missing field, is logged and the
 * message is dropped.
 */
package com.priberel.taskmsg.push.listener;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.im.messages.AppMsg;
import com.priberel.taskmsg.im.messages.AppMsgCustom;
import com.priberel.taskmsg.push.CoreService;
import com.priberel.taskmsg.push.PushMessageListener;
import com.priberel.taskmsg.push.db.DaoSession;
import com.priberel.taskmsg.push.db.Msg;
import com.priberel.taskmsg.push.db.MsgDao;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AppMsgListener extends PushMessageListener {

    public AppMsgListener(CoreService service) {
        super(service);
    }

    @Override
    public void onReceiveMsg(String msg) {
        try {
            Gson gson = Utility.CreateGson();

            AppMsg msgApp;
            try {
                msgApp = gson.fromJson(msg, AppMsg.class);
            }
            catch (Exception e1)
            {
                // The map is read first only to choose between the two fallback shapes by appCode
                // and appDataType.
                HashMap<String, Object> resMap = gson.fromJson(msg, Utility.GetApplication(service).mapTypeToken);
                AppMsgCustom cMsgApp;
                // A missing appCode throws here, ending handling through the outer catch.
                String appCode = resMap.get("appCode").toString();
                // A missing or null appDataType becomes the empty string so the equals check below
                // cannot throw.
                String appDataType = resMap.containsKey("appDataType") && resMap.get("appDataType")!=null ?resMap.get("appDataType").toString() : "";
                if (appCode.equals("sys.orgChange") && appDataType.equals("enableUsers") ) {
                    msgApp = new AppMsg();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                    msgApp.setId(Integer.parseInt(resMap.get("id").toString()));
                    msgApp.setType(resMap.get("type").toString());
                    // This shape carries no text, so the message is empty and the later
                    // MessageHelper.setContent call is skipped.
                    msgApp.setMessage("");
                    msgApp.setSendtime(sdf.parse(resMap.get("sendtime").toString()));
                    msgApp.setAppCode(appCode);
                    msgApp.setAppDataType(appDataType);
                }
                else {
                    cMsgApp = gson.fromJson(msg, AppMsgCustom.class);

                    msgApp = new AppMsg();
                    msgApp.setReceiversId( cMsgApp.getReceiversId() );
                    msgApp.setSendtime( cMsgApp.getSendtime() );
                    // Content entries are copied only when present; an absent key leaves the
                    // AppMsg field at its default.
                    if (cMsgApp.getContent().get("content")!=null) {
                        msgApp.setContent(cMsgApp.getContent().get("content").toString());
                    }
                    // iconCode, appId and msgGroup are only read when appName is present in the
                    // content map.
                    if (cMsgApp.getContent().get("appName")!=null) {
                        msgApp.setAppName(cMsgApp.getContent().get("appName").toString());
                        if (cMsgApp.getContent().get("iconCode")!=null) {
                            msgApp.setIconCode(cMsgApp.getContent().get("iconCode").toString());
                        }
                        if (cMsgApp.getContent().get("appId")!=null) {
                            msgApp.setAppId(Integer.valueOf(cMsgApp.getContent().get("appId").toString()));
                        }
                        if (cMsgApp.getContent().get("msgGroup")!=null) {
                            msgApp.setMsgGroup(Integer.valueOf(cMsgApp.getContent().get("msgGroup").toString()));
                        }
                    }
                    // For taskmsg with no message text, the content title stands in as the
                    // message; without a title the message stays unset.
                    if (cMsgApp.getAppCode().equals("taskmsg") && TextUtils.isEmpty(cMsgApp.getMessage())) {
                        if (cMsgApp.getContent().get("title")!=null) {
                            msgApp.setMessage(cMsgApp.getContent().get("title").toString());
                        }
                    }
                    else {
                        msgApp.setMessage(cMsgApp.getMessage());
                    }
                    msgApp.setAppDataType(cMsgApp.getAppDataType());
                    msgApp.setAppCode(cMsgApp.getAppCode());
                    msgApp.setAppDataId(cMsgApp.getAppDataId());
                    msgApp.setId(cMsgApp.getId());
                    msgApp.setSenderId(cMsgApp.getSenderId());
                    msgApp.setType(cMsgApp.getType());
                    msgApp.setLastReadId(cMsgApp.getLastReadId());
                    msgApp.setPcOnline(cMsgApp.getPcOnline());
                    if (cMsgApp.getClientType()!=null) {
                        msgApp.setClientType(cMsgApp.getClientType());
                    }
                }
            }


            DaoSession session = DBHelper.getPushSession(service, true);
            MsgDao dao = session.getMsgDao();
            // unique() finds the row stored for this server id and user; a match means the message
            // was already handled.
            Msg dbMsg = dao.queryBuilder().
                    where(MsgDao.Properties.Server_id.eq(msgApp.getId()),
                            MsgDao.Properties.User_id.eq(service.getUserId_2())).
                    unique();
            if (dbMsg == null) {
                dbMsg = new Msg();
                String id = Utility.GetGUID();
                dbMsg.setId(id);
                // The row keeps the unparsed JSON as content alongside the parsed type, send time
                // and server id.
                dbMsg.setContent(msg);
                dbMsg.setType(msgApp.getType());
                dbMsg.setCreatetime(new Date());
                dbMsg.setSendtime(msgApp.getSendtime());
                dbMsg.setServer_id(msgApp.getId());
                dbMsg.setUser_id(service.getUserId_2());
                dbMsg.setReceive_status(0);
                dbMsg.setView_status(0);

                dao.insert(dbMsg);

                try {
                    // Blocks the calling thread for 2 s after the insert and before notifying.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Utility.DebugError(e);
                }

                if(! TextUtils.isEmpty( msgApp.getMessage() )) {
                    // The raw JSON, not the parsed object, is handed over, and only when there is
                    // message text.
                    MessageHelper.setContent(msg);
                }
                MessageHelper.NotifyMsg(msgApp, Utility.GetApplication(service));
            }
        }
        catch (Exception ex)
        {
            Utility.DebugError(ex);
        }
    }
}
