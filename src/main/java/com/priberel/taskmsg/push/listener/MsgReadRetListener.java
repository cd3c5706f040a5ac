/*
 * Stores a read-receipt push in the push database, once per receipt. Receipts of type
 * appMsgReadRet are matched by their app data id and the user; all other receipts by id, user and
 * sender. When no row matches, a new row holding the raw JSON with both statuses at 0 is inserted;
 * otherwise nothing changes.
 */
package com.priberel.taskmsg.push.listener;

import com.google.gson.Gson;
import com.priberel.taskmsg.im.messages.ReadRetMsg;
import com.priberel.taskmsg.push.CoreService;
import com.priberel.taskmsg.push.PushMessageListener;
import com.priberel.taskmsg.push.db.DaoSession;
import com.priberel.taskmsg.push.db.Msg;
import com.priberel.taskmsg.push.db.MsgDao;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.Date;

public class MsgReadRetListener extends PushMessageListener {

    public MsgReadRetListener(CoreService service) {
        super(service);
    }

    /*
   已读信息 推送监听函数
     */
    @Override
    public void onReceiveMsg(String msg) {
        try {
            Gson gson = Utility.CreateGson();
            DaoSession session = DBHelper.getPushSession(service, true);
            MsgDao dao = session.getMsgDao();

            ReadRetMsg readRetMsg = gson.fromJson(msg, ReadRetMsg.class);

            Msg _msg;
            // The type decides which field serves as the server id, and the same choice is made
            // again when filling the new row, so the stored row matches this lookup next time.
            if (readRetMsg.getType().equals("appMsgReadRet")) {
                //表明是通用消息
                _msg = dao.queryBuilder().where(MsgDao.Properties.Server_id.eq(readRetMsg.getAppDataId())
                        , MsgDao.Properties.User_id.eq(service.getUserId_2())).unique();
            } else {
                // Matching on the sender as well keeps receipts with the same id from different
                // senders in separate rows.
                _msg = dao.queryBuilder().where(MsgDao.Properties.Server_id.eq(readRetMsg.getId())
                        , MsgDao.Properties.User_id.eq(service.getUserId_2())
                        , MsgDao.Properties.Sender_id.eq(readRetMsg.getSenderId())).unique();
            }
            if (_msg == null) {
                final Msg dbMsg = new Msg();
                dbMsg.setId(Utility.GetGUID());
                dbMsg.setContent(msg);
                dbMsg.setType(readRetMsg.getType());
                dbMsg.setCreatetime(new Date());
                dbMsg.setSendtime(readRetMsg.getSendtime());

                dbMsg.setUser_id(service.getUserId_2());
                dbMsg.setReceive_status(0);
                dbMsg.setView_status(0);
                if (readRetMsg.getType().equals("appMsgReadRet")) {
                    dbMsg.setServer_id(readRetMsg.getAppDataId());
                } else {
                    dbMsg.setServer_id(readRetMsg.getId());
                    dbMsg.setSender_id(readRetMsg.getSenderId());
                }
                dao.insert(dbMsg);
            }
        } catch (Exception ex) {
            // A parse or database error is logged and the receipt is not stored.
            Utility.DebugError(ex);
        }
    }
}
