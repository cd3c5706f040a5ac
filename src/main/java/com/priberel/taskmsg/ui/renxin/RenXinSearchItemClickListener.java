/*
 * Handles taps on the list filled by RenXinSearchAdapter. In selection mode it toggles the checked
 * flag of a message element. Otherwise a folder is passed to RenXinActivity.onLoad, and a message
 * starts a detail screen for result. The first matching unread record is then marked viewed in the
 * database, its group saved and a broadcast sent, and the element's receive status is raised a
 * moment later. The context must be a RenXinActivity for these casts to succeed.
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

public class RenXinSearchItemClickListener implements AdapterView.OnItemClickListener {
    private Context context;
    private List<Msg_group> unReadLists;
    private RenXinSearchAdapter adapter;
    /**
     * Bound to the looper of the constructing thread; posted changes run after the click callback
     * returns.
     */
    private Handler handler;

    public RenXinSearchItemClickListener(Context context,
                                         RenXinSearchAdapter adapter, List<Msg_group> unReadLists) {
        this.context = context;
        this.adapter = adapter;
        this.unReadLists = unReadLists;
        handler = new Handler();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final RenXinElement element = (RenXinElement)adapter.getItem(i);


        // In selection mode folders are ignored and only isDir 1 items toggle their check mark.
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
                //查看人心的文件夹
                ((RenXinActivity)context).onLoad(element);
            } else {
                try {
                    Intent intent = null;
                    // Template id 0 opens the plain detail screen and any other id opens the
                    // template one; both receive the msgId and title extras.
                    if (element.getTemplate_id() == 0) {
                        intent = new Intent(context, RenXinDetailActivity.class);
                    } else {
                        intent = new Intent(context, RenXinTemplateDetailActivity.class);
                    }

                    intent.putExtra("msgId", element.getId());
                    intent.putExtra("title", element.getTitle());

                    // Request code 1002 identifies this launch when the result returns to the
                    // activity.
                    CommonUtils.launchActivityForResult((Activity)context, intent, 1002);


                    MeansApplication meansApplication = Utility.GetApplication(view.getContext());

                    //更新APP未读信息状态
                    for (Msg_group e : unReadLists) {
                        if (e.getRecord_id().intValue() == element.getId()
                                .intValue()) {
                            App myApp = meansApplication.appMap.get(e.getApp_code());

                            MessageHelper.cancelNotification(view.getContext(), MessageHelper.NotificationTag_APPBASE
                                    + myApp.getApp_code(),myApp.getId());

                            // The update covers every message of this user and app, narrowed to
                            // the single record id only for apps that are not message groups.
                            String whereStr = " user_id="+ meansApplication.getCurrentUser(false).getUser_id() + " and app_code='" + myApp.getApp_code() + "'" ;
                            if(!myApp.isMsgGroup()&& e.getRecord_id() != null){
                                whereStr += " and record_id=" + e.getRecord_id();
                            }

                            DBHelper.executeSql(meansApplication.getApplicationContext(), "update msg set view_status = 1 where "+whereStr, null);


                            // Saves the group state under app_msg with the record id and group
                            // name.
                            MessageHelper.saveMsgGroup("app_msg",
                                    myApp.getApp_code(), myApp.isMsgGroup(),
                                    e.getRecord_id(),null,null,e.getName(), null, meansApplication);

                            //通知聊天页面更新未读状态
                            BroadcastHelper
                                    .getInstance()
                                    .sendNativeBroadcast(
                                            meansApplication
                                                    .getApplicationContext(),
                                            "com.taskmsg.chatMsgView","taskmsg");

                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs even if the block above failed: after 300 ms, receive_status 1 becomes 2,
                // which the adapter draws with the status-0 color used once receive_status is no
                // longer below 2.
                if(element.getReceive_status() == 1){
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

}
