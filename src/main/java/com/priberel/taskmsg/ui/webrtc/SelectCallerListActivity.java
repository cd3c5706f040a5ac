/*
 * Lists the members of a department, role or other group so the user can pick people for a group
 * voice call, or pick extra people to add to one, depending on the "type" extra. Members are read
 * either from the app's in-memory org map or from the server on a background thread, and each
 * background result is posted back through the handler into the shared elements list. updateUi
 * then marks the current user and any already chosen ids as checked and locked. The confirm button
 * either stores a call notice and opens ConverseGroupActivity, or returns the newly chosen ids as
 * the activity result.
 */
package com.priberel.taskmsg.ui.webrtc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.ChatAlarmUserAdapter;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SelectCallerListActivity extends BaseActivity {
	private TextView titleView;
	private Button btn_more;
	private ListView listview;
	private ChatAlarmUserAdapter adapter;
	private Handler handler;
	private FrameLayout loading;
	private ArrayList<Element> elements;
	private String groupType;
	private String groupId;
	private Local_user localUser;
	private Group group;
	private Msg callMsg;
	/**
	 * Counts checked rows for the nine-person cap. It starts at 1 in select mode because updateUi
	 * auto-checks the current user. Add mode resets it to 0, and updateUi later sets it to the
	 * number of ids passed in.
	 */
	private int count = 1;
	private String type;//type：selectUsers 选择人员，addUsers 加人
	private String usersId; //加人时已选的人员，用于排重

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listattachment);
		listview = (ListView) findViewById(R.id.lv_attachment);
		titleView = (TextView) findViewById(R.id.txt_title);
		btn_more = (Button) findViewById(R.id.btn_more);
		loading = (FrameLayout) findViewById(R.id.loading);
		this.handler = new Handler();
		this.elements = new ArrayList<Element>();

		titleView.setText("选择成员");
		btn_more.setText("确定");
		btn_more.setCompoundDrawables(null, null, null, null);
		btn_more.setVisibility(View.VISIBLE);

		Intent intent = getIntent();
		groupType = intent.getStringExtra("groupType");
		groupId = intent.getStringExtra("groupId");
		type = intent.getStringExtra("type");
		// The "type" extra is required because equals is called on it directly. Only "addUsers"
		// reads the "ids" extra.
		if(type.equals("addUsers")){
			usersId = intent.getStringExtra("ids");
			count = 0;
		}
		if(intent.hasExtra("msg")){
			callMsg = (Msg)intent.getSerializableExtra("msg");
		}
		localUser = app.getCurrentUser(false);

		adapter = new ChatAlarmUserAdapter(SelectCallerListActivity.this, elements);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Element element = elements.get(i);
				// Rows flagged as expanded are the ones updateUi locked: the current user and ids
				// already in the call. Taps on them are ignored, so they can never be unchecked.
				if (element.getId() == localUser.getUser_id()) {
					return;
				}

				if (element.isExpanded()) {
					return;
				}

				if (!element.isChecked()) {
					// In select mode, count is 1 for the current user. After eight others are
					// checked it reaches 9, so the next new tap shows the alert instead of
					// checking.
					if (count == 9) {
						ApplicationHelper.Alert(SelectCallerListActivity.this, "目前最多支持9人在线通话");
						return;
					}
					element.setIsChecked(true);
					count++;
				} else {
					element.setIsChecked(false);
					count --;
				}
				adapter.notifyDataSetChanged();
			}
		});

		try {
			loadGroupData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses one of three loading paths. "dep" and "role" groups use the local org map unless the
	 * user's client_not_cache_org flag is 1. Every other group type asks the server for
	 * "group/get".
	 */
	private void loadGroupData() throws Exception {
		if (groupType == null) {
			Toast.makeText(this, "群组类型不明", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			final HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");

			if (groupType.equals("dep")) {
				HashMap<String, Object> deps = (HashMap<String, Object>) app.getOrg().get("deps");
				// When the flag is 1, members come from the server through getCacheUsers. depInfo
				// is built as "code,name" from the local deps map and stays empty when the
				// department is unknown locally.
				if (localUser.getClient_not_cache_org() == 1) {
					String depInfo = "";
					if (deps != null && deps.containsKey(groupId)) {
						HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(groupId);
						depInfo = dep.get("code").toString() + "," + dep.get("name").toString();
					}
					getCacheUsers("dep", Integer.parseInt(groupId), depInfo);
				} else {
					// Synchronous path. Member ids missing from the users map are skipped.
					// updateUi runs at once on the UI thread.
					if (deps != null && deps.containsKey(groupId)) {
						HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(groupId);
						Object[] userIds = (Object[]) dep.get("users");
						for (Object userId : userIds) {
							if (users.containsKey(userId.toString())) {
								HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
								Element el = new Element(Integer.parseInt(userId.toString()), user.get("name").toString(), "user");
								elements.add(el);
							}
						}
					}
					updateUi();
				}
			} else if (groupType.equals("role")) {
				HashMap<String, Object> roles = (HashMap<String, Object>) app.getOrg().get("roles");
				if (localUser.getClient_not_cache_org() == 1) {
					getCacheUsers("role", Integer.parseInt(groupId), null);
				} else {
					if (roles != null && roles.containsKey(groupId)) {
						HashMap<String, Object> role = (HashMap<String, Object>) roles.get(groupId);
						Object[] userIds = (Object[]) role.get("users");
						for (Object userId : userIds) {
							if (users.containsKey(userId.toString())) {
								HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
								Element el = new Element(Integer.parseInt(userId.toString()), user.get("name").toString(), "user");
								elements.add(el);
							}
						}
					}
					updateUi();
				}
			} else {
				// With getUserDetail=1 the response carries member details used to build rows
				// directly. Otherwise onDataDeal resolves the ids in membersId against the local
				// user data.
				final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在获取群组信息，请稍候...");
				new Thread(new Runnable() {
					public void run() {
						String message = null;
						HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
						reqMap.put("groupId", groupId);
						if (localUser.getClient_not_cache_org() == 1) {
							reqMap.put("getUserDetail", 1);
						}

						try {
							HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/get", reqMap, app);
							if (resMap.get("code").toString().equals("0")) {
								Gson gson = Utility.CreateGson();
								// The generic response map is serialised back to JSON and parsed
								// again to obtain a typed Group.
								group = gson.fromJson(gson.toJson(resMap.get("group")), new TypeToken<Group>() {
								}.getType());
								// Turns the comma-separated membersId into the int array that
								// onDataDeal reads.
								if (!TextUtils.isEmpty(group.getMembersId())) {
									String[] memberIds = group.getMembersId().split(",");
									group.setUsers(Utility.toIntArray(memberIds));
								}

								final ArrayList<Element> loaded = new ArrayList<Element>();
								if (localUser.getClient_not_cache_org() == 1) {
									// Each member is an array of at least seven values. Positions
									// 0, 3 and 4 are parsed as integers, so a non-numeric value
									// there fails the whole load.
									Object[] members = (Object[]) ((HashMap<String, Object>) resMap.get("group")).get("members");
									for (Object obj : members) {
										Object[] objs = (Object[]) obj;
										Element el = new Element("user", Integer.parseInt(objs[0].toString()), objs[1].toString(), objs[2].toString(),
										                         Integer.parseInt(objs[3].toString()), Integer.parseInt(objs[4].toString()), objs[5].toString(),
										                         objs[6].toString());
										loaded.add(el);
									}
								}

								// The list is replaced on the UI thread, so the adapter never sees
								// it half-filled.
								handler.post(new Runnable() {
									public void run() {
										try {
											if (localUser.getClient_not_cache_org() == 1) {
												elements.clear();
												elements.addAll(loaded);
											}
											onDataDeal();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
							} else {
								message = resMap.get("message").toString();
							}
						} catch (Exception ex) {
							Utility.DebugError(ex);
							message = "获取成员信息失败:" + ex.getMessage();
						} finally {
							// Runs on success and failure alike, so the dialog is always
							// dismissed. message stays null on success, which means no toast;
							// otherwise it holds the server message or the exception text.
							final String finalMessage = message;
							handler.post(new Runnable() {
								public void run() {
									UIHelper.dismissLoadingDialog(loadPd, SelectCallerListActivity.this);
									if (!TextUtils.isEmpty(finalMessage)) {
										Toast.makeText(SelectCallerListActivity.this, finalMessage, Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Used only by the group/get path. When details were not requested, ids go through a set to
	 * drop repeats, so "5,7,5" yields two rows. Row order then follows the set's iteration, not
	 * membersId. Rows are appended without clearing the list.
	 */
	private void onDataDeal() throws Exception {
		if (group != null) {

			if (localUser.getClient_not_cache_org() != 1) {
				int[] userIds = group.getUsers();
				Set<Integer> set = new HashSet<>();
				for (int id : userIds) {
					set.add(id);
				}
				for (int userId : set) {
					HashMap<String, Object> user = UserHelper.getUserMap(app, "" + userId);
					// Ids unknown to the local user data are skipped.
					if (user != null) {
						Element el = new Element(userId, user.get("name").toString(), "user");
						elements.add(el);
					}
				}
			}

			updateUi();
		}
	}

	/**
	 * An empty list leaves the loading view visible and app.callUsers untouched. Otherwise the
	 * whole list is copied into app.callUsers before rows are marked.
	 */
	private void updateUi(){
		if (elements.size() > 0) {
			app.callUsers.clear();
			app.callUsers.addAll(elements);

			for (Element el : elements) {
				if (el.getId() == localUser.getUser_id()) {
					el.setIsChecked(true);
					el.setExpanded(true);
					break;
				}
			}

			// Add mode only. Each passed id is checked and locked, and count becomes the number of
			// ids, so "3,8" gives 2 even if an id has no matching row.
			if(!TextUtils.isEmpty(usersId)){
				String[] usersArray = usersId.split(",");
				count = usersArray.length;

				for(String userId : usersArray){
					for (Element el : elements) {
						if(el.getType().equals("user") && el.getId() == Integer.parseInt(userId)){
							el.setIsChecked(true);
							el.setExpanded(true);
							break;
						}
					}
				}
			}

			// Posted rather than run directly, so this stays correct when updateUi is called from
			// the synchronous path during onCreate.
			handler.post(new Runnable() {
				public void run() {
					loading.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * The confirm button saves in "selectUsers" mode; any other type takes the add-users result
	 * path.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			if(type.equals("selectUsers")){
				onSave();
			}else
				onAddUserOk();
		}
	}

	/**
	 * Collects only rows that are checked but not locked, i.e. people newly picked here. With
	 * "3,8" passed in and row 12 then checked, the result is "12"; with nothing new it is an empty
	 * string.
	 */
	private void onAddUserOk() {

		String addIds = "";

		for (Element element : elements) {
			if (element.isChecked() && !element.isExpanded()) {
				if (!addIds.equals(""))
					addIds += ",";
				addIds += element.getId();
			}
		}

		Intent data = new Intent();
		data.putExtra("ids", addIds);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * The locked current user is included, so needing at least two ids means at least one other
	 * person must be chosen.
	 */
	private void onSave() {
		String ids = "";
		for (Element element : elements) {
			if (element.isChecked()) {
				if (!ids.equals(""))
					ids += ",";
				ids += element.getId();
			}
		}

		if (TextUtils.isEmpty(ids) || ids.split(",").length < 2) {
			Toast.makeText(this, "请选择邀请通话的人员", Toast.LENGTH_SHORT).show();
			return;
		}

		onConverse("语音", ids);
	}

	/**
	 * A failure in updateMsg is only logged and the call screen still opens. callMsg must have
	 * come from the "msg" extra, since its id is read here, and groupId must be numeric.
	 */
	private void onConverse(String type, String ids) {
		try {
			updateMsg();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent intent = new Intent(this, ConverseGroupActivity.class);
		intent.putExtra("otherId", Integer.parseInt(groupId));
		intent.putExtra("sendId", callMsg.getId());
		intent.putExtra("usersId", ids);
		intent.putExtra("type", type);
		intent.putExtra("groupType", groupType);
		intent.putExtra("isReceiver",false);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}

	/**
	 * Rewrites the passed message as an incoming notice saying the current user started a voice
	 * call. It is then inserted into the message table, the group entry is saved, and the message
	 * is broadcast as JSON under the "group_call" argument.
	 */
	private void updateMsg() throws Exception {
		DaoSession daoSession = DBHelper.getSession(this, true);
		MsgDao msgDao = daoSession.getMsgDao();

		callMsg.setType("im_msg");
		String name = app.getCurrentUser(false).getName();
		callMsg.setContent(name + "发起了语音通话");
		callMsg.setContent_type("notice");
		callMsg.setDirectiond("in");
		msgDao.insert(callMsg);

		MessageHelper.saveMsgGroup("im_msg", callMsg.getApp_code(), groupType, Integer.valueOf(Integer.parseInt(groupId)), callMsg.getGroup_name(), null, app);
		BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.chatMsgCall", new String[] { "args", "value" },
		                                                  new String[] { "group_call", Utility.CreateGson().toJson(callMsg) });
	}

	private void goBack() {
		finish();
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	/**
	 * The type picks the service and request key: "role" uses cache/getRoleUsers with roleId, and
	 * "dep" uses cache/getDepUsers with depId. Any other type leaves both empty.
	 */
	private void getCacheUsers(final String type, final int id, final String depInfo) {
		final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在获取群组信息，请稍候...");
		new Thread(new Runnable() {
			public void run() {
				String serviceName = "";
				String key = "";
				String message = null;
				if (type.equals("role")) {
					serviceName = "cache/getRoleUsers";
					key = "roleId";
				} else if (type.equals("dep")) {
					key = "depId";
					serviceName = "cache/getDepUsers";
				}
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					reqMap.put(key, id);
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						final ArrayList<Element> loaded = new ArrayList<Element>();
						Object[] users = (Object[]) resMap.get("users");
						// Positions 0, 3 and 4 of each row are parsed as integers. Role rows also
						// carry the department code and name at positions 5 and 6.
						for (Object obj : users) {
							Object[] objs = (Object[]) obj;
							Element el = new Element("user", Integer.parseInt(objs[0].toString()), objs[1].toString(), objs[2].toString(),
							                         Integer.parseInt(objs[3].toString()), Integer.parseInt(objs[4].toString()), "", "");
							if (type.equals("role")) {
								el.setDepCode(objs[5].toString());
								el.setDepName(objs[6].toString());
							} else if (type.equals("dep") && !TextUtils.isEmpty(depInfo)) {
								String[] items = depInfo.split(",");
								el.setDepCode(items[0]);
								el.setDepName(items[1]);
							}

							loaded.add(el);
						}

						handler.post(new Runnable() {
							public void run() {
								elements.clear();
								elements.addAll(loaded);
								updateUi();
							}
						});
					} else {
						// A non-zero code shows the server message as an alert, but only when one
						// is present; the exception path below uses a short toast instead.
						if (resMap.containsKey("message") && resMap.get("message") != null) {
							message = resMap.get("message").toString();
							final String finalMessage = message;
							handler.post(new Runnable() {
								public void run() {
									ApplicationHelper.Alert(SelectCallerListActivity.this, finalMessage);
								}
							});
						}
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					final String finalMessage = "获取信息失败: " + ex.getMessage();
					handler.post(new Runnable() {
						public void run() {
							ApplicationHelper.toastShort(SelectCallerListActivity.this, finalMessage);
						}
					});
				} finally {
					// Posted in finally, so the dialog closes whatever the outcome, after any list
					// update or message already queued above.
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(loadPd, SelectCallerListActivity.this);
						}
					});
				}
			}
		}).start();
	}
}
