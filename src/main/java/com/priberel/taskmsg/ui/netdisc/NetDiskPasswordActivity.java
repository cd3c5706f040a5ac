/*
 * Lets the user set or change the password of a network-disk folder or file passed in the
 * launching intent. onCreate reads the title and the item. The title decides whether an old
 * password is needed and which of two services is called. onSave checks the three fields on the UI
 * thread, posts a loading dialog, then sends the request on a background thread. Every outcome is
 * posted back through the shared handler, which dismisses the dialog and then either finishes with
 * RESULT_OK or shows the error.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;

import java.util.HashMap;

public class NetDiskPasswordActivity extends BaseActivity {
	/**
	 * Created on the main thread in onCreate, so runnables posted to it from the worker thread run
	 * on the UI thread.
	 */
	private Handler handler;
	
	/**
	 * The item whose password is being set; its category picks whether its id is sent as folderId
	 * or fileId.
	 */
	private NetDiskInfo info;

	private LinearLayout ll_old;
	private EditText edit_oldPass;
	private EditText edit_newPass;
	private EditText edit_rePass;

	private String title;
	/**
	 * Decides three things: whether the old password is required, whether oldPassword is sent, and
	 * which service name is used.
	 */
	private boolean isUpdate;

	/**
	 * Assigned inside a posted runnable and dismissed by whichever result runnable runs later.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netdisk_password);

		ll_old = (LinearLayout) findViewById(R.id.ll_old);
		edit_oldPass = (EditText) findViewById(R.id.edit_oldPass);
		edit_newPass = (EditText) findViewById(R.id.edit_newPass);
		edit_rePass = (EditText) findViewById(R.id.edit_rePass);

		TextView titleView=(TextView)findViewById(R.id.txt_title);
		Button button=(Button)findViewById(R.id.btn_ok);
		

		handler = new Handler();

		Intent intent = getIntent();
		title = intent.getStringExtra("title");
		info=(NetDiskInfo)intent.getSerializableExtra("data");
		
		titleView.setText(title);
		
		// Only this exact title selects setting mode; any other title is treated as a change and
		// shows the old-password row.
		if (title.equals("设置密码")) {
			isUpdate = false;
			ll_old.setVisibility(View.GONE);

		} else {
			isUpdate = true;
			ll_old.setVisibility(View.VISIBLE);
		}

	}

	private void goBack() {
		finish();
	}

	/**
	 * Back finishes without setting a result, so the caller sees a cancel; OK runs the same save
	 * as onSaveClick.
	 */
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
	 * Checks run in a fixed order: old (change mode only), new, repeat, then match. The first
	 * field that fails gets an error and focus, and nothing is sent.
	 */
	private void onSave() {
		final String oldPass = edit_oldPass.getText().toString();
		final String newPass = edit_newPass.getText().toString();
		String rePass = edit_rePass.getText().toString();

		if (isUpdate && TextUtils.isEmpty(oldPass)) {
			edit_oldPass.setError("请输入旧密码");
			edit_oldPass.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(newPass)) {
			edit_newPass.setError("请输入新密码");
			edit_newPass.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(rePass)) {
			edit_rePass.setError("请再次输入新密码");
			edit_rePass.requestFocus();
			return;
		}
		// Both fields may be non-empty and still differ, for example "abc" and "abd", which stops
		// the save here.
		if (!newPass.equals(rePass)) {
			edit_rePass.setError("两次输入的新密码不一致");
			edit_rePass.requestFocus();
			return;
			
		}
		
		// Posting rather than showing directly queues this ahead of any result runnable from the
		// worker thread, so pd is set before it is dismissed.
		handler.post(new Runnable() {
			@Override
			public void run() {
				//显示正在加载对话框
				pd = UIHelper.showLoadingDialog(NetDiskPasswordActivity.this, "数据保存中...");
			}
		});
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Base request arguments built from the application object; the item id and
				// passwords are added below.
				final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);

				if (info.getCategory().equals("folder")) {
					reqMap.put("folderId", info.getId());// 文件夹ID
				}else{
					reqMap.put("fileId", info.getId());// 文件ID
				}
				if (isUpdate) {
					reqMap.put("oldPassword", oldPass);// 旧密码
				}
				reqMap.put("password", newPass);// 新密码

				String serviceName = "public/setPassword";
				if (isUpdate) {
					serviceName = "public/updatePassword";
				}

				try {
					final HashMap<String, Object> resMap;

					resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap, app);
	
					// Code "0" means success; a missing code throws inside the try and is reported
					// as a failure by the catch below.
					if (resMap.get("code").toString().equals("0")) {

						handler.post(new Runnable() {
							@Override
							public void run() {
								
								UIHelper.dismissLoadingDialog(pd,NetDiskPasswordActivity.this);
								
								// The success toast shows the screen title itself as its text.
								Toast.makeText(NetDiskPasswordActivity.this, title + "", Toast.LENGTH_SHORT)
										.show();

								// RESULT_OK tells the launching screen that the password changed,
								// before the activity finishes.
								setResult(RESULT_OK);

								goBack();

							}
						});

					} else {
						// A server message is shown in an alert when present; otherwise a generic
						// save-failed toast is shown.
						if (resMap.containsKey("message") && (resMap.get("message") != null)) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									
									UIHelper.dismissLoadingDialog(pd,NetDiskPasswordActivity.this);
									
									ApplicationHelper.Alert(NetDiskPasswordActivity.this, resMap.get("message").toString());
								}
							});
						} else {
							handler.post(new Runnable() {
								@Override
								public void run() {
									
									UIHelper.dismissLoadingDialog(pd,NetDiskPasswordActivity.this);
									
									Toast.makeText(NetDiskPasswordActivity.this, "保存失败", Toast.LENGTH_SHORT)
											.show();
								}
							});
						}
					}

				} catch (final Exception e) {

					e.printStackTrace();
					// The exception text is appended to the failure toast, so network errors reach
					// the user.
					handler.post(new Runnable() {
						@Override
						public void run() {
							
							UIHelper.dismissLoadingDialog(pd,NetDiskPasswordActivity.this);						
							Toast.makeText(NetDiskPasswordActivity.this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT)
									.show();
						}
					});

				}

			}
		}).start();

	}

	/**
	 * The hardware back key behaves like the back button: it finishes with no result.
	 */
	@Override
	public void onBackKey() {

		goBack();

	}

}
