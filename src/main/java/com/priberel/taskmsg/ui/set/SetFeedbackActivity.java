/*
 * Collects feedback text and contact details, validates them, and sends them to the server on a
 * background thread. Mobile and email are prefilled from the current user. On success they are
 * written back to the local user row and to the cached user before the screen closes. The save
 * button stays disabled during the request and is turned back on at every failure path. Every UI
 * change made from the worker thread is posted through the handler created in onCreate.
 */
package com.priberel.taskmsg.ui.set;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Local_userDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.HashMap;

public class SetFeedbackActivity extends BaseActivity {

	private Button btn_save;
	/**
	 * Created in onCreate on the main thread, so runnables posted from the worker thread run on
	 * the UI thread.
	 */
	private Handler handler;
	/**
	 * Assigned inside a posted runnable rather than directly. The dismiss calls are posted to the
	 * same handler later, so in queue order they run after it.
	 */
	private ProgressDialog pd;
	
	EditText editContent;//内容
	EditText editMobile;//手机号
	EditText editEmail;//邮箱
	/**
	 * The QQ field is neither prefilled nor validated, and is sent as typed, possibly empty.
	 */
	EditText editQq;//QQ
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_feedback);

		btn_save = (Button)this.findViewById(R.id.btn_save);

		TextView txt_title = (TextView)this.findViewById(R.id.txt_title);
		txt_title.setText("意见反馈");
		
		editContent = (EditText)findViewById(R.id.edit_content);
		editMobile = (EditText)findViewById(R.id.edit_mobile);
		editQq = (EditText)findViewById(R.id.edit_qq);
		// Mobile and email come from the cached current user, so a user with both on file only
		// needs to type the content.
		editMobile.setText(app.getCurrentUser(false).getMobile());
		editEmail = (EditText)findViewById(R.id.edit_email);
		editEmail.setText(app.getCurrentUser(false).getEmail());
		
		editMobile.requestFocus();
		handler = new Handler();
	}
	private void goBack()
	{
		SetFeedbackActivity.this.finish();
	}
	
	/**
	 * 标题栏按钮点击
	 * @param v
	 */
	public void onToolButtonClick(View v)
	{
		if(v.getId() == R.id.btn_back)
			goBack();
		else if(v.getId() == R.id.btn_ok)
			onSave();
	}
	/**
	 * 保存按钮点击
	 * @param v
	 */
	public void onSaveClick(View v)
	{
		onSave();
	}

	/**
	 * 保存操作
	 */
	private void onSave()
	{
		final String content = editContent.getText().toString();
		final String mobile = editMobile.getText().toString();
		final String email = editEmail.getText().toString();
		final String qq = editQq.getText().toString();
		// Checks stop at the first failure, in this order: content, mobile presence, mobile
		// format, email presence, email format. A missing value marks its field with an error,
		// while a bad format only shows a toast.
		if (TextUtils.isEmpty(content)) {
			editContent.setError("请输入反馈内容");
			editContent.requestFocus();	
		}else if(TextUtils.isEmpty(mobile)){
			editMobile.setError("请输入手机号码");
			editMobile.requestFocus();	
		}else if(!Utility.isCheck("mobile", mobile)){
			ApplicationHelper.toastShort(this, "请输入正确的手机号码");
		}else if(TextUtils.isEmpty(email)){
			editEmail.setError("请输入邮箱账号");
			editEmail.requestFocus();	
		}else if(!Utility.isCheck("email", email)){
			ApplicationHelper.toastShort(this, "请输入正确的邮箱账号");
		} else {
			// Blocks a second submit while this one runs.
			btn_save.setEnabled(false);
			handler.post(new Runnable() {
				@Override
				public void run() {
					pd = UIHelper.showLoadingDialog(SetFeedbackActivity.this,
							"正在保存,请稍候...");
				}
			});

			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> argsMap = new HashMap<String, Object>();
					argsMap.put("content", content);
					argsMap.put("phone", mobile);
					argsMap.put("email", email);
					argsMap.put("qq", qq);
					try{
						HashMap<String, Object> resMap = ServerHelper.RequestService(
								"minva", "suggest/addInfo", argsMap, app);
						
						// Any code other than the string "0" is a failure. For example, code 1
						// with message "x" alerts "x", while a missing or empty message alerts the
						// default text.
						if (!resMap.get("code").toString().equals("0")) {
							//请求失败
							String message = "反馈失败";
							if (resMap.containsKey("message")
									&& !resMap.get("message").toString().equals(""))
							{
								message = resMap.get("message").toString();
							}
							final String finalMessage = message;
							handler.post(new Runnable() {
								@Override
								public void run() {
									btn_save.setEnabled(true);
									UIHelper.dismissLoadingDialog(pd, SetFeedbackActivity.this);
									ApplicationHelper.Alert(SetFeedbackActivity.this,
											finalMessage);
								}
							});
						} else {
							//请求成功
							Local_user currentUser = app
									.getCurrentUser(false);
							// A failed local write is only logged. The cached user below is still
							// updated and success is still shown.
							try {
								// 修改数据库
								Local_userDao localOrgDao = DBHelper.getSession(
										SetFeedbackActivity.this, true).getLocal_userDao();
								Local_user neworg = localOrgDao.load(currentUser.getId());
								neworg.setMobile(mobile);
								neworg.setEmail(email);
								localOrgDao.update(neworg);

							} catch (Exception ex) {
								Utility.DebugError(ex);
							}
							// Keeps the object returned by getCurrentUser in step with the row
							// written above.
							currentUser.setMobile(mobile);
							currentUser.setEmail(email);
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd, SetFeedbackActivity.this);
									Toast.makeText(SetFeedbackActivity.this, "反馈成功",
											Toast.LENGTH_SHORT).show();
									SetFeedbackActivity.this.finish();
								}
							});
						}
					}catch (Exception e) {
						// Request or reply errors end here with no message to the user. Only the
						// button is re-enabled and the dialog dismissed.
						e.printStackTrace();
						handler.post(new Runnable() {
							@Override
							public void run() {
								btn_save.setEnabled(true);
								UIHelper.dismissLoadingDialog(pd, SetFeedbackActivity.this);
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
