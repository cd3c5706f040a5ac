/*
 * Handles taps in the message list, whose rows are RenXinElement items from RenxinAdapter. In
 * selection mode a tap only toggles the check of a row whose getIsDir() is 1. Otherwise a row with
 * getIsDir() 0 is passed to the hosting RenXinActivity's onLoad, and any other row opens a detail
 * screen for result 1002, clears its unread notification, marks its messages viewed and later
 * updates its receive status. The context must be that activity, and unReadLists is the caller's
 * own list, not a copy.
 */
package com.priberel.taskmsg.ui.renxin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.db.Msg_group;
import com.priberel.taskmsg.ui.more.App;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.List;

public class RenxinItemClickListener implements AdapterView.OnItemClickListener {
    private Context context;
    private RenxinAdapter adapter;
    private List<Msg_group> unReadLists;
    private Handler handler;

    public RenxinItemClickListener(Context context, RenxinAdapter adapter, List<Msg_group> unReadList) {
        this.context = context;
        this.adapter = adapter;
        this.unReadLists = unReadList;
        // The Handler binds to the constructing thread, so the listener must be built on the main
        // thread for the posted adapter updates to run there.
        handler = new Handler();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       final RenXinElement element = (RenXinElement) adapter.getItem(position);
        // While getShow() is true, only rows with getIsDir() 1 react; other taps are ignored.
        if (adapter.getShow()) {
            if (element.getIsDir() == 1) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        element.setCheck(!element.isCheck());
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            if (element.getIsDir() == 0) {
                ((RenXinActivity) context).onLoad(element);
            } else {
                Intent intent;
                // Template id 0 opens the plain detail screen and any other id the template one;
                // both receive msgId and title.
                if (element.getTemplate_id() == 0){
                    intent = new Intent(context, RenXinDetailActivity.class);
                }else {
                    intent = new Intent(context, RenXinTemplateDetailActivity.class);
                }

                intent.putExtra("msgId", element.getId());
                intent.putExtra("title",element.getTitle());
                CommonUtils.launchActivityForResult((Activity) context, intent, 1002);
                try {
                    // The detail screen is already launched, so an exception in the cleanup below
                    // is only printed and does not stop navigation.
                    MeansApplication app = Utility.GetApplication(view.getContext());
                    //清除系统信息提醒
                    for (final Msg_group group : this.unReadLists){
                        // Only the first unread group whose record id equals the message id is
                        // cleared, because of the break; intValue() compares values rather than
                        // Integer identity.
                        if (group.getRecord_id().intValue() == element.getId().intValue()){
                            App _app = app.appMap.get(group.getApp_code());
                            MessageHelper.cancelNotification(view.getContext(), MessageHelper.NotificationTag_APPBASE + _app.getApp_code(), _app.getId());
                            //清除消息提醒
                            String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='" + _app.getApp_code() + "'";
                            if (!_app.isMsgGroup() && group.getRecord_id() != null){
                                whereStr += " and record_id=" + group.getRecord_id();
                            }
                            DBHelper.executeSql(app.getApplicationContext(), "update msg set view_status = 1 where" + whereStr, null);
                            // After marking rows viewed, the group entry is saved again and the
                            // chatMsgView broadcast is sent.
                            MessageHelper.saveMsgGroup("app_msg", _app.getApp_code(), _app.isMsgGroup(),
                                    group.getRecord_id(), null, null, group.getName(), null, app);
                            BroadcastHelper.getInstance().sendNativeBroadcast(app.getApplicationContext(), "com.taskmsg.chatMsgView", "taskmsg");
                            break;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Only status 1 changes, to 2, after 300 ms; other statuses are left as they are.
                if (element.getReceive_status() == 1)
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            element.setReceive_status(2);
                            adapter.notifyDataSetChanged();
                        }
                    }, 300);
            }
        }
    }
}
