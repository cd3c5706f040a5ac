/*
 * Records a short video while the shoot button is held and previews it before returning it to the
 * caller. A press starts MovieRecorderView writing into the user's cache video folder, and
 * dragging up arms cancellation. Releasing then discards the clip, rejects it as too short, or
 * messages handler so that viewPlay stops the recorder and loops the file in the preview. If the
 * recorder reports finishing on its own, isTimeArrowed is set and the release is ignored.
 * Confirming returns the file path and time count with RESULT_OK. The media service runs from
 * onCreate until onDestroy.
 */
package com.priberel.taskmsg.video;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.webrtc.MediaService;
import com.priberel.taskmsg.util.ServiceHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;

public class VideoActivity extends BaseActivity {

	private MovieRecorderView mRecorderView;
	private Button mShootBtn;
	private MyVideoView mVideoView;
	private TextView notice, cancel;
	private LinearLayout ll_set;
	private RelativeLayout rl_play;
	private boolean isCanceled = false;
	private boolean isTimeArrowed = false;
	private float downY;
	private Local_user currentUser;

	private MeansApplication app;

	/**
	 * Built on the thread that creates the activity, so viewPlay runs there whichever thread the
	 * recorder's finish callback uses. Any message triggers it, and its what value is not read.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			viewPlay();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_record);
		ll_set = (LinearLayout) findViewById(R.id.ll_set);
		rl_play = (RelativeLayout) findViewById(R.id.rl_play);

		mVideoView = (MyVideoView) findViewById(R.id.video_view);
		mRecorderView = (MovieRecorderView) findViewById(R.id.movieRecorderView);
		mRecorderView.setContext(this);
		mShootBtn = (Button) findViewById(R.id.shoot_button);
		notice = (TextView) findViewById(R.id.notice);
		cancel = (TextView) findViewById(R.id.cancel);

		app = Utility.GetApplication(this);
		this.currentUser = app.getCurrentUser(false);
		mShootBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN://按下录制
					downY = event.getY();
					notice.setVisibility(View.VISIBLE);
					cancel.setVisibility(View.GONE);
					mRecorderView.record(VideoActivity.this.currentUser.getCacheDir() + "video/",
							new MovieRecorderView.OnRecordFinishListener() {

								@Override
								public void onRecordFinish() {
									// Setting this first makes the later ACTION_UP and ACTION_MOVE
									// events ignored, so the clip is not sent to preview twice.
									isTimeArrowed = true;
									handler.sendEmptyMessage(1);
								}
							});
					break;
				case MotionEvent.ACTION_UP://放开结束录制
					if (!isTimeArrowed) {
						notice.setVisibility(View.GONE);
						cancel.setVisibility(View.GONE);
						if (isCanceled) {
							onCancelVideo();
						} else {
							// Only a count of 3 or more is kept; at 2 or less the clip is deleted
							// through onCancelVideo.
							if (mRecorderView.getTimeCount() > 2)
								handler.sendEmptyMessage(1);
							else {
								Toast.makeText(VideoActivity.this, "录制时间太短", Toast.LENGTH_SHORT).show();
								onCancelVideo();
							}
						}
					}
					break;
				case MotionEvent.ACTION_MOVE://移动时候的动作
					if (!isTimeArrowed) {
						float moveY = event.getY();
						// A gap between 50 and 110 changes nothing, so small wobbles do not flip
						// the state. With downY 500, a finger at 380 (gap 120) arms cancel, 430
						// (gap 70) keeps the current state, and 460 (gap 40) restores normal
						// recording.
						if (downY - moveY > 110) {//往上移动时
							isCanceled = true;
							cancel.setVisibility(View.VISIBLE);
							notice.setVisibility(View.GONE);
						}
						if (downY - moveY < 50) { //正常录制
							isCanceled = false;
							notice.setVisibility(View.VISIBLE);
							cancel.setVisibility(View.GONE);
						}
					}
					break;
				}
				// Consuming every event keeps the button receiving the rest of the gesture,
				// including ACTION_MOVE and ACTION_UP.
				return true;
			}
		});
		
		//打开媒体服务
		ServiceHelper.startMediaService(this);
	}

	/**
	 * Resets both flags so the next press starts fresh, and deletes the partial file before
	 * stopping and releasing the recorder.
	 */
	public void onCancelVideo() {
		isTimeArrowed = false;
		isCanceled = false;
		if (mRecorderView.getmRecordFile() != null) {
			mRecorderView.getmRecordFile().delete();
		}
		mRecorderView.stopRecord();
		mRecorderView.releaseRecord();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		//关闭媒体服务
		stopService(new Intent(VideoActivity.this,MediaService.class)); 


		super.onDestroy();
	}

	private void viewPlay() {
		try {
			// Stopping and releasing before reading lets the file be checked and played as a
			// finished recording. An absent or empty file shows the failure toast instead.
			mRecorderView.stopRecord();
			mRecorderView.releaseRecord();
			File videoFile = mRecorderView.getmRecordFile();
			if (videoFile.exists() && videoFile.length() > 0) {
				rl_play.setVisibility(View.VISIBLE);
				String videoPath = videoFile.getPath();
				MediaMetadataRetriever retr = new MediaMetadataRetriever();
				retr.setDataSource(videoPath);
				
				mVideoView.setVideoURI(Uri.parse(videoPath));
				mVideoView.start();
				mVideoView.requestFocus();

				mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mediaPlayer) {
						mediaPlayer.start();
						mediaPlayer.setLooping(true);
					}
				});

				mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer arg0) {
						mVideoView.setVideoURI(Uri.parse(videoPath));
						mVideoView.start();
					}
				});

				mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					public boolean onError(MediaPlayer mp, int what, int extra) {
						return true;
					}
				});

				
			} else {
				Toast.makeText(VideoActivity.this, "视频录制失败,请重新录制", Toast.LENGTH_SHORT).show();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void finishActivity() {
		mRecorderView.stop();
		// The result is set only when the file exists; otherwise the activity finishes without
		// setting one, and the caller gets the default canceled result.
		if (mRecorderView.getmRecordFile().exists()) {
			Intent intent = new Intent();
			Log.d("TAG", mRecorderView.getmRecordFile().getAbsolutePath());
			intent.putExtra("path", mRecorderView.getmRecordFile().getAbsolutePath());
			intent.putExtra("second", mRecorderView.getTimeCount());
			setResult(RESULT_OK, intent);
		}
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/** 点击返回按键 **/
	public void onToolButtonClick(View v) {
		mRecorderView.stop();
		if (mRecorderView.getmRecordFile() != null) {
			mRecorderView.getmRecordFile().delete();
		}
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/** 点击取消按键 **/
	public void onCancelClick(View v) {
		// Clearing isTimeArrowed lets the next press be handled again. The preview is hidden and
		// the file deleted so the user can record anew.
		isTimeArrowed = false;
		mVideoView.stopPlayback();
		rl_play.setVisibility(View.GONE);
		notice.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
		if (mRecorderView.getmRecordFile() != null) {
			mRecorderView.getmRecordFile().delete();
		}

	}

	/** 点击确定按键 **/
	public void onOkClick(View v) {
		finishActivity();
	}

	/** 返回按键 **/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled like the tool button, which stops the recorder and deletes the file
		// before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onToolButtonClick(null);
		}
		return super.onKeyDown(keyCode, event);
	}
}
