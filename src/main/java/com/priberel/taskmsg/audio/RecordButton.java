package com.priberel.taskmsg.audio;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.R;

/**
 * 按住说话按钮：按下开始录音，上滑取消，松开结束；最长60秒，不足1秒无效
 */
public class RecordButton extends Button {

    public interface RecordListener {
        void recordStart();

        void recordEnd(String filePath, int seconds);
    }

    private static final int MIN_RECORD_TIME = 1;
    private static final int MAX_RECORD_TIME = 60;
    private static final int[] VOLUME_IMAGES = {R.drawable.record_animate_01, R.drawable.record_animate_02,
            R.drawable.record_animate_03, R.drawable.record_animate_04, R.drawable.record_animate_05,
            R.drawable.record_animate_06, R.drawable.record_animate_07, R.drawable.record_animate_08,
            R.drawable.record_animate_09, R.drawable.record_animate_10, R.drawable.record_animate_11,
            R.drawable.record_animate_12, R.drawable.record_animate_13, R.drawable.record_animate_14};

    private RecordStrategy audioRecorder;
    private RecordListener recordListener;
    private Dialog recordDialog;
    private ImageView iv_record;
    private TextView tv_record;
    private boolean recording = false;
    private boolean canceled = false;
    private float downY;
    private long startTime;
    private Handler handler = new Handler();

    private Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!recording) return;
            float seconds = (System.currentTimeMillis() - startTime) / 1000f;
            if (seconds >= MAX_RECORD_TIME) {
                finishRecord();
                return;
            }
            if (!canceled) {
                double ratio = audioRecorder.getAmplitude() / 600.0;
                int db = ratio > 1 ? (int) (20 * Math.log10(ratio)) : 0;
                int index = db < 5 ? 0 : Math.min(VOLUME_IMAGES.length - 1, (db - 5) / 2 + 1);
                iv_record.setImageResource(VOLUME_IMAGES[index]);
                int rest = (int) (MAX_RECORD_TIME - seconds);
                tv_record.setText(rest <= 10 ? "还可以录制" + rest + "秒" : "向上滑动可取消录音");
            }
            handler.postDelayed(this, 100);
        }
    };

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAudioRecord(RecordStrategy audioRecorder) {
        this.audioRecorder = audioRecorder;
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (audioRecorder == null) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                startRecord();
                break;
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    if (downY - event.getY() > 80) {
                        setCanceled(true);
                    } else if (downY - event.getY() < 50) {
                        setCanceled(false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                finishRecord();
                break;
            case MotionEvent.ACTION_CANCEL:
                canceled = true;
                finishRecord();
                break;
        }
        return true;
    }

    private void startRecord() {
        if (recording) return;
        if (recordListener != null) recordListener.recordStart();
        canceled = false;
        audioRecorder.ready();
        audioRecorder.start();
        if (audioRecorder.getFilePath() == null) {
            Toast.makeText(getContext(), "无法录音，请检查麦克风", Toast.LENGTH_SHORT).show();
            return;
        }
        recording = true;
        startTime = System.currentTimeMillis();
        showDialog();
        setText("松开 结束");
        handler.post(ticker);
    }

    private void setCanceled(boolean cancel) {
        canceled = cancel;
        if (cancel) {
            iv_record.setImageResource(R.drawable.record_cancel);
            tv_record.setText("松开手指可取消录音");
        } else {
            tv_record.setText("向上滑动可取消录音");
        }
    }

    private void finishRecord() {
        if (!recording) return;
        recording = false;
        handler.removeCallbacks(ticker);
        audioRecorder.stop();
        setText("按住 说话");
        if (recordDialog != null) recordDialog.dismiss();
        int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
        if (canceled) {
            audioRecorder.deleteOldFile();
        } else if (seconds < MIN_RECORD_TIME) {
            audioRecorder.deleteOldFile();
            Toast.makeText(getContext(), "时间太短  录音失败", Toast.LENGTH_SHORT).show();
        } else if (recordListener != null) {
            recordListener.recordEnd(audioRecorder.getFilePath(), Math.min(seconds, MAX_RECORD_TIME));
        }
        canceled = false;
    }

    private void showDialog() {
        if (recordDialog == null) {
            recordDialog = new Dialog(getContext());
            recordDialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            layout.setPadding(40, 40, 40, 40);
            layout.setBackgroundColor(Color.parseColor("#99000000"));
            iv_record = new ImageView(getContext());
            tv_record = new TextView(getContext());
            tv_record.setTextColor(Color.WHITE);
            tv_record.setTextSize(14);
            int size = (int) (100 * getResources().getDisplayMetrics().density);
            layout.addView(iv_record, new LinearLayout.LayoutParams(size, size));
            layout.addView(tv_record);
            recordDialog.setContentView(layout);
            recordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        iv_record.setImageResource(R.drawable.record_animate_01);
        tv_record.setText("向上滑动可取消录音");
        recordDialog.show();
    }
}
