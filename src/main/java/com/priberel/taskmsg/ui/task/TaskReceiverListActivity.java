/*
 * Lists the receivers of one task, identified by the "taskId" extra, fetched from the server on a
 * background thread and posted to the UI thread into the list the adapter shows. When the current
 * user is the task's sender, given by the "senderId" extra, tapping a receiver whose status is
 * below 4 opens ConfirmTaskActivity for that receiver; other users get no click handler. The list
 * reloads on restart, so changes made on the confirm screen appear on return.
 */
package com.priberel.taskmsg.ui.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 任务执行人列表
 */
public class TaskReceiverListActivity extends BaseActivity {
    private Handler handler;

    /**
     * Both come from the intent; taskId is sent in each request and passed on to the confirm
     * screen.
     */
    private String taskId;
    private String senderId;

    private ListView listView;
    private TaskReceiverListAdapter receiverListAdapter;
    /**
     * Shared with the adapter and only cleared and refilled in runnables posted to the UI thread.
     */
    private List<TaskReceiverElement> elements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_listreceiver);

        Intent intent = this.getIntent();
        taskId = intent.getStringExtra("taskId");
        senderId = intent.getStringExtra("senderId"); //发起人

        // Created on the main thread, so work posted from the loader thread runs on the UI thread.
        handler = new Handler();

        String title = "执行人列表";
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);

        //绑定数据
        elements = new ArrayList<>();
        listView = (ListView) this.findViewById(R.id.lv_receiver);
        receiverListAdapter = new TaskReceiverListAdapter(this, elements);
        listView.setAdapter(receiverListAdapter);

        //查询数据
        loadData();

        // Ids are compared as strings; only the sender gets an item click listener.
        if(senderId.equals(app.getCurrentUser(false).getUser_id().toString())) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Only receivers with a status below 4 open the confirm screen, e.g. status 4
                    // or higher does nothing on tap.
                    if(elements.get(i).getStatus() < 4) {
                        Intent intent = new Intent(TaskReceiverListActivity.this, ConfirmTaskActivity.class);
                        intent.putExtra("taskId", taskId);
                        // The receiver id goes as a string extra, with the task id, so
                        // ConfirmTaskActivity knows which receiver to act on.
                        intent.putExtra("receiverId", elements.get(i).getReceiver_id().toString());
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private void loadData() {
        // Shown before the worker starts and dismissed only in the posted finally block, so it
        // closes whether the request succeeds or fails.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                String error = null;
                try {
                    //请求执行人列表
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
                    reqMap.put("taskId", taskId);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("task", "getReceivers", reqMap, app);
                    // Code "0" means success; any other code or a thrown exception leads to the
                    // failure toast.
                    if (resMap.get("code").toString().equals("0")) {
                        Object[] dataMap = (Object[]) resMap.get("data");

                        Gson gson = Utility.CreateGson();
                        // The Object array is serialized to JSON and parsed back with a TypeToken
                        // into typed TaskReceiverElement objects.
                        String dataStr = Utility.CreateGson().toJson(dataMap);
                        final ArrayList<TaskReceiverElement> loaded = gson.fromJson(dataStr, new TypeToken<ArrayList<TaskReceiverElement>>() {}.getType());

                        //交给UI线程处理
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                elements.clear();
                                elements.addAll(loaded);
                                receiverListAdapter.notifyDataSetChanged();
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
                    // Posted after the data runnable, so the list is updated before the dialog
                    // closes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, TaskReceiverListActivity.this);
                            if (finalError != null)
                                ApplicationHelper.toastShort(TaskReceiverListActivity.this, "加载数据失败");
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads on return, so receiver status changes made on the confirm screen are shown.
        loadData();
    }

    private void goBack() {
        finish();
    }

    public void onToolButtonClick(View view) {
        if (view.getId() == R.id.btn_back) {
            goBack();
        }
    }

    @Override
    public void onBackKey() {
        goBack();
    }
}
