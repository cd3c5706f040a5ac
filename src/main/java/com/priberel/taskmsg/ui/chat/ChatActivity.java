/*
 * Runs one chat conversation screen, either one-to-one (otherId set, groupType empty) or a group
 * (groupType plus groupId), backed by Msg rows in the local greenDAO database. Older messages are
 * paged into msgList, which the chat list adapter and the file and photo adapters all share.
 * Outgoing messages are always inserted and shown first, then sent on a worker thread or as a
 * socket request through a local broadcast. The inner Receiver matches send results, file transfer
 * progress, incoming messages and socket replies back to rows by local id. Read receipts are
 * batched per sender and held back while the screen is locked or the app is in the background.
 */
package com.priberel.taskmsg.ui.chat;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.AudioRecorder;
import com.priberel.taskmsg.audio.RecordButton;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.bean.Location;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.File_record;
import com.priberel.taskmsg.db.File_recordDao;
import com.priberel.taskmsg.db.Group_record;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.db.Msg_read;
import com.priberel.taskmsg.db.Msg_readDao;
import com.priberel.taskmsg.db.Sys_user;
import com.priberel.taskmsg.db.Sys_userDao;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.keyboard.XhsEmoticonsKeyBoardBar;
import com.priberel.taskmsg.keyboard.bean.EmoticonBean;
import com.priberel.taskmsg.keyboard.view.EmoticonsToolBarView;
import com.priberel.taskmsg.keyboard.view.I.IView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.ui.contact.NewGroupActivity;
import com.priberel.taskmsg.ui.contact.VIewGroupChat;
import com.priberel.taskmsg.ui.map.PoiLocationMapActivity;
import com.priberel.taskmsg.ui.netdisc.NetDiskInfo;
import com.priberel.taskmsg.ui.netdisc.NetdiskUtil;
import com.priberel.taskmsg.ui.netdisc.SelectDiskFileActivity;
import com.priberel.taskmsg.ui.renxin.RenXinDetailActivity;
import com.priberel.taskmsg.ui.renxin.RenXinSendActivity;
import com.priberel.taskmsg.ui.webrtc.ConverseActivity;
import com.priberel.taskmsg.ui.webrtc.SelectCallerListActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import com.priberel.taskmsg.util.AppBadgeHelper;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.GroupUtil;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ScreenListenerHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.ServiceHelper;
import com.priberel.taskmsg.util.ShareUtil;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.video.BrowseActivity;
import com.priberel.taskmsg.video.VideoActivity;
import com.priberel.taskmsg.video.VideoPlayActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnRefreshListener so that pulling down the main chat list calls onRefresh, which
 * loads the next older page of messages.
 */
public class ChatActivity extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener {
	private MeansApplication app;
	private Local_user currentUser;

	/**
	 * Empty or null means a one-to-one chat with otherId; otherwise a group kind such as "role" or
	 * "dep", which getGroupReceivers handles separately, used together with groupId.
	 */
	public String groupType;
	private Integer groupId;
	/**
	 * Peer user id in a one-to-one chat, parsed from a string extra; it stays null when that extra
	 * is missing or empty.
	 */
	private Integer otherId;
	private String groupName;
	private String title;
	private TextView titleView;

	/**
	 * Carried into every new outgoing message and into each conversation-summary update; an
	 * appCode starting with SYS_SHARE is consumed in onCreate and reset to null.
	 */
	private String appCode;
	private Integer recordId;
	private ChattingListAdapter chatListAdapter;
	private ListView lv_chat;
	private ListView listview_group;
	private GridView gride_group;
	/**
	 * Backing list shared by all three adapters; in the chat view it holds messages oldest first.
	 * Its size is the offset loadData uses for the next page, so clearing it restarts paging from
	 * the newest rows.
	 */
	private List<Msg> msgList;
	/**
	 * Incoming messages that arrived while the screen was locked or the app was in the background;
	 * read() sends their receipts on unlock or on resume, and the list is then cleared.
	 */
	private List<Msg> screenMsgList;

	private XhsEmoticonsKeyBoardBar kv_bar;
	private SwipeRefreshLayout swipeRefreshLayout;
	private Handler handler;

	private ScreenListenerHelper screenHelper;
	private ChatActivity.Receiver receiver = null;

	/**
	 * True from screen-off until screen-on or unlock; while true, incoming messages are queued
	 * instead of being receipted at once.
	 */
	private boolean isScreen = false;
	/**
	 * Set when a message arrives while the app is in the background, so onResume knows to flush
	 * screenMsgList.
	 */
	private boolean isBackground = false;

	/**
	 * Read from shared preferences; true sends messages and receipts as HTTP requests on worker
	 * threads, false sends them as socket requests through a local broadcast.
	 */
	private boolean isSendMsgByHttp = false;
	/**
	 * Lets the first text change after creation be skipped when a draft is restored, so putting
	 * the draft back into the input does not open the @ picker.
	 */
	private boolean isEditInit = false;
	/**
	 * When true, readMsg sends no receipts; it is turned on when the group has more than 100
	 * members.
	 */
	public boolean isCloseRead = false;
	/**
	 * True while the user is dragging or flinging the chat list; scrollToEnd does nothing then, so
	 * new content does not jump the list away from where the user is reading.
	 */
	private boolean isLvChatScrolling;
	private MsgDao dao;
	/**
	 * The conversation's stored draft row (content_type "draft"), looked up in loadData;
	 * clearTextDraft updates it, or deletes it when the input is empty.
	 */
	private Msg draftMsg;

	private ChatGroupFileAdapter groupFileAdapter;
	private ChatGroupPhotoAdapter groupPhotoAdapter;

	/**
	 * Content-type filter for loadData; "all" means no filter. Set together with selectStatus by
	 * onChatTabClick.
	 */
	private String curType = "all";// all|voice|file|image|video|taskmsg

	/**
	 * Queue of incoming group messages whose sender avatars still need checking; onUpdateHeadPhoto
	 * works on its head, and the attachmentDownloadFinishById broadcast removes it and moves on to
	 * the next.
	 */
	private List<Msg> headPhotos = new ArrayList<>();
	/**
	 * Sender ids already queued during the current read() pass, so each sender is queued at most
	 * once per pass.
	 */
	private HashMap<String, Boolean> headCache = new HashMap<>();
	/**
	 * True while one avatar check is outstanding; it keeps onUpdateHeadPhoto to one request at a
	 * time.
	 */
	private boolean isLoadHead;
	/**
	 * Queue of unplayed incoming voice clips for back-to-back playback; index 0 is the clip now
	 * playing.
	 */
	private List<Msg> voiceCarousels = new ArrayList<>();

	/**
	 * User ids @-mentioned in the text being typed; key and value are both the id. sendTextMsg
	 * joins them into alarm_users and then clears the map.
	 */
	private HashMap<String, String> alarmMaps = new HashMap<>();// 已@的人员
	/**
	 * Group size used to set isCloseRead (receipts stop above 100) and, in the groupUpdate
	 * handler, to decide whether receivers are reloaded (only below 101).
	 */
	private int memberCount;
	/**
	 * Selects the visible list: 0 is the chat list, 1 and 2 use groupFileAdapter and 3 uses
	 * groupPhotoAdapter. Set by onChatTabClick.
	 */
	private int selectStatus;
	/**
	 * Voice message most recently started; a play_status of 1 on it means it is still playing,
	 * which stopAudio and playOrStopVoice check.
	 */
	private Msg lastPlayMsg;
	private VoicePlayListener voicePlayListener;

	/**
	 * Wired headset state from ACTION_HEADSET_PLUG; together with isBloothEar it picks the
	 * playback mode in playOrStopVoice.
	 */
	private boolean isInsertEar = false;
	/**
	 * Set by getConnectBt at start-up and by the Bluetooth ACL connect and disconnect broadcasts.
	 */
	private boolean isBloothEar = false;

	private SuperSwipeRefreshLayout swipe_refresh;
	private LinearLayout ll_navigation;
	private ToggleButton tb_all;
	private ToggleButton tb_taskmsg;

	private Msg lastForwardMsg; // 最后一次转发消息
	private String receivers;// 群组聊天接收人,用于发送已读回执用
	private Integer receiverSex; // 对象为单聊时的性别
	private Integer receiverHeadId; // 对象为单聊时的头像

	private boolean isCurPageDownload;// 当前正在聊天也面进行文件下载
	private String sys_share_type;// 系统分享的类型
	private String sys_share_content;// 系统分享的内容
	private Msg currentAsMsg; // 当前另存网盘消息

	/**
	 * The order of setup matters: the DAOs come first because initData and loadData query them,
	 * changeTitle looks up the title view that setContentView has already inflated, findView must
	 * come before onSwipeRefresh because the adapters attach to views it finds, and onSwipeRefresh
	 * must come before loadData because loadData's posted runnable notifies chatListAdapter.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		handler = new Handler();
		app = Utility.GetApplication(this);
		currentUser = app.getCurrentUser(false);
		session = DBHelper.getSession(this, true);
		this.dao = session.getMsgDao();
		this.recordDao = session.getFile_recordDao();

		this.isSendMsgByHttp = ShareUtil.getBoolean(this, "isSendMsgByHttp");

		// When this is the only tracked activity, the main TaskmsgActivity is started and this one
		// finished. finish() only schedules closing, so the rest of onCreate still runs.
		if (app.activities.size() <= 1) {
			Intent intentMain = new Intent();
			intentMain.setClass(ChatActivity.this, TaskmsgActivity.class);// 启动MainActivity
			startActivity(intentMain);
			finish();
		}

		// 从消息界面带来的聊天参数
		Intent intent = this.getIntent();
		// The ids arrive as string extras and are parsed with Integer.valueOf, which throws on
		// non-numeric text; empty extras leave the fields null.
		if (!TextUtils.isEmpty(intent.getStringExtra("otherId")))
			otherId = Integer.valueOf(intent.getStringExtra("otherId"));
		groupType = intent.getStringExtra("groupType");
		groupName = intent.getStringExtra("groupName");
		if (!TextUtils.isEmpty(intent.getStringExtra("groupId")))
			groupId = Integer.valueOf(intent.getStringExtra("groupId"));
		appCode = intent.getStringExtra("appCode");

		if (!TextUtils.isEmpty(intent.getStringExtra("recordId")))
			recordId = Integer.valueOf(intent.getStringExtra("recordId"));

		// A system-share launch packs type and content into appCode as
		// "SYS_SHARE,<type>,<content>". For example "SYS_SHARE,text,hello" gives type "text" and
		// content "hello"; only the text up to the next comma becomes content. appCode is then set
		// to null so outgoing messages do not carry it.
		if (appCode != null && appCode.startsWith("SYS_SHARE")) {
			String[] args = appCode.split(",");
			sys_share_type = args[1];
			sys_share_content = args[2];
			Utility.DebugMsg(sys_share_type + "--------------------"
					+ sys_share_content);
			appCode = null;
		}

		// 公共参数
		msgList = new ArrayList<Msg>();
		this.screenMsgList = new ArrayList<Msg>();

		// 初始化广播事件服务
		initReceiver();
		// 初始化屏幕广播服务
		initScreen();
		// 获取连接中的蓝牙设备
		getConnectBt();

		// 初始化相关参数
		this.initData();
		// Besides the title, changeTitle fills receivers and memberCount through
		// getGroupReceivers, which for non-role, non-dep groups happens later on a worker thread.
		this.changeTitle();

		// 初始化页面控件
		findView();

		// Creates chatListAdapter (and, for category views, the file and photo adapters) over
		// msgList; loadData below depends on it.
		this.onSwipeRefresh();
		// 初始化聊天内容
		this.loadData(false);
		// 滚动到底部
		scrollToEnd();

		// 语音播放结束后继续连播
		voicePlayListener = new VoicePlayListener() {
			// Called when a clip ends: the clip is saved as played (2), the finished head of
			// voiceCarousels is dropped, and the next queued clip is receipted and played, so
			// queued clips play one after another until the queue is empty.
			@Override
			public void onFinish(String path) {
				if (lastPlayMsg != null) {
					Utility.DebugMsg("---------语音停止------------");
					lastPlayMsg.setPlay_status(2);
					dao.update(lastPlayMsg);
					chatListAdapter.notifyDataSetChanged();
				}

				// Example: with queue [A, B], A finishing leaves [B] and B starts; B finishing
				// leaves an empty queue and playback stops.
				if (voiceCarousels.size() > 0) {
					voiceCarousels.remove(0);
					if (voiceCarousels.size() > 0) {
						readMsg(voiceCarousels.get(0));
						playOrStopVoice(voiceCarousels.get(0));
					}
				}
			}
		};

		// 创建菜单
		createMenu();

		// One-to-one chats hide the category tab bar and refresh the peer's profile from the
		// server; otherwise getGroupHeadFromServer runs, which acts only on role groups.
		if (TextUtils.isEmpty(groupType) && otherId != null) {
			ll_navigation.setVisibility(View.GONE);
			getUserFromServer();
		} else
			getGroupHeadFromServer();

		// Restoring the draft text fires the TextWatcher once; isEditInit makes that first change
		// return early.
		if (draftMsg != null) {
			kv_bar.getEt_chat().setText(draftMsg.getContent());
		}

		// Shared content is sent through the handler after a 1000 ms delay. The "text" type is
		// sent as a text message; any other type is treated as a file path sent with that type.
		if (!TextUtils.isEmpty(sys_share_type)) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (sys_share_type.equals("text"))
						sendTextMsg(sys_share_content);
					else
						sendFileMsg(sys_share_content, sys_share_type, null);
				}
			}, 1000);
		}
	}

	/**
	 * Resolves the display name through MessageHelper from group fields or the peer id, shows it,
	 * then loads group receivers.
	 */
	private void changeTitle() {
		title = MessageHelper.getMsgGroupName(this.app, groupType, groupId,
				groupName, otherId);
		titleView = (TextView) this.findViewById(R.id.txt_title);
		titleView.setText(title);
		this.getGroupReceivers();
	}

	/**
	 * Builds the top-right menu. When the user may create groups it holds one "chat info" entry:
	 * in one-to-one chats its icon follows the peer's sex (value "1" gives icon_chat_1, anything
	 * else icon_chat_0) and it opens NewGroupActivity to start a group with the peer; in groups it
	 * shows the group icon and opens VIewGroupChat with request code 1001, whose result can close
	 * this screen.
	 */
	private void createMenu() {
		// 构造菜单数据
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();

		if (currentUser.getCreate_group() == 1) {// 是否允许创建群组
			Map<String, Object> mapAdd = new HashMap<String, Object>();
			if (TextUtils.isEmpty(groupType)) {// 单聊
				HashMap<String, Object> map = (HashMap<String, Object>) app
						.getOrg().get("users");
				HashMap<String, Object> user = UserHelper.getUserMap(this.app,
						otherId.toString());
				if (user != null && user.get("sex").toString().equals("1")) {
					mapAdd.put("img", R.drawable.icon_chat_1);
				} else {
					mapAdd.put("img", R.drawable.icon_chat_0);
				}
			} else {
				mapAdd.put("img", R.drawable.icon_chat_2);
			}
			mapAdd.put("text", "聊天信息");
			mapAdd.put("onClick", new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (TextUtils.isEmpty(groupType)) {
						// 单聊发队建群
						Intent intent = new Intent(ChatActivity.this,
								NewGroupActivity.class);
						intent.putExtra("type", "temp");
						intent.putExtra("otherId", otherId);
						intent.putExtra("otherName", title);
						if (receiverSex != null)
							intent.putExtra("otherSex", receiverSex);
						if (receiverHeadId != null)
							intent.putExtra("otherHeadId", receiverHeadId);
						startActivity(intent);
					} else {
						// 群组聊天
						Intent intent = new Intent(ChatActivity.this,
								VIewGroupChat.class);
						intent.putExtra("groupId", groupId.toString());
						intent.putExtra("groupType", groupType);
						startActivityForResult(intent, 1001);
					}
				}
			});
			moreMenuList.add(mapAdd);
		}

		this.createMoreMenu(moreMenuList);
	}

	/**
	 * Clears the system notification for this conversation, keyed by peer id under the one-to-one
	 * tag or by group id under a tag built from the group type, then refreshes the launcher badge
	 * count.
	 */
	private void cancelNotify() {
		int nId;
		String nTag;
		if (TextUtils.isEmpty(groupType)) {
			nId = otherId;
			nTag = MessageHelper.NotificationTag_Chat_Group_No;
		} else {
			nId = groupId;
			nTag = MessageHelper.NotificationTag_Chat_GROUPBASE + groupType;
		}
		MessageHelper.cancelNotification(this, nTag, nId);
		AppBadgeHelper.updateBadgeNumber(this);
	}

	/**
	 * 初始化已经查看的消息
	 */
	private void initData() {
		cancelNotify();
		// Marks every stored non-app message of this conversation as viewed in one raw SQL update.
		// The group type is bound as an argument, while the numeric ids are put straight into the
		// SQL text.
		String whereStr = " user_id=" + currentUser.getUser_id();
		DaoSession session = DBHelper.getSession(app.getApplicationContext(),
				true);
		whereStr += " and type<>'app_msg'";
		String[] whereArgs = {};

		// One-to-one rows match when the peer is either sender or receiver and no group type is
		// set; group rows match on both type and id.
		if (TextUtils.isEmpty(groupType)) {
			whereStr += " and (receiver_id=" + otherId + " or sender_id="
					+ otherId + ") and group_type is null";
		} else {
			whereStr += " and group_type=? and group_id=" + groupId;
			whereArgs = new String[] { groupType };
		}

		dao.getDatabase().execSQL(
				"update msg set view_status = 1 where " + whereStr, whereArgs);

		// Updates the conversation's summary entry, then broadcasts chatMsgView with the
		// conversation keys; this activity's own Receiver also handles that action.
		MessageHelper.saveMsgGroup("im_msg", appCode, groupType,
				groupId, groupName, otherId, app);

		String[] argsNames = { "groupType", "groupId", "otherId", "userId" };
		String[] argsValues = {
				groupType,
				groupId == null ? null : groupId.toString(),
				otherId == null ? null : otherId.toString(),
				currentUser.getUser_id().toString() };
		BroadcastHelper.getInstance().sendNativeBroadcast(this,
				"com.taskmsg.chatMsgView", argsNames, argsValues);
	}

	/**
	 * Fetches up to 20 messages newest first, starting at offset msgList.size(), so each call
	 * returns the next older page; isRec is true when msgList has just been cleared for a full
	 * reload. The query runs on the calling thread and only the UI changes are posted.
	 */
	private void loadData(final boolean isRec) {
		final int currentCount = msgList == null ? 0 : msgList.size();
		WhereCondition msgWhere = MsgDao.Properties.User_id.eq(currentUser
				.getUser_id());
		DaoSession session = DBHelper.getSession(app.getApplicationContext(),
				true);
		final MsgDao msgDao = session.getMsgDao();

		QueryBuilder<Msg> qb = msgDao.queryBuilder();
		msgWhere = qb.and(msgWhere,
				MsgDao.Properties.Type.notEq("app_msg"));

		if (TextUtils.isEmpty(groupType)) {
			msgWhere = qb.and(
					msgWhere,
					qb.or(MsgDao.Properties.Receiver_id.eq(otherId),
							MsgDao.Properties.Sender_id.eq(otherId.intValue())),
					MsgDao.Properties.Group_type.isNull());
		} else {
			msgWhere = qb.and(msgWhere,
					MsgDao.Properties.Group_type.eq(groupType),
					MsgDao.Properties.Group_id.eq(groupId));
		}

		// The category filter is an extra equality on content_type. The draft lookup below adds
		// content_type "draft" to the same conditions, so while a category tab is active it finds
		// no row and draftMsg becomes null.
		if (!curType.equals("all"))
			msgWhere = qb.and(msgWhere,
					MsgDao.Properties.Content_type.eq(curType));
		draftMsg = msgDao.queryBuilder()
				.where(msgWhere,
						MsgDao.Properties.Content_type
								.eq("draft")).limit(1)
				.unique();
		final List<Msg> datas = qb
				.where(msgWhere)
				.orderDesc(MsgDao.Properties.Msg_time,
						MsgDao.Properties.Create_time).limit(20)
				.offset(currentCount).list();
		// Chat view example: with 40 messages loaded, offset 40 returns the next 20 older ones.
		// They are reversed to oldest first and inserted at index 0, and the list is positioned at
		// item datas.size(), 50dp from the top, so the rows the user was looking at stay in place.
		if (this.selectStatus == 0) {
			handler.post(new Runnable() {
				public void run() {
					if (datas.size() > 0) {
						Collections.reverse(datas);
						if (isRec)
							msgList.clear();
						msgList.addAll(0, datas);
						chatListAdapter.notifyDataSetChanged();
						lv_chat.setSelectionFromTop(datas.size(),
								DensityHelper.dip2px(ChatActivity.this, 50));

					}
					swipeRefreshLayout.setRefreshing(false);

					// Receipts are sent only for pages loaded without a reload; full reloads after
					// an incoming message or a tab switch skip them, because the chatMsg handler
					// receipts new messages itself.
					if (!isRec)
						read(datas);
				}
			});
		} else if (datas.size() > 0) {
			msgList.addAll(datas);
			handler.post(new Runnable() {
				public void run() {
					if (selectStatus == 1 || selectStatus == 2)
						groupFileAdapter.notifyDataSetChanged();
					else if (selectStatus == 3)
						groupPhotoAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Picks the incoming messages in datas that still need a receipt: play_status 0 and content
	 * type text, location or image; voice, file and video are receipted when opened. It also
	 * queues one avatar check per distinct group sender and starts that queue.
	 */
	private void read(List<Msg> datas) {
		headPhotos.clear();
		headCache.clear();

		List<Msg> reads = new ArrayList<>();

		for (Msg msg : datas) {
			if (!msg.getDirectiond().equals("out")) {
				if (!TextUtils.isEmpty(groupType)
						&& !this.headCache.containsKey("" + msg.getSender_id())) {
					headPhotos.add(msg);
					headCache.put("" + msg.getSender_id(), true);
				}

				String type = msg.getContent_type();
				if (msg.getPlay_status().intValue() == 0
						&& (type.equals("text")
								|| type.equals("location") || type
									.equals("image")))
					reads.add(msg);
			}
		}

		isLoadHead = false;
		onUpdateHeadPhoto();

		// 本地写已读
		if (reads.size() > 0) {
			// Sorts receipts by ascending server id, so the ids in each batch go out in order.
			Collections.sort(reads, new Comparator<Msg>() {
				@Override
				public int compare(Msg lhs, Msg rhs) {
					return lhs.getServer_id() > rhs.getServer_id() ? 1 : -1;
				}
			});

			// In groups one request goes to each sender, because a request names a single
			// receiverId. Example: unread ids 7 and 9 from user A and 8 from user B give "7,9"
			// sent to A and "8" sent to B.
			if (!TextUtils.isEmpty(groupType)) {
				int senderId = 0;
				HashMap<Integer, Integer> senderMaps = new HashMap<Integer, Integer>();
				for (Msg msg : reads) {
					senderMaps.put(msg.getSender_id(), msg.getSender_id());
				}

				for (final Integer sender : senderMaps.keySet()) {
					senderId = sender.intValue();
					final List<Msg> sendReads = new ArrayList<>();
					for (Msg msg : reads) {
						if (senderId == msg.getSender_id().intValue()) {
							sendReads.add(msg);
						}
					}

					readMsg(null, sendReads);
				}
			} else {
				// 从服务器写已读回执
				readMsg(null, reads);
			}
		}
	}

	@Override
	public void onRefresh() {
		// Pull-down on the chat list loads the next older page after a 1000 ms delay; loadData's
		// posted runnable then stops the spinner.
		handler.postDelayed(new Runnable() {
			public void run() {
				loadData(false);
			}
		}, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Messages received while the app was in the background are receipted now and the queue
		// emptied; if the screen was only locked, the unlock callback does this instead.
		if (this.isBackground) {
			Utility.DebugMsg("应用回到前台运行");
			isBackground = false;
			// 写已读回执
			if (this.screenMsgList.size() > 0) {
				read(this.screenMsgList);
			}
			this.screenMsgList.clear();
		}
		cancelNotify();
	}

	@Override
	protected void onStop() {
		// Stops any playing voice clip and clears the playback queue whenever the screen is no
		// longer visible.
		super.onStop();
		// 关闭语音
		this.stopAudio();
	}

	/**
	 * Screen-off sets isScreen and stops audio; screen-on only clears the flag. Deferred receipts
	 * are flushed on unlock, and only when the app is in the foreground, since onResume flushes
	 * them otherwise.
	 */
	private void initScreen() {
		this.screenHelper = new ScreenListenerHelper(this);
		this.screenHelper
				.begin(new ScreenListenerHelper.ScreenStateListener() {
					@Override
					public void onScreenOn() {
						Utility.DebugMsg("开屏");
						isScreen = false;
					}

					@Override
					public void onScreenOff() {
						Utility.DebugMsg("锁屏");
						isScreen = true;
						// 关闭语音
						stopAudio();
					}

					@Override
					public void onUserPresent() {
						Utility.DebugMsg("解锁");
						isScreen = false;
						// 写已读回执
						if (!isBackground && screenMsgList.size() > 0) {
							read(screenMsgList);
							screenMsgList.clear();
						}
					}
				});
	}

	/**
	 * Registers for the app's own chat, file-transfer, group and socket-reply broadcasts, plus
	 * headset plug, audio-becoming-noisy and Bluetooth ACL changes. onDestroy unregisters it.
	 */
	private void initReceiver() {
		// 接收广播
		this.receiver = new ChatActivity.Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taskmsg.sendChatMsgSuccess");
		filter.addAction("com.taskmsg.sendChatMsgFail");
		filter.addAction("com.taskmsg.chatMsg");
		filter.addAction("com.taskmsg.chatMsgView");
		filter.addAction("com.taskmsg.chatMsgCall");
		filter.addAction("com.taskmsg.chatFileStart");
		filter.addAction("com.taskmsg.chatFileProgress");
		filter.addAction("com.taskmsg.chatFileFinish");
		filter.addAction("com.taskmsg.chatFileFail");
		filter.addAction("com.taskmsg.attachmentDownloadFinishById");
		filter.addAction("com.taskmsg.groupDelete");
		filter.addAction("com.taskmsg.groupUpdate");
		filter.addAction("com.taskmsg.iMSocketSendMsgRet");
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		this.registerReceiver(receiver, filter);
	}

	/**
	 * Sets isBloothEar at start-up if a device is already connected over A2DP, headset or health;
	 * later changes come from the ACL broadcasts in Receiver.
	 */
	private void getConnectBt() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			Utility.DebugMsg("---Bluetooth binder is null---");
		} else {
			if (!bluetoothAdapter.isEnabled()) {
				// 蓝牙还没开启
				Utility.DebugMsg("蓝牙没开启");
			} else {
				int a2dp = bluetoothAdapter
						.getProfileConnectionState(BluetoothProfile.A2DP);
				int headset = bluetoothAdapter
						.getProfileConnectionState(BluetoothProfile.HEADSET);
				int health = bluetoothAdapter
						.getProfileConnectionState(BluetoothProfile.HEALTH);
				// flag stays -1 when none of the three profiles reports a connection, and then no
				// proxy is requested. Otherwise the proxy callback sets isBloothEar when any
				// device is connected and closes the proxy again.
				int flag = -1;
				if (a2dp == BluetoothProfile.STATE_CONNECTED) {
					flag = a2dp;
				} else if (headset == BluetoothProfile.STATE_CONNECTED) {
					flag = headset;
				} else if (health == BluetoothProfile.STATE_CONNECTED) {
					flag = health;
				}

				if (flag != -1) {
					bluetoothAdapter.getProfileProxy(this,
							new BluetoothProfile.ServiceListener() {
								@Override
								public void onServiceDisconnected(int i) {
								}

								@Override
								public void onServiceConnected(int i,
										BluetoothProfile bluetoothProfile) {
									List<BluetoothDevice> mDevices = bluetoothProfile
											.getConnectedDevices();
									if (mDevices != null
											&& mDevices.size() > 0) {
										for (BluetoothDevice device : mDevices) {
											Utility.DebugMsg("蓝牙设备已连接");
											isBloothEar = true;
										}
									} else {
										Utility.DebugMsg("蓝牙设备未连接");
									}
									bluetoothAdapter.closeProfileProxy(i, bluetoothProfile);
								}
							}, flag);
				}
			}
		}
	}

	/**
	 * Clears the playback queue and, only if lastPlayMsg is playing (play_status 1), saves it as
	 * 2, stops the player and refreshes the list. Called on stop, destroy, screen-off, headset
	 * changes and when recording starts.
	 */
	private void stopAudio() {
		this.voiceCarousels.clear();
		if (lastPlayMsg != null && lastPlayMsg.getPlay_status() != null
				&& lastPlayMsg.getPlay_status().intValue() == 1) {
			Utility.DebugMsg("关闭语音");
			lastPlayMsg.setPlay_status(2);
			dao.update(lastPlayMsg);
			MediaHelper.StopVoicePlay(this);
			chatListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Session opened in onCreate; deleteMsg uses it to reach the Msg_read table.
	 */
	private DaoSession session;

	public void findView() {
		gride_group = (GridView) this.findViewById(R.id.gride_group);
		lv_chat = (ListView) this.findViewById(R.id.list_msg);
		listview_group = (ListView) this.findViewById(R.id.listview_group);
		swipe_refresh = (SuperSwipeRefreshLayout) this
				.findViewById(R.id.swipe_refresh);

		ll_navigation = (LinearLayout) this.findViewById(R.id.ll_navigation);
		tb_all = (ToggleButton) this.findViewById(R.id.tb_all);
		tb_taskmsg = (ToggleButton) this.findViewById(R.id.tb_taskmsg);
		// The "all" tab starts checked, matching the initial selectStatus 0 and curType "all".
		tb_all.setChecked(true);

		swipeRefreshLayout = (SwipeRefreshLayout) this
				.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setOnRefreshListener(this);
		kv_bar = (XhsEmoticonsKeyBoardBar) findViewById(R.id.kv_bar);
		kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// 显示删除表情键
		View toolBtnView = inflater.inflate(R.layout.view_toolbtn_right_simple,
				null);
		toolBtnView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				kv_bar.del();
			}
		});
		kv_bar.addFixedView(toolBtnView, true);

		// 初始化为录制的路径
		kv_bar.setAudioRecorder(new AudioRecorder(
				currentUser.getCacheDir() + "voice/", this));
		kv_bar.setRecordListener(new RecordButton.RecordListener() {
			@Override
			public void recordStart() {
				// Stops playback before recording so the player and the recorder do not run
				// together.
				stopAudio();
			}

			@Override
			public void recordEnd(final String filePath, final int second) {
				// The result is handled on the main thread; a missing or zero-length file counts
				// as a failed recording and only shows a toast, otherwise the clip is sent as a
				// voice file with its length in seconds.
				handler.post(new Runnable() {
					@Override
					public void run() {
						File file = new File(filePath);
						if (file.exists() && file.length() > 0) {
							sendFileMsg(filePath,
									"voice", second);
						} else {
							Toast.makeText(ChatActivity.this,
									"语音录制失败,请重新录制", Toast.LENGTH_SHORT).show();
						}
					}
				});

			}
		});

		View view = inflater.inflate(R.layout.view_apps, null);
		kv_bar.add(view);
		GridView gv_apps = (GridView) view.findViewById(R.id.gv_apps);
		gv_apps.setNumColumns(4);
		ArrayList<AppBean> mAppBeanList = new ArrayList<AppBean>();
		String[] funcArray = getResources().getStringArray(R.array.apps_func);
		String[] funcIconArray = getResources().getStringArray(
				R.array.apps_func_icon);

		Integer disable_taskmsg = app.getCurrentUser(false).getDisable_taskmsg();
		// A disable_taskmsg value of 1 hides the task-message tab and drops grid entries whose
		// label contains the task-message word.
		if (disable_taskmsg != null && disable_taskmsg.intValue() == 1) {
			this.isShowTaskMsg = false;
			tb_taskmsg.setVisibility(View.GONE);
		}
		
		// Group chats use their own label and icon arrays for the function grid.
		if (!TextUtils.isEmpty(groupType)) {
			funcArray = getResources().getStringArray(R.array.apps_text_group);
			funcIconArray = getResources().getStringArray(
					R.array.apps_icon_group);
		}
		
		// Each bean keeps its array index as id, but the click handler switches on the grid
		// position, so position n runs case n no matter which entries were skipped.
		for (int i = 0; i < funcArray.length; i++) {
			if (funcArray[i].contains("任讯") && !this.isShowTaskMsg)
				continue;
			AppBean bean = new AppBean();
			bean.setId(i);
			bean.setIcon(funcIconArray[i]);
			bean.setFuncName(funcArray[i]);
			mAppBeanList.add(bean);
		}
		gv_apps.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				switch (position) {
				case 0:// 图片
					// Case 0 opens the photo picker with a limit of 9; the result arrives under
					// the PhotoSelector request code.
					MediaHelper.SelectorPhoto(ChatActivity.this, 9, true);
					break;

				case 1:// 拍照
					// Camera, barcode scanner and video recording are blocked with a toast while a
					// call service is running.
					if (!isWorking())
						MediaHelper.CatchPicture(ChatActivity.this, true);
					break;

				case 2:// 文件
					MediaHelper.SelectorFiles(ChatActivity.this, 9, true,
							false, true);
					break;

				case 3:// 位置
					Intent locIntent = new Intent(ChatActivity.this,
							PoiLocationMapActivity.class);
					// Opens the place picker with a 1000 radius extra; the chosen place comes back
					// under the LocationMap request code.
					locIntent.putExtra("radius", 1000);
					startActivityForResult(locIntent,
							MediaHelper.ActivityRequestCode.LocationMap.value());
					break;

				case 4:// 二维码
					if (!isWorking())
						MediaHelper.BarcodeScanner(ChatActivity.this);
					break;

				case 5:// 小视频
					if (!isWorking()) {
						Intent intent = new Intent(ChatActivity.this,
								VideoActivity.class);
						startActivityForResult(intent,
								MediaHelper.ActivityRequestCode.VideoRecord
										.value());
						overridePendingTransition(R.anim.fade_in,
								R.anim.fade_out);
					}
					break;

				case 6:// 语音电话
					String netState = DeviceHelper.GetNetState(app
							.getApplicationContext());
					// Calls need a network; without one an alert is posted and the case ends.
					if (netState.equals("no")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								ApplicationHelper.Alert(ChatActivity.this,
										"当前网络不可用,请检查网络设置");
							}
						});
						break;
					}

					// One-to-one chats ask video or voice and go through onConverse; choice 0 is
					// video.
					if (TextUtils.isEmpty(groupType)) {
						DialogHelper helper = new DialogHelper(
								ChatActivity.this, "视频通话", "语音通话");
						helper.showChoiceDialog(new DialogHelper.OnChoiceDialogListener() {
							@Override
							public void onClick(int position) {
								if (position == 0)
									onConverse("视频");
								else
									onConverse("语音");
							}
						});
					} else {
						if (isWorking())
							break;

						// 群语音或视频
						Msg callMsg = createNewSendMsg();
						Intent callIntent = new Intent(ChatActivity.this,
								SelectCallerListActivity.class);
						callIntent.putExtra("groupId", groupId.toString());
						callIntent.putExtra("groupType", groupType);
						callIntent.putExtra("type", "selectUsers");
						callIntent.putExtra("msg", callMsg);
						startActivity(callIntent);
					}
					break;

				case 7:// 任信
					Intent intent = new Intent(ChatActivity.this,
							RenXinSendActivity.class);
					// The task-message composer gets the conversation as type, name and id;
					// one-to-one chats pass "single" with the peer id and title. Its result comes
					// back as request 1004.
					if (!TextUtils.isEmpty(groupType)) {
						intent.putExtra("chat_group_type", groupType);
						intent.putExtra("chat_group_name", groupName);
						intent.putExtra("chat_group_id", groupId);
					} else {
						intent.putExtra("chat_group_type",
								"single");
						intent.putExtra("chat_group_name", title);
						intent.putExtra("chat_group_id", otherId);
					}
					startActivityForResult(intent, 1004);
					break;

				default:
					break;
				}
			}
		});
		AppsAdapter adapter = new AppsAdapter(this, mAppBeanList);
		gv_apps.setAdapter(adapter);

		kv_bar.getEmoticonsToolBarView().addOnToolBarItemClickListener(
				new EmoticonsToolBarView.OnToolBarItemClickListener() {
					@Override
					public void onToolBarItemClick(int position) {
						// Toolbar items 3, 4 and 5 open the keyboard-bar panel with the same
						// index; other items are handled by the bar itself.
						if (position == 3)
							kv_bar.show(3);
						else if (position == 4)
							kv_bar.show(4);
						else if (position == 5)
							kv_bar.show(5);
					}
				});

		kv_bar.getEmoticonsPageView().addIViewListener(new IView() {
			@Override
			public void onItemClick(EmoticonBean bean) {
				if (bean.getEventType() == 2L) {

				}
			}

			@Override
			public void onItemDisplay(EmoticonBean bean) {
			}

			@Override
			public void onPageChangeTo(int position) {
			}
		});

		kv_bar.setOnKeyBoardBarViewListener(new XhsEmoticonsKeyBoardBar.KeyBoardBarViewListener() {
			@Override
			public void OnKeyBoardStateChange(int state, int height) {
				// Any keyboard or panel state change scrolls the chat to the bottom so the newest
				// message stays visible above the keyboard.
				scrollToEnd();
			}

			@Override
			public void OnSendBtnClick(String msg) {
				sendTextMsg(msg);
				// Sending text also refreshes the group's last-activity time; updateGroupLastTime
				// does nothing in one-to-one chats.
				updateGroupLastTime();
			}

			@Override
			public void OnVideoBtnClick() {
			}

			@Override
			public void OnMultimediaBtnClick() {
			}
		});

		kv_bar.getEt_chat().addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start,
					int before, int count) {
				// Opens the @-member picker when a single character "@" has just been typed at the
				// end of the text in a group chat, unless the character before it is a letter or
				// digit.
				String curValue = charSequence.toString();
				int curValueLength = curValue.length();

				// Only the very first change is checked here; it returns early only when a stored
				// draft has content, which is the setText call in onCreate.
				if (!isEditInit) {
					isEditInit = true;
					if (draftMsg != null
							&& draftMsg.getContent() != null)
						return;
				}

				// 群组@
				if (!TextUtils.isEmpty(groupType) || otherId == null) {// 群组聊天
					// count 0 is a pure deletion, and an insertion (before 0) not at the end is
					// ignored. Example: typing "@" after "hi " gives start 3 and length 4, so it
					// passes; the preceding " " is not alphanumeric, so the picker opens, while
					// "a@" does not open it.
					if (count == 0)
						return;
					if (before == 0 && start != curValueLength - 1)
						return;

					if (curValue.endsWith("@")) {
						if (curValueLength == 1) {
							selectAlarmUser(curValue);
						} else {
							String pre = curValue.substring(curValueLength - 2,
									curValueLength - 1);
							selectAlarmUser(pre);
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
	}

	private void selectAlarmUser(String curValue) {
		// 数字或字母
		Pattern p = Pattern.compile("[a-zA-Z0-9]");
		Matcher m = p.matcher(curValue);
		if (!m.matches()) {
			Intent intent = new Intent(ChatActivity.this,
					ChatAlarmUserActivity.class);
			intent.putExtra("groupId", groupId.toString());
			intent.putExtra("groupType", groupType);
			startActivityForResult(intent, 1003);
		}
	}

	/**
	 * Used from a call entry in the list: an untouched call row (play_status 0) is saved as 2
	 * before the call starts, so it no longer shows as new.
	 */
	public void onConverse(String type, int position) {
		if (isWorking())
			return;
		Msg msg = this.msgList.get(position);
		if (msg.getPlay_status().intValue() == 0) {
			msg.setPlay_status(2);
			this.dao.update(msg);
			this.chatListAdapter.notifyDataSetChanged();
		}
		onConverse(type);
	}

	public void onConverse(String type) {
		if (isWorking())
			return;
		// The call notice row is stored first so its local id can go to ConverseActivity as
		// sendId. Groups pass groupId in the otherId extra, and video uses the VideoCall request
		// code instead of AudioCall.
		Msg callMsg = updateCall("发起" + type + "通话");
		Intent intent = new Intent(this, ConverseActivity.class);
		intent.putExtra("otherId", TextUtils.isEmpty(groupType) ? otherId
				: groupId);
		intent.putExtra("otherName", title);
		intent.putExtra("sendId", callMsg.getId());
		intent.putExtra("type", type);
		intent.putExtra("groupType", groupType);
		intent.putExtra("isReceiver", false);
		int requestCode = MediaHelper.ActivityRequestCode.AudioCall.value();
		if (type.equals("视频"))
			requestCode = MediaHelper.ActivityRequestCode.VideoCall.value();
		startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		kv_bar.hideAutoView();
	}

	/**
	 * 是否正在通话中
	 */
	private boolean isWorking() {
		// A call is taken to be in progress exactly when the floating call service is running; the
		// toast is shown here so callers only need to return.
		boolean res = false;
		if (ServiceHelper.isServiceWork(this,
				"com.priberel.taskmsg.ui.webrtc.FloatService")) {
			res = true;
			Toast.makeText(this, "当前正在通话中,无法使用此功能", Toast.LENGTH_SHORT).show();
		}

		return res;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are handled. Fixed codes: 1000 forward target, 1001 group info,
		// 1002 netdisk folder, 1003 @ members, 1004 task message sent, 1005 list refresh; the rest
		// come from MediaHelper.ActivityRequestCode.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				// 转发
				String rGroupType = data.getStringExtra("groupType");
				String rGroupId = data.getStringExtra("groupId");
				String rGroupName = data.getStringExtra("groupName");
				String rOtherId = data.getStringExtra("otherId");

				String otherInfo = null;
				if (data.hasExtra("otherInfo"))
					otherInfo = data.getStringExtra("otherInfo");

				// 创建消息
				final Msg msg = createNewSendMsg();
				msg.setGroup_name(rGroupName);
				msg.setType(this.lastForwardMsg.getType());
				msg.setApp_code(null);
				msg.setRecord_id(null);
				msg.setContent(lastForwardMsg.getContent());
				msg.setContent_type(lastForwardMsg.getContent_type());
				msg.setGroup_id(TextUtils.isEmpty(rGroupId) ? null : Integer
						.valueOf(rGroupId));
				msg.setGroup_type(rGroupType);
				msg.setReceiver_id(TextUtils.isEmpty(rOtherId) ? null : Integer
						.valueOf(rOtherId));
				msg.setTransfer_status(1);
				msg.setFile_transferred_size(0l);
				msg.setFile_path(lastForwardMsg.getFile_path());
				msg.setFile_size(lastForwardMsg.getFile_size());
				msg.setSeconds(lastForwardMsg.getSeconds());

				// Own sent messages already carry thumbnail data, which is reused. Received images
				// get a new thumbnail bounded by 100dp built from the local file, marked as
				// already transferred; other received types get no thumbnail.
				if (lastForwardMsg.getDirectiond().equals("out")) {
					msg.setWidth(lastForwardMsg.getWidth());
					msg.setHeight(lastForwardMsg.getHeight());
					msg.setThumbnail(lastForwardMsg.getThumbnail());
					msg.setThumbnail_size(lastForwardMsg.getThumbnail_size());
					msg.setThumbnail_path(lastForwardMsg.getThumbnail_path());
					msg.setThumbnail_transfer_status(lastForwardMsg
							.getThumbnail_transfer_status());
					msg.setThumbnail_transferred_size(lastForwardMsg
							.getThumbnail_transferred_size());
				} else {
					if (lastForwardMsg.getContent_type().equals(
							"image")) {// 图片
						String tPath = BitmapHelper.compressBitmap(this,
								currentUser.getUser_id().toString(),
								lastForwardMsg.getFile_path(), "timg",
								DensityHelper.dip2px(this, 100),
								DensityHelper.dip2px(this, 100), false);
						BitmapFactory.Options options = BitmapHelper
								.getBitmapOptions(tPath);
						msg.setWidth(options.outWidth);
						msg.setHeight(options.outHeight);
						msg.setThumbnail(1);
						msg.setThumbnail_path(tPath);
						msg.setThumbnail_transfer_status(2);
						msg.setThumbnail_size(FileHelper.getFileSize(tPath));
						msg.setThumbnail_transferred_size(msg
								.getThumbnail_size());
					} else
						msg.setThumbnail(0);
				}

				// otherInfo is "sex,headId" for a one-to-one target, e.g. "1,25" gives sex 1 and
				// head 25. A malformed value clears both, and group targets always get null.
				if (!TextUtils.isEmpty(otherInfo)
						&& TextUtils.isEmpty(rGroupType)) {
					try {
						String[] infos = otherInfo.split(",");
						msg.setReceiver_sex(Integer.valueOf(infos[0]));
						msg.setReceiver_head_id(Integer.valueOf(infos[1]));
					} catch (Exception e) {
						e.printStackTrace();
						msg.setReceiver_sex(null);
						msg.setReceiver_head_id(null);
					}
				} else {
					msg.setReceiver_sex(null);
					msg.setReceiver_head_id(null);
				}

				dao.insert(msg);

				// 推送到socket发送
				new Thread(new Runnable() {
					public void run() {
						updateGroupLastTime();

						if (msg.getType().equals("im_file")) {// 文件
							MessageHelper.sendFile(app, msg);
						} else {// 文字
							if (!isSendMsgByHttp)
								sendChatMsgByIM(msg);
							else
								MessageHelper.sendChatMsg(app, msg);
						}

						ApplicationHelper.toastShort(ChatActivity.this,
								"已转发");
					}
				}).start();
			} else if (requestCode == 1001) {
				// The group-info screen can return isFinish, which closes this chat too.
				boolean isFinish = data.getBooleanExtra("isFinish", false);
				if (isFinish)
					finish();
			} else if (requestCode == 1002) {
				// Saves currentAsMsg into the chosen netdisk folder by its server id. Result
				// codes: 0 shows a success toast, -1 an alert with the message, -2 a long toast
				// only when a message is present.
				int look = data.getIntExtra("look", 0);
				int folderId = data.getIntExtra("folderId", 0);
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
						this.app, true);
				reqMap.put("folderId", folderId);
				reqMap.put("msgId", currentAsMsg.getServer_id());

				NetdiskUtil util = new NetdiskUtil(this);
				util.saveAsNetdisk(look, reqMap,
						new NetdiskUtil.OnNetdiskResultListener() {
							@Override
							public void onResult(final int code,
									final String message) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										if (code == 0) {
											Toast.makeText(ChatActivity.this,
													"已成功保存到网盘",
													Toast.LENGTH_SHORT).show();
										} else if (code == -1) {
											ApplicationHelper.Alert(
													ChatActivity.this, message);
										} else if (code == -2
												&& !TextUtils.isEmpty(message)) {
											Toast.makeText(ChatActivity.this,
													message, Toast.LENGTH_LONG)
													.show();
										}
									}
								});
							}
						});
			} else if (requestCode == 1003) {// 群@
				try {
					// Appends the chosen member names joined with " @" and records each id in
					// alarmMaps. Example: members A and B build "A @B @", cut to "A @B ", so after
					// the "@" already typed the input reads "@A @B ".
					String selects = "";
					String ids = "";
					@SuppressWarnings("unchecked")
					ArrayList<Element> lists = (ArrayList<Element>) data
							.getSerializableExtra("list");
					for (Element ele : lists) {
						if (!selects.equals(""))
							ids += ",";
						ids += ele.getId();

						selects += ele.getContentText();
						selects += " @";

						alarmMaps.put("" + ele.getId(), "" + ele.getId());
					}

					if (!TextUtils.isEmpty(selects))
						selects = selects.substring(0, selects.length() - 1);
					EditText edt = kv_bar.getEt_chat();
					String cur = edt.getText().toString();
					edt.append(selects);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector
					.value()) {// 图片
				// Each selected photo is sent as a separate image message from its original path.
				if (data == null || data.getExtras() == null)
					return;
				data.getExtras().getString("type");
				@SuppressWarnings("unchecked")
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras()
						.getSerializable("photos");

				if (photos == null || photos.isEmpty())
					return;
				for (PhotoModel model : photos) {
					sendFileMsg(model.getOriginalPath(),
							"image", null);
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.ImageCaptureCompress
					.value()) {
				// The captured photo is compressed to fit 1024x1024 as a jpg and sent, then a
				// media-scanner broadcast for the original file is sent; a failure of that
				// broadcast is only logged.
				String path = BitmapHelper.compressBitmap(
						this,
						app.getCurrentUser(false).getUser_id().toString(),
						CommonUtils.query(app.getApplicationContext(),
								MediaHelper.PicturePath), "jpg", 1024, 1024,
						false);
				sendFileMsg(path, "image", null);

				try {
					Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					intent.setData(MediaHelper.PicturePath);
					sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector
					.value()) { // 文件
				// Missing or empty files are skipped with a toast. Netdisk picks are sent by
				// reference, with a 100 ms sleep on the main thread between items.
				if (data == null)
					return;
				@SuppressWarnings("unchecked")
				List<String> list = (List<String>) data
						.getSerializableExtra("data");
				for (String path : list) {
					File file = new File(path);
					if (!file.exists() || file.length() <= 0) {
						Toast.makeText(this,
								"文件[" + file.getName() + "] 内容为空,无法上传!",
								Toast.LENGTH_SHORT).show();
						continue;
					}

					sendFileMsg(path, "file", null);
				}

				if (data.hasExtra("netdisk")) {
					@SuppressWarnings("unchecked")
					List<NetDiskInfo> netdisk = (List<NetDiskInfo>) data
							.getSerializableExtra("netdisk");
					for (NetDiskInfo info : netdisk) {
						sendFileFromNetDisk(info);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							Utility.DebugError(e);
						}
					}
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.BarScanner
					.value()) { // 二维码
				// A scanned barcode's value is sent as a plain text message.
				String value = data.getExtras().getString("value");
				sendTextMsg(value);
			} else if (requestCode == MediaHelper.ActivityRequestCode.VideoRecord
					.value()) {
				String path = data.getExtras().getString("path");
				int second = data.getExtras().getInt("second", 0);

				File file = new File(path);
				// A missing file, an empty file or a zero-second length all count as a failed
				// recording.
				if (!file.exists() || file.length() <= 0 || second == 0) {
					Toast.makeText(this, "小视频录制失败,请重新录制", Toast.LENGTH_SHORT).show();
				} else {
					sendFileMsg(path, "video", second);
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.AudioCall
					.value()) {
				String content = data.getStringExtra("content");
			} else if (requestCode == MediaHelper.ActivityRequestCode.VideoCall
					.value()) {
				String content = data.getStringExtra("content");
			} else if (requestCode == MediaHelper.ActivityRequestCode.LocationMap
					.value()) {
				// The place JSON becomes "longitude,latitude,android", e.g. "116.4,39.9,android";
				// onMsgClick reads index 0 as longitude and index 1 as latitude.
				String json = data.getStringExtra("location");
				Location location = Utility.CreateGson().fromJson(json,
						Location.class);
				if (location != null) {
					String locMsg = location.getLongitude() + ","
							+ location.getLatitude() + ","
							+ "android";
					sendLocationMsg(locMsg);

					updateGroupLastTime();
				}
			} else if (requestCode == 1004) {// 任讯发布
				try {
					// The task message is stored and shown as already sent, with content
					// "id,title"; no send request is made from here.
					int msgId = data.getIntExtra("taskmsg_id", 0);
					String title = data.getStringExtra("taskmsg_title");
					Msg taskmsgMsg = createNewSendMsg();
					taskmsgMsg.setType("im_msg");
					taskmsgMsg.setContent(msgId + "," + title);
					taskmsgMsg.setContent_type("taskmsg");
					taskmsgMsg.setTransfer_status(MessageHelper.Transfer_status_success);
					dao.insert(taskmsgMsg);
					chatListAdapter.addData(taskmsgMsg, true, false);
					scrollToEnd();
					kv_bar.hideAutoView();
					MessageHelper.saveMsgGroup("im_msg", appCode,
							taskmsgMsg.getGroup_type(),
							taskmsgMsg.getGroup_id(),
							taskmsgMsg.getGroup_name(),
							taskmsgMsg.getReceiver_id(), app);

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (requestCode == 1005) {
				chatListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stores and shows a "call" notice row with the given text and updates the summary. The
	 * chatMsgCall broadcast carries empty args, which this activity's Receiver ignores.
	 */
	private Msg updateCall(String content) {
		Msg callMsg = createNewSendMsg();
		callMsg.setType("im_msg");
		callMsg.setContent(content);
		callMsg.setContent_type("call");
		dao.insert(callMsg);
		chatListAdapter.addData(callMsg, true, false);
		scrollToEnd();
		MessageHelper.saveMsgGroup("im_msg", appCode, groupType,
				groupId, groupName, otherId, app);

		// 更新消息通知
		BroadcastHelper.getInstance().sendNativeBroadcast(app,
				"com.taskmsg.chatMsgCall", "");

		return callMsg;
	}

	public void onListViewItemClick(View view) {
		// Tapping the list closes any open keyboard-bar panel.
		kv_bar.hideAutoView();
	}

	private File_recordDao recordDao;

	/**
	 * Starts an attachment-table row for this conversation with a new GUID and the chat category;
	 * the chatFileFinish handler fills in type, path, size and name.
	 */
	private File_record createFileRecordMsg() {
		File_record file_record = new File_record();
		file_record.setId(Utility.GetGUID());
		file_record.setOrg_id(currentUser.getOrg_id());
		file_record.setUser_id(currentUser.getUser_id());
		file_record.setOther_id(otherId);
		file_record.setGroup_id(groupId);
		file_record.setGroup_type(groupType);
		file_record.setGroup_name(groupName);
		file_record.setCreate_time(new Date());
		file_record.setCategory("聊天");
		return file_record;
	}

	/**
	 * Template for every outgoing row: a local GUID id, server time, direction "out", status
	 * working, view_status 1 and play_status 2. receivers, receiverSex and receiverHeadId are
	 * copied from fields filled in the background, so they are null if used before those loads
	 * finish.
	 */
	public Msg createNewSendMsg() {
		Msg msg = new Msg();
		msg.setGroup_id(this.groupId);
		msg.setGroup_type(this.groupType);
		msg.setGroup_name(this.groupName);
		msg.setApp_code(appCode);
		msg.setCreate_time(new Date());
		msg.setDirectiond("out");
		msg.setId(Utility.GetGUID());
		msg.setMsg_time(ServerHelper.GetServerTime(app));
		msg.setOrg_id(currentUser.getOrg_id());
		msg.setReceiver_id(otherId);
		msg.setRecord_id(recordId);
		msg.setSender_id(currentUser.getUser_id());
		msg.setSender_name(currentUser.getName());
		msg.setSender_sex(currentUser.getSex());
		msg.setSender_head_id(currentUser.getHead_id());
		msg.setTransfer_status(MessageHelper.Transfer_status_working);
		msg.setUser_id(currentUser.getUser_id());
		msg.setView_status(1);
		msg.setPlay_status(2);
		msg.setReceivers(receivers);
		msg.setReceiver_sex(receiverSex);
		msg.setReceiver_head_id(receiverHeadId);
		return msg;
	}

	public void sendTextMsg(final String msg) {
		// Empty text is ignored. The row is stored and shown before sending; its final status
		// comes from the sendChatMsgSuccess or sendChatMsgFail broadcasts.
		if (TextUtils.isEmpty(msg))
			return;

		final Msg textMsg = createNewSendMsg();
		textMsg.setType("im_msg");
		textMsg.setContent(msg);
		textMsg.setContent_type("text");

		// Mentioned ids are joined with commas in HashMap order, e.g. {"5","12"} may give "12,5";
		// the map is cleared so the next message starts with no mentions.
		if (this.alarmMaps.size() > 0) { // @
			String ids = "";
			for (String key : alarmMaps.keySet()) {
				if (!ids.equals(""))
					ids += ",";
				ids += key;
			}
			textMsg.setAlarm_users(ids);
			alarmMaps.clear(); // 清空
		}

		dao.insert(textMsg);
		chatListAdapter.addData(textMsg, true, false);
		scrollToEnd();

		kv_bar.clearEditText();

		if (!this.isSendMsgByHttp)
			sendChatMsgByIM(textMsg);
		else {
			new Thread(new Runnable() {
				public void run() {
					MessageHelper.sendChatMsg(app, textMsg);
				}
			}).start();
		}
	}

	/**
	 * 发送聊天文本消息
	 */
	private void sendChatMsgByIM(Msg msg) {
		// The receiver's sex and avatar are copied into static MessageHelper fields before the
		// conversation summary is updated.
		MessageHelper.userSex = msg.getReceiver_sex();
		MessageHelper.userHeadId = msg.getReceiver_head_id();
		MessageHelper.saveMsgGroup("im_msg", appCode,
				msg.getGroup_type(), msg.getGroup_id(), msg.getGroup_name(),
				msg.getReceiver_id(), app);

		// Builds the socket request: receiverId for one-to-one, or groupType and groupId for
		// groups. msgId is the local id, so the sendChatMsgRet reply can be matched back to the
		// row.
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("app", "sys");
		reqMap.put("service", "sendChatMsg");

		if (TextUtils.isEmpty(msg.getGroup_type()))
			reqMap.put("receiverId", msg.getReceiver_id());
		else {
			reqMap.put("groupType", msg.getGroup_type());
			reqMap.put("groupId", msg.getGroup_id());
		}

		if (!TextUtils.isEmpty(msg.getAlarm_users())) {
			String[] atUsers = msg.getAlarm_users().split(",");
			List<Integer> lists = new ArrayList<>();
			for (String id : atUsers) {
				// Mention ids are parsed with Integer.parseInt, so a non-numeric id throws here.
				lists.add(Integer.parseInt(id));
			}
			reqMap.put("atUserIds", lists.toArray());
		}

		reqMap.put("content", msg.getContent());
		reqMap.put("contentType", msg.getContent_type());
		reqMap.put("msgId", msg.getId());

		String args = Utility.CreateGson().toJson(reqMap, app.mapTypeToken);
		// The JSON request goes out as a local broadcast; the reply arrives as
		// com.taskmsg.iMSocketSendMsgRet in Receiver.
		BroadcastHelper.getInstance().sendNativeBroadcast(this,
				"com.taskmsg.iMSocketSendMsg", new String[] { "msg" },
				new String[] { args });
	}

	public void sendLocationMsg(final String msg) {
		// Same flow as sendTextMsg with content type "location", and without mentions.
		if (TextUtils.isEmpty(msg))
			return;

		final Msg textMsg = createNewSendMsg();
		textMsg.setType("im_msg");
		textMsg.setContent(msg);
		textMsg.setContent_type("location");
		dao.insert(textMsg);
		chatListAdapter.addData(textMsg, true, false);
		scrollToEnd();

		kv_bar.clearEditText();

		if (!this.isSendMsgByHttp)
			sendChatMsgByIM(textMsg);
		else {
			new Thread(new Runnable() {
				public void run() {
					MessageHelper.sendChatMsg(app, textMsg);
				}
			}).start();
		}

	}

	public void sendFileMsg(String filePath, String fileType, Integer seconds) {
		// The group's last-activity time is refreshed even when the arguments are empty and
		// nothing is sent.
		updateGroupLastTime();

		if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(fileType))
			return;

		final Msg fileMsg = createNewSendMsg();
		fileMsg.setContent(FileHelper.getFileName(filePath));
		fileMsg.setType("im_file");
		fileMsg.setContent_type(fileType);
		fileMsg.setFile_path(filePath);
		fileMsg.setSeconds(seconds);

		fileMsg.setFile_size(FileHelper.getFileSize(filePath));
		fileMsg.setFile_transferred_size(0l);

		// Images get a thumbnail bounded by 100dp; its real pixel size becomes the message width
		// and height, and it is marked as already transferred so only the full file uploads.
		if (fileType.equals("image")) {// 图片
			String tPath = BitmapHelper.compressBitmap(this, currentUser
					.getUser_id().toString(), filePath, "timg", DensityHelper
					.dip2px(this, 100), DensityHelper.dip2px(this, 100), false);
			BitmapFactory.Options options = BitmapHelper
					.getBitmapOptions(tPath);
			fileMsg.setWidth(options.outWidth);
			fileMsg.setHeight(options.outHeight);
			fileMsg.setThumbnail(1);
			fileMsg.setThumbnail_path(tPath);
			fileMsg.setThumbnail_transfer_status(2);
			fileMsg.setThumbnail_size(FileHelper.getFileSize(tPath));
			fileMsg.setThumbnail_transferred_size(fileMsg.getThumbnail_size());
		} else
			fileMsg.setThumbnail(0);

		dao.insert(fileMsg);
		chatListAdapter.addData(fileMsg, true, false);
		kv_bar.clearEditText();

		// The upload runs on its own thread; progress and the result come back through the
		// chatFileStart, chatFileProgress, chatFileFinish and chatFileFail broadcasts.
		new Thread(new Runnable() {
			public void run() {
				MessageHelper.sendFile(app, fileMsg);
			}
		}).start();

		scrollToEnd();
	}

	/**
	 * Marks the row working again, refreshes its receivers and resends by type. A file whose
	 * location_addr holds JSON failed as a netdisk send, so it is retried through the netdisk
	 * service instead of an upload.
	 */
	public void reSendMsg(final Msg msg) {
		msg.setTransfer_status(MessageHelper.Transfer_status_working);
		msg.setReceivers(this.receivers);
		this.dao.update(msg);
		chatListAdapter.notifyDataSetChanged();

		new Thread(new Runnable() {
			@Override
			public void run() {
				if (msg.getType().equals("im_file")) {
					if (!TextUtils.isEmpty(msg.getLocation_addr())) {
						NetDiskInfo info = Utility.CreateGson().fromJson(
								msg.getLocation_addr(), NetDiskInfo.class);
						sendChatFromDiskFile(info, msg);
					} else
						MessageHelper.sendFile(app, msg);
				} else if (msg.getType().equals("im_msg")) {// 文字
					if (!isSendMsgByHttp)
						sendChatMsgByIM(msg);
					else
						MessageHelper.sendChatMsg(app, msg);
				}
			}
		}).start();
	}

	public void downloadMsgFile(final Msg msg) {
		try {
			// Only messages with a server id can be downloaded. Files over 10 MB (10 x 1024 x 1024
			// = 10485760 bytes) off WiFi ask for confirmation first; a null file size throws and
			// is only logged.
			if (msg.getServer_id() != null) {
				long size = msg.getFile_size().longValue();
				long bigSize = 1024 * 1024 * 10;

				if (bigSize < size
						&& !DeviceHelper.isWifiNet(ChatActivity.this)) {
					DialogHelper dialog = new DialogHelper(ChatActivity.this,
							"WIFI未连接,是否立即下载");
					dialog.showDelDialog(new DialogHelper.OnDialogListener() {
						@Override
						public void onClick() {
							gotoDownload(msg);
						}
					});
				} else {
					gotoDownload(msg);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks the row working, then asks IMHelper to fetch the file by server id into file_path;
	 * completion arrives through chatFileFinish or chatFileFail.
	 */
	private void gotoDownload(Msg msg) {
		msg.setTransfer_status(MessageHelper.Transfer_status_working);
		dao.update(msg);
		chatListAdapter.notifyDataSetChanged();

		IMHelper.receiveFile(app, msg.getServer_id().intValue(),
				msg.getFile_path(), 0);
	}

	public void onTaskMsgDetail(int msgId, String title) {
		Intent intent = new Intent(this, RenXinDetailActivity.class);
		intent.putExtra("msgId", msgId);
		intent.putExtra("title", title);
		startActivity(intent);
	}

	public void onImageClick(int position) {
		Msg msg = this.msgList.get(position);
		String di = msg.getDirectiond();
		int ts = msg.getTransfer_status();

		// isCurPageDownload makes the chatFileFinish handler open the image as soon as a download
		// started from this tap completes.
		this.isCurPageDownload = true;
		// Incoming images open when transferred and present on disk, otherwise they are
		// downloaded. Outgoing images with a thumbnail are downloaded when never transferred or
		// when the local file is gone; those without one open directly.
		if (di.equals("in")) {
			if (ts == MessageHelper.Transfer_status_success) {
				File file = new File(msg.getFile_path());
				if (!file.exists()) {
					downloadMsgFile(msg);
				} else {
					this.browse(position);
				}
			} else if (ts == MessageHelper.Transfer_status_no) {
				downloadMsgFile(msg);
			} else if (ts == MessageHelper.Transfer_status_fail) {
				downloadMsgFile(msg);
			}
		} else {
			if (msg.getThumbnail().intValue() == 1) {// 图片
				if (ts == MessageHelper.Transfer_status_no) {
					downloadMsgFile(msg);
				} else {
					File file = new File(msg.getFile_path());
					if (!file.exists()) {
						downloadMsgFile(msg);
					} else {
						this.browse(position);
					}
				}
			} else {
				this.browse(position);
			}
		}
	}

	public void onMsgClick(Msg msg) {
		String di = msg.getDirectiond();
		int ts = msg.getTransfer_status();
		int position = this.msgList.indexOf(msg);
		if (msg.getContent_type().equals("voice")) {// 语音
			if (isWorking())
				return;

			if (di.equals("in")) {
				if (ts == MessageHelper.Transfer_status_success) {// 语音

					// Tapping an unplayed incoming clip queues it and every later unplayed, fully
					// received incoming clip in list order. Example: tapping position 5 with such
					// clips at 5, 7 and 9 queues [5, 7, 9], and the play listener moves through
					// them.
					if (msg.getPlay_status() == 0) {
						this.voiceCarousels.clear();

						// 添加语音连播
						for (int i = position; i < this.msgList.size(); i++) {
							Msg m = msgList.get(i);
							if (m.getDirectiond().equals("in")
									&& m.getContent_type().equals(
											"voice")
									&& m.getPlay_status().intValue() == 0
									&& m.getTransfer_status().intValue() == MessageHelper.Transfer_status_success) {
								voiceCarousels.add(m);
							}
						}
						readMsg(msg);
						playOrStopVoice(msg);
					} else {
						playOrStopVoice(msg);
					}

				} else if (ts == MessageHelper.Transfer_status_no) {
					downloadMsgFile(msg);
				} else if (ts == MessageHelper.Transfer_status_fail) {
					downloadMsgFile(msg);
				}
			} else {
				playOrStopVoice(msg);
			}
		} else if (msg.getContent_type().equals("file")) {// 文件
			// Incoming files open once transferred and are receipted the first time. Outgoing
			// files whose local copy is gone are downloaded again.
			this.isCurPageDownload = true;
			if (di.equals("in")) {
				if (ts == MessageHelper.Transfer_status_success) {
					openMsgFile(msg.getFile_path(), null);
					if (msg.getPlay_status().intValue() == 0)
						readMsg(msg);
				} else if (ts == MessageHelper.Transfer_status_no) {
					downloadMsgFile(msg);
				} else if (ts == MessageHelper.Transfer_status_fail) {
					downloadMsgFile(msg);
				}
			} else {
				File file = new File(msg.getFile_path());
				if (!file.exists()) {
					downloadMsgFile(msg);
				} else
					openMsgFile(msg.getFile_path(), null);
			}
		} else if (msg.getContent_type().equals(
				"location")) {// 位置
			// Location content is "longitude,latitude,...", parsed as doubles and handed to the
			// map helper.
			String[] locs = msg.getContent().split(",");
			ApplicationHelper.openMapByGc(this,
					Double.parseDouble(locs[0]), Double.parseDouble(locs[1]),
					null);
		} else if (msg.getContent_type()
				.equals("video")) {
			if (isWorking())
				return;

			if (di.equals("in")) {
				if (ts == MessageHelper.Transfer_status_success) {
					playVideo(msg);
				} else if (ts == MessageHelper.Transfer_status_no) {
					downloadMsgFile(msg);
				} else if (ts == MessageHelper.Transfer_status_fail) {
					downloadMsgFile(msg);
				}
			} else {
				playVideo(msg);
			}
		}

	}

	public void revokeMsg(final int position) {
		final Msg msg = this.msgList.get(position);

		// The time limit is decided by the adapter's isOvertime. Otherwise an HTTP revoke runs on
		// a worker thread; on code 0 the row is rewritten as an incoming notice, saved and the
		// summary updated.
		if (this.chatListAdapter.isOvertime(msg)) {
			Toast.makeText(ChatActivity.this, "撤回时间不能超过2分钟!",
					Toast.LENGTH_SHORT).show();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> reqMap = ServerHelper
							.createArgsMap(
									Utility.GetApplication(ChatActivity.this),
									true);
					reqMap.put("msgId", msg.getServer_id());

					try {
						final HashMap<String, Object> resMap = ServerHelper
								.RequestService(
										"sys",
										"chat/revokeMsg",
										reqMap,
										Utility.GetApplication(ChatActivity.this));
						Utility.DebugMsg(Utility.CreateGson().toJson(resMap,
								app.mapTypeToken));
						if (resMap.get("code").toString()
								.equals("0")) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										msg.setDirectiond("in");
										msg.setContent_type("notice");
										msg.setContent("你撤回了一条消息");
										dao.update(msg);
										chatListAdapter.notifyDataSetChanged();

										MessageHelper.saveMsgGroup(
												"im_msg",
												appCode, groupType, groupId,
												groupName, otherId, app);

										BroadcastHelper
												.getInstance()
												.sendNativeBroadcast(
														ChatActivity.this,
														"com.taskmsg.chatMsgView",
														"");
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						} else if (resMap.containsKey("message")
								&& resMap.get("message") != null) {
							Utility.DebugMsg(resMap.get("message").toString());
							handler.post(new Runnable() {
								@Override
								public void run() {
									ApplicationHelper.Alert(ChatActivity.this,
											resMap.get("message").toString());
								}
							});
						}
					} catch (final Exception e) {
						Utility.DebugError(e);
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ChatActivity.this,
										"撤回失败: " + e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Socket form of revoke; the result is handled by the chat/revokeMsgRet branch in Receiver.
	 */
	public void revokeByIM(final Msg msg) {
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		reqMap.put("app", "sys");
		reqMap.put("service", "chat/revokeMsg");
		reqMap.put("msgId", msg.getServer_id());

		String args = Utility.CreateGson().toJson(reqMap, app.mapTypeToken);
		BroadcastHelper.getInstance().sendNativeBroadcast(this,
				"com.taskmsg.iMSocketSendMsg", new String[] { "msg" },
				new String[] { args });
	}

	public void sendRenxin(Msg msg) {
		// Attachment messages can only be passed on when their local file still exists.
		if (msg.getType().equals("im_file")
				&& !new File(msg.getFile_path()).exists()) {
			ApplicationHelper.Alert(this, "文件不存在");
			return;
		}

		Intent intent = new Intent(ChatActivity.this, RenXinSendActivity.class);
		intent.putExtra("chatMsg", msg);
		startActivity(intent);
	}

	public void saveAsNetdisk(Msg msg) {
		// Remembers the message so the request 1002 result knows which server id to save.
		currentAsMsg = msg;
		Intent intent = new Intent(this, SelectDiskFileActivity.class);
		intent.putExtra("type", "saveFile");
		startActivityForResult(intent, 1002);
	}

	public void onViewMsgStatusList(int position) {
		Msg msg = this.msgList.get(position);
		// The per-member read list exists only for group messages; one-to-one taps do nothing.
		if (!TextUtils.isEmpty(groupType)) {
			Intent intent = new Intent(this, MsgReceiveListActivity.class);
			intent.putExtra("serverId", msg.getServer_id());
			intent.putExtra("groupId", groupId.toString());
			intent.putExtra("groupType", groupType);
			this.startActivity(intent);
		}
	}

	public void readMsg(Msg msg) {
		readMsg(msg, null);
	}

	/**
	 * Socket form of a read receipt. A batch sends comma-joined server ids, takes receiverId from
	 * the last message (callers pass one sender per list) and uses msgType chatMsg; an empty batch
	 * sends nothing. A single message uses chatMsg for text and location and fileMsg for
	 * everything else.
	 */
	private void sendChatReadReceipt(Msg dbmsg, List<Msg> reads) {
		HashMap<String, Object> reqMap = new HashMap<>();
		reqMap.put("app", "sys");
		reqMap.put("service", "readMsg");
		if (reads != null) {
			if (reads.size() < 1)
				return;

			String msgIds = "";
			int senderId = 0;
			for (Msg msg : reads) {
				if (!msgIds.equals(""))
					msgIds += ",";
				msgIds += msg.getServer_id();
				senderId = msg.getSender_id();
			}

			reqMap.put("msgId", msgIds);
			reqMap.put("receiverId", senderId);
			reqMap.put("msgType", "chatMsg");
		} else {
			reqMap.put("msgId", dbmsg.getServer_id());
			reqMap.put("receiverId", dbmsg.getSender_id());
			String type = dbmsg.getContent_type();
			if (type.equals("text")
					|| type.equals("location")) {

				reqMap.put("msgType", "chatMsg");
			} else {
				reqMap.put("msgType", "fileMsg");
			}
		}

		String args = Utility.CreateGson().toJson(reqMap, app.mapTypeToken);
		BroadcastHelper.getInstance().sendNativeBroadcast(this,
				"com.taskmsg.iMSocketSendMsg", new String[] { "msg" },
				new String[] { args });
	}

	/**
	 * Does nothing when isCloseRead is set. The HTTP path builds the same request on a worker
	 * thread and on code 0 saves play_status: batch rows become 2, a single voice clip becomes 1
	 * and other single messages become 2.
	 */
	public void readMsg(final Msg msg, final List<Msg> reads) {
		if (this.isCloseRead)
			return;

		if (!this.isSendMsgByHttp) {
			sendChatReadReceipt(msg, reads);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
							Utility.GetApplication(ChatActivity.this), true);
					if (reads != null) {
						if (reads.size() < 1)
							return;

						String msgIds = "";
						int senderId = 0;
						for (Msg msg : reads) {
							if (!msgIds.equals(""))
								msgIds += ",";
							msgIds += msg.getServer_id();

							senderId = msg.getSender_id();
						}
						reqMap.put("msgId", msgIds);
						reqMap.put("receiverId", senderId);
						reqMap.put("msgType", "chatMsg");
					} else {
						reqMap.put("msgId", msg.getServer_id());
						reqMap.put("receiverId", msg.getSender_id());
						String type = msg.getContent_type();
						if (type.equals("text")
								|| type.equals("location")) {
							reqMap.put("msgType", "chatMsg");
						} else {
							reqMap.put("msgType", "fileMsg");
						}
					}

					try {
						Utility.DebugMsg("正在发送已读回执："
								+ Utility.CreateGson().toJson(reqMap));
						HashMap<String, Object> resMap = ServerHelper
								.RequestService(
										"sys",
										"readMsg",
										reqMap,
										Utility.GetApplication(ChatActivity.this));
						if (resMap.get("code").toString()
								.equals("0")) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										// 更新已读状态
										if (reads != null && reads.size() > 0) {
											for (Msg read : reads) {
												read.setPlay_status(2);
												dao.update(read);
											}
										} else {
											if (msg.getContent_type().equals(
													"voice"))// 语音消息为未读状态
												msg.setPlay_status(1);
											else
												msg.setPlay_status(2);
											dao.update(msg);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									Utility.DebugMsg("回执消息已经发送");
								}
							});
						} else {
							Utility.DebugMsg("回执失败："
									+ resMap.get("message").toString());
						}
					} catch (Exception e) {
						Utility.DebugError(e);
					}
				}
			}).start();
		}
	}

	public void deleteMsg(int position) {
		// Deletes the row, removes it from the list and refreshes whichever adapter is showing,
		// then updates the summary and broadcasts a view change.
		Msg msg = this.msgList.get(position);
		dao.delete(msg);
		this.msgList.remove(position);

		if (this.selectStatus == 0)
			this.chatListAdapter.notifyDataSetChanged();
		else if (this.selectStatus == 1 || this.selectStatus == 2)
			groupFileAdapter.notifyDataSetChanged();
		else if (this.selectStatus == 3)
			groupPhotoAdapter.notifyDataSetChanged();

		MessageHelper.saveMsgGroup("im_msg", appCode, groupType,
				groupId, groupName, otherId, app);

		// 更新消息通知
		BroadcastHelper.getInstance().sendNativeBroadcast(this,
				"com.taskmsg.chatMsgView", "");

		// 删除文件
		try {
			// For own messages other than call notices, the stored per-member read records for
			// that server id are also deleted.
			if (msg.getDirectiond().equals("out")
					&& !msg.getContent_type().equals(
							"call")) {
				QueryBuilder<Msg_read> qb = this.session.getMsg_readDao()
						.queryBuilder();
				WhereCondition msgWhere = Msg_readDao.Properties.User_id
						.eq(this.app.getCurrentUser(false).getUser_id());
				msgWhere = qb.and(msgWhere, Msg_readDao.Properties.Msg_id
						.eq(msg.getServer_id()));
				qb.where(msgWhere).buildDelete()
						.executeDeleteWithoutDetachingEntities();
			}

			// Attachments other than plain files (images, voice, video) have their local file and
			// thumbnail deleted, but only when no other im_file row of this user still points at
			// the same path; the row itself is already gone, so a count of 0 means no other
			// reference.
			if (msg.getType().equals("im_file")
					&& !msg.getContent_type().equals(
							"file")) {
				if (!TextUtils.isEmpty(msg.getFile_path())) {
					if (dao.queryBuilder()
							.where(MsgDao.Properties.User_id.eq(currentUser
									.getUser_id()),
									MsgDao.Properties.Type
											.eq("im_file"),
									MsgDao.Properties.User_id.eq(currentUser
											.getUser_id()),
									MsgDao.Properties.File_path.eq(msg
											.getFile_path())).list().size() == 0) {
						File file = new File(msg.getFile_path());
						if (file.exists())
							file.delete();
					}
				}
				if (!TextUtils.isEmpty(msg.getThumbnail_path())) {
					if (dao.queryBuilder()
							.where(MsgDao.Properties.User_id.eq(currentUser
									.getUser_id()),
									MsgDao.Properties.Type
											.eq("im_file"),
									MsgDao.Properties.User_id.eq(currentUser
											.getUser_id()),
									MsgDao.Properties.Thumbnail_path
											.eq(msg.getThumbnail_path()))
							.list().size() == 0) {
						File file = new File(msg.getThumbnail_path());
						if (file.exists())
							file.delete();
					}
				}
			}
		} catch (Exception e) {
			Utility.DebugError(e);
		}
	}

	public void saveImage(Msg msg) {
		// Copies the image into the public image folder under its own base name with a .jpg
		// extension and reports the full path.
		if (!new File(msg.getFile_path()).exists()) {
			ApplicationHelper.Alert(this, "图片文件不存在");
			return;
		}

		String fileName = FileHelper.getFileName(msg.getFile_path());
		String destDir = FileHelper.getDir("image/");
		String newFileName = FileHelper.getFileNameNoEx(fileName) + ".jpg";
		FileHelper.copyGeneralFile(msg.getFile_path(), destDir, newFileName);
		ApplicationHelper.toastShort(this, "图片已成功保存到 " + destDir
				+ newFileName);
	}

	public void forwardMsg(Msg msg) {
		// Remembers the message; SelectChatActivity returns the chosen target under request 1000,
		// where the copy is built.
		if (msg.getType().equals("im_file")
				&& !new File(msg.getFile_path()).exists()) {
			ApplicationHelper.Alert(this, "文件不存在");
			return;
		}

		this.lastForwardMsg = msg;
		CommonUtils.launchActivityForResult(this, SelectChatActivity.class,
				1000);
	}

	/**
	 * Opens the viewer on a single local image.
	 */
	public void browse(String path) {
		List<String> images = new ArrayList<String>();
		images.add(path);

		Intent intent = new Intent(this, RenXinImageViewActivity.class);
		intent.putExtra("image_urls",
				(Serializable) images);
		intent.putExtra("image_index", 0);
		intent.putExtra("image_flag", "native");
		startActivity(intent);
	}

	public void browse(int position) {
		// Collects every image in msgList with a local file, in list order, and opens the viewer
		// at the tapped one. Example: images at list positions 2, 6 and 9 with position 6 tapped
		// give index 1. Clearing isCurPageDownload stops a later download from reopening the
		// viewer.
		this.isCurPageDownload = false;
		List<String> images = new ArrayList<String>();
		String image = msgList.get(position).getFile_path();
		if (!new File(image).exists()) {
			ApplicationHelper.Alert(this, "图片文件不存在");
		} else {
			for (Msg msg : msgList) {
				if (msg.getContent_type().equals(
						"image")
						&& !TextUtils.isEmpty(msg.getFile_path())) {
					File file = new File(msg.getFile_path());
					if (file.exists()) {
						images.add(msg.getFile_path());
					}
				}
			}
			int dex = images.indexOf(image);
			Intent intent = new Intent(this, ShowImageActivity.class);
			intent.putExtra("image_urls", (Serializable) images);
			intent.putExtra("image_index", dex);
			intent.putExtra("isChatMsg", true);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	public void browseImageVideo(Msg msg) {
		File file = null;
		if (!TextUtils.isEmpty(msg.getFile_path()))
			file = new File(msg.getFile_path());

		// Same gallery idea over both images and videos, and only when the tapped file exists and
		// its transfer has succeeded.
		if (file != null && file.exists()
				&& msg.getTransfer_status() == MessageHelper.Transfer_status_success) {
			List<String> lists = new ArrayList<>();
			for (Msg fileMsg : this.msgList) {
				String type = fileMsg.getContent_type();
				if (!type.equals("video")
						&& !type.equals("image"))
					continue;

				if (TextUtils.isEmpty(fileMsg.getFile_path()))
					continue;

				File f = new File(fileMsg.getFile_path());
				if (!f.exists())
					continue;

				lists.add(fileMsg.getFile_path());
			}

			int dex = lists.indexOf(msg.getFile_path());
			Intent intent = new Intent(this, BrowseActivity.class);
			intent.putExtra("path", (Serializable) lists);
			intent.putExtra("page", dex);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else {
			if (msg.getContent_type().equals("video")) {
				Toast.makeText(this, "视频文件不存在", Toast.LENGTH_SHORT).show();
			} else
				Toast.makeText(this, "图片文件不存在", Toast.LENGTH_SHORT).show();
		}
	}

	private void playVideo(Msg msg) {
		File file = null;
		if (!TextUtils.isEmpty(msg.getFile_path()))
			file = new File(msg.getFile_path());

		// Starts the media service before playback; the first view of an unplayed incoming video
		// sends its receipt.
		if (file == null || !file.exists()) {
			ApplicationHelper.Alert(this, "播放失败,视频文件不存在");
		} else {
			ServiceHelper.startMediaService(this);
			Intent intent = new Intent(this, VideoPlayActivity.class);
			intent.putExtra("video_path", msg.getFile_path());
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

			if (msg.getDirectiond().equals("in")
					&& msg.getPlay_status().intValue() == 0) {
				readMsg(msg);
			}
		}
	}

	private void playOrStopVoice(Msg msg) {
		if (!new File(msg.getFile_path()).exists())
			ApplicationHelper.Alert(this, "播放失败,语音文件不存在");
		else {
			try {
				// Output mode: 2 with Bluetooth audio, 1 with a wired headset or the user's
				// chatVoiceCall setting, otherwise 0; it is handed to PlayVoiceFile.
				int mode = 0;
				if (this.isBloothEar)
					mode = 2;
				else if (this.isInsertEar
						|| Boolean.parseBoolean(app.getCurrentUser(false).settings
								.get("chatVoiceCall").getValue()))
					mode = 1;

				// If the same clip is playing, the tap stops it and clears the queue. A different
				// playing clip is stopped and this one started; with nothing playing it simply
				// starts. A started clip gets play_status 1 and becomes lastPlayMsg.
				if (lastPlayMsg != null
						&& lastPlayMsg.getPlay_status() != null
						&& lastPlayMsg.getPlay_status().intValue() == 1) {
					if (lastPlayMsg.getId().equals(msg.getId())) {
						msg.setPlay_status(2);
						dao.update(msg);
						MediaHelper.StopVoicePlay(ChatActivity.this);
						this.voiceCarousels.clear();
					} else {
						lastPlayMsg.setPlay_status(2);
						dao.update(lastPlayMsg);
						MediaHelper.StopVoicePlay(ChatActivity.this);

						lastPlayMsg = msg;
						msg.setPlay_status(1);
						dao.update(msg);
						MediaHelper.PlayVoiceFile(msg.getFile_path(), mode,
								ChatActivity.this, this.voicePlayListener);

						// 更新消息
						BroadcastHelper.getInstance().sendNativeBroadcast(this,
								"com.taskmsg.chatMsgView", "");
					}
				} else {
					lastPlayMsg = msg;
					msg.setPlay_status(1);
					dao.update(msg);
					MediaHelper.PlayVoiceFile(msg.getFile_path(), mode,
							ChatActivity.this, this.voicePlayListener);

					// 更新消息
					BroadcastHelper.getInstance().sendNativeBroadcast(this,
							"com.taskmsg.chatMsgView", "");
				}
				chatListAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void openMsgFile(String path, String suffix) {
		// Clears isCurPageDownload so a finished download does not reopen the file. Without a
		// suffix the file type is worked out from the path; if no app can open it, a toast is
		// shown.
		this.isCurPageDownload = false;
		if (!new File(path).exists()) {
			ApplicationHelper.Alert(this, "打开失败,文件不存在");
			return;
		}
		Intent intent;
		if (TextUtils.isEmpty(suffix))
			intent = MediaHelper.openFile(ChatActivity.this, path);
		else
			intent = MediaHelper.openFile(ChatActivity.this, path, suffix);

		if (intent != null) {
			try {
				startActivity(intent);
			} catch (Exception ex) {
				Utility.DebugError(ex);
				ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
			}
		} else {
			ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
		}
	}

	/**
	 * Entries of the popup menu, kept so the item click can look up each entry's onClick.
	 */
	List<Map<String, Object>> moreMenuList;
	PopupWindow popMoreMenu;

	@Override
	public void createMoreMenu(List<Map<String, Object>> dataList) {
		final Button btnMore = (Button) this.findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);

		// 初始化菜单
		if (dataList.size() == 0)
			return;
		if (dataList.size() == 1) {
			HashMap<String, Object> menu = (HashMap<String, Object>) dataList
					.get(0);
			Integer iconId = (Integer) menu.get("img");
			if (iconId == null) {
				btnMore.setText(menu.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			} else {
				btnMore.setText("");
				Drawable icon = this.getResources().getDrawable(iconId);
				icon.setBounds(0, 0, icon.getMinimumWidth(),
						icon.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, icon, null);
			}
			OnClickListener onClickListener = (OnClickListener) menu
					.get("onClick");
			btnMore.setOnClickListener(onClickListener);
			btnMore.setVisibility(View.VISIBLE);
		} else {
			View contentView = LayoutInflater.from(getApplicationContext())
					.inflate(R.layout.popupwindow_moremenu, null);
			ListView listView = (ListView) contentView
					.findViewById(R.id.list_moremenu);
			this.moreMenuList = dataList;
			SimpleAdapter adp = new SimpleAdapter(this, moreMenuList,
					R.layout.listview_moremenu, new String[] { "img", "text" },
					new int[] { R.id.img_mormenu, R.id.txt_mormenu });
			listView.setAdapter(adp);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					OnClickListener onClickListener = (OnClickListener) moreMenuList
							.get(position).get("onClick");
					onClickListener.onClick(view);

					// 关闭菜单
					if (ChatActivity.this == null
							|| ChatActivity.this.isFinishing())
						return;
					popMoreMenu.dismiss();
				}
			});

			// 初始化PopupWindow
			popMoreMenu = new PopupWindow(contentView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			popMoreMenu.setOutsideTouchable(true);
			// 需要设置一下此参数，点击外边可消失
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}

	public void onToolButtonClick(View v) {
		// Back also tells the main screen to return to its message tab before the draft is saved
		// and the screen closes.
		if (v.getId() == R.id.btn_back) {
			BroadcastHelper.getInstance().sendNativeBroadcast(this,
					"com.taskmsg.rebackMessageTab", "");
			goBack();
		} else if (v.getId() == R.id.btn_more)
			popMoreMenu.showAsDropDown(v, 0, 0);
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		// The draft must be saved before finish so the typed text survives closing.
		clearTextDraft();
		finish();
	}

	/**
	 * 正在编辑的消息处理
	 */
	private void clearTextDraft() {
		// Non-empty trimmed input updates the existing draft row with fresh times, or inserts a
		// new "draft" row with status no. Empty input deletes any draft. The closing
		// sendChatMsgFail broadcast has empty args, which this Receiver ignores.
		String text = kv_bar.getEt_chat().getText().toString().trim();
		if (!TextUtils.isEmpty(text)) {
			// 草稿处理
			if (this.draftMsg != null) {
				draftMsg.setCreate_time(new Date());
				draftMsg.setMsg_time(ServerHelper.GetServerTime(app));
				draftMsg.setContent(text);
				dao.update(draftMsg);
			} else {
				Msg textMsg = createNewSendMsg();
				textMsg.setTransfer_status(MessageHelper.Transfer_status_no);
				textMsg.setType("im_msg");
				textMsg.setContent(text);
				textMsg.setContent_type("draft");
				dao.insert(textMsg);
			}

			MessageHelper.saveMsgGroup("im_msg", appCode,
					groupType, groupId, groupName, otherId, app);
		} else {
			if (draftMsg != null) {
				this.dao.delete(draftMsg);
				MessageHelper.saveMsgGroup("im_msg", appCode,
						groupType, groupId, groupName, otherId, app);
			}
		}

		// 更新通知
		BroadcastHelper.getInstance().sendNativeBroadcast(app,
				"com.taskmsg.sendChatMsgFail", "");
	}

	protected void onDestroy() {
		super.onDestroy();
		// Releases the broadcast receiver and the screen listener and stops playback; this is the
		// counterpart of initReceiver and initScreen in onCreate.
		if (this.receiver != null) {
			unregisterReceiver(this.receiver);
		}

		this.screenHelper.unregisterListener();
		stopAudio();
	}

	private void scrollToEnd() {
		// Posted so it runs after pending layout, and skipped while the user is scrolling.
		this.lv_chat.post(new Runnable() {
			@Override
			public void run() {
				if (!isLvChatScrolling)
					lv_chat.setSelection(lv_chat.getBottom());
			}
		});
	}

	public void refreshEnd(int position) {

	}


	/**
	 * 网盘文件发送
	 */
	public void sendFileFromNetDisk(NetDiskInfo info) {
		// Netdisk files are not uploaded: the row points at the netdisk cache path
		// "netdisk/<last_code>/<name>" and the server sends the file by its id.
		String filePath = app.getCurrentUser(false).getCacheDir()
				+ "netdisk/" + info.getLast_code() + "/" + info.getName();
		final Msg fileMsg = createNewSendMsg();
		fileMsg.setContent(info.getName());
		fileMsg.setType("im_file");
		fileMsg.setContent_type("file");
		fileMsg.setFile_path(filePath);
		fileMsg.setFile_size(info.getLast_size());
		fileMsg.setFile_transferred_size(0l);
		fileMsg.setThumbnail(0);

		dao.insert(fileMsg);
		chatListAdapter.addData(fileMsg, true, false);
		kv_bar.clearEditText();
		scrollToEnd();

		sendChatFromDiskFile(info, fileMsg);
	}

	private void sendChatFromDiskFile(final NetDiskInfo info,
			final Msg fileMsg) {
		// look 0 uses the personal netdisk service, anything else the public one. On failure the
		// NetDiskInfo JSON is stored in location_addr so reSendMsg can retry the same way; on
		// success the server id, receiver count and status are set on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HashMap<String, Object> reqMap = ServerHelper
							.createArgsMap(app, true);
					String service;
					if (info.getLook() == 0)
						service = "personal/sendChat";
					else
						service = "public/sendChat";
					reqMap.put("fileId", info.getId());

					if (TextUtils.isEmpty(groupType) && otherId != null)
						reqMap.put("receiverId", otherId);
					else {
						reqMap.put("groupType", groupType);
						reqMap.put("groupId", groupId);
					}

					final HashMap<String, Object> resMap = ServerHelper
							.RequestService(
									"netdisk",
									service,
									reqMap,
									app);
					if (!resMap.get("code").toString()
							.equals("0")) {

						fileMsg.setTransfer_status(MessageHelper.Transfer_status_fail);
						handler.post(new Runnable() {
							@Override
							public void run() {
								chatListAdapter.notifyDataSetChanged();
							}
						});

						// 保存错误到数据库
						fileMsg.setLocation_addr(Utility.CreateGson().toJson(
								info));
						dao.update(fileMsg);

						Utility.DebugMsg("来自网盘文件 " + info.getName() + " 发送失败: \n"
								+ resMap.get("message").toString());
						return;
					}

					// 文件上传完毕
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								int msgId = Integer.parseInt(resMap.get("msgId")
										.toString());
								int receiversCount = Integer.parseInt(resMap
										.get("receiversCount").toString());

								fileMsg.setServer_id(msgId);
								fileMsg.setReceivers_count(receiversCount);
								fileMsg.setTransfer_status(MessageHelper.Transfer_status_success);
								dao.update(fileMsg);
								chatListAdapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();

					fileMsg.setTransfer_status(MessageHelper.Transfer_status_fail);

					// 保存错误到数据库
					fileMsg.setLocation_addr(Utility.CreateGson().toJson(info));
					dao.update(fileMsg);
					handler.post(new Runnable() {
						@Override
						public void run() {
							chatListAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}).start();
	}

	private void getUserFromServer() {
		// Fetches the peer's profile and stores it in Sys_user, creating a row with a new GUID
		// when none exists. It also updates the cached org or friend entry and saves it.
		// receiverSex and receiverHeadId are set on this worker thread, so messages created before
		// it completes carry nulls.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Sys_userDao dao = DBHelper.getSession(
							ChatActivity.this, false).getSys_userDao();
					Sys_user[] user = { dao.queryBuilder()
							.where(Sys_userDao.Properties.Server_id
									.eq(otherId)).limit(1).unique() };

					HashMap<String, Object> argsMap = new HashMap<String, Object>();
					argsMap.put("userId", otherId);
					HashMap<String, Object> resMap = ServerHelper
							.RequestService("sys", "user/get", argsMap, app);
					if (resMap.get("code").toString()
							.equals("0")) {

						if (user[0] == null) {
							user[0] = new Sys_user();
							user[0].setId(Utility.GetGUID());
							user[0].setServer_id(otherId);
						}

						HashMap<String, Object> userMap = (HashMap<String, Object>) resMap
								.get("user");
						user[0].setCode(userMap.get("code").toString());
						user[0].setName(userMap.get("name").toString());

						if (userMap.get("post") != null)
							user[0].setPost(userMap.get("post").toString());
						if (userMap.get("motto") != null)
							user[0].setMotto(userMap.get("motto").toString());
						if (userMap.get("email") != null)
							user[0].setEmail(userMap.get("email").toString());
						if (userMap.get("mobile") != null)
							user[0].setMobile(userMap.get("mobile").toString());

						if (userMap.get("sex") != null) {
							user[0].setSex(Integer.valueOf(userMap.get("sex")
									.toString()));
						}

						if (userMap.get("dep_id") != null) {
							user[0].setDep_id(Integer.valueOf(userMap.get(
									"dep_id").toString()));
						}
						if (userMap.get("dep_name") != null)
							user[0].setDep_name(userMap.get("dep_name")
									.toString());
						if (userMap.get("head_id") != null) {
							user[0].setHead_id(Integer.valueOf(userMap.get(
									"head_id").toString()));
							// 检查用户头像是否存在
							ServerHelper.CheckUserHead(app, otherId.toString(),
									userMap);
						}

						receiverSex = user[0].getSex();
						receiverHeadId = user[0].getHead_id();

						dao.insertOrReplace(user[0]);

						HashMap<String, Object> users = (HashMap<String, Object>) app
								.getOrg().get("users");
						HashMap<String, Object> cacheUser = null;
						if (users.containsKey(otherId.toString())) {
							cacheUser = (HashMap<String, Object>) users
									.get(otherId.toString());
						} else if (app.getOrg().containsKey("friends")) {
							HashMap<String, Object> friends = (HashMap<String, Object>) app
									.getOrg().get("friends");
							cacheUser = (HashMap<String, Object>) friends
									.get(otherId.toString());
						}

						if (cacheUser != null) {
							cacheUser.put("code", user[0].getCode());
							cacheUser.put("name", user[0].getName());
							cacheUser.put("sex", user[0].getSex());
							cacheUser.put("head_id", user[0].getHead_id());
							app.SaveOrgStruct();
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
				}
			}
		}).start();
	}

	private void getGroupHeadFromServer() {
		// Only role groups are refreshed. When the server's head id differs from the cached one,
		// the cached org structure is updated and saved, and the group avatar is checked; errors
		// in that check are ignored.
		if (groupType.equals("role")) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						HashMap<String, Object> argsMap = new HashMap<>();
						argsMap.put("id", groupId);
						HashMap<String, Object> resMap = ServerHelper
								.RequestService("sys", "role/getHead", argsMap,
										app);
						if (resMap.get("code").toString()
								.equals("0")) {
							if (resMap.get("headId") == null)
								return;

							String curHeadId = resMap.get("headId").toString();
							HashMap<String, Object> roles = (HashMap<String, Object>) app
									.getOrg().get("roles");
							if (roles == null
									|| !roles.containsKey(""
											+ String.valueOf(groupId)))
								return;

							HashMap<String, Object> role = (HashMap<String, Object>) roles
									.get(""
											+ String.valueOf(groupId));
							String headId = role.get("head_id") == null ? ""
									: role.get("head_id").toString();
							if (headId.equals(curHeadId))
								return;

							role.put("head_id", curHeadId);
							roles.put("" + String.valueOf(groupId), role);
							app.SaveOrgStruct();

							try {
								Utility.DebugMsg("-------更新群组头像-----"
										+ curHeadId);
								UserHelper.CheckGroupHead(ChatActivity.this,
										groupName, groupId,
										Integer.parseInt(curHeadId));
							} catch (Exception ex) {
								;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	public void at(int userId) {
		// Inserts "@name " at the cursor, or appends it when the cursor is at or past the end.
		// Only group chats record the id for alarm_users.
		try {
			EditText et_chat = kv_bar.getEt_chat();
			int index = et_chat.getSelectionStart();
			String name = "@"
					+ UserHelper.getUserNameById(userId, this, null) + " ";
			Editable edit = et_chat.getEditableText();
			if (index >= 0 && index < edit.length()) {
				edit.insert(index, name);
			} else {
				edit.append(name);
			}

			if (!TextUtils.isEmpty(groupType))
				alarmMaps.put("" + userId, "" + userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateDao(Msg msg) {
		dao.update(msg);
	}

	/**
	 * 群组聊天更新群时间
	 */
	private void updateGroupLastTime() {
		// Only groups have a Group_record; when one exists, updateGroup is called with it.
		if (!TextUtils.isEmpty(groupType)) {
			GroupUtil util = new GroupUtil(this);
			Group_record record = util.queryGroup(groupId, groupType);
			if (record != null)
				util.updateGroup(record);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Sends the event to the window first and falls back to onTouchEvent;
		// super.dispatchTouchEvent is not called, so onUserInteraction is not triggered from here.
		if (getWindow().superDispatchTouchEvent(event)) {
			return true;
		}
		return onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		// Back is consumed and goes through goBack so the draft is saved before closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			res = true;
		} else
			res = super.onKeyDown(keyCode, event);
		return res;
	}

	/**
	 * 根据群成员数决定是否关闭已读回执
	 */
	private void checkMsgGroupRead() {
		// Fallback used when the group request fails: member count from Group_record, else from
		// the user's cached groups; more than 100 turns receipts off. When neither source has a
		// count, memberCount keeps its previous value.
		try {
			if (!TextUtils.isEmpty(groupType) && groupId != null) {
				GroupUtil util = new GroupUtil(this);
				Group_record record = util.queryGroup(groupId, groupType);
				if (record != null && record.getNumber() != null) {
					memberCount = record.getNumber();
				} else {
					Local_user cur = app.getCurrentUser(false);
					if (cur.getGroups() != null
							&& cur.getGroups().get("" + groupId) != null) {
						Group gp = cur.getGroups().get("" + groupId);
						memberCount = gp.getMembersCount();
					}
				}

				if (memberCount > 100)
					isCloseRead = true;
				else
					isCloseRead = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取群组聊天接收人
	 */
	private void getGroupReceivers() {
		// Role and dep groups read member ids from the cached org structure; memberCount is the
		// number of users minus one. Example: 101 users give 100 and receipts stay on, while 102
		// give 101 and turn them off. Other group kinds load members from the server on a worker
		// thread, using the server's member count as is.
		if (TextUtils.isEmpty(groupType) || groupId == null)
			return;

		receivers = "";
		if (groupType.equals("role")) {
			HashMap<String, Object> roles = (HashMap<String, Object>) app
					.getOrg().get("roles");
			if (roles != null && roles.containsKey("" + groupId)) {
				Object[] userIds = (Object[]) ((HashMap<String, Object>) roles
						.get("" + groupId)).get("users");
				memberCount = userIds.length - 1;
				receivers = Utility.arrayToString(userIds, app
						.getCurrentUser(false).getUser_id());
			}

			if (memberCount > 100)
				isCloseRead = true;
			else
				isCloseRead = false;
		} else if (groupType.equals("dep")) {
			HashMap<String, Object> deps = (HashMap<String, Object>) app
					.getOrg().get("deps");
			if (deps != null && deps.containsKey("" + groupId)) {
				Object[] userIds = (Object[]) ((HashMap<String, Object>) deps
						.get("" + groupId)).get("users");
				memberCount = userIds.length - 1;
				receivers = Utility.arrayToString(userIds, app
						.getCurrentUser(false).getUser_id());
			}

			if (memberCount > 100)
				isCloseRead = true;
			else
				isCloseRead = false;
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> reqMap = ServerHelper
							.createArgsMap(app, true);
					reqMap.put("groupId", groupId);
					try {
						HashMap<String, Object> resMap = ServerHelper
								.RequestService("sys", "group/get", reqMap,
										app);
						if (resMap.get("code").toString().equals("0")) {
							Gson gson = Utility.CreateGson();
							Group group = (Group) gson.fromJson(
									gson.toJson(resMap.get("group")),
									new TypeToken<Group>() {
									}.getType());
							if (group != null && group.getMembersId() != null) {
								String[] items = group.getMembersId()
										.split(",");
								memberCount = group.getMembersCount();
								receivers = Utility.arrayToString(items, app
										.getCurrentUser(false).getUser_id());

								if (memberCount > 100)
									isCloseRead = true;
								else
									isCloseRead = false;
							}
						}
					} catch (Exception ex) {
						Utility.DebugError(ex);
						checkMsgGroupRead();
					}
				}
			}).start();
		}
	}

	/**
	 * Registered with no handler, so onReceive runs on the main thread. The per-message actions
	 * find rows in msgList by local id, so messages outside the loaded pages are ignored.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.taskmsg.sendChatMsgSuccess")) {
				// Parses the server id and receiver count from the broadcast, then saves the row
				// as sent and refreshes the list.
				String msgId = intent.getStringExtra("args");
				String server_id = intent.getStringExtra("serverId");
				String receiversCount = intent.getStringExtra("receiversCount");
				for (Msg msg : msgList) {
					if (msg.getId().equals(msgId)) {
						msg.setServer_id(Integer.parseInt(server_id));
						msg.setReceivers_count(Integer.parseInt(receiversCount));
						msg.setTransfer_status(MessageHelper.Transfer_status_success);
						dao.update(msg);
						chatListAdapter.notifyDataSetChanged();
						break;
					}
				}
			} else if (action.equals("com.taskmsg.sendChatMsgFail")) {
				// The failed status is set only on the in-memory row, not saved to the database.
				String msgId = intent.getStringExtra("args");
				if (!TextUtils.isEmpty(msgId)) {
					for (Msg msg : msgList) {
						if (msg.getId().equals(msgId)) {
							msg.setTransfer_status(MessageHelper.Transfer_status_fail);
							chatListAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			} else if (action.equals("com.taskmsg.chatMsg")) {
				isCurPageDownload = false;
				String args = intent.getStringExtra("args");
				Msg msg = Utility.CreateGson().fromJson(args, Msg.class);
				// A message belongs here in one-to-one chat when it has no group type and comes
				// from the peer, or comes from the current user to the peer; in groups its type
				// and id must both match.
				boolean isCurrentGroup = false;
				if (TextUtils.isEmpty(groupType)) {
					if (TextUtils.isEmpty(msg.getGroup_type())
							&& (otherId.intValue() == msg.getSender_id().intValue() || (msg
									.getSender_id().intValue() == currentUser.getUser_id().intValue() && msg
									.getReceiver_id().intValue() == otherId.intValue()))) {
						isCurrentGroup = true;
					}
				} else {
					if (msg.getGroup_type() != null
							&& msg.getGroup_type().equals(groupType)
							&& (groupId.intValue() == msg.getGroup_id().intValue())) {
						isCurrentGroup = true;
					}
				}

				if (!isCurrentGroup)
					return;

				String type = msg.getContent_type();
				String directiond = msg.getDirectiond();

				// 后台服务
				if (!isScreen && !ApplicationHelper.isBackground(ChatActivity.this)) {
					// 本地写已读
					if (directiond.equals("in")
							&& msg.getPlay_status().intValue() == 0
							&& (type.equals("text")
									|| type.equals("location") || type
										.equals("image"))) {
						// 从服务器写已读回执
						readMsg(msg);
					}

					// 更新头像缓存
					if (directiond.equals("in")
							&& !TextUtils.isEmpty(groupType)) {
						headPhotos.add(msg);
						onUpdateHeadPhoto();
					}
				} else {
					if (ApplicationHelper.isBackground(ChatActivity.this)) {
						Utility.DebugMsg("当前应用处于后台运行中");
						// 存放在一个缓存集合中，在重新打开应用的时候写入已读
						screenMsgList.add(msg);
						isBackground = true;
					} else {
						Utility.DebugMsg("当前应用处于锁屏状态");
						screenMsgList.add(msg);
					}
				}

				// A group name in the message renames the conversation title, covering group
				// renames.
				if (!TextUtils.isEmpty(msg.getGroup_name())) {
					title = msg.getGroup_name();
					titleView.setText(title);
					groupName = msg.getGroup_name();
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						// The whole list reloads from the newest page; isRec skips read() since
						// receipts were handled above.
						msgList.clear();
						loadData(true);

						scrollToEnd();
					}
				});

				// 本地对应消息已读（只改已读状态：文件可能正在下载，广播里的是旧数据）
				msg.setView_status(1);
				dao.getDatabase().execSQL("update msg set view_status = 1 where id=?",
						new Object[] { msg.getId() });
				MessageHelper.saveMsgGroup(msg.getType(), appCode, groupType,
						groupId, title, otherId, app);

				// 更新消息通知
				String[] argsNames = { "groupType", "groupId", "otherId",
						"userId" };
				String[] argsValues = {
						groupType,
						groupId == null ? null : groupId.toString(),
						otherId == null ? null : otherId.toString(),
						currentUser.getUser_id().toString() };
				BroadcastHelper.getInstance().sendNativeBroadcast(
						ChatActivity.this, "com.taskmsg.chatMsgView",
						argsNames, argsValues);
			} else if (action.equals("com.taskmsg.chatMsgView")) {
				// "taskmsg" args are ignored. Message JSON updates the matching row's type,
				// content and direction, saves it viewed and deletes its local file. Empty args
				// only refresh the list.
				String args = intent.getStringExtra("args");
				if (!TextUtils.isEmpty(args)) {
					if (args.equals("taskmsg"))
						return;

					try {
						Msg dbmsg = Utility.CreateGson().fromJson(args,
								Msg.class);
						for (Msg msg : msgList) {
							if (msg.getId().equals(dbmsg.getId())) {
								msg.setContent_type(dbmsg.getContent_type());
								msg.setContent(dbmsg.getContent());
								msg.setDirectiond(dbmsg.getDirectiond());

								chatListAdapter.notifyDataSetChanged();

								// 更新本地
								msg.setView_status(1);
								dao.update(msg);
								MessageHelper.saveMsgGroup(msg.getType(), appCode,
										groupType, groupId, title, otherId, app);

								// 更新消息通知
								BroadcastHelper.getInstance().sendNativeBroadcast(app,
										"com.taskmsg.chatMsgView", "");

								// 删除文件
								try {
									if (msg.getType().equals(
											"im_file")
											&& !TextUtils.isEmpty(msg.getFile_path())) {
										File file = new File(msg.getFile_path());
										if (file.exists())
											file.delete();
									}
								} catch (Exception e) {
									Utility.DebugError(e);
								}
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				chatListAdapter.notifyDataSetChanged();
			} else if (action.equals("com.taskmsg.chatMsgCall")) {
				// "group_call" adds the message carried in "value"; any other JSON updates the
				// matching call row's content and play status.
				String args = intent.getStringExtra("args");
				if (TextUtils.isEmpty(args))
					return;

				if (args.equals("group_call")) {
					String value = intent.getStringExtra("value");
					Msg groupMsg = Utility.CreateGson().fromJson(value,
							Msg.class);
					chatListAdapter.addData(groupMsg, true, false);
				} else {
					Msg callMsg = Utility.CreateGson().fromJson(args,
							Msg.class);
					for (Msg msg : msgList) {
						if (msg.getId().equals(callMsg.getId())) {
							msg.setContent(callMsg.getContent());
							msg.setPlay_status(callMsg.getPlay_status());

							chatListAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
			} else if (action.equals("com.taskmsg.chatFileStart")) {
				// The adapter to refresh follows selectStatus: 0 is the chat list, 2 the file
				// list, 3 the photo grid.
				String args = intent.getStringExtra("args");
				Msg bMsg = Utility.CreateGson().fromJson(args, Msg.class);
				for (Msg msg : msgList) {
					if (msg.getId().equals(bMsg.getId())) {
						msg.setFile_size(bMsg.getFile_size());
						msg.setTransfer_status(bMsg.getTransfer_status());
						msg.setFile_transferred_size(0l);

						handler.post(new Runnable() {
							public void run() {
								if (selectStatus == 0)
									chatListAdapter.notifyDataSetChanged();
								else if (selectStatus == 2)
									groupFileAdapter.notifyDataSetChanged();
								else if (selectStatus == 3)
									groupPhotoAdapter.notifyDataSetChanged();
							}
						});
						break;
					}
				}
			} else if (action.equals("com.taskmsg.chatFileProgress")) {
				String args = intent.getStringExtra("args");
				Msg bMsg = Utility.CreateGson().fromJson(args, Msg.class);
				for (Msg msg : msgList) {
					if (msg.getId().equals(bMsg.getId())) {
						msg.setFile_transferred_size(bMsg
								.getFile_transferred_size());

						handler.post(new Runnable() {
							public void run() {
								if (selectStatus == 0)
									chatListAdapter.notifyDataSetChanged();
								else if (selectStatus == 2)
									groupFileAdapter.notifyDataSetChanged();
								else if (selectStatus == 3)
									groupPhotoAdapter.notifyDataSetChanged();
							}
						});

						break;
					}
				}
			} else if (action.equals("com.taskmsg.chatFileFinish")) {
				String args = intent.getStringExtra("args");
				Msg bMsg = Utility.CreateGson().fromJson(args, Msg.class);
				// index tracks the list position so onImageClick can be called with it. A
				// successful transfer updates the full-file fields; otherwise, if only the
				// thumbnail finished, the thumbnail fields are updated using the broadcast's
				// file_transferred_size.
				int index = 0;
				for (final Msg msg : msgList) {
					if (msg.getId().equals(bMsg.getId())) {
						msg.setServer_id(bMsg.getServer_id());
						msg.setReceivers_count(bMsg.getReceivers_count());

						if (bMsg.getTransfer_status() == MessageHelper.Transfer_status_success) {
							msg.setFile_transferred_size(bMsg
									.getFile_transferred_size());
							msg.setTransfer_status(MessageHelper.Transfer_status_success);
						} else if (bMsg.getThumbnail_transfer_status() == MessageHelper.Transfer_status_success) {
							msg.setThumbnail_transferred_size(bMsg
									.getFile_transferred_size());
							msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_success);
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								if (selectStatus == 0)
									chatListAdapter.notifyDataSetChanged();
								else if (selectStatus == 2)
									groupFileAdapter.notifyDataSetChanged();
								else if (selectStatus == 3)
									groupPhotoAdapter.notifyDataSetChanged();
							}
						});

						// When the download was started from a tap on this screen, the image or
						// file is opened as soon as it arrives.
						if (isCurPageDownload) {
							if (msg.getContent_type().equals(
									"image")) {
								onImageClick(index);
							} else if (msg.getContent_type().equals(
									"file")) {
								onMsgClick(msg);
							}
						}

						// Every completed transfer except received voice and video gets an
						// attachment record; for those two the list is refreshed and onReceive
						// returns early.
						if (msg.getTransfer_status() == MessageHelper.Transfer_status_success) {
							// 收到的语音和小视频不写入附件表
							if (msg.getDirectiond().equals("in")
									&& (msg.getContent_type().equals(
											"voice") || msg
											.getContent_type()
											.equals("video"))) {
								chatListAdapter.notifyDataSetChanged();
								return;
							}

							File_record file_record = createFileRecordMsg();
							file_record.setType(msg.getContent_type());
							file_record.setFile_path(msg.getFile_path());
							file_record.setFile_size(msg
									.getFile_transferred_size());
							file_record.setFile_name(FileHelper.getFileName(msg
									.getFile_path()));

							recordDao.insert(file_record);
						}
						break;
					}
					index++;
				}

			} else if (action.equals("com.taskmsg.chatFileFail")) {
				String args = intent.getStringExtra("args");
				Msg bMsg = Utility.CreateGson().fromJson(args, Msg.class);
				for (Msg msg : msgList) {
					if (msg.getId().equals(bMsg.getId())) {
						msg.setTransfer_status(MessageHelper.Transfer_status_fail);

						handler.post(new Runnable() {
							public void run() {
								if (selectStatus == 0)
									chatListAdapter.notifyDataSetChanged();
								else if (selectStatus == 2)
									groupFileAdapter.notifyDataSetChanged();
								else if (selectStatus == 3)
									groupPhotoAdapter.notifyDataSetChanged();
							}
						});

						break;
					}
				}
			} else if (action
					.equals("com.taskmsg.attachmentDownloadFinishById")) {
				// Moves the avatar queue on: drops its head, clears isLoadHead and starts the next
				// check. onUpdateHeadPhoto sends this same action for senders without an avatar,
				// which keeps the queue moving.
				String args = intent.getStringExtra("args");
				if (headPhotos.size() > 0) {
					try {
						if (!TextUtils.isEmpty(args)) {
							chatListAdapter.notifyDataSetChanged();
						}
						headPhotos.remove(0);
						isLoadHead = false;
						onUpdateHeadPhoto();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (action.equals("com.taskmsg.groupUpdate")) {
				// Group member changes reload receivers only when memberCount is below 101.
				if (memberCount < 101)
					getGroupReceivers();
			} else if (action.equals("com.taskmsg.groupDelete")) {
				// args is "type,id"; e.g. "role,12" closes this screen when it shows role group
				// 12.
				String args = intent.getStringExtra("args");
				if (TextUtils.isEmpty(args) || TextUtils.isEmpty(groupType)
						|| groupId == null)
					return;

				String items[] = args.split(",");
				if (groupType.equals(items[0])
						&& groupId == Integer.parseInt(items[1])) {
					finish();
				}
			} else if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				// State 0 means unplugged. Plugging in stops the current clip so the next one
				// plays with the headset mode.
				if (intent.getIntExtra("state", 0) == 0) {
					isInsertEar = false;
				} else {
					isInsertEar = true;
					stopAudio();
				}
			} else if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				// The audio output is about to fall back to the speaker, so the headset flag is
				// cleared and playback stops.
				isInsertEar = false;
				stopAudio();
			} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				Utility.DebugMsg("蓝牙已连接");
				isBloothEar = true;
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				Utility.DebugMsg("蓝牙连接已断开");
				isBloothEar = false;
			} else if (action.equals("com.taskmsg.iMSocketSendMsgRet")) {
				try {
					// res is the server reply and req the request that was sent; the reply's type
					// picks the branch.
					String res = intent.getStringExtra("res");
					String req = intent.getStringExtra("req");
					Gson gson = Utility.CreateGson();

					HashMap<String, Object> mapRes = gson.fromJson(res,
							HashMap.class);
					String type = mapRes.get("type").toString();

					if (type.equals("readMsgRet")) {// 写已读
						Utility.DebugMsg("-----------Tcp已读回执响应------------");
						HashMap<String, Object> mapReq = gson.fromJson(req,
								HashMap.class);
						// For each id in the request, incoming rows other than text, location,
						// image and notice with that server id get play_status 1 for voice and 2
						// otherwise; the refresh is posted.
						String msgIds = mapReq.get("msgId").toString();
						try {

							for (String id : msgIds.split(",")) {
								for (Msg dbmsg : ChatActivity.this.msgList) {
									String curType = dbmsg.getContent_type();
									if (!dbmsg.getDirectiond().equals("out")
											&& !curType
													.equals("text")
											&& !curType
													.equals("location")
											&& !curType
													.equals("image")
											&& !curType
													.equals("notice")
											&& dbmsg.getServer_id() != null
											&& dbmsg.getServer_id() == Integer
													.parseInt(id)) {
										if (curType
												.equals("voice"))
											dbmsg.setPlay_status(1);
										else
											dbmsg.setPlay_status(2);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								chatListAdapter.notifyDataSetChanged();
							}
						});
					} else if (type.equals("sendChatMsgRet")) {// 文本消息
						Utility.DebugMsg("-----------Tcp文本消息响应------------");
						HashMap<String, Object> mapReq = gson.fromJson(req,
								HashMap.class);
						// The request's msgId is the local id and the reply's msgId is the server
						// id. On success the row is saved, then sendChatMsgSuccess is rebroadcast
						// and this same Receiver updates the in-memory row from it.
						String id = mapReq.get("msgId").toString();
						if (mapRes.get("code").toString().equals("0")) {
							Msg dbMsg = MessageHelper.loadMsgById(id, app);
							if (dbMsg != null) {
								dbMsg.setServer_id(Integer.parseInt(mapRes.get("msgId").toString()));
								dbMsg.setReceivers_count(Integer.parseInt(mapRes.get("receiversCount").toString()));
								dbMsg.setTransfer_status(MessageHelper.Transfer_status_success);
								dao.update(dbMsg);
							}
							BroadcastHelper.getInstance().sendNativeBroadcast(app,
									"com.taskmsg.sendChatMsgSuccess",
									new String[] { "args", "serverId", "receiversCount" },
									new String[] { id, mapRes.get("msgId").toString(),
											mapRes.get("receiversCount").toString() });
						} else {
							BroadcastHelper.getInstance().sendNativeBroadcast(app,
									"com.taskmsg.sendChatMsgFail", id);
						}
					} else if (type.equals("chat/revokeMsgRet")) {// 撤回
						HashMap<String, Object> mapReq = gson.fromJson(req,
								HashMap.class);
						// A successful revoke turns the row with that server id into an incoming
						// notice and updates the summary; a failure alerts the server's message.
						if (mapRes.get("code").toString().equals("0")) {
							String serverId = mapReq.get("msgId").toString();
							for (Msg msg : msgList) {
								if (msg.getServer_id() != null
										&& serverId.equals(msg.getServer_id().toString())) {
									msg.setDirectiond("in");
									msg.setContent_type("notice");
									msg.setContent("你撤回了一条消息");
									dao.update(msg);
									chatListAdapter.notifyDataSetChanged();
									MessageHelper.saveMsgGroup("im_msg", appCode,
											groupType, groupId, groupName, otherId, app);
									BroadcastHelper.getInstance().sendNativeBroadcast(
											ChatActivity.this, "com.taskmsg.chatMsgView", "");
									break;
								}
							}
						} else if (mapRes.get("message") != null) {
							ApplicationHelper.Alert(ChatActivity.this,
									mapRes.get("message").toString());
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Pull-to-refresh header views, created in createHeaderView and updated by the category list's
	 * pull listener.
	 */
	private TextView headerTextView;
	private ImageView headerImageView;
	private ProgressBar headerProgressBar;
	/**
	 * Starts true; findView sets it false when task messages are disabled, which also removes that
	 * tab from updateSelectedStatue.
	 */
	private boolean isShowTaskMsg = true;

	/**
	 * 消息分类
	 * 
	 * @param v
	 */
	public void onChatTabClick(View v) {
		// Each tab sets selectStatus and curType: "all" (0) shows the keyboard and chat list. Task
		// messages (1), files, voice and video (2) use the file list, and images (3) use the grid;
		// non-"all" tabs hide the keyboard bar.
		updateSelectedStatue(v.getId());

		switch (v.getId()) {
		case R.id.tb_all:// 消息
			selectStatus = 0;
			curType = "all";
			break;

		case R.id.tb_taskmsg:
			selectStatus = 1;
			curType = "taskmsg";
			break;

		case R.id.tb_file:// 文件
			selectStatus = 2;
			curType = "file";
			break;

		case R.id.tb_pic:// 图片
			selectStatus = 3;
			curType = "image";
			break;

		case R.id.tb_voice:// 语音
			selectStatus = 2;
			curType = "voice";
			break;

		case R.id.tb_video:// 视频
			selectStatus = 2;
			curType = "video";
			break;

		default:
			break;
		}

		if (curType.equals("all")) {
			kv_bar.getKeyboardLayout().setVisibility(View.VISIBLE);
			swipeRefreshLayout.setVisibility(View.VISIBLE);
			swipe_refresh.setVisibility(View.GONE);
		} else {
			kv_bar.hideAutoView();
			kv_bar.getKeyboardLayout().setVisibility(View.GONE);
			swipeRefreshLayout.setVisibility(View.GONE);
			swipe_refresh.setVisibility(View.VISIBLE);

			if (selectStatus == 3) {// 图片显示
				listview_group.setVisibility(View.GONE);
				gride_group.setVisibility(View.VISIBLE);
			} else {
				listview_group.setVisibility(View.VISIBLE);
				gride_group.setVisibility(View.GONE);
			}
		}

		// Switching tabs clears the list and reloads from the newest page with the new filter; the
		// posted step then scrolls the chat or refreshes the category adapter.
		msgList.clear();
		loadData(true);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (selectStatus == 0) {
					scrollToEnd();
				} else if (selectStatus == 1 || selectStatus == 2) {
					groupFileAdapter.notifyDataSetChanged();
				} else if (selectStatus == 3) {
					groupPhotoAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void updateSelectedStatue(int sid) {
		// Checks only the clicked tab and unchecks the others; the task-message tab is included
		// only while it is shown.
		int[] ids = { R.id.tb_all, R.id.tb_file, R.id.tb_pic, R.id.tb_voice,
				R.id.tb_video };
		if (this.isShowTaskMsg)
			ids = new int[] { R.id.tb_all, R.id.tb_taskmsg, R.id.tb_file,
					R.id.tb_pic, R.id.tb_voice, R.id.tb_video };

		for (int id : ids) {
			ToggleButton tb = (ToggleButton) this.findViewById(id);
			tb.setChecked(id == sid);
		}
	}

	/**
	 * Checks a location fix: a coordinate pair of Double.MIN_VALUE or 0 on both axes, or a fix
	 * type other than GPS, network, offline or cache, is reported in a toast; a valid fix is only
	 * logged. The progress dialog is closed on the main thread, and the client is always stopped
	 * in finally.
	 */
	class ChatLocationListener implements BDLocationListener {
		LocationClient client;
		private ProgressDialog pd;

		public ChatLocationListener(LocationClient client, ProgressDialog pd) {
			this.client = client;
			this.pd = pd;
		}

		@Override
		public void onReceiveLocation(BDLocation bdLocation) {
			try {
				if (pd != null) {
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									ChatActivity.this);
						}
					});
				}

				if ((bdLocation.getLatitude() == Double.MIN_VALUE && bdLocation
						.getLongitude() == Double.MIN_VALUE)
						|| (bdLocation.getLatitude() == 0 && bdLocation
								.getLongitude() == 0))
					throw new Exception("0,位置返回结果无效");

				int locType = bdLocation.getLocType();
				if (locType != BDLocation.TypeGpsLocation
						&& locType != BDLocation.TypeNetWorkLocation
						&& locType != BDLocation.TypeOffLineLocation
						&& locType != BDLocation.TypeCacheLocation)
					throw new Exception("1,位置信息类型无效");

				String locMsg = bdLocation.getLongitude() + ","
						+ bdLocation.getLatitude() + ","
						+ "android";
				Utility.DebugMsg(locMsg);
			} catch (Exception e) {
				try {
					ApplicationHelper.toastLong(ChatActivity.this,
							"获取位置信息失败：" + e.getMessage());
					return;
				} catch (Exception ex) {
					Utility.DebugError(ex);
				}
			} finally {
				try {
					client.stop();
				} catch (Exception ex) {
				}
			}
		}
	}

	private void onUpdateHeadPhoto() {
		// Handles only the head of headPhotos, one at a time thanks to isLoadHead. Senders without
		// an avatar (null or 0) and failed checks broadcast attachmentDownloadFinishById at once,
		// so the Receiver moves on to the next.
		if (headPhotos.size() == 0 || isLoadHead)
			return;

		isLoadHead = true;
		Msg bean = headPhotos.get(0);

		if (bean.getSender_head_id() == null
				|| bean.getSender_head_id() == 0) { // 无用户头像，直接处理下一个
			Utility.DebugMsg("----------用户 " + bean.getSender_name()
					+ " 无头像---------------");
			BroadcastHelper.getInstance().sendNativeBroadcast(this,
					"com.taskmsg.attachmentDownloadFinishById", "");
			return;
		}

		try {
			UserHelper.CheckUserHead(ChatActivity.this, bean.getSender_name(),
					bean.getSender_id(), bean.getSender_head_id());
		} catch (Exception e) {
			// 头像获取失败，继续处理下一个
			BroadcastHelper.getInstance().sendNativeBroadcast(this,
					"com.taskmsg.attachmentDownloadFinishById", "");
		}
	}

	private void onSwipeRefresh() {
		// Binds the adapters to msgList and tracks the chat list's scroll state for scrollToEnd;
		// starting a touch scroll also closes the keyboard-bar panels.
		chatListAdapter = new ChattingListAdapter(this, msgList);
		lv_chat.setAdapter(chatListAdapter);

		lv_chat.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int state) {
				switch (state) {
				case SCROLL_STATE_IDLE:
					isLvChatScrolling = false;
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					isLvChatScrolling = true;
					kv_bar.hideAutoView();
					break;
				case SCROLL_STATE_FLING:
					isLvChatScrolling = true;
					break;
				default:
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// Category views (groups, or no peer id) get their own adapters, a pull-down that reloads
		// from the newest page, and loading of the next page when scrolled to the bottom.
		if (!TextUtils.isEmpty(groupType) || otherId == null) {
			groupFileAdapter = new ChatGroupFileAdapter(this, msgList);
			listview_group.setAdapter(groupFileAdapter);
			groupPhotoAdapter = new ChatGroupPhotoAdapter(this, msgList);
			gride_group.setAdapter(groupPhotoAdapter);

			swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
				@Override
				public void onRefresh() {
					// loadData runs synchronously here, so the header returns to its idle state in
					// the same call.
					headerTextView.setText("正在刷新");
					headerProgressBar.setVisibility(View.GONE);
					headerProgressBar.setVisibility(View.VISIBLE);
					msgList.clear();
					loadData(true);
					swipe_refresh.setRefreshing(false);
					headerProgressBar.setVisibility(View.GONE);
				}

				@Override
				public void onPullDistance(int distance) {

				}

				@Override
				public void onPullEnable(boolean enable) {
					headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
					headerImageView.setVisibility(View.VISIBLE);
					headerImageView.setRotation(enable ? 180 : 0);
				}
			});

			swipe_refresh.setHeaderView(this.createHeaderView());
			listview_group.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					switch (scrollState) {
					case SCROLL_STATE_IDLE:
						// Idle at the last row loads the next 20 older rows, appended at the end.
						if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
							swipe_refresh.setEnabled(false);
							loadData(false);
						}
						break;
					case SCROLL_STATE_TOUCH_SCROLL:

						break;
					case SCROLL_STATE_FLING:

						break;
					}
				}

				@Override
				public void onScroll(AbsListView absListView, int first,
						int visible, int total) {
					// The pull gesture is enabled only when the first row is at index 0 and flush
					// with the top, so it does not take over normal upward scrolling.
					View firstVisibleItemView = absListView.getChildAt(first);
					if (first == 0
							&& (firstVisibleItemView == null || firstVisibleItemView
									.getTop() == 0)) {
						swipe_refresh.setEnabled(true);
					} else {
						swipe_refresh.setEnabled(false);
					}
				}
			});

			gride_group.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					switch (scrollState) {
					case SCROLL_STATE_IDLE:
						if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
							swipe_refresh.setEnabled(false);
							loadData(false);
						}
						break;
					}
				}

				@Override
				public void onScroll(AbsListView absListView, int first,
						int visible, int total) {
					View firstVisibleItemView = absListView.getChildAt(first);
					if (first == 0
							&& (firstVisibleItemView == null || firstVisibleItemView
									.getTop() == 0)) {
						swipe_refresh.setEnabled(true);
					} else {
						swipe_refresh.setEnabled(false);
					}
				}
			});
		}
	}

	/**
	 * Header with an arrow that onPullEnable turns 180 degrees once the pull is far enough to
	 * release; the spinner starts hidden.
	 */
	private View createHeaderView() {
		View headerView = LayoutInflater.from(swipe_refresh.getContext())
				.inflate(R.layout.pull_refresh_head, null);
		headerProgressBar = (ProgressBar) headerView
				.findViewById(R.id.pb_view);
		headerTextView = (TextView) headerView.findViewById(R.id.text_view);
		headerTextView.setText("下拉刷新");
		headerImageView = (ImageView) headerView
				.findViewById(R.id.image_view);
		headerImageView.setVisibility(View.VISIBLE);
		headerImageView
				.setImageResource(R.drawable.pull_refresh_down_arrow);
		headerProgressBar.setVisibility(View.GONE);
		return headerView;
	}

	private void loadBackgroud() {
		// With bgUrl empty the keyboard bar gets the default background drawable. The other branch
		// loads the user's launch image from the server URL, without a leading slash, and sets it
		// as the background when loading completes.
		String bgUrl = "";
		if (TextUtils.isEmpty(bgUrl)) {
			kv_bar.setBackgroundResource(R.drawable.img_home);
		} else {
			DisplayImageOptions imageOption = new DisplayImageOptions.Builder()
					.bitmapConfig(Bitmap.Config.ALPHA_8).cacheInMemory(false)
					.cacheOnDisk(true).imageScaleType(ImageScaleType.NONE_SAFE)
					.build();
			ImageLoader imageLoader = BitmapHelper
					.getImageLoader(this,
							BitmapHelper.ImageLoaderType_splash);
			String bmPath = currentUser.getLaunch_image();

			if (bmPath.startsWith("/"))
				bmPath = bmPath.substring(1);
			bmPath = app.getServerUrl() + bmPath;

			imageLoader.loadImage(bmPath, imageOption,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String s, View view) {

						}

						@Override
						public void onLoadingFailed(String s, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String s, View view,
								Bitmap bitmap) {
							kv_bar.setBackgroundDrawable(new BitmapDrawable(
									bitmap));
						}

						@Override
						public void onLoadingCancelled(String s, View view) {
						}
					});
		}
	}
}
