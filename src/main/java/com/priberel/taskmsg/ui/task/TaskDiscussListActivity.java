/*
 * Shows the feedback entries of one task, whose id comes from the "taskId" intent extra. onCreate
 * binds an adapter to an empty list and calls loadData, which runs "task"/"getDiscussList" on a
 * worker thread, turns the returned array into TaskDiscussElement objects and posts the list
 * update back to the UI thread. The back button and the back key both finish the activity.
 */
package com.priberel.taskmsg.ui.task;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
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

public class TaskDiscussListActivity extends  BaseActivity{
	private String taskId;
	private String fileCode;
	/**
	 * The adapter holds this same list instance, so it is cleared and refilled in place rather
	 * than replaced; a new list would leave the adapter showing stale rows.
	 */
	private List<TaskDiscussElement> elements;
	private DiscussListAdapter discussListAdapter;

	private ListView listView;
	private ProgressDialog downloadDialog;

	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_listdiscuss);
		handler=new Handler();
		// If the extra is missing, taskId is null and goes into the request map as null.
		this.taskId= getIntent().getStringExtra("taskId");
		String title ="反馈列表";
		TextView titleTxt=(TextView)findViewById(R.id.txt_title);
		titleTxt.setText(title);
		elements=new ArrayList<TaskDiscussElement>();
		listView=(ListView)findViewById(R.id.lv_discuss);
		discussListAdapter=new DiscussListAdapter(this,elements);
		listView.setAdapter(discussListAdapter);
		loadData();
	}
	private void loadData(){
		final ProgressDialog pd=UIHelper.showLoadingDialog(this);
		new Thread(new Runnable(){
			@Override
			public void run() {
				String error=null;
				try{
					HashMap<String,Object> reqMap= ServerHelper.createArgsMap(app,true);
					reqMap.put("taskId",taskId);
					HashMap<String, Object> resMap= ServerHelper.RequestService("task","getDiscussList",reqMap,app);
					// Only code "0" counts as success. A response without "code" throws
					// NullPointerException, which the catch below treats as a load failure.
					if(resMap.get("code").toString().equals("0")){
						Object[] dataMap=(Object[])resMap.get("discussList");
						Gson gson= Utility.CreateGson();
						// The untyped array is written back to JSON and read again with a
						// TypeToken, so that Gson builds a typed ArrayList<TaskDiscussElement>.
						String dataStr=Utility.CreateGson().toJson(dataMap);
						final ArrayList<TaskDiscussElement> loaded=(ArrayList<TaskDiscussElement>) gson.fromJson(dataStr, new TypeToken<ArrayList<TaskDiscussElement>>(){}.getType());
						// The adapter's list is changed only on the UI thread, so the update is
						// posted to the ListView and not done on this worker.
						listView.post(new Runnable(){
							@Override
							public void run() {
								elements.clear();
								elements.addAll(loaded);
								discussListAdapter.notifyDataSetChanged();
							}
						});
					}else{
						error="加载数据失败";
					}
				}catch(Exception ex){
					Utility.DebugError(ex);
					error="加载数据失败";
				}finally {
					// The finally block always posts, even on success, so the dialog is always
					// dismissed. The toast appears only when error was set, and it always shows
					// the same fixed text.
					final String finalError = error;
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, TaskDiscussListActivity.this);
							if (finalError != null) {
								ApplicationHelper.toastShort(TaskDiscussListActivity.this, "加载数据失败");
							}
						}
					});
				}
			}
		}).start();
	}

	private void goBack(){
		finish();
	}
	public void onToolButtonClick(View v){
		if(v.getId()== R.id.btn_back){
			goBack();
		}
	}
	@Override
	public void onBackKey() {
		goBack();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
