/*
 * Shows and edits the list of users, departments, roles or groups that a net-disk file or folder
 * is shared with, identified by the "id" and "type" extras of the starting intent. onCreate wires
 * list clicks and pull-to-refresh, then getAuthService loads the first page of share entries into
 * elements, which backs the adapter. The single tool button runs in one of two modes chosen by its
 * label: "设置" starts selectShareObj, then a picker activity, onActivityResult and setShareService;
 * "删除" sends the checked entries to deleteAuth. Every server call runs on a new thread and posts
 * its UI work through handler, so elements, dels, pd, toPage and pageCount are only changed inside
 * those posted runnables or in listeners.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.contact.ListGroupActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 共享范围设置
 */
public class ShareAuthActivity extends BaseActivity {

    private Button btn_back;
    private Button btn_ok;
    private TextView titleView;
    private TextView txt_title;
    private Button bt_text;
    private ListView listview;
    private TextView notice;
    private SuperSwipeRefreshLayout swipe_refresh;
    private ProgressDialog pd;
    private Handler handler;
    /**
     * Taken from the "id" extra; it is 0 when the extra is missing, and is sent as folderId or
     * fileId in every request.
     */
    private int shareId;   //共享item的id
    /**
     * Any value other than "folder" is treated as a file, both when loading and when setting or
     * deleting share entries.
     */
    private String curType;  //共享item的type，file/folder
    /**
     * Written when the user picks a row in the selector dialog and read later by setShareService
     * to decide each owner's ownerType.
     */
    private String shareObj; //共享设置的对象：部门/人员/群组
    /**
     * Optional end time for the share; it is sent as endTime only when non-empty.
     */
    private String shareTime;
    /**
     * The adapter holds this same list instance, so changes made here appear after
     * notifyDataSetChanged.
     */
    private List<NetDiskShareInfo> elements;
    private ShareAuthAdapter adapter;
    /**
     * Holds the entries checked at the last delete click; after a successful deletion they are
     * removed from elements without reloading from the server.
     */
    private List<NetDiskShareInfo> dels;

    /**
     * Page paging state: toPage counts the pages already loaded, and requests ask for page
     * toPage+1; pageCount is the total reported by the server.
     */
    private int pageSize = 20;
    private int toPage = 0;
    private int pageCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_auth_activity);

        btn_back = (Button) findViewById(R.id.btn_back);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        txt_title = (TextView) findViewById(R.id.txt_title);
        notice = (TextView) findViewById(R.id.notice);
        listview = (ListView) findViewById(R.id.listview);
        swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe);
        btn_back.setText("返回");
        btn_ok.setText("设置");
        txt_title.setText("共享设置");
        // Registers the refresh, load-more and scroll listeners and builds the header and footer
        // views; it needs swipe_refresh and listview, which are looked up above.
        onSwipeRefresh();

        elements = new ArrayList<>();
        dels = new ArrayList<>();
        handler = new Handler();

        Intent intent = getIntent();
        shareId = intent.getIntExtra("id", 0);
        curType = intent.getStringExtra("type");
        // Created before the first load so that the posted success runnable of getAuthService has
        // an adapter to notify.
        adapter = new ShareAuthAdapter(this, elements);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NetDiskShareInfo element = elements.get(position);
                // A plain tap only toggles the check mark while the adapter is in delete mode;
                // otherwise it does nothing.
                if(adapter.getDel()){
                    element.setChecked(!element.isChecked());
                    adapter.notifyDataSetChanged();
                }
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long press checks or unchecks the item, switches the adapter into delete mode
                // and relabels the tool button, which moves onToolButtonClick to its delete
                // branch.
                NetDiskShareInfo element = elements.get(position);
                element.setChecked(!element.isChecked());
                adapter.setDel(true);
                adapter.notifyDataSetChanged();
                btn_ok.setText("删除");
                // Returning true consumes the long press, so the item click listener does not also
                // toggle the same item back.
                return true;
            }
        });

        getAuthService(true);
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            // RESULT_OK is returned only when no share entries remain; otherwise the activity
            // finishes with the default result.
            if(elements.size()==0) {
                setResult(RESULT_OK);
            }
            finish();
        }else{
            //判断是什么按钮
            if(btn_ok.getText().toString().equals("设置")){
                selectShareObj();
            }else{   //删除授权
                // Builds a comma-separated id list, e.g. checked entries with ids 5 and 9 give
                // "5,9". dels is cleared first so that entries from an earlier attempt are not
                // removed again.
                String ids = "";
                dels.clear();
                for (NetDiskShareInfo ele : elements) {
                    if(ele.isChecked()){
                        if(!ids.equals(""))
                            ids += ",";
                        ids += ele.getId();
                        dels.add(ele);
                    }
                }
                // With nothing checked no request is sent, and a toast asks the user to choose
                // members.
                if (!TextUtils.isEmpty(ids)) {
                    deleteAuth(ids);
                }else{
                    Toast.makeText(this,"请选择待删除共享的成员",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    //设置共享选择对象--------------------------------------------------------------
    private void selectShareObj(){
        // Reset so that an end time entered for an earlier share is not reused; the dialog's
        // onText callback fills it in.
        shareTime = "";
        final String[] items = {"选择人员","选择部门", "选择群组"};
        DialogHelper dialog = new DialogHelper(this);
        dialog.setDialogTitle("共享截止时间");
        // The chosen row sets shareObj and starts a picker with request code 1002, 1003 or 1004,
        // which onActivityResult uses to route the result.
        dialog.showDialogList(items, new DialogHelper.OnDialogTitleListener() {
            @Override
            public void onText(String mes) {
                shareTime = mes;
            }

            @Override
            public void onClick(int position, AlertDialog dialog) {
                dialog.dismiss();
                if (items[position].equals("选择人员")) {
                    shareObj = "人员";
                    ApplicationHelper.openUserSelector(ShareAuthActivity.this, "选择人员", null, null, false, false, true, false, 1002);
                } else if (items[position].equals("选择部门")) {
                    shareObj = "部门";
                    ApplicationHelper.openDepSelector(ShareAuthActivity.this, "选择部门", null, true, true, false, 1003);
                } else if (items[position].equals("选择群组")) {
                    shareObj = "群组";
                    Intent intent = new Intent(ShareAuthActivity.this, ListGroupActivity.class);
                    intent.putExtra("selectMode", true);
                    intent.putExtra("isShowDep", false);
                    startActivityForResult(intent, 1004);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers return no result code of RESULT_OK, so nothing is shared.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1002) { //选择了人员
                // The picker's "args" string is split on commas in setShareService, so several
                // selected users become several owners.
                String result = data.getStringExtra("args");
                if (!TextUtils.isEmpty(result)) {
                    Utility.DebugMsg(result);
                    setShareService(result,null);
                }
            }else if(requestCode == 1003){  //选择了部门
                String result = data.getStringExtra("args");
                if (!TextUtils.isEmpty(result)) {
                    Utility.DebugMsg(result);
                    setShareService(result,null);
                }
            }else if(requestCode == 1004){  //选择了角色或群组
                // For groups the id and the groupType extra are both passed, because groupType
                // decides between role and temporary group.
                String groupId = data.getStringExtra("groupId");
                String groupType = data.getStringExtra("groupType");
                if (!TextUtils.isEmpty(groupId)) {
                    Utility.DebugMsg(groupId+"\n"+groupType);
                    setShareService(groupId,groupType);
                }
            }
        }
    }

    //设置指定项的共享
    private void setShareService(final String res,final String type){
        // Turns the comma-separated ids into owner maps, e.g. res "12,34" with shareObj "部门" gives
        // two maps, each with ownerId "12" or "34" as a string and ownerType "dep".
        final ArrayList<HashMap<String,Object>> lists = new ArrayList<HashMap<String,Object>>();
        String[] ids = res.split(",");
        if(shareObj.equals("人员")){  //选择的人员
            for(String id:ids){
                HashMap<String,Object> map = new HashMap<>();
                map.put("ownerId",id);
                map.put("ownerType","user");
                lists.add(map);
            }
        }else if(shareObj.equals("部门")){  //选择的部门
            for(String id:ids){
                HashMap<String,Object> map = new HashMap<>();
                map.put("ownerId",id);
                map.put("ownerType","dep");
                lists.add(map);
            }
        }else if(shareObj.equals("群组")){   //选择的群组
            for(String id:ids){
                HashMap<String,Object> map = new HashMap<>();
                map.put("ownerId",id);
                //ownerType : 角色:"role"  群组:"temp_group"
                if(type.equals("role"))  //角色
                    map.put("ownerType","role");
                else
                    map.put("ownerType","temp_group");
                // Every id gets the same ownerType, taken from the single type passed in.
                lists.add(map);
            }
        }

        //提交保存共享设置
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Request map: the target id, the optional endTime, isNew, download and read
                    // set to 1, and the owner maps as an array.
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app,true);
                    String service;
                    if(curType.equals("folder")){
                        //文件夹共享
                        service = "personal/setFolderAuth";
                        reqMap.put("folderId",shareId);
                    }else{
                        //文件共享
                        service = "personal/setFileAuth";
                        reqMap.put("fileId",shareId);
                    }
                    if(!TextUtils.isEmpty(shareTime))
                        reqMap.put("endTime",shareTime);
                    reqMap.put("isNew",true);
                    reqMap.put("down",1);
                    reqMap.put("read",1);
                    reqMap.put("owners",lists.toArray());

                    Utility.DebugMsg("服务："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
                    // Blocking network call; it runs only on this worker thread, never on the UI
                    // thread.
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service, reqMap, Utility.GetApplication(ShareAuthActivity.this));
                    // A code of "0" means success; any other code shows the server's message in an
                    // alert.
                    String code = resMap.get("code").toString();
                    if (!code.equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(ShareAuthActivity.this, resMap.get("message").toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        // On success the list is reloaded from page one with isClear true, so the
                        // new owners appear and no page is shown twice.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //从第一页重新加载
                                toPage = 0;
                                getAuthService(true);
                            }
                        });
                    }
                }catch (final Exception e){
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ShareAuthActivity.this,"共享失败："+e.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    //删除授权
    private void deleteAuth(final String ids){
        // The dialog is shown through handler, and the later dismiss calls are posted to the same
        // handler, so they always run after pd has been assigned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pd = UIHelper.showLoadingDialog(ShareAuthActivity.this);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app,true);
                    String serviceName;
                    if(curType.equals("folder")){
                        serviceName = "personal/deleteFolderAuth";
                        reqMap.put("folderId",shareId);
                    }else{
                        serviceName = "personal/deleteFileAuth";
                        reqMap.put("fileId",shareId);
                    }
                    // authId carries the comma-separated ids built in onToolButtonClick.
                    reqMap.put("authId",ids);

                    Utility.DebugMsg("获得信息列表服务："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap, app);
                    String code = resMap.get("code").toString();
                    if (code.equals("0")) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, ShareAuthActivity.this);
                                // Only local state is updated: the deleted entries leave the list,
                                // and the button and adapter return to setting mode. toPage and
                                // pageCount stay as they were.
                                elements.removeAll(dels);
                                btn_ok.setText("设置");
                                adapter.setDel(false);
                                adapter.notifyDataSetChanged();
                                // The notice view is shown only when the list is empty.
                                if(elements.size()>0)
                                    notice.setVisibility(View.GONE);
                                else
                                    notice.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, ShareAuthActivity.this);
                                if (resMap.containsKey("message")) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(ShareAuthActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                }catch (final Exception e){
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, ShareAuthActivity.this);
                            ApplicationHelper.toastShort(ShareAuthActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    //获取共享对象列表--------------------------------------------------------------------
    private void getAuthService(final boolean isClear) {
        //显示加载对话框
        handler.post(new Runnable() {
            // Each load leaves delete mode first, so check marks lose their meaning and the tool
            // button reads "设置" again.
            @Override
            public void run() {
                btn_ok.setText("设置");
                adapter.setDel(false);
                pd = UIHelper.showLoadingDialog(ShareAuthActivity.this);
            }
        });

        // Worker thread that asks for page toPage+1; e.g. with pageSize 20 the first call asks for
        // page 1, and a later load-more after one page asks for page 2.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app,true);
                    String serviceName;
                    if(curType.equals("folder")){
                        serviceName = "personal/folderAuthList";
                        reqMap.put("folderId",shareId);
                    }else{
                        serviceName = "personal/fileAuthList";
                        reqMap.put("fileId",shareId);
                    }
                    reqMap.put("pageSize",pageSize);
                    reqMap.put("toPage",toPage+1);

                    Utility.DebugMsg("获得信息列表服务："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
                    final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap, app);
                    String code = resMap.get("code").toString();
                    if (code.equals("0")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // toPage is raised only after a successful response, so a failed
                                // load-more asks for the same page again.
                                toPage += 1;
                                UIHelper.dismissLoadingDialog(pd, ShareAuthActivity.this);
                                // The server response holds the page data under "dataPage", with
                                // "pageCount" and a "rows" array of plain maps.
                                HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
                                pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
                                Object[] rowsMap = (Object[]) dataPage.get("rows");
                                //json序列化赋值
                                String rowsStr = Utility.CreateGson().toJson(rowsMap);
                                Gson gson = Utility.CreateGson();
                                ArrayList<NetDiskShareInfo> infos = gson.fromJson(rowsStr, new TypeToken<ArrayList<NetDiskShareInfo>>() {
                                }.getType());
                                // A refresh replaces the list; a load-more (isClear false) appends
                                // the new page after the rows already shown.
                                if (isClear) {
                                    elements.clear();
                                }
                                elements.addAll(infos);
                                adapter.notifyDataSetChanged();
                                if(elements.size()>0)
                                    notice.setVisibility(View.GONE);
                                else
                                    notice.setVisibility(View.VISIBLE);
                            }
                        });
                    } else {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                UIHelper.dismissLoadingDialog(pd, ShareAuthActivity.this);
                                if (resMap.containsKey("message")) {
                                    Utility.DebugMsg(resMap.get("message").toString());
                                    ApplicationHelper.Alert(ShareAuthActivity.this, resMap.get("message").toString());
                                }
                            }
                        });
                    }
                }catch (final Exception e){
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, ShareAuthActivity.this);
                            ApplicationHelper.toastShort(ShareAuthActivity.this, e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    //上下拉刷新组件
    private ProgressBar headerProgressBar;
    private ImageView headerImageView;
    private TextView headerTextView;
    private ProgressBar footerProgressBar;
    private ImageView footerImageView;
    private TextView footerTextView;

    public void onSwipeRefresh(){
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull restarts paging at page one and reloads the whole list.
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                toPage = 0;

                getAuthService(true);

                // getAuthService returns as soon as its thread starts, so the refresh indicator is
                // stopped at once; the loading dialog shows the actual progress.
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {
                // enable is true once the pull has gone far enough to refresh when released; the
                // arrow then turns 180 degrees.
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

                // Another page is fetched only while pages remain, e.g. pageCount 3 and toPage 3
                // sends no request.
                if(pageCount>toPage){
                    getAuthService(false);
                }

                // Stopped at once for the same reason as setRefreshing above; the new rows arrive
                // later through the posted runnable.
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                // The footer arrow turns the other way from the header arrow: 0 when release will
                // load, 180 otherwise.
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance) {

            }
        });
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Swiping stays enabled when the list is at its top, for pull-to-refresh, or while
                // more pages remain, for load-more; otherwise it is turned off.
                View firstView = absListView.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else if(pageCount>toPage) {
                    swipe_refresh.setEnabled(true);
                }else {
                    swipe_refresh.setEnabled(false);
                }
            }
        });
    }

    /**
     * Inflates the load-more footer and keeps its child views in fields for the push listener,
     * starting with the arrow shown and the progress bar hidden.
     */
    private View createFooterView() {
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

    /**
     * Inflates the pull-to-refresh header and keeps its child views in fields for the pull
     * listener, starting with the down arrow shown and the progress bar hidden.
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
}
