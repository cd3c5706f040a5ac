/*
 * Shows a paged, searchable list of shared network-disk folders and files, and lets the user act
 * on them. onCreate reads the mode and owner from the launching intent and wires up the search
 * box, pull-to-refresh and download receiver. It then calls loadData, which queries the server on
 * a worker thread and posts the results back through one Handler into the list the adapter shares.
 * In the '我的共享' mode a long press offers permission, access-log and unshare actions; in any other
 * mode a tap opens or downloads a file and a long press toggles a subscription. Downloads are
 * tracked by id in diskDownloadings and advanced by the broadcasts that Receiver handles.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.im.messages.NetdiskResponseMsg;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.more.App;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.AppBadgeHelper;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Worker threads and main-thread callbacks both read and write the paging state (toPage,
 * pageCount). Every list and view change is posted to handler so it happens on the main thread.
 */
public class MyShareActivity extends BaseActivity {

    private TextView titleView;
    private ListView listView;
    private EditText editSearch;
    private ImageView delete;
    /**
     * Files being downloaded, keyed by the id as a string. The same string arrives as the
     * broadcast args, so the receiver can look an entry up without a conversion.
     */
    private HashMap<String, NetDiskInfo> diskDownloadings;
    /**
     * The list the adapter is given; loadData clears it or appends to it, and item clicks index
     * into it by position.
     */
    private List<NetDiskInfo> elements;
    private ShareAdapter adapter;
    private Handler handler;
    private ProgressDialog pd;
    private int pageSize = 20;
    /**
     * Index of the next page to request. It is reset to 0 on a clearing load and advanced after
     * each successful response.
     */
    private int toPage = 0;
    /**
     * Total page count from the last response. Paging continues only while pageCount > toPage.
     */
    private int pageCount = 0;
    /**
     * The source type from the intent. It is both the title text and the mode switch: the value
     * '我的共享' selects the owner's own-share behaviour.
     */
    private String type;
    /**
     * Owner of the shared items, defaulting to 0. It is sent only outside the '我的共享' mode, and is
     * also the subscription owner.
     */
    private int create_uid;
    /**
     * Set only when the intent carries curType. 'folder' makes loadData filter by folderId; any
     * other value filters by fileId, and 'personal' also changes the notice code in clearNotice.
     */
    private String fileType;
    /**
     * Id used as the folderId/fileId filter and as the record_id of the notice being cleared.
     */
    private int dataId;
    private Receiver receiver = null;
    private TextView notice;
    /**
     * Ids the user is subscribed to, rebuilt from subscribeRows on each clearing load and edited
     * locally after subscribe calls.
     */
    private List<Integer> subscirbeLists = new ArrayList<Integer>();

    //下拉刷新，上拉加载
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private SuperSwipeRefreshLayout swipe_refresh;

    private TextView footerTextView;
    private TextView headerTextView;
    private TextView txt_title;
    private Button bt_text;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_share_activity);

        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        listView = (ListView) findViewById(R.id.listview);
        txt_title=(TextView)findViewById(R.id.txt_title);
        editSearch=(EditText)findViewById(R.id.et_search);
        delete=(ImageView)findViewById(R.id.delete);
        notice=(TextView)findViewById(R.id.notice);

        diskDownloadings = new HashMap<String, NetDiskInfo>();
        elements = new ArrayList<>();
        handler = new Handler();

        Intent intent = getIntent();
        type = intent.getStringExtra("type");//共享来源类型
        create_uid = intent.getIntExtra("create_uid", 0);
        // fileType and dataId must be assigned before clearNotice runs, because it reads both to
        // pick the notice code and the records to mark viewed.
        if (intent.hasExtra("curType")) {
            fileType = intent.getStringExtra("curType");
            dataId = intent.getIntExtra("dataId", 0);
            clearNotice();
        }

        txt_title.setText(type);


        // The adapter holds the same elements list instance, so later clear/addAll calls followed
        // by notifyDataSetChanged are enough to refresh it.
        adapter = new ShareAdapter(this, elements);
        listView.setAdapter(adapter);

        initSearchEdit();
        onSwipeRefresh();
        initReceiver();

        AppBadgeHelper.updateBadgeNumber(this);
        // First load clears paging (toPage = 0) and applies no search filter.
        loadData(true, null);
        //加载列表上的点击，长按事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NetDiskInfo info = elements.get(position);
                // Taps do nothing on folders or in the '我的共享' mode; only files in other modes are
                // opened.
                if (!type.equals("我的共享") && info.getCategory().equals("file")) {
                    openFile(info);
                }
            }
        });


        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                NetDiskInfo info = elements.get(position);
                if (type.equals("我的共享")) {
                    setShareLongClick(info);
                } else {
                    onLongClick(info);
                }
                // Returning true consumes the long press so the item click listener does not also
                // fire.
                return true;
            }
        });

    }

    //获取当前目录下的文件列表
    private void loadData(boolean isClear, String searchText) {
        // The show and, later, the dismiss are both posted to the same main-thread handler. The
        // queue runs them in order, so pd is assigned before the dismiss reads it even though the
        // request runs on another thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(MyShareActivity.this);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    if (!type.equals("我的共享")) {
                        reqMap.put("create_uid", create_uid);
                    }
                    if (!TextUtils.isEmpty(searchText)) {
                        reqMap.put("searchText", searchText);
                    }
                    // The reset happens on the worker thread before the request, so the page index
                    // sent for a clearing load is always 0.
                    if (isClear) {
                        toPage = 0;
                    }

                    reqMap.put("pageIndex", toPage);//当前页号
                    reqMap.put("orderName", "id");//排序字段
                    reqMap.put("orderType", "asc");//排序方向，asc升序
                    if (fileType != null) {
                        if (fileType.equals("folder")) {
                            reqMap.put("folderId", dataId);
                        } else {
                            reqMap.put("fileId", dataId);
                        }
                    }

                    Utility.DebugMsg("获得信息列表服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));

                    // The response map is expected to hold at least 'code'; '0' means success. On
                    // success toPage is bumped right away on the worker thread. Example: with
                    // pageCount 3, loads request pages 0, 1 and 2, leaving toPage at 3, and then
                    // loading more stops.
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/listFileAuth", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        toPage++;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    UIHelper.dismissLoadingDialog(pd, MyShareActivity.this);
                                    Gson gson = Utility.CreateGson();
                                    // pageCount is read before the list is touched. If it is
                                    // missing or not a number, the catch below skips the whole
                                    // update and leaves the list as it was.
                                    pageCount = Integer.parseInt(resMap.get("pageCount").toString());
                                    if (isClear) {
                                        elements.clear();
                                        subscirbeLists.clear();
                                    }

                                    if(resMap.containsKey("subscribeRows") && resMap.get("subscribeRows") != null){
                                        // Gson cannot cast the raw Object[] directly, so it is
                                        // serialised back to JSON and parsed as a list of
                                        // integers.
                                        Object[] subscribes=(Object[])resMap.get("subscribeRows");
                                        String subScribeStr = gson.toJson(subscribes);
                                        ArrayList<Integer> lists = gson.fromJson(subScribeStr, new TypeToken<ArrayList<Integer>>() {}.getType());
                                        subscirbeLists.addAll(lists);
                                    }

                                    if (resMap.containsKey("folderList")) {
                                        Object[] folderMap = (Object[]) resMap.get("folderList");
                                        String folderStr = gson.toJson(folderMap);
                                        // Folders are added before files, so folders always appear
                                        // first within each loaded page. The category is set here
                                        // because the adapter and click handlers branch on it.
                                        ArrayList<NetDiskInfo> folderList = gson.fromJson(folderStr, new TypeToken<ArrayList<NetDiskInfo>>() {
                                        }.getType());
                                        for (NetDiskInfo info : folderList) {
                                            info.setCategory("folder");
                                        }
                                        elements.addAll(folderList);
                                    }

                                    if (resMap.containsKey("fileList")) {
                                        Object[] fileMap = (Object[]) resMap.get("fileList");
                                        String fileStr = gson.toJson(fileMap);
                                        ArrayList<NetDiskInfo> fileList = gson.fromJson(fileStr, new TypeToken<ArrayList<NetDiskInfo>>() {
                                        }.getType());
                                        for (NetDiskInfo info : fileList) {
                                            info.setCategory("file");
                                        }
                                        elements.addAll(fileList);
                                    }
                                    adapter.notifyDataSetChanged();
                                    // The empty-state notice is shown only when the combined list
                                    // has no entries after this page.
                                    if(elements.size()>0){
                                        notice.setVisibility(View.GONE);
                                    }else {
                                        notice.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                            }
                        });
                    } else {
                        // A non-zero code dismisses the loading dialog and alerts only if the
                        // server sent a message; otherwise it fails silently.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, MyShareActivity.this);
                                if (resMap.containsKey("message")) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(MyShareActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }

                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MyShareActivity.this);
                            ApplicationHelper.toastShort(MyShareActivity.this, e.getMessage());
                        }
                    });
                }

            }
        }).start();
    }


    /***
     * 进入来源消息通知列表后，需要清除该消息通知
     */
    private void clearNotice() {
        // 'netdisk.share' is the default notice code. A 'personal' curType switches to
        // 'netdisk.update'.
        String code = "netdisk.share";
        if (fileType != null && fileType.equals("personal")) {
            code = "netdisk.update";
        }
        try {
            // Any exception here, such as a missing app entry for the code, is printed and
            // swallowed, so the screen still opens.
            App theApp = app.appMap.get(code);
            MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + code, theApp.getId());
            // Marks as viewed only the current user's messages for this app code whose record_id
            // equals dataId.
            String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='" + code + "'";
            whereStr += " and record_id=" + dataId;
            DBHelper.executeSql(this, "update msg set view_status = 1 where " + whereStr, null);
            MessageHelper.saveMsgGroup("app_msg", theApp.getApp_code(), theApp.isMsgGroup(), dataId, null, null, null, null, app);

            // Tells the chat message view to refresh now that the unread state has changed.
            BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.chatMsgView", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //订阅，取消订阅
    private void onLongClick(final NetDiskInfo info) {
        // The dialog always has exactly one option: '取消订阅' when the item's id is already in
        // subscirbeLists, otherwise '订阅'.
        final List<String> lists = new ArrayList<>();
        if(subscirbeLists.size()>0){
            boolean isHave=false;
            for(Integer subId: subscirbeLists){
                // Compares with intValue because == on two Integer objects tests identity, which
                // fails for values outside the boxed cache.
                if(subId.intValue() == info.getId().intValue()){
                 isHave=true;
                 break;
                }
            }

            if(isHave){
                lists.add("取消订阅");
            }else {
                lists.add("订阅");
            }
        }else {
            lists.add("订阅");
        }

        DialogHelper dialogHelper = new DialogHelper(this);
        dialogHelper.showDialogList(lists, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int position) {
                if (lists.get(position).equals("订阅")) {
                    setSubscribe(info, "订阅");
                } else if (lists.get(position).equals("取消订阅")) {
                    setSubscribe(info, "取消订阅");
                }
            }
        });
    }

    //判断添加订阅，还是取消订阅
    private void setSubscribe(final NetDiskInfo info, final String item) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("fileId", info.getId());
                    String serviceName="personal/addSubscribe";
                    // Subscribing sends type 0 and the owner id to addSubscribe. Cancelling calls
                    // cancelSubscribe with only fileId.
                    if(item.equals("订阅")){
                        reqMap.put("type", 0);//订阅源的类别
                        reqMap.put("createUid", create_uid);//订阅源的所属人ID
                    }else {
                        serviceName="personal/cancelSubscribe";
                    }


                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On success only the local id list is updated, with no reload, so
                                // the next long press offers the opposite action.
                                if(item.equals("订阅")){
                                    if(!subscirbeLists.contains(info.getId())){
                                        subscirbeLists.add(info.getId());
                                    }
                                    Toast.makeText(MyShareActivity.this, "订阅成功", Toast.LENGTH_SHORT).show();
                                }else {
                                    if(subscirbeLists.contains(info.getId())){
                                        // getId() yields an Integer, so this resolves to
                                        // remove(Object) and removes by value rather than by
                                        // index.
                                        subscirbeLists.remove(info.getId());
                                    }

                                    Toast.makeText(MyShareActivity.this, "取消订阅成功", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resMap.containsKey("message")) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(MyShareActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }

                } catch (final Exception e) {
                    e.printStackTrace();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MyShareActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Asks the server to remove the share for one item: openType 0 for a folder, 1 for a file. On
     * success it reloads from page 0, keeping the current search text.
     */
    private void cancelShare(final NetDiskInfo info) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<HashMap<String, Object>> lists = new ArrayList<>();
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("id", info.getId());
                    if (info.getCategory().equals("folder")) {
                        map.put("openType", 0);
                    } else {
                        map.put("openType", 1);
                    }
                    lists.add(map);

                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("list", lists.toArray());

                    Utility.DebugMsg("获得信息列表服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));

                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/deleteAuth", reqMap, app);
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadData(true, editSearch.getText().toString());
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resMap.containsKey("message")) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(MyShareActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.toastShort(MyShareActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    //长按弹框条目选择
    private void setShareLongClick(final NetDiskInfo info) {
        // Folders get no access-log entry, so the same position means different actions. The
        // choice is therefore matched by text through finalItems, not by index.
        String[] items = new String[]{"权限设置", "访问记录", "取消共享"};
        if (info.getCategory().equals("folder")) {
            items = new String[]{"权限设置", "取消共享"};
        }
        final String[] finalItems = items;
        DialogHelper dialog = new DialogHelper(this);
        dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int position) {
                if (finalItems[position].equals("权限设置")) {
                    Intent intent = new Intent(MyShareActivity.this, ShareAuthActivity.class);
                    intent.putExtra("id", info.getId());
                    intent.putExtra("type", info.getCategory());
                    // Request code 1001 is checked in onActivityResult; a RESULT_OK there triggers
                    // a full reload.
                    startActivityForResult(intent, 1001);
                } else if (finalItems[position].equals("访问记录")) {
                    Intent intent = new Intent(MyShareActivity.this, NetDiskLogActivity.class);
                    intent.putExtra("id", info.getId());
                    startActivity(intent);
                } else if (finalItems[position].equals("取消共享")) {
                    // Unsharing needs a second confirmation; only its positive button calls
                    // cancelShare.
                    DialogHelper dialog = new DialogHelper(MyShareActivity.this, "确定要取消共享吗?");
                    dialog.showDelDialog(new DialogHelper.OnDialogListener() {
                        @Override
                        public void onClick() {
                            cancelShare(info);
                        }
                    });
                }
            }
        });
    }

    /**
     * 当前位置获得文件路径打开文件
     */
    private void openFile(String filePath) {
        // A null intent means no opener was built, and nothing happens. A start failure shows a
        // toast asking the user to install a suitable app.
        Intent intent = MediaHelper.openFile(MyShareActivity.this, filePath);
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
     * 打开文件，本地缓存不存在或版本不同时从服务器下载
     */

    private void openFile(NetDiskInfo info) {
        // The cached copy is reused only if the cache entry exists, its path stays inside the
        // cache directory, the file is on disk, and the item's last_code matches the cached code.
        // Any other case downloads again.
        String cacheData = getCacheData(info);
        if (cacheData != null) {
            NetDiskVersionInfo cacheInfo = Utility.CreateGson().fromJson(cacheData, NetDiskVersionInfo.class);
            String dir = netdiskFilePath(cacheInfo.getCode(), cacheInfo.getName());
            if (dir != null && new File(dir).exists() && info.getLast_code().equals(cacheInfo.getCode())) {
                openFile(dir);
            } else {
                downloadFile(info);
            }
        } else {
            downloadFile(info);
        }
    }

    /**
     * 下载文件
     *
     * @param info 大文件且未连接wifi时先确认再下载
     */
    private void downloadFile(final NetDiskInfo info) {
        // bigSize is 1024 * 1024 * 10 = 10485760 bytes. Example: a 20 MB file on mobile data asks
        // first, while a 5 MB file, or any size on wifi, downloads straight away. A file of
        // exactly 10485760 bytes does not ask, because the comparison is strict.
        long size = info.getLast_size();
        long bigSize = 1024 * 1024 * 10;
        if (bigSize < size && !DeviceHelper.isWifiNet(this)) {
            DialogHelper dialog = new DialogHelper(this, "WIFI未连接,是否立即下载");
            dialog.showDelDialog(new DialogHelper.OnDialogListener() {
                @Override
                public void onClick() {
                    gotoDownload(info);
                }
            });
        } else {
            gotoDownload(info);
        }
    }

    private void gotoDownload(NetDiskInfo info) {
        // The target path is keyed by last_code, so each version of a file gets its own
        // subdirectory.
        String dir = netdiskFilePath(info.getLast_code(), info.getName());
        if (dir == null) {
            ApplicationHelper.toastShort(this, "文件名无效");
            return;
        }
        // The item is registered in diskDownloadings before the download starts, so the first
        // progress broadcast already finds it. transferring = 1 marks it for the adapter.
        info.setTransferring(1);
        diskDownloadings.put("" + info.getId(), info);
        adapter.notifyDataSetChanged();
        IMHelper.downloadFile(app, 0, info.getId(), dir, info.getCreate_uid());
    }

    /**
     * 网盘缓存目录下的文件路径，路径超出缓存目录时返回null
     */
    private String netdiskFilePath(String code, String name) {
        // Layout is <user cache dir>netdisk/<code>/<name>.
        String base = app.getCurrentUser(false).getCacheDir() + "netdisk/";
        String dir = base + code + "/" + name;
        try {
            // The separator is appended to the canonical base before the prefix test, so a sibling
            // such as 'netdisk2' cannot pass as inside 'netdisk'. Example: a name of '../../x'
            // resolves outside the base and yields null.
            String basePath = new File(base).getCanonicalPath() + File.separator;
            if (!new File(dir).getCanonicalPath().startsWith(basePath)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return dir;
    }

    /**
     * Only the 'download' type fills in the version record. The JSON is stored under
     * 'taskmsg_netdisk' with the file id as key, which is the key getCacheData reads in openFile.
     */
    private void setCacheData(final NetdiskResponseMsg nrm, final NetDiskInfo ndi, final String type) {

        FileCacheHelper netdiskCache = new FileCacheHelper(this);
        NetDiskVersionInfo info = new NetDiskVersionInfo();
        String fileId = null;
        if (type.equals("download")) {
            fileId = "" + ndi.getId();
            info.setVersion(ndi.getLast_version());
            info.setName(ndi.getName());
            info.setCode(ndi.getLast_code());
            info.setCreate_time(ndi.getLast_update_time());
            info.setLastModified(ndi.getLastModified());
        }
        String content = Utility.CreateGson().toJson(info, NetDiskVersionInfo.class);

        try {
            // A save failure is only printed; the next open finds no cache and downloads again.
            netdiskCache.save("taskmsg_netdisk", fileId, content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 之前下载的文件版本缓存
     */
    private String getCacheData(NetDiskInfo info) {
        FileCacheHelper netdiskCache = new FileCacheHelper(this);
        String args = null;
        // Returns null when no entry exists or the read fails; openFile treats both as a cache
        // miss.
        if (netdiskCache.isExist("taskmsg_netdisk", "" + info.getId())) {
            try {
                args = netdiskCache.get("taskmsg_netdisk", "" + info.getId());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return args;
    }

    private void initSearchEdit() {
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editSearch.getText().toString().trim().equals("")) {
                    delete.setVisibility(View.GONE);
                    search("");
                } else {
                    delete.setVisibility(View.VISIBLE);
                    search(editSearch.getText().toString());
                }

            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this button and reloads
                // without a filter.
                editSearch.setText("");
            }
        });
    }

    private void search(String key) {
        // Any match of this character-range pattern rejects the query with an inline error, and no
        // request is sent.
        if (!TextUtils.isEmpty(key)) {
            String pattern = "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
            Pattern emoji = Pattern.compile(pattern, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
            Matcher emojiMatcher = emoji.matcher(key);
            if (emojiMatcher.find()) {
                editSearch.setError("不支持输入特殊字符");
                editSearch.requestFocus();
            } else {
                loadData(true, key);
            }
        } else {
            // An empty key passes null, so loadData omits searchText entirely.
            loadData(true, null);
        }

    }

    public void onSwipeRefresh() {

        // The header and footer views used in these listeners are created by the two set calls
        // below. The listeners only run on later gestures, after those fields are set.
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                // loadData is asynchronous, so the refresh indicator is cleared right away while
                // the loading dialog covers the request.
                loadData(true, editSearch.getText().toString());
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
        swipe_refresh.setHeaderView(createHeaderView());
        swipe_refresh.setFooterView(createFooterView());
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // Another page is requested only while pages remain. Either way the load-more
                // state is cleared at once.
                if (pageCount > toPage) {
                    loadData(false, editSearch.getText().toString());
                }
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance) {
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstView = absListView.getChildAt(firstVisibleItem);
                // Swiping stays enabled at the top of the list for pull-to-refresh. Elsewhere it
                // is enabled only while pages remain, which also turns pull-to-refresh off once
                // everything is loaded.
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                    //数据集未加载完成，允许页面上拉加载更多
                    if (pageCount > toPage) {
                        swipe_refresh.setEnabled(true);
                    } else {
                        //数据集加载完成，禁止页面上拉
                        swipe_refresh.setEnabled(false);
                    }
                }
            }
        });

    }

    private View createFooterView() {
        // The footer starts with its arrow visible and its progress bar hidden. The push
        // listener's rotation then flips the arrow to show the release state.
        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the permission screen (request 1001) reloads the list,
        // keeping the current search text.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1001) {
                loadData(true, editSearch.getText().toString());
            }
        }
    }


    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onBackKey() {
        finish();
    }

    private void initReceiver() {
        // Listens for progress, finish and failure broadcasts for id-based downloads; it is
        // unregistered in onDestroy.
        receiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentDownloadProgressById");
        filter.addAction("com.taskmsg.attachmentDownloadFinishById");
        filter.addAction("com.taskmsg.attachmentDownloadFailById");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (receiver != null) {
                // Unregistering can throw if registration never happened; the error is logged and
                // destruction continues.
                unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }


    /**
     * Handles only downloads this screen started: broadcasts whose id is not in diskDownloadings
     * are ignored. A malformed payload throws and is logged by the catch at the end.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                String args = intent.getStringExtra("args");
                if (action.equals("com.taskmsg.attachmentDownloadProgressById")) {
                    //args格式：文件ID,进度
                    String[] strs = args.split(",");
                    String fileCode = strs[0];
                    String progress = strs[1];
                    if (diskDownloadings.containsKey(fileCode)) {
                        NetDiskInfo info = diskDownloadings.get(fileCode);
                        // Progress is parsed as a double and stored on the shared NetDiskInfo
                        // instance, so the adapter shows it on refresh.
                        info.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    }
                } else if (action.equals(
                        "com.taskmsg.attachmentDownloadFinishById")) {
                    if (diskDownloadings.containsKey(args)) {
                        NetDiskInfo info = diskDownloadings.get(args);
                        // The path is rebuilt from the same last_code and name used in
                        // gotoDownload. A null path ends the tracking without caching or opening
                        // anything.
                        String fileDir = netdiskFilePath(info.getLast_code(), info.getName());
                        if (fileDir == null) {
                            info.setTransferring(0);
                            diskDownloadings.remove(args);
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        File file = new File(fileDir);
                        // The file's modification time is stored with the version record, so the
                        // cache reflects what was actually written.
                        info.setLastModified(file.lastModified());
                        setCacheData(null, info, "download");
                        info.setTransferring(0);
                        diskDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        // A finished download is opened straight away, after its cache entry is
                        // written.
                        openFile(fileDir);
                    }
                } else if (action.equals(
                        "com.taskmsg.attachmentDownloadFailById")) {
                    if (diskDownloadings.containsKey(args)) {
                        NetDiskInfo info = diskDownloadings.get(args);
                        // On failure the item is untracked, and the broadcast's message is shown
                        // in an alert.
                        info.setTransferring(0);
                        diskDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        final String message = intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            public void run() {
                                ApplicationHelper.Alert(MyShareActivity.this, message);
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
