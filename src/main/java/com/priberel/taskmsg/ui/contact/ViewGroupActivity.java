/*
 * Shows the members of a department, role or chat group and offers actions on that group. The
 * intent's groupType picks the data source: department and role members come from the in-memory
 * organisation map, and any other type is fetched from the server on a worker thread and then
 * drawn on the main thread through the handler. Member tiles go into the shared elements list
 * behind the grid adapter. onSelectMenu then builds a list of text/onClick maps, which
 * createMoreMenu turns into either a single button or a popup. Rename, delete, quit, add-member
 * and save-to-contacts each call a server service off the main thread, then update the cached
 * group and the current user's saved groups and send broadcasts.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.db.Msg_groupDao;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.notice.NoticeDetailActivity;
import com.priberel.taskmsg.ui.task.TaskDetailActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ViewGroupActivity extends BaseActivity {
	EditText editGroupName;
	GridView gridUsers;
	GroupAddAdapter adapter;
	PopupWindow popMoreMenu;
	/**
	 * The list shown in the popup; item clicks look entries up by position, so it must be the same
	 * list that was handed to the SimpleAdapter.
	 */
	List<Map<String, Object>> moreMenuList;
	TextView titleView;

	private String groupType;
	private String groupId;
	/**
	 * Stays null until the server fetch succeeds, and is only fetched for types other than dep and
	 * role; every menu action reads it.
	 */
	private Group group;
	/**
	 * Filled only for the "app" type, and only when the response carries an "app" object; the
	 * view-details menu entry needs it.
	 */
	private App groupApp;
	/**
	 * Created in onCreate on the main thread, so every runnable posted to it runs on the UI thread
	 * and may touch widgets.
	 */
	private Handler handler;
	/**
	 * Backing list shared with the grid adapter; each change to it is followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<Element> elements;
	/**
	 * Its groups map holds the groups saved to contacts, keyed by group id as a string.
	 */
	private Local_user localUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addgroup);

		// Keeps the keyboard closed on open even though the name field can take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		editGroupName = (EditText) findViewById(R.id.edit_groupName);
		gridUsers = (GridView) findViewById(R.id.grid_users);

		titleView = (TextView) findViewById(R.id.txt_title);

		handler = new Handler();
		this.elements = new ArrayList<Element>();

		Intent intent = getIntent();
		groupType = intent.getStringExtra("groupType");
		groupId = intent.getStringExtra("groupId");

		adapter = new GroupAddAdapter(elements, this);
		gridUsers.setAdapter(adapter);
		gridUsers.setOnItemClickListener(new GroupViewItemClickListener(this,
				adapter,groupId));

		// Set before loadData because the worker thread and dialog callbacks started there read
		// it.
		localUser = app.getCurrentUser(false);
		try {
			// Exceptions from the dep and role branches, such as a missing key or a non-numeric
			// id, are only printed here, so the grid can end up partly filled.
			loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadData() throws Exception{
		if(groupType == null){
			ApplicationHelper.toastShort(this, "群组类型不明");
			finish();
		}

		// Org users map keyed by user id as a string; each value is a map with name, sex and
		// head_id.
		HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");

		if (groupType.equals("dep")) { // 部门
			titleView.setText("查看部门");
			editGroupName.setEnabled(false);
			editGroupName.setSingleLine(false);
			HashMap<String, Object> deps = (HashMap<String, Object>) app.getOrg().get("deps");
			// An unknown groupId leaves the grid empty and the name field blank.
			if (deps != null && deps.containsKey(groupId)) {
				HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(groupId);
				editGroupName.setText(dep.get("name").toString());
				// Member ids are held as an Object array; each is turned into a string for lookup,
				// and Integer.parseInt needs that string to be digits.
				Object[] userIds = (Object[]) dep.get("users");
				
				for(Object userId : userIds){
					// Ids that are not in the org users map are skipped without notice.
					if(users.containsKey(userId.toString())){
						HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
						Element el = new Element("user", user.get("name")
								.toString(), 0, Integer.parseInt(userId.toString()), 0, false, false,
								Integer.parseInt(user.get("sex").toString()),
								Integer.parseInt(user.get("head_id").toString()));
						elements.add(el);
					}
				}
				adapter.notifyDataSetChanged();
			}
		} else if (groupType.equals("role")) { // 角色
			// Mirrors the department branch but reads the roles map.
			titleView.setText("查看群组");
			editGroupName.setEnabled(false);
			editGroupName.setSingleLine(false);
			HashMap<String, Object> roles= (HashMap<String, Object>) app.getOrg().get("roles");
			if (roles != null && roles.containsKey(groupId)) {
				HashMap<String, Object> role = (HashMap<String, Object>) roles.get(groupId);
				editGroupName.setText(role.get("name").toString());
				Object[] userIds = (Object[]) role.get("users");
				
				for(Object userId : userIds){
					if(users.containsKey(userId.toString())){
						HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
						Element el = new Element("user", user.get("name")
								.toString(), 0, Integer.parseInt(userId.toString()), 0, false, false,
								Integer.parseInt(user.get("sex").toString()),
								Integer.parseInt(user.get("head_id").toString()));
						elements.add(el);
					}
				}
				adapter.notifyDataSetChanged();
			}
		} else {
			// The server request cannot run on the main thread, so every widget change below is
			// posted back through the handler.
			new Thread(new Runnable() {
				public void run() {
					// group is still null on the first load, so the request is always sent then.
					if (group == null || group.getUsers() != null) {
						HashMap<String, Object> reqMap = ServerHelper
								.createArgsMap(app, true);
						reqMap.put("groupId", groupId);

						String errorMessage = null;
						try {
							HashMap<String, Object> resMap = ServerHelper
									.RequestService("sys", "group/get", reqMap,
											app);
							// Code "0" means success; any other code comes with a message.
							if (resMap.get("code").toString().equals("0")) {
								Gson gson = Utility.CreateGson();

								// The group value is already a parsed map, so it is written back
								// to JSON and read again as a Group to get typed fields.
								group = gson
										.fromJson(
												gson.toJson(resMap.get("group")),
												new TypeToken<Group>() {
												}.getType());

								// membersId is comma-separated, for example "3,8,8" becomes
								// [3,8,8]; the duplicates are removed later by the HashSet. When
								// it is empty, users keeps whatever Gson set.
								if (!TextUtils.isEmpty(group.getMembersId())) {
									String[] memberIds = group.getMembersId()
											.split(",");
									group.setUsers(Utility.toIntArray(memberIds));
								}

								if (groupType.equals("app")
										&& resMap.containsKey("app")) {
									groupApp = gson
											.fromJson(
													gson.toJson(resMap
															.get("app")),
													new TypeToken<App>() {
													}.getType());
								}
							} else {
								String info = resMap.get("message").toString();
								// A message containing this phrase is taken to mean the group no
								// longer exists; the dialog cannot be cancelled, so the user must
								// confirm before local data is purged.
								if (info.contains("正确的群组编号")) {
									handler.post(new Runnable() {
										public void run() {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													ViewGroupActivity.this);
											builder.setTitle("请注意");
											builder.setMessage("该群组已被群主删除!");
											builder.setPositiveButton(
													"确定",
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															try {
																// 删除本地消息
																DaoSession session = DBHelper
																		.getSession(
																				ViewGroupActivity.this,
																				true);
																// Deletes this user's stored messages and then the
																// conversation row, both matched on user id, group
																// type and group id, so no other conversation is
																// touched.
																session.getMsgDao()
																		.queryBuilder()
																		.where(MsgDao.Properties.User_id
																				.eq(localUser
																						.getUser_id()),
																				MsgDao.Properties.Group_type
																						.eq(groupType),
																				MsgDao.Properties.Group_id
																						.eq(groupId))
																		.buildDelete()
																		.executeDeleteWithoutDetachingEntities();
																// 删除会话
																session.getMsg_groupDao()
																		.queryBuilder()
																		.where(Msg_groupDao.Properties.User_id
																				.eq(app.getCurrentUser(
																						false)
																						.getUser_id()),
																				Msg_groupDao.Properties.Group_type
																						.eq(groupType),
																				Msg_groupDao.Properties.Group_id
																						.eq(groupId))
																		.buildDelete()
																		.executeDeleteWithoutDetachingEntities();

																// 发送广播
																BroadcastHelper
																		.getInstance()
																		.sendNativeBroadcast(
																				app,
																				"com.taskmsg.groupDelete",
																				"");

																// If the group was saved to contacts, it is dropped
																// from there and an org-structure broadcast is sent
																// so contact lists can refresh.
																if (localUser
																		.getGroups() != null
																		&& localUser
																				.getGroups()
																				.get(""
																						+ groupId) != null) {
																	app.getCurrentUser(
																			false)
																			.getGroups()
																			.remove(groupId
																					+ "");
																	BroadcastHelper
																			.getInstance()
																			.sendNativeBroadcast(
																					app,
																					"com.taskmsg.orgStructChange",
																					"");
																}

																// The result carries isFinish=true so the starting
																// activity can act on the deletion.
																Intent intent = new Intent();
																intent.putExtra(
																		"isFinish",
																		true);
																setResult(
																		RESULT_OK,
																		intent);
																finish();
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													});
											builder.setCancelable(false);
											AlertDialog dialog = builder
													.create();
											// A failure to show the dialog is logged rather than
											// thrown.
											try {
												dialog.show();
											} catch (Exception ex) {
												Utility.DebugError(ex);
											}
										}
									});
								} else {
									
									// Any other server message is shown to the user through the
									// toast in finally.
									errorMessage = info;
								}
							}
						} catch (Exception ex) {
							Utility.DebugError(ex);
							errorMessage = "获取群信息组失败:" + ex.getMessage();
						}
						finally{
							// Server errors and exceptions both reach the user through this one
							// toast, posted to the main thread.
							if (errorMessage != null) {
								final String finalMessage = errorMessage;
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(
												ViewGroupActivity.this,
												finalMessage,
												Toast.LENGTH_SHORT).show();
									}
								});
							} 
						}
					}

					// Drawing only happens once group holds data, so a failed first fetch leaves
					// the screen empty.
					if (group != null) {
						handler.post(new Runnable() {
							public void run() {
								try{
									String title;
									// Temporary groups get the group-chat title and every other
									// type gets the group title.
									if(group.getType().equals("temp")){
										title = "查看群聊";
									}
									else{
										title = "查看群组";
									}
									titleView.setText(title);
									
									int[] userIds = group.getUsers();
									// The set removes repeated ids so each member shows once;
									// HashSet order is not the server's order.
									Set<Integer> set = new HashSet<Integer>();
									for(int id : userIds){
										set.add(id);
									}

									HashMap<String, Object> map = (HashMap<String, Object>) app.getOrg()
											.get("users");
									
									for(Integer userId : set){
										HashMap<String, Object> user = UserHelper.getUserMap(app, userId + "");
										// Members that UserHelper cannot resolve are skipped.
										if(user != null){
											Element el = new Element(
													"user", user.get("name")
															.toString(), 0, userId, 0, false,
													false, Integer.parseInt(user
															.get("sex").toString()), Integer
															.parseInt(user.get(
																	"head_id")
																	.toString()));
											elements.add(el);
										}
									}

									editGroupName.setText(group.getName());
									// The owner of a user or temp group gets add and remove tiles
									// at the end of the list; onActivityResult inserts new members
									// relying on these being the last two elements.
									if (group.getUser_id() == app
											.getCurrentUser(false).getUser_id()) { // 是群主
										if (group.getType().equals("user")||group.getType().equals("temp")) { // 自己的群或者临时群
											Element el = new Element("btnAdd",
													"", 0, 0, 0, false,
													false, 0, 0);
											Element el2 = new Element("btnDel",
													"", 0, 0, 0, false,
													false, 0, 0);
											elements.add(el);
											elements.add(el2);
										}
									} else { // 不是群主
										editGroupName.setEnabled(false);
										editGroupName.setSingleLine(false);
									}

									// The menu is built only now because it reads the group's type
									// and owner.
									onSelectMenu();
								}
								catch(Exception ex){
									ex.printStackTrace();
								}
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Each menu entry is a map with a "text" label, an "onClick" listener and an optional "img"
	 * icon id, read by createMoreMenu. The owner of a user or temp group gets rename and delete,
	 * and a non-owner gets quit. User, temp and app groups get save or unsave, depending on
	 * isSaveGroup. An app group with parsed details gets view-details. collectGroup calls this
	 * again so the save entry flips.
	 */
	private void onSelectMenu() {
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		
		if (group.getUser_id()==app.getCurrentUser(false).getUser_id()){//是群主
			if(group.getType().equals("user")||group.getType().equals("temp")){//自己的群或者临时群,可以重命名、删除
				Map<String, Object> mapRename = new HashMap<String, Object>();
				mapRename.put("text", "重命名");
				mapRename.put("onClick", new OnClickListener() {

					@Override
					public void onClick(View v) {
						renameGroup();
					}
				});
				moreMenuList.add(mapRename);

				Map<String, Object> mapDel = new HashMap<String, Object>();
				mapDel.put("text", "删　除");
				mapDel.put("onClick", new OnClickListener() {

					@Override
					public void onClick(View v) {
						deleteGroup();
					}
				});
				moreMenuList.add(mapDel);
			}
			else
			{ // 其他类型的群，不可修改名称
				// Owners of other group types cannot rename, so the name field is locked.
				editGroupName.setEnabled(false);
				editGroupName.setSingleLine(false);
			}
		}
		else{
			//不是群主,可以退出
			if (group.getType().equals("user")||group.getType().equals("temp")) {//自己的群或者临时群
				Map<String, Object> mapQuit = new HashMap<String, Object>();
				mapQuit.put("text", "退出");
				mapQuit.put("onClick", new OnClickListener() {

					@Override
					public void onClick(View v) {
						quitGroup();
					}
				});
				moreMenuList.add(mapQuit);
			}
		}
		
		//用户群、临时群或应用群,可以保存到通讯录
		if(group.getType().equals("user")||group.getType().equals("temp")||group.getType().equals("app")){
			// The label follows the current saved state, so only one of save or unsave is ever
			// offered.
			if (!isSaveGroup()) {
				Map<String, Object> collectMap = new HashMap<String, Object>();
				collectMap.put("text", "保存到通讯录");
				collectMap.put("onClick", new OnClickListener() {

					@Override
					public void onClick(View v) {
						collectGroup(true);
					}
				});
				moreMenuList.add(collectMap);
			} else {
				Map<String, Object> cancelMap = new HashMap<String, Object>();
				cancelMap.put("text", "取消保存");
				cancelMap.put("onClick", new OnClickListener() {

					@Override
					public void onClick(View v) {
						collectGroup(false);
					}
				});
				moreMenuList.add(cancelMap);
			}
		}
		if(group.getType().equals("app")&&groupApp!=null){
			Map<String, Object> viewMap = new HashMap<String, Object>();
			viewMap.put("text", "查看应用详情");
			viewMap.put("onClick", new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the phone detail URL when there is one; otherwise it picks a native
					// screen by app_name and passes app_id, and any other name does nothing.
					if(!TextUtils.isEmpty(groupApp.url_phone_detail)){
						ApplicationHelper.openBlankWindow(ViewGroupActivity.this, groupApp.url_phone_detail, "返回", "", true);
					}
					else{
						if(groupApp.app_name.equals("任务安排")){
							CommonUtils.launchActivity(ViewGroupActivity.this, TaskDetailActivity.class,"taskId","" + groupApp.app_id);
						}
						else if(groupApp.app_name.equals("公告通知")){
							CommonUtils.launchActivity(ViewGroupActivity.this, NoticeDetailActivity.class,"noticeId","" + groupApp.app_id);
						}
					}
				}
			});
			moreMenuList.add(viewMap);
		}
		
		// Refreshes the grid so the member and button tiles added before this call are shown.
		adapter.notifyDataSetChanged();
		
		// Other group types never get the more button set up here.
		if(group.getType().equals("user")||group.getType().equals("temp")||group.getType().equals("app")){
			 createMoreMenu(moreMenuList);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1000 returns the chosen user ids as a comma-separated "args" string.
		if (resultCode == RESULT_OK && requestCode == 1000 && data != null
				&& data.hasExtra("args")) {
			try{
				final String[] userIds = data.getStringExtra("args").split(",");
				String uids = "";
				HashMap<String, Object> map = (HashMap<String, Object>) app.getOrg()
						.get("users");
				// Collects only ids that are not members yet, with a leading comma stripped later;
				// for example "5,,7" with 5 already present gives ",7", then "7".
				for (String userId : userIds) {
					boolean hasUser = false;
					if (TextUtils.isEmpty(userId)) {
						continue;
					}
	
					for (Element element : elements) {
						if (element.getType().equals("user")
								&& element.getId() == Integer.parseInt(userId)) {
							hasUser = true;
							break;
						}
					}
	
					if (hasUser == false) {
						uids += "," + userId;
					}
				}
	
				// When every chosen id is already a member, no request is sent.
				if (!uids.equals("")) {
					uids = uids.substring(1);
					final String finalUserIds = uids;
					new Thread(new Runnable() {
						public void run() {
							try {
								HashMap<String, Object> userReq = new HashMap<String, Object>();
								userReq.put("groupId", group.getId());
								userReq.put("userIdList", finalUserIds);
								HashMap<String, Object> userRes = ServerHelper.RequestService("sys", "group/addUser", userReq, app);
								if (userRes.get("code").toString().equals("0")) {// 增加成员成功
									try {
										// Member array taken before the merge below.
										int[] users = group.getUsers();
										String[] ids = finalUserIds
												.split(",");
										int[] toAddUsers = new int[ids.length];
										final ArrayList<Element> toAddElements = new ArrayList<Element>();
										for (int j = 0; j < ids.length; j++) {
											toAddUsers[j] = Integer.parseInt(ids[j]);

											HashMap<String, Object> user = UserHelper
													.getUserMap(app,
															ids[j]);
											Element el = new Element(
													"user",
													user.get(
															"name")
															.toString(),
													0,
													Integer.parseInt(ids[j]),
													0,
													false,
													false,
													Integer.parseInt(user
															.get("sex")
															.toString()),
													Integer.parseInt(user
															.get("head_id")
															.toString()));
											toAddElements.add(el);

										}
										final String groupName = userRes.get("groupName").toString();
										// Posted to the grid's UI thread. Inserting at size minus
										// two keeps the add and remove tiles last; for example 3
										// members plus 2 tiles gives size 5, so new tiles go in at
										// index 3.
										gridUsers.post(new Runnable(){
											public void run(){
												editGroupName.setText(groupName);
												elements.addAll(elements.size() - 2, toAddElements);
												adapter.notifyDataSetChanged();
											}
										});
										
										
										// Old members first, then the added ones; for example
										// [1,2] plus [7] gives [1,2,7].
										int[] newUsers = new int[ids.length + users.length];
										System.arraycopy(users, 0, newUsers, 0,
												users.length);
										System.arraycopy(toAddUsers, 0,
												newUsers, users.length,
												toAddUsers.length);

										// A saved copy of the group is updated and broadcast;
										// otherwise the screen's own group object is updated.
										if (localUser.getGroups() != null
												&& localUser
														.getGroups()
														.get("" + group.getId()) != null) {
											Group gp = localUser
													.getGroups()
													.get("" + group.getId());
											gp.setUsers(newUsers);
											gp.setName(groupName);

											BroadcastHelper
													.getInstance()
													.sendNativeBroadcast(
															app,
															"com.taskmsg.orgStructChange",
															"");
										} else {
											group.setUsers(newUsers);
											group.setName(groupName);
										}

										// Records a local notice message naming the added users.
										MessageHelper
												.setMessageStatus(1);
										MessageHelper.insertNoticeMessage(
												app,
												"您将"
														+ UserHelper.getUserNamesByIds(
																finalUserIds,
																ViewGroupActivity.this, true, true)
														+ "加入"
														+ "群聊",
												group.getType(),
												Integer.valueOf(group.getId()),
												group.getName(), null);
									} catch (Exception e1) {
										e1.printStackTrace();
									}

								} else {
									// A rejection is only shown when the response carries a
									// message.
									if(userRes.containsKey("message")){
										ApplicationHelper.Alert(ViewGroupActivity.this, userRes.get("message")
												.toString());
									}
								}
							} catch (Exception ex) {
								ApplicationHelper.Alert(ViewGroupActivity.this, "保存时出错");
								Utility.DebugError(ex);
							}
						}
					}).start();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * The button is hidden by default, and an empty list leaves it hidden. With one entry the
	 * button shows its label, or its icon when "img" is set, and that entry's listener replaces
	 * the default, so no popup is used. With several entries a popup list is built, and the
	 * default listener opens it through onToolButtonClick.
	 */
	@Override
	public void createMoreMenu(List<Map<String, Object>> data) {
		final Button btnMore = (Button) findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		if (data.size() != 0) {
			if (data.size() == 1) {
				HashMap<String, Object> menu = (HashMap<String, Object>) data.get(0);
				Integer iconId = (Integer) menu.get("img");
				if (iconId == null) {
					btnMore.setText(menu.get("text").toString());
					btnMore.setCompoundDrawables(null, null, null, null);
				} else {
					btnMore.setText("");
					Drawable icon = getResources().getDrawable(iconId.intValue());
					// setCompoundDrawables needs bounds set on the drawable first, unlike the
					// intrinsic-bounds variant used above.
					icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
					btnMore.setCompoundDrawables(null, null, icon, null);
				}
				OnClickListener onClickListener = (OnClickListener) menu
						.get("onClick");
				btnMore.setOnClickListener(onClickListener);
				btnMore.setVisibility(View.VISIBLE);
			} else {
				View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
				ListView listview = (ListView) contentView.findViewById(R.id.list_moremenu);
				// Kept in the field because the item click handler looks entries up by position.
				moreMenuList = data;

				// SimpleAdapter binds each map's "img" and "text" values to the row's image and
				// text views.
				SimpleAdapter adp = new SimpleAdapter(this, moreMenuList,R.layout.listview_moremenu, new String[] { "img","text" }, new int[] { R.id.img_mormenu,R.id.txt_mormenu });
				listview.setAdapter(adp);
				listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						OnClickListener onClickListener = (OnClickListener) ((HashMap<String, Object>) moreMenuList.get(position)).get("onClick");
						onClickListener.onClick(view);
						// The popup is closed after the chosen action has run.
						popMoreMenu.dismiss();
					}
				});

				popMoreMenu = new PopupWindow(contentView,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);

				// Focusable plus outside-touchable with a background drawable lets a tap outside
				// the popup, or Back, dismiss it.
				popMoreMenu.setFocusable(true);
				popMoreMenu.setOutsideTouchable(true);
				popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
				btnMore.setVisibility(View.VISIBLE);
			}
		}
	}

	private void goBack() {
		finish();
	}

	/**
	 * popMoreMenu exists only after createMoreMenu got several entries; with one entry btn_more's
	 * listener is replaced, so this branch is not reached from it.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) { // 返回
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	/**
	 * After confirmation, GroupElement.deleteGroup runs off the main thread, and the activity
	 * finishes on the UI thread once that call returns.
	 */
	public void deleteGroup() {
		DialogHelper dialog = new DialogHelper(this, "确定要删除群聊吗?");
		dialog.showDelDialog(new DialogHelper.OnDialogListener() {
			@Override
			public void onClick() {
				new Thread(new Runnable(){
					public void run(){
						GroupElement.deleteGroup(group.getType(), group.getId(),app, ViewGroupActivity.this);
						
						handler.post(new Runnable()
						{
							public void run(){
								finish();
							}
						});
					}
				}).start();
			}
		});
	}

	/**
	 * Same flow as deleteGroup, but leaves the group through GroupElement.quitGroup.
	 */
	public void quitGroup() {
		DialogHelper dialog = new DialogHelper(this, "确定要退出群聊吗?");
		dialog.showDelDialog(new DialogHelper.OnDialogListener() {
			@Override
			public void onClick() {
				new Thread(new Runnable(){
					public void run(){
						GroupElement.quitGroup(group.getType(), group.getId(),app, ViewGroupActivity.this);
						
						handler.post(new Runnable()
						{
							public void run(){
								finish();
							}
						});
					}
				}).start();
			}
		});
	}

	public void renameGroup() {
		String name = editGroupName.getText().toString();
		// A blank or all-space name is rejected before any request is sent.
		if (name.trim().equals("")) {
			editGroupName.setError("请输入群组名称");
			editGroupName.requestFocus();
		} else if (!Pattern.matches("^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$",
				editGroupName.getText().toString())) {
			editGroupName.setError("只能包含中文、英文字符、数字和下划线");
		} else {
			new Thread(new Runnable() {
				public void run() {
					try {
						// The name is read again on the worker thread and sent as the new group
						// name.
						final String groupName = editGroupName.getText().toString();
						HashMap<String, Object> reqMap = new HashMap<String, Object>();
						reqMap.put("id", group.getId());
						reqMap.put("name", groupName);
	
						HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/update", reqMap, app);
						if (resMap.get("code").toString().equals("0")) {
							try {
								// As with adding members, a saved copy is renamed and broadcast;
								// otherwise the screen's own group is renamed.
								if (localUser.getGroups() != null
										&& localUser.getGroups().get("" + group.getId()) != null) {
									localUser.getGroups().get("" + group.getId()).setName(groupName);
									BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.orgStructChange", "");
								} else {
									group.setName(groupName);
								}
	
								// Records a local notice message about the new name.
								MessageHelper.setMessageStatus(1);
								MessageHelper.insertNoticeMessage(
										app,
										"您将群名称改为" + groupName, group.getType(),
										Integer.valueOf(group.getId()), groupName,
										null);

								ApplicationHelper.toastShort(ViewGroupActivity.this, "群组重命名成功");
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						} else {
							if(resMap.containsKey("message")){
								ApplicationHelper.Alert(ViewGroupActivity.this, resMap.get("message").toString());
							}
						}
					} catch (Exception ex) {
						Utility.DebugError(ex);
						ApplicationHelper.toastLong(ViewGroupActivity.this, "群组重命名失败：" + ex.getMessage());
					}
				}
			}).start();
		}
	}

	/**
	 * isSave picks the favorite service; false picks cancelFavorite.
	 */
	private void collectGroup(final boolean isSave){
		new Thread(new Runnable() {
			public void run() {
				try {
					String serviceName = "group/favorite";
					if (!isSave) {
						serviceName = "group/cancelFavorite";
					}
	
					HashMap<String, Object> reqMap = new HashMap<String, Object>();
					reqMap.put("groupId", group.getId());
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
					if (resMap.get("code").toString().equals("0")) {// 调用服务成功
						try {
							if (isSave) {
								// The first save creates the map; an existing entry for the id is
								// replaced with the current group object.
								HashMap<String, Group> groups = localUser.getGroups();
								if (groups == null) {
									groups = new HashMap<String, Group>();
									groups.put(group.getId() + "", group);
									localUser.setGroups(groups);
								} else {
									Group gp = localUser.getGroups().get("" + group.getId());
									if (gp != null) {
										localUser.getGroups().remove("" + group.getId());
									}
									localUser.getGroups().put(group.getId() + "", group);
								}
							} else {
								localUser.getGroups().remove("" + group.getId());
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
	
						handler.post(new Runnable()
						{
							public void run(){
								// Rebuilds the menu so the save entry now offers the opposite
								// action, then broadcasts so contact lists refresh.
								onSelectMenu();
								BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.orgStructChange", "");
								if(isSave){
									Toast.makeText(ViewGroupActivity.this, "已保存至通讯录", Toast.LENGTH_SHORT).show();
								}
								else{
									Toast.makeText(ViewGroupActivity.this, "已从通讯录中移除", Toast.LENGTH_SHORT).show();
								}
							}
						});										
					} else {
						if(resMap.containsKey("message")){
							final String ms = resMap.get("message").toString();
							handler.post(new Runnable()
							{
								public void run(){
									ApplicationHelper.Alert(ViewGroupActivity.this, ms);
								}
							});
						}
					}
				} catch (final Exception ex) {
					Utility.DebugError(ex);
					handler.post(new Runnable()
					{
						public void run(){
							ApplicationHelper.toastLong(ViewGroupActivity.this, "保存失败：" + ex.getMessage());
						}
					});
				}
			}
		}).start();
	}

	public Group getGroupData()
	{
		return group;
	}
	
	/**
	 * Posts through the handler, so it can be called from worker threads.
	 */
	public void changeGroupName(final String name)
	{
		handler.post(new Runnable(){
			public void run(){
				editGroupName.setText(name);
			}
		});
	}

	/**
	 * A group counts as saved when the user's groups map has an entry under its id as a string.
	 */
	private boolean isSaveGroup() {
		return localUser.getGroups() != null
				&& localUser.getGroups().get("" + group.getId()) != null;
	}

	@Override
	public void onBackKey() {
		goBack();
	}
	
	/**
	 * Filled by Gson from the response's "app" object, so the field names must match its JSON
	 * keys.
	 */
	public class App{
		Integer app_id;
		String app_name;
		String url_phone_detail;
	}
}
