/*
 * Lets the user confirm that a task message is finished. The screen shows a finish time preset to
 * now and an optional remark, and on send posts both to the server's taskmsg/confirm service with
 * the message id from the launching intent. Validation runs on the UI thread and the network call
 * on a new background thread. Every UI update after the call is posted back through the handler
 * created in onCreate. On a response code of "0" the activity returns RESULT_OK and closes;
 * otherwise the server's message or a fallback text is shown as a toast.
 */
package com.priberel.taskmsg.ui.renxin;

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
import com.priberel.taskmsg.common.DateTimePickDialogUtil;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RenXinConfirmActivity extends BaseActivity {
	EditText et_content;//备注

	TextView tv_FinishTime;//办结时间

	/**
	 * Id of the message being confirmed, read from the "msgId" extra; it is 0 when the extra is
	 * absent.
	 */
	private int msgId;
	
	/**
	 * Created in onCreate on the UI thread, so runnables posted from the worker thread in
	 * confirmMsg run on the UI thread.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_confirm_finish);
		et_content = (EditText) findViewById(R.id.et_content);
		tv_FinishTime = (TextView) findViewById(R.id.tv_actualFinishTime);
		
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText("返回");
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText("办结确认");
		
		this.msgId = this.getIntent().getIntExtra("msgId", 0);
		
		// Presets the finish time to the current minute in yyyy-MM-dd HH:mm form, so the user can
		// send without opening the picker.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String time = sdf.format(new Date());
		
		tv_FinishTime.setText(time);
		
		this.handler = new Handler();
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			this.goBack();
		}
	}

	@Override
	public void onBackKey() {
		this.goBack();
	}

	public void onFinishTimeClick(View v) {
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				RenXinConfirmActivity.this, tv_FinishTime.getText().toString());
		// The picker starts from the text currently shown and writes its choice back into
		// tv_FinishTime, which confirmMsg sends verbatim.
		dateTimePicKDialog.dateTimePicKDialog(tv_FinishTime);
	}
	
	public void onSendClick(View v){
		this.confirmMsg();
	}
	
	public void confirmMsg(){
		final String content = this.et_content.getText().toString();
		//备注中不允许出现表情等特殊字符
		if (!TextUtils.isEmpty(content)){
	        // Matches any code point in the supplementary ranges spelled by these surrogate pairs
	        // or in U+2600 to U+27FF; one match anywhere in the remark blocks sending.
	        String patternChina= 
	              "[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]";
	        Pattern r = Pattern.compile( patternChina, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	        Matcher m = r.matcher(content);
	        if (m.find()){
	             this.et_content.setError("备注不支持输入特殊字符");
	             this.et_content.requestFocus();
	             return;
	        }
		}

		if (TextUtils.isEmpty(this.tv_FinishTime.getText().toString())){
			this.tv_FinishTime.setError("请选择办结时间");
			this.tv_FinishTime.requestFocus();
			return;
		}
				
        // The dialog is dismissed only by the runnable posted from the finally block, so every
        // outcome, exceptions included, closes it.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this, "办结确认中,请稍后......");

		new Thread(new Runnable(){
			@Override
			public void run() {
				String error = null;

				try{
					HashMap<String, Object> reqMap = 
							ServerHelper.createArgsMap(app, true);
					reqMap.put("id", msgId);
					reqMap.put("finish_time", tv_FinishTime.getText().toString());
					
					// An empty remark is left out of the request rather than sent as an empty
					// string.
					if (!TextUtils.isEmpty(content)){
						reqMap.put("content", content);
					}

					HashMap<String, Object> resMap = ServerHelper.RequestService("sys", 
							"taskmsg/confirm", reqMap, app);
					
	    			// A response without "code" throws here, and the catch reports it as a failure
	    			// carrying the exception message.
	    			String respCode = resMap.get("code").toString();
	    			if (respCode.equals("0")) {
		    			handler.post(new Runnable(){
		    				@Override
		    				public void run() {
		    					setResult(RESULT_OK);
		    	    			finish();
		    				}
		    			});
	    			}
	    			else{
	    				if (resMap.containsKey("message"))
	    					error = resMap.get("message").toString();
	    				else{
		        			error = "办结确认失败";
	    				}
	        		}
				} catch (Exception e) {
					error = "办结确认失败：" + e.getMessage();
				} finally {
		    		// error stays null on success, so this runnable only dismisses the dialog and
		    		// no toast appears.
		    		final String finalError = error;
		    		handler.post(new Runnable(){
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, RenXinConfirmActivity.this);
				    		if (!TextUtils.isEmpty(finalError)){
				    			Toast.makeText(RenXinConfirmActivity.this, 
				    					finalError, Toast.LENGTH_SHORT).show();
				    		}
						}
		    		});
				}
			}
		}).start();
	}
}
