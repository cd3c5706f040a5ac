/*
 * Shows a contacts tab that switches between three views held in the field look: an organisation
 * tree, a list of groups and a list of external contacts. All three share one ListView whose
 * adapter wraps the list elements, so each view is shown by clearing, filling or splicing that
 * list and then calling notifyDataSetChanged. The organisation data comes from the application's
 * org map and is flattened into rows that each carry a level; expanding a row inserts its children
 * just below it, and collapsing removes the deeper rows that follow it. When the current user's
 * client_not_cache_org is not 0, a second list of top-level departments is shown instead, and
 * tapping one opens ContactActivity. Server calls run on plain threads and hand their results back
 * through handler to the main thread, while a broadcast receiver refreshes groups and contacts and
 * drives a one-at-a-time queue of head-photo downloads.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.bean.CommonResult;
import com.priberel.taskmsg.db.Group_record;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BaseTabFragment;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.mail.MailContactsActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.GroupUtil;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab fragment whose list state must be created in onCreateView before any other method runs;
 * onOrgStructChange and onSelect check for null because the host may call them before the view
 * exists.
 */
public class ContactsNewTabFragment extends BaseTabFragment {
	/**
	 * listView shows elements for every mode; listView_dep shows depLists only when the
	 * organisation is not cached on the client.
	 */
	private ListView listView, listView_dep;
	private LinearLayout ll_select;
	private EditText editSearch;
	/**
	 * adapter and dep_adapter hold references to elements and depLists, so every change to those
	 * lists must be followed by a notify call on the main thread.
	 */
	private ContactsNewAdapter adapter;
	private ContactAdapter dep_adapter;
	/**
	 * Rows currently on screen, in display order; click positions from the ListView index straight
	 * into this list.
	 */
	private List<ContactsElement> elements;
	/**
	 * Top-level department rows saved after the organisation is built, so org mode can return to a
	 * fully collapsed view after a search or a tab switch.
	 */
	private List<ContactsElement> orgLists;
	/**
	 * Every visible department and user in depth-first order as built by addDep; expanding a
	 * department looks up its direct children here by parent id.
	 */
	private ArrayList<ContactsElement> elementsData;
	/**
	 * Rows under the four group headers; each row's group_id (1 to 4) names the header it belongs
	 * under.
	 */
	private ArrayList<ContactsElement> groupsData;
	/**
	 * External contacts, all with level 1, so they nest under the level-0 contact-group rows by
	 * group_id.
	 */
	private ArrayList<ContactsElement> friendsData;
	/**
	 * Ids of departments that were expanded before the last rebuild, read by addDep and onInitOrg
	 * so a rebuild keeps them open.
	 */
	private ArrayList<Integer> expands;
	private Handler handler;
	private ToggleButton tb_org, tb_group, tb_friend;
	/**
	 * Also passed to the adapter through setLook so rows are drawn for the current mode; every
	 * click and long-press handler branches on it.
	 */
	private int look = 0; // 0:组织结构 1:群组 2:外部联系人

	// 组织结构
	private HashMap<String, Object> deps, users, friends;
	/**
	 * User ids left out of both the tree and the search results.
	 */
	private Object[] hiddenUsers;
	/**
	 * Visibility lists filled by onInitOrg from the user's look_* flags; curSubList is the
	 * accumulator that getCurDepSub appends to and returns.
	 */
	private ArrayList canLookDeps, canLookUsers, curSubList;

	/**
	 * Departments whose parent_id is "0", shown in listView_dep.
	 */
	private List<ContactBean> depLists;

	/**
	 * Loading dialog created by showLoadingDialog and released by hideLoadingDialog.
	 */
	private ProgressDialog pd;

	/**
	 * Registered on the host activity in initReceiver.
	 */
	public Receiver receiver = null;

	/**
	 * Queue of rows whose head photos still have to be checked; only the first entry is worked on,
	 * and isLoadHead stays true while that download is in progress.
	 */
	private List<ContactsElement> headPhotos = new ArrayList<>();
	private boolean isLoadHead;

	/**
	 * Read once in onCreateView; its client_not_cache_org value chooses between the tree view and
	 * the department list for the lifetime of the fragment.
	 */
	private Local_user localUser;

	/**
	 * The title set here is what onSelect passes to the activity's changeTitle.
	 */
	public ContactsNewTabFragment() {
		title = "通讯录";
	}

	/**
	 * The context set here is only used until onCreateView replaces it with the inflated view's
	 * context.
	 */
	public static ContactsNewTabFragment newInstance(Context context) {
		ContactsNewTabFragment newFragment = new ContactsNewTabFragment();
		newFragment.context = context;
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_contacts, null);
		// Later code casts context to TaskmsgActivity (initReceiver, onSelect, onBackKey), so the
		// view has to be hosted by that activity.
		context = view.getContext();
		ll_select = view.findViewById(R.id.ll_select);
		listView = view.findViewById(R.id.listview);
		listView_dep = view.findViewById(R.id.listview_dep);
		tb_org = view.findViewById(R.id.tb_org);
		tb_group = view.findViewById(R.id.tb_group);
		tb_friend = view.findViewById(R.id.tb_friend);

		// Every list is created here, so none of the helpers below can run before the view is
		// inflated.
		elementsData = new ArrayList<ContactsElement>();
		groupsData = new ArrayList<ContactsElement>();
		elements = new ArrayList<ContactsElement>();
		orgLists = new ArrayList<>();
		friendsData = new ArrayList<ContactsElement>();
		expands = new ArrayList<Integer>();
		handler = new Handler();

		depLists = new ArrayList<>();

		// Search and receiver wiring happen before any data is loaded; the receiver is registered
		// on the activity rather than on the fragment.
		initSearchEdit(view);
		initReceiver();

		// Org mode starts checked, matching look = 0; the tab methods compare checked states to
		// decide whether the mode really changed.
		tb_org.setChecked(true);
		adapter = new ContactsNewAdapter(context, elements);
		listView.setAdapter(adapter);
		onClickListener();

		// getCurrentUser(false) is called throughout; this copy is kept only for the
		// client_not_cache_org checks.
		localUser = getApp(context).getCurrentUser(false);

		// A value of 0 means the full organisation is available on the client, so the expandable
		// tree is shown; any other value switches to the department-only list.
		if (localUser.getClient_not_cache_org() == 0) {
			listView.setVisibility(View.VISIBLE);
			listView_dep.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			listView_dep.setVisibility(View.VISIBLE);

			dep_adapter = new ContactAdapter(context, depLists);
			listView_dep.setAdapter(dep_adapter);
			listView_dep.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only rows whose category is "dep" react; ContactActivity is opened with
					// request code 1001, which onActivityResult does not handle.
					ContactBean bean = depLists.get(position);
					if(bean.getCategory() != null && bean.getCategory().equals("dep")) {
						Intent intent = new Intent(context, ContactActivity.class);
						intent.putExtra("depId", bean.getId());
						intent.putExtra("title", bean.getName());
						startActivityForResult(intent, 1001);
					}
				}
			});
		}

		try {
			// Builds the tree, then saves the resulting top-level rows into orgLists so search and
			// tab switching can restore them; a failure here is only printed, which leaves the
			// list empty.
			if(localUser.getClient_not_cache_org() == 0) {
				onInitOrg();
				orgLists.clear();
				orgLists.addAll(elements);
				adapter.notifyDataSetChanged();
			} else {
				onInitDeps();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Installs the shared click and long-click handlers; both read elements by the clicked
	 * position and branch on look.
	 */
	private void onClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The row at position is taken before any splicing, so later inserts use position
				// as the anchor index.
				final ContactsElement element = elements.get(position);
				if(look == 0) {
					if (element.getType().equals("user")) {
						ApplicationHelper.viewUser(context, element.getId(), 1002);
					} else {
						try {
							if (element.isHasChildren()) {
								// Cleared on both expand and collapse, so the head-photo queue
								// only holds users shown by the latest expansion.
								headPhotos.clear();
								if (element.isExpanded()) {
									element.setExpanded(false);
									// Collapsing removes the contiguous run of deeper rows after
									// the department. Example: levels 0 at position 2, then 1, 2,
									// 1, 0 give three removed rows and stop at the next level-0
									// row.
									ArrayList<ContactsElement> elementsToDel = new ArrayList<ContactsElement>();
									for (int i = position + 1; i < elements.size(); i++) {
										if (element.getLevel() < elements.get(i).getLevel()) {
											elementsToDel.add(elements.get(i));
										} else {
											break;
										}
									}
									elements.removeAll(elementsToDel);
									adapter.notifyDataSetChanged();
								} else {
									element.setExpanded(true);
									// Expanding inserts the direct children from elementsData
									// right after the department, in elementsData order, each
									// forced collapsed so that grandchildren stay hidden until
									// their own row is tapped.
									int i = 1;
									List<Integer> addUsers = new ArrayList<>();
									for (ContactsElement e : elementsData) {
										if (e.getParendId() == element.getId()) {
											e.setExpanded(false);
											elements.add(position + i, e);
											i++;

											if(e.getType().equals("user")) {
												addUsers.add(e.getId());
												headPhotos.add(e);
											}
										}
									}

									// The online-status request is made only when the current
									// user's right-info setting is exactly "net_status"; otherwise
									// users keep the order they were inserted in.
									String rightKey = getApp(context).getCurrentUser(false).getUser_cell_right_info();
									if(!TextUtils.isEmpty(rightKey) && rightKey.equals("net_status")) {
										getOnlineStatus(addUsers, position);
									}

									adapter.notifyDataSetChanged();
									// Waits 200 ms before starting the photo queue; isLoadHead is
									// reset so a new queue starts even if a previous download
									// never reported back.
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											isLoadHead = false;
											onUpdateHeadPhoto();
										}
									}, 200);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if(look == 1) {
					// In group mode level 0 rows are the four headers added by onInitGroup; their
					// children come from groupsData by matching group_id to the header id.
					if(element.getLevel() == 0) {
						if(!element.isExpanded()) {
							boolean isHaveChildren = false;
							for(ContactsElement el : groupsData) {
								if(element.getId() == el.getGroup_id()) {
									isHaveChildren = true;
									break;
								}
							}

							// An empty header is marked as childless so the adapter can redraw it,
							// and nothing is inserted.
							if(!isHaveChildren) {
								element.setHaveChildren(false);
								adapter.notifyDataSetChanged();
								return;
							}

							element.setExpanded(true);
							headPhotos.clear();
							int i = 1;
							for(ContactsElement ele : groupsData) {
								if(ele.getGroup_id() == element.getId()) {
									elements.add(position+i, ele);
									i++;
									// Only the header named "系统群组" queues head photos, matching
									// the role rows that dealGroupData creates with that type.
									if(element.getName().equals("系统群组")) {
										headPhotos.add(ele);
									}
								}
							}
							adapter.notifyDataSetChanged();

							if(element.getName().equals("系统群组")) {
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										isLoadHead = false;
										onUpdateHeadPhoto();
									}
								}, 200);
							}

						} else {
							// Collapse uses the same level-based run removal as org mode; group
							// rows are all level 1, so the run ends at the next header.
							element.setExpanded(false);
							ArrayList<ContactsElement> elementsToDel = new ArrayList<ContactsElement>();
							for (int i = position + 1; i < elements.size(); i++) {
								if (element.getLevel() < elements.get(i).getLevel()) {
									elementsToDel.add(elements.get(i));
								} else {
									break;
								}
							}
							elements.removeAll(elementsToDel);
							adapter.notifyDataSetChanged();
						}
					} else {
						// Level-1 group rows open a chat unless chat or the message centre is
						// disabled; a null setting counts as enabled, and only the value 1
						// disables.
						Local_user curUser = getApp(context).getCurrentUser(false);
						Integer disable_chat = curUser.getDisable_chat();
						Integer disable_msg_center = curUser.getDisable_msg_center();
						if ((disable_msg_center == null || disable_msg_center != 1) && (disable_chat == null || disable_chat != 1)) {
							// 打开聊天窗口
							ApplicationHelper.openChat(context, null, element.getItemType(), ""+element.getId(), element.getName(), null, null);
						}
					}
				} else if(look == 2) {
					try {
						outClick(element, position);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

		// Long press: in org mode a user row gets a menu of chat and dial options, a department
		// row offers a chat with its whole subtree, and in contacts mode rows get edit and delete
		// options.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				final ContactsElement element = elements.get(position);
				if (look == 0) {
					if (element.getType().equals("user")) {
						// No menu is offered for the current user's own row.
						if (getApp(context).getCurrentUser(false).getUser_id() != element.getId()) {
							LinearLayout linearLayoutMain = new LinearLayout(context);
							linearLayoutMain.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

							final ListView listView = new ListView(context);

							// nameList holds the labels and valueList the numbers to dial; when
							// chat is enabled the first label is the chat option, so the dial
							// index is shifted by one. Example: chat enabled with mobile and work
							// numbers gives labels [chat, mobile, work], and tapping index 2 dials
							// valueList[1].
							final List<String> nameList = new ArrayList<>();
							final ArrayList<String> valueList = new ArrayList<>();
							if(getApp(context).getCurrentUser(false).getDisable_chat() == null || getApp(context).getCurrentUser(false).getDisable_chat() == 0) {
								nameList.add("发起聊天");
							}
							final ArrayAdapter<String> showAdapter =
									new ArrayAdapter<>(context, R.layout.listitem_simple, R.id.tv_text, nameList);
							listView.setAdapter(showAdapter);

							linearLayoutMain.addView(listView);

							// The dialog appears at once with only the chat option; the phone
							// entries are appended when the user lookup below returns.
							final AlertDialog dialog = new AlertDialog.Builder(context)
									.setView(linearLayoutMain)
									.setTitle(element.getContentText())
									.show();

							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
									// The chat setting is read again at tap time, and the index
									// mapping depends on it matching the value used when the
									// labels were built.
									if(getApp(context).getCurrentUser(false).getDisable_chat() == null || getApp(context).getCurrentUser(false).getDisable_chat() == 0) {
										if(i == 0) {
											ApplicationHelper.openChat(context, ""+element.getId(), null, null, "", null, null);
										} else {
											Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + valueList.get(i - 1)));
											// FLAG_ACTIVITY_CLEAR_TASK is set on the dial intent
											// before it is started from the fragment's context.
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
											context.startActivity(intent);
										}
									} else {
										Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + valueList.get(i)));
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
										context.startActivity(intent);
									}
									dialog.dismiss();
								}
							});

							// The user record is fetched off the main thread so the dialog stays
							// responsive while the numbers load.
							new Thread(new Runnable() {
								@Override
								public void run() {
									HashMap<String, Object> argsMap = new HashMap<>();
									final List<String> names = new ArrayList<>();
									final List<String> values = new ArrayList<>();
									argsMap.put("userId", element.getId());

									try {
										// resMap.get("user") is read before the code check, so a
										// failed response that still carries a user map does no
										// harm here, and a missing map only fails inside the
										// code-0 branch.
										HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/get", argsMap, Utility.GetApplication(context));
										HashMap<String, Object> userMap = (HashMap<String, Object>) resMap.get("user");

										// For each of the mobile, short and work fields that is
										// non-empty, a label and the raw number are added at
										// matching indexes, in that fixed order.
										if(resMap.get("code").toString().equals("0")) {
											if(userMap.get("mobile") != null && !TextUtils.isEmpty(userMap.get("mobile").toString())) {
												names.add("拨打手机："+userMap.get("mobile"));
												values.add(userMap.get("mobile").toString());
											}

											if(userMap.get("tel_short") != null && !TextUtils.isEmpty(userMap.get("tel_short").toString())) {
												names.add("拨打小号："+userMap.get("tel_short"));
												values.add(userMap.get("tel_short").toString());
											}

											if(userMap.get("tel_work") != null && !TextUtils.isEmpty(userMap.get("tel_work").toString())) {
												names.add("拨打办公电话："+userMap.get("tel_work"));
												values.add(userMap.get("tel_work").toString());
											}
										}

									} catch (Exception e) {
										Utility.DebugError(e);
									} finally {
										// The numbers are added only if the dialog is still open,
										// and the adapter update is posted because it has to run
										// on the main thread.
										if(dialog != null && dialog.isShowing()) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													nameList.addAll(names);
													valueList.addAll(values);
													showAdapter.notifyDataSetChanged();
												}
											});
										}
									}
								}
							}).start();
						}
					} else {
						// Asks for confirmation and then creates a temporary group chat with every
						// user under the pressed department.
						DialogHelper dialogHelper = new DialogHelper(context, "发起该部门群聊");
						dialogHelper.showDialog(new DialogHelper.OnDialogListener() {
							@Override
							public void onClick() {
								String userIds = "";
								int curUserId = getApp(context).getCurrentUser(false).getUser_id();
								// 获取子节点的用户信息
								int dex = elementsData.indexOf(element);
								for (int k = (dex + 1); k < elementsData.size(); k++) {
									ContactsElement ele = elementsData.get(k);
									if (ele.getLevel() > element.getLevel()) {
										if (ele.getType().equals("user")) {
											if (!userIds.equals("")) {
												userIds += ",";
											}
											if (ele.getId() != curUserId) {
												userIds += ele.getId();
											}
										}
									} else {
										break;
									}
								}
								// The current user's id is put first in the comma list, so
								// createTempGroupChat always counts that user as one participant.
								userIds = (curUserId + "," + userIds);
								createTempGroupChat(element.getContentText(), userIds);
							}
						});
					}
				} else if(look == 2) {
					// In contacts mode a long press is ignored only on the level-0 row at position
					// 0, which is the default group that the list loading puts first.
					if (position != 0 || element.getLevel() == 1) {
						outGroupItemLongClikListener(position);
					}
				}
	            // Returning true consumes the long press so the normal click handler does not also
	            // fire.
	            return true;
	        }
	    });
	}

	/**
	 * Asks the server for the online status of the users just shown under a department and moves
	 * online users ahead of offline ones; nothing is sent for an empty list.
	 */
	private void getOnlineStatus(final List<Integer> usersId, final int position) {
		if (usersId.size() > 0) {
			// The department row is kept as an object instead of a position, because rows may move
			// before the response arrives.
			final ContactsElement dep = elements.get(position);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
						reqMap.put("usersId", usersId.toArray());
						HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "user/getOnlineStatus", reqMap, getApp(context));

						if (resMap.get("code").toString().equals("0")) {
							// The status array is read as being parallel to the id array that was
							// sent, so statuses[i] belongs to usersId.get(i).
							final Object[] statuses = (Object[]) resMap.get("status");

							handler.post(new Runnable() {
								@Override
								public void run() {
									int pos = elements.indexOf(dep);
									// The result is dropped if the mode changed, the department
									// row is gone, or it has been collapsed in the meantime.
									if (look != 0 || pos < 0 || !dep.isExpanded()) {
										return;
									}
									List<ContactsElement> onlines = new ArrayList<>();
									List<ContactsElement> unOnlines = new ArrayList<>();
									// Each user is searched for among the rows after the
									// department and classed by status: "0" means offline, any
									// other value means online.
									for (int i = 0; i < usersId.size(); i++) {
										for (int k = pos + 1; k < elements.size(); k++) {
											ContactsElement element = elements.get(k);
											if (element.getType().equals("user") && element.getId() == usersId.get(i)) {
												element.setOnlineStatus(statuses[i].toString());
												if (element.getOnlineStatus().equals("0")) {
													unOnlines.add(element);
												} else {
													onlines.add(element);
												}
												break;
											}
										}
									}
									// 在线人员排在前面，离线人员排在后面
									elements.removeAll(onlines);
									elements.removeAll(unOnlines);
									elements.addAll(pos + 1, onlines);
									int p = pos + 1 + onlines.size();
									elements.addAll(p, unOnlines);
									adapter.notifyDataSetChanged();
								}
							});
						} else {
							Utility.DebugMsg(resMap.get("message").toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	// 部门进行群聊
	private void createTempGroupChat(final String groupName, String userIds) {
		if(userIds.split(",").length < 3) {
			Toast.makeText(context, "至少需要3个参与者", Toast.LENGTH_SHORT).show();
		} else {
			final String finalUserIds = userIds;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, Object> reqMap = new HashMap<String, Object>();
						reqMap.put("type", "user");
						reqMap.put("name", groupName);
						reqMap.put("userIdList", finalUserIds);
						// Runs on a background thread; the name of the pressed department becomes
						// the group name.
						HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/add", reqMap, getApp(context));

						if(resMap.get("code").toString().equals("0")) {
							try{
								// A local Group is built from the response and stored in the
								// current user's groups map under its string id, which is where
								// dealGroupData later lists it among user groups.
								Group group = new Group();
								group.setId(Integer.parseInt(resMap.get("groupId").toString()));
								group.setName(resMap.get("groupName").toString());
								group.setUser_id(getApp(context).getCurrentUser(false).getUser_id());
								group.setType("user");
								// 往群里添加好友
								String[] ids = finalUserIds.split(",");
								int[] toAddUsers = new int[ids.length]; // 需要添加到群的好友的id
								for (int i = 0; i < ids.length; i++) {
									if (!TextUtils.isEmpty(ids[i])) {
										toAddUsers[i] = Integer.parseInt(ids[i]);
									}
								}
								group.setUsers(toAddUsers);
								group.setMembersId(finalUserIds);
								group.setMembersCount(toAddUsers.length);
								getApp(context).getCurrentUser(false).getGroups().put("" + group.getId(), group);
								// openChat and the notice insert run directly on this background
								// thread, not through handler.
								ApplicationHelper.openChat(context, null, group.getType(), ""+group.getId(), group.getName(), null, null);
								// 插入加入群聊的通知消息
								MessageHelper.setMessageStatus(1);
								// Sets the message status before inserting the notice that the
								// listed users were added to the chat.
								MessageHelper.insertNoticeMessage(getApp(context), "您将" + UserHelper.getUserNamesByIds(finalUserIds, context, true, true) + "加入群聊", group.getType(), group.getId(), group.getName(), null);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (resMap.containsKey("message")) {
							// A non-zero code is shown as an alert only when the response carries
							// a message; otherwise nothing is shown.
							final String message = resMap.get("message").toString();
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(context, message);
								}
							});
						}
					} catch(Exception e) {
						Utility.DebugError(e);
						// Both network and parsing failures end here, and the alert is posted to
						// the main thread.
						final String error = e.getMessage();
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(context, "发起部门群聊失败：" + error);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Binds the search box: blank text (after trim) shows the mode selector and the default list,
	 * while any other text hides the selector and filters the current mode.
	 */
	private void initSearchEdit(View view) {
		editSearch = (EditText) view.findViewById(R.id.et_search);
		final ImageView delete = (ImageView) view.findViewById(R.id.delete);
		editSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Runs on every edit, so each keystroke rebuilds elements from scratch.
				if (editSearch.getText().toString().trim().equals("")) {
					delete.setVisibility(View.GONE);
					ll_select.setVisibility(View.VISIBLE);
					search(null);
				} else {
					delete.setVisibility(View.VISIBLE);
					ll_select.setVisibility(View.GONE);
					search(editSearch.getText().toString());
				}
			}
		});

		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which calls search(null) and restores
				// the default list.
				editSearch.setText("");
			}
		});
	}

	/**
	 * An empty key restores the mode's default rows; any other key replaces elements with matches
	 * from the mode's own data source.
	 */
	private void search(String key) {
		if (TextUtils.isEmpty(key)) {
			elements.clear();
			switch (look) {
			case 0:
				// When the organisation is not cached, elements stays empty because that mode
				// shows listView_dep instead.
				if(localUser.getClient_not_cache_org() == 0) {
					for (ContactsElement element2 : orgLists) {
						// Saved rows are marked collapsed first, since rows that were expanded
						// earlier would otherwise be drawn as open with no children under them.
						element2.setExpanded(false);
					}
					elements.addAll(orgLists);
				}
				break;
			case 1:
				elements.clear();
				try {
					// Group and contacts modes rebuild their headers from groupsData and the
					// application caches instead of using a saved list.
					onInitGroup();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
				elements.clear();
				onInitFriend();
				break;
			}

			// Only the empty-key branch tells the adapter the mode; search results are drawn with
			// the mode already set.
			adapter.setLook(look);
			adapter.notifyDataSetChanged();
		} else {
			elements.clear();
			if (look == 0) {
				try {
					if(localUser.getClient_not_cache_org() == 0) {
						onSearchOrgUser(key);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (look == 1) {
				// Group search is a case-sensitive contains on the name across all groupsData, so
				// results appear without their headers.
				for (ContactsElement ele : groupsData) {
					if (ele.getName().contains(key)) {
						elements.add(ele);
					}
				}
			} else if(look == 2) {
				for (ContactsElement ele : friendsData) {
					// Contacts match on name or email; getEmail must not be null for any friend,
					// or the loop throws.
					if (ele.getName().contains(key) || ele.getEmail().contains(key)) {
						elements.add(ele);
					}
				}
			}

			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Searches every user in the org map, not only expanded ones, using the same hidden and
	 * visibility rules as addDep, and adds the matches as flat level-0 rows.
	 */
	private void onSearchOrgUser(String keyword) throws Exception {
		// The lowercased key is matched with indexOf, which is case-sensitive, against the display
		// text, the left, right and bottom info, and the cc and fc fields.
		String key = keyword.toLowerCase();

		for (String userId : users.keySet()) {
			HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId);

			boolean isHidden = false;
			if (hiddenUsers != null) {
				// The loop keeps going after a match; any match marks the user as hidden and skips
				// the user.
				for (Object hiddenUserId : hiddenUsers) {
					if (userId.toString().equals(hiddenUserId.toString())) {
						isHidden = true;
					}
				}
			}
			if (isHidden) {
				continue;
			}

			boolean flag = false;
			// 管理员选项：可查看所有人员
			if (getApp(context).getCurrentUser(false).getLook_all() == 1) {
				flag = true;
			}

			if (!flag) {
				// 可查看的人员
				for (Object canlookUser : canLookUsers) {
					if (canlookUser.toString().equals(userId)) {
						flag = true;
						break;
					}
				}
			}

			if (!flag) {
				// 可查看的部门
				Object[] depIds = (Object[]) user.get("deps");
				for (Object canLookDep : canLookDeps) {
					for(Object userDepId : depIds) {
						if (canLookDep.toString().equals(userDepId.toString())) {
							flag = true;
							break;
						}
					}

					if(flag) {
						break;
					}
				}
			}

			// The parent id 0 and level 0 make each result a flat row; sex and head_id must parse
			// as integers.
			if (flag) {
				String userName = user.get("name").toString();
				int sex = Integer.parseInt(user.get("sex").toString());
				int headId = Integer.parseInt(user.get("head_id").toString());

				ContactsElement userEl = new ContactsElement("user", userName, 0, Integer.parseInt(userId),
						0, false, false, sex, headId);

				if (user.containsKey("left") && user.get("left") != null) {
					userEl.setLeftInfo(user.get("left").toString());
				}

				if (user.containsKey("right") && user.get("right") != null) {
					userEl.setRightInfo(user.get("right").toString());
					String status = user.get("right").toString();
				}

				if (user.containsKey("bottom") && user.get("bottom") != null) {
					userEl.setBottomInfo(user.get("bottom").toString());
				}

				// Matching order is display text and info first, then cc, then fc only when the
				// key has more than one character. Example: key "z" can match through cc but never
				// through fc.
				if (check(userEl, key)) {
					elements.add(userEl);
				} else if (user.containsKey("cc") && user.get("cc").toString().indexOf(key) > -1) {
					elements.add(userEl);
				} else if (key.length() > 1 && user.containsKey("fc") && user.get("fc").toString().indexOf(key) > -1) {
					elements.add(userEl);
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * Fills depLists with the departments whose parent_id is "0" for the non-cached view; the
	 * other departments are only reached from ContactActivity.
	 */
	private void onInitDeps() {
		 if(context != null) {
			 try {
				 deps = (HashMap<String, Object>) getApp(context).getOrg().get("deps");
				 // users is set here as well, because dealGroupData counts group members against
				 // it.
				 users = (HashMap<String, Object>) getApp(context).getOrg().get("users");

				 depLists.clear();

				 for(String depId : deps.keySet()) {
					 HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(depId);
					 int id = Integer.parseInt(dep.get("id").toString());
					 String name = dep.get("name").toString();
					 String code = dep.get("code").toString();

					 if(dep.get("parent_id").toString().equals("0")) {
						 ContactBean contactBean = new ContactBean(id, name, code, "dep");
						 depLists.add(contactBean);
					 }
				 }

				 // Posted instead of called directly so the adapter update always runs on the main
				 // thread.
				 handler.post(new Runnable() {
					 @Override
					 public void run() {
						 dep_adapter.notifyDataSetChanged();
					 }
				 });
			 } catch (Exception e) {
				 e.printStackTrace();
			 }
		 }
	}

	/**
	 * Rebuilds the tree: it works out which departments and users may be seen, fills elementsData,
	 * puts the top-level rows in elements, and re-expands the departments that were open before.
	 */
	private void onInitOrg() throws Exception {
		// Expanded ids are recorded before elements is cleared below, and addDep and the fallback
		// block read them to restore expansion.
		expands.clear();
		for (ContactsElement el : elements) {
			if (el.isExpanded()) {
				expands.add(el.getId());
			}
		}
		if (context != null) {
			deps = (HashMap<String, Object>) getApp(context).getOrg().get("deps");
			users = (HashMap<String, Object>) getApp(context).getOrg().get("users");
			hiddenUsers = (Object[]) getApp(context).getOrg().get("hiddenUsers");

			if(getApp(context).getOrg().containsKey("friends")) {
				// friends keeps its old value when the org map has no "friends" entry.
				friends = (HashMap<String, Object>) getApp(context).getOrg().get("friends");
			}

			elements.clear();
			elementsData.clear();
			// curSubList is renewed on each rebuild so getCurDepSub starts from an empty list.
			curSubList = new ArrayList();
			canLookDeps = new ArrayList();
			canLookUsers = new ArrayList();

			// The current user's own record, keyed by the string form of the user id; a missing
			// record or a missing "deps" entry leaves the user with no own departments.
			HashMap<String, Object> self = (HashMap<String, Object>) users
					.get(getApp(context).getCurrentUser(false).getUser_id().toString());
			Object[] selftDepIds = new Object[0];
			if (self != null && self.containsKey("deps")) {
				selftDepIds = (Object[]) self.get("deps");
			}
			ArrayList selftDeps = new ArrayList();
			for (Object selfDepId : selftDepIds) {
				selftDeps.add(selfDepId);
			}

			boolean canLook = false;
			// With look_all the visibility lists stay empty, because addDep and the search check
			// the flag before consulting them.
			if (getApp(context).getCurrentUser(false).getLook_all() == 1) {
				canLook = true;
				Utility.DebugMsg("--------查看全部---------");
			} else {

				// 本局的处室
				if (getApp(context).getCurrentUser(false).getLook_self_bureau() == 1) {
					ArrayList bureauDeps = getBureauDeps(selftDepIds);
					canLookDeps.addAll(bureauDeps);
					// 递归获取subdeps
					ArrayList subdepIds = getCurDepSub(bureauDeps.toArray());
					canLookDeps.addAll(subdepIds);
				}
				// 本人部门
				if (getApp(context).getCurrentUser(false).getLook_self_dep() == 1) {
					canLookDeps.addAll(selftDeps);
					// 递归获取subdeps
					ArrayList subdepIds = getCurDepSub(selftDepIds);
					canLookDeps.addAll(subdepIds);
				}
				// 下属
				if (getApp(context).getCurrentUser(false).getLook_under() == 1) {
					// Ids from getUnder are treated as department ids and go into canLookDeps.
					int[] underDepIds = getApp(context).getCurrentUser(false).getUnder();
					ArrayList underDeps = new ArrayList();
					for (int underDepId : underDepIds) {
						underDeps.add(underDepId);
					}
					canLookDeps.addAll(underDeps);
				}
				// 领导
				if (getApp(context).getCurrentUser(false).getLook_leader() == 1) {
					// Ids from getLeader are treated as user ids, so leaders are visible without
					// their departments.
					int[] leaderIds = getApp(context).getCurrentUser(false).getLeader();
					ArrayList leaders = new ArrayList();
					for (int leaderId : leaderIds) {
						leaders.add(leaderId);
					}
					canLookUsers.addAll(leaders);
				}
			}

			// Walks the tree from the root id "0" at level 0; a department is only walked when it
			// is visible itself, so a hidden parent also cuts off its visible children.
			addDep(deps, users, "0", 0);
			// Fallback for a user limited to their own departments whose parents are hidden: fewer
			// top rows than own departments means some were not reached from the root.
			if (elements.size() < selftDepIds.length
					&& getApp(context).getCurrentUser(false).getLook_all() == 0
					&& getApp(context).getCurrentUser(false).getLook_self_bureau() == 0
					&& getApp(context).getCurrentUser(false).getLook_self_dep() == 1) {
				ArrayList addedParentIds = new ArrayList();
				for (Object selfDepId : selftDepIds) {
					HashMap<String, Object> selfDep = (HashMap<String, Object>) deps.get(selfDepId.toString());
					Object parentDepId = selfDep.get("parent_id");
					// Own departments directly under the root are skipped here because the root
					// walk has already added them.
					if (parentDepId.toString().equals("0")) {
						continue;
					}

					// An own department whose parent is also one of the user's departments is
					// skipped, since it is reached under that parent.
					boolean isHaveParentChild = false;
					for (Object sid : selftDepIds) {
						if (sid.toString().equals(parentDepId.toString())) {
							isHaveParentChild = true;
							break;
						}
					}
					if (!isHaveParentChild) {
						String name = selfDep.get("name").toString();

						Object[] subDeps = (Object[]) selfDep.get("subDeps");
						Object[] users = (Object[]) selfDep.get("users");

						boolean hasChild = false;
						// A department counts as having children when it has any sub-department or
						// any user, whether or not those are visible.
						if (subDeps.length > 0 || users.length > 0) {
							hasChild = true;
						}

						boolean expanded = false;
						for (Integer exId : expands) {
							if (exId == Integer.parseInt(selfDepId.toString())) {
								expanded = true;
								break;
							}
						}
						
						// addDep from the parent registers the parent's visible children and their
						// subtrees in elementsData so expanding the own department can find them;
						// addedParentIds keeps siblings with the same parent from adding those
						// rows twice.
						if (!addedParentIds.contains(parentDepId.toString())) {
							addedParentIds.add(parentDepId.toString());
							addDep(deps, this.users, "" + parentDepId, 0);
						}
						// The own department is shown at level 0 with parent id 0, which places it
						// at the top of the list even though its real parent is not shown.
						ContactsElement depEl = new ContactsElement("dep", name, 0, Integer.parseInt(selfDepId.toString()), 0,
								hasChild, expanded, 0, 0);
						elements.add(depEl);
					}
				}
			}

			// Re-expands the saved departments; the loop checks each newly inserted row too, so an
			// expanded child under an expanded parent is opened in the same pass.
			for (int i = 0; i < elements.size(); i++) {
				ContactsElement el = elements.get(i);
				if (el.getType().equals("dep") && el.isExpanded()) {
					int j = 1;
					for (ContactsElement e : elementsData) {
						if (e.getParendId() == el.getId()) {
							e.setExpanded(false);
							elements.add(i + j, e);
							j++;
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the four headers, whose ids 1 to 4 match the group_id values dealGroupData gives to
	 * role, department, user and temporary groups; groupsData is rebuilt only when it is empty.
	 */
	private void onInitGroup() throws Exception {
		elements.clear();
		elements.add(new ContactsElement(1,"系统群组", 0));
		elements.add(new ContactsElement(2,"部门群组", 0));
		elements.add(new ContactsElement(3, "用户群组", 0));
		elements.add(new ContactsElement(4,"临时讨论组", 0));

		if(groupsData.size() == 0) {
			dealGroupData();
		}
	}

	/**
	 * Uses the application caches for contact groups and contacts, and starts a server fetch when
	 * a cache is empty; fetched data arrives later through the posted handlers.
	 */
	private void onInitFriend() {
		if(getApp(context).contactsGroups.size() < 1) {
			Utility.DebugMsg("获取外部联系人分组");
			onOutGroupService("列表", null, null, null);
		} else {
			elements.addAll(getApp(context).contactsGroups);
			// Collapse flags are reset because the cached objects are shared and keep the state
			// from their last display.
			for (ContactsElement e : elements) {
				e.setExpanded(false);
			}
		}

		// friendsData is loaded only when it is empty, so a later change reaches it only through
		// onActivityResult, the receiver or a refresh.
		if(friendsData.size() <= 0) {
			if(getApp(context).contactsUsers.size() < 1) {
				Utility.DebugMsg("获取当前用户的所有外部联系人");
				onContactsPersonService("人员列表", null, 0, null);
			} else {
				friendsData.addAll(getApp(context).contactsUsers);
			}
		}
	}

	/**
	 * Appends all group rows to groupsData, so callers clear it first to avoid duplicates; member
	 * counts rely on this.users having been filled.
	 */
	private void dealGroupData() throws Exception {
		Local_user currentUser = getApp(context).getCurrentUser(false);

		// 系统群组
		String type = "系统群组";
		// Every role becomes a level-1 row under header 1, with its count of members that exist in
		// the org's users map.
		HashMap<String, Object> roles = (HashMap<String, Object>)getApp(context).getOrg().get("roles");
		for(String roleId : roles.keySet()) {
			HashMap<String, Object> role = (HashMap<String, Object>)roles.get(roleId);
			Object[] userIds = (Object[])role.get("users");

			int count = 0;
			for(Object userId : userIds) {
				if(this.users.containsKey("" + userId.toString())) {
					count ++;
				}
			}

			String roleType = role.get("type") == null ? null : role.get("type").toString();
			String des = role.get("description") == null ? null : role.get("description").toString();
			// A missing head_id becomes 0, which onUpdateHeadPhoto treats as having no photo.
			int headId = role.get("head_id") == null ? 0 : Integer.parseInt(role.get("head_id").toString());

			int allow_apply_join = role.get("allow_apply_join") == null ? 0 : Integer.parseInt(role.get("allow_apply_join").toString());

			String roleName = role.get("name").toString();
			ContactsElement ele = new ContactsElement(Integer.parseInt(roleId), roleName, 1, type, "role", 1, count, false, headId, allow_apply_join, des);
			// The role named "所有人" is left out of the list.
			if(!roleName.equals("所有人")) {
				groupsData.add(ele);
			}
		}

		// 部门群组
		type = "部门群组";
		HashMap<String, Object> users = (HashMap<String, Object>)getApp(context).getOrg().get("users");
		HashMap<String, Object> deps = (HashMap<String, Object>)getApp(context).getOrg().get("deps");
		// Each department the current user belongs to becomes a row under header 2; other
		// departments are left out.
		for(String depId : deps.keySet()) {
			HashMap<String, Object> dep = (HashMap<String, Object>)deps.get(depId);
			boolean isMyDep = false;
			Object[] userIds = (Object[])dep.get("users");
			int count = 0;
			for(Object userId : userIds) {
				if(users.containsKey("" + userId.toString())) {
					count ++;
				}

				// Every user id in the department's list must parse as an integer.
				if(Integer.parseInt(userId.toString()) == currentUser.getUser_id()) {
					isMyDep = true;
				}
			}

			if(isMyDep) {
				ContactsElement ele = new ContactsElement(Integer.parseInt(depId), dep.get("name").toString(), 1, type, "dep", 2, count, false, 0, 0, null);
				groupsData.add(ele);
			}
		}

		// 用户群组
		type = "用户群组";
		HashMap<String, Group> groups = currentUser.getGroups();
		for(Group group : groups.values()) {
			// A group without a type is only logged, not listed.
			if(TextUtils.isEmpty(group.getType())) {
				Utility.DebugMsg("无效群组："+group.getName());
			} else {
				boolean isMine = false;
				if(group.getUser_id() == currentUser.getUser_id()) {
					isMine = true;
				}
				// The stored member count is used when positive; otherwise the length of the users
				// array is used, which must not be null.
				int number = 0;
				if(group.getMembersCount() > 0) {
					number = group.getMembersCount();
				} else {
					number = group.getUsers().length;
				}

				ContactsElement ele = new ContactsElement(group.getId(), group.getName(), 1, type, group.getType(), 3, number, isMine, 0, 0, null);
				groupsData.add(ele);
			}
		}

		// 讨论组
		type = "临时讨论组";
		// Temporary groups come from records stored on the device; a null number is shown as 1
		// member.
		List<Group_record> groupLists = new GroupUtil(context).getGroupDatas();
		if(groupLists != null && groupLists.size() > 0) {
			for(Group_record gr : groupLists) {
				boolean isMine = gr.getCreate_id().intValue() == currentUser.getUser_id().intValue();
				int number = 1;
				if(gr.getNumber() != null) {
					number = gr.getNumber();
				}

				ContactsElement ele = new ContactsElement(gr.getGroup_id(), gr.getName(), 1, type, gr.getType(), 4, number, isMine, 0, 0, null);
				groupsData.add(ele);
			}
		}
	}

	/**
	 * Walks depth-first from parentId: each visible department with that parent is added, then its
	 * visible users one level deeper, then the walk recurses into it. Every level rescans all
	 * departments, so cost grows with the department count times the visited departments.
	 */
	private void addDep(HashMap<String, Object> deps, HashMap<String, Object> users, String parentId, int level) throws Exception {
		/*
		 * 递归添加部门
		 */
		for (String depId : deps.keySet()) {
			boolean canLook = false;
			// 管理员选项：可查看所有部门
			if (getApp(context).getCurrentUser(false).getLook_all() == 1) {
				canLook = true;
			}
			if (!canLook) {
				// 可查看的部门
				for (Object canLookDep : canLookDeps) {
					if (canLookDep.toString().equals(depId)) {
						canLook = true;
						break;
					}
				}
			}
			if (!canLook) {
				continue;
			}
			HashMap<String, Object> dep = (HashMap<String, Object>) deps.get(depId);

			// parent_id is compared as a string, so ids must use the same text form as the map
			// keys.
			if (dep.get("parent_id").toString().equals(parentId)) {
				String name = dep.get("name").toString();
				dep.get("code");

				Object[] subDeps = (Object[]) dep.get("subDeps");
				Object[] depUsers = (Object[]) dep.get("users");

				boolean hasChild = false;
				if (subDeps.length > 0 || depUsers.length > 0) {
					hasChild = true;
				}

				boolean expanded = false;
				for (Integer exId : expands) {
					// The Integer from expands is compared with an int, so it is unboxed and the
					// values are compared, not references.
					if (exId == Integer.parseInt(depId)) {
						expanded = true;
						break;
					}
				}

				// Department rows carry the integer parent id so expansion can find them by
				// getParendId.
				ContactsElement depEl = new ContactsElement("dep", name, level, Integer.parseInt(depId),
						Integer.parseInt(parentId), hasChild, expanded, 0, 0);
				elementsData.add(depEl);
				// Only root departments go straight onto the screen; everything else waits in
				// elementsData until its parent is expanded.
				if (parentId.equals("0")) {
					elements.add(depEl);
				}

				// 添加用户
				for (Object userId : depUsers) {
					boolean isHidden = false;
					if (hiddenUsers != null) {
						for (Object hiddenUserId : hiddenUsers) {
							if (userId.toString().equals(hiddenUserId.toString())) {
								isHidden = true;
							}
						}
					}
					if (isHidden) {
						continue;
					}

					// A user is visible under look_all, when listed in canLookUsers, or when this
					// department is in canLookDeps.
					boolean lookFlag = false;
					// 管理员选项：可查看所有人员
					if (getApp(context).getCurrentUser(false).getLook_all() == 1) {
						lookFlag = true;
					}
					if (!lookFlag) {
						// 可查看的人员
						for (Object canlookUser : canLookUsers) {
							if (canlookUser.toString().equals(userId.toString())) {
								lookFlag = true;
								break;
							}
						}
					}
					if (!lookFlag) {
						// 可查看的部门
						for (Object canLookDep : canLookDeps) {
							if (canLookDep.toString().equals(depId)) {
								lookFlag = true;
								break;
							}
						}
					}
					if (lookFlag) {
						HashMap<String, Object> user = (HashMap<String, Object>) users.get(userId.toString());
						// Ids listed under a department but missing from the users map are
						// skipped.
						if (user != null) {
							String userName = user.get("name").toString();
							int sex = Integer.parseInt(user.get("sex").toString());
							int headId = Integer.parseInt(user.get("head_id").toString());

							ContactsElement userEl = new ContactsElement("user", userName, level+1, Integer.parseInt(userId.toString()),
									Integer.parseInt(depId), false, false, sex, headId);

							if (user.containsKey("left") && user.get("left") != null) {
								userEl.setLeftInfo(user.get("left").toString());
							}
							if (user.containsKey("right") && user.get("right") != null) {
								userEl.setRightInfo(user.get("right").toString());
							}
							if (user.containsKey("bottom") && user.get("bottom") != null) {
								userEl.setBottomInfo(user.get("bottom").toString());
							}

							elementsData.add(userEl);
						}
					}

				}

				// Recursion passes level+1, so users of a department sit at the same level as its
				// sub-departments.
				addDep(deps, users, depId, level+1);
			}
		}
	}

	/**
	 * For each own department, climbs parent by parent up to the root and collects each ancestor
	 * plus that ancestor's sub-departments, except the starting department. Example: 30 under 20
	 * under 10, with 20 holding [30,31] and 10 holding [20,21], gives [20,31,10,20,21].
	 */
	private ArrayList getBureauDeps(Object[] selftDepIds) throws Exception {
		ArrayList result = new ArrayList();
		for (Object selfDepId : selftDepIds) {
			HashMap<String, Object> selfDep = (HashMap<String, Object>) deps.get(selfDepId.toString());
			Object parentDepId = selfDep.get("parent_id");

			// Duplicates can appear, as 20 does in the example, because only the starting id is
			// excluded at every step; callers only test membership.
			while (!parentDepId.toString().equals("0")) {
				HashMap<String, Object> parentDep = (HashMap<String, Object>) deps.get(parentDepId.toString());
				result.add(parentDepId);

				Object[] tempDepIds = (Object[]) parentDep.get("subDeps");
				for (Object tempDepId : tempDepIds) {
					if (!tempDepId.toString().equals(selfDepId.toString())) {
						result.add(tempDepId);
					}
				}

				HashMap<String, Object> selfDep2 = (HashMap<String, Object>) deps.get(parentDepId.toString());
				parentDepId = selfDep2.get("parent_id");
			}
		}
		return result;
	}

	/**
	 * Recursively appends every descendant id of the given departments to curSubList and returns
	 * that same list object; a failure is printed and the ids collected up to then are returned.
	 */
	private ArrayList getCurDepSub(Object[] selftDepIds) {
		try {
			for (Object selfDepId : selftDepIds) {
				HashMap<String, Object> selfDep = (HashMap<String, Object>) deps.get(selfDepId.toString());
				Object[] subDeps = (Object[]) selfDep.get("subDeps");
				for (Object depId : subDeps) {
					curSubList.add(depId);
				}
				if (subDeps.length > 0) {
					getCurDepSub(subDeps);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return curSubList;
	}

	/**
	 * True when the key occurs in the display text or in the left, right or bottom info, checked
	 * in that order; empty fields are skipped.
	 */
	private boolean check(ContactsElement userEl, String key) {
		// 姓名及左、右、下方信息
		boolean isHave = false;
		if(!TextUtils.isEmpty(userEl.getContentText()) && userEl.getContentText().indexOf(key) > -1) {
			isHave = true;
		} else if(!TextUtils.isEmpty(userEl.getLeftInfo()) && userEl.getLeftInfo().indexOf(key) > -1) {
			isHave = true;
		} else if(!TextUtils.isEmpty(userEl.getRightInfo()) && userEl.getRightInfo().indexOf(key) > -1) {
			isHave = true;
		} else if(!TextUtils.isEmpty(userEl.getBottomInfo()) && userEl.getBottomInfo().indexOf(key) > -1) {
			isHave = true;
		}

		return isHave;
	}

	/**
	 * Shows the loading dialog and syncs the organisation on a background thread; state 0 rebuilds
	 * the tree, state 1 shows an alert, and any other state shows a toast.
	 */
	private void syncOrgInfo() {
		if (handler == null) {
			handler = new Handler();
		}
		showLoadingDialog();
		Utility.DebugMsg("准备同步组织结构...");
		new Thread(new Runnable() {
			CommonResult result = null;
			@Override
			public void run() {
				try {
					result = ServerHelper.syncOrgInfo(getApp(context), context, true);

					if(result.stateCode == 0) {
						Utility.DebugMsg("刷新组织结构成功");
						handler.post(new Runnable() {
							@Override
							public void run() {
								onOrgStructChange();
							}
						});
					} else if(result.stateCode == 1){
						Utility.DebugMsg("刷新组织结构失败");
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(context, result.message);
							}
						});
					} else {
						// This toast is called from the worker thread directly, not through
						// handler.
						ApplicationHelper.toastShort(context, result.message);
					}

				} catch(Exception ex) {
					ex.printStackTrace();
				} finally {
					// The dialog is dismissed in finally, so it closes after a success, a failure
					// or an exception.
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
						}
					});
				}
			}
		}).start();
	}

	// 组织结构发生了变化，更新内部的组织结构表
	public void onOrgStructChange() {
		if (elements != null && elementsData != null && adapter != null && look == 0) {
			try {
				if(localUser.getClient_not_cache_org() == 0) {
					onInitOrg();
					orgLists.clear();
					for(ContactsElement ele : elements) {
						if(ele.getType().equals("dep")) {
							orgLists.add(ele);
						}
					}
				} else {
					onInitDeps();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Edit or delete menu for contacts mode: level 0 rows are contact groups and level 1 rows are
	 * contacts.
	 */
	private void outGroupItemLongClikListener(final int position) {
		final ContactsElement element = elements.get(position);
		String[] items = {"修改", "删除"};
		final DialogHelper dialog = new DialogHelper(context);
		dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
			@Override
			public void onClick(int i) {
				switch (i) {
					case 0:
						// Group names are edited in place through createGroup; contacts are edited
						// in MailContactsActivity, whose result with code 1003 reloads the lists.
						if(element.getLevel() == 0) {
							createGroup("修改", "" + element.getId());
						} else {
							Intent intent = new Intent(context, MailContactsActivity.class);
							intent.putExtra("type", "修改");
							intent.putExtra("update", element);
							startActivityForResult(intent, 1003);
						}
						break;
					case 1:
						if(element.getLevel() == 0) {
							try {
								// A group may be deleted only when no contact in friendsData has
								// its id as group_id.
								boolean isHave = false;
								for(int j = 0; j < friendsData.size(); j++) {
									ContactsElement oge = friendsData.get(j);
									if (element.getId() == oge.getGroup_id()) {
										isHave = true;
										break;
									}
								}

								if(isHave) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											ApplicationHelper.Alert(context, "该组内还有人员,请先删除组内人员后才能删除该分组");
										}
									});
								} else {
									// After a successful delete the row at the position captured
									// at long-press time is removed and the group is dropped from
									// the application cache.
									onOutGroupService("删除", "" + element.getId(), null, new Runnable() {
										@Override
										public void run() {
											try {
												elements.remove(position);
												adapter.notifyDataSetChanged();

												for(ContactsElement ele : getApp(context).contactsGroups) {
													if(ele.getId() == element.getId()) {
														getApp(context).contactsGroups.remove(ele);
														break;
													}
												}
											} catch(Exception e) {
												e.printStackTrace();
											}
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							String content = "确定要删除联系人: "+element.getName()+" 吗?";
							DialogHelper dialog = new DialogHelper(context, content);
							dialog.showDelDialog(new DialogHelper.OnDialogListener() {
								@Override
								public void onClick() {
									// A contact delete removes the captured row, the matching
									// friendsData entry, and then replaces the application cache
									// with friendsData.
									onContactsPersonService("人员删除", ""+element.getId(), position, new Runnable() {
										@Override
										public void run() {
											try {
												elements.remove(position);
												adapter.notifyDataSetChanged();

												for(int k = 0; k < friendsData.size(); k++) {
													ContactsElement ele = friendsData.get(k);
													if(ele.getId() == element.getId()) {
														friendsData.remove(k);
														break;
													}
												}

												getApp(context).contactsUsers.clear();
												getApp(context).contactsUsers.addAll(friendsData);
											} catch(Exception e) {
												e.printStackTrace();
											}
										}
									});
								}
							});
						}

						break;
				}
			}
		});
	}

	/**
	 * Contacts-mode tap: level 0 groups expand or collapse like the other modes, and level 1
	 * contacts open the detail screen with request code 1003.
	 */
	private void outClick(ContactsElement oge, int position) throws Exception{
		if(oge.getLevel() == 0) {
			if(!oge.isExpanded()) {
				boolean isHaveChildren = false;
				for(ContactsElement el : friendsData) {
					if(oge.getId() == el.getGroup_id()) {
						isHaveChildren = true;
						break;
					}
				}

				// An empty group shows a toast and nothing changes.
				if(!isHaveChildren) {
					Toast.makeText(context, "该分组还没有添加成员!", Toast.LENGTH_SHORT)
							.show();
					return;
				}

				oge.setExpanded(true);
				int i = 1;
				for(ContactsElement ele : friendsData) {
					if(ele.getGroup_id() == oge.getId()) {
						elements.add(position+i, ele);
						i++;
					}
				}
				adapter.notifyDataSetChanged();
			} else {
				oge.setExpanded(false);
				ArrayList<ContactsElement> elementsToDel = new ArrayList<ContactsElement>();
				for (int i = position + 1; i < elements.size(); i++) {
					if (oge.getLevel() < elements.get(i).getLevel()) {
						elementsToDel.add(elements.get(i));
					} else {
						break;
					}
				}
				elements.removeAll(elementsToDel);
				adapter.notifyDataSetChanged();
			}
		} else {
			Intent intent = new Intent(context, OutContractsDetailActivity.class);
			intent.putExtra("data", oge);
			intent.putExtra("position", position);
			startActivityForResult(intent, 1003);
		}
	}

	/**
	 * Asks for a group name and passes it to onOutGroupService; type chooses the hint, title and
	 * icon, and an empty name only shows a toast.
	 */
	private void createGroup(final String type, final String id) {
		final EditText et = new EditText(context);
		et.setBackgroundResource(R.drawable.edit_white_border);
		if (type.equals("新建")) {
			et.setHint("请输入分组名称");
		} else if (type.equals("修改")) {
			et.setHint("请输入要修改的分组名称");
		}
		String title = "新建联系人分组";
		int iconId = android.R.drawable.ic_input_add;
		if (type.equals("修改")) {
			title = "修改联系人分组名称";
			iconId = android.R.drawable.ic_dialog_info;
		}

		LinearLayout ll = new LinearLayout(context);
		ll.setPadding(20, 30, 20, 30);
		ll.addView(et, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		new AlertDialog.Builder(context)
				.setTitle(title)
				.setIcon(iconId)
				.setView(ll)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
												int i) {
								String name = et.getText().toString();
								if (!TextUtils.isEmpty(name)) {
									onOutGroupService(type, id, name, null);
								} else {
									Toast.makeText(context, "名称不能为空",
											Toast.LENGTH_SHORT).show();
								}
							}
						}).setNegativeButton("取消", null).show();
	}

	/**
	 * Runs one contact-group call on a background thread, with type choosing the service: "新建",
	 * "删除", "修改" or "列表". Only "列表" shows the loading dialog, but the finally block always posts
	 * hideLoadingDialog, which does nothing when no dialog is showing.
	 */
	private void onOutGroupService(final String type, final String id, final String name, final Runnable runnable) {
		if(type.equals("列表")) {
			showLoadingDialog();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> map = ServerHelper.createArgsMap(getApp(context), true);
				try {
					HashMap<String, Object> reqMap = map;
					String serviceName = "";
					if(type.equals("新建")) {
						serviceName = "addGroup";
						reqMap.put("name", name);
					} else if(type.equals("删除")) {
						serviceName = "deleteGroup";
						reqMap.put("id", id);
					} else if(type.equals("修改")) {
						serviceName = "updateGroup";
						reqMap.put("id", id);
						reqMap.put("name", name);
					} else if(type.equals("列表")) {
						serviceName = "getListGroup";
					}
					// An unmatched type leaves the service name empty and sends the request
					// anyway.
					HashMap<String, Object> resMap = ServerHelper.RequestService("contacts", serviceName, reqMap, getApp(context));

					// Any code other than "0" shows the server's message, or a default text when
					// the message is absent or empty.
					if (!resMap.get("code").toString().equals("0")) {
						String message = "保存失败";
						if (resMap.containsKey("message")
								&& !resMap.get("message").toString().equals("")) {
							message = resMap.get("message").toString();
						}
						final String finalMessage = message;
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(context, finalMessage);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								try{
									if(type.equals("删除")) {
										Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT)
												.show();
										// Only the delete path runs the callback, so callers must
										// pass a non-null runnable for "删除".
										runnable.run();
									} else if(type.equals("新建")) {
										// A new group is added both to the screen and to the
										// application cache as separate ContactsElement objects
										// with the id returned by the server.
										int group_id = Integer.parseInt(resMap.get("id").toString());
										elements.add(new ContactsElement(group_id, name, 0));
										adapter.notifyDataSetChanged();

										getApp(context).contactsGroups.add(new ContactsElement(group_id, name, 0));

										Toast.makeText(context, "新建成功", Toast.LENGTH_SHORT)
												.show();
									} else if(type.equals("修改")) {
										Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();

										for(ContactsElement ele: elements) {
											if(id.equals(""+ele.getId())) {
												ele.setName(name); break;
											}
										}
										adapter.notifyDataSetChanged();
									} else if(type.equals("列表")) { // 获取分组列表
										// The rows are converted into ContactsElement objects by a
										// Gson round trip, and a "我的好友" row with id 0 is put in
										// front; the cache is then replaced with the whole
										// displayed list.
										Object[] rowsMap = (Object[])resMap.get("rows");
										Gson gson = Utility.CreateGson();
										String rowsStr = gson.toJson(rowsMap);
										ArrayList<ContactsElement> dataList = gson.fromJson(rowsStr, new TypeToken<ArrayList<ContactsElement>>(){}.getType());

										elements.clear();

										elements.add(new ContactsElement(0, "我的好友", 0));

										if(dataList != null) {
											elements.addAll(dataList);
										}

										adapter.notifyDataSetChanged();

										getApp(context).contactsGroups.clear();
										getApp(context).contactsGroups.addAll(elements);

									}

								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					// Failures are reported with a toast only for create, delete and update; a
					// failed list load is just logged.
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(type.equals("删除")) {
								Toast.makeText(context, "删除失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
							} else if(type.equals("新建")) {
								Toast.makeText(context, "新建失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
							} else if(type.equals("修改")) {
								Toast.makeText(context, "修改失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} finally {
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Contact calls: "人员删除" deletes one contact and then runs the callback, and "人员列表" reloads all
	 * contacts, or one group's when id is not empty; no loading dialog is used.
	 */
	private void onContactsPersonService(final String type, final String id, final int position, final Runnable runnable) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> map = ServerHelper.createArgsMap(getApp(context), true);
				try {
					HashMap<String, Object> reqMap = map;
					String serviceName = "";
					if(type.equals("人员删除")) {
						serviceName = "delete";
						reqMap.put("id", id);
					} else if(type.equals("人员列表")) {
						serviceName = "getList";
						if(!TextUtils.isEmpty(id)) {
							reqMap.put("group_id", id);
						}
					}
					HashMap<String, Object> resMap = ServerHelper.RequestService("contacts", serviceName, reqMap, getApp(context));

					if (!resMap.get("code").toString().equals("0")) {
						String message = "保存失败";
						if (resMap.containsKey("message")
								&& !resMap.get("message").toString().equals("")) {
							message = resMap.get("message").toString();
						}
						final String finalMessage = message;
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(context, finalMessage);
							}
						});
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								try{
									if(type.equals("人员删除")) {
										Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT)
												.show();
										runnable.run();
									} else if(type.equals("人员列表")) {
										Object[] rowsMap = (Object[])resMap.get("rows");
										Gson gson = Utility.CreateGson();
										String rowsStr = gson.toJson(rowsMap);
										ArrayList<ContactsElement> dataList = gson.fromJson(rowsStr, new TypeToken<ArrayList<ContactsElement>>(){}.getType());

										friendsData.clear();
										if(dataList != null) {
											for(ContactsElement element : dataList) {
												// Every fetched contact is given level 1 so it nests
												// under the level-0 group rows and collapses with
												// them.
												element.setLevel(1);
											}
											friendsData.addAll(dataList);

											// The application cache is replaced only when parsing
											// gave a list, so a null result empties friendsData
											// but keeps the cache.
											getApp(context).contactsUsers.clear();
											getApp(context).contactsUsers.addAll(dataList);
										}
									}
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if(type.equals("人员删除")) {
								Toast.makeText(context, "人员删除失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Routes the three toggle buttons to their handlers by view id.
	 */
	public void onViewClick(View v) {
		if (v.getId() == R.id.tb_org) {
			onOrgButtonClick(v);
		} else if(v.getId() == R.id.tb_group) {
			onGroupButtonClick(v);
		} else if(v.getId() == R.id.tb_friend) {
			onFriendButtonClick(v);
		}
	}

	public void onOrgButtonClick(View v) {
		// isChanged is true only when another tab was checked, so tapping the active tab just
		// re-checks it and reloads nothing.
		boolean isChanged = false;
		if (tb_group.isChecked() || tb_friend.isChecked()) {
			isChanged = true;
		}

		tb_org.setChecked(true);
		tb_group.setChecked(false);
		tb_friend.setChecked(false);

		look = 0;

		if (isChanged) {
			onSelect();
			editSearch.setHint("搜索人员");

			// In non-cached mode only the list visibility is switched; listView_dep keeps its
			// data.
			if(localUser.getClient_not_cache_org() == 0) {
				elements.clear();
				for (ContactsElement e : orgLists) {
					e.setExpanded(false);
				}
				elements.addAll(orgLists);

				adapter.setLook(0);
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.VISIBLE);
				listView_dep.setVisibility(View.GONE);
			} else {
				listView.setVisibility(View.GONE);
				listView_dep.setVisibility(View.VISIBLE);
			}
		}
	}

	public void onGroupButtonClick(View v) {
		boolean isChanged = false;
		if (tb_org.isChecked() || tb_friend.isChecked()) {
			isChanged = true;
		}
		tb_org.setChecked(false);
		tb_group.setChecked(true);
		tb_friend.setChecked(false);

		look = 1;

		if (isChanged) {
			onSelect();

			editSearch.setHint("搜索群组");
			// onInitGroup rebuilds groupsData only when it is empty; the onSelect call just above
			// has already posted a rebuild of it.
			elements.clear();
			try {
				onInitGroup();
			} catch (Exception e) {
				e.printStackTrace();
			}

			adapter.setLook(1);
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
			listView_dep.setVisibility(View.GONE);
		}
	}

	public void onFriendButtonClick(View v) {
		boolean isChanged = false;
		if (tb_org.isChecked() || tb_group.isChecked()) {
			isChanged = true;
		}
		tb_org.setChecked(false);
		tb_group.setChecked(false);
		tb_friend.setChecked(true);

		look = 2;

		if(isChanged) {
			onSelect();
			editSearch.setHint("搜索好友");

			// Contacts data may still be loading from the server when this returns; the posted
			// handlers fill the list later.
			elements.clear();
			onInitFriend();

			adapter.setLook(2);
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
			listView_dep.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the host's "more" menu for the current mode as maps with optional "img", "text" and
	 * "onClick" entries, sets the title, then posts a rebuild of the group data.
	 */
	@Override
	public void onSelect() {
		Local_user currentUser = getApp(context).getCurrentUser(false);
		Integer disable_chat = currentUser.getDisable_chat();
		Integer disable_msg_center = currentUser.getDisable_msg_center();
		// create more menu
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		if (look == 0) {
			// The add-friend entry needs allow_add_friend to be exactly 1; a null value hides it.
			if(currentUser.getAllow_add_friend() != null && currentUser.getAllow_add_friend() == 1) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("img",R.drawable.icon_add);
				map.put("text", "添加好友");
				map.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(context, FindUserActivity.class));
					}
				});
				moreMenuList.add(map);
			}

			Map<String, Object> refreshMap = new HashMap<String, Object>();
			refreshMap.put("text", "刷新");
			refreshMap.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					syncOrgInfo();
				}
			});
			moreMenuList.add(refreshMap);
		} else if (look == 1) {
			Map<String, Object> refreshMap = new HashMap<String, Object>();
			refreshMap.put("text", "刷新");
			refreshMap.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Refreshing groups clears groupsData so onInitGroup rebuilds it from the
					// current org and stored groups.
					groupsData.clear();
					try {
						onInitGroup();
					} catch (Exception e) {
						e.printStackTrace();
					}

					adapter.setLook(1);
					adapter.notifyDataSetChanged();
				}
			});
			moreMenuList.add(refreshMap);

			// 是否有创建群组的权限
			if(currentUser.getCreate_group() == 1) {
				Map<String, Object> mapAdd = new HashMap<String, Object>();
				mapAdd.put("img", R.drawable.icon_add);
				mapAdd.put("text", "新建群组");
				mapAdd.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context, NewGroupActivity.class);
						intent.putExtra("type", "user");
						startActivity(intent);
					}
				});

				moreMenuList.add(mapAdd);
			}
			// 查找群组
			if(currentUser.getAllow_add_friend() != null && currentUser.getAllow_add_friend() == 1) {
				Map<String, Object> mapAdd = new HashMap<String, Object>();
				mapAdd.put("img", android.R.drawable.ic_menu_search);
				mapAdd.put("text", "查找群");
				mapAdd.put("onClick", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						startActivity(new Intent(context, FindGroupActivity.class));
					}
				});

				moreMenuList.add(mapAdd);
			}
		} else if (look == 2) {
			Map<String, Object> refreshMap = new HashMap<String, Object>();
			refreshMap.put("text", "刷新");
			refreshMap.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Both fetches are started together; each updates its own list when its
					// response arrives.
					onOutGroupService("列表", null, null, null);
					onContactsPersonService("人员列表", null, 0, null);
				}
			});
			moreMenuList.add(refreshMap);

			Map<String, Object> addGroupMap = new HashMap<String, Object>();
			addGroupMap.put("text", "添加分组");
			addGroupMap.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					createGroup("新建", null);
				}
			});
			moreMenuList.add(addGroupMap);

			Map<String, Object> addContractMap = new HashMap<String, Object>();
			addContractMap.put("text", "添加联系人");
			addContractMap.put("onClick", new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(context, MailContactsActivity.class);
					startActivityForResult(intent, 1003);
				}
			});
			moreMenuList.add(addContractMap);
		}

		((TaskmsgActivity) context).createMoreMenu(moreMenuList);
		((TaskmsgActivity) context).changeTitle(title);

		// The groups are rebuilt whenever the tab is selected, but the headers are redrawn only in
		// group mode; dealGroupData needs the users map filled by an earlier org load.
		if(handler != null && groupsData != null && adapter != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					groupsData.clear();
					try {
						dealGroupData();
						if(look == 1) {
							onInitGroup();
							adapter.setLook(1);
							adapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * The back key is passed straight on to the host activity.
	 */
	@Override
	public void onBackKey() {
		((TaskmsgActivity) context).onBackKey();
	}

	/**
	 * Code 1003 reloads contacts mode from the application caches, which the detail and edit
	 * screens are expected to update; code 1002 only redraws after a user's details were viewed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if(requestCode == 1003) {
				elements.clear();
				elements.addAll(getApp(context).contactsGroups);
				for(ContactsElement element : elements) {
					element.setExpanded(false);
				}
				adapter.notifyDataSetChanged();

				friendsData.clear();
				friendsData.addAll(getApp(context).contactsUsers);
			} else if(requestCode == 1002) {
				// 人员详情页返回后刷新列表
				Utility.DebugMsg("-------人员详情页返回后更新组织界面-----------");
				adapter.notifyDataSetChanged();
			}
		}
	}

	// ---------------自定义broadCastReceiver类，用来注册监听组织结构、群组更新及头像下载完成----------------
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taskmsg.orgStructChange");
		filter.addAction("com.taskmsg.groupUpdate");
		filter.addAction("com.taskmsg.attachmentDownloadFinishById");
		((TaskmsgActivity) context).registerReceiver(receiver, filter);
	}

	/**
	 * Handles broadcasts for the fragment: group updates reload the mode on screen, and
	 * download-finished events move the head-photo queue forward.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String args = intent.getStringExtra("args");
			// 组织结构变化的广播在此不做处理
			if(action.equals("com.taskmsg.groupUpdate")) {
				if(look == 1) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							groupsData.clear();
							try {
								onInitGroup();
							} catch (Exception e) {
								e.printStackTrace();
							}

							adapter.setLook(1);
							adapter.notifyDataSetChanged();
						}
					});
				} else if(look == 2) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// In contacts mode the lists are reloaded from the application caches
							// and every group is shown collapsed.
							elements.clear();
							elements.addAll(getApp(context).contactsGroups);
							for(ContactsElement element : elements) {
								element.setExpanded(false);
							}
							adapter.notifyDataSetChanged();

							friendsData.clear();
							friendsData.addAll(getApp(context).contactsUsers);
						}
					});
				}
			} else if(action.equals("com.taskmsg.attachmentDownloadFinishById")) {
				// A finished download removes the front of the queue and starts the next one;
				// empty args, as sent when a row has no photo, skip the redraw.
				if(headPhotos.size() > 0) {
					try {
						if(!TextUtils.isEmpty(args)) {
							adapter.notifyDataSetChanged();
						}

						headPhotos.remove(0);
						isLoadHead = false;
						onUpdateHeadPhoto();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * The dialog is created inside a posted runnable, so this may be called from any thread as
	 * long as handler exists.
	 */
	private void showLoadingDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = DialogHelper.showDialog(context,
						"刷新中...", true);
			}
		});

	}

	/**
	 * Must run on the main thread; pd is cleared after dismissing or after a failure, so a second
	 * call does nothing.
	 */
	private void hideLoadingDialog() {
		try {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			pd = null;
		}
	}

	/**
	 * Starts the download for the first queued row unless one is already running; the finish
	 * broadcast from the download or from this method calls back into the queue.
	 */
	private void onUpdateHeadPhoto() {
		if(headPhotos.size() != 0 && !isLoadHead) {
			isLoadHead = true;
			ContactsElement bean = headPhotos.get(0);
			String name = bean.getContentText();
			boolean isGroupUpdateHead = false;
			// Rows whose type contains "群组" are treated as groups, so their name and the
			// group-head check are used instead of a user's.
			if(bean.getType().contains("群组")) {
				name = bean.getName();
				isGroupUpdateHead = true;
			}

			// A head id of 0 has nothing to download, so the finish broadcast is sent right away
			// with empty args to move the queue on.
			if(bean.getHeadId() == 0) {
				Utility.DebugMsg("----------"+name+" 无头像---------------");
				BroadcastHelper.getInstance().sendNativeBroadcast(context, "com.taskmsg.attachmentDownloadFinishById", "");
			} else {
				try {
					if(isGroupUpdateHead) {
						UserHelper.CheckGroupHead(context, name, bean.getId(), bean.getHeadId());
					} else {
						UserHelper.CheckUserHead(context, name, bean.getId(), bean.getHeadId());
					}
				} catch (Exception ex) {
					// A failed check also sends the finish broadcast, so one bad entry does not
					// stall the rest of the queue.
					BroadcastHelper.getInstance().sendNativeBroadcast(context, "com.taskmsg.attachmentDownloadFinishById", "");
				}
			}
		}
	}
}
