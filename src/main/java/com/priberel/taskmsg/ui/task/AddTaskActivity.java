/*
 * Collects a new task's title, receivers, required finish time, optional reminder, text content
 * and an optional recorded voice clip, then sends them to the server's "task"/"send" service on a
 * worker thread. Receivers come from the "userId" intent extra or from the user selector result
 * (request code 1000). A recorded clip comes back from the audio recorder, gets a fresh GUID code,
 * is passed to IMHelper.uploadAttach, and its length sets the clip's on-screen width. onSave
 * checks fields in a fixed order and stops at the first failure, marking that field with an error.
 * The worker posts its outcome through the shared handler, which dismisses the loading dialog and
 * then either finishes with RESULT_OK or shows an alert.
 */
package com.priberel.taskmsg.ui.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.common.DateTimePickDialogUtil;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddTaskActivity extends BaseActivity {

	EditText et_title;
	TextView tv_receivers;
	TextView tv_requireFinishTime;
	Switch sw_remind;
	LinearLayout ll_remindTime;
	TextView tv_remindTime;
	EditText et_content;
	Handler handler;
	RelativeLayout rl_voice;
	/**
	 * Comma-separated ids of the chosen receivers; onSave refuses to save while this is empty, and
	 * it is sent unchanged as "receiversId".
	 */
	private String receiversId;
	private ImageView iv_voice;
	private TextView tv_second;
	private String audioFilePath;
	private int audioSeconds;
	/**
	 * GUID created when a recording returns; while set, text content may be empty and the request
	 * also carries voiceCode and voiceSecond.
	 */
	private String audioFileCode;
	private VoicePlayListener voicePlayListener;
	/**
	 * Set by the clip's click handler and cleared by voicePlayListener.onFinish or by a stopping
	 * click, so each click either stops or starts playback.
	 */
	private boolean playing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_add);

		handler = new Handler();

		((Button) findViewById(R.id.btn_back)).setText("返回");
		((TextView) findViewById(R.id.txt_title)).setText("安排任务");
		((Button) findViewById(R.id.btn_ok)).setText("确定");

		et_title = (EditText) findViewById(R.id.et_title);
		tv_receivers = (TextView) findViewById(R.id.tv_receivers);
		tv_requireFinishTime = (TextView) findViewById(R.id.tv_requireFinishTime);
		sw_remind = (Switch) findViewById(R.id.sw_remind);
		tv_remindTime = (TextView) findViewById(R.id.tv_remindTime);
		et_content = (EditText) findViewById(R.id.et_content);
		ll_remindTime = (LinearLayout) findViewById(R.id.ll_remindTime);
		rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
		tv_second = (TextView) findViewById(R.id.tv_second);

		// The remind-time row is shown only while the switch is on.
		sw_remind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (sw_remind.isChecked()) {
					ll_remindTime.setVisibility(View.VISIBLE);
				} else {
					ll_remindTime.setVisibility(View.GONE);
				}
			}
		});

		iv_voice = (ImageView) findViewById(R.id.iv_voice);
		// When playback ends the icon goes back to the static frame, replacing the animation
		// drawable.
		voicePlayListener = new VoicePlayListener() {

			@Override
			public void onFinish(String filePath) {
				iv_voice.setImageResource(R.drawable.voice_play_left_3);
				playing = false;
			}
		};

		Intent intent = getIntent();
		// Receivers passed in by the caller are preselected; the tag holds the same ids so the
		// selector can reopen with them checked.
		if (intent.hasExtra("userId")) {
			String userIds = intent.getStringExtra("userId");
			if (!TextUtils.isEmpty(userIds)) {
				receiversId = userIds;
				tv_receivers.setTag(userIds);
				tv_receivers.setText(UserHelper.getUserNamesByIds(userIds, this,
						true, false));
				tv_receivers.setError(null);
			}
		}

		// No clip exists yet at creation, so this takes the hide branch.
		showVoice();
	}

	/**
	 * Clip width grows with length: right padding is dip2px(10 * seconds) - dip2px(5), capped at
	 * dip2px(150). For example, 4 seconds gives about 35dp, while 16 seconds would give 155dp and
	 * is cut to 150dp. Without both a path and a nonzero length, the view is hidden and made
	 * unclickable.
	 */
	private void showVoice() {
		if (audioFilePath != null && audioSeconds != 0) {
			int pandding = DensityHelper.dip2px(this, 10.0f * audioSeconds)
					- DensityHelper.dip2px(this, 5.0f);
			if (pandding > DensityHelper.dip2px(this, 150.0f)) {
				pandding = DensityHelper.dip2px(this, 150.0f);
			}
			iv_voice.setPadding(iv_voice.getPaddingLeft(),
					iv_voice.getPaddingTop(), pandding,
					iv_voice.getPaddingBottom());
			tv_second.setText(audioSeconds + "″");

			iv_voice.setVisibility(View.VISIBLE);
			iv_voice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (playing) {
						MediaHelper.StopVoicePlay(AddTaskActivity.this);
						iv_voice.setImageResource(R.drawable.voice_play_left_3);
						playing = false;
					} else {
						try {
							// Stream type is 1 when the current user's "chatVoiceCall" setting
							// parses as true, otherwise 0, and is passed to
							// MediaHelper.PlayVoiceFile.
							int VoiceStreamType = 0;
							if (Boolean.parseBoolean(app.getCurrentUser(false).settings
									.get("chatVoiceCall")
									.getValue())) {
								VoiceStreamType = 1;
							}
							iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
							final AnimationDrawable anim = (AnimationDrawable) iv_voice
									.getDrawable();
							// Starting the animation is queued on the view rather than run inline.
							iv_voice.post(new Runnable() {
								@Override
								public void run() {
									anim.start();
								}
							});
							MediaHelper.PlayVoiceFile(audioFilePath,
									VoiceStreamType, AddTaskActivity.this,
									voicePlayListener);
							playing = true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else {
			iv_voice.setPadding(iv_voice.getPaddingLeft(),
					iv_voice.getPaddingTop(), 0, iv_voice.getPaddingBottom());
			iv_voice.setVisibility(View.GONE);
			tv_second.setText("");
			iv_voice.setOnClickListener(null);
		}
	}

	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View sender) {
		if (sender.getId() == R.id.btn_back) {
			goBack();
		} else if (sender.getId() == R.id.btn_ok) {
			onSave();
		}
	}

	public void onRecordClick(View ivVoice) {
		MediaHelper.OpenAudioRecorder(this);
	}

	public void onSaveClick(View button) {
		onSave();
	}

	/**
	 * Checks run in this order: empty title, special characters in the title, no receivers,
	 * reminder on without a time, and neither voice nor text. Parsed times must then be later than
	 * now. Only when all pass is the save thread started.
	 */
	private void onSave() {
		final String title = et_title.getText().toString();
		final String content = et_content.getText().toString();
		final String requireFinishTime = tv_requireFinishTime.getText()
				.toString();
		final boolean remind = sw_remind.isChecked();
		final String remindTime = tv_remindTime.getText().toString();

		if (TextUtils.isEmpty(title)) {
			et_title.setError("请输入任务标题");
			et_title.requestFocus();
		} else {
			Pattern emoji = Pattern.compile("[\\ud83c\\udc00-\\ud83c\\udfff]|[\\ud83d\\udc00-\\ud83d\\udfff]|[\\u2600-\\u27ff]",
					Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
			Matcher emojiMatcher = emoji.matcher(et_title.getText());
			if (emojiMatcher.find()) {
				et_title.setError("不支持输入特殊字符");
				et_title.requestFocus();
			} else if (TextUtils.isEmpty(receiversId)) {
				tv_receivers.setError("请选择执行人");
				tv_receivers.requestFocus();
			} else if (remind && TextUtils.isEmpty(remindTime)) {
				tv_remindTime.setError("请选择提醒时间");
				tv_remindTime.requestFocus();
			} else if (TextUtils.isEmpty(audioFileCode) && TextUtils.isEmpty(content)) {
				et_content.setError("请输入任务内容");
				et_content.requestFocus();
			} else {
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date finish_time = null;
				Date remind_time = null;
				Date cur = new Date();
				if (!TextUtils.isEmpty(requireFinishTime)) {
					try {
						// The picker text has no seconds, so ":00" is appended to fit the pattern.
						// If parsing fails, the date stays null and the later time check for it is
						// skipped.
						finish_time = df.parse(requireFinishTime + ":00");
					} catch (ParseException e) {
						Utility.DebugError(e);
					}
				}
				if (!TextUtils.isEmpty(remindTime)) {
					try {
						remind_time = df.parse(remindTime + ":00");
					} catch (ParseException e) {
						Utility.DebugError(e);
					}
				}
				// A time equal to now also fails, because after() is false. The remind time is
				// only compared while the reminder is on, so a leftover value is ignored when it
				// is off.
				if (finish_time != null && finish_time.after(cur) == false) {
					tv_requireFinishTime.setError("要求完成时间应该在当前时间之后");
					tv_requireFinishTime.requestFocus();
				} else if (remind && remind_time != null
						&& remind_time.after(cur) == false) {
					tv_remindTime.setError("提醒时间应该在当前时间之后");
					tv_remindTime.requestFocus();
				} else {
					final ProgressDialog pd = UIHelper.showLoadingDialog(this,
							"正在保存，请稍候...");
					// The network call runs off the main thread, and every UI change is posted
					// back through handler.
					new Thread(new Runnable() {
						public void run() {
							HashMap<String, Object> args = ServerHelper
									.createArgsMap(app, true);
							args.put("name", title);
							args.put("receiversId", receiversId);
							args.put("content", content);
							try {
								// remind is sent as 1 or 0. remindTime is added only when the
								// reminder is on, and finishTime only when a time was picked; both
								// get ":00" appended as above.
								args.put("remind", remind ? 1 : 0);
								if (!TextUtils.isEmpty(audioFileCode)) {
									args.put("voiceCode", audioFileCode);
									args.put("voiceSecond", audioSeconds);
								}
								if (remind) {
									args.put("remindTime", remindTime + ":00");
								}
								if (!TextUtils.isEmpty(requireFinishTime)) {
									args.put("finishTime", requireFinishTime
											+ ":00");
								}
								HashMap<String, Object> res = ServerHelper
										.RequestService("task", "send", args,
												app);
								// The code "0" means success. If "code" is absent, the resulting
								// exception lands in the catch below and is shown as a save error.
								if (res.get("code").toString().equals("0")) {
									handler.post(new Runnable() {
										public void run() {
											UIHelper.dismissLoadingDialog(pd,
													AddTaskActivity.this);
											// Tells other screens that the "task" app's unread
											// count changed by 1.
											BroadcastHelper
													.getInstance()
													.sendNativeBroadcast(
															AddTaskActivity.this,
															"com.taskmsg.appUnreadCountChange",
															new String[] {
																	"appCode",
																	"number" },
															new String[] {
																	"task", "1" });
											setResult(RESULT_OK);
											finish();
										}
									});
								} else {
									// Uses the server's message when present and non-empty,
									// otherwise the generic save-failed text.
									final String finalMessage = res
											.containsKey("message")
											&& !res.get("message").toString()
													.equals("") ? res.get(
											"message").toString() : "保存失败";
									handler.post(new Runnable() {
										public void run() {
											UIHelper.dismissLoadingDialog(pd,
													AddTaskActivity.this);
											ApplicationHelper.Alert(
													AddTaskActivity.this,
													finalMessage);
										}
									});
								}
							} catch (Exception e) {
								// Any exception in building or sending the request is logged and
								// then shown to the user with its message.
								Utility.DebugError(e);
								final Exception finalException = e;
								handler.post(new Runnable() {
									public void run() {
										UIHelper.dismissLoadingDialog(pd,
												AddTaskActivity.this);
										ApplicationHelper.Alert(
												AddTaskActivity.this,
												"保存时出错："
														+ finalException
																.getMessage());
									}
								});
							}
						}
					}).start();
				}
			}
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	/**
	 * The selector opens with the current tag, either plain ids or "user;" plus JSON, and returns
	 * to onActivityResult under request code 1000.
	 */
	public void onLineReceiversClick(View line) {
		ApplicationHelper.openUserSelector(this, "选择执行人",
				tv_receivers.getTag() == null ? "" : tv_receivers
				.getTag().toString(), null, false, true, true, true,
				1000);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored, leaving receivers and clip unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1000) {
				String json = data.getStringExtra("args");
				if (!TextUtils.isEmpty(json)) {
					// The selector returns a JSON list of user maps. receiversId and the display
					// names are rebuilt from scratch, joined by commas; for example, users with
					// ids u1 and u2 give "u1,u2".
					ArrayList<HashMap<String, Object>> users = (ArrayList<HashMap<String, Object>>) Utility
							.CreateGson().fromJson(
									json,
									new TypeToken<ArrayList<HashMap<String, Object>>>() {
									}.getType());
					String receiversName = "";
					receiversId = "";
					for (HashMap<String, Object> user : users) {
						if (!receiversId.equals("")) {
							receiversId += ",";
							receiversName += ",";
						}
						receiversId += user.get("id");
						receiversName += user.get("name");
					}

					tv_receivers.setText(receiversName);
					tv_receivers.setError(null);
					// The tag format depends on the client_not_cache_org flag. When it is 1, the
					// raw selector JSON is kept with a "user;" prefix; otherwise the plain ids are
					// kept. Either form is handed back to the selector next time.
					if (app.getCurrentUser(false).getClient_not_cache_org() == 1) {
						tv_receivers.setTag("user;" + json);
					} else {
						tv_receivers.setTag(receiversId);
					}
				}
			} else if (requestCode == MediaHelper.ActivityRequestCode.AudioRecorder.value()) {
				Bundle extras = data.getExtras();
				audioFilePath = extras.getString("path");
				audioSeconds = data.getIntExtra("second", 0);
				// Each recording gets a new code, so recording again replaces the earlier clip for
				// saving. The clip is shown before its upload is started.
				audioFileCode = Utility.GetGUID();
				showVoice();
				IMHelper.uploadAttach(app,
						"task.voice", audioFilePath, audioFileCode, 0, true);
			}
		}
	}

	/**
	 * The picker starts from the field's current text and writes the chosen time back into that
	 * TextView.
	 */
	public void onLineRequireFinishTimeClick(View line) {
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				this, tv_requireFinishTime.getText().toString());
		dateTimePicKDialog.dateTimePicKDialog(tv_requireFinishTime);
	}

	/**
	 * Tapping the row flips the switch and updates the row's visibility directly.
	 */
	public void onLineRemindClick(View view) {
		sw_remind.toggle();
		if (sw_remind.isChecked()) {
			ll_remindTime.setVisibility(View.VISIBLE);
		} else {
			ll_remindTime.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens the same picker for the remind time, which onSave requires whenever the reminder is
	 * on.
	 */
	public void onLineRemindTime(View view) {
		DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
				this, tv_remindTime.getText().toString());
		dateTimePicKDialog.dateTimePicKDialog(tv_remindTime);
	}
}
