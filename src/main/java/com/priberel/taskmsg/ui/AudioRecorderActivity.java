/*
 * Press-and-hold voice recording screen. Touch down readies and starts the recorder and a timer
 * thread. That thread adds 0.1 s to recodeTime every 100 ms, samples the amplitude and signals
 * recordHandler, which redraws the level image, the elapsed time and, in the last 10 s, a
 * countdown. Sliding up past 80 px marks the recording as cancelled. Release deletes a cancelled
 * or under-1-second file, or returns its path and whole seconds and finishes. recordState,
 * isCanceled, recodeTime and voiceValue are shared between the UI thread and the timer thread.
 */
package com.priberel.taskmsg.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.AudioRecorder;
import com.priberel.taskmsg.audio.RecordStrategy;
import com.priberel.taskmsg.util.Utility;

public class AudioRecorderActivity extends BaseActivity {
	private static final int RECORD_OFF = 0; // 不在录音
	private static final int RECORD_ON = 1; // 正在录音
	/**
	 * A release before this many seconds discards the file and shows a warning toast.
	 */
	private static final int MIN_RECORD_TIME = 1; // 最短录制时间，单位秒，0为无时间限制
	/**
	 * At this limit the timer thread stops recording by itself, and the countdown starts 10
	 * seconds before it.
	 */
	private static final int MAX_RECORD_TIME = 60; // 最长录制时间，单位秒

	private Button btn_voice;
	private RecordStrategy mAudioRecorder;
	/**
	 * Written by the touch handler and read by the timer loop, so setting it to RECORD_OFF ends
	 * that loop.
	 */
	private int recordState = RECORD_OFF;

	/**
	 * 录音时长显示
	 */
	private TextView tv_second;

	/**
	 * 录音音量图片
	 */
	private ImageView iv_record;

	/*
	 * 录音的时间
	 */

	private float recodeTime = 0.0f;

	/**
	 * 音量大小
	 */

	private double voiceValue = 0.0;

	/**
	 * 录音提示文字
	 */
	private TextView tv_record;

	/**
	 * 录音的时候上下移动屏幕
	 */
	private float downY;

	/**
	 * True while the finger is slid up past the cancel threshold; stopping in this state deletes
	 * the file instead of returning it.
	 */
	private boolean isCanceled = false;

	// 录音线程
	private Thread mRecordThread;

	/**
	 * 最后的文件路径
	 */
	private String voicePath;
	/**
	 * 最后的时间
	 */
	private int voiceSecond;
	private Vibrator mVibrator;
	private Handler handler;
	/**
	 * Prompt under the level image, replaced by a remaining-seconds text during the last 10
	 * seconds.
	 */
	private String dialogTextNomore = "向上滑动可取消录音";

	/**
	 * Makes the warning vibration fire once per press; it is reset on each touch down.
	 */
	private boolean isRemind = false; // 是否提醒过
	/**
	 * Timer loop, run on its own thread from touch down until recordState leaves RECORD_ON.
	 */
	private Runnable recordThread = new Runnable() {

		@Override
		public void run() {
			recodeTime = 0.0f;
			dialogTextNomore = "向上滑动可取消录音";

			while (recordState == RECORD_ON) {
				try {
					Thread.sleep(100);
					// Elapsed time is the count of 100 ms ticks, e.g. 25 passes give 2.5 seconds.
					recodeTime += 0.1;
					// At the limit it stops the recorder and sets the result like a release does,
					// but it does not call finish, so the screen stays open.
					if (recodeTime >= MAX_RECORD_TIME) {
						recordState = RECORD_OFF;
						mAudioRecorder.stop();
						voiceValue = 0.0;
						if (isCanceled) {
							mAudioRecorder.deleteOldFile();
						} else {
							voicePath = mAudioRecorder.getFilePath();
							// Truncates to whole seconds, e.g. 60.05 becomes 60.
							voiceSecond = Double.valueOf(recodeTime).intValue();
							result();
						}
						isCanceled = false;

						// Posted through handler because this code runs on the timer thread, not
						// the main thread.
						handler.post(new Runnable() {

							@Override
							public void run() {
								btn_voice.setText("按住 说话");
							}
						});
					}

					// While cancelled, no level is sampled, so the cancel image set by showVoice
					// is not overwritten.
					if (!isCanceled) {
						// 获取音量大小
						voiceValue = mAudioRecorder.getAmplitude();
						// The message code is not read; any message triggers one redraw on the
						// main thread.
						recordHandler.sendEmptyMessage(1);
					}

				} catch (InterruptedException e) {
					Utility.DebugError(e);
				}
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler recordHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			setVoiceImage();
			setAudioSecond();

			if (!isCanceled) {

				// At recodeTime 52.3, restTime is 7.7 and the label reads 7 seconds left.
				double restTime = MAX_RECORD_TIME - recodeTime;
				if (restTime <= 10) {

					if (!isRemind) {
						mVibrator.vibrate(300);
						isRemind = true;
					}

					dialogTextNomore = "还可以录制" + Double.valueOf(restTime).intValue() + "秒";
					tv_record.setText(dialogTextNomore);
				} else {
					dialogTextNomore = "向上滑动可取消录音";
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_recorder);

		((TextView) findViewById(R.id.txt_title)).setText("录制语音");

		tv_second = (TextView) this.findViewById(R.id.tv_second);

		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// A main-thread handler for posting view updates, created before any touch can use it.
		handler = new Handler();
		btn_voice = (Button) this.findViewById(R.id.btn_voice);
		iv_record = (ImageView) this.findViewById(R.id.iv_record);
		tv_record = (TextView) this.findViewById(R.id.tv_record);

		// A taskmsg extra puts the file under a taskmsg/voice/ path in the current user's cache
		// directory; otherwise it goes under voice/.
		if (this.getIntent().hasExtra("taskmsg")) {
			mAudioRecorder = new AudioRecorder(app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/", this);
		} else {
			mAudioRecorder = new AudioRecorder(app.getCurrentUser(false).getCacheDir() + "voice/", this);
		}

		btn_voice.setOnTouchListener(new OnTouch());
	}

	int lastVImgId = R.drawable.record_animate_01;

	/**
	 * Turns the amplitude into decibels as 20·log10(amplitude/600), and each 2 dB step from 5
	 * picks the next of 14 images. Amplitude 6000 gives 20 dB and image 09, while 600 or less
	 * gives 0 dB and image 01.
	 */
	private void setVoiceImage() {
		double ratio = voiceValue / 600.0;
		int db = 0;// 分贝
		if (ratio > 1)
			db = (int) (20 * Math.log10(ratio));
		int vImgId = R.drawable.record_animate_01;
		if (db < 5) {
			vImgId = R.drawable.record_animate_01;
		} else if (db >= 5 && db < 7) {
			vImgId = R.drawable.record_animate_02;
		} else if (db >= 7 && db < 9) {
			vImgId = R.drawable.record_animate_03;
		} else if (db >= 9 && db < 11) {
			vImgId = R.drawable.record_animate_04;
		} else if (db >= 11 && db < 13) {
			vImgId = R.drawable.record_animate_05;
		} else if (db >= 13 && db < 15) {
			vImgId = R.drawable.record_animate_06;
		} else if (db >= 15 && db < 17) {
			vImgId = R.drawable.record_animate_07;
		} else if (db >= 17 && db < 19) {
			vImgId = R.drawable.record_animate_08;
		} else if (db >= 19 && db < 21) {
			vImgId = R.drawable.record_animate_09;
		} else if (db >= 21 && db < 23) {
			vImgId = R.drawable.record_animate_10;
		} else if (db >= 23 && db < 25) {
			vImgId = R.drawable.record_animate_11;
		} else if (db >= 25 && db < 27) {
			vImgId = R.drawable.record_animate_12;
		} else if (db >= 27 && db < 29) {
			vImgId = R.drawable.record_animate_13;
		} else if (db >= 29) {
			vImgId = R.drawable.record_animate_14;
		}
		iv_record.setImageResource(vImgId);
		lastVImgId = vImgId;
	}

	// 录音时间赋值
	private void setAudioSecond() {
		String sStr = "";
		String mStr = "";
		int s = (int) (recodeTime % 60);
		int m = (int) ((recodeTime / 60) % 60);
		int h = (int) ((recodeTime / 3600) % 24);

		if (h < 10) {
			sStr = "0" + h;
		} else {
			sStr = h + "";
		}

		if (m < 10) {
			mStr = "0" + m;
		} else {
			mStr = m + "";
		}

		if (s < 10) {
			sStr = "0" + s;
		} else {
			sStr = s + "";
		}

		tv_second.setText(mStr + ":" + sStr);
	}

	/**
	 * 显示WarnToast
	 * 
	 * @param toastText
	 *            Toast文本内容
	 */
	private void showWarnToast(String toastText) {
		final Toast toast = new Toast(this);
		View warnView = LayoutInflater.from(this).inflate(R.layout.toast_warn, null);
		toast.setView(warnView);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Runs the whole recording cycle from the voice button's touches; returning true keeps the
	 * gesture so MOVE and UP arrive.
	 */
	class OnTouch implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				isRemind = false;
				handler.post(new Runnable() {

					@Override
					public void run() {
						btn_voice.setBackgroundResource(R.drawable.btn_voice_press);
					}
				});

				// A second down while recording is ignored, so the recorder and timer thread start
				// once per press.
				if (recordState != RECORD_ON) {
					showVoice(0);
					// Reference point for the slide-to-cancel distance.
					downY = event.getY();
					if (mAudioRecorder != null) {
						mAudioRecorder.ready();
						// Set before the thread starts, because otherwise its loop would exit at
						// once.
						recordState = RECORD_ON;
						mAudioRecorder.start();
						callRecordTimeThread();
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if (recordState == RECORD_ON) {
					float moveY = event.getY();

					// Above 80 px up means cancel and below 50 px means resume; from 50 to 80 the
					// previous choice stays, so small jitter does not flip it.
					if (downY - moveY > 80) {
						isCanceled = true;
						showVoice(1);
					}
					if (downY - moveY < 50) {
						isCanceled = false;
						showVoice(0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				handler.post(new Runnable() {

					@Override
					public void run() {
						btn_voice.setBackgroundResource(R.drawable.btn_voice_nomal);
					}
				});

				// After the 60-second auto stop, the state is already off and a release only
				// resets the button background.
				if (recordState == RECORD_ON) {
					recordState = RECORD_OFF;
					mAudioRecorder.stop();
					// Wakes the timer thread from its sleep so it sees RECORD_OFF and exits.
					mRecordThread.interrupt();
					voiceValue = 0.0;

					if (isCanceled) {
						mAudioRecorder.deleteOldFile();
					} else {
						// A 0.7-second press deletes the file and warns instead of returning a
						// result.
						if (recodeTime < MIN_RECORD_TIME) {
							showWarnToast("时间太短  录音失败");
							mAudioRecorder.deleteOldFile();
						} else {
							voicePath = mAudioRecorder.getFilePath();
							voiceSecond = Double.valueOf(recodeTime).intValue();
							result();
							finish();
						}
					}
					isCanceled = false;

					handler.post(new Runnable() {

						@Override
						public void run() {
							btn_voice.setText("按住 说话");
							dialogTextNomore = "向上滑动可取消录音";
							tv_second.setText("00:00");
							tv_record.setText(dialogTextNomore);
							iv_record.setImageResource(R.drawable.record_animate_01);
						}
					});
					// The next press then starts the display from zero.
					recodeTime = 0.0f;
				}
				break;

			// A gesture cancelled by the system always discards the recording and skips the
			// recordState check used on release.
			case MotionEvent.ACTION_CANCEL:
				handler.post(new Runnable() {

					@Override
					public void run() {
						btn_voice.setBackgroundResource(R.drawable.btn_voice_nomal);
					}
				});

				recordState = RECORD_OFF;
				mAudioRecorder.stop();
				mRecordThread.interrupt();
				voiceValue = 0.0;
				mAudioRecorder.deleteOldFile();
				isCanceled = false;

				handler.post(new Runnable() {

					@Override
					public void run() {
						btn_voice.setText("按住 说话");
						dialogTextNomore = "向上滑动可取消录音";
						tv_second.setText("00:00");
						tv_record.setText(dialogTextNomore);
						iv_record.setImageResource(R.drawable.record_animate_01);
					}
				});
				recodeTime = 0.0f;
				break;
			}
			return true;
		}
	}

	/**
	 * 开启录音计时线程
	 */
	private void callRecordTimeThread() {
		// A new Thread is made per press because a Thread can be started only once, while the
		// runnable is shared.
		mRecordThread = new Thread(recordThread);
		mRecordThread.start();
	}

	/**
	 * 根据不同的状态显示不同的样式
	 */
	private void showVoice(final int flag) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				switch (flag) {
				case 1:
					iv_record.setImageResource(R.drawable.record_cancel);
					tv_record.setText("松开手指可取消录音");
					btn_voice.setText("松开手指 取消录音");
					break;
				default:
					// Sets the first level image only when none is shown, and the next level
					// update replaces whatever is there.
					if (iv_record.getDrawable() == null) {
						iv_record.setImageResource(R.drawable.record_animate_01);
					}
					tv_record.setText(dialogTextNomore);
					btn_voice.setText("松开手指 完成录音");
					break;
				}
				tv_record.setTextSize(14);
			}
		});
	}

	private void goBack() {
		finish();
	}

	/**
	 * Back leaves without setting a result, while OK sets it only when a path exists and then
	 * finishes either way.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			if (!TextUtils.isEmpty(voicePath))
				result();

			finish();
		}
	}

	/**
	 * Hands the path under "path" and the whole seconds under "second" to the caller with
	 * RESULT_OK; the caller gets them once the activity finishes.
	 */
	public void result() {
		Intent data = new Intent();
		data.putExtra("path", voicePath);
		data.putExtra("second", voiceSecond);
		setResult(Activity.RESULT_OK, data);
	}

	/**
	 * The back key finishes through goBack, the same as the back button.
	 */
	@Override
	public void onBackKey() {
		goBack();
	}
}
