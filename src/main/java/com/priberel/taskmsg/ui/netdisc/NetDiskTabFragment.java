/*
 * Drives a network-disk tab that lists, opens, transfers and shares files and folders in three
 * views chosen by `look`: 0 is personal, 1 is public and 2 is the share entry page. Every server
 * call runs on a new thread through ServerHelper.RequestService and returns to the main thread
 * through `handler`. loadData rebuilds `diskInfos` from the current folder (the top of
 * `folderHis`), the sort label and an optional keyword, and most write operations end by calling
 * it again. Long-press menus are built from each item's category, lock and password state, then
 * dispatched by label in selectItem. Transfers start through IMHelper and are tracked in maps
 * keyed by file code or file id; the inner Receiver turns broadcast progress, finish and fail
 * events into row updates and a per-file JSON version record that decides between opening,
 * updating and warning before overwrite.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.priberel.taskmsg.ui.BaseTabFragment;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.chat.SelectChatActivity;
import com.priberel.taskmsg.ui.contact.ListGroupActivity;
import com.priberel.taskmsg.ui.mail.MailBean;
import com.priberel.taskmsg.ui.mail.MailHomeActivity;
import com.priberel.taskmsg.ui.mail.MailSendActivity;
import com.priberel.taskmsg.ui.mail.MailUtil;
import com.priberel.taskmsg.ui.renxin.RenXinSendActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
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
 * The host context is cast to TaskmsgActivity for menus, titles, the left icon, the back key and
 * receiver registration, so the fragment has to be hosted by that activity or those casts throw
 * ClassCastException.
 */
public class NetDiskTabFragment extends BaseTabFragment {

    /**
     * Pull-to-refresh container around the list. The scroll listener enables it only while the
     * list sits at its very top, so a pull gesture in the middle of the list scrolls instead of
     * refreshing.
     */
    private SuperSwipeRefreshLayout swipe_refresh;
    /**
     * Header widgets come from createHeaderView and are updated by the refresh listener: the arrow
     * is rotated while pulling and the progress bar is shown during a refresh.
     */
    private ImageView headerImageView;
    private TextView headerTextView;
    private ProgressBar headerProgressBar;

    /**
     * The three toggles behave as one radio group. Each click handler checks its own button,
     * unchecks the other two and sets `look` to 0, 1 or 2.
     */
    private ToggleButton tb_private;
    private ToggleButton tb_public;
    private ToggleButton tb_share;
    private EditText et_serach;
    private Button btn_find;
    private ListView listview_disk;
    private LinearLayout ll_footer;
    private LinearLayout ll_space;
    private RelativeLayout rl_search;

    /**
     * fileSels and fileType are parallel arrays. A pick at index i in the type dialog is turned
     * into fileType[i], so index 1 ("excel") yields "xlsx".
     */
    private String[] fileSels={"word","excel","ppt","txt"};
    private String[] fileType={"docx","xlsx","pptx","txt"};
    /**
     * Ten sort labels. loadData reads each one twice: "正序" in the label gives ascending order and
     * anything else gives descending, and the field word picks the order field. For example,
     * "大小倒序" gives orderType "desc" and orderField "size". The chosen index is kept in
     * sort_checkedItem.
     */
    private String[] sortTypes={"名称正序","名称倒序","大小正序","大小倒序","类型正序","类型倒序","创建时间正序","创建时间倒序"
            ,"最后更新时间正序","最后更新时间倒序"};
    /**
     * Stack of folder ids the user has opened. The last entry is the current folder (see
     * getFolderId), and an empty stack means the root, sent as 0. Opening a folder pushes, goBack
     * pops, and switching tabs clears it.
     */
    private ArrayList<Integer> folderHis;
    /**
     * Backing list shared with the adapter. It is only changed on the main thread, and each change
     * is followed by notifyDataSetChanged. Click handlers index into it by the adapter position,
     * so its order must match what is on screen.
     */
    private List<NetDiskInfo> diskInfos;
    /**
     * Created in onCreateView on the main thread with no Looper argument, so it is bound to the
     * main looper. Background threads post every view update through it.
     */
    private Handler handler;
    /**
     * Current loading dialog. showLoadingDialog replaces it and hideLoadingDialog dismisses it and
     * sets it to null, so at most one is tracked at a time.
     */
    private ProgressDialog pd;
    PopupWindow popMoreMenu;

    /**
     * Adapter over diskInfos. Its del flag switches the list between normal mode and multi-select
     * delete mode.
     */
    private NetDiskPublicAdapter adapter;
    /**
     * Active view: 0 personal, 1 public, 2 shares. Service paths use the "public/" prefix only
     * when it is 1 and "personal/" otherwise. It is also passed to IMHelper transfers and to the
     * log and version screens.
     */
    private int look;

    /**
     * Owner kind picked in selectShareObj ("人员", "部门" or "群组"). setShareService reads it when the
     * selector result comes back to choose each owner's ownerType.
     */
    private String shareObj;
    /**
     * Optional end time for a share, delivered by the dialog's onText callback. It is reset to
     * empty each time selectShareObj opens, and it is sent as endTime only when non-empty.
     */
    private String shareTime;

    /**
     * Current sort label, always one of sortTypes. It is read by loadData on its worker thread.
     */
    private String sortType;
    /**
     * Filled from listFileVersion or dataPage responses in getDiskService just before the caller's
     * runnable runs.
     */
    private List<NetDiskVersionInfo> versionLists;
    /**
     * Permission text returned by the getLoginUserAuth service. It is stored before that call's
     * runnable runs.
     */
    private String curAuth;
    /**
     * Horizontal progress dialog shown while a "修改提交" upload is in flight. The Receiver uses its
     * showing state to tell those update events apart from new uploads, which are tracked in
     * diskUploadings instead.
     */
    private ProgressDialog uploadDialog;
    // 正在上传的附件清单
    private HashMap<String, NetDiskInfo> diskUploadings;
    // 正在下载的附件清单
    private HashMap<String, NetDiskInfo> diskDownloadings;
    // 正在下载的附件清单
    private HashMap<String, NetDiskInfo> diskSendDownloadings;

    /**
     * Files being re-uploaded by updateFile, keyed by the new GUID code made for the copy. Finish
     * and fail broadcasts remove the entry.
     */
    private HashMap<String, NetDiskInfo> updateloadings;
    //发送的文件
    private String sendFilePath;
    /**
     * Cached once in onCreateView. The long-press menu compares it with Integer fields using ==,
     * which unboxes those fields, so pwd_people and lock_people must be non-null where they are
     * compared.
     */
    private int currentUserId;
    /**
     * File chosen for a "聊天" share. It is kept here because the chat target arrives later, in
     * onActivityResult with code 1006, and sendChat reads it then.
     */
    private NetDiskInfo sendInfo;

    private TextView text_space;
    /**
     * Last share channel the user picked. sendDiskFile branches on it once the local copy exists,
     * including after the Receiver finishes a send download.
     */
    private String currentSendType;
    /**
     * Item being shared with people, departments or groups. It is set in selectShareObj and read
     * on setShareService's worker thread.
     */
    private NetDiskInfo shareInfo;

    /**
     * The tab title is set here; the context is supplied separately by newInstance.
     */
    public NetDiskTabFragment() {
        title = "网盘";
    }

    /**
     * Stores the caller's context before any view exists. onCreateView later replaces it with the
     * inflated view's context.
     */
    public static NetDiskTabFragment newInstance(Context context){
        NetDiskTabFragment newFragment=new NetDiskTabFragment();
        newFragment.context=context;
        return newFragment;
    }


    /**
     * Order matters here. All collections and views are created before listeners, the receiver and
     * the first loadData, because those callbacks read them. The receiver registered here is
     * unregistered in onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_netdisk,null);
        this.context=view.getContext();

        handler=new Handler();
        folderHis=new ArrayList<>();
        diskInfos=new ArrayList<>();
        versionLists=new ArrayList<>();
        diskUploadings=new HashMap<>();
        diskDownloadings=new HashMap<>();
        diskSendDownloadings=new HashMap<>();

        updateloadings=new HashMap<>();

        swipe_refresh = (SuperSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        tb_private = (ToggleButton)view.findViewById(R.id.tb_private) ;
        tb_public = (ToggleButton)view.findViewById(R.id.tb_public) ;
        tb_share = (ToggleButton) view.findViewById(R.id.tb_share);
        et_serach = (EditText) view.findViewById(R.id.et_search);
        btn_find = (Button) view.findViewById(R.id.btn_find);
        text_space = (TextView) view.findViewById(R.id.text_space);
        listview_disk = (ListView) view.findViewById(R.id.lv_netdisc);
        ll_footer = (LinearLayout) view.findViewById(R.id.ll_footer);
        ll_space = (LinearLayout) view.findViewById(R.id.ll_space);
        rl_search = (RelativeLayout) view.findViewById(R.id.rl_search);

        // The header must be built after swipe_refresh is found, because createHeaderView inflates
        // against its context.
        swipe_refresh.setHeaderView(createHeaderView());
        // The private tab starts checked to match the default look of 0.
        tb_private.setChecked(true);
        ll_space.setVisibility(View.GONE);

        adapter=new NetDiskPublicAdapter(context,diskInfos);
        listview_disk.setAdapter(adapter);

        // The field initializer for sort_checkedItem has already run, so the index is 9 and the
        // first load uses "最后更新时间倒序", which means lastupdate in descending order.
        sortType=sortTypes[sort_checkedItem];
        currentUserId=getApp(context).getCurrentUser(false).getUser_id();

        onClickListener();
        initReceiver();
        // First load of the root folder in the personal view, with the loading dialog.
        loadData(null);
        return view;
    }

    /**
     * Wires the search button, the scroll-to-top guard, item taps, long-press menus and
     * pull-to-refresh. All of them share diskInfos, look and folderHis.
     */
    private void onClickListener() {

        btn_find.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String key = et_serach.getText().toString().trim();
                // The pattern covers two surrogate-pair ranges plus the block U+2600–U+27FF. One
                // matching character anywhere in the keyword is enough to reject it with a field
                // error.
                Pattern pattern = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                Matcher emojiMatcher = pattern.matcher(key);
                // A rejected keyword sets an error on the field and does not search. An empty
                // keyword after trim does nothing.
                if (emojiMatcher.find()) {
                    et_serach.setError("不支持输入特殊字符");
                    et_serach.requestFocus();
                } else if (!TextUtils.isEmpty(key)) {
                    // Passing a keyword makes loadData switch to the search service for the
                    // current look and drop the listFile flag.
                    loadData(key);
                }
            }
        });

        listview_disk.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstView only matters when firstVisibleItem is 0, and then getChildAt(0) is the
                // topmost visible row. A null child, as on an empty list, also counts as being at
                // the top.
                View firstView=absListView.getChildAt(firstVisibleItem);
                if(firstVisibleItem==0&&(firstView==null||firstView.getTop()==0)){
                    //滚动到第0个位置，且top的位置是0，才允许刷新
                    swipe_refresh.setEnabled(true);
                }else{
                    swipe_refresh.setEnabled(false);
                }
            }
        });

        listview_disk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // position indexes diskInfos directly, because the adapter was built over this
                // same list.
                final NetDiskInfo info = diskInfos.get(position);
                // In delete mode a tap toggles the row's check mark. Otherwise the action depends
                // on category and look.
                if (!adapter.getDel()) {
                    if (info.getCategory().equals("folder")) {
                        // In the share view the two rows are the local placeholders added by
                        // onShareButtonClick. The row name alone decides which share activity
                        // opens.
                        if(look==2){
                            Intent intent;
                            if(info.getName().equals("我的共享")){
                               intent=new Intent(context, MyShareActivity.class);
                            }else{
                               intent=new Intent(context, OtherShareActivity.class);
                            }
                            intent.putExtra("type",info.getName());
                            startActivity(intent);
                        }else if(look==1){
                            // A public folder with a password goes through verifyPassword with
                            // "打开". After the server accepts the password, that call pushes the
                            // folder and reloads the same way as the branch below.
                            if (info.getPwd_people() != null) {
                                verifyPassword(info, "打开");
                            } else {
                                // Push before reloading, because loadData asks getFolderId for the
                                // top of the stack.
                                folderHis.add(info.getId());
                                loadData(null);
                            }
                        }else {
                            folderHis.add(info.getId());
                            loadData(null);
                        }
                    } else if (info.getCategory().equals("file")) {
                        // Personal files always open from the local cache or by download. Public
                        // files with only "read" auth open in the server preview instead, because
                        // they cannot be downloaded for editing.
                        if (look == 0) {
                            openFile(info);
                        } else if (look == 1) {
                            if (info.getPwd_people() != null) {
                                verifyPassword(info, "打开");
                            } else {
                                if (info.getAuth().equals("read")) {
                                    onPreview(info);
                                } else {
                                    openFile(info);
                                }
                            }
                        }
                    }
                } else {
                    // The toggle is posted to the main looper, and the captured final position
                    // picks the row to flip.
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

        // Builds the long-press menu from look, category, password owner and lock owner. Labels
        // are matched as text in selectItem, so each label here must match one there exactly.
        listview_disk.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, int position, long l) {
                final NetDiskInfo info=diskInfos.get(position);
                if(look==0){
                    String[] items;
                    // Personal view: files get the full action list and folders get rename, share
                    // and delete.
                    if(info.getCategory().equals("file")){
                        items= new String[]{"分享到","修改提交","重命名","删除","日志","版本"};
                    }else{
                        items= new String[]{"重命名","共享","删除"};
                    }
                    selectItem(items,info);
                }else if(look==1){
                    String[] items;
                    if(info.getCategory().equals("file")){
                        // Default list for a public file. The nested branches replace it according
                        // to who set the password and who holds the lock. Traced example: password
                        // set by the current user and lock held by someone else gives the list
                        // without "解锁" but with "修改密码" and "清空密码". With no password and no lock
                        // the default stays, offering "锁定" and "设置密码".
                        items= new String[]{"分享到","修改提交","重命名","删除","权限","日志","版本","锁定","设置密码"};
                        if(info.getPwd_people()!=null){
                            // Comparing the Integer with an int unboxes it, so this is a numeric
                            // comparison rather than a reference comparison.
                            if(info.getPwd_people()==currentUserId){
                                if(info.getLock_status()==1){
                                    if(info.getLock_people()==currentUserId){
                                        items= new String[]{"分享到","修改提交","重命名","删除","权限","日志","版本","解锁","修改密码","清空密码"};
                                    }else{
                                        items= new String[]{"分享到","修改提交","重命名","删除","权限","日志","版本","修改密码","清空密码"};
                                    }
                                }else{
                                    items= new String[]{"分享到","修改提交","重命名","删除","权限","日志","版本","修改密码","清空密码"};
                                }
                            }else{
                                if(info.getLock_status()==1){
                                    if(info.getLock_people()==currentUserId){
                                        items= new String[]{"分享到","修改提交","重命名","删除","权限","日志","版本","解锁"};
                                    }else{
                                        items= new String[]{"分享到","修改提交","重命名","删除","权限","日志","版本"};
                                    }
                                }else{
                                    items= new String[]{"分享到","修改提交","重命名","删除","权限","日志","版本","锁定"};
                                }
                            }
                        }else{
                            if(info.getLock_status()==1){
                                if(info.getLock_people()==currentUserId){
                                    items= new String[]{"分享到","修改提交","重命名","删除","权限","日志","版本","解锁","设置密码"};
                                }else{
                                    items= new String[]{"分享到","修改提交","重命名","删除","权限","日志","版本","设置密码"};
                                }
                            }
                        }
                    }else{
                        // Folders have no lock handling. Only the user who set the password is
                        // offered changing or clearing it, and unprotected folders are offered
                        // "设置密码".
                        if(info.getPwd_people()!=null){
                            if(info.getPwd_people()==currentUserId){
                                items= new String[]{"重命名","删除","权限","修改密码","清空密码"};
                            }else{
                                items= new String[]{"重命名","删除","权限"};
                            }
                        }else{
                            items= new String[]{"重命名","删除","权限","设置密码"};
                        }
                    }
                    selectItem(items,info);
                }else if(look==2){

                }
                // Returning true consumes the long press even in the share view, so the item click
                // listener does not also fire.
                return true;
            }

        });

        //刷新事件
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // The progress bar is hidden again right after loadData returns. loadData only
                // posts and starts a thread, so the request is still running and shows its own
                // loading dialog.
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                // The share view has no server list to refresh; its two rows are built locally.
                if(look!=2){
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
                // A pull past the threshold flips the arrow 180 degrees and changes the hint text.
                // Pulling back restores both.
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });

    }

    /**
     * Dispatches on the label text rather than the index, so one handler serves every menu variant
     * built in the long-press listener. A null array shows nothing.
     */
    private void selectItem(final String[] items,final NetDiskInfo info) {
        if(items!=null){
            final DialogHelper dialog=new DialogHelper(context);
            dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
                @Override
                public void onClick(int i) {
                    if(items[i].equals("修改提交")){
                        updateHand(info);
                    }else if(items[i].equals("重命名")){
                        alterName(info);
                    }else if(items[i].equals("更新")){
                        // Status 3 is set by loadData when the server has a newer version and the
                        // cached copy was also edited locally, so the user confirms before the
                        // download overwrites local changes.
                        if(info.getStatus()==3){
                            new AlertDialog.Builder(context).setMessage("您的本地文件已修改，更新后会覆盖掉修改的文件!").setTitle("提示")
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            downloadFile(info);
                                        }
                                    }).setNegativeButton("取消",null).show();
                        }else{
                            downloadFile(info);
                        }
                    }else if(items[i].equals("删除")){
                        deleteFolderOrFile(info);
                    }else if(items[i].equals("权限")){
                        // Permission management is handled by NetDiskAuthListActivity, which
                        // receives the id and the category.
                        Intent intent=new Intent(context,NetDiskAuthListActivity.class);
                        intent.putExtra("id",info.getId());
                        intent.putExtra("type",info.getCategory());
                        startActivity(intent);
                    }else if(items[i].equals("日志")){
                        Intent intent=new Intent(context,NetDiskLogActivity.class);
                        intent.putExtra("id",info.getId());
                        intent.putExtra("look",look);
                        startActivity(intent);
                    }else if(items[i].equals("版本")){
                        // Request code 1001 makes onActivityResult reload the list, so a version
                        // restored there shows up here.
                        Intent intent=new Intent(context,NetDiskVersionActivity.class);
                        intent.putExtra("id",info.getId());
                        intent.putExtra("look",look);
                        intent.putExtra("version",info.getLast_version());
                        startActivityForResult(intent, 1001);
                    }else if(items[i].equals("分享到")){
                        onShareTo(info);
                    }else if(items[i].equals("共享")){
                        currentSendType="共享";
                        Intent intent=new Intent(context,ShareAuthActivity.class);
                        intent.putExtra("id",info.getId());
                        intent.putExtra("type",info.getCategory());
                        startActivity(intent);
                    }else if(items[i].equals("锁定")){
                        // Locking needs "modify" or "full" auth. Unlocking goes straight to
                        // setLock, which performs its own lock-owner check.
                        if(info.getAuth().equals("modify")||info.getAuth().equals("full")){
                            setLock(info);
                        }else{
                            ApplicationHelper.Alert(context,"您没有修改权限,不能操作"+items[i]+"功能");
                        }
                    }else if(items[i].equals("解锁")){
                        setLock(info);
                    }else if(items[i].equals("设置密码")){
                        // Only "full" auth may set a password. Request code 1005 triggers a reload
                        // without the loading dialog when the password screen returns OK.
                        if(info.getAuth().equals("full")){
                            Intent intent=new Intent(context,NetDiskPasswordActivity.class);
                            intent.putExtra("title","设置密码");
                            intent.putExtra("data",info);
                            startActivityForResult(intent,1005);
                        }else{
                            ApplicationHelper.Alert(context,"您没有权限,不能"+items[i]);
                        }
                    }else if(items[i].equals("修改密码")){
                        // No auth check here, because the menus only offer "修改密码" to the user
                        // whose id matches pwd_people.
                        Intent intent=new Intent(context,NetDiskPasswordActivity.class);
                        intent.putExtra("title","修改密码");
                        intent.putExtra("data",info);
                        startActivityForResult(intent,1005);
                    }else if(items[i].equals("清空密码")){
                        // The id is sent as folderId or fileId according to the category.
                        // getDiskService runs the runnable from its cancelPassword branch only
                        // after the server returns code 0.
                        HashMap<String,Object> reqMap= ServerHelper.createArgsMap(getApp(context), true);
                        if(info.getCategory().equals("folder")){
                            reqMap.put("folderId",info.getId());
                        }else{
                            reqMap.put("fileId",info.getId());
                        }
                        getDiskService("cancelPassword",true,reqMap,new Runnable() {
                            @Override
                            public void run() {
                                // The callback already runs on the main thread inside
                                // getDiskService's posted block. This extra post only defers the
                                // toast and the quiet reload by one message.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context,"密码已清空",Toast.LENGTH_SHORT).show();
                                        loadData(null,false);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Toggles a lock. lock_status 1 selects unlockFile and any other value selects lockingFile. A
     * file locked by someone else cannot be unlocked here: the user sees an alert naming the
     * holder and no request is sent.
     */
    private void setLock(final NetDiskInfo info) {
        HashMap<String,Object> reqMap= ServerHelper.createArgsMap(getApp(context), true);
        reqMap.put("fileId",info.getId());
        String serviceName="lockingFile";
        if(info.getLock_status()==1){
            serviceName="unlockFile";
            // intValue on both sides compares the numbers. Comparing the two Integer objects with
            // != would compare references.
            if(info.getLock_people().intValue()!=getApp(context).getCurrentUser(false).getUser_id().intValue()){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String lockName=UserHelper.getUserNameById(info.getLock_people(),context,"");
                        ApplicationHelper.Alert(context,"该文件已被"+lockName+"锁定,暂时不能进行解锁");
                    }
                });
                return;
            }
        }
        // isFresh is false, so there is no loading dialog. getDiskService runs the callback from
        // its lockingFile/unlockFile branch when the server returns code 0.
        getDiskService(serviceName,false,reqMap,new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // info still holds the state from before the call, because the reload
                        // comes after the toast. So 1 here means the file was just unlocked.
                        if(info.getLock_status()==1){
                            Toast.makeText(context,"解锁成功",Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(context,"锁定成功",Toast.LENGTH_SHORT).show();
                        }
                        loadData(null,false);
                    }
                });
            }
        });
    }

    /**
     * Deletes nothing itself. It switches the list into multi-select mode and shows the footer
     * with the delete and cancel buttons; the user then ticks rows by tapping, and dels sends the
     * request.
     */
    private void deleteFolderOrFile(final NetDiskInfo info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setDel(true);
                adapter.notifyDataSetChanged();
                ll_footer.setVisibility(View.VISIBLE);
                if(look==0){
                    ll_space.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Refuses the upload while another user holds the lock. Otherwise it asks for confirmation and
     * hands off to updateFile, whose exceptions are only printed.
     */
    private void updateHand(final NetDiskInfo info) {
        if(info.getLock_status()==1){
            if(info.getLock_people().intValue()!=getApp(context).getCurrentUser(false).getUser_id().intValue()){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String lockName=UserHelper.getUserNameById(info.getLock_people(),context,"");
                        ApplicationHelper.Alert(context,"该文件已被"+lockName+"锁定,暂时不能进行修改提交");
                    }
                });
                return;
            }
        }
        new AlertDialog.Builder(context).setMessage("确定文件已经修改,要提交上传").setTitle("修改提交")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            updateFile(info);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("取消",null).show();
    }

    /**
     * The name is checked untrimmed for emptiness and against the same character pattern as
     * search. An accepted name goes to rename, which reloads on success.
     */
    private void alterName(final NetDiskInfo info){
        final EditText et = new EditText(context);
        et.setBackgroundResource(R.drawable.edit_white_border);
        et.setText(info.getName());
        LinearLayout ll=new LinearLayout(context);
        ll.setPadding(20,30,20,30);
        // -1 is MATCH_PARENT for both width and height, so the text field fills the padded
        // container.
        ll.addView(et, new ViewGroup.LayoutParams(-1,-1));
        new AlertDialog.Builder(context).setTitle("重命名").setIcon(android.R.drawable.ic_dialog_info)
                .setView(ll)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        String name = et.getText().toString();
                        if (!TextUtils.isEmpty(name)) {
                            Pattern pattern = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
                                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                            Matcher emojiMatcher = pattern.matcher(name);
                            if(emojiMatcher.find()){
                                Toast.makeText(context,"名称不支持特殊字符",Toast.LENGTH_SHORT).show();
                            }else {
                                rename(info.getCategory(),info.getId(),name);
                            }
                        } else {
                            Toast.makeText(context,"名称不能为空",Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消",null).show();
    }

    /**
     * Channel choices depend on the user's disable flags and on look; the public view never offers
     * "共享". disable_msg_center and disable_chat are unboxed by ==1 without a null check, so they
     * must be non-null here. Traced example: look 0, both flags 0 and disable_taskmsg null gives
     * {"聊天","任讯","邮件","共享"}.
     */
    private void onShareTo(final NetDiskInfo info) {
        final Local_user curUser = getApp(context).getCurrentUser(false);
        Integer disable_msg_center=curUser.getDisable_msg_center();
        Integer disable_chat=curUser.getDisable_chat();
        Integer disable_taskmsg=curUser.getDisable_taskmsg();
        String[] items=null;
        if(look==0){
            if(disable_msg_center==1||disable_chat==1){
                if(disable_taskmsg!=null&&disable_taskmsg==1){
                    items= new String[]{"邮件","共享"};
                }else{
                    items=new String[]{"任讯","邮件","共享"};
                }
            }else{
                if(disable_taskmsg!=null&&disable_taskmsg==1){
                    items=new String[]{"聊天","邮件","共享"};
                }else{
                    items=new String[]{"聊天","任讯","邮件","共享"};
                }
            }
        }else if(look==1){
            if(disable_msg_center==1||disable_chat==1){
                if(disable_taskmsg!=null&&disable_taskmsg==1){
                    items=new String[]{"邮件"};
                }else{
                    items=new String[]{"任讯","邮件"};
                }
            }else{
                if(disable_taskmsg!=null&&disable_taskmsg==1){
                    items=new String[]{"聊天","邮件"};
                }else{
                    items=new String[]{"聊天","任讯","邮件"};
                }
            }
        }
        final DialogHelper dialog=new DialogHelper(context);
        dialog.setDialogTitle("分享到");
        final String[] finalItems = items;
        dialog.showDialogList(items, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int position) {
                if(finalItems[position].equals("聊天")){
                    currentSendType="聊天";
                    // Stored before the chat selector opens, because the chosen target comes back
                    // through request code 1006 and sendChat reads sendInfo then.
                    sendInfo=info;
                    if(look==0){
                        Intent intent=new Intent(context, SelectChatActivity.class);
                        CommonUtils.launchActivityForResult(NetDiskTabFragment.this,intent,1006);
                    }else{
                        // Password-protected items are verified first. verifyPassword repeats the
                        // read-only check before opening the chat selector.
                        if(info.getPwd_people()!=null){//有密码
                            verifyPassword(info,"聊天");
                        }else{
                            // Items with only "read" auth may not be shared to any channel in the
                            // public view.
                            if(!info.getAuth().equals("read")){
                                Intent intent=new Intent(context, SelectChatActivity.class);
                                CommonUtils.launchActivityForResult(NetDiskTabFragment.this,intent,1006);
                            }else{
                                ApplicationHelper.Alert(context,"您没有操作权限,不能分享到聊天");
                            }
                        }
                    }
                }else if(finalItems[position].equals("任讯")){
                    currentSendType="任讯";
                    if(look==0){
                        Intent intent=new Intent(context, RenXinSendActivity.class);
                        intent.putExtra("netdisk", info);
                        startActivity(intent);
                    }else{
                        if(info.getPwd_people()!=null){//有密码
                            verifyPassword(info,"任讯");
                        }else{
                            if(!info.getAuth().equals("read")){
                                Intent intent=new Intent(context, RenXinSendActivity.class);
                                intent.putExtra("netdisk", info);
                                startActivity(intent);
                            }else{
                                ApplicationHelper.Alert(context,"您没有操作权限,不能分享到任讯");
                            }
                        }
                    }
                }else if(finalItems[position].equals("邮件")){
                    currentSendType="邮件";
                    if(look==0){
                        // Personal files skip the password and auth checks and go straight to mail
                        // composition.
                        sendMail(info);
                    }else{
                        if(info.getPwd_people()!=null){//有密码
                            verifyPassword(info,"邮件");
                        }else{
                            if(!info.getAuth().equals("read")){
                                sendMail(info);
                            }else{
                                ApplicationHelper.Alert(context,"您没有操作权限,不能分享到邮件");
                            }
                        }
                    }
                }else if(finalItems[position].equals("共享")){
                    currentSendType="共享";
                    Intent intent=new Intent(context,ShareAuthActivity.class);
                    intent.putExtra("id",info.getId());
                    intent.putExtra("type",info.getCategory());
                    startActivity(intent);
                } else if (finalItems[position].equals("其他")) {
                    currentSendType="其他";
                    sendDiskFile(info);
                }
            }
        });
    }

    /**
     * Resets shareTime, remembers the target and offers three owner kinds. Each kind opens a
     * selector with its own request code (1002, 1003 or 1004), and onActivityResult sends all
     * three to setShareService.
     */
    private void selectShareObj(NetDiskInfo info){
        shareTime="";
        shareInfo=info;
        final String[] items={"选择人员","选择部门","选择群组"};
        final DialogHelper dialog=new DialogHelper(context);
        dialog.setDialogTitle("共享截止时间");
        dialog.showDialogList(items, new DialogHelper.OnDialogTitleListener() {
            @Override
            public void onText(String mes) {
                shareTime=mes;
            }
            @Override
            public void onClick(int position, AlertDialog dialog) {
                dialog.dismiss();
                if(items[position].equals("选择人员")){
                    shareObj="人员";
                    ApplicationHelper.openUserSelector(context, "选择人员", null, null, false, false, true, false, 1002);
                } else if (items[position].equals("选择部门")) {
                    shareObj="部门";
                    ApplicationHelper.openDepSelector(context, "选择部门", null, true, true, false, 1003);
                } else if (items[position].equals("选择群组")){
                    shareObj="群组";
                    Intent intent=new Intent(context, ListGroupActivity.class);
                    intent.putExtra("selectMode",true);
                    intent.putExtra("isShowDep",false);
                    startActivityForResult(intent, 1004);
                }
            }
        });
    }

    /**
     * Mail data is looked up under "<userId>_mail". If MailUtil returns nothing, MailHomeActivity
     * opens instead of the compose screen, and no file is attached.
     */
    private void sendMail(NetDiskInfo info) {
        MailBean bean = MailUtil.getData(context, getApp(context).getCurrentUser(false).getUser_id() + "_mail");
        if (bean == null) {
            Intent intent = new Intent(context, MailHomeActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(context,MailSendActivity.class);
            intent.putExtra("netdisk", info);
            startActivity(intent);
        }
    }

    /**
     * The local copy lives at cacheDir + "netdisk/" + last_code + "/" + name, for example a code
     * "abc" and name "a.docx" give ".../netdisk/abc/a.docx". If the copy exists it is sent on the
     * current channel. Otherwise it is downloaded, tracked in diskSendDownloadings by id, and the
     * Receiver calls this method again once the download finishes.
     */
    private void sendDiskFile(NetDiskInfo info) {
        sendFilePath=getApp(context).getCurrentUser(false).getCacheDir()+"netdisk/"+info.getLast_code()+"/"+info.getName();
        File file=new File(sendFilePath);
        if(file.exists()){
            if(currentSendType.equals("邮件")){
                MailBean bean = MailUtil.getData(context, getApp(context).getCurrentUser(false).getUser_id() + "_mail");
                if (bean == null) {
                    Intent intent = new Intent(context, MailHomeActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context,MailSendActivity.class);
                    // Unlike sendMail, this passes the local file path as the "netdisk" extra
                    // instead of the NetDiskInfo.
                    intent.putExtra("netdisk", sendFilePath);
                    startActivity(intent);
                }
            }else if(currentSendType.equals("其他")){
                setShare(sendFilePath);
            }
        }else{//不存在,则下载
            info.setTransferring(1);
            // Keyed by the file id as a string, because download broadcasts carry that id as their
            // key.
            diskSendDownloadings.put(""+info.getId(),info);
            adapter.notifyDataSetChanged();
            IMHelper.downloadFile(getApp(context),look,info.getId(),sendFilePath,0);
        }

    }

    /**
     * Writes a JSON NetDiskVersionInfo into the "taskmsg_netdisk" cache keyed by file id. For
     * "upload" the id and create time come from the server reply and the version is "1". For
     * "download" everything comes from info, and nrm may be null. For "update" the version and
     * create time come from the reply. The recorded lastModified is what later reveals local
     * edits.
     */
    private void setCacheData(NetdiskResponseMsg nrm, NetDiskInfo info, String type) {
        // 创建缓存
        FileCacheHelper netdiskCache = new FileCacheHelper(context);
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
        }else if (type.equals("update")) {
            fileId = info.getId() + "";
            versionInfo.setVersion(nrm.getVersion() + "");
            versionInfo.setName(info.getName());
            versionInfo.setCode(info.getLast_code());
            versionInfo.setCreate_time(nrm.getCreatetime());
            versionInfo.setLastModified(info.getLastModified());
        }
        String content = Utility.CreateGson().toJson(versionInfo, NetDiskVersionInfo.class);
        try {
            // A write failure is only printed. The file then has no record, and openFile falls
            // back to the path built from the server's last_code.
            netdiskCache.save("taskmsg_netdisk", fileId, content);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored JSON record for this file id, or null when none exists or reading fails.
     */
    private String getCacheData(NetDiskInfo info) {
        String args = null;
        FileCacheHelper netdiskCache = new FileCacheHelper(context);
        if (netdiskCache.isExist("taskmsg_netdisk", info.getId() + "")) {
            try {
                args = netdiskCache.get("taskmsg_netdisk", info.getId() + "");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return args;
    }

    /**
     * Groups the extension into a preview kind the server page understands. For example,
     * "Report.XLSX" is lowercased, its extension "xlsx" falls in the office group, and it is
     * previewed as "pdf". Extensions outside the four groups are passed on as they are.
     */
    private void onPreview(NetDiskInfo info) {
        String fileName = info.getName().toLowerCase();
        String fileType = FileHelper.getExtensionName(fileName);
        if (fileType.equals("doc") || fileType.equals("docx") || fileType.equals("xls")
                || fileType.equals("xlsx") || fileType.equals("ppt") || fileType.equals("pptx")
                || fileType.equals("pdf") || fileType.equals("txt")) {
            fileType = "pdf";
        } else if (fileType.equals("bmp") || fileType.equals("jpg") || fileType.equals("jpeg")
                || fileType.equals("png") || fileType.equals("gif")) {
            fileType = "img";
        } else if (fileType.equals("mp3") || fileType.equals("wav")) {
            fileType = "mp3";
        } else if (fileType.equals("avi") || fileType.equals("mp4") || fileType.equals("3gp")
                || fileType.equals("mkv")) {
            fileType = "mp4";
        }
        // The relative URL is opened by ApplicationHelper.openBlankWindow with the file name as
        // its title.
        String url = "app/netdisk/openReadFile.html?fileId=" + info.getId() + "&type=" + fileType;
        ApplicationHelper.openBlankWindow(context, url, "返回", info.getName(), true);
    }

    /**
     * Works through a chain of checks. If there is a cache record and its file exists with the
     * same version, it opens. If the version differs, the user is asked to update, and a second
     * warning appears when the file's modification time no longer matches the record. A recorded
     * file that is missing is downloaded. Without a record, the path from the server's last_code
     * is opened if present and downloaded otherwise.
     */
    private void openFile(NetDiskInfo info) {
        String cacheData = getCacheData(info);
        final String dir;
        if (cacheData != null) {
            NetDiskVersionInfo cacheInfo = Utility.CreateGson().fromJson(cacheData,NetDiskVersionInfo.class);
            dir = getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/" + cacheInfo.getCode() + "/" + cacheInfo.getName();
            final File file = new File(dir);
            if (file.exists()) {
                // Both versions go through parseInt, so they must be numeric strings or
                // NumberFormatException reaches the click handler. Cached "2" against server "3"
                // leads to the update prompt.
                if (Integer.parseInt(cacheInfo.getVersion()) == Integer.parseInt(info.getLast_version())) {
                    openFile(dir);
                } else {
                    new AlertDialog.Builder(context).setMessage("该文件有新的版本,是否更新?").setTitle("提示")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener(){
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // A modification time different from the recorded one means
                                    // the local copy was edited after it was downloaded or
                                    // uploaded.
                                    long time = file.lastModified();
                                    if (time != cacheInfo.getLastModified()) {
                                        new AlertDialog.Builder(context).setMessage("您的本地文件已修改，更新后会覆盖掉修改的文件!").setTitle("提示")
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        downloadFile(info);
                                                    }
                                                }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        openFile(dir);
                                                    }
                                                }).show();
                                    } else {
                                        downloadFile(info);
                                    }
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openFile(dir);
                        }
                    }).show();
                }
            } else {
                downloadFile(info);
            }
        } else {
            // Without a record the path uses the server's last_code, the same layout downloadFile
            // writes to.
            dir = getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/" + info.getName();
            File file = new File(dir);
            if (file.exists()) {
                openFile(dir);
            } else {
                downloadFile(info);
            }
        }
    }

    /**
     * Marks the row as transferring and registers it under its id string, so the Receiver can
     * route progress to it. When the download finishes the Receiver writes the cache record and
     * opens the file.
     */
    private void downloadFile(NetDiskInfo info) {
        String dir = getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/" + info.getName();
        info.setTransferring(1);
        diskDownloadings.put(""+info.getId(),info);
        adapter.notifyDataSetChanged();
        IMHelper.downloadFile(getApp(context),look,info.getId(),dir,0);
    }

    /**
     * MediaHelper builds a viewing intent for the path, and a null intent is ignored. If no
     * installed app can start it, the user gets a toast asking them to install one.
     */
    private void openFile(String filePath){
        Intent intent=MediaHelper.openFile(context, filePath);
        if(intent!=null){
            try {
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
                ApplicationHelper.toastShort(context, "没有找到适合的程序打开该文件，请先安装");
            }
        }
    }

    /**
     * Routes clicks by view id to the three tab toggles and the two delete-footer buttons.
     */
    public void onNetDiskClick(View v) {
        if (v.getId() == R.id.tb_private) {
            onPrivateButtonClick(v);
        } else if (v.getId() == R.id.tb_public) {
            onPublicButtonClick(v);
        } else if (v.getId() == R.id.tb_share) {
            onShareButtonClick(v);
        } else if (v.getId() == R.id.bt_del) {
            onDelsClick(v);
        } else if (v.getId() == R.id.bt_cancel) {
            onDelsCancelClick(v);
        }
    }

    /**
     * isChanged is read before the three setChecked calls, which would otherwise erase which tab
     * was active. Tapping the tab that is already active resets visibility but skips the reload.
     */
    public void onPrivateButtonClick(View v){
        boolean isChanged=tb_public.isChecked()||tb_share.isChecked();
        tb_private.setChecked(true);
        tb_public.setChecked(false);
        tb_share.setChecked(false);
        rl_search.setVisibility(View.VISIBLE);
        ll_space.setVisibility(View.GONE);
        // look is set before onSelect, because onSelect builds its menu from look.
        look=0;
        if(isChanged){
            onSelect();
            // The history, list and adapter are reset before loading, so the new view starts at
            // its root with no stale rows.
            folderHis.clear();
            diskInfos.clear();
            adapter.notifyDataSetChanged();
            loadData(null);
        }
    }

    public void onPublicButtonClick(View v){
        boolean isChanged=tb_private.isChecked()||tb_share.isChecked();
        tb_private.setChecked(false);
        tb_public.setChecked(true);
        tb_share.setChecked(false);
        rl_search.setVisibility(View.VISIBLE);
        ll_space.setVisibility(View.GONE);
        look=1;
        if(isChanged){
            onSelect();
            folderHis.clear();
            diskInfos.clear();
            adapter.notifyDataSetChanged();
            loadData(null);
        }
    }

    /**
     * Hides search, empties the more menu and replaces the list with two locally built folder
     * rows, ids 1 and 2, without a server call. Tapping one opens the matching share activity.
     */
    public void onShareButtonClick(View v){
        boolean isChanged=tb_private.isChecked()||tb_public.isChecked();
        tb_private.setChecked(false);
        tb_public.setChecked(false);
        tb_share.setChecked(true);
        rl_search.setVisibility(View.GONE);
        ll_space.setVisibility(View.GONE);
        look=2;
        if(isChanged){
            ((TaskmsgActivity)context).changeLeftIcon(false);
            ((TaskmsgActivity)context).createMoreMenu(new ArrayList<Map<String, Object>>());
            // Leaves delete mode before the list is replaced, so no check state carries over.
            onCancelDels();
            folderHis.clear();
            diskInfos.clear();
            diskInfos.add(new NetDiskInfo(1,"folder","我的共享",look,getApp(context).getCurrentUser(false).getName(),new  Date()));
            diskInfos.add(new NetDiskInfo(2,"folder","他人共享",look,getApp(context).getCurrentUser(false).getName(),new  Date()));
            adapter.notifyDataSetChanged();
        }
    }

    public void onDelsCancelClick(View v) {
        onCancelDels();
    }

    public void onDelsClick(View v) {
        dels();
    }

    /**
     * The id and the new name go to renameFolder or renameFile under the current look's prefix.
     * onMyDiskService reloads when the server returns code 0.
     */
    private void rename(String type,int id,String newName){
        HashMap<String,Object> reqMap= ServerHelper.createArgsMap(getApp(context), true);
        String service="renameFile";
        if(type.equals("folder")){
            service="renameFolder";
        }
        reqMap.put("id",id);
        reqMap.put("name",newName);
        onMyDiskService("netdisk", service, reqMap);
    }

    /**
     * Deletes a single item by building the same delObjs shape that dels sends for several.
     */
    private void delete(String type,int id){
        HashMap<String,Object> reqMap= ServerHelper.createArgsMap(getApp(context), true);
        List<HashMap<String, Object>> dels = new ArrayList<>();
        HashMap<String,Object> map=new HashMap<>();
        map.put("id",id);
        map.put("type",type);
        dels.add(map);
        reqMap.put("delObjs",dels.toArray());
        onMyDiskService("netdisk", "delete", reqMap);
    }

    /**
     * Gathers every checked row into {id, type} maps and sends them in one delete request. Two
     * ticked rows give two entries. With nothing ticked there is only a toast and no request.
     */
    private void dels(){
        HashMap<String,Object> reqMap= ServerHelper.createArgsMap(getApp(context), true);
        List<HashMap<String, Object>> dels = new ArrayList<>();
        for(NetDiskInfo info:diskInfos){
            if(info.getChecked()){
                HashMap<String,Object> map=new HashMap<>();
                map.put("id",info.getId());
                map.put("type",info.getCategory());
                dels.add(map);
            }
        }
        if(dels.size()>0){
            // toArray puts a plain Object[] into the request instead of the List.
            reqMap.put("delObjs",dels.toArray());
            onMyDiskService("netdisk", "delete", reqMap);
        }else{
            Toast.makeText(context,"请选择要删除的文件夹或文件!",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The new folder is created under the current folder, so parentId is 0 at the root.
     */
    private void newFolder(String folderName){
        HashMap<String,Object> reqMap= ServerHelper.createArgsMap(getApp(context), true);
        reqMap.put("name",folderName);
        reqMap.put("parentId",getFolderId());
        onMyDiskService("netdisk", "addFolder", reqMap);
    }

    private void newFile(String fileName,String fileType){
        HashMap<String,Object> reqMap= ServerHelper.createArgsMap(getApp(context), true);
        reqMap.put("name",fileName);
        reqMap.put("type",fileType);
        reqMap.put("folderId",getFolderId());
        Utility.DebugMsg("服务："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
    }

    private void getListFileVersion(int id,Runnable runnable) {
        HashMap<String,Object> reqMap= ServerHelper.createArgsMap(getApp(context), true);
        reqMap.put("fileId",id);
        reqMap.put("pageSize",100);
        reqMap.put("toPage",1);
        reqMap.put("orderName","id");
        reqMap.put("orderType","asc");
        getDiskService("listFileVersion",false,reqMap,runnable);
    }
    /**
     * Runs a write request on a new thread. A non-zero code with a message shows that message, and
     * a failed delete also leaves delete mode. A non-zero code without a message, or any
     * exception, sets error. Code 0 reloads the list, which also clears delete mode.
     */
    private void onMyDiskService(final String appName,final String serviceName, final HashMap<String,Object> reqMap) {
        new Thread(new Runnable() {
            // error lives on the Runnable instance so the finally block's posted runnable can read
            // what the try or catch set. It stays null on success and when the server's own
            // message was shown.
            String error = null;
            @Override
            public void run() {
                try{
                    String service="personal/"+serviceName;
                    if(look==1){
                        service="public/"+serviceName;
                    }
                    Utility.DebugMsg("服务："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService(appName, service, reqMap,
                            getApp(context));
                    // A response without "code" throws NullPointerException here, which the catch
                    // turns into the generic save-failed text.
                    if (!resMap.get("code").toString().equals("0")) {
                        if(resMap.containsKey("message") && resMap.get("message") != null){
                            final String message=resMap.get("message").toString();
                            if(serviceName.equals("delete")){
                                onCancelDels();
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ApplicationHelper.Alert(context,message);
                                }
                            });
                        }else{
                            error = "数据保存失败";
                        }
                    }else{
                        // It is fine to call loadData from this worker thread, because loadData
                        // only posts UI work and starts its own thread.
                        loadData(null);
                    }
                }catch(Exception e){
                    Utility.DebugError(e);
                    error = "数据保存失败：" + e.getMessage();
                }finally{
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(error)) {
                                ApplicationHelper.toastShort(context,error);
                            }
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Shorthand that always shows the loading dialog.
     */
    private void loadData(final String keyword) {
        this.loadData(keyword,true);
    }

    /**
     * First it posts UI work that leaves delete mode and optionally shows the loading dialog. Then
     * it queries on a worker thread. Successful results are converted on the main thread: folders
     * and files are tagged with category and look, and each file gets a sync status from its cache
     * record. After that the list is swapped in one step.
     */
    private void loadData(final String keyword,final boolean isloading) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onCancelDels();//编辑状态清空
                if(isloading){
                    showLoadingDialog();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String appName="netdisk";
                    // Only look 1 uses the public services. Look 2 falls through to the personal
                    // path.
                    String serviceName="personal/list";
                    if(look==1){
                        serviceName="public/list";
                    }
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                    reqMap.put("folderId", getFolderId());
                    // A keyword switches to the search service and omits listFile. A plain listing
                    // sets listFile so files come back along with folders.
                    if(!TextUtils.isEmpty(keyword)){
                        reqMap.put("keyword",keyword);
                        if(look==0){
                            serviceName="personal/search";
                        }else{
                            serviceName="public/search";
                        }
                    }else{
                        reqMap.put("listFile", true);
                    }
                    if(sortType.contains("正序")){
                        reqMap.put("orderType","asc");
                    }else{
                        reqMap.put("orderType","desc");
                    }
                    String orderField="";
                    // The checks run in order on the label text, and every label in sortTypes
                    // matches exactly one field word. For example, "创建时间正序" gives createtime in
                    // ascending order.
                    if(sortType.contains("名称")){
                        orderField="name";
                    }else if(sortType.contains("大小")){
                        orderField="size";
                    }else if(sortType.contains("类型")){
                        orderField="type";
                    }else if(sortType.contains("创建时间")){
                        orderField="createtime";
                    }else if(sortType.contains("最后更新时间")){
                        orderField="lastupdate";
                    }
                    reqMap.put("orderField",orderField);
                    Utility.DebugMsg("服务："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService(appName, serviceName, reqMap,
                            getApp(context));
                    if(resMap.get("code").toString().equals("0")){
                        handler.post(new Runnable() {
                            @SuppressWarnings("unchecked")
                            @Override
                            public void run() {
                                try{
                                    if(isloading){
                                        hideLoadingDialog();
                                    }
                                    // Lists come back as Object[] of maps. A Gson round trip turns
                                    // them into typed NetDiskInfo lists.
                                    Object[] folderMaps=(Object[]) resMap.get("folders");
                                    Gson gson=Utility.CreateGson();
                                    final ArrayList<NetDiskInfo> folderLists= gson.fromJson(gson.toJson(folderMaps), new TypeToken<ArrayList<NetDiskInfo>>(){}.getType());
                                    for(NetDiskInfo info:folderLists){
                                        // category and look are set here, not by the server. The
                                        // click handler and the menus depend on both.
                                        info.setCategory("folder");
                                        info.setLook(look);
                                    }
                                    Object[] fileMaps=(Object[]) resMap.get("files");
                                    final ArrayList<NetDiskInfo> fileLists= gson.fromJson(gson.toJson(fileMaps), new TypeToken<ArrayList<NetDiskInfo>>(){}.getType());
                                    for(NetDiskInfo info:fileLists){
                                        // Status values: 0 means no cache record or an unchanged
                                        // local copy. 1 means the server has a newer version and
                                        // the local copy is untouched. 2 means same version but
                                        // the local copy was edited. 3 means a newer server
                                        // version and a local edit. Example: cached version "2",
                                        // server version "2" and a changed modification time give
                                        // 2.
                                        int status = 0;
                                        info.setCategory("file");
                                        info.setLook(look);
                                        String cacheData=getCacheData(info);
                                        final String dir;
                                        if (cacheData != null) {
                                            NetDiskVersionInfo cacheInfo = Utility.CreateGson().fromJson(cacheData,NetDiskVersionInfo.class);
                                            dir = getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/" + cacheInfo.getCode() + "/" + cacheInfo.getName();
                                            final File file = new File(dir);
                                            if (file.exists()) {
                                                // The same numeric parse as in openFile, so
                                                // non-numeric versions throw and the inner catch
                                                // skips the whole list update.
                                                if (Integer.parseInt(cacheInfo.getVersion()) == Integer.parseInt(info.getLast_version())) {
                                                    long time=file.lastModified();
                                                    if (time != cacheInfo.getLastModified()) {
                                                        status=2;//修改
                                                    }
                                                } else {
                                                    long time=file.lastModified();
                                                    if (time != cacheInfo.getLastModified()) {
                                                        status=3;//更新修改
                                                    } else {
                                                        status=1;//更新
                                                    }
                                                }
                                            }
                                        }
                                        info.setStatus(status);
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Folders come first and files after, matching the
                                            // order the server returned within each group.
                                            diskInfos.clear();
                                            diskInfos.addAll(folderLists);
                                            diskInfos.addAll(fileLists);
                                            adapter.notifyDataSetChanged();
                                            // The left icon is switched on whenever the user is
                                            // below the root folder and off at the root.
                                            if(folderHis.size()>0){
                                                ((TaskmsgActivity)context).changeLeftIcon(true);
                                            }else{
                                                ((TaskmsgActivity)context).changeLeftIcon(false);
                                            }
                                        }
                                    });
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(isloading){
                                    hideLoadingDialog();
                                }
                                // A non-zero code without a message only hides the dialog and
                                // shows nothing further.
                                if(resMap.containsKey("message") && resMap.get("message") != null){
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(context,resMap.get("message").toString());
                                }
                            }
                        });
                    }
                }catch(final Exception e){
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isloading){
                                hideLoadingDialog();
                            }
                            ApplicationHelper.toastShort(context,e.getMessage());
                        }
                    });
                }finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            //清空搜索框
                            et_serach.setText("");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Generic server call for services whose response is handled here by key and by service name.
     * The key checks for list, file, folder and dataPage come first, so a callback tied to a
     * service name runs only when the response has none of those keys. On a non-zero code the
     * server message is shown and the runnable is not run.
     */
    private void getDiskService(final String service, final boolean isFresh, final HashMap<String, Object> reqMap,
                                final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(isFresh){
                    showLoadingDialog();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String serviceName="personal/"+service;
                    if(look==1){
                        serviceName="public/"+service;
                    }
                    // 日志中不输出密码
                    HashMap<String, Object> logMap=new HashMap<>(reqMap);
                    logMap.remove("password");
                    Utility.DebugMsg("服务："+Utility.CreateGson().toJson(logMap,logMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap,
                            getApp(context));
                    if(resMap.get("code").toString().equals("0")){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(isFresh){
                                    hideLoadingDialog();
                                }
                                Gson gson=Utility.CreateGson();
                                if(resMap.containsKey("list")){
                                    Object[] list=(Object[]) resMap.get("list");
                                    if(service.equals("listFileAuth")||service.equals("listFolderAuth")){
                                        ArrayList<NetDiskAuthInfo> infos=gson.fromJson(gson.toJson(list),
                                                new TypeToken<ArrayList<NetDiskAuthInfo>>(){}.getType());
                                        if(infos!=null&&infos.size()>0){

                                        }
                                    }else if(service.equals("listFileLog")){
                                        ArrayList<NetDiskLogInfo> infos=gson.fromJson(gson.toJson(list),
                                                new TypeToken<ArrayList<NetDiskLogInfo>>(){}.getType());
                                        if(infos!=null&&infos.size()>0){

                                        }else {
                                            Toast.makeText(context, "暂时还没有日志信息", Toast.LENGTH_SHORT).show();
                                        }
                                    }else if(service.equals("listFileVersion")){
                                        ArrayList<NetDiskVersionInfo> infos=gson.fromJson(gson.toJson(list),
                                                new TypeToken<ArrayList<NetDiskVersionInfo>>(){}.getType());
                                        if(infos!=null&&infos.size()>0){
                                            versionLists.clear();
                                            versionLists.addAll(infos);
                                            runnable.run();
                                        }
                                    }
                                }else if(resMap.containsKey("file")){
                                    HashMap<String,Object> fileMap=(HashMap<String, Object>) resMap.get("file");
                                    NetDiskInfo info=gson.fromJson(gson.toJson(fileMap),NetDiskInfo.class);
                                }else if(resMap.containsKey("folder")){
                                    HashMap<String,Object> folderMap=(HashMap<String, Object>) resMap.get("folder");
                                    NetDiskInfo info=gson.fromJson(gson.toJson(folderMap),NetDiskInfo.class);
                                }else if(resMap.containsKey("dataPage")){
                                    // Paged replies nest their rows under dataPage.rows. They are
                                    // converted like the listFileVersion list and also replace
                                    // versionLists.
                                    Object[] rowsMap=(Object[])((HashMap<String,Object>)resMap.get("dataPage")).get("rows");
                                    String rowsStr=Utility.CreateGson().toJson(rowsMap);
                                    ArrayList<NetDiskVersionInfo> infos=gson.fromJson(rowsStr,new TypeToken<ArrayList<NetDiskVersionInfo>>(){}.getType());
                                    if(infos!=null&&infos.size()>0){
                                        versionLists.clear();
                                        versionLists.addAll(infos);
                                        runnable.run();
                                    }
                                }else if(service.equals("lockingFile")||service.equals("unlockFile")){
                                    runnable.run();
                                }else if(service.equals("getLoginUserAuth")){
                                    if(resMap.containsKey("auth")){
                                        curAuth=resMap.get("auth").toString();
                                        runnable.run();
                                    }
                                }else if(service.equals("cancelPassword")){
                                    runnable.run();
                                }else if(service.equals("verifyPassword")){
                                    runnable.run();
                                }
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(isFresh){
                                    hideLoadingDialog();
                                }
                                if(resMap.containsKey("message")){
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(context,resMap.get("message").toString());
                                }
                            }
                        });
                    }
                }catch(final Exception e){
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(isFresh){
                                hideLoadingDialog();
                            }
                            ApplicationHelper.toastShort(context,e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    private void getFileVersion(final int id, final Runnable runnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String serviceName="personal/getFileVersion";
                    if(look==1){
                        serviceName="public/getFileVersion";
                    }
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                    reqMap.put("fileId",id);
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap,
                            getApp(context));
                    if(resMap.get("code").toString().equals("0")) {
                        final String version=resMap.get("version").toString();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Returns the top of the navigation stack, or 0 at the root. For example, [12, 40] gives 40.
     */
    private Integer getFolderId(){
        return folderHis.size()>0?folderHis.get(folderHis.size()-1):0;
    }

    /**
     * Posted so that worker threads can call it. It acts only while the footer is visible, meaning
     * delete mode is on: it hides the footer, clears every check and turns the adapter's delete
     * mode off.
     */
    private void onCancelDels(){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(ll_footer.getVisibility()==View.VISIBLE){
                    ll_footer.setVisibility(View.GONE);
                    if(look==0){
                        ll_space.setVisibility(View.GONE);
                    }
                    for(NetDiskInfo info:diskInfos){
                        if(info.getChecked()){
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
     * Copies the chosen file into a fresh GUID folder in the cache and inserts a placeholder row
     * that shows progress. It registers the row under that code and starts the upload. When the
     * upload finishes, the Receiver writes the cache record with the server's file id and reloads,
     * which replaces the placeholder. Example: "/sdcard/a.pdf" with code G is copied to cacheDir +
     * "netdisk/G/a.pdf".
     */
    public void uploadFile(String path) {
        String fileCode = Utility.GetGUID();
        Utility.DebugMsg(fileCode);
        Local_user currUser = getApp(context).getCurrentUser(false);
        String fileDir=currUser.getCacheDir() + "netdisk/" + fileCode + "/";
        String fileName = FileHelper.getFileName(path);
        String filePath = fileDir + fileName;
        // If the copy fails, only a toast appears and nothing is tracked or uploaded.
        if (FileHelper.copyGeneralFile(path, fileDir, null)) {
            File file=new File(filePath);
            NetDiskInfo info = new NetDiskInfo();
            info.setId(1);//用来标识
            info.setCreate_time(new Date());
            info.setCreater_name(currUser.getName());
            info.setCreate_uid(currUser.getUser_id());
            info.setLast_update_uid(currUser.getUser_id());
            info.setLast_update_time(new Date());
            info.setLast_updater_name(currUser.getName());
            info.setLast_code(fileCode);
            info.setLast_version("1");
            info.setFolder_id(getFolderId());
            info.setCategory("file");
            info.setName(file.getName());
            info.setLast_size(file.length());
            info.setType(FileHelper.getExtensionName(path));
            info.setLook(look);
            // The copy's modification time is recorded now. After the upload it goes into the
            // cache record, so later edits to the copy can be detected.
            info.setLastModified(file.lastModified());
            info.setStatus(0);
            //添加进度显示
            info.setProgress(0.0);
            info.setTransferring(1);
            // Inserted at index 0 so the upload in progress appears at the top of the list.
            diskInfos.add(0,info);
            diskUploadings.put(fileCode,info);
            adapter.notifyDataSetChanged();
            // The upload gets the original path plus the code. The copy under that code is the
            // file later cache lookups point to.
            IMHelper.uploadFile(getApp(context),look,path,fileCode,getFolderId());
        } else {// 复制文件出错
            ApplicationHelper.toastShort(context,"复制文件出错!,请重新选择文件进行上传");
        }
    }

    /**
     * Needs a cache record and an existing local file. It copies the edited file to a new GUID
     * folder and points info at the new code. Then it tracks the upload in updateloadings, shows a
     * progress dialog and starts the update. When the update finishes, the Receiver stores the
     * server's new version in the cache.
     */
    private void updateFile(NetDiskInfo info) throws Exception {
        String cacheData=getCacheData(info);
        if (cacheData != null) {
            NetDiskVersionInfo cacheInfo = Utility.CreateGson().fromJson(cacheData,NetDiskVersionInfo.class);
            final String filePath = getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/" + cacheInfo.getCode() + "/" + cacheInfo.getName();
            File file = new File(filePath);
            if (!file.exists()) {
                Toast.makeText(context,"该文件在本地已经不存在，不能进行修改上传!",Toast.LENGTH_SHORT).show();
            }else{
                String fileCode = Utility.GetGUID();
                String fileDir=getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/" + fileCode + "/";
                final String fileName = FileHelper.getFileName(filePath);
                if (FileHelper.copyGeneralFile(filePath, fileDir, null)) {
                    // info is changed in place before the upload. The cache record written after
                    // it finishes then uses the new code, and the next open finds the copy.
                    info.setLast_code(fileCode);
                    info.setName(fileName);
                    updateloadings.put(fileCode,info);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            uploadDialog = new ProgressDialog(context);
                            uploadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            uploadDialog.setTitle("正在上传修改文件");
                            uploadDialog.setMessage(fileName);
                            uploadDialog.setIcon(R.drawable.icon_attach);
                            uploadDialog.setIndeterminate(false);
                            uploadDialog.setCancelable(false);
                            uploadDialog.show();
                        }
                    });
                    IMHelper.updateFile(getApp(context),look,filePath,fileCode,info.getId());
                } else {// 复制文件出错
                    ApplicationHelper.toastShort(context,"复制文件出错!,请重新进行上传");
                }
            }
        }else{
            Toast.makeText(context,"该文件还没有下载，不能进行修改上传!",Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Handles results only when they are RESULT_OK. The file and photo selectors upload every
     * returned path. 1001 and 1005 reload the list, 1005 without the dialog. 1002 and 1003 deliver
     * comma-separated ids and 1004 a group id and type for setShareService. 1006 delivers the chat
     * target for sendChat.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity context=(Activity) this.context;
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MediaHelper.ActivityRequestCode.FilesSelector.value()) {
                if (data != null) {
                    // Each path is uploaded on its own with its own GUID, so several files show
                    // several placeholder rows.
                    List<String> paths = (List<String>) data.getSerializableExtra("data");
                    for (String path : paths) {
                        uploadFile(path);
                    }
                }
            } else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
                if (data != null && data.getExtras() != null) {
                    List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
                    if (photos != null && !photos.isEmpty()) {
                        for (final PhotoModel photo : photos) {
                            uploadFile(photo.getOriginalPath());
                        }
                    }
                }
            }else if(requestCode == 1001){
                loadData(null);
            } else if (requestCode == 1002) {
                // For codes 1002 to 1006, data is read without a null check, so these screens must
                // return an intent along with RESULT_OK.
                String result = data.getStringExtra("args");
                if (!TextUtils.isEmpty(result)) {
                    Utility.DebugMsg(result);
                    setShareService(result,null);
                }
            }else if(requestCode == 1003){
                String result=data.getStringExtra("args");
                if(!TextUtils.isEmpty(result)){
                    Utility.DebugMsg(result);
                    setShareService(result,null);
                }
            }else if(requestCode==1004){
                // 群组id
                String groupId = data.getStringExtra("groupId");
                String groupType = data.getStringExtra("groupType");
                if(!TextUtils.isEmpty(groupId)){
                    Utility.DebugMsg(groupId+"\n"+groupType);
                    setShareService(groupId,groupType);
                }
            }else if(requestCode==1005){
                loadData(null,false);
            }else if(requestCode==1006){
                final String groupType=data.getStringExtra("groupType");
                final String groupId=data.getStringExtra("groupId");
                final String groupName=data.getStringExtra("groupName");
                final String otherId=data.getStringExtra("otherId");
                sendChat(groupType,groupId,groupName,otherId);
            }
        }
    }
    /**
     * Asks the server to send sendInfo's file to the chosen chat. The server's msgId and receiver
     * count then go to sendFileMsg, which adds a matching outgoing message to the local store.
     */
    private void sendChat(final String groupType,final String groupId,final String groupName,final String otherId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                    String service;
                    if (look == 0) {
                        service = "personal/sendChat";
                    } else {
                        service = "public/sendChat";
                    }
                    reqMap.put("fileId", sendInfo.getId());

                    // An empty group type together with an otherId means a direct chat, which
                    // sends receiverId. Anything else is sent as a group with its type and id.
                    if (TextUtils.isEmpty(groupType) && otherId != null) {
                        reqMap.put("receiverId", otherId);
                    } else {
                        reqMap.put("groupType", groupType);
                        reqMap.put("groupId", groupId);
                    }
                    Utility.DebugMsg("服务："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service, reqMap, getApp(context));
                    if (!resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    hideLoadingDialog();
                                    ApplicationHelper.Alert(context, resMap.get("message").toString());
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
                                    hideLoadingDialog();
                                    // Both fields must parse as integers. If they do not, the
                                    // exception is printed, and no local message or success toast
                                    // follows.
                                    int msgId = Integer.parseInt(resMap.get("msgId").toString());
                                    int receiversCount = Integer.parseInt(resMap.get("receiversCount").toString());
                                    sendFileMsg(groupType,groupId,groupName,otherId,msgId,receiversCount,sendInfo);
                                    Toast.makeText(context,"文件已成功分享到聊天",Toast.LENGTH_SHORT).show();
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
                            hideLoadingDialog();
                            Toast.makeText(context,"分享失败："+e.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Turns the selector's comma-separated ids into owner entries whose type follows shareObj. For
     * example, "3,7" with "人员" gives two entries of type user. The request always goes to the
     * personal setFolderAuth or setFileAuth service with read and down set to 1, and endTime is
     * added only when a time was entered.
     */
    private void setShareService(String res,String type) {
        String[] ids = res.split(",");
        final ArrayList<HashMap<String,Object>> lists=new ArrayList<>();
        if(shareObj.equals("人员")){
            for(String id:ids){
                HashMap<String,Object> map=new HashMap<>();
                map.put("ownerId",id);
                map.put("ownerType","user");
                lists.add(map);
            }
        } else if (shareObj.equals("部门")) {
            for(String id:ids){
                HashMap<String,Object> map=new HashMap<>();
                map.put("ownerId",id);
                map.put("ownerType","dep");
                lists.add(map);
            }
        } else if (shareObj.equals("群组")){
            for(String id:ids){
                HashMap<String,Object> map=new HashMap<>();
                map.put("ownerId",id);
                // For groups the type must be non-null; request 1004 passes groupType from the
                // result intent. "role" maps to role and any other value to temp_group.
                if(type.equals("role")){
                    map.put("ownerType","role");
                }else{
                    map.put("ownerType","temp_group");
                }
                lists.add(map);
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    HashMap<String,Object> reqMap= ServerHelper.createArgsMap(getApp(context), true);
                    String service="personal/setFolderAuth";
                    if(shareInfo.getCategory().equals("folder")){
                        reqMap.put("folderId",shareInfo.getId());
                    }else {
                        service="personal/setFileAuth";
                        reqMap.put("fileId",shareInfo.getId());
                    }
                    if(!TextUtils.isEmpty(shareTime)){
                        reqMap.put("endTime",shareTime);
                    }
                    reqMap.put("down",1);
                    reqMap.put("read",1);
                    reqMap.put("owners",lists.toArray());
                    Utility.DebugMsg("服务："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service, reqMap,
                            getApp(context));
                    if (!resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(context,resMap.get("message").toString());
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context,"共享成功",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }catch(final Exception e){
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,"共享失败："+e.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Builds an outgoing file message that points at the cache path of the shared file and stores
     * it through the Msg DAO. It also saves the chat-group entry and broadcasts
     * "com.taskmsg.chatMsgView". Empty ids become null, and non-numeric ids make Integer.valueOf
     * throw.
     */
    private void sendFileMsg(String groupType, String groupId, String groupName, String otherId,
                             int msgId, int receiversCount, NetDiskInfo info) {
        Local_user currUser = getApp(context).getCurrentUser(false);
        String filePath=currUser.getCacheDir() + "netdisk/" + info.getLast_code() + "/" + info.getName();
        Integer mGroupId = TextUtils.isEmpty(groupId) ? null : Integer.valueOf(groupId);
        Integer mOtherId = TextUtils.isEmpty(otherId) ? null : Integer.valueOf(otherId);
        // 附件消息
        Msg fileMsg = new Msg();
        fileMsg.setGroup_id(mGroupId);
        fileMsg.setServer_id(msgId);
        fileMsg.setReceivers_count(receiversCount);
        fileMsg.setGroup_type(groupType);
        fileMsg.setGroup_name(groupName);
        fileMsg.setCreate_time(new Date());
        fileMsg.setDirectiond("out");
        fileMsg.setId(Utility.GetGUID());
        fileMsg.setMsg_time(ServerHelper.GetServerTime(getApp(context)));
        fileMsg.setOrg_id(currUser.getOrg_id());
        fileMsg.setReceiver_id(mOtherId);
        fileMsg.setSender_id(currUser.getUser_id());
        fileMsg.setSender_name(currUser.getName());
        fileMsg.setSender_sex(currUser.getSex());
        fileMsg.setSender_head_id(currUser.getHead_id());
        fileMsg.setTransfer_status(MessageHelper.Transfer_status_success);
        fileMsg.setUser_id(currUser.getUser_id());
        fileMsg.setView_status(1);
        fileMsg.setPlay_status(2);
        fileMsg.setContent(info.getName());
        fileMsg.setType("im_file");
        fileMsg.setContent_type("file");
        fileMsg.setFile_path(filePath);
        fileMsg.setFile_size(info.getLast_size());
        fileMsg.setFile_transferred_size(0l);
        fileMsg.setThumbnail(0);
        // 插入到附件消息
        DaoSession session = DBHelper.getSession(context, true);
        final MsgDao dao = session.getMsgDao();
        dao.insert(fileMsg);
        // 发送群组消息保存
        MessageHelper.saveMsgGroup("im_msg", null, groupType, mGroupId, groupName, mOtherId,
                getApp(context));
        BroadcastHelper.getInstance().sendNativeBroadcast(getApp(context), "com.taskmsg.chatMsgView", "");
    }

    /**
     * Index into sortTypes, starting at 9 ("最后更新时间倒序"). onSort passes it as the preselected item
     * and updates it after a choice.
     */
    private int sort_checkedItem=9;
    /**
     * Called when the tab is selected and after tab switches. The share view gets an empty menu.
     * The other views get sort, upload file, upload image and new folder.
     */
    @Override
    public void onSelect() {
        if(look==2){
            ((TaskmsgActivity)context).createMoreMenu(new ArrayList<Map<String, Object>>());
            ((TaskmsgActivity)context).changeTitle(this.title);
        }else{
            ArrayList<Map<String,Object>> moreMenuList=new ArrayList<>();
            Map<String,Object> sortMap=new HashMap<>();
            sortMap.put("img",R.drawable.icon_add);
            sortMap.put("text","排         序");
            sortMap.put("onClick",new View.OnClickListener(){public void onClick(View v){onSort();}});
            moreMenuList.add(sortMap);
            Map<String,Object> uploadFile=new HashMap<>();
            uploadFile.put("text","上传文件");
            uploadFile.put("onClick", new View.OnClickListener(){
                public void onClick(View v){
                    // 调用文件选择器
                    MediaHelper.SelectorAttachs(getActivity(),false, false);
                }
            });
            moreMenuList.add(uploadFile);

            Map<String,Object> uploadImage=new HashMap<>();
            uploadImage.put("text","上传图片");
            uploadImage.put("onClick", new View.OnClickListener(){
                public void onClick(View v){
                    // 调用图片处理器
                    MediaHelper.SelectorPhoto(getActivity(), 1, false);
                }
            });
            moreMenuList.add(uploadImage);

            Map<String,Object> newFolder=new HashMap<>();
            newFolder.put("text","新建文件夹");
            newFolder.put("onClick",new View.OnClickListener(){public void onClick(View v){createNewFolder();}});
            moreMenuList.add(newFolder);
            ((TaskmsgActivity)context).createMoreMenu(moreMenuList);
            ((TaskmsgActivity)context).changeTitle(this.title);
            // Restores the left icon when the tab is reselected while inside a subfolder.
            if(folderHis!=null&&folderHis.size()>0){
                ((TaskmsgActivity)context).changeLeftIcon(true);
            }
        }
    }

    /**
     * Single-choice sort dialog with the current index preselected. A choice updates the label and
     * the index together, then reloads the current folder.
     */
    private void onSort() {
        View view=LayoutInflater.from(context).inflate(R.layout.dialog_custom_title,null);
        ((TextView)view.findViewById(R.id.title)).setText("排    序");
        AlertDialog.Builder dialog=new AlertDialog.Builder(context);
        dialog.setCustomTitle(view)
                .setSingleChoiceItems(sortTypes, sort_checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        sortType=sortTypes[which];
                        sort_checkedItem=which;
                        loadData(null);
                    }
                }).show();
    }

    /**
     * The name is trimmed and checked against the same character pattern as search. A valid name
     * creates the folder in the current folder.
     */
    private void createNewFolder() {
        final EditText et = new EditText(context);
        et.setBackgroundResource(R.drawable.edit_white_border);
        LinearLayout ll=new LinearLayout(context);
        ll.setPadding(20,30,20,30);
        ll.addView(et, new ViewGroup.LayoutParams(-1,-1));
        new AlertDialog.Builder(context).setTitle("新建文件夹").setIcon(android.R.drawable.ic_input_add)
                .setView(ll)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        String name = et.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            Pattern pattern = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
                                    Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                            Matcher emojiMatcher = pattern.matcher(name);
                            if(emojiMatcher.find()){
                                Toast.makeText(context,"名称不支持特殊字符",Toast.LENGTH_SHORT).show();
                            }else{
                                newFolder(name);
                            }
                        } else {
                            Toast.makeText(context,"文件夹名称不能为空",Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消",null).show();
    }

    private void onSelectFileType() {
        final DialogHelper dialog=new DialogHelper(context);
        dialog.setDialogTitle("选择文件类型");
        dialog.showDialogList(fileSels, new DialogHelper.OnChoiceDialogListener() {
            @Override
            public void onClick(int position) {
                createNewFile(fileType[position]);
            }
        });
    }

    private void createNewFile(final String fileType) {
        final EditText et = new EditText(context);
        et.setBackgroundResource(R.drawable.edit_white_border);
        LinearLayout ll=new LinearLayout(context);
        ll.setPadding(20,30,20,30);
        ll.addView(et, new ViewGroup.LayoutParams(-1,-1));
        new AlertDialog.Builder(context).setTitle("新建"+fileType+"文件").setIcon(android.R.drawable.ic_input_add)
                .setView(ll)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        String name = et.getText().toString().trim();
                        if (!TextUtils.isEmpty(name)) {
                            Pattern pattern = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
                            Matcher emojiMatcher = pattern.matcher(name);
                            if(emojiMatcher.find()){
                                Toast.makeText(context,"名称不支持特殊字符",Toast.LENGTH_SHORT).show();
                            }else{
                                newFile(name,fileType);
                            }
                        } else {
                            Toast.makeText(context,"文件名称不能为空",Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * The password field allows at most 30 characters. A non-empty entry is sent to verifyPassword
     * with folderId or fileId. Only after code 0 does the follow-up for opeType run: opening, or
     * one of the three share channels. Each share channel rechecks that auth is not "read".
     */
    private void verifyPassword(final NetDiskInfo info, final String opeType){
        final EditText et = new EditText(context);
        et.setBackgroundResource(R.drawable.edit_white_border);
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(30)});
        et.setInputType(129);
        LinearLayout ll=new LinearLayout(context);
        ll.setPadding(20,30,20,30);
        ll.addView(et, new ViewGroup.LayoutParams(-1,-1));
        new AlertDialog.Builder(context).setTitle("密码验证").setIcon(android.R.drawable.ic_dialog_info)
                .setView(ll)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        String password = et.getText().toString().trim();
                        if (!TextUtils.isEmpty(password)) {
                            HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                            if(info.getCategory().equals("folder")){
                                reqMap.put("folderId",info.getId());
                            }else{
                                reqMap.put("fileId",info.getId());
                            }
                            reqMap.put("password",password);
                            getDiskService("verifyPassword", true, reqMap, new Runnable() {
                                @Override
                                public void run() {
                                    if(opeType.equals("打开")){
                                        if(info.getCategory().equals("folder")){
                                            folderHis.add(info.getId());
                                            loadData(null);
                                        }else{
                                            if(info.getAuth().equals("read")){
                                                onPreview(info);
                                            }else{
                                                openFile(info);
                                            }
                                        }
                                    }else if(opeType.equals("聊天")){
                                        if(!info.getAuth().equals("read")){
                                            Intent intent=new Intent(context, SelectChatActivity.class);
                                            CommonUtils.launchActivityForResult(NetDiskTabFragment.this,intent,1006);
                                        }else{
                                            ApplicationHelper.Alert(context,"您没有操作权限,不能分享到聊天");
                                        }
                                    }else if(opeType.equals("任讯")){
                                        if(!info.getAuth().equals("read")){
                                            Intent intent=new Intent(context, RenXinSendActivity.class);
                                            intent.putExtra("netdisk", info);
                                            startActivity(intent);
                                        }else{
                                            ApplicationHelper.Alert(context,"您没有操作权限,不能分享到任讯");
                                        }
                                    }else if(opeType.equals("邮件")){
                                        if(!info.getAuth().equals("read")){
                                            sendMail(info);
                                        }else{
                                            ApplicationHelper.Alert(context,"您没有操作权限,不能分享到邮件");
                                        }
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(context,"密码不能为空",Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Shares one local file through the system chooser. The loop runs once, so multiple is false
     * and ACTION_SEND is used with the MIME type looked up from the lowercased extension. An
     * extension with no known MIME type shows a toast instead of the chooser.
     */
    private void setShare(String filePath) {
        boolean multiple = true;

        ArrayList<Uri> uris = new ArrayList<> ();
        String mimeType = null;
        for(int i = 0; i < 1; i++){
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    FileHelper.getExtensionName(filePath).toLowerCase()
            );
            Uri u = Uri.fromFile(new File(filePath));
            uris.add(u);
        }

        // uris holds exactly one entry, so this always selects the single-file path.
        multiple = uris.size() > 1;
        Intent intent = new Intent(multiple? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

        if(multiple){
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        }

        // FLAG_ACTIVITY_NEW_TASK is set on the inner send intent; the chooser is what gets
        // started.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if(!TextUtils.isEmpty(mimeType)){
            startActivity(Intent.createChooser(intent, "分享到"));
        }else{
            Toast.makeText(context,"此类型文件不支持分享到外部应用中",Toast.LENGTH_SHORT).show();
        }
    }

    //创建下拉刷新头布局
    private View createHeaderView() {
        // Initial header state: the "下拉刷新" hint, the down arrow visible and the progress bar
        // hidden. onPullEnable and onRefresh change it from there.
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
     * Leaves delete mode first. At the root the back key goes to the activity; otherwise the
     * current folder is popped and its parent is reloaded.
     */
    private void goBack(){
        onCancelDels();
        if(folderHis.size()==0){
            ((TaskmsgActivity)context).onBackKey();
        }else{
            folderHis.remove(folderHis.size()-1);
            loadData(null);
        }
    }

    /**
     * Set to null after unregistering, so onDestroyView never unregisters the same receiver twice.
     */
    public Receiver netdiskReceiver = null;
    /**
     * 注册广播监听
     */
    private void initReceiver() {
        // Listens for upload progress, finish and fail events keyed by file code, and for download
        // events keyed by file id. The receiver is registered on the host activity.
        this.netdiskReceiver = new Receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.taskmsg.attachmentUploadProgress");
        filter.addAction("com.taskmsg.attachmentUploadFinish");
        filter.addAction("com.taskmsg.attachmentUploadFail");
        filter.addAction("com.taskmsg.attachmentDownloadProgressById");
        filter.addAction("com.taskmsg.attachmentDownloadFinishById");
        filter.addAction("com.taskmsg.attachmentDownloadFailById");
        ((TaskmsgActivity)context).registerReceiver(netdiskReceiver, filter);
    }

    /**
     * Broadcast args are "key,progress" for progress events and the bare key for finish and fail.
     * Finish events carry the server reply as JSON in "value", and fail events carry the text in
     * "message". Registered without a handler, it runs on the main thread, so it updates the
     * adapter directly.
     */
    public class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                String action = intent.getAction();
                String args = intent.getStringExtra("args");
                // 上传进度
                if (action.equals("com.taskmsg.attachmentUploadProgress")) {
                    // For example, "G,42.5" splits into code "G" and progress "42.5". Args without
                    // a comma throw, and the outer catch logs it.
                    String [] strs = args.split(",");
                    final String fileCode = strs[0];
                    final String progress = strs[1];
                    // New uploads have a row in diskUploadings. Re-uploads from updateFile are not
                    // there and report through the progress dialog instead.
                    if(diskUploadings.containsKey(fileCode)){
                        NetDiskInfo info=diskUploadings.get(fileCode);
                        info.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    }else if(uploadDialog != null && uploadDialog.isShowing()){
                        if (fileCode != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // intValue truncates toward zero, so 42.5 shows as 42 on the
                                    // dialog.
                                    uploadDialog.setProgress(Double.valueOf(progress).intValue());
                                }
                            });
                        }
                    }
                }
                // 上传完成
                else if (action.equals("com.taskmsg.attachmentUploadFinish")) {
                    if(diskUploadings.containsKey(args)){
                        String value=intent.getStringExtra("value");
                        NetdiskResponseMsg nrm= Utility.CreateGson().fromJson(value,NetdiskResponseMsg.class);
                        NetDiskInfo info=diskUploadings.get(args);
                        // 保存缓存
                        setCacheData(nrm, info, "upload");
                        // 处理完成
                        info.setTransferring(0);
                        diskUploadings.remove(args);
                        adapter.notifyDataSetChanged();
                        // The reload swaps the placeholder row for the server's real entry.
                        loadData(null);
                    }else if(uploadDialog != null && uploadDialog.isShowing()){
                        if (args != null) {
                            String value=intent.getStringExtra("value");
                            NetdiskResponseMsg nrm= Utility.CreateGson().fromJson(value,NetdiskResponseMsg.class);
                            // The copy's current modification time is stored along with the new
                            // version, so the re-uploaded file reads as unmodified.
                            NetDiskInfo info=updateloadings.get(args);
                            updateloadings.remove(args);
                            String fileDir=getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/" + info.getName();
                            File file=new File(fileDir);
                            info.setLastModified(file.lastModified());
                            setCacheData(nrm, info, "update");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The dialog is dismissed only while the activity is not
                                    // finishing.
                                    if(context!=null&&!((TaskmsgActivity)context).isFinishing()){
                                        uploadDialog.dismiss();
                                    }
                                    loadData(null);
                                }
                            });
                        }
                    }
                }
                // 上传失败
                else if (action.equals("com.taskmsg.attachmentUploadFail")) {
                    if(diskUploadings.containsKey(args)){
                        // 处理完成
                        NetDiskInfo info=diskUploadings.get(args);
                        info.setTransferring(0);
                        diskUploadings.remove(args);
                        adapter.notifyDataSetChanged();
                        // A quiet reload removes the failed placeholder row.
                        loadData(null,false);
                        final String message=intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context,message);
                            }
                        });
                    } else if (uploadDialog != null && uploadDialog.isShowing()) {
                        if (args != null) {
                            updateloadings.remove(args);
                            final String message=intent.getStringExtra("message");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(context!=null&&!((TaskmsgActivity)context).isFinishing()){
                                        uploadDialog.dismiss();
                                    }
                                    ApplicationHelper.Alert(context,message);
                                }
                            });
                        }
                    }
                }
                // 下载进度
                else if(action.equals("com.taskmsg.attachmentDownloadProgressById")){
                    // Download progress is keyed by file id. It goes to an open download first and
                    // otherwise to a share download.
                    String [] strs=args.split(",");
                    final String fileCode = strs[0];
                    final String progress = strs[1];
                    if(diskDownloadings.containsKey(fileCode)){
                        NetDiskInfo info=diskDownloadings.get(fileCode);
                        info.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    }else if(diskSendDownloadings.containsKey(fileCode)){
                        NetDiskInfo info=diskSendDownloadings.get(fileCode);
                        info.setProgress(Double.parseDouble(progress));
                        adapter.notifyDataSetChanged();
                    }
                }
                // 下载完成
                else if (action.equals("com.taskmsg.attachmentDownloadFinishById")) {
                    // Records the downloaded file's modification time in its cache entry, then
                    // opens it. A quiet reload follows so its status is recomputed as 0.
                    if(diskDownloadings.containsKey(args)){
                        NetDiskInfo info=diskDownloadings.get(args);
                        String fileDir=getApp(context).getCurrentUser(false).getCacheDir() + "netdisk/" + info.getLast_code() + "/" + info.getName();
                        File file=new File(fileDir);
                        info.setLastModified(file.lastModified());
                        setCacheData(null, info, "download");
                        info.setTransferring(0);
                        diskDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        openFile(fileDir);
                        loadData(null,false);
                    }else if(diskSendDownloadings.containsKey(args)){
                        NetDiskInfo info=diskSendDownloadings.get(args);
                        info.setTransferring(0);
                        diskSendDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        // The copy now exists, so sendDiskFile carries on with the channel saved
                        // in currentSendType.
                        sendDiskFile(info);
                    }
                }
                // 下载失败
                else if (action.equals("com.taskmsg.attachmentDownloadFailById")) {
                    // The row leaves the transferring state and the service's failure message is
                    // shown. The list is not reloaded.
                    if(diskDownloadings.containsKey(args)){
                        NetDiskInfo info=diskDownloadings.get(args);
                        info.setTransferring(0);
                        diskDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        final String message=intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context,message);
                            }
                        });
                    }else if(diskSendDownloadings.containsKey(args)){
                        NetDiskInfo info=diskSendDownloadings.get(args);
                        info.setTransferring(0);
                        diskSendDownloadings.remove(args);
                        adapter.notifyDataSetChanged();
                        final String message=intent.getStringExtra("message");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ApplicationHelper.Alert(context,message);
                            }
                        });
                    }
                }
            }catch (Exception ex){
                // Any exception from malformed args, a missing map entry or a JSON parse error is
                // logged and the event is dropped.
                Utility.DebugError(ex);
            }
        }

    }

    @Override
    public void onBackKey() {
        // Back handling is delegated to goBack, which climbs folders before leaving the tab.
        goBack();
    }

    @Override
    public void onDestroyView() {
        // Unregisters from the same activity it was registered on. A null check guards against a
        // second call.
        if (netdiskReceiver != null) {
            ((TaskmsgActivity)context).unregisterReceiver(netdiskReceiver);
            netdiskReceiver = null;
        }
        super.onDestroyView();
    }

    /**
     * postAtFrontOfQueue puts the dialog ahead of result messages that may already be queued. The
     * previous dialog is hidden first, so only one is tracked in pd.
     */
    private void showLoadingDialog(){
        handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                hideLoadingDialog();
                pd = DialogHelper.showDialog(context, "加载中...", true);
            }
        });
    }

    /**
     * Must run on the main thread. pd is set to null both after a normal dismiss and when dismiss
     * throws, so the next show starts fresh.
     */
    private void hideLoadingDialog() {
        try{
            if (pd!=null&&pd.isShowing()) {
                pd.dismiss();
                pd=null;
            }
        }catch (Exception e){
            e.printStackTrace();
            pd=null;
        }
    }

}
