/*
 * Shows a form where the user picks a confirm or cancel status for a task and, for confirm, a
 * finish time, then sends the choice to the server on a worker thread. onCreate reads taskId and
 * the optional receiverId from the intent and wires the radio group to show or hide the
 * finish-time row. The toolbar OK button and onSaveClick both lead to onSave, which validates the
 * choice, builds the request and posts every outcome back to the main thread through the Handler
 * made in onCreate. On success it broadcasts an unread-count change of -1 for the task app and
 * closes.
 */
package com.priberel.taskmsg.ui.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.common.DateTimePickDialogUtil;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ConfirmTaskActivity extends BaseActivity {

	String taskId,receiverId;
	RadioGroup rg_status;
	LinearLayout ll_finishTime;
	TextView tv_finishTime;
	
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_confirm);
		Intent intent=getIntent();
		taskId=intent.getStringExtra("taskId");
		if(intent.hasExtra("receiverId")){
			receiverId=intent.getStringExtra("receiverId");
		}
		
		handler=new Handler();
		
		((TextView)findViewById(R.id.txt_title)).setText("确认任务");
		((Button)findViewById(R.id.btn_ok)).setText("确定");
		rg_status=(RadioGroup)findViewById(R.id.rg_status);
		tv_finishTime=(TextView)findViewById(R.id.tv_finishTime);
		// The finish time defaults to now in "yyyy-MM-dd HH:mm", so the empty check in onSave
		// passes unless the field is cleared.
		tv_finishTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		ll_finishTime=(LinearLayout)findViewById(R.id.ll_finishTime);
		rg_status.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				RadioButton rb=(RadioButton)findViewById(checkedId);
				// Only the button tagged "1" shows the finish-time row; every button in the group
				// needs a tag, or toString() is called on null.
				if(rb.getTag().toString().equals("1")){
					ll_finishTime.setVisibility(View.VISIBLE);
				}else{
					ll_finishTime.setVisibility(View.GONE);
				}
				
			}
		});
	}

	private void goBack() {
        finish();
    }
    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            goBack();
        }
        else if (v.getId() == R.id.btn_ok) {
            onSave();
        }
    }
    
	public void onSaveClick(View v)
	{
		onSave();
	}
	
	private void onSave() {
		Integer status;
		// Status codes are 1 for rb_ok and 2 for rb_cancel; with nothing checked, status stays
		// null and a toast asks for a choice.
		if (rg_status.getCheckedRadioButtonId() == R.id.rb_ok){
			status=1;
		}
		else if (rg_status.getCheckedRadioButtonId() == R.id.rb_cancel){
			status=2;
		}
		else{
			status=null;
		}
		// A receiverId shifts the code by 3, so confirm is sent as 4 and cancel as 5. The same
		// receiverId also switches the service method to confirmReceiver.
		if(status!=null&&!TextUtils.isEmpty(receiverId))
		{
			status+=3;
		}
		if(status==null){
			ApplicationHelper.toastShort(this, "请任务选择状态");
		}else if(rg_status.getCheckedRadioButtonId() == R.id.rb_ok&&TextUtils.isEmpty(tv_finishTime.getText().toString())){
			    tv_finishTime.setError("请选择完成时间");
			    tv_finishTime.requestFocus();
		}else{
			final ProgressDialog pd = UIHelper.showLoadingDialog(this,"正在保存，请稍候...");
			// The Runnable can only capture effectively final locals, and status was reassigned
			// above, so a final copy is taken.
			final Integer finalStatus=status;
			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> reqMap=ServerHelper.createArgsMap(app,true);
					reqMap.put("taskId", taskId);
					reqMap.put("status", finalStatus);
					if(!TextUtils.isEmpty(receiverId)){
						reqMap.put("receiverId", receiverId);
					}
					// The finish time is sent for either status. It is read from the TextView on
					// the worker thread.
					reqMap.put("finishTime", tv_finishTime.getText().toString());
					
					try {
						HashMap<String, Object> resMap=ServerHelper.RequestService("task", (TextUtils.isEmpty(receiverId)?"confirm":"confirmReceiver"), reqMap, app);
						// Code "0" means success. Any other code shows the server's non-empty
						// message, or the fallback text.
						if(!resMap.get("code").toString().equals("0")){
							final String message;
							if(resMap.containsKey("message")&&!resMap.get("message").toString().equals("")){
								message=resMap.get("message").toString();
							}else{
								message="保存失败";
							}
							// Dialog and alert calls must run on the main thread, so they go
							// through the handler created in onCreate.
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd, ConfirmTaskActivity.this);
									ApplicationHelper.Alert(ConfirmTaskActivity.this,message);
								}
							});
						}else{
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd, ConfirmTaskActivity.this);
									// The broadcast tells listeners that the task app's unread
									// count dropped by one ("-1") before the screen closes.
									BroadcastHelper.getInstance().sendNativeBroadcast(
											ConfirmTaskActivity.this,
											"com.taskmsg.appUnreadCountChange",
											new String[] {"appCode","number"},
											new String[] {"task","-1"});
									finish();
								}
							});
						}
					} catch (final Exception e) {
						// Any failure in the request or in reading the response is logged and
						// shown with the exception message.
						Utility.DebugError(e);
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, ConfirmTaskActivity.this);
								ApplicationHelper.Alert(ConfirmTaskActivity.this,"保存时出错："+e.getMessage());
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

	public void onLineFinishTimeClick(View v)
	{
		// The picker starts from the field's current text and writes the chosen value back into
		// tv_finishTime.
		DateTimePickDialogUtil dateTimePicKDialog=new DateTimePickDialogUtil(ConfirmTaskActivity.this,tv_finishTime.getText().toString());
		dateTimePicKDialog.dateTimePicKDialog(tv_finishTime);
	}
}
