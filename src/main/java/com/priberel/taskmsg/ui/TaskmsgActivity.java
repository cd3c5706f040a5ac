package com.priberel.taskmsg.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.im.messages.AppMsg;
import com.priberel.taskmsg.im.messages.ChatMsg;
import com.priberel.taskmsg.im.messages.FileMsg;
import com.priberel.taskmsg.ui.contact.ContactsNewTabFragment;
import com.priberel.taskmsg.ui.message.MessageTabFragment;
import com.priberel.taskmsg.ui.more.MoreTabFragment;
import com.priberel.taskmsg.ui.netdisc.NetDiskNewTabFragment;
import com.priberel.taskmsg.ui.webrtc.AndroidWebRtcClient;
import com.priberel.taskmsg.ui.webrtc.CallBean;
import com.priberel.taskmsg.ui.widget.BadgeView;
import com.priberel.taskmsg.util.AppHelper;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServiceHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.WebHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面：消息、通讯录、应用中心、云盘四个页签，左侧抽屉为个人信息与设置
 */
public class TaskmsgActivity extends BaseActivity {
    public Handler handler = new Handler();
    public BadgeView badgeMsg, badgeRenxin, badgeMail, badgeWorkcircle, badgeMore;
    public View badgePoint;

    private DrawerLayout drawerLayout;
    private LeftFragment leftFragment;
    private MessageTabFragment messageFragment;
    private ContactsNewTabFragment contactsFragment;
    private MoreTabFragment moreFragment;
    private NetDiskNewTabFragment netDiskFragment;
    private BaseTabFragment currentFragment;
    private HashMap<Integer, BaseTabFragment> tabs = new HashMap<Integer, BaseTabFragment>();

    private TextView txtTitle, txtError;
    private Button btnLeft, btnMore;
    private PopupWindow popMoreMenu;
    private List<Map<String, Object>> moreMenuList;
    private Receiver receiver;
    private boolean appsSynced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Local_user user = app.getCurrentUser(false);
        if (user == null) {
            //未登录，转到登录界面
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        app.mainActivity = this;
        //应用列表（各列表界面按应用代码查找）在显示消息等行之前就绪：登录时已读取缓存或从服务端同步，自动登录时读取缓存
        if (app.appMap.isEmpty())
            app.loadApps();
        appsSynced = getIntent().getBooleanExtra("appsSynced", false) && !app.appMap.isEmpty();
        setContentView(R.layout.activity_taskmsg);

        txtTitle = (TextView) findViewById(R.id.txt_title);
        txtError = (TextView) findViewById(R.id.txt_error);
        btnLeft = (Button) findViewById(R.id.btn_left);
        btnMore = (Button) findViewById(R.id.btn_more);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment == netDiskFragment || currentFragment == moreFragment) {
                    currentFragment.onBackKey();
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });
        leftFragment = new LeftFragment();
        getFragmentManager().beginTransaction().replace(R.id.fl_left, leftFragment).commit();

        initTabs(user);
        registerReceivers();

        //自动登录（推送服务未取得会话时）
        ServiceHelper.StartCoreService(this);
        if (TextUtils.isEmpty(app.getSessionId())) {
            app.login(user.getOrg_code(), user.getLoginname(), user.getMobile(), "MD5" + user.getEncryptPassword(), user.getLoginmode(), 0);
        }
        refreshApps();
        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.startPushMsg", "");
        MessageHelper.badgeMsg(app);

        if (getIntent().getBooleanExtra("fromNotify", false)) {
            MessageHelper.cancelNotification(this, getIntent().getStringExtra("notifyTag"), getIntent().getIntExtra("notifyId", 0));
        }
    }

    //按用户的功能开关创建页签
    private void initTabs(Local_user user) {
        RadioGroup rgTab = (RadioGroup) findViewById(R.id.rg_tab);
        boolean onlyAppCenter = user.getOnly_app_center() != null && user.getOnly_app_center() == 1;
        boolean msgTab = !onlyAppCenter && !isOn(user.getDisable_msg_center());
        boolean contactsTab = !onlyAppCenter && !isOn(user.getDisable_address_book());
        boolean moreTab = onlyAppCenter || !isOn(user.getDisable_app_center());
        boolean netDiskTab = !onlyAppCenter && !isOn(user.getAppcenter_netdisk());

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (msgTab) {
            messageFragment = MessageTabFragment.newInstance(this);
            addTab(ft, R.id.rb_message, messageFragment, "消息");
        }
        if (contactsTab) {
            contactsFragment = ContactsNewTabFragment.newInstance(this);
            addTab(ft, R.id.rb_contacts, contactsFragment, "通讯录");
        }
        if (moreTab) {
            moreFragment = MoreTabFragment.newInstance(this);
            addTab(ft, R.id.rb_more, moreFragment, TextUtils.isEmpty(user.getApp_center_title()) ? "应用中心" : user.getApp_center_title());
        }
        if (netDiskTab) {
            netDiskFragment = NetDiskNewTabFragment.newInstance(this);
            addTab(ft, R.id.rb_netdisk, netDiskFragment, "云盘");
        }
        ft.commit();
        getFragmentManager().executePendingTransactions();

        findViewById(R.id.rb_message).setVisibility(msgTab ? View.VISIBLE : View.GONE);
        findViewById(R.id.rb_contacts).setVisibility(contactsTab ? View.VISIBLE : View.GONE);
        findViewById(R.id.rb_more).setVisibility(moreTab ? View.VISIBLE : View.GONE);
        findViewById(R.id.rb_netdisk).setVisibility(netDiskTab ? View.VISIBLE : View.GONE);
        findViewById(R.id.fl_badge_msg).setVisibility(msgTab ? View.VISIBLE : View.GONE);
        findViewById(R.id.fl_badge_contacts).setVisibility(contactsTab ? View.VISIBLE : View.GONE);
        findViewById(R.id.fl_badge_more).setVisibility(moreTab ? View.VISIBLE : View.GONE);
        findViewById(R.id.fl_badge_netdisk).setVisibility(netDiskTab ? View.VISIBLE : View.GONE);
        if (msgTab)
            badgeMsg = (BadgeView) findViewById(R.id.badge_msg);
        if (moreTab)
            badgeMore = (BadgeView) findViewById(R.id.badge_more);

        rgTab.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectTab(checkedId);
            }
        });
        int first = msgTab ? R.id.rb_message : contactsTab ? R.id.rb_contacts : moreTab ? R.id.rb_more : R.id.rb_netdisk;
        ((RadioButton) findViewById(first)).setChecked(true);
        selectTab(first);
    }

    //缓存中读取的应用列表，取得会话后换成服务端的列表（每个主界面一次）
    private void refreshApps() {
        if (appsSynced || TextUtils.isEmpty(app.getSessionId()))
            return;
        appsSynced = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                app.syncApps();
            }
        }).start();
    }

    private boolean isOn(Integer flag) {
        return flag != null && flag == 1;
    }

    private void addTab(FragmentTransaction ft, int tabId, BaseTabFragment fragment, String title) {
        fragment.title = title;
        ((RadioButton) findViewById(tabId)).setText(title);
        tabs.put(tabId, fragment);
        ft.add(R.id.fl_content, fragment).hide(fragment);
    }

    private void selectTab(int tabId) {
        BaseTabFragment fragment = tabs.get(tabId);
        if (fragment == null || fragment == currentFragment)
            return;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (currentFragment != null)
            ft.hide(currentFragment);
        ft.show(fragment).commit();
        getFragmentManager().executePendingTransactions();
        currentFragment = fragment;
        fragment.onSelect();
    }

    public void changeTitle(String title) {
        txtTitle.setText(title);
    }

    //左侧按钮：false为打开侧栏，true为返回
    public void changeLeftIcon(boolean isBack) {
        btnLeft.setText(isBack ? "返回" : "");
        btnLeft.setCompoundDrawablesWithIntrinsicBounds(isBack ? 0 : R.drawable.icon_menu, 0, 0, 0);
    }

    public void createMoreMenu(List<Map<String, Object>> dataList) {
        btnMore.setVisibility(View.INVISIBLE);
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        if (dataList.size() == 0)
            return;
        if (dataList.size() == 1) {
            Map<String, Object> menu = dataList.get(0);
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                Drawable icon = getResources().getDrawable(iconId);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }
            btnMore.setOnClickListener((View.OnClickListener) menu.get("onClick"));
        } else {
            moreMenuList = dataList;
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            listView.setAdapter(new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu,
                    new String[]{"img", "text"}, new int[]{R.id.img_mormenu, R.id.txt_mormenu}));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((View.OnClickListener) moreMenuList.get(position).get("onClick")).onClick(view);
                    if (!isFinishing())
                        popMoreMenu.dismiss();
                }
            });
            popMoreMenu = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popMoreMenu.showAsDropDown(btnMore);
                }
            });
        }
        btnMore.setVisibility(View.VISIBLE);
    }

    @Override
    public void showErrorBar(String msg) {
        txtError.setText(msg);
        txtError.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideErrorBar() {
        txtError.setVisibility(View.GONE);
    }

    //应用中心页面打开的窗口在其opener（应用中心）中执行脚本
    public void evalOpenerScript(String js) {
        if (moreFragment != null && moreFragment.wv_more != null)
            WebHelper.CallJs(moreFragment.wv_more, js);
    }

    private long exitTime = 0;

    //页签已处于首页时的返回：再按一次退到后台
    @Override
    public void onBackKey() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(this, "再按一次返回桌面", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentFragment != null)
                currentFragment.onBackKey();
            else
                onBackKey();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //布局中android:onClick交给对应的页签或侧栏
    public void btnClick(View v) {
        leftFragment.btnClick(v);
    }

    public void onNetDiskClick(View v) {
        netDiskFragment.onNetDiskClick(v);
    }

    public void onViewClick(View v) {
        contactsFragment.onViewClick(v);
    }

    public void onOrgButtonClick(View v) {
        contactsFragment.onOrgButtonClick(v);
    }

    public void onGroupButtonClick(View v) {
        contactsFragment.onGroupButtonClick(v);
    }

    public void onFriendButtonClick(View v) {
        contactsFragment.onFriendButtonClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (currentFragment != null)
            currentFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (receiver != null)
            unregisterReceiver(receiver);
        if (app.mainActivity == this)
            app.mainActivity = null;
        super.onDestroy();
    }

    private void registerReceivers() {
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"push.msg", "push.online", "push.offline", "push.loginOther", "push.orgStructChange",
                "updateContact", "chatMsg", "chatMsgView", "groupUpdate", "groupDelete", "sendChatMsgSuccess", "sendChatMsgFail",
                "chatFileStart", "chatFileFinish", "chatFileFail", "appUnreadCountChange", "rebackMessageTab",
                "changeSelfHead", "changeSelfMotto"})
            filter.addAction("com.taskmsg." + action);
        registerReceiver(receiver, filter);
    }

    //推送服务及各界面的广播
    class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction().substring("com.taskmsg.".length());
            String args = intent.getStringExtra("args");
            try {
                if (action.equals("push.msg")) {
                    onPushMsg(args);
                } else if (action.equals("push.online")) {
                    hideErrorBar();
                    refreshApps();
                } else if (action.equals("push.offline")) {
                    showErrorBar("网络连接已断开，正在重新连接…");
                } else if (action.equals("push.loginOther")) {
                    app.logout(true, "账号在别处登录");
                } else if (action.equals("push.orgStructChange") || action.equals("updateContact")) {
                    if (contactsFragment != null)
                        contactsFragment.onOrgStructChange();
                } else if (action.equals("changeSelfHead")) {
                    leftFragment.showPhoto();
                    if (netDiskFragment != null)
                        netDiskFragment.showPhoto();
                } else if (action.equals("changeSelfMotto")) {
                    leftFragment.showMotto();
                } else if (action.equals("appUnreadCountChange")) {
                    if (moreFragment != null)
                        moreFragment.refreshBadge(args);
                } else if (action.equals("rebackMessageTab")) {
                    if (messageFragment != null)
                        ((RadioButton) findViewById(R.id.rb_message)).setChecked(true);
                } else if (messageFragment != null) {
                    if (action.equals("chatMsg"))
                        messageFragment.onChat(args);
                    else if (action.equals("chatMsgView"))
                        messageFragment.onChatMsgView(args);
                    else if (action.equals("groupUpdate") || action.equals("groupDelete"))
                        messageFragment.onGroupChange(args);
                    else if (action.equals("sendChatMsgSuccess"))
                        messageFragment.onSendChatMsgSuccess(args);
                    else if (action.equals("sendChatMsgFail"))
                        messageFragment.onSendChatMsgFail(args);
                    else if (action.equals("chatFileStart"))
                        messageFragment.onChatFileStart(args);
                    else if (action.equals("chatFileFinish"))
                        messageFragment.onChatFileFinish(args);
                    else if (action.equals("chatFileFail"))
                        messageFragment.onChatFileFail(args);
                    MessageHelper.badgeMsg(app);
                }
            } catch (Exception e) {
                Utility.DebugError(e);
            }
        }
    }

    /**
     * 推送服务转来的消息：存入本地消息库、更新会话，再回执给推送服务
     * @param args push.db.Msg 列表的JSON
     */
    private void onPushMsg(String args) {
        Gson gson = Utility.CreateGson();
        com.priberel.taskmsg.push.db.Msg[] pushMsgs = gson.fromJson(args, com.priberel.taskmsg.push.db.Msg[].class);
        for (com.priberel.taskmsg.push.db.Msg pushMsg : pushMsgs) {
            try {
                if (MessageHelper.loadMsgByServerId(pushMsg.getServer_id(), this) == null)
                    saveMsg(pushMsg.getType(), pushMsg.getContent(), gson);
            } catch (Exception e) {
                Utility.DebugError(e);
            }
            BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.push.msgReceive",
                    new String[]{"msgId"}, new String[]{pushMsg.getId()});
        }
        MessageHelper.badgeMsg(app);
    }

    private void saveMsg(String type, String content, Gson gson) throws Exception {
        Local_user user = app.getCurrentUser(false);
        Msg msg = new Msg();
        msg.setId(Utility.GetGUID());
        msg.setOrg_id(user.getOrg_id());
        msg.setUser_id(user.getUser_id());
        msg.setCreate_time(new Date());
        msg.setView_status(0);
        msg.setPlay_status(0);
        msg.setTransfer_status(MessageHelper.Transfer_status_success);
        String action;
        if (type.equals("appMsg")) {
            //内容为对象的应用消息（任讯等）：title 作会话名称，templateId 为模板
            HashMap<String, Object> raw = gson.fromJson(content, app.mapTypeToken);
            Integer templateId = null;
            if (raw.get("content") instanceof HashMap) {
                HashMap<String, Object> obj = (HashMap<String, Object>) raw.get("content");
                raw.put("content", obj.get("title") != null ? obj.get("title") : obj.get("content"));
                if (obj.get("templateId") != null)
                    templateId = Integer.valueOf(obj.get("templateId").toString());
                content = gson.toJson(raw);
            }
            AppMsg appMsg = gson.fromJson(content, AppMsg.class);
            if (AppHelper.processGroupMsg(this, appMsg, app))
                return;
            if ("sys.ReadRet".equals(appMsg.getAppCode())) {
                //已读回执：阅读人读了自己发出的哪条消息
                msg.setServer_id(appMsg.getAppDataId());
                msg.setSender_id(appMsg.getSenderId());
                msg.setType(appMsg.getAppDataType());
                msg.setMsg_time(appMsg.getSendtime());
                MessageHelper.saveMsg_Read(app, msg);
                return;
            }
            msg.setServer_id(appMsg.getId());
            msg.setType("app_msg");
            msg.setDirectiond("in");
            msg.setContent_type("text");
            msg.setContent(TextUtils.isEmpty(appMsg.getMessage()) ? appMsg.getContent() : appMsg.getMessage());
            msg.setMsg_time(appMsg.getSendtime());
            msg.setSender_id(appMsg.getSenderId());
            msg.setSender_name(appMsg.getSenderName());
            msg.setReceiver_id(user.getUser_id());
            msg.setApp_code(appMsg.getAppCode());
            msg.setApp_data_type(appMsg.getAppDataType());
            msg.setRecord_id(appMsg.getAppDataId());
            msg.setTemplateId(templateId);
            session().getMsgDao().insert(msg);
            MessageHelper.saveMsgGroup("app_msg", msg.getApp_code(), false, msg.getRecord_id(), msg.getApp_data_type(),
                    null, null, appMsg.getContent(), null, app);
            action = "com.taskmsg.appMsg";
            if (messageFragment != null)
                messageFragment.onAppmsg();
            if (moreFragment != null)
                moreFragment.refreshBadge(msg.getApp_code());
        } else {
            String groupType, groupName;
            int groupId, senderId;
            CallBean call = null;
            String callType = null;
            if (type.equals("fileMsg")) {
                FileMsg fileMsg = gson.fromJson(content, FileMsg.class);
                msg.setServer_id(fileMsg.getId());
                msg.setContent_type(fileMsg.getFileType());
                msg.setContent(fileMsg.getFileName());
                msg.setFile_size(fileMsg.getFileSize());
                msg.setSeconds(fileMsg.getSeconds());
                msg.setMsg_time(fileMsg.getSendtime());
                msg.setSender_name(fileMsg.getSenderName());
                msg.setTransfer_status(MessageHelper.Transfer_status_no);
                msg.setFile_transferred_size(0l);
                //本地保存位置：用户缓存目录/chat/文件ID/文件名
                String dir = user.getCacheDir() + "chat/" + fileMsg.getId() + "/";
                msg.setFile_path(dir + fileMsg.getFileName());
                msg.setThumbnail(0);
                if ("image".equals(fileMsg.getFileType())) {
                    msg.setThumbnail(1);
                    msg.setThumbnail_path(dir + "thumb_" + fileMsg.getFileName());
                    msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_no);
                    msg.setThumbnail_transferred_size(0l);
                }
                groupType = fileMsg.getGroupType();
                groupId = fileMsg.getGroupId();
                groupName = fileMsg.getGroupName();
                senderId = fileMsg.getSenderId();
            } else {
                ChatMsg chatMsg = gson.fromJson(content, ChatMsg.class);
                //通话控制消息交给通话界面，不作聊天记录
                String contentType = chatMsg.getContentType();
                if ("quit".equals(contentType) || "switch".equals(contentType) || "busy".equals(contentType) || "camera".equals(contentType)) {
                    BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.chatMsgCallQuit",
                            new String[]{"args", "content"}, new String[]{contentType, content});
                    return;
                }
                //撤回提示：本地那条消息换成提示
                Object revokeId = ((Map<String, Object>) gson.fromJson(content, HashMap.class)).get("revokeMsgId");
                Msg revoked = revokeId == null ? null : MessageHelper.loadMsgByServerId(Integer.parseInt(revokeId.toString()), this);
                if (revoked != null) {
                    revoked.setContent_type("notice");
                    revoked.setContent(chatMsg.getContent());
                    revoked.setDirectiond("in");
                    session().getMsgDao().update(revoked);
                    boolean single = TextUtils.isEmpty(revoked.getGroup_type());
                    MessageHelper.saveMsgGroup("im_msg", null, revoked.getGroup_type(), revoked.getGroup_id(),
                            single ? revoked.getSender_name() : revoked.getGroup_name(), single ? revoked.getSender_id() : null, app);
                    BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.chatMsgView", gson.toJson(revoked));
                    return;
                }
                msg.setServer_id(chatMsg.getId());
                //消息中@了自己
                if (chatMsg.getAtUserIds() != null)
                    for (int atId : chatMsg.getAtUserIds())
                        if (atId == user.getUser_id())
                            msg.setAlarm_users("at");
                msg.setContent_type(contentType);
                msg.setContent(chatMsg.getContent());
                if ("call".equals(contentType)) {
                    //通话邀请：记录为通话消息，通话界面结束时改写为结果
                    call = gson.fromJson(chatMsg.getContent(), CallBean.class);
                    callType = "call_audio".equals(call.getAppDataType()) ? "语音" : "视频";
                    msg.setContent("[" + callType + "通话]");
                }
                msg.setMsg_time(chatMsg.getSendtime());
                msg.setSender_name(chatMsg.getSenderName());
                groupType = chatMsg.getGroupType();
                groupId = chatMsg.getGroupId();
                groupName = chatMsg.getGroupName();
                senderId = chatMsg.getSenderId();
            }
            msg.setType(type.equals("fileMsg") ? "im_file" : "im_msg");
            msg.setSender_id(senderId);
            msg.setDirectiond(senderId == user.getUser_id() ? "out" : "in");
            msg.setReceiver_id(user.getUser_id());
            if (!TextUtils.isEmpty(groupType)) {
                msg.setGroup_type(groupType);
                msg.setGroup_id(groupId);
                msg.setGroup_name(groupName);
            }
            session().getMsgDao().insert(msg);
            MessageHelper.saveMsgGroup("im_msg", null, msg.getGroup_type(), msg.getGroup_id(),
                    TextUtils.isEmpty(groupType) ? msg.getSender_name() : groupName,
                    TextUtils.isEmpty(groupType) ? senderId : null, app);
            action = "com.taskmsg.chatMsg";
            //收到的图片先取缩略图，语音直接下载
            if ("image".equals(msg.getContent_type()))
                MessageHelper.receiveFile(app, msg.getServer_id(), msg.getThumbnail_path(), 1);
            else if ("voice".equals(msg.getContent_type()))
                MessageHelper.receiveFile(app, msg.getServer_id(), msg.getFile_path(), 0);
            else if (call != null && AndroidWebRtcClient.isWebRtcAlive())
                //正在通话：由当前通话界面回复忙线
                BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.chatMsgCallQuit",
                        new String[]{"args", "content"}, new String[]{"call_busy", content});
            else if (call != null && (TextUtils.isEmpty(groupType) || ("," + call.getUsers() + ",").contains("," + user.getUser_id() + ",")))
                ApplicationHelper.openConverse(this, callType,
                        TextUtils.isEmpty(groupType) ? senderId : groupId, msg.getServer_id(), msg.getSender_name(),
                        call.getRoom(), call.getPub(), groupType, call.getUsers(), true, false, false);
        }
        BroadcastHelper.getInstance().sendNativeBroadcast(this, action, gson.toJson(msg));
    }

    private DaoSession session() {
        return DBHelper.getSession(this, true);
    }
}
