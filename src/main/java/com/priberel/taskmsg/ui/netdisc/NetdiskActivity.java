/*
 * Runs a network-disk screen with three tabs chosen by the look field: 0 lists personal items, 1
 * lists public items through "public/" service paths, and 2 shows two fixed share folders.
 * Listing, renaming, deleting, locking, passwords, subscriptions and sharing each build an args
 * map, call ServerHelper on a new Thread, and post UI changes back through handler. File bodies
 * move through IMHelper, and the inner Receiver follows their broadcasts by file code or id
 * through four tracking maps. Local copies sit under the user's cache dir in
 * netdisk/<code>/<name>, and FileCacheHelper keeps each file's version and timestamp as JSON.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.im.messages.NetdiskResponseMsg;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.SelectChatActivity;
import com.priberel.taskmsg.ui.contact.ListGroupActivity;
import com.priberel.taskmsg.ui.mail.MailBean;
import com.priberel.taskmsg.ui.mail.MailHomeActivity;
import com.priberel.taskmsg.ui.mail.MailSendActivity;
import com.priberel.taskmsg.ui.mail.MailUtil;
import com.priberel.taskmsg.ui.more.App;
import com.priberel.taskmsg.ui.renxin.RenXinSendActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.AppBadgeHelper;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Network calls run on plain Threads that read look, sortType and folderHis directly. The loaders
 * post every change they make to diskInfos to handler first, so the adapter's list is swapped on
 * the main thread.
 */
public class NetdiskActivity extends BaseActivity {
    private ImageView delete;
    private TextView notice;
    private ListView listview_disk;
    private NetDiskPublicAdapter adapter;
    private ProgressDialog pd;
    private LinearLayout ll_space;
    private EditText et_serach;

    private ToggleButton tb_public;
    private ToggleButton tb_private;
    private LinearLayout ll_footer;
    private LinearLayout rl_search;
    private LinearLayout ll_select;
    private ToggleButton tb_share;
    private TextView text_space;
    private ProgressDialog uploadDialog;
    private SuperSwipeRefreshLayout swipe_refresh;
    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    private ImageView headerImageView;
    /**
     * Tab selector, set by the three tab buttons to 0 (personal), 1 (public) or 2 (share). Service
     * paths get the "public/" prefix when it is 1 and "personal/" when it is 0. The share tab only
     * sets up its two fixed rows.
     */
    private int look;
    /**
     * Created in onCreate on the main thread, so tasks posted from worker threads and from the
     * receiver run on the main looper, where views may be touched.
     */
    private Handler handler;
    private String sortType;

    /**
     * Stack of opened folder ids; the last entry is the folder being listed (see getFolderId).
     * Opening a folder pushes an id, goBack pops one and reloads, and a tab switch clears the
     * stack.
     */
    private ArrayList<Integer> folderHis;
    /**
     * Backing list shared with the adapter. loadData replaces it with folders first, then files,
     * and uploadFile inserts a placeholder at index 0. Positions reported by the ListView index
     * straight into it.
     */
    private List<NetDiskInfo> diskInfos;
    private List<NetDiskVersionInfo> versionLists;

    /**
     * New-file uploads keyed by the GUID file code passed to IMHelper.uploadFile. The Receiver
     * matches the code carried in upload broadcasts against these keys.
     */
    private HashMap<String, NetDiskInfo> diskUploadings;
    /**
     * Downloads started to open a file, keyed by the file id as a string, which is the key that
     * the "ById" download broadcasts carry.
     */
    private HashMap<String, NetDiskInfo> diskDownloadings;
    /**
     * Downloads started by sendDiskFile are kept apart, so a finished one calls sendDiskFile again
     * instead of opening the file.
     */
    private HashMap<String, NetDiskInfo> diskSendDownloadings;
    /**
     * Edited-file uploads from updateFile, keyed by the new GUID code. Their progress goes to
     * uploadDialog rather than to a list row.
     */
    private HashMap<String, NetDiskInfo> updateloadings;

    /**
     * Parallel to fileType: the label picked at index i in onSelectFileType creates a file with
     * extension fileType[i]. For example, index 1 "excel" gives "xlsx".
     */
    private String[] fileSels = { "word", "excel", "ppt", "txt" };
    private String[] fileType = { "docx", "xlsx", "pptx", "txt" };
    /**
     * loadData parses each label. "正序" in it means ascending and anything else descending. The
     * first of "名称", "大小", "类型", "创建时间", "最后更新时间" found picks name, size, type, createtime or
     * lastupdate. Index 9, the default, yields desc by lastupdate.
     */
    private String[] sortTypes = { "名称正序", "名称倒序", "大小正序", "大小倒序", "类型正序", "类型倒序", "创建时间正序",
            "创建时间倒序", "最后更新时间正序", "最后更新时间倒序" };
    /**
     * Records the share channel last picked in onShareTo or selectItem. sendDiskFile compares it
     * when the file is already cached.
     */
    private String currentSendType;
    /**
     * File chosen for chat sharing. sendChat reads it after SelectChatActivity returns with
     * request 1006, so it must be set before that launch.
     */
    private NetDiskInfo sendInfo;
    private String sendFilePath;
    /**
     * shareInfo, shareObj and shareTime are filled by selectShareObj and read by setShareService
     * when a selector returns with request 1002, 1003 or 1004.
     */
    private NetDiskInfo shareInfo;
    private String shareObj;
    private String shareTime;
    /**
     * Holds the "auth" value of a getLoginUserAuth reply handled in getDiskService.
     */
    private String curAuth;
    /**
     * Read once in onCreate and compared with the lock and password owners when the long-press
     * menu is built.
     */
    private int currentUserId;
    /**
     * Folder id from the launching intent. getFolderId falls back to it when folderHis is empty,
     * and clearNotice uses it as the record id of the messages to mark read.
     */
    private Integer OPEN_FOLDER_ID;
    private NetdiskActivity.Receiver receiver = null;
    /**
     * Index into sortTypes of the current order. onSort shows it as the checked choice and updates
     * it on a pick.
     */
    private int sort_checkedItem = 9;
    /**
     * True when the screen is launched with LOOK 0; goBack then returns RESULT_OK to the caller
     * when leaving from the root.
     */
    private boolean isMyFile = false;
    /**
     * Ids of subscribed files as last sent in a list reply's "subscribeRows". setSubscribe keeps
     * it in step so the menu offers either subscribe or unsubscribe.
     */
    private List<Integer> subscirbeLists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.netdisk_activity);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setText("返回");

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText("网盘");
        // The Handler and the lists are created before the adapter, the receiver or any loader can
        // use them.
        handler = new Handler();
        folderHis = new ArrayList<Integer>();
        diskInfos = new ArrayList<NetDiskInfo>();
        versionLists = new ArrayList<NetDiskVersionInfo>();
        diskUploadings = new HashMap<String, NetDiskInfo>();
        diskDownloadings = new HashMap<String, NetDiskInfo>();
        diskSendDownloadings = new HashMap<String, NetDiskInfo>();
        updateloadings = new HashMap<String, NetDiskInfo>();
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        tb_private = (ToggleButton) findViewById(R.id.tb_private);
        tb_public = (ToggleButton) findViewById(R.id.tb_public);
        tb_share = (ToggleButton) findViewById(R.id.tb_share);
        et_serach = (EditText) findViewById(R.id.et_search);
        this.delete = (ImageView) findViewById(R.id.delete);
        this.text_space = (TextView) findViewById(R.id.text_space);
        this.notice = (TextView) findViewById(R.id.notice);
        this.listview_disk = (ListView) findViewById(R.id.lv_netdisc);

        ll_footer = (LinearLayout) findViewById(R.id.ll_footer);
        ll_space = (LinearLayout) findViewById(R.id.ll_space);
        rl_search = (LinearLayout) findViewById(R.id.rl_search);
        ll_select = (LinearLayout) findViewById(R.id.ll_select);
        Intent intent = this.getIntent();
        // A LOOK extra sets the starting tab and the title and hides ll_select. An OPEN_FOLDER_ID
        // extra makes getFolderId start from that folder, and its pending notice and badge are
        // cleared first.
        if (intent.hasExtra("LOOK")) {
            look = intent.getIntExtra("LOOK", 0);
            txtTitle.setText(intent.getStringExtra("TITLE"));
            if (intent.hasExtra("OPEN_FOLDER_ID")) {
                OPEN_FOLDER_ID = intent.getIntExtra("OPEN_FOLDER_ID", 0);
                AppBadgeHelper.updateBadgeNumber(this);
                this.clearNotice();
            }

            ll_select.setVisibility(View.GONE);
            if (look == 0) {
                isMyFile = true;
            }
        }

        swipe_refresh.setHeaderView(createHeaderView());
        // tb_private is checked before the tab choice below. So when look is 2, onShareButtonClick
        // sees needReload as true and builds the two share rows.
        tb_private.setChecked(true);
        ll_space.setVisibility(View.GONE);
        adapter = new NetDiskPublicAdapter(this, diskInfos);
        this.listview_disk.setAdapter(adapter);
        this.sortType = sortTypes[sort_checkedItem];
        this.currentUserId = app.getCurrentUser(false).getUser_id();

        this.onClickListener();
        this.initReceiver();
        this.initSearchEdit();

        // The share tab loads no server list: it shows two built-in folder rows and an empty
        // more-menu. The other tabs get the full more-menu and a first load with the loading
        // dialog.
        if (look == 2) {
            this.onShareButtonClick(null);
        } else {
            this.initMoreMenu(false);
            loadData(null);
        }
    }

    /**
     * Clears the unread state for the folder in OPEN_FOLDER_ID. It cancels the notification tagged
     * NotificationTag_APPBASE plus the code, sets view_status 1 on the matching msg rows, rebuilds
     * the app message group and broadcasts a chat refresh. Any exception is printed and the
     * remaining steps are skipped, for example when appMap has no "netdisk.update" entry.
     */
    private void clearNotice() {
        try {
            String code = "netdisk.update";
            App theApp = app.appMap.get(code);
            MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + code,
                    theApp.getId());

            // The where clause is built by concatenation, e.g. user 7 and folder 15 give "
            // user_id=7 and app_code='netdisk.update' and record_id=15".
            String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='" + code
                    + "'";
            whereStr += " and record_id=" + OPEN_FOLDER_ID;
            DBHelper.executeSql(this, "update msg set view_status = 1 where " + whereStr, null);

            MessageHelper.saveMsgGroup("app_msg", theApp.getApp_code(), theApp.isMsgGroup(), OPEN_FOLDER_ID, null,
                    null, null, null, app);
            BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.chatMsgView", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every edit triggers a reload. A blank or whitespace-only box hides the clear icon and lists
     * the folder unfiltered; otherwise the untrimmed text goes to search. The clear icon empties
     * the box, which fires this watcher again with empty text.
     */
    private void initSearchEdit() {
        et_serach.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (NetdiskActivity.this.et_serach.getText().toString().trim().equals("")) {
                    NetdiskActivity.this.delete.setVisibility(View.GONE);
                    search("");
                } else {
                    NetdiskActivity.this.delete.setVisibility(View.VISIBLE);
                    search(NetdiskActivity.this.et_serach.getText().toString());
                }

            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NetdiskActivity.this.et_serach.setText("");
            }
        });
    }

    /**
     * An empty key lists the current folder. A key that matches the pattern gets an inline error
     * on the field and no request. Anything else is sent as a keyword, so "report" runs a search
     * and "" runs a plain list.
     */
    private void search(final String key) {
        if (!TextUtils.isEmpty(key)) {
            Pattern emoji = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
            Matcher emojiMatcher = emoji.matcher(key);
            if (emojiMatcher.find()) {
                et_serach.setError("不支持输入特殊字符");
                et_serach.requestFocus();
            } else {
                loadData(key);
            }
        } else {
            loadData(null);
        }
    }

    /**
     * Wires list scrolling, item taps, long presses and the pull-to-refresh header callbacks.
     */
    private void onClickListener() {
        listview_disk.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // When firstVisibleItem is 0, child 0 is the top row. Pull-to-refresh is enabled
                // only when that row touches the top edge, or when no child exists yet, so a pull
                // in mid-list scrolls instead of refreshing.
                View firstView = absListView.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                    swipe_refresh.setEnabled(false);
                }
            }
        });
        listview_disk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    final int position, long id) {
                final NetDiskInfo info = diskInfos.get(position);
                // Outside delete mode a tap opens the item. In delete mode (adapter.getDel() true)
                // the tap toggles the row's checked flag, which dels() reads.
                if (!adapter.getDel()) {
                    try {
                        if (info.getCategory().equals("folder")) {
                            // For folders: on the share tab the two fixed rows open
                            // MyShareActivity or OtherShareActivity by name. On the public tab a
                            // password-protected folder asks for its password first. Otherwise the
                            // folder id is pushed and the list reloads inside it.
                            if (look == 2) {
                                Intent intent;
                                if (info.getName().equals("我的共享")) {
                                    intent = new Intent(NetdiskActivity.this, MyShareActivity.class);
                                } else {
                                    intent = new Intent(NetdiskActivity.this, OtherShareActivity.class);
                                }
                                intent.putExtra("type", info.getName());
                                startActivity(intent);
                            } else if (look == 1) {
                                if (info.getPwd_people() != null) {
                                    verifyPassword(info, "打开");
                                } else {
                                    folderHis.add(info.getId());
                                    loadData(null);
                                }
                            } else {
                                folderHis.add(info.getId());
                                loadData(null);
                            }
                        } else if (info.getCategory().equals("file")) {
                            // For files: personal files open directly. Public files ask for a
                            // password if one is set, preview in a web page when auth is "read",
                            // and download or open otherwise. File rows on the share tab take no
                            // action.
                            if (look == 0) {
                                openFile(info);
                            } else if (look == 1) {
                                if (info.getPwd_people() != null) {
                                    verifyPassword(info, "打开");
                                } else if (info.getAuth() != null && info.getAuth().equals("read")) {
                                    onPreview(info);
                                } else {
                                    openFile(info);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The toggle is posted to handler. info and diskInfos.get(position) are the
                    // same object here, so the row flips from its current state.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            diskInfos.get(position).setChecked(!info.getChecked());
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        listview_disk.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Builds the long-press menu from the item and the tab. selectItem later matches
                // these labels by exact text, so they must stay identical to the strings there.
                NetDiskInfo info = diskInfos.get(position);
                String[] items;
                // Personal tab: fixed lists, six entries for files and three for folders.
                if (look == 0) {
                    if (info.getCategory().equals("file")) {
                        items = new String[]{ "分享到", "修改提交", "重命名", "删除", "日志", "版本" };
                    } else {
                        items = new String[]{ "重命名", "共享", "删除" };
                    }

                    NetdiskActivity.this.selectItem(items, info);
                } else if (look == 1) {
                    // Public files start with seven fixed entries, then a subscribe toggle from
                    // subscirbeLists, then lock or unlock, then password entries. For example, an
                    // unlocked file with "full" auth and no password gets ten entries: the seven,
                    // "订阅", "锁定" and "设置密码".
                    List<String> lists = new ArrayList<>();
                    if (info.getCategory().equals("file")) {
                        lists.add("分享到");
                        lists.add("修改提交");
                        lists.add("重命名");
                        lists.add("删除");
                        lists.add("权限");
                        lists.add("日志");
                        lists.add("版本");

                        if (subscirbeLists.size() > 0) {
                            boolean isHave = false;
                            for (Integer subId : subscirbeLists) {
                                // Ids are compared by intValue, because == on two Integer objects
                                // compares references.
                                if (subId.intValue() == info.getId().intValue()) {
                                    isHave = true;
                                    break;
                                }
                            }
                            if (isHave) {
                                lists.add("取消订阅");
                            } else {
                                lists.add("订阅");
                            }
                        } else {
                            lists.add("订阅");
                        }

                        // A locked file offers "解锁" only to the user who locked it. An unlocked
                        // file offers "锁定" only with "modify" or "full" auth.
                        if (info.getLock_status() == 1) {
                            if (info.getLock_people() == currentUserId) {
                                lists.add("解锁");
                            }
                        } else if (info.getAuth() != null
                                && (info.getAuth().equals("modify") || info.getAuth().equals("full"))) {
                            lists.add("锁定");
                        }

                        // Whoever set the password may change or clear it. With no password,
                        // "full" auth may set one. getPwd_people() is unboxed for the == test only
                        // after its null check.
                        if (info.getPwd_people() != null) {
                            if (info.getPwd_people() == currentUserId) {
                                lists.add("修改密码");
                                lists.add("清空密码");
                            }
                        } else if (info.getAuth() != null && info.getAuth().equals("full")) {
                            lists.add("设置密码");
                        }
                    } else {
                        // Public folders get three fixed entries plus the same password rules as
                        // files.
                        lists.add("重命名");
                        lists.add("删除");
                        lists.add("权限");

                        if (info.getPwd_people() != null) {
                            if (info.getPwd_people() == currentUserId) {
                                lists.add("修改密码");
                                lists.add("清空密码");
                            }
                        } else if (info.getAuth() != null && info.getAuth().equals("full")) {
                            lists.add("设置密码");
                        }
                    }
                    items = new String[lists.size()];
                    for (int n = 0; n < lists.size(); n++) {
                        items[n] = lists.get(n);
                    }
                    NetdiskActivity.this.selectItem(items, info);
                } else if (look == 2) {

                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // loadData is asynchronous and shows its own loading dialog, so the header resets
                // right after starting it rather than when the data arrives. The share tab has
                // nothing to reload.
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                if (look != 2) {
                    loadData(null);
                }
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {
                // The arrow turns 180 degrees when releasing would refresh, and back to 0
                // otherwise.
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
    }

    /**
     * Shows the items in a DialogHelper list and dispatches the chosen label by its text. isCancel
     * is set only for a public file whose menu has more than eight entries, that is, when a lock
     * or password entry was added beyond the seven fixed items and the subscribe toggle.
     */
    private void selectItem(final String[] items, final NetDiskInfo info) {
        if (items != null) {
            boolean isCancel = false;
            if (look == 1) {
                if (info.getCategory().equals("file")) {
                    if (items.length > 8) {
                        isCancel = true;
                    }
                }
            }
            DialogHelper dialog = new DialogHelper(NetdiskActivity.this);
            dialog.showDialogList(items, isCancel, new DialogHelper.OnChoiceDialogListener() {
                @Override
                public void onClick(int position) {
                    if (items[position].equals("修改提交")) {
                        updateHand(info);
                    } else if (items[position].equals("重命名")) {
                        alterName(info);
                    } else if (items[position].equals("更新")) {
                        // Status 3, as set by loadData, means the server has a newer version and
                        // the local copy was edited after it was cached. The user is warned before
                        // the download overwrites it.
                        if (info.getStatus() == 3) {
                            new AlertDialog.Builder(NetdiskActivity.this)
                                    .setMessage("您的本地文件已修改，更新后会覆盖掉修改的文件!")
                                    .setTitle("提示")
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadFile(info);
                                        }
                                    })
                                    .setNegativeButton("取消", null)
                                    .show();
                        } else {
                            downloadFile(info);
                        }
                    } else if (items[position].equals("删除")) {
                        deleteFolderOrFile(info);
                    } else if (items[position].equals("权限")) {
                        // The auth, log and version screens get the item id. The version screen
                        // returns request 1001, which reloads the list in onActivityResult.
                        Intent intent = new Intent(NetdiskActivity.this, NetDiskAuthListActivity.class);
                        intent.putExtra("id", info.getId());
                        intent.putExtra("type", info.getCategory());
                        startActivity(intent);
                    } else if (items[position].equals("日志")) {
                        Intent intent = new Intent(NetdiskActivity.this, NetDiskLogActivity.class);
                        intent.putExtra("id", info.getId());
                        intent.putExtra("look", look);
                        startActivity(intent);
                    } else if (items[position].equals("版本")) {
                        Intent intent = new Intent(NetdiskActivity.this, NetDiskVersionActivity.class);
                        intent.putExtra("id", info.getId());
                        intent.putExtra("look", look);
                        intent.putExtra("version", info.getLast_version());
                        startActivityForResult(intent, 1001);
                    } else if (items[position].equals("分享到")) {
                        onShareTo(info);
                    } else if (items[position].equals("共享")) {
                        currentSendType = "共享";
                        Intent intent = new Intent(NetdiskActivity.this, ShareAuthActivity.class);
                        intent.putExtra("id", info.getId());
                        intent.putExtra("type", info.getCategory());
                        startActivity(intent);
                    } else if (items[position].equals("锁定")) {
                        setLock(info);
                    } else if (items[position].equals("解锁")) {
                        setLock(info);
                    } else if (items[position].equals("设置密码")) {
                        // Both password actions open NetDiskPasswordActivity with the item as
                        // "data". Request 1005 reloads without a loading dialog on return.
                        Intent intent = new Intent(NetdiskActivity.this, NetDiskPasswordActivity.class);
                        intent.putExtra("title", "设置密码");
                        intent.putExtra("data", info);
                        startActivityForResult(intent, 1005);
                    } else if (items[position].equals("修改密码")) {
                        Intent intent = new Intent(NetdiskActivity.this, NetDiskPasswordActivity.class);
                        intent.putExtra("title", "修改密码");
                        intent.putExtra("data", info);
                        startActivityForResult(intent, 1005);
                    } else if (items[position].equals("清空密码")) {
                        // Clearing needs no extra input. The map carries folderId or fileId by
                        // category, and the list reloads quietly once the server confirms.
                        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                        if (info.getCategory().equals("folder")) {
                            reqMap.put("folderId", info.getId());
                        } else {
                            reqMap.put("fileId", info.getId());
                        }
                        getDiskService("cancelPassword", true, reqMap, new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(NetdiskActivity.this, "密码已清空", Toast.LENGTH_SHORT).show();
                                        loadData(null, false);
                                    }
                                });
                            }
                        });
                    } else if (items[position].equals("订阅")) {
                        setSubscribe(info, "订阅");
                    } else if (items[position].equals("取消订阅")) {
                        setSubscribe(info, "取消订阅");
                    }
                }
            });
        }
    }

    /**
     * Toggles a file's lock with one call: lockingFile when lock_status is not 1, unlockFile when
     * it is. An unlock of a file locked by someone else is refused locally with an alert naming
     * that user, and no request is sent.
     */
    private void setLock(final NetDiskInfo info) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
        reqMap.put("fileId", info.getId());

        String serviceName = "lockingFile";
        if (info.getLock_status() == 1) {
            serviceName = "unlockFile";
            if (info.getLock_people().intValue() != app.getCurrentUser(false).getUser_id().intValue()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String lockName = UserHelper.getUserNameById(info.getLock_people(), NetdiskActivity.this, "");
                        ApplicationHelper.Alert(NetdiskActivity.this, "该文件已被" + lockName + "锁定,暂时不能进行解锁");
                    }
                });
                return;
            }
        }
        getDiskService(serviceName, false, reqMap, new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // info still holds the lock_status from before the request, because the
                        // reload that refreshes it runs after this check. A value of 1 here
                        // therefore means the file was just unlocked.
                        if (info.getLock_status() == 1) {
                            Toast.makeText(NetdiskActivity.this, "解锁成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(NetdiskActivity.this, "锁定成功", Toast.LENGTH_SHORT).show();
                        }
                        loadData(null, false);
                    }
                });
            }
        });
    }

    /**
     * Subscribing sends type 1 and the current folder id to addSubscribe; unsubscribing sends only
     * fileId to cancelSubscribe. On success subscirbeLists is updated locally without a reload, so
     * the next long press shows the opposite entry.
     */
    private void setSubscribe(final NetDiskInfo info, final String item) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
        reqMap.put("fileId", info.getId());

        String serviceName = "addSubscribe";
        if (item.equals("订阅")) {
            reqMap.put("type", 1);
            reqMap.put("folderId", getFolderId());
        } else {
            serviceName = "cancelSubscribe";
        }
        getDiskService(serviceName, false, reqMap, new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (item.equals("订阅")) {
                            // The contains check keeps a second subscribe of the same file from
                            // adding a duplicate id.
                            if (!subscirbeLists.contains(info.getId())) {
                                subscirbeLists.add(info.getId());
                            }
                            Toast.makeText(NetdiskActivity.this, "订阅成功", Toast.LENGTH_SHORT).show();
                        } else {
                            if (subscirbeLists.contains(info.getId())) {
                                // getId() returns an Integer, so this calls remove(Object) and
                                // drops that id value, not the element at that index.
                                subscirbeLists.remove(info.getId());
                            }
                            Toast.makeText(NetdiskActivity.this, "取消订阅成功", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Deletes nothing itself. It switches the adapter into check mode and shows the footer, where
     * the user picks rows and then calls onDelsClick or onDelsCancelClick.
     */
    private void deleteFolderOrFile(NetDiskInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setDel(true);
                adapter.notifyDataSetChanged();
                ll_footer.setVisibility(View.VISIBLE);
                if (look == 0) {
                    ll_space.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Blocks a re-upload of a file that another user has locked. Otherwise it asks for
     * confirmation and calls updateFile; exceptions from updateFile are only printed.
     */
    private void updateHand(final NetDiskInfo info) {
        if (info.getLock_status() == 1
                && info.getLock_people().intValue() != app.getCurrentUser(false).getUser_id().intValue()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String lockName = UserHelper.getUserNameById(info.getLock_people(), NetdiskActivity.this, "");
                    ApplicationHelper.Alert(NetdiskActivity.this, "该文件已被" + lockName + "锁定,暂时不能进行修改提交");
                }
            });
        } else {
            new AlertDialog.Builder(NetdiskActivity.this)
                    .setMessage("确定文件已经修改,要提交上传")
                    .setTitle("修改提交")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                updateFile(info);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    /**
     * Folder names are capped at 100 characters and file names get no filter. The text is checked
     * and sent as typed, without trimming.
     */
    private void alterName(final NetDiskInfo info) {
        final EditText et = new EditText(this);
        et.setBackgroundResource(R.drawable.edit_white_border);
        et.setText(info.getName());
        if (info.getCategory().equals("folder")) {
            et.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(100) });
        }

        LinearLayout ll = new LinearLayout(NetdiskActivity.this);
        ll.setPadding(20, 30, 20, 30);
        ll.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        new AlertDialog.Builder(NetdiskActivity.this)
                .setTitle("重命名")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(ll)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String name = et.getText().toString();
                        if (!TextUtils.isEmpty(name)) {
                            Pattern emoji = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
                                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                            Matcher emojiMatcher = emoji.matcher(name);
                            if (emojiMatcher.find()) {
                                Toast.makeText(NetdiskActivity.this, "名称不支持特殊字符", Toast.LENGTH_SHORT).show();
                            } else {
                                rename(info.getCategory(), info.getId(), name);
                            }
                        } else {
                            Toast.makeText(NetdiskActivity.this, "名称不能为空", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Builds the channel list from the user's flags, and a null flag counts as enabled. Chat needs
     * neither disable_msg_center nor disable_chat equal to 1, "任讯" needs disable_taskmsg not equal
     * to 1, and mail needs Utility.isShowMail. The personal tab adds internal share and external
     * link; the public tab adds only external link.
     */
    private void onShareTo(final NetDiskInfo info) {
        Local_user curUser = app.getCurrentUser(false);
        Integer disable_msg_center = curUser.getDisable_msg_center();
        Integer disable_chat = curUser.getDisable_chat();
        Integer disable_taskmsg = curUser.getDisable_taskmsg();
        final List<String> lists = new ArrayList<>();

        // For example, disable_chat 1 hides "聊天" even when disable_msg_center is null.
        if ((disable_msg_center == null || disable_msg_center != 1) && (disable_chat == null || disable_chat != 1)) {
            lists.add("聊天");
        }

        if (disable_taskmsg == null || disable_taskmsg != 1) {
            lists.add("任讯");
        }

        if (Utility.isShowMail(app)) {
            lists.add("邮件");
        }

        if (look == 0) {
            lists.add("内部共享");
            lists.add("外部链接");
        } else if (look == 1) {
            lists.add("外部链接");
        }

        final DialogHelper dialog = new DialogHelper(NetdiskActivity.this);
        dialog.setDialogTitle("分享到");
        dialog.showDialogList(lists, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int position) {
                final String item = lists.get(position);
                // Off the personal tab, each channel checks the item first. A password forces
                // verifyPassword with the channel name; after that, any non-null auth other than
                // "read" may share. Personal files skip both checks.
                if (item.equals("聊天")) {
                    currentSendType = "聊天";
                    sendInfo = info;
                    if (look == 0) {
                        CommonUtils.launchActivityForResult(NetdiskActivity.this, SelectChatActivity.class, 1006);
                    } else {
                        if (info.getPwd_people() != null) {
                            verifyPassword(info, "聊天");
                        } else if (info.getAuth() != null && !info.getAuth().equals("read")) {
                            CommonUtils.launchActivityForResult(NetdiskActivity.this, SelectChatActivity.class, 1006);
                        } else {
                            ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到聊天");
                        }
                    }
                } else if (item.equals("任讯")) {
                    currentSendType = "任讯";
                    if (look == 0) {
                        Intent intent = new Intent(NetdiskActivity.this, RenXinSendActivity.class);
                        intent.putExtra("netdisk", info);
                        startActivity(intent);
                    } else {
                        if (info.getPwd_people() != null) {
                            verifyPassword(info, "任讯");
                        } else if (info.getAuth() != null && !info.getAuth().equals("read")) {
                            Intent intent = new Intent(NetdiskActivity.this, RenXinSendActivity.class);
                            intent.putExtra("netdisk", info);
                            startActivity(intent);
                        } else {
                            ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到任讯");
                        }
                    }
                } else if (item.equals("邮件")) {
                    currentSendType = "邮件";
                    if (look == 0) {
                        sendMail(info);
                    } else {
                        if (info.getPwd_people() != null) {
                            verifyPassword(info, "邮件");
                        } else if (info.getAuth() != null && !info.getAuth().equals("read")) {
                            sendMail(info);
                        } else {
                            ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到邮件");
                        }
                    }
                } else if (item.equals("内部共享")) {
                    currentSendType = "内部共享";
                    Intent intent = new Intent(NetdiskActivity.this, ShareAuthActivity.class);
                    intent.putExtra("id", info.getId());
                    intent.putExtra("type", info.getCategory());
                    startActivity(intent);
                } else if (item.equals("外部链接")) {
                    currentSendType = "外部链接";
                    if (look == 0) {
                        setFileShare(info);
                    } else {
                        if (info.getPwd_people() != null) {
                            verifyPassword(info, "外部链接");
                        } else if (info.getAuth() != null && !info.getAuth().equals("read")) {
                            setFileShare(info);
                        } else {
                            ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到外部链接");
                        }
                    }
                }
            }
        });
    }

    /**
     * Resets shareTime, records the item, then lets the user pick people, departments or groups.
     * The dialog's text callback stores the entered end time. Each choice sets shareObj, which
     * setShareService reads to pick the owner type when the selector returns.
     */
    private void selectShareObj(final NetDiskInfo info) {
        shareTime = "";
        shareInfo = info;
        final String[] items = { "选择人员", "选择部门", "选择群组" };
        final DialogHelper dialog = new DialogHelper(NetdiskActivity.this);
        dialog.setDialogTitle("共享截止时间");
        dialog.showDialogList(items, new DialogHelper.OnDialogTitleListener() {
            @Override
            public void onText(String text) {
                shareTime = text;
            }

            @Override
            public void onClick(int position, AlertDialog alertDialog) {
                alertDialog.dismiss();
                if (items[position].equals("选择人员")) {
                    shareObj = "人员";
                    ApplicationHelper.openUserSelector(NetdiskActivity.this, "选择人员", null, null,
                            false, false, true, false, 1002);
                } else if (items[position].equals("选择部门")) {
                    shareObj = "部门";
                    ApplicationHelper.openDepSelector(NetdiskActivity.this, "选择部门", null,
                            true, true, false, 1003);
                } else if (items[position].equals("选择群组")) {
                    shareObj = "群组";
                    Intent intent = new Intent(NetdiskActivity.this, ListGroupActivity.class);
                    intent.putExtra("selectMode", true);
                    intent.putExtra("isShowDep", false);
                    startActivityForResult(intent, 1004);
                }
            }
        });
    }

    /**
     * With no saved mail data for this user (key "<user_id>_mail"), the mail home screen opens
     * instead of the composer.
     */
    private void sendMail(NetDiskInfo info) {
        MailBean bean = MailUtil.getData(NetdiskActivity.this, app.getCurrentUser(false).getUser_id() + "_mail");
        if (bean == null) {
            Intent intent = new Intent(NetdiskActivity.this, MailHomeActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(NetdiskActivity.this, MailSendActivity.class);
            intent.putExtra("netdisk", info);
            startActivity(intent);
        }
    }

    /**
     * Makes sure the file is in the local cache before sending. If it is missing, a download
     * starts and is tracked in diskSendDownloadings. The Receiver calls this method again when the
     * download finishes, and by then the file exists.
     */
    private void sendDiskFile(NetDiskInfo info) {
        this.sendFilePath = app.getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/"
                + info.getName();
        // The path is built from the server's code and name, so it must resolve inside the netdisk
        // cache folder before a download is allowed to write there.
        if (!isInNetdiskDir(sendFilePath)) {
            ApplicationHelper.toastShort(this, "文件名称不正确,无法下载");
            return;
        }
        File file = new File(sendFilePath);
        if (file.exists()) {
            if (currentSendType.equals("外部链接")) {

            }
        } else {
            info.setTransferring(1);
            diskSendDownloadings.put(info.getId() + "", info);
            adapter.notifyDataSetChanged();
            IMHelper.downloadFile(app, look, info.getId(), sendFilePath, 0);
        }
    }

    /**
     * Writes the local-copy record for one file as JSON under the cache group "taskmsg_netdisk",
     * keyed by file id. Upload uses the server's new file id from nrm and version "1". Download
     * takes version and time from info and ignores nrm, which is passed as null. Update takes the
     * new version and time from nrm. Save errors are only printed.
     */
    private void setCacheData(NetdiskResponseMsg nrm, NetDiskInfo info, String type) {
        FileCacheHelper netdiskCache = new FileCacheHelper(NetdiskActivity.this);
        NetDiskVersionInfo versionInfo = new NetDiskVersionInfo();
        String fileId = null;
        if (type.equals("upload")) {
            fileId = nrm.getFileId() + "";
            versionInfo.setVersion("1");
            versionInfo.setName(info.getName());
            versionInfo.setCode(info.getLast_code());
            versionInfo.setCreate_time(nrm.getCreatetime());
            versionInfo.setLastModified(info.getLastModified());
        } else if (type.equals("download")) {
            fileId = info.getId() + "";
            versionInfo.setVersion(info.getLast_version());
            versionInfo.setName(info.getName());
            versionInfo.setCode(info.getLast_code());
            versionInfo.setCreate_time(info.getLast_update_time());
            versionInfo.setLastModified(info.getLastModified());
        } else if (type.equals("update")) {
            fileId = info.getId() + "";
            versionInfo.setVersion(nrm.getVersion() + "");
            versionInfo.setName(info.getName());
            versionInfo.setCode(info.getLast_code());
            versionInfo.setCreate_time(nrm.getCreatetime());
            versionInfo.setLastModified(info.getLastModified());
        }
        Gson gson = Utility.CreateGson();
        String content = gson.toJson(versionInfo, NetDiskVersionInfo.class);

        try {
            netdiskCache.save("taskmsg_netdisk", fileId, content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored JSON for this file id, or null when no record exists or reading fails.
     * Callers treat null as never downloaded.
     */
    private String getCacheData(NetDiskInfo info) {
        FileCacheHelper netdiskCache = new FileCacheHelper(this);
        String cacheData = null;
        if (netdiskCache.isExist("taskmsg_netdisk", info.getId() + "")) {
            try {
                cacheData = netdiskCache.get("taskmsg_netdisk", info.getId() + "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cacheData;
    }

    /**
     * Maps the lowercased extension to a viewer type and opens openReadFile.html in a web window.
     * For example, "Plan.DOCX" gives "docx" and then "pdf", and "a.jpeg" gives "img". An unlisted
     * extension such as "zip" passes through unchanged.
     */
    private void onPreview(NetDiskInfo info) {
        String fileName = info.getName().toLowerCase();
        String fileType = FileHelper.getExtensionName(fileName);
        if (fileType.equals("doc") || fileType.equals("docx") || fileType.equals("xls") || fileType.equals("xlsx")
                || fileType.equals("ppt") || fileType.equals("pptx") || fileType.equals("pdf") || fileType.equals("txt")) {
            fileType = "pdf";
        } else if (fileType.equals("bmp") || fileType.equals("jpg") || fileType.equals("jpeg")
                || fileType.equals("png") || fileType.equals("gif")) {
            fileType = "img";
        } else if (fileType.equals("mp3") || fileType.equals("wav")) {
            fileType = "mp3";
        } else if (fileType.equals("avi") || fileType.equals("mp4") || fileType.equals("3gp") || fileType.equals("mkv")) {
            fileType = "mp4";
        }
        String url = "app/netdisk/openReadFile.html?fileId=" + info.getId() + "&type=" + fileType;
        ApplicationHelper.openBlankWindow(this, url, "返回", info.getName(), true);
    }

    /**
     * Chooses between opening the cached copy and downloading. If a cache record exists and its
     * file is present, the same version opens directly; a different version asks whether to
     * update, and a changed lastModified adds a warning that local edits will be overwritten. With
     * no record it falls back to the path built from last_code and name. For example, cached "3"
     * against server "4" with an edited file shows both prompts.
     */
    private void openFile(NetDiskInfo info) {
        String cacheData = getCacheData(info);
        if (cacheData != null) {
            Gson gson = Utility.CreateGson();
            final NetDiskVersionInfo cacheInfo = gson.fromJson(cacheData, NetDiskVersionInfo.class);
            final String dir = app.getCurrentUser(false).getCacheDir() + "netdisk/" + cacheInfo.getCode() + "/"
                    + cacheInfo.getName();
            final File file = new File(dir);
            if (file.exists()) {
                if (Integer.parseInt(cacheInfo.getVersion()) == Integer.parseInt(info.getLast_version())) {
                    openFile(dir);
                } else {
                    new AlertDialog.Builder(NetdiskActivity.this)
                            .setMessage("该文件有新的版本,是否更新?")
                            .setTitle("提示")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    long time = file.lastModified();
                                    if (time != cacheInfo.getLastModified()) {
                                        new AlertDialog.Builder(NetdiskActivity.this)
                                                .setMessage("您的本地文件已修改，更新后会覆盖掉修改的文件!")
                                                .setTitle("提示")
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        downloadFile(info);
                                                    }
                                                })
                                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        openFile(dir);
                                                    }
                                                })
                                                .show();
                                    } else {
                                        downloadFile(info);
                                    }
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openFile(dir);
                                }
                            })
                            .show();
                }
            } else {
                downloadFile(info);
            }
        } else {
            String filePath = app.getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/"
                    + info.getName();
            File file = new File(filePath);
            if (file.exists()) {
                openFile(filePath);
            } else {
                downloadFile(info);
            }
        }
    }

    /**
     * Files over 10 MiB (10*1024*1024 = 10485760 bytes) need confirmation when not on Wi-Fi. A 15
     * MB file on mobile data prompts first; a 2 MB file starts at once.
     */
    private void downloadFile(final NetDiskInfo info) {
        long size = info.getLast_size();
        long bigSize = 10 * 1024 * 1024;
        if (bigSize < size) {
            if (!DeviceHelper.isWifiNet(this)) {
                DialogHelper dialog = new DialogHelper(NetdiskActivity.this, "WIFI未连接,是否立即下载");
                dialog.showDelDialog(new DialogHelper.OnDialogListener() {
                    @Override
                    public void onClick() {
                        gotoDownload(info);
                    }
                });
            } else {
                gotoDownload(info);
            }
        } else {
            gotoDownload(info);
        }
    }

    /**
     * Marks the row as transferring and registers it under its id before calling
     * IMHelper.downloadFile, so the first progress broadcast already finds it.
     */
    private void gotoDownload(NetDiskInfo info) {
        String dir = app.getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/"
                + info.getName();
        if (!isInNetdiskDir(dir)) {
            ApplicationHelper.toastShort(this, "文件名称不正确,无法下载");
            return;
        }
        info.setTransferring(1);
        diskDownloadings.put(info.getId() + "", info);
        adapter.notifyDataSetChanged();
        IMHelper.downloadFile(app, look, info.getId(), dir, 0);
    }

    /**
     * Compares canonical paths, so "." and ".." segments and symlinks resolve first. The target
     * must start with the base plus a separator: a name "../../x.txt" under any code resolves
     * above netdisk/ and fails, and a path equal to the base also fails. An IOException gives
     * false.
     */
    private boolean isInNetdiskDir(String path) {
        try {
            File base = new File(app.getCurrentUser(false).getCacheDir() + "netdisk/").getCanonicalFile();
            File target = new File(path).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * MediaHelper builds the viewing intent, and a null intent means nothing is opened. A failure
     * to start it, such as no app for the type, becomes a toast.
     */
    private void openFile(String filePath) {
        Intent intent = MediaHelper.openFile(NetdiskActivity.this, filePath);
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                ApplicationHelper.toastShort(this, "没有找到适合的程序打开该文件，请先安装");
            }
        }
    }

    /**
     * needReload is true only when switching from another tab, so tapping the active tab only
     * resets the toggle states. A real switch rebuilds the menu, clears the folder stack, empties
     * the list at once and reloads.
     */
    public void onPrivateButtonClick(View v) {
        boolean needReload = tb_public.isChecked() || tb_share.isChecked();

        tb_private.setChecked(true);
        tb_public.setChecked(false);
        tb_share.setChecked(false);
        rl_search.setVisibility(View.VISIBLE);
        ll_space.setVisibility(View.GONE);
        look = 0;

        if (needReload) {
            initMoreMenu(false);
            folderHis.clear();
            diskInfos.clear();
            adapter.notifyDataSetChanged();
            loadData(null);
        }
    }

    /**
     * Works like onPrivateButtonClick but sets look to 1, so the following service calls use the
     * "public/" prefix.
     */
    public void onPublicButtonClick(View v) {
        boolean needReload = tb_private.isChecked() || tb_share.isChecked();

        tb_private.setChecked(false);
        tb_public.setChecked(true);
        tb_share.setChecked(false);
        rl_search.setVisibility(View.VISIBLE);
        ll_space.setVisibility(View.GONE);
        look = 1;

        if (needReload) {
            initMoreMenu(false);
            folderHis.clear();
            diskInfos.clear();
            adapter.notifyDataSetChanged();
            loadData(null);
        }
    }

    /**
     * The share tab shows no server data. It hides search, leaves delete mode and fills the list
     * with two local folder rows, ids 1 and 2, whose names the item click uses to choose the
     * activity.
     */
    public void onShareButtonClick(View v) {
        boolean needReload = tb_private.isChecked() || tb_public.isChecked();

        tb_private.setChecked(false);
        tb_public.setChecked(false);
        tb_share.setChecked(true);
        rl_search.setVisibility(View.GONE);
        ll_space.setVisibility(View.GONE);
        look = 2;

        if (needReload) {
            initMoreMenu(true);
            onCancelDels();
            folderHis.clear();
            diskInfos.clear();
            diskInfos.add(new NetDiskInfo(1, "folder", "我的共享", look, app.getCurrentUser(false).getName(), new Date()));
            diskInfos.add(new NetDiskInfo(2, "folder", "他人共享", look, app.getCurrentUser(false).getName(), new Date()));
            adapter.notifyDataSetChanged();
        }
    }

    public void onDelsCancelClick(View v) {
        onCancelDels();
    }

    public void onDelsClick(View v) {
        this.dels();
    }

    /**
     * Picks renameFolder or renameFile by type. onMyDiskService adds the tab prefix and reloads on
     * success.
     */
    private void rename(String type, int id, String newName) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(this), true);
        String service = "renameFile";
        if (type.equals("folder")) {
            service = "renameFolder";
        }
        reqMap.put("id", id);
        reqMap.put("name", newName);

        this.onMyDiskService("netdisk", service, reqMap);
    }

    /**
     * Sends a one-item delObjs array in the same {id, type} shape that dels() uses.
     */
    private void delete(String type, int id) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(this), true);
        List<HashMap<String, Object>> dels = new ArrayList<HashMap<String, Object>>();

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("type", type);

        dels.add(map);
        reqMap.put("delObjs", dels.toArray());

        this.onMyDiskService("netdisk", "delete", reqMap);
    }

    /**
     * Collects every checked row as {id, type} and sends them in one delete call; two checked
     * files give a delObjs of two maps. With nothing checked only a toast appears, and delete mode
     * stays on.
     */
    private void dels() {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(this), true);
        List<HashMap<String, Object>> dels = new ArrayList<HashMap<String, Object>>();
        for (NetDiskInfo info : diskInfos) {
            if (info.getChecked()) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("id", info.getId());
                map.put("type", info.getCategory());
                dels.add(map);
            }
        }

        if (dels.size() > 0) {
            reqMap.put("delObjs", dels.toArray());
            this.onMyDiskService("netdisk", "delete", reqMap);
        } else {
            Toast.makeText(this, "请选择要删除的文件夹或文件!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * New folders go into getFolderId(), which is 0 at the root.
     */
    private void newFolder(String folderName) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(this), true);
        reqMap.put("name", folderName);
        reqMap.put("parentId", getFolderId());

        this.onMyDiskService("netdisk", "addFolder", reqMap);
    }

    /**
     * type carries the extension taken from fileType, e.g. "pptx", and folderId the current
     * folder.
     */
    private void newFile(String fileName, String fileType) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
        reqMap.put("name", fileName);
        reqMap.put("type", fileType);
        reqMap.put("folderId", this.getFolderId());

        this.onMyDiskService("netdisk", "addFile", reqMap);
    }

    /**
     * Requests the first page of up to 100 versions, ordered by id ascending. getDiskService fills
     * versionLists and runs the callback only when the reply has entries.
     */
    private void getListFileVersion(int id, Runnable runnable) {
        HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
        reqMap.put("fileId", id);
        reqMap.put("pageSize", 100);
        reqMap.put("toPage", 1);
        reqMap.put("orderName", "id");
        reqMap.put("orderType", "asc");

        this.getDiskService("listFileVersion", false, reqMap, runnable);
    }

    /**
     * Runs a write call on a worker thread. Code "0" triggers a reload with its own dialog. A
     * failure with a message shows an alert and, for delete, leaves delete mode. A failure without
     * a message, or any exception (including a reply with no "code"), sets error, which the
     * finally block toasts on the main thread.
     */
    private void onMyDiskService(final String appName, final String serviceName,
            final HashMap<String, Object> reqMap) {
        new Thread(new Runnable() {
            // error lives on the Runnable so the finally block can read what the try or the catch
            // assigned.
            String error = null;

            @Override
            public void run() {
                try {
                    String service = "personal/" + serviceName;
                    if (look == 1) {
                        service = "public/" + serviceName;
                    }

                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
                    HashMap<String, Object> resMap = ServerHelper.RequestService(appName, service, reqMap,
                            Utility.GetApplication(NetdiskActivity.this));

                    if (resMap.get("code").toString().equals("0")) {
                        // loadData may be called from this worker thread: its UI work goes through
                        // handler, and its request runs on another new thread.
                        loadData(null);
                    } else if (resMap.containsKey("message") && resMap.get("message") != null) {
                        final String message = resMap.get("message").toString();
                        if (serviceName.equals("delete")) {
                            onCancelDels();
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(NetdiskActivity.this, message);
                            }
                        });
                    } else {
                        error = "数据保存失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "数据保存失败：" + e.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(error)) {
                                ApplicationHelper.toastShort(NetdiskActivity.this, error);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void loadData(String keyword) {
        loadData(keyword, true);
    }

    /**
     * Lists or searches the current folder. The delete-mode reset and the dialog are posted first
     * and the request runs on a new thread. Parsing runs in a posted task, which posts the final
     * list swap once more.
     */
    private void loadData(final String keyword, final boolean isloading) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCancelDels();
                if (isloading) {
                    pd = UIHelper.showLoadingDialog(NetdiskActivity.this);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String appName = "netdisk";
                    String serviceName = "personal/list";
                    if (look == 1) {
                        serviceName = "public/list";
                    }

                    final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("folderId", getFolderId());
                    // A keyword switches to the tab's search service (personal only when look is
                    // 0). Without a keyword the plain list call is sent with listFile true.
                    if (!(TextUtils.isEmpty(keyword))) {
                        reqMap.put("keyword", keyword);
                        if (look == 0) {
                            serviceName = "personal/search";
                        } else {
                            serviceName = "public/search";
                        }
                    } else {
                        reqMap.put("listFile", true);
                    }

                    // For example, "大小正序" gives orderType asc with orderField size, and "最后更新时间倒序"
                    // gives desc with lastupdate. Every entry in sortTypes contains one of the
                    // field words, so orderField is never left empty.
                    if (sortType.contains("正序")) {
                        reqMap.put("orderType", "asc");
                    } else {
                        reqMap.put("orderType", "desc");
                    }
                    String orderField = "";
                    if (sortType.contains("名称")) {
                        orderField = "name";
                    } else if (sortType.contains("大小")) {
                        orderField = "size";
                    } else if (sortType.contains("类型")) {
                        orderField = "type";
                    } else if (sortType.contains("创建时间")) {
                        orderField = "createtime";
                    } else if (sortType.contains("最后更新时间")) {
                        orderField = "lastupdate";
                    }
                    reqMap.put("orderField", orderField);

                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService(appName, serviceName,
                            reqMap, app);
                    // Only code "0" is parsed, and the posted task dismisses the loading dialog
                    // before anything else.
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (isloading) {
                                        UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                                    }
                                    Gson gson = Utility.CreateGson();

                                    // When subscribeRows is present it replaces subscirbeLists
                                    // wholesale; when the key is absent the previous list stays.
                                    if (resMap.containsKey("subscribeRows") && resMap.get("subscribeRows") != null) {
                                        Object[] subscribes = (Object[]) resMap.get("subscribeRows");
                                        subscirbeLists = gson.fromJson(gson.toJson(subscribes),
                                                new TypeToken<ArrayList<Integer>>() {
                                        }.getType());
                                    }

                                    // The reply arrays arrive as Object[] and are round-tripped
                                    // through JSON into typed NetDiskInfo lists. Category is set
                                    // from the array a row came from, and look from the current
                                    // tab.
                                    Object[] folders = (Object[]) resMap.get("folders");
                                    final ArrayList<NetDiskInfo> folderLists = gson.fromJson(gson.toJson(folders),
                                            new TypeToken<ArrayList<NetDiskInfo>>() {
                                            }.getType());
                                    for (NetDiskInfo info : folderLists) {
                                        info.setCategory("folder");
                                        info.setLook(look);
                                    }

                                    Object[] files = (Object[]) resMap.get("files");
                                    final ArrayList<NetDiskInfo> fileLists = gson.fromJson(gson.toJson(files),
                                            new TypeToken<ArrayList<NetDiskInfo>>() {
                                            }.getType());

                                    for (NetDiskInfo info : fileLists) {
                                        info.setCategory("file");
                                        info.setLook(look);
                                        // Derives each file's local state from its cache record.
                                        // No record, or a missing file, gives 0. With the file
                                        // present, the same version gives 0 when unedited and 2
                                        // when lastModified differs; a different version gives 1
                                        // when unedited and 3 when edited. For example, cached 2
                                        // and server 3 with equal timestamps give 1.
                                        String cacheData = getCacheData(info);
                                        int status = 0;
                                        if (cacheData != null) {
                                            NetDiskVersionInfo cacheInfo = Utility.CreateGson().fromJson(cacheData,
                                                    NetDiskVersionInfo.class);
                                            String dir = app.getCurrentUser(false).getCacheDir() + "netdisk/"
                                                    + cacheInfo.getCode() + "/" + cacheInfo.getName();
                                            File file = new File(dir);
                                            if (!file.exists()) {
                                                status = 0;
                                            } else {
                                                if (Integer.parseInt(cacheInfo.getVersion()) == Integer
                                                        .parseInt(info.getLast_version())) {
                                                    long time = file.lastModified();
                                                    if (time != cacheInfo.getLastModified()) {
                                                        status = 2;
                                                    }
                                                } else {
                                                    long time = file.lastModified();
                                                    if (time != cacheInfo.getLastModified()) {
                                                        status = 3;
                                                    } else {
                                                        status = 1;
                                                    }
                                                }
                                            }
                                        }
                                        info.setStatus(status);
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Folders, then files, replace the whole list. The
                                            // empty notice shows only when both are empty.
                                            diskInfos.clear();
                                            diskInfos.addAll(folderLists);
                                            diskInfos.addAll(fileLists);
                                            adapter.notifyDataSetChanged();

                                            if (diskInfos.size() > 0) {
                                                notice.setVisibility(View.GONE);
                                            } else {
                                                notice.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // A non-zero code closes the dialog and alerts the server message, if the
                        // reply has one; the list is left unchanged.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isloading) {
                                    UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                                }
                                if (resMap.containsKey("message") && resMap.get("message") != null) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(NetdiskActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Failures before the posted parse, including a reply without "code", close
                    // the dialog and toast the exception message.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isloading) {
                                UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                            }
                            ApplicationHelper.toastShort(NetdiskActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Shared caller for services whose reply needs type-specific handling. The reply is routed by
     * the first key it contains among "list", "file", "folder" and "dataPage", and only then by
     * service name. runnable runs on the main thread, and only in the version-list, dataPage,
     * lock/subscribe, getLoginUserAuth, cancelPassword and verifyPassword branches, so a failed
     * call never runs it.
     */
    private void getDiskService(final String service, final boolean isFresh,
            final HashMap<String, Object> reqMap, final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFresh) {
                    pd = UIHelper.showLoadingDialog(NetdiskActivity.this);
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String serviceName = "personal/" + service;
                    if (look == 1) {
                        serviceName = "public/" + service;
                    }
                    // the password of verifyPassword is kept out of the log
                    HashMap<String, Object> logMap = new HashMap<String, Object>(reqMap);
                    logMap.remove("password");
                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(logMap, logMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", serviceName,
                            reqMap, app);

                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFresh) {
                                    UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                                }
                                Gson gson = Utility.CreateGson();
                                // A "list" key takes precedence, so any reply carrying it is
                                // handled here whatever the service, and the name checks further
                                // down are not reached.
                                if (resMap.containsKey("list")) {
                                    Object[] list = (Object[]) resMap.get("list");
                                    if (service.equals("listFileAuth") || service.equals("listFolderAuth")) {
                                        ArrayList<NetDiskAuthInfo> infos = gson.fromJson(gson.toJson(list),
                                                new TypeToken<ArrayList<NetDiskAuthInfo>>() {
                                                }.getType());

                                        if (infos != null && infos.size() > 0) {

                                        }
                                    } else if (service.equals("listFileLog")) {
                                        ArrayList<NetDiskLogInfo> infos = gson.fromJson(gson.toJson(list),
                                                new TypeToken<ArrayList<NetDiskLogInfo>>() {
                                                }.getType());

                                        if (infos != null && infos.size() > 0) {

                                        } else {
                                            Toast.makeText(NetdiskActivity.this, "暂时还没有日志信息", Toast.LENGTH_SHORT).show();
                                        }
                                    } else if (service.equals("listFileVersion")) {
                                        ArrayList<NetDiskVersionInfo> infos = gson.fromJson(gson.toJson(list),
                                                new TypeToken<ArrayList<NetDiskVersionInfo>>() {
                                                }.getType());

                                        // The callback runs only when at least one version came
                                        // back. An empty list leaves versionLists as it was.
                                        if (infos != null && infos.size() > 0) {

                                            versionLists.clear();
                                            versionLists.addAll(infos);
                                            runnable.run();
                                        }
                                    }
                                } else if (resMap.containsKey("file")) {
                                    HashMap<String, Object> fileMap = (HashMap<String, Object>) resMap.get("file");
                                    NetDiskInfo info = gson.fromJson(gson.toJson(fileMap), NetDiskInfo.class);

                                } else if (resMap.containsKey("folder")) {
                                    HashMap<String, Object> folderMap = (HashMap<String, Object>) resMap.get("folder");
                                    NetDiskInfo info = gson.fromJson(gson.toJson(folderMap), NetDiskInfo.class);

                                } else if (resMap.containsKey("dataPage")) {
                                    // A paged reply nests its rows under dataPage.rows; they are
                                    // parsed as versions, like the "list" form.
                                    HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
                                    Object[] rowsMap = (Object[]) dataPage.get("rows");
                                    String rowsStr = Utility.CreateGson().toJson(rowsMap);
                                    ArrayList<NetDiskVersionInfo> infos = gson.fromJson(rowsStr,
                                            new TypeToken<ArrayList<NetDiskVersionInfo>>() {
                                            }.getType());
                                    if (infos != null && infos.size() > 0) {
                                        versionLists.clear();
                                        versionLists.addAll(infos);
                                        runnable.run();
                                    }
                                } else if (service.equals("lockingFile") || service.equals("unlockFile")
                                        || service.equals("addSubscribe") || service.equals("cancelSubscribe")) {
                                    runnable.run();
                                } else if (service.equals("getLoginUserAuth")) {
                                    // curAuth is set and the callback runs only when the reply
                                    // contains "auth".
                                    if (resMap.containsKey("auth")) {
                                        curAuth = resMap.get("auth").toString();
                                        runnable.run();
                                    }
                                } else if (service.equals("cancelPassword")) {
                                    runnable.run();
                                } else if (service.equals("verifyPassword")) {
                                    runnable.run();
                                }
                            }
                        });
                    } else {
                        // On a non-zero code the dialog closes and the message, if any, is logged
                        // and alerted; runnable is not called.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isFresh) {
                                    UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                                }
                                if (resMap.containsKey("message")) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(NetdiskActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isFresh) {
                                UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                            }
                            ApplicationHelper.toastShort(NetdiskActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Asks for a file's current version on its own thread, with no dialog. Failures, including a
     * reply without "code", are only printed.
     */
    private void getFileVersion(final int id, final Runnable runnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String serviceName = "personal/getFileVersion";
                    if (look == 1) {
                        serviceName = "public/getFileVersion";
                    }
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("fileId", id);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap,
                            app);

                    if (resMap.get("code").toString().equals("0")) {
                        final String version = resMap.get("version").toString();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the top of folderHis, else OPEN_FOLDER_ID, else 0 for the root. For example,
     * folderHis [12, 40] gives 40, and an empty stack with OPEN_FOLDER_ID null or 0 gives 0.
     */
    private Integer getFolderId() {
        if (folderHis.size() > 0) {
            return folderHis.get(folderHis.size() - 1);
        } else {
            if (OPEN_FOLDER_ID == null || OPEN_FOLDER_ID == 0) {
                return 0;
            } else {
                return OPEN_FOLDER_ID;
            }
        }
    }

    /**
     * Leaves delete mode, posted so callers on any thread can use it. It acts only while the
     * footer is visible: it unchecks every row and turns off the adapter's delete flag. Otherwise
     * it does nothing.
     */
    private void onCancelDels() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ll_footer.getVisibility() == View.VISIBLE) {
                    ll_footer.setVisibility(View.GONE);
                    if (look == 0) {
                        ll_space.setVisibility(View.GONE);
                    }

                    for (NetDiskInfo info : diskInfos) {
                        if (info.getChecked()) {
                            info.setChecked(false);
                        }
                    }
                    adapter.setDel(false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Copies the chosen file into netdisk/<new GUID>/ in the cache, then shows a transferring
     * placeholder row (id 1, version "1") tracked in diskUploadings under that GUID. On finish the
     * Receiver writes the cache record with the server's file id and reloads, which replaces the
     * placeholder. If the copy fails, only a toast is shown.
     */
    public void uploadFile(String path) {
        String fileCode = Utility.GetGUID();
        Utility.DebugMsg(fileCode);
        String fileDir = app.getCurrentUser(false).getCacheDir() + "netdisk/" + fileCode + "/";
        String fileName = FileHelper.getFileName(path);
        String filePath = fileDir + fileName;
        if (FileHelper.copyGeneralFile(path, fileDir, null)) {
            File file = new File(filePath);
            NetDiskInfo info = new NetDiskInfo();
            info.setId(1);
            info.setCreate_time(new Date());
            info.setCreater_name(app.getCurrentUser(false).getName());
            info.setCreate_uid(app.getCurrentUser(false).getUser_id());
            info.setLast_update_uid(app.getCurrentUser(false).getUser_id());
            info.setLast_update_time(new Date());
            info.setLast_updater_name(app.getCurrentUser(false).getName());
            info.setLast_code(fileCode);
            info.setLast_version("1");
            info.setFolder_id(getFolderId());
            info.setCategory("file");
            info.setName(file.getName());
            info.setLast_size(file.length());
            info.setType(FileHelper.getExtensionName(path));
            info.setLook(look);
            info.setLastModified(file.lastModified());
            info.setStatus(0);
            info.setProgress(0.0);
            info.setTransferring(1);

            // Index 0 keeps the new upload above the folders and files until the reload after it
            // finishes.
            diskInfos.add(0, info);
            diskUploadings.put(fileCode, info);
            adapter.notifyDataSetChanged();
            notice.setVisibility(View.GONE);

            // IMHelper receives the original path. The copy under fileDir is the one that openFile
            // and updateFile later reach through the cache record, whose code is fileCode.
            IMHelper.uploadFile(Utility.GetApplication(this), look, path, fileCode, getFolderId());
        } else {
            ApplicationHelper.toastShort(this, "复制文件出错!,请重新选择文件进行上传");
        }
    }

    /**
     * Re-uploads a locally edited copy, which requires a cache record and the file it points to.
     * The file is copied to a new GUID folder, and info's code and name switch to that copy. The
     * job goes into updateloadings while a non-cancelable horizontal progress dialog is shown, and
     * the Receiver sends broadcasts for codes not in diskUploadings to that dialog.
     */
    private void updateFile(final NetDiskInfo info) throws Exception {
        String cacheData = getCacheData(info);
        if (cacheData != null) {
            Gson gson = Utility.CreateGson();
            NetDiskVersionInfo cacheInfo = gson.fromJson(cacheData, NetDiskVersionInfo.class);
            String filePath = app.getCurrentUser(false).getCacheDir() + "netdisk/" + cacheInfo.getCode() + "/"
                    + cacheInfo.getName();
            File file = new File(filePath);
            if (!file.exists()) {
                Toast.makeText(NetdiskActivity.this, "该文件在本地已经不存在，不能进行修改上传!", Toast.LENGTH_SHORT).show();
            } else {
                String fileCode = Utility.GetGUID();
                String fileDir = app.getCurrentUser(false).getCacheDir() + "netdisk/" + fileCode + "/";
                String fileName = FileHelper.getFileName(filePath);
                if (FileHelper.copyGeneralFile(filePath, fileDir, null)) {
                    info.setLast_code(fileCode);
                    info.setName(fileName);
                    updateloadings.put(fileCode, info);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadDialog = new ProgressDialog(NetdiskActivity.this);
                            uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            uploadDialog.setTitle("正在上传修改文件");
                            uploadDialog.setMessage(fileName);
                            uploadDialog.setIcon(R.drawable.icon_attach);
                            uploadDialog.setIndeterminate(false);
                            uploadDialog.setCancelable(false);
                            uploadDialog.show();
                        }
                    });

                    // The previously cached path is uploaded. The new code identifies the job in
                    // broadcasts and becomes the file's local folder once the Receiver rewrites
                    // the cache record.
                    IMHelper.updateFile(Utility.GetApplication(this), look, filePath, fileCode, info.getId());
                } else {
                    ApplicationHelper.toastShort(this, "复制文件出错!,请重新进行上传");
                }
            }
        } else {
            Toast.makeText(NetdiskActivity.this, "该文件还没有下载，不能进行修改上传!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only RESULT_OK results are handled. Selected files and photos upload one by one; 1001
     * reloads and 1005 reloads quietly. For 1002 and 1003 "args" holds comma-separated ids, 1004
     * returns a group id and type, and 1006 returns the chat target for sendChat.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                if (data != null) {
                    List<String> paths = (List<String>) data.getSerializableExtra("data");
                    File file;
                    for (String path : paths) {
                        file = new File(path);
                        // Missing or zero-length files are skipped with a toast. Each remaining
                        // file starts its own upload with its own GUID.
                        if (!file.exists() || file.length() <= 0) {
                            Toast.makeText(this, "文件[" + file.getName() + "] 内容为空,无法上传!", Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            this.uploadFile(path);
                        }
                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                if (data != null && data.getExtras() != null) {
                    List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                    if (photos != null && !photos.isEmpty()) {
                        for (PhotoModel photo : photos) {
                            this.uploadFile(photo.getOriginalPath());
                        }
                    }
                }
            } else if (requestCode == 1001) {
                loadData(null);
            } else if (requestCode == 1002) {
                String result = data.getStringExtra("args");
                if (!TextUtils.isEmpty(result)) {
                    Utility.DebugMsg(result);
                    this.setShareService(result, null);

                }
            } else if (requestCode == 1003) {
                String result = data.getStringExtra("args");
                if (!TextUtils.isEmpty(result)) {
                    Utility.DebugMsg(result);
                    this.setShareService(result, null);
                }
            } else if (requestCode == 1004) {
                String groupId = data.getStringExtra("groupId");
                String groupType = data.getStringExtra("groupType");
                if (!TextUtils.isEmpty(groupId)) {
                    Utility.DebugMsg(groupId + "\n" + groupType);
                    this.setShareService(groupId, groupType);
                }
            } else if (requestCode == 1005) {
                loadData(null, false);
            } else if (requestCode == 1006) {
                String groupType = data.getStringExtra("groupType");
                String groupId = data.getStringExtra("groupId");
                String groupName = data.getStringExtra("groupName");
                String otherId = data.getStringExtra("otherId");

                sendChat(groupType, groupId, groupName, otherId);
            }
        }
    }

    /**
     * Asks the server to post sendInfo to the chosen chat, then mirrors it locally with
     * sendFileMsg using the returned msgId and receiversCount. An empty groupType with an otherId
     * means a direct chat; anything else is sent as a group. Every path dismisses the loading
     * dialog.
     */
    private void sendChat(final String groupType, final String groupId, final String groupName, final String otherId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(NetdiskActivity.this);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);

                    String service;
                    if (look == 0) {
                        service = "personal/sendChat";
                    } else {
                        service = "public/sendChat";
                    }
                    reqMap.put("fileId", sendInfo.getId());
                    String toName;
                    // For example, groupType "" with otherId "25" sends receiverId 25, while a set
                    // groupType sends groupType and groupId instead.
                    if (TextUtils.isEmpty(groupType) && otherId != null) {
                        reqMap.put("receiverId", otherId);
                        toName = "发给：" + UserHelper.getUserNameById(Integer.valueOf(otherId), NetdiskActivity.this, "");
                    } else {
                        reqMap.put("groupType", groupType);
                        reqMap.put("groupId", groupId);
                        toName = "发给群：" + groupName;
                    }

                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service, reqMap,
                            Utility.GetApplication(NetdiskActivity.this));
                    if (!resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                                    ApplicationHelper.Alert(NetdiskActivity.this, resMap.get("message").toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                                    // msgId and receiversCount must parse as integers. A parse
                                    // failure is printed, and the local message and the success
                                    // toast are skipped.
                                    int msgId = Integer.parseInt(resMap.get("msgId").toString());
                                    int receiversCount = Integer.parseInt(resMap.get("receiversCount").toString());
                                    sendFileMsg(groupType, groupId, groupName, otherId, msgId, receiversCount, sendInfo);
                                    Toast.makeText(NetdiskActivity.this, "文件已成功分享到聊天", Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                            Toast.makeText(NetdiskActivity.this, "分享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Turns the comma-separated ids into owner maps typed by shareObj: user, dep, or for groups
     * role when type is "role" and temp_group otherwise. For example, "3,8" with shareObj "人员"
     * gives two user owners. The grant goes to the personal/ auth service with down and read set
     * to 1, plus endTime when one was entered.
     */
    private void setShareService(final String res, final String type) {
        String[] ids = res.split(",");
        final ArrayList<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();
        if (shareObj.equals("人员")) {
            for (String id : ids) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ownerId", id);
                map.put("ownerType", "user");
                lists.add(map);
            }
        } else if (shareObj.equals("部门")) {
            for (String id : ids) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ownerId", id);
                map.put("ownerType", "dep");
                lists.add(map);
            }
        } else if (shareObj.equals("群组")) {
            for (String id : ids) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ownerId", id);
                if (type.equals("role")) {
                    map.put("ownerType", "role");
                } else {
                    map.put("ownerType", "temp_group");
                }
                lists.add(map);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    String service;
                    if (shareInfo.getCategory().equals("folder")) {
                        service = "personal/setFolderAuth";
                        reqMap.put("folderId", shareInfo.getId());
                    } else {
                        service = "personal/setFileAuth";
                        reqMap.put("fileId", shareInfo.getId());
                    }
                    if (!TextUtils.isEmpty(shareTime)) {
                        reqMap.put("endTime", shareTime);
                    }
                    reqMap.put("down", 1);
                    reqMap.put("read", 1);
                    reqMap.put("owners", lists.toArray());

                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service, reqMap,
                            Utility.GetApplication(NetdiskActivity.this));
                    if (!resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(NetdiskActivity.this, resMap.get("message").toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NetdiskActivity.this, "共享成功", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NetdiskActivity.this, "共享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Writes an outgoing im_file row so the chat shows the share at once. The server id and
     * receiver count come from the reply, the view and transfer states are set as done, and
     * file_path points where the netdisk copy is cached. Afterwards the chat group entry is
     * updated and a chat refresh is broadcast.
     */
    private void sendFileMsg(String groupType, String groupId, String groupName, String otherId, int msgId,
            int receiversCount, NetDiskInfo info) {
        String filePath = app.getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/"
                + info.getName();
        Integer mGroupId;
        if (TextUtils.isEmpty(groupId)) {
            mGroupId = null;
        } else {
            mGroupId = Integer.valueOf(groupId);
        }

        Integer receiverId;
        if (TextUtils.isEmpty(otherId)) {
            receiverId = null;
        } else {
            receiverId = Integer.valueOf(otherId);
        }

        Msg fileMsg = new Msg();
        fileMsg.setGroup_id(mGroupId);
        fileMsg.setServer_id(msgId);
        fileMsg.setReceivers_count(receiversCount);
        fileMsg.setGroup_type(groupType);
        fileMsg.setGroup_name(groupName);
        fileMsg.setCreate_time(new Date());
        fileMsg.setDirectiond("out");
        fileMsg.setId(Utility.GetGUID());
        // msg_time comes from the server clock through ServerHelper, while create_time uses the
        // device clock.
        fileMsg.setMsg_time(ServerHelper.GetServerTime(app));
        fileMsg.setOrg_id(app.getCurrentUser(false).getOrg_id());
        fileMsg.setReceiver_id(receiverId);
        fileMsg.setSender_id(app.getCurrentUser(false).getUser_id());
        fileMsg.setSender_name(app.getCurrentUser(false).getName());
        fileMsg.setSender_sex(app.getCurrentUser(false).getSex());
        fileMsg.setSender_head_id(app.getCurrentUser(false).getHead_id());
        fileMsg.setTransfer_status(MessageHelper.Transfer_status_success);
        fileMsg.setUser_id(app.getCurrentUser(false).getUser_id());
        fileMsg.setView_status(1);
        fileMsg.setPlay_status(2);
        fileMsg.setContent(info.getName());
        fileMsg.setType("im_file");
        fileMsg.setContent_type("file");
        fileMsg.setFile_path(filePath);
        fileMsg.setFile_size(info.getLast_size());
        fileMsg.setFile_transferred_size(0l);
        fileMsg.setThumbnail(0);

        // The row is inserted through the DBHelper session before the group summary is saved, so
        // the summary can reflect the new message.
        DaoSession session = DBHelper.getSession(this, true);
        MsgDao dao = session.getMsgDao();
        dao.insert(fileMsg);
        MessageHelper.saveMsgGroup("im_msg", null, groupType, mGroupId, groupName,
                receiverId, app);
        BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.chatMsgView", "");
    }

    public boolean isUploading(String fileCode) {
        boolean isUploading = false;

        return isUploading;
    }

    /**
     * isNull true installs an empty menu, which leaves the more button hidden. Otherwise four
     * entries (new, sort, upload file, upload image) go into a popup, and only the sort entry has
     * an icon.
     */
    private void initMoreMenu(boolean isNull) {
        List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        if (isNull) {
            createMoreMenu(moreMenuList);
        } else {
            Map<String, Object> newFile = new HashMap<String, Object>();
            newFile.put("text", "新         建");
            newFile.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String[] items = { "新建文件夹", "新建文件" };
                    DialogHelper dialog = new DialogHelper(NetdiskActivity.this);
                    dialog.setDialogTitle("新建");
                    dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
                        @Override
                        public void onClick(int position) {
                            // Position 0 asks for a folder name; position 1 first asks which file
                            // type to create.
                            switch (position) {
                                case 0:
                                    createNewFolder();
                                    break;
                                case 1:
                                    onSelectFileType();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                }
            });
            moreMenuList.add(newFile);

            Map<String, Object> sortMap = new HashMap<String, Object>();
            sortMap.put("img", R.drawable.icon_add);
            sortMap.put("text", "排         序");
            sortMap.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NetdiskActivity.this.onSort();
                }
            });
            moreMenuList.add(sortMap);

            Map<String, Object> uploadFile = new HashMap<String, Object>();
            uploadFile.put("text", "上传文件");
            uploadFile.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaHelper.SelectorFiles(NetdiskActivity.this, 9, false, false);
                }
            });
            moreMenuList.add(uploadFile);

            Map<String, Object> uploadImage = new HashMap<String, Object>();
            uploadImage.put("text", "上传图片");
            uploadImage.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MediaHelper.SelectorPhoto(NetdiskActivity.this, 1, false);
                }
            });
            moreMenuList.add(uploadImage);

            this.createMoreMenu(moreMenuList);
        }
    }

    /**
     * Shows sortTypes with the current one checked. A pick updates sortType and sort_checkedItem
     * and reloads; for example, which 3 selects "大小倒序", sent as desc by size.
     */
    private void onSort() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_custom_title, null);
        ((TextView) view.findViewById(R.id.title)).setText("排    序");
        AlertDialog.Builder dialog = new AlertDialog.Builder(NetdiskActivity.this);
        dialog.setCustomTitle(view)
                .setSingleChoiceItems(sortTypes, sort_checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sortType = sortTypes[which];
                        sort_checkedItem = which;
                        loadData(null);
                    }
                }).show();
    }

    /**
     * The name is trimmed and capped at 100 characters before the empty and pattern checks. Valid
     * names go to newFolder under the current folder.
     */
    private void createNewFolder() {
        final EditText et = new EditText(NetdiskActivity.this);
        et.setBackgroundResource(R.drawable.edit_white_border);
        et.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(100) });

        LinearLayout ll = new LinearLayout(NetdiskActivity.this);
        ll.setPadding(20, 30, 20, 30);
        ll.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        new AlertDialog.Builder(NetdiskActivity.this).setTitle("新建文件夹").setIcon(android.R.drawable.ic_input_add)
                .setView(ll).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                String name = et.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    Pattern emoji = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
                            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                    Matcher emojiMatcher = emoji.matcher(name);
                    if (emojiMatcher.find()) {
                        Toast.makeText(NetdiskActivity.this, "名称不支持特殊字符", Toast.LENGTH_SHORT).show();
                    } else {
                        newFolder(name);
                    }
                } else {
                    Toast.makeText(NetdiskActivity.this, "文件夹名称不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * fileSels supplies the labels, and the same index picks the extension from fileType.
     */
    private void onSelectFileType() {
        DialogHelper dialog = new DialogHelper(NetdiskActivity.this);
        dialog.setDialogTitle("选择文件类型");
        dialog.showDialogList(fileSels, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int position) {
                createNewFile(fileType[position]);
            }
        });

    }

    /**
     * The dialog title shows the extension. The trimmed name and the extension go to newFile.
     */
    private void createNewFile(final String fileType) {
        final EditText et = new EditText(NetdiskActivity.this);
        et.setBackgroundResource(R.drawable.edit_white_border);
        et.setHint("请输入文件名称");
        LinearLayout ll = new LinearLayout(NetdiskActivity.this);
        ll.setPadding(20, 30, 20, 30);
        ll.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        new AlertDialog.Builder(NetdiskActivity.this).setTitle("新建" + fileType + "文件").setIcon(android.R.drawable.ic_input_add)
                .setView(ll).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                String name = et.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    Pattern emoji = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
                            Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                    Matcher emojiMatcher = emoji.matcher(name);
                    if (emojiMatcher.find()) {
                        Toast.makeText(NetdiskActivity.this, "名称不支持特殊字符", Toast.LENGTH_SHORT).show();
                    } else {
                        newFile(name, fileType);
                    }
                } else {
                    Toast.makeText(NetdiskActivity.this, "文件名称不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Asks for a password of at most 30 characters, trims it, and sends it with folderId or fileId
     * to verifyPassword. getDiskService runs the callback only on success, and opeType picks the
     * follow-up: "打开" enters a folder or previews or opens a file, and each sharing channel
     * repeats its auth check first.
     */
    private void verifyPassword(final NetDiskInfo info, final String opeType) {
        final EditText et = new EditText(NetdiskActivity.this);
        et.setBackgroundResource(R.drawable.edit_white_border);
        et.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(30) });
        et.setInputType(129);

        LinearLayout ll = new LinearLayout(NetdiskActivity.this);
        ll.setPadding(20, 30, 20, 30);
        ll.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        new AlertDialog.Builder(NetdiskActivity.this)
                .setTitle("密码验证")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(ll).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                String password = et.getText().toString().trim();
                if (!TextUtils.isEmpty(password)) {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);

                    if (info.getCategory().equals("folder")) {
                        reqMap.put("folderId", info.getId());
                    } else {
                        reqMap.put("fileId", info.getId());
                    }

                    reqMap.put("password", password);
                    NetdiskActivity.this.getDiskService("verifyPassword", true, reqMap, new Runnable() {
                        @Override
                        public void run() {
                            if (opeType.equals("打开")) {
                                if (info.getCategory().equals("folder")) {
                                    folderHis.add(info.getId());
                                    loadData(null);
                                } else {
                                    if (info.getAuth() != null && info.getAuth().equals("read")) {
                                        onPreview(info);
                                    } else {
                                        openFile(info);
                                    }
                                }
                            } else if (opeType.equals("聊天")) {
                                if (info.getAuth() != null && !info.getAuth().equals("read")) {
                                    CommonUtils.launchActivityForResult(NetdiskActivity.this, SelectChatActivity.class, 1006);
                                } else {
                                    ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到聊天");
                                }
                            } else if (opeType.equals("任讯")) {
                                if (info.getAuth() != null && !info.getAuth().equals("read")) {
                                    Intent intent = new Intent(NetdiskActivity.this, RenXinSendActivity.class);
                                    intent.putExtra("netdisk", info);
                                    startActivity(intent);
                                } else {
                                    ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到任讯");
                                }
                            } else if (opeType.equals("邮件")) {
                                if (info.getAuth() != null && !info.getAuth().equals("read")) {
                                    sendMail(info);
                                } else {
                                    ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到邮件");
                                }
                            } else if (opeType.equals("外部链接")) {
                                if (info.getAuth() != null && !info.getAuth().equals("read")) {
                                    setFileShare(info);
                                } else {
                                    ApplicationHelper.Alert(NetdiskActivity.this, "您没有操作权限,不能分享到外部链接");
                                }
                            }
                        }
                    });

                } else {
                    Toast.makeText(NetdiskActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("取消", null).show();

    }

    /**
     * Registers an external link for the file's current code through personal/addLinkShare on
     * every tab, then offers the link through the system share chooser. The loading dialog is
     * dismissed in finally on every path.
     */
    private void setFileShare(final NetDiskInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(NetdiskActivity.this, "设置链接，请稍候......");
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("fileCode", info.getLast_code());
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk",
                            "personal/addLinkShare", reqMap, app);

                    if (resMap.get("code").toString().equals("0")) {
                        // For example, with code "c1" the shared text is the server URL followed
                        // by "app/netdisk/shareFile.html?fileCode=c1", and the subject is the file
                        // name.
                        String outUrl = app.getServerUrl() + "app/netdisk/shareFile.html?fileCode=" + info.getLast_code();

                        String subject = info.getName();
                        Intent shareIntent = new Intent("android.intent.action.SEND");
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra("android.intent.extra.SUBJECT", subject);
                        shareIntent.putExtra("android.intent.extra.TEXT", outUrl);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(Intent.createChooser(shareIntent, "分享到"));
                    } else if (resMap.containsKey("message")) {
                        Utility.DebugMsg(resMap.get("message").toString());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(NetdiskActivity.this, resMap.get("message").toString());
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NetdiskActivity.this, "分享链接失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, NetdiskActivity.this);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds the pull header and keeps its progress bar, text and arrow in fields, which the
     * refresh listener updates. It must run before that listener is installed.
     */
    private View createHeaderView() {
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * Kept as a field so the popup's item click can look up each entry's "onClick" listener by
     * position.
     */
    List<Map<String, Object>> moreMenuList;

    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        Button btnMore = (Button) findViewById(R.id.btn_more);
        // This default listener opens the popup; the single-entry branch replaces it with the
        // entry's own listener.
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetdiskActivity.this.onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        if (dataList.size() == 0) {

        } else if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            // A missing "img" key yields null, which selects the text form of the button.
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable icon = getResources().getDrawable(iconId);
                icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, icon, null);
            }

            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            View contentView = inflater.inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            moreMenuList = dataList;
            SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu,
                    new String[]{ "img", "text" },
                    new int[]{ R.id.img_mormenu, R.id.txt_mormenu });
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    View.OnClickListener onClickListener = (View.OnClickListener) moreMenuList.get(position).get("onClick");
                    onClickListener.onClick(view);

                    // The popup closes after the chosen action runs, unless the activity is
                    // finishing.
                    if (NetdiskActivity.this != null && !NetdiskActivity.this.isFinishing()) {
                        popMoreMenu.dismiss();
                    }
                }
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // The WRAP_CONTENT values from params size the popup to its content, and outside
            // touches are enabled along with focus.
            popMoreMenu = new PopupWindow(contentView, params.width, params.height);
            popMoreMenu.setFocusable(true);
            popMoreMenu.setOutsideTouchable(true);
            popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    PopupWindow popMoreMenu; // 定义浮窗布局对象

    /**
     * Back goes up a folder or closes the screen. More leaves delete mode and drops the popup
     * under the button; popMoreMenu exists once a multi-entry menu has been built, and that is
     * when the button is visible.
     */
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            this.onCancelDels();

            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * The back key is always consumed and routed to goBack, so it climbs the folder stack before
     * leaving.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Pops one folder and reloads, or at the root finishes, returning RESULT_OK only when launched
     * as the personal view. For example, folderHis [12, 40] becomes [12] and folder 12 is listed.
     */
    private void goBack() {
        this.onCancelDels();

        if (folderHis.size() == 0) {
            if (isMyFile) {
                this.setResult(Activity.RESULT_OK);
            }
            finish();
        } else {
            folderHis.remove(folderHis.size() - 1);
            this.loadData(null);
        }
    }

    /**
     * Listens for the six attachment transfer actions. The receiver lives from onCreate to
     * onDestroy, so transfers that finish while this screen is gone are not tracked here.
     */
    private void initReceiver() {
        receiver = new NetdiskActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentUploadProgress");
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentUploadFail");
        filter.addAction("com.taskmsg.attachmentDownloadProgressById");
        filter.addAction("com.taskmsg.attachmentDownloadFinishById");
        filter.addAction("com.taskmsg.attachmentDownloadFailById");
        this.registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; any such error is only
        // logged.
        super.onDestroy();
        try {
            if (receiver != null) {
                this.unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Gets transfer broadcasts on the main thread and matches "args" against the tracking maps.
     * Upload actions check diskUploadings and fall back to the edited-file upload while
     * uploadDialog is showing. Download actions check diskDownloadings, then diskSendDownloadings.
     * Broadcasts whose key is in none of them are ignored, and any exception is logged.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                String args = intent.getStringExtra("args");
                if (action.equals("com.taskmsg.attachmentUploadProgress")) {
                    // Progress args look like "<code>,<progress>". For example, "a1b2,37.5" sets
                    // 37.5 on a tracked row, or 37 on the update dialog.
                    String[] strs = args.split(",");
                    String fileCode = strs[0];
                    final String progress = strs[1];
                    if (diskUploadings.containsKey(fileCode)) {
                        NetDiskInfo info = diskUploadings.get(fileCode);
                        info.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    } else {
                        if (uploadDialog != null && uploadDialog.isShowing()) {
                            if (fileCode != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadDialog.setProgress((Double.valueOf(progress).intValue()));
                                    }
                                });
                            }
                        }
                    }
                } else if (action.equals("com.taskmsg.attachmentUploadFinish")) {
                    // A finished new upload writes the cache record under the server's file id,
                    // clears transferring and reloads, so the server row replaces the placeholder.
                    if (diskUploadings.containsKey(args)) {
                        String value = intent.getStringExtra("value");
                        NetdiskResponseMsg nrm = Utility.CreateGson()
                                .fromJson(value, NetdiskResponseMsg.class);
                        NetDiskInfo info = diskUploadings.get(args);
                        setCacheData(nrm, info, "upload");
                        info.setTransferring(0);
                        diskUploadings.remove(args);
                        adapter.notifyDataSetChanged();
                        loadData(null);
                    } else {
                        if (uploadDialog != null && uploadDialog.isShowing()) {
                            if (args != null) {
                                String value = intent.getStringExtra("value");
                                NetdiskResponseMsg nrm = Utility.CreateGson()
                                        .fromJson(value, NetdiskResponseMsg.class);
                                // For an edited upload, the copy's current lastModified is stored
                                // with the new version, so loadData next sees the file as current
                                // and unedited.
                                NetDiskInfo info = updateloadings.get(args);
                                updateloadings.remove(args);
                                String fileDir = app.getCurrentUser(false).getCacheDir() + "netdisk/"
                                        + info.getLast_code() + "/" + info.getName();
                                File file = new File(fileDir);
                                info.setLastModified(file.lastModified());
                                setCacheData(nrm, info, "update");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (NetdiskActivity.this != null && !NetdiskActivity.this.isFinishing()) {
                                            uploadDialog.dismiss();
                                        }
                                        loadData(null);
                                    }
                                });
                            }
                        }
                    }
                } else if (action.equals("com.taskmsg.attachmentUploadFail")) {
                    // A failed new upload drops its tracking and reloads quietly, replacing the
                    // list and the placeholder with it, then alerts the message.
                    if (diskUploadings.containsKey(args)) {
                        NetDiskInfo info = diskUploadings.get(args);
                        info.setTransferring(0);
                        diskUploadings.remove(args);
                        adapter.notifyDataSetChanged();
                        loadData(null, false);
                        final String message = intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(NetdiskActivity.this, message);
                            }
                        });
                    } else {
                        if (uploadDialog != null && uploadDialog.isShowing()) {
                            if (args != null) {
                                updateloadings.remove(args);
                                final String message = intent.getStringExtra("message");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (NetdiskActivity.this != null && !NetdiskActivity.this.isFinishing()) {
                                            uploadDialog.dismiss();
                                        }
                                        ApplicationHelper.Alert(NetdiskActivity.this, message);
                                    }
                                });
                            }
                        }
                    }
                } else if (action.equals("com.taskmsg.attachmentDownloadProgressById")) {
                    String[] strs = args.split(",");
                    String fileCode = strs[0];
                    String progress = strs[1];
                    if (diskDownloadings.containsKey(fileCode)) {
                        NetDiskInfo info = diskDownloadings.get(fileCode);
                        info.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    } else if (diskSendDownloadings.containsKey(fileCode)) {
                        NetDiskInfo info = diskSendDownloadings.get(fileCode);
                        info.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    }
                } else if (action.equals("com.taskmsg.attachmentDownloadFinishById")) {
                    // A finished download stores the cache record with the downloaded version and
                    // the file's lastModified, opens the file, then refreshes the statuses
                    // quietly.
                    if (diskDownloadings.containsKey(args)) {
                        NetDiskInfo info = diskDownloadings.get(args);
                        String fileDir = app.getCurrentUser(false).getCacheDir() + "netdisk/"
                                + info.getLast_code() + "/" + info.getName();
                        File file = new File(fileDir);
                        info.setLastModified(file.lastModified());
                        setCacheData(null, info, "download");

                        info.setTransferring(0);
                        diskDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        openFile(fileDir);
                        loadData(null, false);
                    } else if (diskSendDownloadings.containsKey(args)) {
                        NetDiskInfo info = diskSendDownloadings.get(args);
                        info.setTransferring(0);
                        diskSendDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        sendDiskFile(info);
                    }
                } else if (action.equals("com.taskmsg.attachmentDownloadFailById")) {
                    // A failed download only clears its tracking and alerts the message; the cache
                    // record is left as it was.
                    if (diskDownloadings.containsKey(args)) {
                        NetDiskInfo info = diskDownloadings.get(args);
                        info.setTransferring(0);
                        diskDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        final String message = intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(NetdiskActivity.this, message);
                            }
                        });
                    } else if (diskSendDownloadings.containsKey(args)) {
                        NetDiskInfo info = diskSendDownloadings.get(args);
                        info.setTransferring(0);
                        diskSendDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        final String message = intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(NetdiskActivity.this, message);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                Utility.DebugError(ex);
            }
        }
    }

}
