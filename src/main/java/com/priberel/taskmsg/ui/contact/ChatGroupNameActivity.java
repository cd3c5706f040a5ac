/*
 * Renames an existing group received as the "group" extra. onSave checks the name with the same
 * character rule used when creating groups, then sends group/update with the id and new name on a
 * background thread. On success it updates the passed Group and the current user's cached copy,
 * broadcasts a group update, inserts a notice message and returns the group to the caller with
 * RESULT_OK. The Handler created in onCreate runs dialog dismissal and error messages on the
 * thread that created it.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.im.model.Group;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.HashMap;
import java.util.regex.Pattern;

public class ChatGroupNameActivity extends BaseActivity {
	private EditText editName;
	private Group group;
	/**
	 * Created in onCreate on the UI thread, so runnables posted from the worker thread run there.
	 */
	private Handler handler;
	private Local_user localUser;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.activity_set_motto);
		// The extra is required, since getName is called on it right below.
		group = (Group) getIntent().getSerializableExtra("group");
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("修改群名称");
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText("返回");
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setText("确定");
		editName = (EditText) findViewById(R.id.edit_motto);
		// An unnamed group shows "未命名" only as a hint, so the field stays empty and saving
		// requires typing a name.
		if (!TextUtils.isEmpty(group.getName())) {
			editName.setText(group.getName());
		} else{
			editName.setHint("未命名");
		}
		editName.requestFocus();
		localUser = app.getCurrentUser(false);
		handler = new Handler();
	}
	
	/**
	 * 返回
	 */
	private void goBack(){
		finish();
	}
	
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			onSave();
		}
	}
	
	public void onSaveClick(View v) { 
		onSave();
	}
	
	/** 
	 * 保存群组名称
	 */
	private void onSave() {
		final String name = editName.getText().toString();
		if (name.trim().equals("")){
			editName.setError("请输入群名称");
			editName.requestFocus();
		}else if(!Pattern.matches("^[a-zA-Z0-9_\\u4e00-\\u9fa5]+$", name)){
			editName.setError("只能包含中文、英文字符、数字和下划线");
		}else{
			final ProgressDialog loadPd = UIHelper.showLoadingDialog(this, "正在保存，请稍候...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
					HashMap<String, Object> reqMap = new HashMap<String, Object>();
					reqMap.put("id", group.getId());
					reqMap.put("name", name);
					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "group/update", reqMap, app);
					// Only code "0" is success; a failing code without a "message" ends with no
					// alert.
					if(resMap.get("code").toString().equals("0")){
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(loadPd, ChatGroupNameActivity.this);
							}
						});
						group.setName(name);
						// The cached copy is renamed only when the groups map exists and holds
						// this group under its id as a string.
						if(localUser.getGroups()!=null&&localUser.getGroups().get(""+group.getId())!=null){
							localUser.getGroups().get(""+group.getId()).setName(name);
						}
						BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.groupUpdate", "");
						MessageHelper.setMessageStatus(1);		
						MessageHelper.insertNoticeMessage(app, "您将群名称改为"+name, group.getType(), group.getId(), name, null);
						Intent intent = new Intent();
						intent.putExtra("group", group);
						// The caller receives the renamed group in the "group" extra of the
						// result.
						setResult(RESULT_OK,intent);
						finish();
					}else if(resMap.containsKey("message")){
						final String message = resMap.get("message").toString();
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(loadPd, ChatGroupNameActivity.this);
								ApplicationHelper.Alert(ChatGroupNameActivity.this, "群命名失败：" + message);	
							}
						});
					}
					}catch(Exception ex){

						Utility.DebugError(ex);
						final String error = ex.getMessage();
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(loadPd, ChatGroupNameActivity.this);
								// The toast appears only when the exception has a non-empty
								// message; the dialog is dismissed either way.
								if(!TextUtils.isEmpty(error)){
									Toast.makeText(ChatGroupNameActivity.this, "群命名失败："+error, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}).start();
		}
	}
	
	@Override
	public void onBackKey() {
		goBack();	
	}
	
}
