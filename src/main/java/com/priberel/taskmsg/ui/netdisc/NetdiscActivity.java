/*
 * Shows a server-side file store as a list of folders and files, in either a private scope (look
 * 0) or a public scope (look 1), and lets the user browse, search, sort, upload, download, send,
 * rename, delete and move entries. The folderHis stack holds the path from the root; its last id
 * is the current folder, and every listing request uses that id. loadData fetches netdisc/getList
 * on a worker thread and swaps the result into elements on the main thread through handler.
 * Transfers are started through IMHelper and tracked in three maps keyed by file code. Receiver
 * updates those entries from attachment broadcasts and, when a transfer finishes, registers the
 * upload, opens the file or continues the send. A send ends in the chat picker, and
 * onActivityResult then builds and sends the message.
 */
package com.priberel.taskmsg.ui.netdisc;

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
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.SelectChatActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetdiscActivity extends BaseActivity {
    /**
     * Created on the main thread, so worker threads post every UI change (list swap, toasts,
     * dialog dismissal) through it.
     */
    private Handler handler;
    private ListView lv_fileList;
    private NetdiscAdapter adapter;
    private LinearLayout ll_footer;
    /**
     * Backing list shared with the adapter. loadData replaces its contents in place, and
     * uploadFile inserts placeholders at index 0; each change is followed by notifyDataSetChanged.
     */
    private List<NetdiscElement> elements;
    private ToggleButton tb_public, tb_private;
    private EditText et_serach;
    private Button btn_find;
    /**
     * Scope sent as lookAuth: 0 for private and 1 for public, as set by the two tab handlers. The
     * field's default of 0 matches the private tab that onCreate checks.
     */
    private int look;
    /**
     * Folder ids from the root to the current folder; getFolderId reads the last one. An empty
     * list means the root, and goBack then finishes the activity.
     */
    private ArrayList<Integer> folderHis;
    /**
     * Entry picked with the move action; it is held while the footer bar is visible and is sent to
     * the folder shown when the footer's move button is pressed.
     */
    private NetdiscElement moveElement;
    /**
     * Null until the sort menu is first used; it is still put into each request as "order".
     */
    private String order;
    private SuperSwipeRefreshLayout swipe_refresh;
    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    private ImageView headerImageView;

    /**
     * The "text" entry of this map doubles as the sort state, because its own click handler reads
     * it to decide which order to apply next.
     */
    Map<String, Object> sortMenu;
    PopupWindow popMoreMenu;
    List<Map<String, Object>> moreMenuList;
    /**
     * Local path of a file waiting for a chat target; request code 1000 in onActivityResult
     * consumes it and then clears it.
     */
    private String sendFilePath;
    private NetdiscActivity.Receiver receiver = null;    // 广播接收器
    /**
     * Keyed by the generated file code, which is the value the attachment broadcasts carry in
     * their args.
     */
    private HashMap<String, NetdiscElement> uploadings;// 正在上传的文件
    /**
     * Keyed by file_code; a download-finish broadcast for a code in this map opens the file.
     */
    private HashMap<String, NetdiscElement> openDownloadings;// 正在打开的下载
    /**
     * Keyed by file_code; a download-finish broadcast for a code in this map resumes the send
     * flow.
     */
    private HashMap<String, NetdiscElement> sendDownloadings;// 正在发送的下载

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_netdisc);
        ((Button) findViewById(R.id.btn_back)).setText("返回");
        ((TextView) findViewById(R.id.txt_title)).setText("网盘");

        // 创建Handler
        handler = new Handler();
        // Both lists must exist before the adapter is built, because the adapter is given elements
        // and the click listeners index into it.
        folderHis = new ArrayList<>();
        elements = new ArrayList<>();
        swipe_refresh = findViewById(R.id.swipe_refresh);
        tb_private = findViewById(R.id.tb_private);
        et_serach = findViewById(R.id.et_search);
        btn_find = findViewById(R.id.btn_find);
        tb_public = findViewById(R.id.tb_public);
        lv_fileList = findViewById(R.id.lv_netdisc);
        ll_footer = findViewById(R.id.ll_footer);
        // The adapter holds the same list object, so in-place changes plus notifyDataSetChanged
        // are enough to redraw it.
        adapter = new NetdiscAdapter(this, elements);
        lv_fileList.setAdapter(adapter);

        btn_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches within the current folder and scope. An empty box behaves like a plain
                // reload, because loadData treats an empty keyword as no keyword.
                loadData(et_serach.getText().toString());
            }
        });
        // 点击文件夹时进入下一层，点击文件时打开
        lv_fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes elements directly, since this list view gets no header or
                // footer rows here.
                NetdiscElement element = elements.get(position);
                if ("folder".equals(element.getType())) {
                    // Pushing the id makes it the current folder, because getFolderId reads the
                    // last entry; the reload then fetches its contents.
                    folderHis.add(element.getId());
                    loadData(null);
                } else if ("file".equals(element.getType())) {
                    openOrDownloadFile(element);
                }
            }
        });
        // 长按条目时，出现菜单，发送 || 重命名 || 删除 || 移动
        lv_fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                final NetdiscElement element = elements.get(i);
                String[] menus;
                // Users who did not create the entry get only the send action. The ids are
                // compared with intValue, so two Integer objects holding the same id match.
                if (element.getCreator_id().intValue() != app.getCurrentUser(false).getUser_id().intValue()) {
                    menus = new String[]{"发送给联系人"};
                } else {
                    menus = new String[]{"发送给联系人", "重命名", "删除", "移动"};
                }
                // 创建对话框构建器
                AlertDialog.Builder builder = new AlertDialog.Builder(NetdiscActivity.this)
                        .setTitle("列表框")
                        .setItems(menus,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // i is the index into menus. Because the short menu holds
                                        // only its first entry, cases 1 to 3 can only come from
                                        // the creator's menu.
                                        switch (i) {
                                            case 0:
                                                sendOrDownloadFile(element);
                                                break;
                                            case 1:
                                                // The rename dialog is prefilled with the entry's
                                                // file name and passes whatever text is in the box
                                                // to rename without checking it.
                                                final EditText et = new EditText(NetdiscActivity.this);
                                                et.setBackgroundResource(R.drawable.edit_white_border);
                                                et.setText(element.getFile_name());
                                                LinearLayout ll = new LinearLayout(NetdiscActivity.this);
                                                ll.setPadding(20, 30, 20, 30);
                                                ll.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                                new AlertDialog.Builder(NetdiscActivity.this)
                                                        .setTitle("重命名")
                                                        .setIcon(android.R.drawable.ic_dialog_info)
                                                        .setView(ll)
                                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // The type is passed so rename can choose between
                                                                // the file and folder services and their different
                                                                // name keys.
                                                                rename(element.getType(), element.getId(), et.getText().toString());
                                                            }
                                                        })
                                                        .setNegativeButton("取消", null)
                                                        .show();
                                                break;
                                            case 2:
                                                new AlertDialog.Builder(NetdiscActivity.this)
                                                        .setMessage("确定要删除《" + element.getFile_name() + "》吗？")
                                                        .setTitle("删除")
                                                        .setIcon(android.R.drawable.ic_dialog_info)
                                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Runs only after the confirmation dialog; the
                                                                // reload after a successful delete is done by delete
                                                                // itself.
                                                                delete(element.getType(), element.getId());
                                                            }
                                                        })
                                                        .setNegativeButton("取消", null)
                                                        .show();
                                                break;
                                            case 3:
                                                // Moving takes two steps: this remembers the entry
                                                // and shows the footer bar. The user then browses to
                                                // the destination and confirms with onMoveClick, or
                                                // cancels with onMoveCancelClick.
                                                moveElement = element;
                                                ll_footer.setVisibility(View.VISIBLE);
                                                break;
                                        }
                                    }
                                });
                builder.show();
                // Returning true marks the long press as consumed, so the plain item click does
                // not also fire.
                return true;
            }
        });
        //下拉刷新
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {//松手时刷新
                // loadData only starts a worker thread, so the refresh indicator and progress bar
                // are reset right away; loadData's own loading dialog covers the wait for data.
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                loadData(null);
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullEnable(boolean enable) {//下拉时终点释放手指变换文字
                // enable is true once the pull has passed the release point. The arrow is then
                // turned 180 degrees to point up and the label invites the user to let go.
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }

            @Override
            public void onPullDistance(int distance) {
            }
        });
        //自定义头部
        swipe_refresh.setHeaderView(createHeaderView());

        // Starts on the private tab, matching the default look of 0.
        tb_private.setChecked(true);
        initMoreMenu();
        // Receiver callbacks run on the main thread, so none can arrive before onCreate returns,
        // by which time the transfer maps below exist.
        initReceiver();// 消息监听

        // The first load lists the root folder of the private scope.
        loadData(null);
        uploadings = new HashMap<>();
        openDownloadings = new HashMap<>();
        sendDownloadings = new HashMap<>();
    }

    /**
     * The cached copy lives at <cacheDir>attach/<file_code>/<file_name>; for file_code "abc" and
     * name "a.txt" that is <cacheDir>attach/abc/a.txt. This is the same path used for opening and
     * for the download target.
     */
    private void sendOrDownloadFile(NetdiscElement netdiscElement) {
        // 文件保存
        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + netdiscElement.getFile_code() + "/";
        // Rejects names that resolve outside the attachment cache, such as one containing "../",
        // before the path is used for a file check or a download.
        if (!isInAttachDir(fileDir + netdiscElement.getFile_name())) {
            ApplicationHelper.toastShort(NetdiscActivity.this, "文件名无效");
            return;
        }
        File file = new File(fileDir + netdiscElement.getFile_name());
        // A cached copy goes straight to the chat picker. Otherwise the file is downloaded, and
        // Receiver calls this method again when the download finishes, so the second pass takes
        // this branch.
        if (file.exists()) {
            sendFilePath = fileDir + netdiscElement.getFile_name();
            // Request code 1000 is the one onActivityResult treats as the chat-target result.
            CommonUtils.launchActivityForResult(NetdiscActivity.this, SelectChatActivity.class, 1000);
        } else {
            // The transferring flag and the map entry let the adapter show progress and let
            // Receiver route the broadcasts for this file code back to this element.
            netdiscElement.setTransferring(1);
            sendDownloadings.put(netdiscElement.getFile_code(), netdiscElement);
            adapter.notifyDataSetChanged();

            // The download target is the same path checked above, so after the finish broadcast
            // the file is found where this method looks.
            IMHelper.downloadAttach(app, 0, netdiscElement.getFile_code(), fileDir + netdiscElement.getFile_name(), "netdisc.file", netdiscElement.getId());
        }
    }


    /**
     * 发送附件
     */
    public void sendFileMsg(String filePath, String msgType, Integer sendToGroupId, String sendToGroupType, Integer sendToUserId, String sendToGroupName) {
        // An empty path or message type does nothing at all: no message row and no feedback.
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(msgType)) {
            // Builds an outgoing file message from the current user's profile and the chosen
            // target. The group or receiver id may be null, depending on what the chat picker
            // returned.
            final Msg fileMsg = new Msg();
            fileMsg.setGroup_id(sendToGroupId);
            fileMsg.setGroup_type(sendToGroupType);
            fileMsg.setGroup_name(sendToGroupName);
            fileMsg.setCreate_time(new Date());
            fileMsg.setDirectiond("out");
            fileMsg.setId(Utility.GetGUID());
            // msg_time comes from the server clock, while create_time uses the device clock.
            fileMsg.setMsg_time(ServerHelper.GetServerTime(app));
            fileMsg.setOrg_id(app.getCurrentUser(false).getOrg_id());
            fileMsg.setReceiver_id(sendToUserId);
            fileMsg.setSender_id(app.getCurrentUser(false).getUser_id());
            fileMsg.setSender_name(app.getCurrentUser(false).getName());
            fileMsg.setSender_sex(app.getCurrentUser(false).getSex());
            fileMsg.setSender_head_id(app.getCurrentUser(false).getHead_id());
            fileMsg.setTransfer_status(MessageHelper.Transfer_status_working);
            fileMsg.setUser_id(app.getCurrentUser(false).getUser_id());
            fileMsg.setView_status(1);
            fileMsg.setPlay_status(2);
            // The visible content of a file message is just the file name taken from the path.
            fileMsg.setContent(FileHelper.getFileName(filePath));

            fileMsg.setType("im_file");
            fileMsg.setContent_type(msgType);
            // 文件标记
            fileMsg.setFile_path(filePath);
            // The size is read from the local file at this point, and the transferred size starts
            // at zero.
            fileMsg.setFile_size(FileHelper.getFileSize(filePath));
            fileMsg.setFile_transferred_size(0L);
            fileMsg.setThumbnail(0);
            // 存储到数据库
            DaoSession daoSession = DBHelper.getSession(this, true);
            MsgDao fileMsgDao = daoSession.getMsgDao();
            fileMsgDao.insert(fileMsg);

            // 同步发送消息
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MessageHelper.sendFile(app, fileMsg);
                }
            }).start();
        }
    }

    /**
     * 打开附件
     */
    private void openOrDownloadFile(NetdiscElement netdiscElement) {
        // 文件保存
        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + netdiscElement.getFile_code() + "/";
        // The same containment check as in sendOrDownloadFile, applied before the cache path is
        // opened or used as a download target.
        if (!isInAttachDir(fileDir + netdiscElement.getFile_name())) {
            ApplicationHelper.toastShort(NetdiscActivity.this, "文件名无效");
            return;
        }
        File file = new File(fileDir + netdiscElement.getFile_name());
        // A cached copy is opened at once. Otherwise the file is downloaded and Receiver opens it
        // from the same path when the finish broadcast arrives.
        if (file.exists()) {
            openFile(fileDir + netdiscElement.getFile_name());
        } else {
            // Marks the row as transferring and registers it under its file code so progress
            // broadcasts find it.
            netdiscElement.setTransferring(1);
            openDownloadings.put(netdiscElement.getFile_code(), netdiscElement);
            adapter.notifyDataSetChanged();

            IMHelper.downloadAttach(app, 0, netdiscElement.getFile_code(), fileDir + netdiscElement.getFile_name(), "netdisc.file", netdiscElement.getId());
        }
    }

    // 判断路径是否位于附件缓存目录之内
    private boolean isInAttachDir(String path) {
        // The base is resolved with getCanonicalPath, which removes "." and ".." and follows
        // links, and it ends with a separator. That keeps a sibling such as attach2/x from passing
        // the prefix test against attach/.
        try {
            String base = new File(app.getCurrentUser(false).getCacheDir() + "attach/").getCanonicalPath() + File.separator;
            // The candidate is resolved the same way, so <cacheDir>attach/abc/../../x resolves
            // above the base and fails the prefix test.
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the cache, and the caller reports
            // an invalid name.
            return false;
        }
    }

    /**
     * 打开文件
     */
    private void openFile(String filename) {
        // MediaHelper builds the viewing intent; a null intent means nothing is opened and no
        // message is shown.
        Intent intent = MediaHelper.openFile(NetdiscActivity.this, filename);
        if (intent != null) {
            try {
                // Starting the activity fails when no installed app handles the intent; the broad
                // catch turns that into a toast asking the user to install one.
                startActivity(intent);
            } catch (Exception e) {
                // 没有应用可以打开
                e.printStackTrace();
                ApplicationHelper.toastShort(NetdiscActivity.this, "没有找到适合的程序打开该文件，请先安装");
            }
        }
    }

    // 移动网盘文件夹
    public void onMoveClick(View v) {
        // The footer that calls this is shown only after moveElement is set. A folder is refused
        // if its id is anywhere on the current path, because the destination would then be the
        // folder itself or one of its descendants. Example: with folderHis [3, 7], moving folder 3
        // is refused.
        if (moveElement.getType().equals("folder")) {
            for (Integer id : folderHis) {
                if (id.intValue() == moveElement.getId().intValue()) {
                    ApplicationHelper.toastShort(NetdiscActivity.this, "不能移动到子目录中");
                    return;
                }
            }
        }
        // Files and folders use different services and name the destination differently: files
        // take folderId and folders take parentId.
        String service = "moveFile";
        String folderKey = "folderId";
        if (moveElement.getType().equals("folder")) {
            service = "moveFolder";
            folderKey = "parentId";
        }
        final String finalService = service;
        final String finalFolderKey = folderKey;
        new Thread(new Runnable() {
            // Kept on the runnable so the posted UI runnable in finally can read what the worker
            // set.
            String error = null;

            @Override
            public void run() {
                // 上传参数
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(NetdiscActivity.this), true);
                reqMap.put("id", moveElement.getId());
                // The destination is the folder shown when the button was pressed, read on the
                // worker thread.
                reqMap.put(finalFolderKey, getFolderId());
                try {
                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "netdisc/" + finalService, reqMap, Utility.GetApplication(NetdiscActivity.this));
                    // Code "0" means success, and the current folder is then reloaded so the moved
                    // entry appears. Any other code uses the server's message if present.
                    if (resMap.containsKey("code") && resMap.get("code").toString().equals("0")) {
                        loadData(null);
                    } else {
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                        } else {
                            error = "移动失败";
                        }
                    }
                } catch (Exception ex) {
                    // 记录错误
                    Utility.DebugError(ex);
                    error = "移动失败：" + ex.getMessage();
                } finally {
                    // Posted from finally, so the footer is hidden after both success and failure.
                    // moveElement itself is left as it was.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ll_footer.setVisibility(View.GONE);
                            if (error != null) {
                                ApplicationHelper.toastShort(NetdiscActivity.this, error);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    public void onMoveCancelClick(View v) {
        // Cancelling hides the bar and forgets the chosen entry, so the move cannot be confirmed
        // later.
        ll_footer.setVisibility(View.GONE);
        moveElement = null;
    }

    // 重命名网盘文件夹
    private void rename(String type, final int id, final String newName) {
        // Files are renamed with fileName and folders with name, each through its own service.
        String service = "renameFile";
        String nameKey = "fileName";
        if (type.equals("folder")) {
            service = "renameFolder";
            nameKey = "name";
        }
        final String finalService = service;
        final String finalNameKey = nameKey;
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                // 上传参数
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(NetdiscActivity.this), true);
                reqMap.put("id", id);
                reqMap.put(finalNameKey, newName);
                try {
                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "netdisc/" + finalService, reqMap, Utility.GetApplication(NetdiscActivity.this));
                    // Success reloads the list, so the new name appears only once the server has
                    // accepted it.
                    if (resMap.containsKey("code") && resMap.get("code").toString().equals("0")) {
                        loadData(null);
                    } else {
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                        } else {
                            error = "重命名失败";
                        }
                    }
                } catch (Exception ex) {
                    // 记录错误
                    Utility.DebugError(ex);
                    error = "重命名失败：" + ex.getMessage();
                } finally {
                    // Only failures reach the user as a toast; success shows up through the
                    // reload.
                    if (error != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.toastShort(NetdiscActivity.this, error);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    // 删除网盘文件夹
    private void delete(String type, final int id) {
        // Files and folders have separate delete services; both take only the id.
        String service = "deleteFile";
        if (type.equals("folder")) {
            service = "deleteFolder";
        }
        final String finalService = service;
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                // 上传参数
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(NetdiscActivity.this), true);
                reqMap.put("id", id);
                try {
                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "netdisc/" + finalService, reqMap, Utility.GetApplication(NetdiscActivity.this));
                    // Code "0" means success and triggers a reload of the current folder;
                    // otherwise the server message, or a generic text, is shown.
                    if (resMap.containsKey("code") && resMap.get("code").toString().equals("0")) {
                        loadData(null);
                    } else {
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                        } else {
                            error = "删除失败";
                        }
                    }
                } catch (Exception ex) {
                    // 记录错误
                    Utility.DebugError(ex);
                    error = "删除失败：" + ex.getMessage();
                } finally {
                    if (error != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.toastShort(NetdiscActivity.this, error);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    // 新建网盘文件夹
    private void newFolder(final String folderName) {
        // An empty name is rejected on the main thread before any request is made.
        if (TextUtils.isEmpty(folderName)) {
            Toast.makeText(this, "文件夹名称不能为空", Toast.LENGTH_SHORT).show();
        } else {
            // 在新线程中上传数据
            new Thread(new Runnable() {
                String error = null;

                @Override
                public void run() {
                    // 上传参数
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(NetdiscActivity.this), true);
                    reqMap.put("name", folderName);
                    // The folder is created inside the folder shown and in the scope shown, both
                    // read when the worker runs.
                    reqMap.put("parentId", getFolderId());
                    reqMap.put("lookAuth", look);
                    try {
                        HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "netdisc/addFolder", reqMap, Utility.GetApplication(NetdiscActivity.this));
                        // 如果请求成功
                        if (resMap.get("code").toString().equals("0")) {
                            loadData(null);
                        } else {
                            // 如果返回错误信息，则提示错误
                            if (resMap.containsKey("message") && resMap.get("message") != null)
                                error = resMap.get("message").toString();
                                // 如果未返回已知错误，则提示未知错误
                            else
                                error = "保存失败";
                        }
                    } catch (Exception ex) {
                        // 记录错误
                        Utility.DebugError(ex);
                        error = "保存失败：" + ex.getMessage();
                    } finally {
                        // The toast is shown only when an error text was set, so success passes
                        // silently.
                        if (!TextUtils.isEmpty(error)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.toastShort(NetdiscActivity.this, error);
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    // 当前所在目录的ID，根目录为0
    private Integer getFolderId() {
        // Returns the last pushed id, or 0 for the root. Example: folderHis [3, 7] gives 7, and an
        // empty list gives 0.
        return folderHis.size() > 0 ? folderHis.get(folderHis.size() - 1) : 0;
    }

    // 按路径path将文件上传到网盘
    public void uploadFile(String path) {
        // A fresh GUID serves as the cache directory name, the code sent with the upload and the
        // key in uploadings, so the broadcasts can be matched back to this row.
        String fileCode = Utility.GetGUID();
        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + fileCode + "/";
        String fileName = FileHelper.getFileName(path);
        // The source is copied into the per-code directory first, so the upload and any later open
        // or send work from the cached copy.
        if (FileHelper.copyGeneralFile(path, fileDir, null)) {  // 复制文件
            File file = new File(fileDir + fileName);
            NetdiscElement element = new NetdiscElement();
            element.setCreatetime(new Date());
            element.setCreator_name(Utility.GetApplication(this).getCurrentUser(false).getName());
            element.setFile_code(fileCode);
            // The element takes its name and size from the copied file, so the placeholder matches
            // what is uploaded.
            element.setFile_name(file.getName());
            element.setFile_size(file.length());
            element.setLook_auth(this.look);
            element.setProgress(0d);
            element.setTransferring(1);
            element.setCreator_id(app.getCurrentUser(false).getUser_id());
            element.setType("file");
            // The placeholder goes to the top of the list and stays there until a reload replaces
            // the list with server data.
            elements.add(0, element);
            uploadings.put(fileCode, element);
            adapter.notifyDataSetChanged();// 刷新listview

            // The upload reports through the progress and finish broadcasts handled by Receiver,
            // keyed by fileCode.
            IMHelper.uploadAttach(Utility.GetApplication(this), "netdisc.file", fileDir + fileName, fileCode, 0, true);
        } else {
            ApplicationHelper.toastShort(this, "复制文件出错");
        }
    }

    // 将按fileCode上传完成的文件登记到网盘
    public void addFile(String fileName, final String fileCode) {
        // 执行登记
        new Thread(new Runnable() {
            String error = null;

            @Override
            public void run() {
                // 上传参数
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(NetdiscActivity.this), true);
                // The folder and scope are read when this worker runs, so the file is registered
                // in whatever folder and scope are shown when the upload finishes.
                reqMap.put("fileName", fileName);
                reqMap.put("fileCode", fileCode);
                reqMap.put("folderId", getFolderId());
                reqMap.put("lookAuth", look);
                try {
                    // netdisc/add records the already uploaded file by its code; a missing code or
                    // a code other than "0" counts as failure.
                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "netdisc/add", reqMap, Utility.GetApplication(NetdiscActivity.this));
                    // 如果请求失败
                    if (!resMap.containsKey("code") || !resMap.get("code").toString().equals("0")) {
                        // 如果返回错误信息，则提示错误
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                            // 如果未返回已知错误，则提示未知错误
                        } else
                            error = "保存失败";
                    }
                } catch (Exception ex) {
                    // 记录错误
                    Utility.DebugError(ex);
                    error = "保存失败：" + ex.getMessage();
                } finally {
                    // Receiver removes this code right after starting this worker, so by now the
                    // map normally holds only other uploads still running. Waiting for it to be
                    // empty avoids wiping their placeholders with a reload.
                    if (uploadings.size() == 0) {
                        loadData(null);
                    }
                    if (error != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.toastShort(NetdiscActivity.this, error);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    // 判断是否正在上传中
    public boolean isUploading(String fileCode) {
        // True only between uploadFile and the finish broadcast, while the code is still a key in
        // the map.
        return uploadings.containsKey(fileCode);
    }

    // 加载网盘
    public void loadData(final String keyword) {
        // The handler is created if it is still missing, because every result of this method is
        // posted through it.
        if (handler == null) {
            handler = new Handler();
        }
        // Without a keyword the load is a plain folder listing, so the search box is cleared to
        // match. The clear is posted because this method is also called from worker threads.
        if (TextUtils.isEmpty(keyword) && !et_serach.getText().toString().equals("")) {
            handler.post(new Runnable() {
                public void run() {
                    et_serach.setText("");
                }
            });
        }

        // The loading dialog is shown here and dismissed in the finally post, so it closes after
        // success, failure or an exception alike.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    // 加载参数
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("lookAuth", look);
                    reqMap.put("folderId", getFolderId());
                    // The keyword is added only when it is non-empty; order is always sent, even
                    // while it is still null.
                    if (!TextUtils.isEmpty(keyword))
                        reqMap.put("keyword", keyword);
                    reqMap.put("order", order);

                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "netdisc/getList", reqMap, app);
                    // A code of "0" means the response holds "folders" and "files" arrays of maps.
                    if (resMap.get("code").toString().equals("0")) {
                        // Every createtime must match this pattern exactly; a parse failure jumps
                        // to the catch and the whole load fails, leaving the old list on screen.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        final ArrayList<NetdiscElement> list = new ArrayList<NetdiscElement>();
                        // Folders are added before files, so folders always come first whatever
                        // the sort order.
                        for (Object folder0 : (Object[]) resMap.get("folders")) {
                            HashMap<String, Object> folder = (HashMap) folder0;
                            NetdiscElement netdiscElement = new NetdiscElement();
                            netdiscElement.setType("folder");
                            netdiscElement.setLook_auth(Integer.valueOf(folder.get("look_auth").toString()));
                            netdiscElement.setCreatetime(sdf.parse(folder.get("createtime").toString()));
                            netdiscElement.setCreator_name(folder.get("creator_name").toString());
                            netdiscElement.setCreator_id(Integer.valueOf(folder.get("creator_id").toString()));
                            netdiscElement.setName(folder.get("name").toString());
                            netdiscElement.setId(Integer.parseInt(folder.get("id").toString()));
                            list.add(netdiscElement);
                        }
                        for (Object file0 : (Object[]) resMap.get("files")) {
                            HashMap<String, Object> file = (HashMap) file0;
                            NetdiscElement netdiscElement = new NetdiscElement();
                            netdiscElement.setType("file");
                            netdiscElement.setLook_auth(Integer.valueOf(file.get("look_auth").toString()));
                            netdiscElement.setCreatetime(sdf.parse(file.get("createtime").toString()));
                            netdiscElement.setCreator_name(file.get("creator_name").toString());
                            netdiscElement.setCreator_id(Integer.valueOf(file.get("creator_id").toString()));
                            netdiscElement.setFile_code(file.get("file_code").toString());
                            netdiscElement.setFile_name(file.get("file_name").toString());
                            // file_size may be missing, and the element then keeps its default
                            // size.
                            if (file.get("file_size") != null) {
                                netdiscElement.setFile_size(Long.parseLong(file.get("file_size").toString()));
                            }
                            netdiscElement.setId(Integer.parseInt(file.get("id").toString()));
                            list.add(netdiscElement);
                        }
                        // 刷新文件列表
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                elements.clear();
                                elements.addAll(list);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        if (resMap.containsKey("message")) {
                            error = resMap.get("message").toString();
                        } else {
                            error = "加载数据失败";
                        }
                    }
                } catch (Exception ex) {
                    // 记录错误
                    Utility.DebugError(ex);
                    error = "加载数据失败：" + ex.getMessage();
                } finally {
                    // Copied into a final local so the posted runnable can read it.
                    final String finalError = error;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, NetdiscActivity.this);
                            if (finalError != null) {
                                ApplicationHelper.toastShort(NetdiscActivity.this, finalError);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; cancelled pickers are ignored.
        if (resultCode == -1) {
            // 选择文件
            if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                if (data != null) {
                    // 获取文件路径
                    List<String> paths = (List) data.getSerializableExtra("data");
                    for (String path : paths) {
                        uploadFile(path);
                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                if (data != null && data.getExtras() != null) {
                    // Each chosen photo is uploaded from its original path, the same way as a
                    // selected file.
                    List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                    if (null != photos && !photos.isEmpty()) {
                        for (PhotoModel photo : photos) {
                            uploadFile(photo.getOriginalPath());
                        }
                    }
                }
            } else if (requestCode == 1000) {
                // 选择联系人
                String rGroupType = data.getStringExtra("groupType");
                String rGroupId = data.getStringExtra("groupId");
                String rGroupName = data.getStringExtra("groupName");
                String rOtherId = data.getStringExtra("otherId");

                sendFileMsg(sendFilePath, "file",
                        TextUtils.isEmpty(rGroupId) ? null : Integer.valueOf(rGroupId),
                        rGroupType,
                        TextUtils.isEmpty(rOtherId) ? null : Integer.valueOf(rOtherId), rGroupName);
                // Cleared so a later result cannot send the same file again.
                sendFilePath = null;
                // The "sent" toast appears once the send thread has started, not after delivery is
                // confirmed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ApplicationHelper.toastShort(NetdiscActivity.this, "已发送");
                    }
                });
            }
        }
    }

    /**
     * 切换到私有网盘
     */
    public void onPrivateButtonClick(View v) {
        // isChanged is true only when the public tab was active, so a tap on the tab already shown
        // does not reset the view.
        boolean isChanged = tb_public.isChecked();  // 是否作了改变
        // Both tabs are set explicitly, so exactly one stays checked.
        tb_private.setChecked(true);
        tb_public.setChecked(false);
        this.look = 0;
        // Changing scope drops any pending move and the folder path, because folder ids belong to
        // the old scope; the list restarts at the new scope's root.
        if (isChanged) {
            ll_footer.setVisibility(View.GONE);
            moveElement = null;
            folderHis.clear();
            loadData(null);
        }
    }

    /**
     * 切换到公开网盘
     */
    public void onPublicButtonClick(View v) {
        // Mirror of onPrivateButtonClick: isChanged is true only when the private tab was active
        // before.
        boolean isChanged = tb_private.isChecked();  // 是否作了改变
        tb_private.setChecked(false);
        tb_public.setChecked(true);
        this.look = 1;
        // As with the private tab, the move, the path and the list are reset only on a real change
        // of scope.
        if (isChanged) {
            ll_footer.setVisibility(View.GONE);
            moveElement = null;
            folderHis.clear();
            loadData(null);
        }
    }

    // 初始化更多菜单
    private void initMoreMenu() {
        // This local list shadows the field of the same name; createMoreMenu stores it into the
        // field.
        List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        sortMenu = new HashMap<String, Object>();
        sortMenu.put("text", "时间排序");
        sortMenu.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label names the order the next click will apply. It starts as "时间排序" with
                // order null; the first click sets "createtime desc" and relabels to "名称排序", and
                // the next click sets "name" and relabels back.
                if (sortMenu.get("text").equals("名称排序")) {
                    order = "name";
                    sortMenu.put("text", "时间排序");
                    loadData(null);
                } else {
                    order = "createtime desc";
                    sortMenu.put("text", "名称排序");
                    loadData(null);
                }
            }
        });
        moreMenuList.add(sortMenu);
        Map<String, Object> uploadFile = new HashMap<String, Object>();
        uploadFile.put("text", "上传文件");
        uploadFile.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 选择要上传的文件
                MediaHelper.SelectorAttachs(NetdiscActivity.this, false, false);
            }
        });
        moreMenuList.add(uploadFile);
        Map<String, Object> uploadImage = new HashMap<String, Object>();
        uploadImage.put("text", "上传图片");
        uploadImage.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The PhotoSelector branch of onActivityResult uploads each returned photo by its
                // original path.
                MediaHelper.SelectorPhoto(NetdiscActivity.this, 1, false);
            }
        });
        moreMenuList.add(uploadImage);
        Map<String, Object> newFile = new HashMap<String, Object>();
        newFile.put("text", "新建文件夹");
        newFile.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText et = new EditText(NetdiscActivity.this);
                et.setBackgroundResource(R.drawable.edit_white_border);
                LinearLayout ll = new LinearLayout(NetdiscActivity.this);
                ll.setPadding(20, 30, 20, 30);
                ll.addView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                new AlertDialog.Builder(NetdiscActivity.this)
                        .setTitle("新建文件夹")
                        .setIcon(android.R.drawable.ic_input_add)
                        .setView(ll)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // newFolder itself rejects an empty name with a toast.
                                newFolder(et.getText().toString());
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
        moreMenuList.add(newFile);
        // With four entries, createMoreMenu takes its popup branch.
        createMoreMenu(moreMenuList);
    }

    private View createHeaderView() {
        // Inflated without a parent, because the refresh layout attaches it. This also fills the
        // header fields the pull listener uses.
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        // Starting state: down arrow visible and spinner hidden, until a pull changes them.
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    @Override
    public void createMoreMenu(List<Map<String, Object>> dataList) {
        // The button starts hidden and is shown only if the list has entries; clicks first go to
        // onToolButtonClick, which opens the popup.
        final Button btnMore = (Button) this.findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        // An empty list leaves the button hidden.
        if (dataList.size() == 0) {
            // 不加载
        } else if (dataList.size() == 1) {
            HashMap<String, Object> menu = (HashMap<String, Object>) dataList.get(0);
            Integer iconId = (Integer) menu.get("img");
            if (iconId == null) {
                btnMore.setText(menu.get("text").toString());
                btnMore.setCompoundDrawables(null, null, null, null);
            } else {
                btnMore.setText("");
                Drawable menuImg = getResources().getDrawable(iconId);
                menuImg.setBounds(0, 0, menuImg.getMinimumWidth(), menuImg.getMinimumHeight());
                btnMore.setCompoundDrawables(null, null, menuImg, null);
            }
            View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
            btnMore.setOnClickListener(onClickListener);
            btnMore.setVisibility(View.VISIBLE);
        } else {
            // Two or more entries go into a popup list. SimpleAdapter binds each map's "img" and
            // "text" keys to the row views.
            View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
            ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);
            this.moreMenuList = dataList;
            SimpleAdapter adp = new SimpleAdapter(this, moreMenuList, R.layout.listview_moremenu,
                    new String[]{"img", "text"},
                    new int[]{R.id.img_mormenu, R.id.txt_mormenu});
            listView.setAdapter(adp);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen row runs its own stored handler, and the popup is then dismissed
                    // unless the activity is finishing.
                    View.OnClickListener onClickListener = (View.OnClickListener) moreMenuList.get(position).get("onClick");
                    onClickListener.onClick(view);
                    if (NetdiscActivity.this != null && !NetdiscActivity.this.isFinishing()) {  // 如果activity已关闭则无法执行
                        popMoreMenu.dismiss();
                    }
                }
            });
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the popup fits its contents.
            this.popMoreMenu = new PopupWindow(contentView, -2, -2);
            this.popMoreMenu.setFocusable(true);
            this.popMoreMenu.setOutsideTouchable(true);
            // A background drawable is set so that outside touches can dismiss the popup.
            this.popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
            btnMore.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 点击标题栏按钮事件
     */
    public void onToolButtonClick(View v) {
        // The back and more buttons share this handler. popMoreMenu exists only after the popup
        // branch of createMoreMenu has run.
        if (v.getId() == R.id.btn_back) {
            goBack();
        } else if (v.getId() == R.id.btn_more) {
            // 更多菜单
            popMoreMenu.showAsDropDown(v, 0, 0);
        }
    }

    /**
     * 物理返回键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed so that goBack decides whether to go up a folder or leave.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回上一页事件。如果为刚进来，则直接退出网盘界面。如果为其他，往回跳一页
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void goBack() {
        // At the root the screen closes; otherwise one level is popped and the parent is reloaded.
        // Example: [3, 7] becomes [3], and folder 3 is listed.
        if (folderHis.size() == 0) {
            finish();
        } else {
            folderHis.remove(folderHis.size() - 1);
            loadData(null);
        }
    }

    private void initReceiver() {
        // 绑定接收器
        receiver = new NetdiscActivity.Receiver();
        IntentFilter filter = new IntentFilter();
        // These four actions cover upload and download progress and completion; the receiver is
        // unregistered in onDestroy.
        filter.addAction("com.taskmsg.attachmentUploadProgress");// 附件发送进度完成事件
        filter.addAction("com.taskmsg.attachmentUploadFinish");// 附件发送完成事件
        filter.addAction("com.taskmsg.attachmentDownloadProgress");// 附件下载进度完成事件
        filter.addAction("com.taskmsg.attachmentDownloadFinish");// 附件下载完成事件
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 解除绑定接收器
        try {
            // Unregistering is wrapped so that a failure is logged instead of thrown during
            // teardown.
            if (receiver != null) unregisterReceiver(receiver);
        } catch (Exception ex) {
            Utility.DebugError(ex);
        }
    }

    /**
     * Inner and non-static, so it reads and changes the activity's maps and list directly; it runs
     * on the main thread, like the other code that touches them.
     */
    public class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Progress broadcasts carry "<fileCode>,<progress>", while finish broadcasts carry
                // only the file code. Example: "abc,42" gives code "abc" and progress 42.0.
                String args = intent.getStringExtra("args");

                if (action.equals("com.taskmsg.attachmentUploadProgress")) {
                    // 更新上传附件进度
                    String[] strs = args.split(",");
                    String fileCode = strs[0];
                    String progress = strs[1];
                    // Codes not tracked by this screen are ignored, so broadcasts for other
                    // attachments leave the list alone.
                    if (uploadings.containsKey(fileCode)) {
                        NetdiscElement element = uploadings.get(fileCode);
                        element.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();// 刷新listview
                    }
                } else if (action.equals("com.taskmsg.attachmentUploadFinish")) {
                    // On finish the row stops showing progress and the file is registered in the
                    // file store. The code is removed only after addFile has started its worker.
                    if (uploadings.containsKey(args)) {
                        NetdiscElement element = uploadings.get(args);
                        element.setTransferring(0);
                        NetdiscActivity.this.addFile(element.getFile_name(), args);
                        uploadings.remove(args);
                        adapter.notifyDataSetChanged();// 刷新listview
                    }
                } else if (action.equals("com.taskmsg.attachmentDownloadProgress")) {
                    // 更新下载附件进度
                    String[] strs = args.split(",");
                    String fileCode = strs[0];
                    String progress = strs[1];
                    // The open map is checked first, so a code in both download maps updates only
                    // the open entry.
                    if (openDownloadings.containsKey(fileCode)) {
                        NetdiscElement element = openDownloadings.get(fileCode);
                        element.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();// 刷新listview
                    } else if (sendDownloadings.containsKey(fileCode)) {
                        NetdiscElement element = sendDownloadings.get(fileCode);
                        element.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();// 刷新listview
                    }
                } else if (action.equals("com.taskmsg.attachmentDownloadFinish")) {
                    // A finished open download is opened from the same cache path the download was
                    // written to.
                    if (openDownloadings.containsKey(args)) {
                        NetdiscElement element = openDownloadings.get(args);
                        element.setTransferring(0);
                        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + element.getFile_code() + "/";
                        openDownloadings.remove(args);
                        adapter.notifyDataSetChanged();// 刷新listview
                        openFile(fileDir + element.getFile_name());
                    } else if (sendDownloadings.containsKey(args)) {
                        // A finished send download goes back through sendOrDownloadFile, which now
                        // finds the cached file and launches the chat picker.
                        NetdiscElement element = sendDownloadings.get(args);
                        element.setTransferring(0);
                        String fileDir = app.getCurrentUser(false).getCacheDir() + "attach/" + element.getFile_code() + "/";
                        sendFilePath = fileDir + element.getFile_name();
                        sendDownloadings.remove(args);
                        adapter.notifyDataSetChanged();// 刷新listview
                        sendOrDownloadFile(element);
                    }
                }
            } catch (Exception ex) {
                // Any failure, such as missing args or a malformed progress number, is logged and
                // the broadcast is dropped.
                Utility.DebugError(ex);
            }
        }
    }
}
