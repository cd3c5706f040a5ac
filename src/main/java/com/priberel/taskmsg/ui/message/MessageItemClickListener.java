/*
 * Handles a tap on a message list row by reading the tapped Msg_group from the adapter and opening
 * the matching screen. Chat entries open a chat through ApplicationHelper. App entries branch on
 * app code to fixed activities, to a template or task-message screen, or to a web window built
 * from the registered App's URL. For task-message and generic app entries, clearNotice cancels the
 * notification, marks the messages read, saves the group again and broadcasts a refresh. After any
 * tap, including one that throws, a refresh of the fragment is posted 1.5 seconds later.
 */
package com.priberel.taskmsg.ui.message;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.db.Msg_group;
import com.priberel.taskmsg.ui.contact.FriendApplyListActivity;
import com.priberel.taskmsg.ui.contact.RoleApplyListActivity;
import com.priberel.taskmsg.ui.more.App;
import com.priberel.taskmsg.ui.netdisc.MyShareActivity;
import com.priberel.taskmsg.ui.netdisc.NetdiskActivity;
import com.priberel.taskmsg.ui.notice.NoticeListActivity;
import com.priberel.taskmsg.ui.schedule.AddScheduleActivity;
import com.priberel.taskmsg.ui.task.TaskListActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

public class MessageItemClickListener implements AdapterView.OnItemClickListener {
	private MessageAdapter adapter;
	private MessageTabFragment fragment;
	/**
	 * A Handler made with no arguments binds to the Looper of the constructing thread, so the
	 * constructor must run on a thread that has one, usually the main thread.
	 */
	private Handler handler;
	
	public MessageItemClickListener(MessageAdapter adapter, MessageTabFragment fragment) {
		super();
		this.adapter = adapter;
		this.fragment = fragment;
		this.handler = new Handler();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Msg_group msgGroup = (Msg_group) adapter.getItem(position);
		try {
			
			MeansApplication app = Utility.GetApplication(view.getContext());
			// Chat entries pass their ids as strings, and a null id stays null.
			if(msgGroup.getType().equals("im_msg") || msgGroup.getType().equals("im_file")) {
				String groupId, recordId, otherId;
				groupId = msgGroup.getGroup_id() == null ? null : msgGroup.getGroup_id().toString();
				recordId = msgGroup.getRecord_id() == null ? null : msgGroup.getRecord_id().toString();
				otherId = msgGroup.getOther_id() == null ? null : msgGroup.getOther_id().toString();
				
				ApplicationHelper.openChat(view.getContext(),
						otherId, msgGroup.getGroup_type(), groupId, msgGroup.getName(), msgGroup.getApp_code(), recordId);
				
			} else if(msgGroup.getType().equals("app_msg")) {
				// App codes are matched exactly. Any code not listed here falls to the generic
				// branch at the end.
				if(msgGroup.getApp_code().equals("task")) {
					CommonUtils.launchActivity(view.getContext(), TaskListActivity.class);
				} else if(msgGroup.getApp_code().equals("notice")) {
					CommonUtils.launchActivity(view.getContext(), NoticeListActivity.class);
				} else if(msgGroup.getApp_code().equals("sys_friend")) {
					CommonUtils.launchActivity(view.getContext(), FriendApplyListActivity.class);
				} else if(msgGroup.getApp_code().equals("sys_applyRole")) {
					CommonUtils.launchActivity(view.getContext(), RoleApplyListActivity.class);
				} else if(msgGroup.getApp_code().equals("netdisk.share")) {
					// The share list title is the sender name plus a suffix. An empty sender name
					// is first resolved from sender_id, with "" as the fallback.
					Intent intent = new Intent(view.getContext(), MyShareActivity.class);
					String title = msgGroup.getSender_name();
					if(TextUtils.isEmpty(title)) {
						title = UserHelper.getUserNameById(msgGroup.getSender_id(), view.getContext(), "") + "的共享";
					} else {
						title += "的共享";
					}
					intent.putExtra("type", title);
					intent.putExtra("create_uid", msgGroup.getSender_id());
					intent.putExtra("curType", msgGroup.getApp_data_type());
					intent.putExtra("dataId", msgGroup.getRecord_id());
					view.getContext().startActivity(intent);
				} else if(msgGroup.getApp_code().equals("netdisk.update")) {
					Intent intent = new Intent(view.getContext(), NetdiskActivity.class);
					// A "personal" update opens the share list with the same extras as
					// netdisk.share. Any other data type opens the public folder named by
					// record_id.
					if(msgGroup.getApp_data_type().equals("personal")) {
						intent = new Intent(view.getContext(), MyShareActivity.class);
						String title = msgGroup.getSender_name();
						if(TextUtils.isEmpty(title)) {
							title = UserHelper.getUserNameById(msgGroup.getSender_id(), view.getContext(), "") + "的共享";
						} else {
							title += "的共享";
						}
						intent.putExtra("type", title);
						intent.putExtra("create_uid", msgGroup.getSender_id());
						intent.putExtra("curType", msgGroup.getApp_data_type());
						intent.putExtra("dataId", msgGroup.getRecord_id());
					} else {
						intent.putExtra("LOOK", 1);
						intent.putExtra("TITLE", "公共文件");
						intent.putExtra("OPEN_FOLDER_ID", msgGroup.getRecord_id());
					}
					view.getContext().startActivity(intent);
				} else if(msgGroup.getApp_code().equals("schedule")) {
					Intent intent = new Intent(view.getContext(), AddScheduleActivity.class);
					intent.putExtra("update", msgGroup.getRecord_id());
					intent.putExtra("alarm", true);
					view.getContext().startActivity(intent);
				} else if(msgGroup.getApp_code().equals("taskmsg")) {
					// A positive templateId opens the template screen, and otherwise the
					// task-message screen opens. Notices are cleared only when the entry still has
					// unread messages.
					if (msgGroup.getTemplateId() != null
							&& msgGroup.getTemplateId().intValue() > 0) {
						ApplicationHelper.openTemplate(view.getContext(),
								msgGroup.getRecord_id(), msgGroup.getName());
					} else {
						// 打开任讯界面
						ApplicationHelper.openRenXin(view.getContext(),
								msgGroup.getRecord_id(), msgGroup.getName(), false);
					}
					
					if(msgGroup.getUnread_count() != null && msgGroup.getUnread_count().intValue() > 0) {
						// 清除未读、通知等
						clearNotice(view, app, msgGroup);
					}
				} else {
					// An app code that is not registered in appMap leaves the tap with no effect,
					// apart from the delayed refresh.
					App theApp = app.appMap.get(msgGroup.getApp_code());
					if(theApp != null) {
						String url = theApp.getUrl();
						if (!theApp.isMsgGroup()
								&& !TextUtils.isEmpty(theApp.getDetailUrl())) {
							url = theApp.getDetailUrl();
						}
						
						if(msgGroup.getRecord_id() != null) {
							// Placeholders are filled in place, and an empty string replaces them
							// when the value is missing. For example, "...?id={appDataId}" with
							// record 17 becomes "...?id=17".
							url = url.replace("{appDataId}",
									msgGroup.getRecord_id() + "");
						} else {
							url = url.replace("{appDataId}", "");
						}
						if(!TextUtils.isEmpty(msgGroup.getApp_data_type())) {
							url = url.replace("{appDataType}", msgGroup.getApp_data_type());
						} else {
							url = url.replace("{appDataType}", "");
						}
						ApplicationHelper.openBlankWindow(view.getContext(), url, "返回", theApp.getApp_name(), true);
						// 清除未读、通知等
						clearNotice(view, app, msgGroup);
					}
				}
				
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// Posted outside the try block, so it runs even when opening the screen threw.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				fragment.updateUi(null);
			}
		}, 1500);
	}
	
	/**
	 * Needs the entry's app code to be registered in appMap, because the notification tag, app id
	 * and SQL parameter all come from that App.
	 */
	public void clearNotice(View view, MeansApplication app, Msg_group msgGroup) {
		App theApp = app.appMap.get(msgGroup.getApp_code());
		
		// 取消通知栏
		MessageHelper.cancelNotification(view.getContext(), MessageHelper.NotificationTag_APPBASE + theApp.getApp_code(), 
				theApp.getId());
		
		// The user id is joined into the SQL text, while the app code is bound through the "?"
		// parameter.
		String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id()
				+ " and app_code=?";
		// Messages of an app that is not grouped are marked read only for this record. A grouped
		// app marks every message with that app code as read.
		if(!theApp.isMsgGroup() && msgGroup.getRecord_id() != null) {
			whereStr = whereStr + " and record_id=" + msgGroup.getRecord_id();
		}
		// 设置阅读状态
		DBHelper.executeSql(app.getApplicationContext(), "update msg set view_status = 1"
				+ " where " + whereStr, new String[] { theApp.getApp_code() });
		// 更新msg_group
		MessageHelper.saveMsgGroup("app_msg", theApp.getApp_code(), theApp.isMsgGroup(),
				msgGroup.getRecord_id(), msgGroup.getApp_data_type(), null, null, msgGroup.getName(), null, app);
		// 更新ui
		BroadcastHelper.getInstance().sendNativeBroadcast(app.getApplicationContext(),
				"com.taskmsg.chatMsgView", "");
	}
}
