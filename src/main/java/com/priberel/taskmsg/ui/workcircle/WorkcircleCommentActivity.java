/*
 * Screen for writing a comment on a work circle entry, or a reply to one user when a nonzero
 * "toUserId" extra is passed. onCreate reads the entry from the "data" extra, picks the hint and
 * title for the mode, and wires the emoticon keyboard to the text field. The right toolbar button
 * goes through onToolButtonClick to ok, which rejects empty text and builds a WorkcircleDiscuss
 * from the current user. It then posts the text to "workcircle/discuss" on a worker thread. On
 * code "0" it adds the discuss to the entry, returns it as the "data" result extra and closes;
 * otherwise it shows the server message or exception on the main thread through handler.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.keyboard.view.EmoticonsEditText;
import com.priberel.taskmsg.keyboard.view.EmoticonsToolBarView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.chat.EmoticonsUtils;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.Date;
import java.util.HashMap;

/**
 * 讨论评论界面
 * 
 */
public class WorkcircleCommentActivity extends BaseActivity {
	/**
	 * Null for a plain comment, a user id for a reply; sent as the "toUser" argument and stored on
	 * the new discuss.
	 */
	private Integer toUserId;
	private RelativeLayout titlebar;
	private WorkcircleEmotionKey kv_bar;
	private EmoticonsEditText et_comment;
	private WorkcircleElement commentsWorkcircle;
	private String title;
	private TextView txt_title;
	/**
	 * Created on the UI thread in onCreate, so runnables the worker thread in ok posts here run on
	 * the main thread.
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workcircle_discuss);
		et_comment = (EmoticonsEditText) findViewById(R.id.et_comment);
		titlebar = (RelativeLayout) findViewById(R.id.titlebar);
		txt_title = (TextView) findViewById(R.id.txt_title);
		handler=new Handler();
		Intent intent=getIntent();
		commentsWorkcircle=(WorkcircleElement) intent.getSerializableExtra("data");
		// 0 is the default when the extra is absent and is read as "no target user".
		toUserId=intent.getIntExtra("toUserId", 0);
		if(toUserId==0)
		{
			// Replaced by null so a plain comment sends and stores null instead of 0.
			toUserId=null;
			et_comment.setHint("我的评论......");
			title="评论";
		}
		else {
			// Reply mode: the target's name is looked up only to build the hint.
			String toName=UserHelper.getUserNameById(toUserId, this, null);
			et_comment.setHint("回复"+toName+"......");
			title="回复";
		}
		txt_title.setText(title);
		initKeyboard();
	}

	/**
	 * Both buttons first collapse the emoticon panel and reset the face icon, so the panel is
	 * never left open when leaving or submitting.
	 */
	public void onToolButtonClick(View v) {
		kv_bar.hideAutoView();
		kv_bar.getBtnFace().setImageResource(R.drawable.icon_face_nomal);
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_more) {
			ok();
		}
	}

	private void goBack() {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	
	/**
	 * Empty text only shows a toast naming the current mode (comment or reply) and sends nothing.
	 */
	private void ok() {
		final String content=et_comment.getText().toString();
		if (TextUtils.isEmpty(content)) {
			Toast.makeText(this, "您还没有进行"+title, Toast.LENGTH_SHORT)
					.show();
		} else {
			// The discuss is filled from the signed-in user and the device clock, not from the
			// server reply, and is what the calling screen receives.
			final WorkcircleDiscuss discuss=new WorkcircleDiscuss();;
			discuss.setContent(content);
			discuss.setCreater_id(app.getCurrentUser(false).getUser_id());
			discuss.setCreater_name(app.getCurrentUser(false).getName());
			discuss.setCreatetime(new Date());
			discuss.setTo_user_id(toUserId);
			// Each outcome path below, including the exception path, dismisses this dialog.
			final ProgressDialog pd = UIHelper.showLoadingDialog(WorkcircleCommentActivity.this,
					"正在提交数据,请稍后......");
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					HashMap<String, Object> reqMap=ServerHelper.createArgsMap(app,true);
					reqMap.put("msgId", commentsWorkcircle.getId());
					reqMap.put("content", content);
					reqMap.put("toUser", toUserId);
					try {
						// The response replaces reqMap; "code" equal to "0" means success, and any
						// other value makes the code read "message". If "code" is absent, calling
						// toString on null throws and the catch block handles it.
						reqMap=ServerHelper.RequestService("sys", "workcircle/discuss", reqMap, app);
						if(reqMap.get("code").toString().equals("0"))
						{
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd,WorkcircleCommentActivity.this);
									Toast.makeText(WorkcircleCommentActivity.this,title+"成功", Toast.LENGTH_SHORT).show();
								}
							});
							// Appended to the entry read from the intent, and the same discuss is
							// returned through the "data" result extra with RESULT_OK.
							commentsWorkcircle.getDiscusses().add(discuss);
							Intent intent=new Intent();
							intent.putExtra("data", discuss);
							setResult(RESULT_OK, intent);
							goBack();
						}
						else {
							String message=reqMap.get("message").toString();
							handler.post(new Runnable()
							{
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd,WorkcircleCommentActivity.this);
									ApplicationHelper.Alert(WorkcircleCommentActivity.this, message);
								}
							});
						}
					}
					catch (Exception e) {
						// Any failure, from the request or from a missing response key, ends here
						// and shows a toast with the exception message.
						Utility.DebugError(e);
						handler.post(new Runnable(){
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,WorkcircleCommentActivity.this);
								Toast.makeText(WorkcircleCommentActivity.this, title+"失败："+e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Must run after et_comment and titlebar are bound in onCreate, because both get touch
	 * listeners here.
	 */
	public void initKeyboard() {
		kv_bar = (WorkcircleEmotionKey) findViewById(R.id.kv_bar);
		kv_bar.setEdit(et_comment);
		kv_bar.setBuilder(EmoticonsUtils.getBuilder(this));
		LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View toolBtnView = inflate.inflate(R.layout.view_toolbtn_right_simple,
				null);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				kv_bar.del();
			}
		};
		// The extra fixed button only calls kv_bar.del().
		toolBtnView.setOnClickListener(onClickListener);
		kv_bar.addFixedView(toolBtnView, true);
		EmoticonsToolBarView mEmoticonsToolBarView = kv_bar
				.getEmoticonsToolBarView();
		mEmoticonsToolBarView
				.addOnToolBarItemClickListener(new EmoticonsToolBarView.OnToolBarItemClickListener() {
					@Override
					public void onToolBarItemClick(int position) {
						// Toolbar positions 3, 4 and 5 each open the panel with the same index;
						// other positions are ignored here.
						if (position == 3) {
							kv_bar.show(3);
						}
						else if(position ==4){
							kv_bar.show(4);
						}
						else if(position ==5){
							kv_bar.show(5);
						}
					}
				});
		et_comment.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the text field calls showView(null) and shows the emoticon child view,
				// resetting the face icon; returning false lets the field still take focus and
				// move the cursor.
				kv_bar.showView(null);
				kv_bar.getBtnFace().setImageResource(R.drawable.icon_face_nomal);
				kv_bar.show(WorkcircleEmotionKey.FUNC_CHILLDVIEW_EMOTICON);
				return false;
			}
		});
		titlebar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the title bar collapses the panel; returning false lets the touch
				// continue to the title bar's children.
				kv_bar.hideAutoView();
				kv_bar.getBtnFace().setImageResource(R.drawable.icon_face_nomal);
				return false;
			}
		});
	}

}
