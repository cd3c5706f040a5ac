/*
 * Shows one chat group's details and lets the user act on them: the member grid, the group name,
 * the save-to-favorites and do-not-disturb switches, and the exit or dissolve button. onCreate
 * reads the "groupType" and "groupId" extras, and loadGroupData then fills the shared `elements`
 * list in one of two ways: from the cached organisation maps for department and role groups, or
 * from "group/get" and the "cache/..." services called on background threads. Those threads hand
 * their results to the UI thread through `handler`, and onDataDeal and onUpdateUi then adjust the
 * rows and redraw the grid. Avatars are fetched one element at a time: onUpdateHeadPhoto starts
 * the first entry of the `headPhotos` queue, and the Receiver pops that entry and starts the next
 * one each time an attachmentDownloadFinishById broadcast arrives. Member selection, renaming,
 * member deletion and user viewing run in other activities, whose results come back through
 * onActivityResult under request codes 1000 to 1003.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Group_record;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.db.Msg_groupDao;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.plugin.MeansGridView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.ChatRecordActivity;
import com.priberel.taskmsg.ui.notice.NoticeDetailActivity;
import com.priberel.taskmsg.ui.task.TaskDetailActivity;
import com.priberel.taskmsg.ui.webrtc.AndroidWebRtcClient;
import com.priberel.taskmsg.ui.widget.SlideSwitch;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.GroupUtil;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Both switches use this activity as their SlideListener, so open and close below must tell them
 * apart by view id.
 */
public class VIewGroupChat extends BaseActivity implements SlideSwitch.SlideListener {

	private LinearLayout ll_record;
	private LinearLayout ll_view, ll_rename, ll_app;
	private RelativeLayout rl_exit, rl_disturb;
	private SlideSwitch slideSwitch, swit_disturb;
	private FrameLayout loading;
	private TextView group_num, rename;
	private MeansGridView gridView;
  private Button btnMore;
  private EditText editGroupName;
	private TextView titleView;
	/**
	 * Filled only by the "group/get" response, so it stays null for department and role groups
	 * loaded from the cache; the rename, exit, favorite and member methods all read it.
	 */
	private Group group;
	/**
	 * Set only when the group type is "app" and the server response carries an "app" map; the app
	 * row, and through it onViewDetialClick, is shown only when this is non-null.
	 */
	private App groupApp;
	/**
	 * Kept as the string from the intent and parsed with Integer.parseInt wherever a numeric id is
	 * needed, so it must hold digits.
	 */
	private String groupId;
	private String groupType;
	private Local_user localUser;
	/**
	 * Empty means the exit button does nothing; onDataDeal sets "delete" for the owner of a user
	 * or temp group and "exit" for a participant in one.
	 */
	private String currentExitType = "";
	/**
	 * The very list the grid adapter was built on, so every reload clears and refills it instead
	 * of replacing it; for an owner of a user or temp group its last two entries are the add and
	 * delete button pseudo-elements.
	 */
	private ArrayList<Element> elements;
	/**
	 * Created on the main thread, so every Runnable the worker threads post to it touches views on
	 * the UI thread.
	 */
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_group);
	    handler = new Handler();
	    // Must exist before initView, because the adapter is constructed around this same list
	    // instance.
	    elements = new ArrayList<Element>();
		initView();
		// Registered before any data loads, because the cached department and role paths reach
		// onUpdateHeadPhoto synchronously, and that method may broadcast the download-finished
		// action at once.
		initReceiver();
		
		Intent intent = this.getIntent();
		// The title below depends on this type; any value other than the five listed keeps the
		// generic "查看群组" title.
		groupType = intent.getStringExtra("groupType");
		groupId = intent.getStringExtra("groupId");
    localUser = app.getCurrentUser(false);
    
		String title = "查看群组";
    if (groupType.equals("user")) {
      title = "查看用户群组";
    } else if (groupType.equals("temp")) {
      title = "查看群聊";
    } else if (groupType.equals("app")) {
      title = "查看应用群组";
    } else if (groupType.equals("dep")) {
      title = "查看部门群组";
    } else if (groupType.equals("role")) {
      title = "查看系统群组";
    }
    titleView.setText(title);
    // 应用群组和客户端不缓存组织结构情况下，刷新数据
    if (groupType.equals("user") || groupType.equals("temp") || groupType.equals("app") || localUser.getClient_not_cache_org() == 1) {
      btnMore.setText("刷新");
      btnMore.setCompoundDrawables(null, null, null, null);
      btnMore.setVisibility(View.VISIBLE);
    }
		// A failure during the first load is only logged, which leaves the loading overlay
		// showing.
		try {
			loadGroupData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queue of elements whose avatars still need checking; `isLoadHead` is true while the entry at
	 * its front is being fetched, so a second fetch can't start until the download-finished
	 * broadcast clears it.
	 */
	private List<Element> headPhotos = new ArrayList<Element>();
	private boolean isLoadHead;
	private Receiver receiver = null;

	/**
	 * The action listened for here is the one that both the avatar loader and onUpdateHeadPhoto's
	 * no-photo shortcut broadcast, and it is what drives the avatar queue.
	 */
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taskmsg.attachmentDownloadFinishById");
		registerReceiver(receiver, filter);
	}

	private void initView() {
		ll_app = (LinearLayout) findViewById(R.id.ll_app);
		ll_view = (LinearLayout) findViewById(R.id.ll_view);
		ll_rename = (LinearLayout) findViewById(R.id.ll_rename);
		ll_record = (LinearLayout) findViewById(R.id.ll_record);
		rl_exit = (RelativeLayout) findViewById(R.id.rl_exit);
		rl_disturb = (RelativeLayout) findViewById(R.id.rl_disturb);
		swit_disturb = (SlideSwitch) findViewById(R.id.swit_disturb);
		
		loading = (FrameLayout)findViewById(R.id.loading);
		titleView = (TextView)findViewById(R.id.txt_title);
    btnMore = (Button)findViewById(R.id.btn_more);
		group_num = (TextView) findViewById(R.id.group_num);
		editGroupName = (EditText) findViewById(R.id.edit_groupName);
		rename = (TextView) findViewById(R.id.rename);

		slideSwitch = (SlideSwitch) findViewById(R.id.swit);
		slideSwitch.setSlideListener(this);

		swit_disturb.setSlideListener(this);
		gridView = (MeansGridView) findViewById(R.id.grideview);
		adapter = new GroupAddAdapter(elements, this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Element element = elements.get(position);
        // The selector's result comes back to onActivityResult as request 1000, where members
        // already in the grid are filtered out.
        if (element.getType().equals("btnAdd")) {
          ApplicationHelper.openUserSelector(VIewGroupChat.this,
              "添加成员",
              null,
              null,
              false,
              false,
              true,
              true,
              1000);
        } else if (element.getType().equals("btnDel")) {
          // The delete button exists only next to the add button, so the list holds the members
          // plus 2; fewer than 6 entries means 3 or fewer real members, e.g. 3 members + 2 buttons
          // = 5 is refused, because removing anyone would leave fewer than the 3 participants the
          // toast asks for.
          if (elements.size() < 6) {
            Toast.makeText(VIewGroupChat.this, "至少保留3个参与者", Toast.LENGTH_SHORT).show();
          } else {
            // Deleting is refused only when a WebRTC call is live, has a group type and targets
            // this same group id; every other combination falls through to onDelUsers.
            if (AndroidWebRtcClient.isWebRtcAlive()) {
              AndroidWebRtcClient awrc = new AndroidWebRtcClient();
              if (!TextUtils.isEmpty(awrc.getGroupType())) {
                if (awrc.getOtherId() == Integer.parseInt(VIewGroupChat.this.groupId)) {
                  ApplicationHelper.toastShort(view.getContext(),
                      "当前该群组正在通话中,不能执行删除操作");
                } else {
                  onDelUsers();
                }
              } else {
                onDelUsers();
              }
            } else {
              onDelUsers();
            }
          }
        } else if (element.getType().equals("user")) {
          // Request 1003 only redraws the grid when the profile screen returns OK.
          ApplicationHelper.viewUser(VIewGroupChat.this, element.getId(), 1003);
        }
      }
    });
	}

	/**
	 * Hands over the whole list, button entries included, together with the group; the edited
	 * member list and group come back as request 1002.
	 */
	private void onDelUsers() {
    Intent intent = new Intent(this, DeleteUserActivity.class);
    intent.putExtra("data", elements);
    intent.putExtra("group", group);
    startActivityForResult(intent, 1002);
  }

  private void loadGroupData() throws Exception {
    // Without a type there is no way to tell which source to read from, so the screen reports it
    // and closes.
    if (groupType == null) {
      Toast.makeText(this, "群组类型不明", Toast.LENGTH_SHORT).show();
      this.finish();
    } else {
      // Role groups are looked up in the user's muted roles and every other type in the muted
      // groups; a missing array counts as not muted.
      rl_disturb.setVisibility(View.VISIBLE);
      int[] muteGroups = localUser.getMuteGroups();
      int[] muteRoles = localUser.getMuteRoles();
      boolean isMute = false;
      if (groupType.equals("role")) {
        if (muteRoles != null) {
          for (int mr : muteRoles) {
            if (mr == Integer.parseInt(groupId)) {
              isMute = true;
              break;
            }
          }
        }
      } else {
        if (muteGroups != null) {
          for (int mg : muteGroups) {
            if (mg == Integer.parseInt(groupId)) {
              isMute = true;
              break;
            }
          }
        }
      }
      if (isMute) {
        swit_disturb.setState(true);
      } else {
        swit_disturb.setState(false);
      }

      // Cached users keyed by user id string; the cached department and role branches below skip
      // any member id missing from this map.
      HashMap<String, Object> users = (HashMap<String, Object>) app.getOrg().get("users");
      // Department groups are read-only here: the name can't be edited and the chat view and exit
      // rows are hidden.
      if (groupType.equals("dep")) {
        editGroupName.setEnabled(false);
        editGroupName.setSingleLine(false);
        ll_view.setVisibility(View.GONE);
        rl_exit.setVisibility(View.GONE);
        // When the client keeps no organisation cache, members come from the server; the
        // department's code and name are joined as "code,name" so getCacheUsers can tag each
        // member with them.
        if (localUser.getClient_not_cache_org() == 1) {
          HashMap<String, Object> deps = (HashMap<String, Object>) app.getOrg().get("deps");
          String depInfo = "";
          if (deps != null && deps.containsKey(groupId)) {
            HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(groupId);
            editGroupName.setText(dep.get("name").toString());
            // When the department is not cached, depInfo stays empty and getCacheUsers leaves
            // department fields unset.
            depInfo = dep.get("code").toString() + "," + dep.get("name").toString();
          }
          getCacheUsers("dep", Integer.parseInt(groupId), depInfo);
        } else {
          // 使用缓存
          HashMap<String, Object> deps = (HashMap<String, Object>) app.getOrg().get("deps");
          if (deps != null && deps.containsKey(groupId)) {
            HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(groupId);
            editGroupName.setText(dep.get("name").toString());
            // The department's "users" entry is an array of member ids, matched against the cached
            // user map by their string form.
            Object[] userIds = (Object[]) dep.get("users");
            for (Object userId : userIds) {
              if (users.containsKey(userId.toString())) {
                HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
                Element el = new Element(Integer.parseInt(userId.toString()), user.get("name").toString(), "user");
                // An avatar id is recorded only when the cached value is present and not blank.
                if (user.get("head_id") != null && !user.get("head_id").toString().equals("")) {
                  el.setHeadId(Integer.parseInt(user.get("head_id").toString()));
                }
                elements.add(el);
              }
            }
          }
          // Called directly on the UI thread, since this cached branch does no network work.
          onUpdateUi();
        }
      } else if (groupType.equals("role")) {
        editGroupName.setEnabled(false);
        editGroupName.setSingleLine(false);
        ll_view.setVisibility(View.GONE);
        rl_exit.setVisibility(View.GONE);
        // Same split as for departments; no department string is passed because role rows from the
        // server carry their own department code and name.
        if (localUser.getClient_not_cache_org() == 1) {
          HashMap<String, Object> roles = (HashMap<String, Object>) app.getOrg().get("roles");
          if (roles != null && roles.containsKey(groupId)) {
            HashMap<String, Object> role = (HashMap<String, Object>) roles.get(groupId);
            editGroupName.setText(role.get("name").toString());
          }
          getCacheUsers("role", Integer.parseInt(groupId), null);
        } else {
          // 使用缓存
          HashMap<String, Object> roles = (HashMap<String, Object>) app.getOrg().get("roles");
          if (roles != null && roles.containsKey(groupId)) {
            HashMap<String, Object> role = (HashMap<String, Object>) roles.get(groupId);
            editGroupName.setText(role.get("name").toString());
            Object[] userIds = (Object[]) role.get("users");
            for (Object userId : userIds) {
              if (users.containsKey(userId.toString())) {
                HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
                Element el = new Element(Integer.parseInt(userId.toString()), user.get("name").toString(),
                    "user");
                if (user.get("head_id") != null && !user.get("head_id").toString().equals("")) {
                  el.setHeadId(Integer.parseInt(user.get("head_id").toString()));
                }
                elements.add(el);
              }
            }
          }
          onUpdateUi();
        }
      } else {
        // Every other type, including user, temp and app groups, is fetched from the server on a
        // worker thread behind a loading dialog.
        final ProgressDialog loadPd = UIHelper.showLoadingDialog(VIewGroupChat.this,"正在获取群组信息，请稍候...");
        new Thread(new Runnable() {
          @Override
          public void run() {
            HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
            reqMap.put("groupId", groupId);
            if (localUser.getClient_not_cache_org() == 1) {
              // Asks the server to include full member rows, which are parsed below, because
              // without an organisation cache names can't be looked up locally.
              reqMap.put("getUserDetail", 1);
            }
            String message = null;
            try {
              HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/get", reqMap, app);
              // A "code" of "0" means success; anything else is handled through the "message" text
              // in the else branch.
              if (resMap.get("code").toString().equals("0")) {
                // 生成群组对象
                Gson gson = Utility.CreateGson();
                // Round-trips the response's group map through JSON so that Gson can bind it to
                // the Group model.
                group = gson.fromJson(gson.toJson(resMap.get("group")),
                    new TypeToken<Group>() {}.getType());
                // The comma-separated member ids become the int array that onDataDeal, quitGroup
                // and the add and remove methods rely on, e.g. "5,9,12" gives [5, 9, 12].
                if (!TextUtils.isEmpty(group.getMembersId())) {
                  String[] memberIds = group.getMembersId().split(",");
                  group.setUsers(Utility.toIntArray(memberIds));
                }
                if (groupType.equals("app")) {
                  if (resMap.containsKey("app")) {
                    groupApp = gson.fromJson(gson.toJson(resMap.get("app")), new TypeToken<App>() {}.getType());
                  }
                }
                // Built off the UI thread and swapped into `elements` only inside the posted
                // Runnable, so the adapter's list changes on the main thread.
                final ArrayList<Element> newElements = new ArrayList<Element>();
                
                if (localUser.getClient_not_cache_org() == 1) {
                  Object[] members = (Object[]) (((HashMap<String, Object>) resMap.get("group")).get("members"));
                  for (Object obj : members) {
                    obj = (Object[]) obj;
                    Object[] objs = (Object[]) obj;
                    // Each member is an array of at least seven values; positions 0, 3 and 4 must
                    // parse as integers, and a malformed row aborts the whole load into the catch
                    // below.
                    Element el = new Element("user", Integer.parseInt(objs[0].toString()), objs[1].toString(), objs[2].toString(), 
                        Integer.parseInt(objs[3].toString()), Integer.parseInt(objs[4].toString()), objs[5].toString(), objs[6].toString());
                    newElements.add(el);
                  }
                }
                
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    try {
                      // The list is replaced before onDataDeal, which appends cached members when
                      // the organisation is cached and the button entries for owners.
                      elements.clear();
                      elements.addAll(newElements);
                      onDataDeal();
                      // A group saved in the user's favorites has its entry replaced with the
                      // fresh object; otherwise the locally stored group record is refreshed
                      // instead.
                      if (localUser.getGroups() != null && 
                          localUser.getGroups().get(groupId) != null) {
                        app.getCurrentUser(false).getGroups().put(groupId, group);
                      } else {
                        updateGroupLastTime(false);
                      }
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  }
                });
              } else {
                String info = resMap.get("message").toString();
                // A message saying the group does not exist ("不存在") or was dissolved ("解散")
                // triggers local cleanup instead of an error toast.
                if (info.contains("不存在") || info.contains("解散")) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      AlertDialog.Builder builder = new AlertDialog.Builder(VIewGroupChat.this);
                      builder.setTitle("请注意");
                      builder.setMessage("该群组不存在或已解散");
                      builder.setPositiveButton("确定", (dialog, which) -> {
                        try {
                          // On confirmation this removes the group's messages and its conversation
                          // entry for the current user, broadcasts the deletion, drops it from
                          // favorites and the group records, broadcasts a group update, and
                          // returns RESULT_OK with "isFinish" so the caller can close too.
                          DaoSession daoSession = DBHelper.getSession(VIewGroupChat.this, true);
                          daoSession.getMsgDao().queryBuilder()
                              .where(MsgDao.Properties.User_id.eq(localUser.getUser_id()),
                                  MsgDao.Properties.Group_type.eq(groupType),
                                  MsgDao.Properties.Group_id.eq(groupId))
                              .buildDelete().executeDeleteWithoutDetachingEntities();
                          daoSession.getMsg_groupDao().queryBuilder()
                              .where(Msg_groupDao.Properties.User_id
                                      .eq(app.getCurrentUser(false).getUser_id()),
                                  Msg_groupDao.Properties.Group_type.eq(groupType),
                                  Msg_groupDao.Properties.Group_id.eq(groupId))
                              .buildDelete().executeDeleteWithoutDetachingEntities();

                          // 发送删除群组广播
                          BroadcastHelper.getInstance().sendNativeBroadcast(app,
                              "com.taskmsg.groupDelete",
                              "");
                          if (localUser.getGroups() != null) {
                            if (localUser.getGroups().get("" + groupId) != null) {
                              app.getCurrentUser(false).getGroups().remove("" + groupId);
                            }
                          }
                          GroupUtil util = new GroupUtil(VIewGroupChat.this);
                          Group_record record =
                              util.queryGroup(Integer.parseInt(groupId), groupType);
                          if (record != null) {
                            util.deleteGroup(record);
                          }
                          BroadcastHelper.getInstance().sendNativeBroadcast(app,
                              "com.taskmsg.groupUpdate", "");

                          Intent intent = new Intent();
                          intent.putExtra("isFinish", true);
                          VIewGroupChat.this.setResult(Activity.RESULT_OK, intent);
                          VIewGroupChat.this.finish();

                        } catch (Exception e) {
                          e.printStackTrace();
                        }
                      });
                      // Not cancelable, so the cleanup button is the only way to dismiss the
                      // dialog.
                      builder.setCancelable(false);
                      final AlertDialog dailog = builder.create();
                      try {
                        // Showing can throw if the activity is already finishing, and that failure
                        // is only logged.
                        dailog.show();
                      } catch (Exception e) {
                        Utility.DebugError(e);
                      }
                    }
                  });
                } else {
                  // Only this branch and the catch set `message`, so success and the
                  // dissolved-group path dismiss the dialog without a toast.
                  message ="获取群组信息失败：" + info;
                }
              }
            } catch (Exception ex) {
              Utility.DebugError(ex);
              message = "获取群组信息失败:" + ex.getMessage();
            } finally {
              // Runs on every outcome, so the loading dialog is always dismissed on the UI thread.
              final String finalMessage = message;
              handler.post(new Runnable() {
                @Override
                public void run() {
                  UIHelper.dismissLoadingDialog(loadPd, VIewGroupChat.this);
                  if (!TextUtils.isEmpty(finalMessage)) {
                    Toast.makeText(VIewGroupChat.this, finalMessage, Toast.LENGTH_SHORT)
                        .show();
                  }
                }
              });
            }
          }
        }).start();
      }
    }
  }
	
	private void onDataDeal() throws Exception {
		// Server-loaded groups show their name in the rename row rather than in the edit field.
		editGroupName.setVisibility(View.GONE);
		if (group != null) {
			rename.setText(group.getName());

			// With an organisation cache, members are resolved from the group's id array; the
			// HashSet drops duplicate ids, so the grid follows the set's order rather than the
			// server's.
			if (localUser.getClient_not_cache_org() != 1) {
  			int[] userIds = group.getUsers();
  			Set<Integer> set = new HashSet<Integer>();
  			for (int id : userIds) {
  				set.add(id);
  			}
  
  			for (int userId : set) {
  				HashMap<String, Object> user = UserHelper.getUserMap(app, "" + userId);
  				if (user != null) {
  					Element el = new Element(userId, user.get("name").toString(), "user");
  					if (user.get("head_id") != null && !user.get("head_id").toString().equals("")) {
  						el.setHeadId(Integer.parseInt(user.get("head_id").toString()));
  					}
  					elements.add(el);
  				}
  			}
			}

			// Only user, temp and app groups have an owner who can manage them; other types fall
			// to the read-only layout below.
			if (group.getType().equals("user") || group.getType().equals("temp") || group.getType().equals("app")) {
				if (group.getUser_id() == localUser.getUser_id().intValue()) {
				  // 管理员删除
				  if (group.getType().equals("user") || group.getType().equals("temp")) {
  				  // Appended after all members; onAddUser inserts new members at size - 2 and
  				  // request 1002 re-adds these two, both relying on them staying last.
  				  Element elAdd = new Element(0, "", "btnAdd");
  					Element elDel = new Element(0, "", "btnDel");
  					elements.add(elAdd);
  					elements.add(elDel);
  					
  					ll_rename.setClickable(true);
  					// The owner's exit button dissolves the group; for an app group the owner gets
  					// no exit action and the row is hidden below.
  					currentExitType = "delete";
				  } else {
				    ll_rename.setClickable(false);
				  }
				} else {
				  // 参与者改群组名称
					ll_rename.setClickable(false);
					// Participants of user and temp groups leave the group instead; participants
					// of app groups get no exit action.
					if (group.getType().equals("user") || group.getType().equals("temp")) {
					  //参与者退出
					  currentExitType = "exit";
					}
				}

				// The save switch shows whether the group is in the user's favorites map.
				if (!isSaveGroup()) {
					slideSwitch.setState(false);
				} else {
					slideSwitch.setState(true);
				}// false 为不保存，true 为保存
				// App groups show the linked app row only when the response carried app details,
				// and never offer the exit row.
				if (group.getType().equals("app")) {
					if (groupApp != null) {
						ll_app.setVisibility(View.VISIBLE);
					} else {
						ll_app.setVisibility(View.GONE);
					}
          rl_exit.setVisibility(View.GONE);
				} else {
					ll_app.setVisibility(View.GONE);
				}
			} else {
        // Types without an owner get the read-only name field and no chat view or exit rows.
        editGroupName.setText(group.getName());
			  editGroupName.setEnabled(false);
			  editGroupName.setSingleLine(false);
        ll_view.setVisibility(View.GONE);
        rl_exit.setVisibility(View.GONE);
			}
		}

		onUpdateUi();
	}

	private void onUpdateUi() {
		// An empty list changes nothing, so the loading overlay stays up, e.g. when a cached
		// department has no known users.
		if (elements.size() > 0) {
			handler.post(new Runnable() {
				@Override
				public void run() {
				  loading.setVisibility(View.GONE);
					onChangePersonNum();
					adapter.notifyDataSetChanged();
				}
			});
			// Every element, button entries included, is queued for an avatar check; resetting
			// `isLoadHead` lets the new pass start even if an earlier fetch never reported back.
			headPhotos.clear();
			headPhotos.addAll(elements);
			isLoadHead = false;
			onUpdateHeadPhoto();
		}
	}

	public void onViewDetialClick(View v) {
		// The app row that leads here is visible only when `groupApp` was parsed.
		String url = groupApp.url_phone_detail;
		String name = groupApp.name;
		if (TextUtils.isEmpty(name)) {
			name = "";
		}

		// A usable URL has its "{appDataId}" placeholder replaced, e.g. "detail/{appDataId}" with
		// app data id 42 becomes "detail/42"; an empty URL or one starting with "#" falls back to
		// native screens picked by app name.
		if (!TextUtils.isEmpty(url) && !url.startsWith("#")) {
			url = url.replaceAll("\\{appDataId\\}", "" + group.getApp_data_id() );
			ApplicationHelper.openBlankWindow(VIewGroupChat.this, url, "返回", name, true);
		} else {
			// Only the task ("任务安排") and notice ("公告通知") apps have native detail screens; any
			// other name does nothing.
			if (name.equals("任务安排")) {
				CommonUtils.launchActivity(this, TaskDetailActivity.class, "taskId", "" + group.getApp_data_id());
			} else if (name.equals("公告通知")) {
				CommonUtils.launchActivity(this, NoticeDetailActivity.class, "noticeId", "" + group.getApp_data_id());
			}
		}
	}

	/**
	 * 群聊成员适配器
	 */
	GroupAddAdapter adapter;

	/**
	 * The rename screen returns the updated group as request 1001.
	 */
	public void onUpdateNameClick(View v) {
		Intent intent = new Intent(VIewGroupChat.this, ChatGroupNameActivity.class);
		intent.putExtra("group", group);
		startActivityForResult(intent, 1001);
	}

	public void onExitClick(View v) {
	  // Leaving is blocked while a live call with a group type targets this group id.
	  boolean isQuit = true;
		if (AndroidWebRtcClient.isWebRtcAlive()) {
			AndroidWebRtcClient awrc = new AndroidWebRtcClient();
			if (!TextUtils.isEmpty(awrc.getGroupType())) {
				if (awrc.getOtherId() == Integer.parseInt(groupId)) {
					isQuit = false;
			    ApplicationHelper.toastShort(this,"当前该群组正在通话中,不能执行删除退出");
				}
			}
		}
		// An empty exit type, which is the state for app, department and role groups, makes the
		// button do nothing.
		if (!TextUtils.isEmpty(currentExitType) && isQuit) {
			if (currentExitType.equals("delete")) {
				deleteGroup();
			} else if (currentExitType.equals("exit")) {
				quitGroup();
			}
		}
	}

	private boolean isSaveGroup() {
	  // Favorites are keyed by the group id as a string.
	  if (localUser.getGroups() != null && localUser.getGroups().get("" + group.getId()) != null)
	    return true;
	  else
	    return false;
	}

	public void onChangePersonNum() {
		// The owner of a non-app group sees the server's member count, because their list also
		// holds the two button entries, e.g. 4 members + 2 buttons = 6 entries but "(4)" is shown;
		// everyone else sees the list size.
		if (group != null && group.getUser_id() == localUser.getUser_id().intValue() && !groupType.equals("app")) {
			group_num.setText("全部群成员 (" + group.getMembersCount() + ")");
		} else {
			group_num.setText("全部群成员 (" + elements.size() + ")");
		}
	}

	public void onToolButtonClick(View v) {
    // The refresh button reloads everything; the server path clears `elements` first, so members
    // are not duplicated.
    if (v.getId() == R.id.btn_back) {
      goBack();
    } else if (v.getId() == R.id.btn_more) {
      try {
        loadGroupData();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

	private void goBack() {
	  this.finish();
	}

	@Override
	public void open(View v) {
		// Turning on the save switch adds the group to favorites, and turning on the disturb
		// switch mutes it (flag 1).
		if (v.getId() == R.id.swit) {
			// 开
			collectGroup(true);
		} else if (v.getId() == R.id.swit_disturb) {
		  setGroupMute(1, true);
		}
	}

	@Override
	public void close(View v) {
		// Turning off reverses each action, with mute flag 0.
		if (v.getId() == R.id.swit) {
			collectGroup(false);
		} else if (v.getId() == R.id.swit_disturb) {
		  setGroupMute(0, false);
		}
	}

	/**
	 * 注销广播
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Registered in onCreate, so it is unregistered here to stop broadcasts reaching a
		// destroyed activity.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// The user selector returns a JSON array of user maps in "args", each with at least
			// "id" and "name".
			if (requestCode == 1000 && data != null && data.hasExtra("args")) {
				try {
					String args = data.getStringExtra("args");
					if (!TextUtils.isEmpty(args)) {
						ArrayList<HashMap<String, Object>> lists = Utility.CreateGson().fromJson(args,
								new TypeToken<ArrayList<HashMap<String, Object>>>() {
								}.getType());
						String ids = "";
						String persons = "";
						List<Element> addLists = new ArrayList<Element>();
						for (HashMap<String, Object> user : lists) {
							if (user != null) {
								try {
									if (user.get("id") != null) {
										// Users already shown as members are skipped, and only
										// "user" entries are compared; e.g. picking id 7 (A) and
										// id 8 (B) when 7 is a member gives ids "8" and persons
										// "B".
										boolean isExit = false;
										for (Element element : elements) {
											if (element.getType().equals("user")) {
												if (element.getId() == Integer.parseInt(user.get("id").toString())) {
													isExit = true;
													break;
												}
											}
										}
										if (!isExit) {
											// Ids are joined with "," for the server and names
											// with "、" for the notice text.
											if (!ids.equals("")) {
												ids += ",";
												persons += "、";
											}
											ids += user.get("id");
											persons += user.get("name");
											Element el = new Element(Integer.parseInt(user.get("id").toString()), user.get("name").toString(), "user");
											if (user.get("sex") != null) {
												el.setSex(Integer.parseInt(user.get("sex").toString()));
											}
											if (user.get("head_id") != null) {
												el.setHeadId(Integer.parseInt(user.get("head_id").toString()));
											}
											addLists.add(el);
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// The server is called only when at least one new member remains.
						if (addLists.size() > 0) {
							onAddUser(addLists, ids, persons);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 1001) {
				// The rename screen hands back the whole updated group, which is then written into
				// the local group record.
				group = (Group)data.getSerializableExtra("group");
				rename.setText(group.getName());
				updateGroupLastTime(true);
			} else if (requestCode == 1002) {
				// The delete screen returns the group and its remaining members without button
				// entries; only owners reach it, so both buttons are put back at the end.
				group = (Group)data.getSerializableExtra("group");
				ArrayList<Element> lists = (ArrayList<Element>) data.getSerializableExtra("data");
				rename.setText(group.getName());
				elements.clear();
				elements.addAll(lists);
				Element elAdd = new Element(0, "", "btnAdd");
        Element elDel = new Element(0, "", "btnDel");
        elements.add(elAdd);
				elements.add(elDel);
				adapter.notifyDataSetChanged();
				onChangePersonNum();
			} else if (requestCode == 1003) {
        adapter.notifyDataSetChanged();
      }
		}
	}

	public void deleteGroup() {
		DialogHelper dialog = new DialogHelper(VIewGroupChat.this, "如果删除,该群将解散,确定删除吗?");
		dialog.showDelDialog(new DialogHelper.OnDialogListener() {
			@Override
			public void onClick() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Dissolving the group happens off the UI thread, and the screen closes
						// only when it reports success.
						final boolean isDel = GroupElement.deleteGroup(group.getType(), group.getId(), app, VIewGroupChat.this);
						handler.post(new Runnable(){
							@Override
							public void run() {
								if (isDel) {
									VIewGroupChat.this.finish();
								}
							}
							
						});
					}
				}).start();
			}
		});
	}

	public void quitGroup() {
    String notice = "确定退出该群吗?";
    // A group with exactly 3 members dissolves when one leaves, so the warning says so.
    if (group.getUsers().length == 3) {
      notice = "如果退出,该群将解散,确定退出吗?";
    }
	  DialogHelper dialog = new DialogHelper(VIewGroupChat.this, notice);
    dialog.showDelDialog(new DialogHelper.OnDialogListener() {
  	  @Override
  	  public void onClick() {
  	    new Thread(new Runnable() {
    	    @Override
    	    public void run() {
    	      // Leaving happens off the UI thread, and the screen closes only on success.
    	      final boolean isQuit = GroupElement.quitGroup(group.getType(), group.getId(), app, VIewGroupChat.this);
            handler.post(new Runnable(){
              @Override
              public void run() {
                if (isQuit) {
                  VIewGroupChat.this.finish();
                }
              }
            });
    	    }
    	  }).start();
  	  }
    });
	}

	/**
	 * A group lives either in the favorites map or in the local group records; saving moves it
	 * into favorites and removing moves it back into a record, and any failure flips the switch
	 * back.
	 */
	private void collectGroup(final boolean isSave) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String serviceName = "group/favorite";
					// "group/favorite" saves and "group/cancelFavorite" removes; the request
					// carries only the group id.
					if (!isSave) {
						serviceName = "group/cancelFavorite";
					}
					HashMap<String, Object> reqMap = new HashMap<String, Object>();
					reqMap.put("groupId", group.getId());

					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", serviceName, reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						try {
							if (isSave) {
								HashMap<String, Group> groups = localUser.getGroups();
								if (groups == null) {
									HashMap<String, Group> groups1 = new HashMap<String, Group>();
									groups1.put("" + group.getId(), group);
									localUser.setGroups(groups1);
								} else {
									// Any older copy is replaced with the current group object.
									Group gp = localUser.getGroups().get("" + group.getId());
									if (gp != null) {
										localUser.getGroups().remove("" + group.getId());
									}
									localUser.getGroups().put("" + group.getId(), group);
								}
							} else {
								localUser.getGroups().remove("" + group.getId());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (isSave) {
									Toast.makeText(VIewGroupChat.this, "已保存到用户群组", Toast.LENGTH_SHORT).show();
								} else {
									Toast.makeText(VIewGroupChat.this, "已从用户群组中移除", Toast.LENGTH_SHORT).show();
								}
								// The record is deleted when saving and inserted when un-saving,
								// but only if that state isn't already present.
								GroupUtil util = new GroupUtil(VIewGroupChat.this);
								Group_record record = util.queryGroup(group.getId(), group.getType());
								if (record != null) {
									if (isSave) {
										util.deleteGroup(record);
									}
								} else {
									if (!isSave) {
										util.insertGroup(group.getId(), group.getName(), group.getType(),
												group.getMembersId(), group.getUser_id(), group.getMembersCount());
									}
								}
								// Lets other screens refresh their group lists.
								BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.groupUpdate", "");
							}
						});
					} else {
						if (resMap.containsKey("message")) {
							final String ms = resMap.get("message").toString();
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The server refused, so the switch returns to its previous
									// position.
									slideSwitch.setState(!isSave);
									ApplicationHelper.Alert(VIewGroupChat.this, ms);
								}
							});
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							slideSwitch.setState(!isSave);
							ApplicationHelper.toastLong(VIewGroupChat.this,"保存失败：" + e.getMessage());
						}
					});
				}
			}
		}).start();
	}
	
  /**
   * Sends the mute flag (1 on, 0 off) as a role or a group, then rebuilds the matching local id
   * array through a map keyed by id string, which drops duplicates, e.g. groups [3, 5] with
   * groupId "5" unmuted become [3].
   */
  private void setGroupMute(int isMute, final boolean isSave) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          HashMap<String, Object> reqMap = new HashMap<String, Object>();
          reqMap.put("id", groupId);
          if (groupType.equals("role")) {
            reqMap.put("type", "role");
          } else {
            reqMap.put("type", "group");
          }
          reqMap.put("isMute", isMute);

          HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/setGroupMute", reqMap, app);
          // Logs the full response for debugging.
          Utility.DebugMsg(Utility.CreateGson().toJson(resMap, app.mapTypeToken));
          if (resMap.get("code").toString().equals("0")) {
            try {
              int[] muteRoles = localUser.getMuteRoles();
              int[] muteGroups = localUser.getMuteGroups();
              if (groupType.equals("role")) {
                HashMap<String, Integer> map = new HashMap<String, Integer>();
                if (muteRoles != null) {
                  for (int mr : muteRoles) {
                    map.put(mr + "", mr);
                  }
                  if (isSave) {
                    map.put(groupId, Integer.parseInt(groupId));
                  } else {
                    map.remove(groupId);
                  }
                  // Unmuting the last id stores an empty array rather than null.
                  if (map.size() < 1) {
                    localUser.setMuteRoles(new int[] {});
                  } else {
                    int k = 0;
                    int[] newRoles = new int[map.size()];
                    for (Integer id : map.values()) {
                      newRoles[k++] = id;
                    }
                    localUser.setMuteRoles(newRoles);
                  }
                } else {
                  // With no existing array, only muting creates one; unmuting then has nothing to
                  // remove.
                  if (isSave) {
                    int[] muteRoles1 = new int[] {Integer.parseInt(groupId)};
                    localUser.setMuteRoles(muteRoles1);
                  }
                }
              } else {
                if (muteGroups != null) {
                  HashMap<String, Integer> map = new HashMap<String, Integer>();
                  for (int mg : muteGroups) {
                    map.put(mg + "", mg);
                  }
                  if (isSave) {
                    map.put(groupId, Integer.parseInt(groupId));
                  } else {
                    map.remove(groupId);
                  }
                  if (map.size() < 1) {
                    localUser.setMuteGroups(new int[] {});
                  } else {
                    int k = 0;
                    int[] newGroups = new int[map.size()];
                    // The rebuilt array follows the map's iteration order, not the order the ids
                    // were stored in.
                    for (Integer id : map.values()) {
                      newGroups[k++] = id;
                    }
                    localUser.setMuteGroups(newGroups);
                  }
                } else {
                  if (isSave) {
                    int[] muteGroups1 = new int[] {Integer.parseInt(groupId)};
                    localUser.setMuteGroups(muteGroups1);
                  }
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
            handler.post(new Runnable() {
              @Override
              public void run() {
                // The whole updated user is sent as JSON so that holders of the cached user can
                // refresh it.
                BroadcastHelper.getInstance().sendNativeBroadcast(getApplicationContext(),
                    "com.taskmsg.userCacheData",
                    Utility.CreateGson().toJson(localUser));
                if (isSave) {
                  Toast.makeText(VIewGroupChat.this, "免打扰已开启!", Toast.LENGTH_SHORT).show();
                } else {
                  Toast.makeText(VIewGroupChat.this, "免打扰已关闭!", Toast.LENGTH_SHORT).show();
                }
              }
            });
          } else {
            if (resMap.containsKey("message") && resMap.get("message") != null) {
              final String ms = resMap.get("message").toString();
              handler.post(new Runnable() {
                @Override
                public void run() {
                  // On refusal the disturb switch flips back to its previous state.
                  swit_disturb.setState(!isSave);
                  ApplicationHelper.Alert(VIewGroupChat.this, ms);
                }
              });
            }
          }
        } catch (Exception e) {
          Utility.DebugError(e);
          handler.post(new Runnable() {
            @Override
            public void run() {
              swit_disturb.setState(!isSave);
              ApplicationHelper.toastLong(VIewGroupChat.this,"设置失败：" + e.getMessage());
            }
          });
        }
      }
    }).start();
  }

	/**
	 * Adds the chosen users on the server and then updates the grid, the group's id array, the
	 * name and member count the server returns, the local storage and a notice message.
	 */
	private void onAddUser(final List<Element> addLists, final String userIds, final String pesrons) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> userReq = new HashMap<String, Object>();
					userReq.put("groupId", group.getId());
					userReq.put("userIdList", userIds);

					HashMap<String, Object> userRes = ServerHelper.RequestService("sys", "group/addUser", userReq,
							app);
					if (userRes.get("code").toString().equals("0")) {
						try {
							int[] users = group.getUsers();
							int[] toAddUsers = new int[addLists.size()];
							final List<Element> toAddElements = new ArrayList<Element>();

							for (int i = 0; i < addLists.size(); i++) {
								// The list counts its button entries too, so new elements stop
								// once 100 list entries would be reached.
								if (elements.size() + toAddElements.size() < 100) {
									Element ele = addLists.get(i);
									toAddUsers[i] = ele.getId();
									toAddElements.add(ele);
								} else {
									break;
								}
							}
							final String groupName = userRes.get("groupName").toString();
							final int count = Integer.parseInt(userRes.get("membersCount").toString());
							int[] newUsers = new int[addLists.size() + users.length];
							System.arraycopy(users, 0, newUsers, 0, users.length);
							System.arraycopy(toAddUsers, 0, newUsers, users.length, toAddUsers.length);
              // Member ids are cleared because the int array now holds the membership.
              group.setMembersId("");
              group.setUsers(newUsers);
              group.setMembersCount(count);
              group.setName(groupName);

							handler.post(new Runnable() {
								@Override
								public void run() {
									// Inserting at size - 2 keeps the add and delete buttons last,
									// e.g. 4 members + 2 buttons gives insertion at index 4.
									elements.addAll(elements.size() - 2, toAddElements);
									rename.setText(groupName);
									onChangePersonNum();
									adapter.notifyDataSetChanged();
								}
							});
							// A favorite group has its map entry replaced; otherwise the stored
							// group record is updated.
							if (localUser.getGroups() != null && localUser.getGroups().get("" + group.getId()) != null) {
								localUser.getGroups().put("" + group.getId(), group);
							} else {
								updateGroupLastTime(true);
							}
							
							// 发送群组更新广播
              BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.groupUpdate", "");
              
              //将系统消息插入消息序列
              MessageHelper.setMessageStatus(1);
              // Writes a local notice "您将…加入群聊" (you added … to the group chat) into the group's
              // message stream.
              MessageHelper.insertNoticeMessage(app, "您将" + pesrons 
                  + "加入群聊", group.getType(), Integer.valueOf(group.getId()), group.getName(), null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (userRes.containsKey("message")) {
							final String message = userRes.get("message").toString();
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(VIewGroupChat.this, message);
								}
							});
						}
					}
				} catch (final Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							ApplicationHelper.Alert(VIewGroupChat.this, "添加失败：" + e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Removes one member on the server, drops it from the list and rebuilds the id array without
	 * that id, e.g. [4, 7, 9] without 7 gives [4, 9].
	 */
	private void ondeleteUser(final Element element) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = new HashMap<String, Object>();
					reqMap.put("groupId", groupId);
					reqMap.put("userIdList", element.getId() + "");

					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/deleteUser", reqMap,
							app);
					if (resMap.get("code").toString().equals("0")) {
						String groupName = resMap.get("groupName").toString();
						elements.remove(element);
						handler.post(new Runnable() {
							@Override
							public void run() {
								onChangePersonNum();
								adapter.notifyDataSetChanged();
							}
						});

						// 更新最新会话列表信息
						int[] users = group.getUsers();
						int[] newUsers = new int[users.length - 1];
						try {
							int k = 0;
							for (int i = 0; i < users.length; i++) {
								if (element.getId() == users[i]) {
									continue;
								}
								newUsers[k++] = users[i];
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// A favorite group's stored copy is updated and announced; otherwise the
						// in-memory group is updated.
						if (localUser.getGroups() != null
								&& localUser.getGroups().get("" + group.getId()) != null) {
							Group gp = localUser.getGroups().get("" + group.getId());
							gp.setUsers(newUsers);
							gp.setName(groupName);
							BroadcastHelper.getInstance().sendNativeBroadcast(app,
									"com.taskmsg.groupUpdate", "");
						} else {
							group.setUsers(newUsers);
							group.setName(groupName);
						}
						
						//将系统消息插入消息序列
            MessageHelper.setMessageStatus(1);
            // Inserts a local notice naming the removed user ("您将…移出群聊").
            MessageHelper.insertNoticeMessage(app, "您将" 
                  + UserHelper.getUserNameById(element.getId(), VIewGroupChat.this, null) + "移出群聊", 
                  group.getType(), Integer.valueOf(group.getId()), group.getName(), null);
					} else {
						if (resMap.containsKey("message")) {
							final String message = resMap.get("message").toString();
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(VIewGroupChat.this, message);
								}
							});
						}
					}
				} catch (final Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							ApplicationHelper.Alert(VIewGroupChat.this, "移除失败：" + e.getMessage());
						}
					});
				}
			}
		}).start();
	}

	public void onChatRecordClick(View v) {
		String name = "";
		// Department and role groups show their name in the edit field, server groups in the
		// rename text; an empty name is sent when both are blank.
		if (!TextUtils.isEmpty(editGroupName.getText().toString())) {
			name = editGroupName.getText().toString();
		} else if (!TextUtils.isEmpty(rename.getText().toString())) {
			name = rename.getText().toString();
		}
		Intent chatIntent = new Intent(this, ChatRecordActivity.class);
    chatIntent.putExtra("id", Integer.parseInt(groupId));
    chatIntent.putExtra("name", name);
    chatIntent.putExtra("type", groupType);
    startActivity(chatIntent);
	}
	
	private void updateGroupLastTime(boolean isUpdate) {
		// Only user, temp and app groups have local records; other types are ignored.
		if (!TextUtils.isEmpty(group.getType())) {
			if (group.getType().equals("user") || group.getType().equals("temp") || group.getType().equals("app")) {
				GroupUtil util = new GroupUtil(VIewGroupChat.this);
				Group_record record = util.queryGroup(group.getId(), group.getType());
				if (record != null) {
					// 更新群组成员、群名称及群成员数量
					record.setMembers_id(group.getMembersId());
					record.setName(group.getName());
					record.setNumber(group.getMembersCount());
					util.updateGroup(record, isUpdate);
				} else {
					// A missing record is created only for groups not saved as favorites, matching
					// the split kept by collectGroup.
					if (localUser.getGroups() == null || localUser.getGroups().get(groupId) == null) {
						util.insertGroup(group.getId(), group.getName(), group.getType(), group.getMembersId(),
								group.getUser_id(), group.getMembersCount());
					}
				}
			}
		}
	}

	/**
	 * Fetches a role's or a department's members when the organisation isn't cached; any other
	 * type leaves the service name and key empty.
	 */
	private void getCacheUsers(final String type, final int id, final String depInfo) {
    final ProgressDialog loadPd = UIHelper.showLoadingDialog(this,"正在获取群组信息，请稍候...");
    new Thread(new Runnable() {
      @Override
      public void run() {
        String serviceName = "";
        String key = "";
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
            final ArrayList<Element> newElements = new ArrayList<Element>();
            Object[] members = (Object[])resMap.get("users");
            for (Object obj : members) {
              obj = (Object[]) obj;
              Object[] objs = (Object[])obj;
              // Each row needs at least five values, with positions 0, 3 and 4 parsing as
              // integers; role rows also carry department code and name at 5 and 6.
              Element el = new Element("user", Integer.parseInt(objs[0].toString()), objs[1].toString(), objs[2].toString(), 
                  Integer.parseInt(objs[3].toString()), Integer.parseInt(objs[4].toString()), "", "");
              if (type.equals("role")) {
                el.setDepCode(objs[5].toString());
                el.setDepName(objs[6].toString());
              } else if (type.equals("dep") && !TextUtils.isEmpty(depInfo)) {
                // Department members take their code and name from the "code,name" string, e.g.
                // "D01,Sales" gives code "D01" and name "Sales".
                String[] items = depInfo.split(",");
                el.setDepCode(items[0]);
                el.setDepName(items[1]);
              }
              newElements.add(el);
            }
            handler.post(new Runnable() {
              @Override
              public void run() {
                elements.clear();
                elements.addAll(newElements);
                // Runs on the UI thread, so onUpdateUi replaces the list and restarts avatar
                // loading there.
                onUpdateUi();
              }
            });
          } else {
            if (resMap.containsKey("message") && resMap.get("message") != null) {
              final String message = resMap.get("message").toString();
              handler.post(new Runnable() {
                @Override
                public void run() {
                  ApplicationHelper.Alert(VIewGroupChat.this, message);
                }
              });
            }
          }
        } catch (final Exception e) {
          Utility.DebugError(e);
          handler.post(new Runnable() {
            @Override
            public void run() {
              ApplicationHelper.toastShort(VIewGroupChat.this, "获取群组信息失败: " + e.getMessage());
            }
          });
        } finally {
          // The loading dialog is dismissed on every outcome.
          handler.post(new Runnable() {
            @Override
            public void run() {
              UIHelper.dismissLoadingDialog(loadPd, VIewGroupChat.this);
            }
          });
        }
      }
    }).start();
  }
	
	private void onUpdateHeadPhoto() {
    // Only the front entry is handled, and nothing starts while a fetch is in progress; the queue
    // advances only when a download-finished broadcast reaches the Receiver.
    if (headPhotos.size() != 0 && !isLoadHead) {
      isLoadHead = true;
      Element bean = headPhotos.get(0);
      // An avatar id of 0 means there is nothing to fetch, so a finished broadcast with empty args
      // is sent at once and the queue moves on without a redraw.
      if (bean.getHeadId() == 0) {
        Utility.DebugMsg("----------用户 " + bean.getContentText() + " 无头像---------------");
        BroadcastHelper.getInstance().sendNativeBroadcast(VIewGroupChat.this, "com.taskmsg.attachmentDownloadFinishById", "");
      } else {
        try {
          UserHelper.CheckUserHead(this, bean.getContentText(), bean.getId(), bean.getHeadId());
        } catch (Exception e) {
          // A failed check also broadcasts, so the queue doesn't stall on this entry.
          BroadcastHelper.getInstance().sendNativeBroadcast(VIewGroupChat.this, "com.taskmsg.attachmentDownloadFinishById", "");
        }
      }
    }
  }
	
	/**
	 * 自动拉取头像广播接收器
	 */
	public class Receiver extends BroadcastReceiver {
		/**
		 * Each broadcast of this action pops one queue entry, whichever element it concerns; the
		 * grid is redrawn only when the broadcast carries args, which the no-photo and failure
		 * paths leave empty.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.taskmsg.attachmentDownloadFinishById")) {
				String args = intent.getStringExtra("args");

				if (VIewGroupChat.this.headPhotos.size() > 0) {
					try {
						if (!TextUtils.isEmpty(args)) {
							VIewGroupChat.this.adapter.notifyDataSetChanged();
						}
						VIewGroupChat.this.headPhotos.remove(0);
						VIewGroupChat.this.isLoadHead = false;
						onUpdateHeadPhoto();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Gson binds the response's "app" map into these fields by name; the URL and name drive
	 * onViewDetialClick.
	 */
	public class App {
		Integer app_id;
		String name;
		String url_phone_detail;
	}
}
