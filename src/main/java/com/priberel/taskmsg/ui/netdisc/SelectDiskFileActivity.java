/*
 * Lets the user browse a network disk's private or public folder tree and return a choice to the
 * calling activity: one or more files when the "type" extra is "selectFile", or a destination
 * section and folder when it is "saveFile". folderHis works as a stack of folder ids whose top is
 * the current folder, and each move into or out of a folder changes it and then calls loadData.
 * loadData requests the listing on a worker thread and posts the results through handler, which
 * replaces diskInfos and refreshes the adapter. The look field (0 private, 1 public) picks the
 * service prefix for every request. Public items that have a password go through verifyPassword,
 * which calls getDiskService and runs a continuation on success; chosen files collect in
 * resultInfo.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Expects the starting intent to carry a "type" extra equal to "saveFile" or "selectFile"; opeType
 * is compared with equals throughout, and each mode changes what is listed and what the buttons
 * return.
 */
public class SelectDiskFileActivity extends BaseActivity {
    /**
     * Created in onCreate on the main thread, so every runnable posted to it from the worker
     * threads runs its UI updates on the main thread.
     */
    private Handler handler;
    /**
     * Holds the loading dialog of the most recent refreshing load; it is shown through a handler
     * post and dismissed in the worker's finally block.
     */
    private ProgressDialog pd;
    /**
     * Used as a stack: the last element is the current folder, and an empty list means the root,
     * which getFolderId reports as 0.
     */
    private ArrayList<Integer> folderHis;   // 保存进入过的目录Id,便于返回上一级
    private SelectDiskFileAdapter adapter;
    /**
     * This same list object is handed to the adapter, so it is always cleared and refilled in
     * place rather than replaced; folders come first, then files.
     */
    private List<NetDiskInfo> diskInfos;    // 目录和文件列表
    /**
     * Filled by taps, long presses and successful password checks, capped at maxSelectNum only
     * when toggling in multi-select mode, and cleared when multi-select mode ends.
     */
    private List<NetDiskInfo> resultInfo;   // 保存选中的文件信息
    private LinearLayout rl_search ,ll_footer;
    private TextView notice;
    private SuperSwipeRefreshLayout swipe_refresh;
    private ListView listview_disk;
    private EditText et_serach;
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    private ToggleButton tb_public;
    private ToggleButton tb_private;
    /**
     * Starts at 0, which matches tb_private being checked in onCreate.
     */
    private int look;    //  0:私人 1:公共
    /**
     * Upper bound on resultInfo while toggling files in multi-select mode; defaults to 9 when the
     * intent gives none.
     */
    private int maxSelectNum;
    /**
     * Only when true can a long press switch the list into multi-select mode.
     */
    private boolean allowMultiple;
    /**
     * "saveFile" hides the search bar, lists only folders and makes btn_ok return look and
     * folderId; "selectFile" lists files as well.
     */
    private String opeType;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_netdiskfile);
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        tb_private = (ToggleButton) findViewById(R.id.tb_private);
        tb_public = (ToggleButton) findViewById(R.id.tb_public);
        et_serach = (EditText) findViewById(R.id.et_search);
        listview_disk = (ListView) findViewById(R.id.lv_netdisc);
        notice = (TextView) findViewById(R.id.notice);
        ll_footer = (LinearLayout) findViewById(R.id.ll_footer);
        rl_search = (LinearLayout) findViewById(R.id.rl_search);
        ((Button)findViewById(R.id.btn_back)).setText("返回");
        ((TextView)findViewById(R.id.txt_title)).setText("网盘");
        Button btnOk = (Button)findViewById(R.id.btn_ok);
        // Bound to the main looper because it is constructed here on the main thread.
        handler = new Handler();
        folderHis = new ArrayList<Integer>();
        diskInfos = new ArrayList<NetDiskInfo>();
        resultInfo = new ArrayList<NetDiskInfo>();
        Intent intent = getIntent();
        opeType = intent.getStringExtra("type");
        allowMultiple = intent.getBooleanExtra("allowMultiple", false);
        maxSelectNum = intent.getIntExtra("maxNumber",9);
        // The private tab is the starting section, consistent with look's default of 0.
        tb_private.setChecked(true);
        adapter = new SelectDiskFileAdapter(this, diskInfos);
        listview_disk.setAdapter(adapter);
        // Also creates the pull-to-refresh header, which sets the header view fields the pull
        // listener writes to, so it must run before any pull can happen.
        viewOnClickListener();
        // In save mode the user picks a folder, not files, so search is hidden and the OK button
        // reads as a confirm.
        if (opeType.equals("saveFile")) {
            rl_search.setVisibility(View.GONE);
            btnOk.setText("确定");
        }
        // First load: folderHis is empty, so the root folder (id 0) of the private section is
        // requested, with a loading dialog.
        loadData(null,true);
    }

    /*
    获取当前目录下的目录列表和文件列表
     */
    private void loadData(final String keyword,final boolean isRefresh){
        // Posted so the dialog is created on the main thread; pd is assigned only when isRefresh
        // is true.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isRefresh) {
                    pd = UIHelper.showLoadingDialog(SelectDiskFileActivity.this);
                }
            }
        });
        // Each call starts its own thread for the network request, so overlapping loads each post
        // their own results when they finish.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String appName = "netdisk";
                    String serviceName = "personal/list";
                    // Service name chosen from look and keyword: look 1 with no keyword gives
                    // "public/list", look 0 with keyword "abc" gives "personal/search".
                    if( look == 1) serviceName = "public/list";
                    final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    // Current folder from the top of folderHis, or 0 at the root.
                    reqMap.put("folderId", getFolderId());
                    if (!TextUtils.isEmpty(keyword)) {
                        reqMap.put("keyword", keyword);
                        if( look == 0) serviceName = "personal/search";
                        else  serviceName = "public/search";
                    }else{
                        // listFile is sent only with listing requests, not with searches.
                        reqMap.put("listFile", true);
                    }
                    // Results are asked for newest first by last update time.
                    reqMap.put("orderType","desc");
                    reqMap.put("orderField","lastupdate");
                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService(appName, serviceName, reqMap, app);
                    // A code of "0" means success; any other code leads to the message branch
                    // below.
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                        // Folders and files come back as Object arrays; each is
                                        // written to JSON and read back with Gson as a typed
                                        // NetDiskInfo list.
                                        Object[] folders = (Object[]) resMap.get("folders");//目录
                                        Gson gson = Utility.CreateGson();
                                        final ArrayList<NetDiskInfo> folderLists = gson
                                                .fromJson(gson.toJson(folders),
                                                        new TypeToken<ArrayList<NetDiskInfo>>() {
                                                        }.getType());
                                        // category and look are set here, not read from the
                                        // response, so the click handlers can tell folders from
                                        // files and know which section an item belongs to.
                                        for (NetDiskInfo fi : folderLists) {
                                            fi.setCategory("folder");
                                            fi.setLook(look);
                                        }
                                        Object[] files = (Object[]) resMap.get("files");//文件
                                        final ArrayList<NetDiskInfo> fileLists = gson
                                                .fromJson(gson.toJson(files),
                                                        new TypeToken<ArrayList<NetDiskInfo>>() {
                                                        }.getType());
                                        for (NetDiskInfo fi : fileLists) {
                                            fi.setCategory("file");
                                            fi.setLook(look);
                                            // Each file's status is reset to 0 before it is shown.
                                            fi.setStatus(0);
                                        }
                                        // A further post from code already on the main thread, so
                                        // the list swap runs as a later message.
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                diskInfos.clear();
                                                diskInfos.addAll(folderLists);
                                                // Files are added only in select mode; in save mode
                                                // only folders appear, as destinations.
                                                if(opeType.equals("selectFile")){  //选择文件,显示文件
                                                    diskInfos.addAll(fileLists);
                                                }
                                                adapter.notifyDataSetChanged();
                                                // The empty-list notice is shown when neither
                                                // folders nor (in select mode) files came back.
                                                if (diskInfos.size() > 0)
                                                    notice.setVisibility(View.GONE);
                                                else
                                                    notice.setVisibility(View.VISIBLE);
                                            }
                                        });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // An alert is shown only when the server sent a non-null message;
                                // otherwise a failed code shows nothing.
                                if (resMap.containsKey("message") && resMap.get("message")!=null){
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(SelectDiskFileActivity.this,
                                            resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Any exception from the request or the response handling is reported as a
                    // short toast with its message.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.toastShort(SelectDiskFileActivity.this, e.getMessage());
                        }
                    });
                } finally {
                    // Runs whether the request succeeded or failed, and only for loads that asked
                    // for a dialog.
                    if (isRefresh)
                        UIHelper.dismissLoadingDialog(pd,SelectDiskFileActivity.this);
                }
            }
        }).start();
    }

    /*
    监听事件
     */
    private void viewOnClickListener(){
        // Installs the pull-to-refresh header created by createHeaderView.
        swipe_refresh.setHeaderView(createHeaderView());// add headerView
        listview_disk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,View v, final int position, long id){
                // The position indexes diskInfos directly, so the list's rows must map one to one
                // onto that list.
                final NetDiskInfo info = diskInfos.get(position);
                final CheckBox check = (CheckBox) v.findViewById(R.id.check);
                // In save mode only folders are listed, so a tap always opens the folder, first
                // asking for its password when one is set, in either section.
                if(opeType.equals("saveFile")){  //如果是保存文件操作
                    if (info.getPwd_people() != null)   //验证密码
                        verifyPassword(info,null);
                    else{
                        folderHis.add(info.getId());
                        loadData(null,true);
                    }
                }else { //如: 转发或存为任务附件 选择文件操作
                    // getDel() true means multi-select mode, entered by a long press.
                    if(adapter.getDel()){  // 多选状态,点击文件切换选中
                        // Folder taps are ignored in multi-select mode, so the user cannot change
                        // folders while selecting.
                        if( !info.getCategory().equals("folder")){ // 是文件的情况下切换选中状态
                            if(info.getChecked()) {  //文件已选中
                                info.setChecked(false);
                                check.setChecked(false);
                                resultInfo.remove(info);
                            }else{
                                // The cap is checked only when adding: with maxSelectNum 9 and
                                // nine files already chosen, the tap shows a toast and changes
                                // nothing.
                                if(resultInfo.size()>=maxSelectNum){
                                    Toast.makeText(SelectDiskFileActivity.this, "最多只能选择"+maxSelectNum+"个文件", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                //判断是私人还是公共
                                if(look == 0){
                                    info.setChecked(true);
                                    check.setChecked(true);
                                    resultInfo.add(info);
                                }else{ //如果是公共还进行密码和权限判断
                                    // The checkbox is passed so verifyPassword can tick it once
                                    // the password is accepted.
                                    if (info.getPwd_people() != null)   //验证密码
                                        verifyPassword(info,check);
                                    else{
                                        // An auth of "read" blocks forwarding or saving; any other
                                        // value lets the file be selected.
                                        if( ! info.getAuth().equals("read")) {//有权限才能操作(转发/存为)
                                            info.setChecked(true);
                                            check.setChecked(true);
                                            resultInfo.add(info);
                                        }else
                                            ApplicationHelper.Alert(SelectDiskFileActivity.this,"您没有操作权限,不能操作该文件");
                                    }
                                }
                            }
                        }
                    }else{  //转发或存为任务附件 选择文件操作,点文件直接返回
                        // Outside multi-select mode a folder tap opens the folder, asking for a
                        // password first only for public folders that have one.
                        if(info.getCategory().equals("folder")){ //如果是目录,检验判断
                            if(look == 0){
                                folderHis.add(info.getId());
                                loadData(null,true);
                            }else{ //如果是公共,进行密码验证
                                if (info.getPwd_people() != null)   //验证密码
                                    verifyPassword(info,null);
                                else{
                                    folderHis.add(info.getId());
                                    loadData(null, true);
                                }
                            }
                        }else { // 文件直接将该文件返回
                            // Outside multi-select mode a file tap adds that file and returns it
                            // at once through onSaveClick.
                            if(look == 0){
                                resultInfo.add(info);
                                onSaveClick(null);
                            }else {
                                if (info.getPwd_people() != null)   //验证密码
                                    verifyPassword(info,check);
                                else{
                                    if( ! info.getAuth().equals("read")) {  //有权限才能操作(转发/存为)
                                        resultInfo.add(info);
                                        onSaveClick(null);
                                    }else
                                        ApplicationHelper.Alert(SelectDiskFileActivity.this,"您没有操作权限,不能操作该文件");
                                }
                            }
                        }
                    }
                }
            }
        });
        // Enters multi-select only in select mode, when not already in it, and when the caller
        // allowed multiple files; it always returns true, so the tap handler does not also fire.
        listview_disk.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  //是否允许选择多个文件
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                NetDiskInfo info = diskInfos.get(position);
                if (opeType.equals("selectFile") && !adapter.getDel() && allowMultiple) {  //选择文件,文件多选,非多选状态下
                    // The footer's visibility is what onCancelClick checks to know multi-select
                    // mode is on, so the two must change together.
                    rl_search.setVisibility(View.GONE);
                    ll_footer.setVisibility(View.VISIBLE);
                    adapter.setDel(true);
                    // A long press on a folder enters the mode without selecting anything; a long
                    // press on a file selects it straight away, with no password or permission
                    // check.
                    if( info.getCategory().equals("file") ) { //long点文件才能选中文件
                        info.setChecked(true);
                        resultInfo.add(info);
                    }
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        // Enables pull-to-refresh only while the list is scrolled fully to the top.
        listview_disk.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            // When the first visible position i is 0, getChildAt(0) is the top row, and refresh
            // stays enabled only if that row's top edge is at 0.
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                View firstView = absListView.getChildAt(i);
                if (i != 0 || (firstView != null && firstView.getTop() != 0)) {
                    swipe_refresh.setEnabled(false);
                } else {
                    swipe_refresh.setEnabled(true);
                }
            }
        });
        // A pull reloads the current folder after leaving multi-select mode; the loading dialog
        // shows the progress of the reload.
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                // Any selection is discarded before the reload, because the reload replaces the
                // item objects the selection points at.
                onCancelClick(null);
                loadData(null,true);
                // The header is released right after the load is started; the load itself
                // continues on its own thread.
                swipe_refresh.setRefreshing(false);// remove headerView
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {}

            @Override
            public void onPullEnable(boolean enable) {
                // enable is true once the pull is far enough to trigger a refresh, and the arrow
                // then turns 180 degrees to point up.
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
    }

    /*
     下拉刷新动画
     */
    private View createHeaderView() {
        // Keeps the header's spinner, text and arrow in fields so the pull callbacks can update
        // them; it starts with a downward arrow and no spinner.
        View view = LayoutInflater.from(swipe_refresh.getContext())
                .inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) view.findViewById(R.id.pb_view);
        headerTextView = (TextView) view.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) view.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return view;
    }

    /*
    确认选择,返回选中的文件
     */
    public void onSaveClick(View v) {
        // With nothing chosen it only shows a toast and the activity stays open.
        if( resultInfo.size()>0 ){
            Utility.DebugMsg(Utility.CreateGson().toJson(resultInfo));
            Intent intent = new Intent();
            // The list goes into the intent as a Serializable, so its NetDiskInfo elements must be
            // serializable for the result to be delivered.
            intent.putExtra("netdisk", (Serializable) resultInfo);
            // An empty list is also returned under "data" alongside the chosen files.
            intent.putExtra("data", new ArrayList());
            setResult(RESULT_OK, intent);
            finish();
        }
        else
            Toast.makeText(this, "还没有选择文件", Toast.LENGTH_SHORT).show();
    }

    /*
    取消按钮被点击
     */
    public void onCancelClick(View v) {
        // Posted to the handler, so the reset runs after the current message; callers that load
        // next start their load before this runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A visible footer marks multi-select mode; when it is hidden the call does
                // nothing.
                if( ll_footer.getVisibility() == View.VISIBLE ){  //选择模式变为非选择模式
                    resultInfo.clear();
                    rl_search.setVisibility(View.VISIBLE);
                    ll_footer.setVisibility(View.GONE);
                    // Only items in the current listing are unticked; resultInfo has already been
                    // emptied above.
                    for (NetDiskInfo info:diskInfos){  //复原状态
                        if (info.getChecked())
                            info.setChecked(false);
                    }
                    adapter.setDel(false);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /*
    私人被点击
     */
    public void onPrivateButtonClick(View v) {
        // Read before the buttons change, so it is true only when switching over from the public
        // section; tapping private again only re-checks the button.
        boolean isChanged = tb_public.isChecked();
        tb_private.setChecked(true);
        tb_public.setChecked(false);
        look = 0;
        if(isChanged){
            onCancelClick(null);
            // Folder history belongs to one section, so switching sections restarts at that
            // section's root.
            folderHis.clear();
            diskInfos.clear();
            adapter.notifyDataSetChanged();
            loadData(null,true);
        }
    }

    /*
    公共被点击
     */
    public void onPublicButtonClick(View v) {
        // True only when switching over from the private section; the steps below mirror
        // onPrivateButtonClick.
        boolean isChanged = tb_private.isChecked();
        tb_private.setChecked(false);
        tb_public.setChecked(true);
        look = 1;
        if(isChanged){
            onCancelClick(null);
            folderHis.clear();
            diskInfos.clear();
            adapter.notifyDataSetChanged();
            loadData(null,true);
        }
    }

    /*
    工具栏按钮被点击
     */
    public void onToolButtonClick(View v) {
        // Back from the toolbar follows the same path as the hardware back key.
        if(v.getId()==R.id.btn_back){
            goBack();
        }else if(v.getId()==R.id.btn_ok&&opeType.equals("saveFile")){
            Intent intent = new Intent();
            intent.putExtra("look", look);
            intent.putExtra("folderId",getFolderId());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /*
    获得文件夹Id
     */
    private Integer getFolderId(){
        Integer id;
        // Top of the history stack: [12, 35] gives 35, and an empty history gives the root id 0.
        if (folderHis.size() > 0) {
            id = folderHis.get(folderHis.size() - 1);
        } else {
            id = 0;
        }
        return id;
    }

    /*
    验证密码
     */
    private void verifyPassword(final NetDiskInfo info, final CheckBox check){

        // The password box is built in code, limited to 30 characters and masked as a password
        // field.
        final EditText et = new EditText(this);
        et.setBackgroundResource(R.drawable.edit_white_border);
        et.setFilters(new InputFilter[]{  //限制最多输入数
                new InputFilter.LengthFilter(30)
        });
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout ll = new LinearLayout(this);
        ll.setPadding(20, 30, 20, 30);
        ll.addView(et, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        new AlertDialog.Builder(this).setTitle("密码验证")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(ll).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String password = et.getText().toString().trim();
                        // A blank or whitespace-only entry shows a toast and sends no request.
                        if (!TextUtils.isEmpty(password)) {
                            HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                            // The id goes under folderId or fileId depending on whether a folder
                            // or a file is being unlocked.
                            if(info.getCategory().equals("folder"))
                                reqMap.put("folderId", info.getId());
                            else
                                reqMap.put("fileId", info.getId());
                            reqMap.put("password", password);
                            // The continuation runs on the main thread, and only when the server
                            // answers with code "0".
                            getDiskService("verifyPassword",true ,reqMap,new Runnable() {
                                @Override
                                public void run() {
                                    // An unlocked folder is entered; an unlocked file is still
                                    // subject to the permission check.
                                    if(info.getCategory().equals("folder")){
                                        folderHis.add(info.getId());
                                        loadData(null, true);
                                    }else{ //文件需有权限才能操作(转发/存为)
                                        if (!info.getAuth().equals("read")) {
                                            // Multi-select mode ticks the passed checkbox; callers
                                            // pass a null checkbox only for folders, so this
                                            // branch always has one.
                                            if(adapter.getDel()) { //如果是选择状态
                                                info.setChecked(true);
                                                check.setChecked(true);
                                                resultInfo.add(info);
                                            }else{ //如果是单击
                                                resultInfo.add(info);
                                                onSaveClick(null);
                                            }
                                        } else
                                            ApplicationHelper.Alert(SelectDiskFileActivity.this,"您没有操作权限,不能操作该文件");
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(SelectDiskFileActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("取消", null).show();
    }

    /*
    文件操作相关Service
     */
    private void getDiskService(final String str,final boolean isFresh,
                                final HashMap<String, Object> reqMap,final Runnable runnable){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String appName = "netdisk";
                    // Prefix follows the current section: str "verifyPassword" with look 1 gives
                    // "public/verifyPassword".
                    String serviceName = "personal/" + str;
                    if (look == 1)
                        serviceName = "public/" + str;
                    // 日志中不输出密码
                    HashMap<String, Object> logMap = new HashMap<String, Object>(reqMap);
                    logMap.remove("password");
                    Utility.DebugMsg("服务：" + Utility.CreateGson().toJson(logMap, logMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService(appName, serviceName, reqMap, app);
                    // Same success rule as loadData: code "0" runs the success branch and anything
                    // else shows the server message, if any.
                    if (resMap.get("code").toString().equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The continuation runs only for "verifyPassword"; a success for
                                // any other service name does nothing further.
                                if( str.equals("verifyPassword") ) {
                                   runnable.run();
                                }
                            }
                        });

                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (resMap.containsKey("message") && resMap.get("message")!=null){
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(SelectDiskFileActivity.this,
                                            resMap.get("message").toString());
                                }
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Failures are shown as a toast with the exception's message, on the main
                    // thread.
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ApplicationHelper.toastShort(SelectDiskFileActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        switch (keyCode) {
            // The back key moves up one folder instead of closing the activity, and only closes it
            // at the root.
            case KeyEvent.KEYCODE_BACK:
                goBack();
                flag = true;
                break;
            default:
                flag = super.onKeyDown(keyCode, event);
                break;
        }
        return flag;
    }

    /*
    返回上级目录.
     */
    private void goBack() {
        // Multi-select mode is left first, so going back always clears any selection.
        onCancelClick(null);
        // At the root the activity finishes without calling setResult, so the caller receives
        // RESULT_CANCELED.
        if( folderHis.size() == 0 ){
            finish();
        }else{
            // Pops the current folder and reloads its parent: a history of [12, 35] becomes [12]
            // and folder 12 is listed.
            folderHis.remove(folderHis.size() -1 );
            loadData(null,true);
        }
    }
}
