/*
 * Builds a new group from a grid of chosen members: a temporary group chat when the "type" extra
 * is "temp", or a named group when it is "user". The elements list holds the current user first,
 * then other members, then two pseudo-entries, "btnAdd" and "btnDel", that act as grid buttons.
 * Grid clicks open the user selector (request 1000), the delete screen (1001) or a user profile
 * (1002), and onActivityResult rebuilds the list from what comes back. The save button calls
 * save(), which checks the member count and posts "group/add" to the server on a worker thread. On
 * success it opens the new chat, records a notice message and finishes, while errors are shown
 * through the UI-thread handler.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.plugin.MeansGridView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.BlankActivity;
import com.priberel.taskmsg.ui.chat.ChatRecordActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.GroupUtil;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * 新建讨论组
 *
 *
 */
public class NewGroupActivity extends BaseActivity {

	private LinearLayout ll_record, ll_view;
	private RelativeLayout rl_disturb, rl_exit;

	private FrameLayout loading;
	private EditText editGroupName;
	private MeansGridView gridView;
	private TextView titleView,group_num;
	private Local_user localUser;
	/**
	 * Grid contents in display order: user entries first, then the "btnAdd" and "btnDel" entries,
	 * which every rebuild appends again at the end.
	 */
	private ArrayList<Element> elements;
	GroupAddAdapter adapter;
	private Button btn_more;
	/**
	 * Taken from the "type" extra; save() acts only on "user" and "temp" and does nothing for any
	 * other value.
	 */
	private String groupType;
	/** 创建群聊自带的一个用户 */
	private int otherId;
	private String otherName;
	/** 成员字符串 */
	private String persons;

	/**
	 * Created on the main thread in onCreate so the worker threads in createGroupChat and
	 * createGroup can post alerts back to the UI.
	 */
	private Handler handler;

	/**
	 * When set, the selector receives user objects with name, sex and head id instead of a bare id
	 * list.
	 */
	private boolean isNotCacheOrg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_group);
		elements = new ArrayList<Element>();
		localUser = app.getCurrentUser(false);
		initView();
		// These views are hidden while a group is being created; ll_record stays visible only for
		// "temp".
		ll_view.setVisibility(View.GONE);
		rl_exit.setVisibility(View.GONE);
		loading.setVisibility(View.GONE);
		group_num.setVisibility(View.GONE);
		handler = new Handler();

		Intent intent = getIntent();
		groupType = intent.getStringExtra("type");
		// 创建群聊时，没有这个地方
		if (groupType.equals("temp"))
			editGroupName.setVisibility(View.GONE);

		try {
			String s = groupType.equals("temp") ? "新建群聊" : "新建群组";
			titleView.setText(s);

			// The current user is always the first member, so they are included in every id list
			// that is sent.
			Element self = new Element(localUser.getUser_id(), localUser.getName(), "user");
			elements.add(self);

			// An optional second member passed by the caller; sex and head id are set only when
			// their extras are present.
			if (intent.hasExtra("otherId")) {
				otherId = intent.getIntExtra("otherId", 0);
				otherName = intent.getStringExtra("otherName");
				Element el = new Element(otherId, otherName, "user");
				if (intent.hasExtra("otherSex"))
					el.setSex(intent.getIntExtra("otherSex", 0));
				if (intent.hasExtra("otherHeadId"))
					el.setHeadId(intent.getIntExtra("otherHeadId", 0));
				elements.add(el);
			}

			// The button entries must stay last because clicks look up entries by grid position.
			elements.add(new Element(0, "", "btnAdd"));
			elements.add(new Element(0, "", "btnDel"));

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!groupType.equals("temp")) {
			ll_record.setVisibility(View.GONE);
		}
		rl_disturb.setVisibility(View.GONE);

		// Only the value 1 switches to the object format; any other value keeps plain ids.
		if (localUser.getClient_not_cache_org() == 1)
			isNotCacheOrg = true;

	}

	private void initView() {
		ll_view = (LinearLayout) findViewById(R.id.ll_view);
		ll_record = (LinearLayout) findViewById(R.id.ll_record);
		rl_exit = (RelativeLayout) findViewById(R.id.rl_exit);
		rl_disturb = (RelativeLayout) findViewById(R.id.rl_disturb);
		loading = (FrameLayout) findViewById(R.id.loading);
		titleView = (TextView) findViewById(R.id.txt_title);
		group_num = (TextView) findViewById(R.id.group_num);
		editGroupName = (EditText) findViewById(R.id.edit_groupName);
		btn_more = (Button) findViewById(R.id.btn_more);
		btn_more.setText("保存");
		btn_more.setCompoundDrawables(null, null, null, null);
		btn_more.setVisibility(View.VISIBLE);
		gridView = (MeansGridView) findViewById(R.id.grideview);
		adapter = new GroupAddAdapter(elements, this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The grid position indexes elements directly, so the grid order must match the
				// list order.
				Element element = elements.get(position);

				try {
					if (element.getType().equals("btnAdd")) {
						// Builds the preselection, leaving out the current user. Example: members
						// 7 (self), 12 and 15 give "12,15", or "user;[{id:12,...},{id:15,...}]"
						// when isNotCacheOrg is set.
						String userIds = "";
						for (Element el : elements) {
							if (el.getType().equals("user") && el.getId() != localUser.getUser_id()) {
								if (isNotCacheOrg)
									userIds += ",{id:" + el.getId() + ",name:'" + BlankActivity.escapeJs(el.getContentText()) + "',sex:"
											+ el.getSex() + ",head_id:" + el.getHeadId() + "}";
								else
									userIds += "," + el.getId();
							}
						}
						// The leading comma is stripped only when at least one id was added; an
						// empty string is passed as is.
						if (userIds.equals(""))
						;
						else
							userIds = userIds.substring(1);

						if (isNotCacheOrg)
							userIds = "user;[" + userIds + "]";

						// The chosen users come back in onActivityResult under request code 1000.
						ApplicationHelper.openUserSelector(view.getContext(), "添加成员", userIds, null, false, false, true, true, 1000);
					} else if (element.getType().equals("btnDel")) {
						Intent intent = new Intent(NewGroupActivity.this, DeleteUserActivity.class);
						// The whole list is passed, button entries included; the list returned for
						// 1001 replaces elements and gets fresh button entries.
						intent.putExtra("data", elements);
						intent.putExtra("isNewGroup", true);
						startActivityForResult(intent, 1001);
					} else if (element.getType().equals("user")) {
						ApplicationHelper.viewUser(NewGroupActivity.this, element.getId(), 1002);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK leaves the member list unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000 && data != null && data.hasExtra("args")) {
				try {
					String args = data.getStringExtra("args");
					// "args" is a JSON array of maps with "id" and "name", and optionally "sex"
					// and "head_id". The self entry is added back first because the selector list
					// left it out. Empty args leaves the current list untouched.
					if (!TextUtils.isEmpty(args)) {
						elements.clear();
						Element self = new Element(localUser.getUser_id(), localUser.getName(), "user");
						elements.add(self);
						java.lang.reflect.Type type = new TypeToken<ArrayList<HashMap<String, Object>>>() {
						}.getType();
						ArrayList<HashMap<String, Object>> lists = Utility.CreateGson().fromJson(args, type);
						persons = "";
						for (HashMap<String, Object> user : lists) {
							if (!persons.equals(""))
								persons += "、";
							persons += user.get("name");
							Element el = new Element(Integer.parseInt(user.get("id").toString()), user.get("name").toString(), "user");
							if (user.get("sex") != null)
								el.setSex(Integer.parseInt(user.get("sex").toString()));
							if (user.get("head_id") != null)
								el.setHeadId(Integer.parseInt(user.get("head_id").toString()));
							elements.add(el);
						}

						elements.add(new Element(0, "", "btnAdd"));
						elements.add(new Element(0, "", "btnDel"));
						adapter.notifyDataSetChanged();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 1001) {
				// The returned list replaces the members as it is; persons is rebuilt from every
				// entry except the current user.
				ArrayList<Element> lists = (ArrayList<Element>) data.getSerializableExtra("data");
				persons = "";
				for (Element ele : lists) {
					if (ele.getId() != localUser.getUser_id()) {
						if (!persons.equals(""))
							persons += "、";
						persons += ele.getContentText();
					}
				}
				elements.clear();
				elements.addAll(lists);
				elements.add(new Element(0, "", "btnAdd"));
				elements.add(new Element(0, "", "btnDel"));
				adapter.notifyDataSetChanged();
			} else if (requestCode == 1002) {
				// Returning from a profile only redraws the grid.
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 点击返回执行的方法
	 */
	private void goBack() {
		finish();
	}

	/**
	 * Time of the last save click that was accepted, in milliseconds.
	 */
	private long lastTime = 0;

	/**
	 * 导航栏按钮点击
	 * 
	 * @param v
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back)
			goBack();
		else if (v.getId() == R.id.btn_more) {
			long currentTime = System.currentTimeMillis();
			// Clicks closer than 2500 ms to the last accepted one are ignored. Example: a click at
			// 10000 is accepted, one at 12000 is dropped, and one at 12600 is accepted.
			if (currentTime - lastTime > 2500) { // 2.5秒内按钮无响应
				lastTime = currentTime;
				save();
			}
		}
	}

	public void save() {
		if (groupType.equals("user")) {
			try {
				createGroup();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (groupType.equals("temp")) {
			createGroupChat();
		}
	}

	/**
	 * 创建群聊天
	 */
	private void createGroupChat() {
		// Collects every user id, the current user included. "7,12,15" splits into 3 parts and
		// passes; "7,12" has 2 and is rejected.
		String userIds = "";
		for (Element el : adapter.getElements()) {
			if (el.getType().equals("user"))
				userIds += "," + el.getId();
		}

		// The string is empty only when the list has no "user" entries at all.
		if (userIds.equals(""))
			Toast.makeText(this, "请添加群聊成员", Toast.LENGTH_SHORT).show();
		else {
			userIds = userIds.substring(1);
			if (userIds.split(",").length < 3) {
				Toast.makeText(this, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
				return;
			}

			final String finalUserIds = userIds;
			// The server call runs off the UI thread; all alerts come back through handler.
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						HashMap<String, Object> reqMap = new HashMap<String, Object>();
						reqMap.put("type", "temp");
						reqMap.put("userIdList", finalUserIds);
						HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/add", reqMap, app);

						// A code of "0" means success, and the response then carries the new
						// "groupId" and "groupName".
						if (resMap.get("code").toString().equals("0")) {
							try {
								Group group = new Group();
								group.setId(Integer.parseInt(resMap.get("groupId").toString()));
								group.setName(resMap.get("groupName").toString());
								group.setUser_id(app.getCurrentUser(false).getUser_id());
								group.setType("temp");
								group.setMembersId(finalUserIds);
								// The ids are split again to build the member array, so the member
								// count always equals the number of ids sent.
								String[] ids = finalUserIds.split(",");
								int[] toAddUsers = new int[ids.length];
								for (int i = 0; i < ids.length; i++)
									toAddUsers[i] = Integer.parseInt(ids[i]);
								group.setUsers(toAddUsers);
								group.setMembersCount(ids.length);

								// Opens the new chat, records the "joined" notice naming persons,
								// and stores the group locally through GroupUtil before closing
								// this screen.
								ApplicationHelper.openChat(NewGroupActivity.this, null, group.getType(), "" + group.getId(),
										group.getName(), null, null);

								MessageHelper.setMessageStatus(1);
								MessageHelper.insertNoticeMessage(app, "您将" + persons + "加入群聊", group.getType(), group.getId(),
										group.getName(), null);
								GroupUtil util = new GroupUtil(NewGroupActivity.this);
								util.insertGroup(group.getId(), group.getName(), group.getType(), finalUserIds, group.getUser_id(),
										group.getMembersCount());
								finish();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (resMap.containsKey("message") && resMap.get("message") != null) {
							final String message = resMap.get("message").toString();
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(NewGroupActivity.this, message);
								}
							});
						}

					} catch (Exception e) {
						Utility.DebugError(e);
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(NewGroupActivity.this, "网络异常,群聊创建失败,请稍候尝试");
							}
						});
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * 创建群组
	 */
	private void createGroup() throws Exception {
		// The name must not be blank. Otherwise the untrimmed text must consist only of letters,
		// digits, underscores or CJK characters: "Team_1" passes, while "Team 1" and " Team" fail
		// because of the space.
		if (groupType.equals("user") && editGroupName.getText().toString().trim().equals("")) {
			editGroupName.setError("请输入群组名称");
			editGroupName.requestFocus();
		} else if (!Pattern.matches("^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$", editGroupName.getText().toString())) {
			editGroupName.setError("只能包含中文、英文字符、数字和下划线");
		} else {
			// The same id collection and three-member minimum as createGroupChat apply here.
			String userIds = "";
			for (Element el : adapter.getElements()) {
				if (el.getType().equals("user"))
					userIds += "," + el.getId();
			}

			if (userIds.equals(""))
				Toast.makeText(this, "请添加群组成员", Toast.LENGTH_SHORT).show();
			else {
				userIds = userIds.substring(1);
				if (userIds.split(",").length < 3) {
					Toast.makeText(this, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
					return;
				}

				final String finalUserIds = userIds;
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							HashMap<String, Object> reqMap = new HashMap<String, Object>();
							// Unlike a group chat, a named group sends the name the user typed.
							reqMap.put("type", "user");
							reqMap.put("name", editGroupName.getText().toString());
							reqMap.put("userIdList", finalUserIds);
							HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/add", reqMap, app);

							if (resMap.get("code").toString().equals("0")) {
								try {
									Group group = new Group();
									group.setId(Integer.parseInt(resMap.get("groupId").toString()));
									group.setName(resMap.get("groupName").toString());
									group.setUser_id(localUser.getUser_id());
									group.setType("user");
									String[] ids = finalUserIds.split(",");
									int[] toAddUsers = new int[ids.length];
									for (int i = 0; i < ids.length; i++)
										toAddUsers[i] = Integer.parseInt(ids[i]);
									group.setUsers(toAddUsers);
									group.setMembersId(finalUserIds);
									group.setMembersCount(ids.length);
									// Adds the group to the current user's group map, keyed by its
									// id as a string, and broadcasts "com.taskmsg.groupUpdate" so
									// receivers can refresh; this path does not call GroupUtil.
									app.getCurrentUser(false).getGroups().put("" + group.getId(), group);

									ApplicationHelper.openChat(NewGroupActivity.this, null, group.getType(), "" + group.getId(),
											group.getName(), null, null);
									BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.groupUpdate", "");

									MessageHelper.setMessageStatus(1);
									MessageHelper.insertNoticeMessage(app, "您将" + persons + "加入群聊", group.getType(), group.getId(),
											group.getName(), null);
									finish();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else if (resMap.containsKey("message") && resMap.get("message") != null) {
								final String info = resMap.get("message").toString();
								handler.post(new Runnable() {
									@Override
									public void run() {
										ApplicationHelper.Alert(NewGroupActivity.this, info);
									}
								});
							}

						} catch (Exception e) {
							Utility.DebugError(e);
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(NewGroupActivity.this, "网络异常,群组创建失败,请稍候尝试");
								}
							});
						}

					}
				});
				thread.start();
			}
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	/**
	 * 查看聊天记录
	 * 
	 * @param v
	 */
	public void onChatRecordClick(View v) {
		// When no "otherId" extra was given, this sends 0 and a null name.
		Intent intent = new Intent(this, ChatRecordActivity.class);
		intent.putExtra("id", otherId);
		intent.putExtra("name", otherName);
		startActivity(intent);
	}

}
