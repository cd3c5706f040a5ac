/*
 * Builds a member list for a new group and creates either a temporary group chat or a named group
 * on the server. onCreate fills the shared elements list with the current user, an optional user
 * from the "otherId" extra and two trailing button entries. onActivityResult replaces the members
 * with users picked under request code 1000. The single menu entry calls save(), which picks a
 * path by groupType. Both create paths read members from the adapter, require at least three ids,
 * send their requests on a background thread and finish the activity on success.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 添加群组页面（用于创建群聊和新建群组）
 *
 */
public class AddGroupActivity extends BaseActivity {
	/**
	 * Group name input; it is hidden for "temp" groups and only read by createGroup.
	 */
	EditText editGroupName;
	/**
	 * Value of the "type" extra: "temp" selects the group chat path, "user" the named group path,
	 * and save() does nothing for any other value.
	 */
	private String groupType;//群聊|群组
	/**
	 * Grid entries shared with the adapter: the current user first, then other members, with the
	 * "btnAdd" and "btnDel" entries last. Only entries of type "user" become member ids when
	 * saving.
	 */
	private ArrayList<Element> elements;//群用户元素
	GroupAddAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addgroup);
		Intent intent = getIntent();
		groupType = intent.getStringExtra("type");//群聊|群组
		String title;
		// Compared with equals on the extra itself, so the activity must be started with a "type"
		// extra.
		if (groupType.equals("temp")) {
			title = "新建群聊";
		} else {
			title = "新建群组";
		}
		TextView titleView = (TextView)findViewById(R.id.txt_title);
		titleView.setText(title);
		elements = new ArrayList<Element>();
		try {
			//加入当前用户
			Element el = new Element("user", app.getCurrentUser(false).getName(),0,app.getCurrentUser(false).getUser_id(),0,false,false,0,0);
			elements.add(el);
			//如果用户id不为空，则添加该用户
			if (intent.hasExtra("otherId")) {
				int otherId = intent.getIntExtra("otherId", 0);
				if (app.getCurrentUser(false).getUser_id() != otherId) {
					String otherName = UserHelper.getUserNameById(otherId, this, "");
					el = new Element("user", otherName,0,otherId,0,false,false,0,0);
					elements.add(el);
				}
			}
			// The add and delete entries are appended after the users so they occupy the final
			// grid cells.
			Element elAdd=new Element("btnAdd", "",0,0,0,false,false,0,0);
			Element elDel=new Element("btnDel", "",0,0,0,false,false,0,0);
			elements.add(elAdd);
			elements.add(elDel);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		editGroupName=(EditText)findViewById(R.id.edit_groupName);
		//如果临时群组则不显示
		if (groupType.equals("temp")) {
			editGroupName.setVisibility(View.GONE);
		}
		gridUsers=(GridView) findViewById(R.id.grid_users);
		adapter=new GroupAddAdapter(elements, this);
		gridUsers.setAdapter(adapter);
		gridUsers.setOnItemClickListener(new GroupAddItemClickListener(adapter));
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		Map<String, Object> mapOk = new HashMap<String, Object>();
		mapOk.put("text", "保存");
		mapOk.put("onClick", new OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
		moreMenuList.add(mapOk);
		// A single "保存" entry makes createMoreMenu put that text on the more button and wire the
		// button straight to save(), with no popup.
		createMoreMenu(moreMenuList);

	}

	//接收选择的组织结构用户
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);	
		// Only results for request code 1000 that carry an "args" extra of comma-separated user
		// ids are handled.
		if (resultCode == RESULT_OK && requestCode == 1000) {
			if (data != null && data.hasExtra("args")) {
				try {
					String userIdStr = data.getStringExtra("args");
					// Empty parts are possible, e.g. "5,,7" splits into "5", "", "7"; the empty
					// one is skipped in the loop below.
					String[] userIds = userIdStr.split(",");
					@SuppressWarnings("unchecked")
					HashMap<String, Object> userMap = (HashMap<String, Object>)app.getOrg().get("users");
					// The list is rebuilt rather than merged, so the returned selection replaces
					// earlier members, including any user added from "otherId"; the current user
					// is re-added first.
					elements.clear();
					//加入当前用户
					Element el = new Element("user", app.getCurrentUser(false).getName(),0,app.getCurrentUser(false).getUser_id(),0,false,false,0,0);
					elements.add(el);
					for (String userId : userIds) {
						if (!TextUtils.isEmpty(userId)) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> user = UserHelper.getUserMap(app, userId);
							// Name, sex and head_id come from the user map; a missing key or
							// non-numeric value throws into the catch below.
							el = new Element("user", user.get("name").toString(),0,Integer.parseInt(userId),0,false,false,Integer.parseInt(user.get("sex").toString()),Integer.parseInt(user.get("head_id").toString()));
							elements.add(el);
						}
					}
					Element elAdd=new Element("btnAdd", "",0,0,0,false,false,0,0);
					Element elDel=new Element("btnDel", "",0,0,0,false,false,0,0);
					elements.add(elAdd);
					elements.add(elDel);
					// The adapter was given this same list, so notifying it is enough to redraw
					// the grid.
					adapter.notifyDataSetChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	@Override
	public void createMoreMenu(List<Map<String, Object>> dataList) {
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onToolButtonClick(btnMore);				
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		
		// Zero entries leave the button invisible, one entry wires the button directly, and more
		// entries build a popup list.
		if (dataList.size() == 0) {
		} else if (dataList.size() == 1) {
			HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
			// Without an "img" icon the entry's text is shown on the button; with one, the icon is
			// drawn on the right and the text cleared.
			Integer iconId = (Integer) menu.get("img");
			if (iconId == null) {
				btnMore.setText(menu.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable drawable = getResources().getDrawable(iconId);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, drawable,null);
			}
			// This replaces the listener set above, so with one entry the button calls the entry's
			// own listener instead of onToolButtonClick.
			OnClickListener onClickListener = (OnClickListener) menu.get("onClick");
			btnMore.setOnClickListener(onClickListener);
			btnMore.setVisibility(View.VISIBLE);
		} else {
			View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu,null);
			ListView lvMoreMenu = (ListView) contentView.findViewById(R.id.list_moremenu);
			// Kept in a field so the item click handler can fetch the clicked entry's "onClick"
			// listener by position.
			moreMenuList = dataList;
			SimpleAdapter adp = new SimpleAdapter(
					this,
					moreMenuList,
					R.layout.listview_moremenu,
					new String[] { "img", "text" },
					new int[] { R.id.img_mormenu, R.id.txt_mormenu });
			lvMoreMenu.setAdapter(adp);
			lvMoreMenu.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					OnClickListener onClickListener = (OnClickListener) moreMenuList.get(position).get("onClick");
					onClickListener.onClick(view);
					popMoreMenu.dismiss();
				}
			});
			popMoreMenu = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// A non-null background lets the focusable popup close on outside touches and the back
			// key.
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}
	List<Map<String, Object>> moreMenuList;
	PopupWindow popMoreMenu;
	GridView gridUsers;

	/**
	 * 返回
	 */
	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			// popMoreMenu is only created by createMoreMenu when it gets more than one entry.
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	/**
	 * 保存群组
	 */
	public void save() {
		try{
			if(groupType.equals("user")) {
				createGroup();
			}
			else if (groupType.equals("temp")){
				createGroupChat();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * 创建临时群
	 * @throws Exception
	 */
	private void createGroupChat() throws Exception{
		// Ids are collected as ",a,b,c", and the leading comma is dropped below.
		String userIds="";
		ArrayList<Element> selectElements=adapter.getElements();
		for(Element el:selectElements){
			if(el.getType().equals("user")){
				userIds+=","+el.getId();
			}
		}
		if(userIds.equals(""))
			Toast.makeText(this, "请添加群聊成员", Toast.LENGTH_SHORT).show();
		else{
			userIds = userIds.substring(1);
			String[] ids = userIds.split(",");
			// The current user counts: elements [me=1, 12, 34, btnAdd, btnDel] give "1,12,34",
			// three ids, which passes; with only one other member the toast is shown instead.
			if(ids.length < 3){
				Toast.makeText(this, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
			}else{
				final String finalUserIds = userIds;
				new Thread(new Runnable() {			
					@Override
					public void run() {
						try{
							HashMap<String,Object> reqMap = new HashMap<String, Object>();
							reqMap.put("type", "temp");
							reqMap.put("userIdList", finalUserIds);
							// One request both creates the temporary group and adds its members;
							// the group name is taken from the response.
							HashMap<String,Object> resMap = ServerHelper.RequestService("sys", "group/add", reqMap, app);
							// Only code "0" counts as success; otherwise an alert appears only
							// when the response carries a "message".
							if(resMap.get("code").toString().equals("0")){
								Group newGroup = new Group();
								newGroup.setId(Integer.parseInt(resMap.get("groupId").toString()));
								newGroup.setName(resMap.get("groupName").toString());
								newGroup.setUser_id(app.getCurrentUser(false).getUser_id());
								newGroup.setType("temp");
								String[] ids = finalUserIds.split(",");
								int[] toAddUsers = new int[ids.length];
								for(int i = 0; i < ids.length; i ++) {
									toAddUsers[i]=Integer.parseInt(ids[i]);
								}
								newGroup.setUsers(toAddUsers);
								ApplicationHelper.openChat(AddGroupActivity.this, null, newGroup.getType(), ""+newGroup.getId(), newGroup.getName(), null, null);
								MessageHelper.setMessageStatus(1);		
								MessageHelper.insertNoticeMessage(app, "您将"+UserHelper.getUserNamesByIds(finalUserIds, AddGroupActivity.this, true, true)+"加入群聊", newGroup.getType(), newGroup.getId(), newGroup.getName(), null);
								finish();
							}else if(resMap.containsKey("message")){
								ApplicationHelper.Alert(AddGroupActivity.this, resMap.get("message").toString());
							}
						} catch (Exception ex) {
							ApplicationHelper.Alert(AddGroupActivity.this, "创建临时群出错: " + ex.getMessage());							
							Utility.DebugError(ex);
						} 
					}
				}).start(); 
			}
		}
	}

	/**
	 * 创建群组信息
	 * @throws Exception
	 */
	private void createGroup() throws Exception {
		if(groupType.equals("user")&&editGroupName.getText().toString().trim().equals("")){
			editGroupName.setError("请输入群组名称");
			editGroupName.requestFocus();
		}else if(!Pattern.matches("^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$", editGroupName.getText().toString())){
			editGroupName.setError("只能包含中文、英文字符、数字和下划线");
		} else {
			String userIds="";
			ArrayList<Element> selectElements=adapter.getElements();
			for(Element el:selectElements){
				if(el.getType().equals("user")){
					userIds+=","+el.getId();
				}
			}
			if(userIds.equals(""))
				Toast.makeText(this, "请添加群组成员", Toast.LENGTH_SHORT).show();
			else {
				userIds = userIds.substring(1);
				String[] ids = userIds.split(",");
				if(ids.length < 3){
					Toast.makeText(this, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
				}else{
					final String finalUserIds = userIds;
					new Thread(new Runnable() {					
						@Override
						public void run() {
							try{
								HashMap<String,Object> reqMap = new HashMap<String, Object>();
								reqMap.put("name", editGroupName.getText().toString());
								reqMap.put("type", groupType);
								// Two steps: group/add creates the group from name and type, and
								// only on its success group/addUser adds the members to the
								// returned groupId.
								HashMap<String,Object> resMap = ServerHelper.RequestService("sys", "group/add", reqMap, app);
								if(resMap.get("code").toString().equals("0")){
									Group newGroup = new Group();
									newGroup.setId(Integer.parseInt(resMap.get("groupId").toString()));
									newGroup.setName(reqMap.get("name").toString());
									newGroup.setUser_id(app.getCurrentUser(false).getUser_id());
									newGroup.setType(groupType);
									// The group is cached in the current user's groups map under
									// its id as a string as soon as it exists, before the member
									// request runs.
									app.getCurrentUser(false).getGroups().put(""+newGroup.getId(), newGroup);
									
									reqMap = new HashMap<String, Object>();
									reqMap.put("groupId", resMap.get("groupId"));
									reqMap.put("userIdList", finalUserIds);
									HashMap<String,Object> resUserMap = ServerHelper.RequestService("sys", "group/addUser", reqMap, app);
									if(resUserMap.get("code").toString().equals("0")){	
										int[] users = newGroup.getUsers();
										String[] ids = finalUserIds.split(",");
										int[] toAddUsers = new int[ids.length];
										for(int i = 0; i < ids.length; i ++) {
											toAddUsers[i]=Integer.parseInt(ids[i]);
										}
										// Appends the new ids after whatever getUsers() returns,
										// e.g. an empty array plus "1,12,34" gives [1, 12, 34].
										int[] newUsers = new int[ids.length+users.length];
										System.arraycopy(users, 0, newUsers, 0, users.length);
										System.arraycopy(toAddUsers, 0, newUsers, users.length, toAddUsers.length);
										newGroup.setUsers(newUsers);
										
										// Lets other screens know that the organisation data
										// changed after a named group was added.
										BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.orgStructChange", "");
										
										MessageHelper.setMessageStatus(1);		
										MessageHelper.insertNoticeMessage(app, "您将"+UserHelper.getUserNamesByIds(finalUserIds, AddGroupActivity.this, true, true)+"加入群聊", newGroup.getType(), newGroup.getId(), newGroup.getName(), null);
										finish();
									}else if(resUserMap.containsKey("message")){
										ApplicationHelper.Alert(AddGroupActivity.this, resUserMap.get("message").toString());
									}
								}else if(resMap.containsKey("message")){
									ApplicationHelper.Alert(AddGroupActivity.this, resMap.get("message").toString());
								}
							} catch (Exception ex) {
								ApplicationHelper.Alert(AddGroupActivity.this, "创建群组失败：" + ex.getMessage());							
								Utility.DebugError(ex);
							} 
						}})
					.start();
				}
			}
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}
}
