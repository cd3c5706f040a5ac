/*
 * Edits the current user's personal signature and saves it to the server. The text is validated on
 * the main thread, sent from a worker thread, and the result is reported back through a handler.
 * On success the new text goes into the local user row, the cached current user and a local
 * broadcast, then the screen closes. Any failure re-enables the save button and dismisses the
 * loading dialog.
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
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.HashMap;

public class SetMottoActivity extends BaseActivity {

	private Button btn_save;
	/**
	 * Built on the main thread in onCreate, so posts from the worker thread run on the UI thread.
	 */
	private Handler handler;
	/**
	 * Assigned by a posted runnable. Later dismiss posts on the same handler run after it in queue
	 * order.
	 */
	private ProgressDialog pd;
	
	private EditText editMotto; // 内容
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_motto);

		btn_save = (Button)this.findViewById(R.id.btn_save);

		TextView txt_title = (TextView)this.findViewById(R.id.txt_title);
		txt_title.setText("修改签名");
		
		editMotto = (EditText)findViewById(R.id.edit_motto);
		editMotto.setText(app.getCurrentUser(false).getMotto());
		
		editMotto.requestFocus();
		handler = new Handler();
	}
	private void goBack()
	{
		SetMottoActivity.this.finish();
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
		final String motto = editMotto.getText().toString();
		// TextUtils.isEmpty only rejects null or zero length, so a signature of just spaces passes
		// and is sent.
		if(TextUtils.isEmpty(motto)){
			editMotto.setError("请输入个性签名");
			editMotto.requestFocus();	
		}else {
			// Prevents a second request while one is running. Each failure path below turns it
			// back on.
			btn_save.setEnabled(false);
			handler.post(new Runnable() {
				@Override
				public void run() {
					pd = UIHelper.showLoadingDialog(SetMottoActivity.this,
							"正在保存,请稍候...");
				}
			});

			new Thread(new Runnable() {
				@Override
				public void run() {
					HashMap<String, Object> argsMap = new HashMap<String, Object>();
					argsMap.put("motto", motto);
					try{
						HashMap<String, Object> resMap = ServerHelper.RequestService(
								"sys", "user/updateSelfMotto", argsMap, app);
						
						// Only the string "0" counts as success. Otherwise a non-empty server
						// message replaces the default failure text in the alert.
						if (!resMap.get("code").toString().equals("0")) {
							//请求失败
							String message = "保存失败";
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
									UIHelper.dismissLoadingDialog(pd, SetMottoActivity.this);
									ApplicationHelper.Alert(SetMottoActivity.this,
											finalMessage);
								}
							});
						} else {
							//请求成功
							Local_user currentUser = app
									.getCurrentUser(false);
							// A failed database write is only logged. The cached user, the
							// broadcast and the success toast below still happen.
							try {
								// 修改数据库
								Local_userDao localOrgDao = DBHelper.getSession(
										SetMottoActivity.this, true).getLocal_userDao();
								Local_user neworg = localOrgDao.load(currentUser.getId());
								neworg.setMotto(motto);
								localOrgDao.update(neworg);

							} catch (Exception ex) {
								Utility.DebugError(ex);
							}
							currentUser.setMotto(motto);
							// Sent with the application context and the new text, so the update is
							// announced even after this activity finishes.
							BroadcastHelper.getInstance().sendNativeBroadcast(app, "com.taskmsg.changeSelfMotto", motto);
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd, SetMottoActivity.this);
									Toast.makeText(SetMottoActivity.this, "保存成功",
											Toast.LENGTH_SHORT).show();
									SetMottoActivity.this.finish();
								}
							});
						}
					}catch (Exception e) {
						// Errors from the request or the reply reach here without any message to
						// the user. Only the button and dialog are restored.
						e.printStackTrace();
						handler.post(new Runnable() {
							@Override
							public void run() {
								btn_save.setEnabled(true);
								UIHelper.dismissLoadingDialog(pd, SetMottoActivity.this);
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
