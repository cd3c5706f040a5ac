/*
 * Lists users' requests to join groups ("roles") and lets the viewer approve them. On creation it
 * cancels the related notification, marks this app's stored messages read, refreshes the message
 * group and broadcasts the change. Requests are fetched from the server on a worker thread into a
 * local list, then swapped into the adapter's shared list on the UI thread. Tapping a request
 * checks the cached org data: a requester already in the group opens the group chat; otherwise a
 * confirmation leads to agreeJoin, which re-syncs org info on success. The list reloads on every
 * restart.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoleApplyListActivity extends BaseActivity  {

	/**
	 * Shared with the adapter. It is only changed on the UI thread and always followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<FriendElement> elements;
	private ListView listView;
	private RoleApplyListAdapter adapter;
    
    /**加载视图*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_apply_list);
        
        
        // 设置应用消息阅读状态
    	MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE+"sys_applyRole", app.appMap.get("sys_applyRole").getId());
		//设置消息阅读状态
		String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() +
				" and app_code='sys_applyRole'";
		// Marks every stored message for the current user from the sys_applyRole app as read, then
		// refreshes its message group and notifies receivers of the chatMsgView action.
		DBHelper.executeSql(this, "update msg set view_status = 1 where " + whereStr,null);
		MessageHelper.saveMsgGroup("app_msg", "sys_applyRole",null,null,null,null,app);
        BroadcastHelper.getInstance().sendNativeBroadcast(this,
    			"com.taskmsg.chatMsgView","");
        // 加载界面配置
    	String title = "入群申请";
    	TextView txt_title = (TextView) findViewById(R.id.txt_title);
    	txt_title.setText(title);

        
        elements = new ArrayList<>();
        
        listView = (ListView) findViewById(R.id.lv_apply);
        adapter = new RoleApplyListAdapter(elements, this.getLayoutInflater(),app);
        listView.setAdapter(adapter);
        // Runs after the adapter is attached, because loadData clears the list and notifies this
        // adapter.
        loadData();
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, int i, long l) {
				try{
					final FriendElement element=elements.get(i);
					// Content is read as "roleId,roleName". Index 0 keys the roles map and is sent
					// as the role id; index 1 is the name shown in the chat and the dialog.
					String[] contents=element.getContent().split(",");
					@SuppressWarnings("unchecked")
					HashMap<String, Object> roles = (HashMap<String, Object>) Utility.GetApplication(RoleApplyListActivity.this).getOrg().get("roles");
									
					@SuppressWarnings("unchecked")
					Object[] users = (Object[])((HashMap<String, Object>) roles.get(contents[0])).get("users");
					boolean has = false;
					for(Object userObj : users) {
						if(userObj.toString().equals(""+element.getId()))
							has = true;
					}
					// If the requester is already a member, no approval is needed and the role
					// chat opens directly.
					if(has) {
						// 用户已在组中，直接打开聊天窗口
						ApplicationHelper.openChat(view.getContext(),null, "role",
								contents[0],contents[1],null,null);
					}else {


						// Approval happens only through the positive button, which calls agreeJoin
						// with the requester id and role id.
						new AlertDialog.Builder(RoleApplyListActivity.this).setNegativeButton("取消", null).setPositiveButton("确认", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								agreeJoin(element.getId(),contents[0]);
							}
						}).setMessage("同意" + element.getName()+"加入"+contents[1]).setTitle("批准入群").show();

					}

				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});

		//加载右上角菜单
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		createMoreMenu(moreMenuList);
	}

	private void loadData() {
		// Clears right away so old rows disappear while the request runs.
		elements.clear();
		adapter.notifyDataSetChanged();
		// 从服务器读取入群申请列表
		final ProgressDialog pd=UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg=null;
				// Built off the UI thread and published only inside the posted runnable, so the
				// adapter's list is never touched from the worker.
				final ArrayList<FriendElement> loaded = new ArrayList<>();
				try{
					HashMap<String, Object> reqMap=ServerHelper.createArgsMap(app, true);
					HashMap<String, Object> resMap=
							ServerHelper.RequestService("sys","role/getRoleApplyList", reqMap, app);
					// A code of "0" means success, with "rows" holding one map per request.
					// head_code and content may be missing; sender_name, the numeric ids and
					// send_time must be present.
					if(resMap.get("code").toString().equals("0")) {
						Object[] datas = (Object[])resMap.get("rows");
						
						loaded.clear();
						// send_time must match yyyy-MM-dd HH:mm:ss, or parse throws and the load
						// is reported as failed.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						
						for (Object dataObj : datas) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> data = (HashMap<String, Object>) dataObj;
							String head_code =null;
							if(data.get("head_code")!=null){
								head_code = data.get("head_code").toString();
							}
							String content =null;
							if(data.get("content")!=null){
								content = data.get("content").toString();
							}
							FriendElement element = new FriendElement(data.get("sender_name").toString(),
									Integer.parseInt(data.get("sender_id").toString()),
									Integer.parseInt(data.get("sender_sex").toString()),
									Integer.parseInt(data.get("head_id").toString()),
									head_code,content,sdf.parse(data.get("send_time").toString()));
							// If a later row throws, the rows already added stay in loaded and are
							// still posted from finally.
							loaded.add(element);
						}
					}else{
						msg="加载数据失败";
					}
				}catch (Exception e) {
					Utility.DebugError(e);
					msg="加载数据失败";
				}finally {
					// Runs on success and failure alike: it closes the progress dialog, shows any
					// error, and replaces the list with whatever was loaded.
					UIHelper.dismissLoadingDialog(pd,RoleApplyListActivity.this);
					if(msg!=null){
						ApplicationHelper.toastShort(RoleApplyListActivity.this,msg);
					}
					listView.post(new Runnable() {
						@Override
						public void run() {
							elements.clear();
							elements.addAll(loaded);
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 同意入群申请
	 */
	public void agreeJoin(final int userId, final String roleId) {
		// Sends the requester and role ids to role/agreeJoin. On code "0" it re-syncs org info, so
		// the cached role membership used by the tap check includes the new member, and broadcasts
		// orgStructChange. On failure it prefers the server's "message" text. It does not reload
		// the request list.
		final ProgressDialog pd=UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg = null; 
				try{
					HashMap<String, Object> reqMap=ServerHelper.createArgsMap(app, true);
					reqMap.put("userId",userId);
					reqMap.put("roleId",roleId);

					HashMap<String, Object> resMap=
							ServerHelper.RequestService("sys","role/agreeJoin", reqMap, app);
					if(resMap.get("code").toString().equals("0")) {
						msg="验证成功";
						ServerHelper.syncOrgInfo(app, RoleApplyListActivity.this, false);
						BroadcastHelper.getInstance().sendNativeBroadcast(
								RoleApplyListActivity.this,"com.taskmsg.orgStructChange","");
					}else{
						msg="验证失败";
						if(resMap.containsKey("message"))
							msg=resMap.get("message").toString();
					}
				}catch (Exception e) {
					Utility.DebugError(e);
					msg="验证失败";
				}finally {
					UIHelper.dismissLoadingDialog(pd,RoleApplyListActivity.this);
					if(msg!=null){
						ApplicationHelper.toastShort(RoleApplyListActivity.this,msg);
					}
				}
			}
		}).start();
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// Reloads whenever the activity comes back to the foreground, so the list reflects
		// approvals made elsewhere.
		loadData();
	}

	/**
	 * 处理页面工具栏和右上角菜单
	 */


	List<Map<String, Object>> moreMenuList;
	/**
	 * Created only when the menu has more than one entry.
	 */
	PopupWindow popMoreMenu;
	@Override
	public void createMoreMenu(List<Map<String, Object>> dataList) {
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				RoleApplyListActivity.this.onToolButtonClick(btnMore);
			}
		});;
		
		// 所有按钮的文字和背景初始化
		btnMore.setText("");
		// Default appearance: an icon and no text, hidden until an entry count above zero makes it
		// visible.
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		if(dataList.size() == 0 )
			return;
		
		if(dataList.size() == 1){
			// 只有一个菜单项，始终显示按钮，不显示弹出菜单
			
			HashMap<String, Object> menu = (HashMap<String, Object>)dataList.get(0);
			Integer iconId = (Integer)menu.get("img");
			if(iconId == null){
				// 无图标，显示文字
				btnMore.setText(menu.get("text").toString());
				btnMore.setCompoundDrawables(null, null,null, null);
			}else{
				// 有图标，不显示文字
				btnMore.setText("");
				Drawable icon= getResources().getDrawable(iconId);
				// setCompoundDrawables uses the drawable's own bounds, so they are set here to its
				// minimum size first.
				icon.setBounds(0,0, icon.getMinimumWidth(), icon.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null,icon, null);
			}
			View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
			btnMore.setOnClickListener(onClickListener);
			btnMore.setVisibility(View.VISIBLE);
		}else if(dataList.size() > 1){
			View contentView=LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
			ListView listView=(ListView) contentView.findViewById(R.id.list_moremenu);
			moreMenuList=dataList;
			SimpleAdapter adp= new SimpleAdapter(this,
				moreMenuList, R.layout.listview_moremenu, new String[] { "img","text" }, new int[] { R.id.img_mormenu,R.id.txt_mormenu});
			listView.setAdapter(adp);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Runs the chosen entry's listener, then dismisses the popup unless the
					// activity is finishing.
					View.OnClickListener onClickListener = (View.OnClickListener) moreMenuList.get(position).get("onClick");
					onClickListener.onClick(view);
					if(RoleApplyListActivity.this == null || RoleApplyListActivity.this .isFinishing())
						return;
					popMoreMenu.dismiss();
				}
			});
			popMoreMenu=new PopupWindow(contentView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// Setting a background drawable lets the popup close on outside touches along with
			// setOutsideTouchable.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}

	private void goBack() {
		this.finish();
	}

	public void onToolButtonClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.btn_back:
				goBack();
				break;
			case R.id.btn_more:
				// btn_more only reaches here when the menu had several entries, since a single
				// entry replaces the listener and no entries leave the button hidden.
				popMoreMenu.showAsDropDown(v,0,0);
				break;
			default:
				break;
		}
	}

	@Override
	public void onBackKey() {
		// The hardware back key closes the screen the same way the back button does.
		goBack();
	}
}
