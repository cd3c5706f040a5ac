/*
 * Shows the current user's tasks, switching between received and sent tasks with two toggle
 * buttons and filtering by a status code chosen from a top-right menu. On creation it clears the
 * task notification, marks the user's task messages as viewed, triggers the message view and badge
 * refresh, then picks the starting tab from the intent and loads. Each load sends a server request
 * on a background thread and posts the results and the dialog dismissal back through a Handler to
 * the UI thread, where the shared elements list behind the adapter is replaced. The status field
 * is shared between the menu handlers and loadData, so each menu choice sets it before reloading,
 * while tab switches and onRestart reload with the current filter.
 */
package com.priberel.taskmsg.ui.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.AppBadgeHelper;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务列表
 */
public class TaskListActivity extends BaseActivity {
    /**
     * Exactly one of the two toggles is left checked after any tab click, and loadData reads
     * tb_send to choose between "send" and "receive".
     */
    private ToggleButton tb_receive;
    private ToggleButton tb_send;
    private Handler handler;
    private ListView listView;
    private TaskListAdapter taskListAdapter;
    /**
     * The same list instance is handed to TaskListAdapter, and it is only cleared and refilled
     * inside runnables posted to the UI-thread handler.
     */
    private List<TaskElement> elements;
    /**
     * Status filter sent to the server: empty means all tasks, otherwise one of the menu codes
     * "cs", "cl", "wc" or "qx"; it can be preset by the "status" intent extra.
     */
    private String status = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);

        tb_receive = (ToggleButton)findViewById(R.id.tb_receive);
        tb_send = (ToggleButton)findViewById(R.id.tb_send);
        // Created on the main thread in onCreate, so runnables posted from the worker threads in
        // loadData run on the UI thread.
        handler = new Handler();

        //清除提醒通知
        MessageHelper.cancelNotification(this, MessageHelper.NotificationTag_APPBASE + "task", app.appMap.get("task").getId());
        //清除未读消息
        String whereStr = " user_id=" + app.getCurrentUser(false).getUser_id() + " and app_code='task'";
        // Marks all of the current user's task-app messages as viewed before the broadcast and
        // badge refresh below run.
        DBHelper.executeSql(this, "update msg set view_status = 1 where " + whereStr, null);
        //更新直接消息通道
        MessageHelper.saveMsgGroup("app_msg", "task", null, null, null, null, app);
        //通知更新消息界面
        BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.chatMsgView", "");
        //更新角标
        AppBadgeHelper.updateBadgeNumber(this);

        String title = "任务安排";
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);

        //绑定数据
        elements = new ArrayList<>();
        listView = (ListView) this.findViewById(R.id.lv_task);
        taskListAdapter = new TaskListAdapter(this, elements);
        listView.setAdapter(taskListAdapter);

        //未指定send时默认显示接收列表
        Intent intent = getIntent();
        String queryType = intent.getStringExtra("type");
        // The extra only replaces the default empty filter when present, so the list can open
        // already filtered.
        if(intent.hasExtra("status")){
            status = intent.getStringExtra("status");
        }
        // Any type other than "send", including a missing extra, opens the received list; the
        // checked state must be set before loadData, which reads it.
        if(!TextUtils.isEmpty(queryType) && queryType.equals("send")){
            tb_send.setChecked(true);
        } else {
            tb_receive.setChecked(true);
        }

        //查询数据
        loadData();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes elements directly, which matches the rows because the adapter
                // is backed by this same list; the task id is passed as a string extra.
                CommonUtils.launchActivity(TaskListActivity.this, TaskDetailActivity.class, "taskId", elements.get(i).getId().toString());
            }
        });

        //右上角菜单
        List<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
        // Each menu entry is a map with "text", an "onClick" listener and optionally "img", the
        // keys createMoreMenu reads; the brace block after each map only groups its setup.
        Map<String, Object> mapQb = new HashMap<String, Object>();{
            mapQb.put("text", "全　部");
            mapQb.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the filter, then reloads; the worker thread reads status when it
                    // builds the request.
                    status = "";
                    loadData();
                }
            });
            moreMenuList.add(mapQb);
        }
        Map<String, Object> mapCs = new HashMap<String, Object>();{
            mapCs.put("text", "已超时");
            mapCs.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    status = "cs";
                    loadData();
                }
            });
            moreMenuList.add(mapCs);
        }
        Map<String, Object> mapCl = new HashMap<String, Object>();{
            mapCl.put("text", "处理中");
            mapCl.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    status = "cl";
                    loadData();
                }
            });
            moreMenuList.add(mapCl);
        }
        Map<String, Object> mapWc = new HashMap<String, Object>();{
            mapWc.put("text", "已完成");
            mapWc.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    status = "wc";
                    loadData();
                }
            });
            moreMenuList.add(mapWc);
        }
        Map<String, Object> mapQx = new HashMap<String, Object>();{
            mapQx.put("text", "已取消");
            mapQx.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    status = "qx";
                    loadData();
                }
            });
            moreMenuList.add(mapQx);
        }
        Map<String, Object> mapNew = new HashMap<String, Object>();{
            // The only entry with an icon; the popup list shows it through the "img" key.
            mapNew.put("img", R.drawable.icon_add);
            mapNew.put("text", "安排任务");
            mapNew.put("onClick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.launchActivity(TaskListActivity.this, AddTaskActivity.class);
                }
            });
            moreMenuList.add(mapNew);
        }
        // Six entries are passed, so createMoreMenu takes the popup branch rather than turning the
        // button into a single action.
        createMoreMenu(moreMenuList);
    }

    //查询数据
    private void loadData() {
        // Shown on the UI thread and dismissed only in the posted finally block, so it closes on
        // success, on an error code and on an exception.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);

        // Read on the UI thread when loadData is called, so the request uses the tab selected at
        // that moment.
        final String listType = tb_send.isChecked() ? "send" : "receive";
        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    //请求任务列表
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("type", listType);
                    reqMap.put("status", status);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("task", "getListByType", reqMap, app);
                    // Code "0" means success; any other code sets an error, and a missing response
                    // or code throws and is handled by the catch.
                    if (resMap.get("code").toString().equals("0")) {
                        if(resMap.containsKey("notFinishCount")){
                        }
                        // The data arrives as an Object array; it is serialized to JSON and parsed
                        // back with a TypeToken to get typed TaskElement objects.
                        Object[] dataMap = (Object[]) resMap.get("data");

                        Gson gson = Utility.CreateGson();
                        String dataStr = Utility.CreateGson().toJson(dataMap);
                        final List<TaskElement> newElements = new ArrayList<>();

                        ArrayList<TaskElement> dataList = gson.fromJson(dataStr, new TypeToken<ArrayList<TaskElement>>() {
                        }.getType());
                        //跳过没有执行人的任务
                        for(TaskElement el : dataList){
                            if(!TextUtils.isEmpty(el.getReceivers_id())){
                                newElements.add(el);
                            }
                        }

                        //交给UI线程处理
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                elements.clear();
                                elements.addAll(newElements);
                                taskListAdapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        error = "加载数据失败";
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "加载数据失败";
                } finally {
                    //交给UI线程处理
                    final String finalError = error;
                    // Posted after the data runnable from the same thread, so the Handler runs the
                    // list update before the dialog is dismissed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, TaskListActivity.this);
                            if (finalError != null)
                                ApplicationHelper.toastShort(TaskListActivity.this, "加载数据失败");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Built only when the menu has two or more entries; onToolButtonClick shows it under the more
     * button.
     */
    PopupWindow popMoreMenu;
    @Override
    public void createMoreMenu(List<Map<String, Object>> moreMenuList){
        // Starts with a listener that opens the popup and stays invisible, so an empty menu list
        // leaves the button hidden.
        final Button btnMore = (Button)findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);

        if(moreMenuList.size() != 0) {
            // With a single entry the button itself shows that entry's icon or text and runs its
            // listener directly, with no popup.
            if (moreMenuList.size() == 1) {
                HashMap<String, Object> menu = (HashMap)moreMenuList.get(0);

                Integer iconId = (Integer) menu.get("img");
                if(iconId == null){
                    btnMore.setText(menu.get("text").toString());
                    btnMore.setCompoundDrawables(null, null, null, null);
                } else {
                    btnMore.setText("");
                    Drawable icon = getResources().getDrawable(iconId);
                    // setCompoundDrawables needs explicit bounds, here the drawable's minimum
                    // width and height.
                    icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
                    btnMore.setCompoundDrawables(null, null, icon, null);
                }

                View.OnClickListener onClickListener = (View.OnClickListener) menu.get("onClick");
                btnMore.setOnClickListener(onClickListener);
                btnMore.setVisibility(View.VISIBLE);
            } else {
                View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu, null);
                ListView listView = (ListView) contentView.findViewById(R.id.list_moremenu);

                // Kept on the activity; the item listener below looks up entries in this same list
                // by position.
                this.moreMenuList = moreMenuList;
                // SimpleAdapter binds each map's "img" value to the row image view and its "text"
                // value to the row text view.
                SimpleAdapter adp = new SimpleAdapter(this,
                        moreMenuList,
                        R.layout.listview_moremenu,
                        new String[]{"img", "text"},
                        new int[]{R.id.img_mormenu, R.id.txt_mormenu});
                listView.setAdapter(adp);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Runs the chosen entry's handler first, then dismisses the popup unless
                        // the activity is finishing.
                        View.OnClickListener onClickListener = (View.OnClickListener) moreMenuList.get(position).get("onClick");
                        onClickListener.onClick(view);
                        if (TaskListActivity.this == null || TaskListActivity.this.isFinishing()) return;
                        popMoreMenu.dismiss();
                    }
                });

                // Focusable and outside-touchable with a background drawable, so a touch outside
                // the popup dismisses it.
                this.popMoreMenu = new PopupWindow(contentView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                this.popMoreMenu.setFocusable(true);
                this.popMoreMenu.setOutsideTouchable(true);
                this.popMoreMenu.setBackgroundDrawable(new BitmapDrawable());

                btnMore.setVisibility(View.VISIBLE);
            }
        }
    }
    List<Map<String, Object>> moreMenuList;

    /**
     * isChanged is true only when switching from the send tab; tapping the already active tab
     * keeps it checked without reloading.
     */
    public void onReceiveButtonClick(View view) {
        boolean isChanged = tb_send.isChecked();
        this.tb_receive.setChecked(true);
        this.tb_send.setChecked(false);
        if(isChanged) loadData();
    }

    public void onSendButtonClick(View view) {
        // Mirror of onReceiveButtonClick: reloads only when switching away from the receive tab.
        boolean isChanged = tb_receive.isChecked();
        this.tb_receive.setChecked(false);
        this.tb_send.setChecked(true);
        if(isChanged) loadData();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads when the activity comes back to the foreground, such as after adding a task or
        // closing a task's details.
        loadData();
    }

    private void goBack() {
        finish();
    }

    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        } else if(view.getId() == R.id.btn_more){
            // The popup exists here because onCreate passes six menu entries, which takes the
            // popup branch.
            this.popMoreMenu.showAsDropDown(view, 0, 0);
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }
}
