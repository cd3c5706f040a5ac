package com.priberel.taskmsg.video;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.priberel.taskmsg.util.Utility;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 小视频录制控件：摄像头预览 + MediaRecorder 录制 MP4，底部进度条显示已录时长，最长 RECORD_MAX_TIME 秒
 */
public class MovieRecorderView extends LinearLayout implements SurfaceHolder.Callback {

    public interface OnRecordFinishListener {
        void onRecordFinish();
    }

    private static final int RECORD_MAX_TIME = 10;// 秒
    private static final int VIDEO_WIDTH = 640;
    private static final int VIDEO_HEIGHT = 480;

    private Context mContext;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private ProgressBar mProgressBar;
    private MediaRecorder mMediaRecorder;
    private Camera mCamera;
    private Timer mTimer;
    private File mRecordFile;
    private int mTimeCount;
    private boolean isRecording;
    private OnRecordFinishListener mOnRecordFinishListener;

    public MovieRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(VERTICAL);
        mSurfaceView = new SurfaceView(context);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mProgressBar.setMax(RECORD_MAX_TIME);
        addView(mProgressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
    }

    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        initCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stop();
    }

    private void initCamera() {
        if (mCamera != null) return;
        try {
            mCamera = Camera.open();
            mCamera.setDisplayOrientation(90);
            Camera.Parameters params = mCamera.getParameters();
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                mCamera.setParameters(params);
            }
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            Utility.DebugError(e);
            freeCamera();
        }
    }

    private void freeCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.lock();
            } catch (Exception e) {
                // 已释放
            }
            mCamera.release();
            mCamera = null;
        }
    }

    /** 开始录制到 dirPath 下的新文件；到最长时间时停止并回调 */
    public void record(String dirPath, OnRecordFinishListener listener) {
        mOnRecordFinishListener = listener;
        try {
            File dir = new File(dirPath);
            if (!dir.exists()) dir.mkdirs();
            mRecordFile = new File(dir, "VID_" + Utility.GetGUID() + ".mp4");
            initCamera();
            mMediaRecorder = new MediaRecorder();
            if (mCamera != null) {
                mCamera.unlock();
                mMediaRecorder.setCamera(mCamera);
            }
            mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoSize(VIDEO_WIDTH, VIDEO_HEIGHT);
            mMediaRecorder.setVideoEncodingBitRate(1024 * 1024);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOrientationHint(90);
            mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            isRecording = true;
        } catch (Exception e) {
            Utility.DebugError(e);
            releaseRecord();
            return;
        }
        mTimeCount = 0;
        mProgressBar.setProgress(0);
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mTimeCount++;
                mProgressBar.setProgress(mTimeCount);
                if (mTimeCount >= RECORD_MAX_TIME) {
                    stopRecord();
                    if (mOnRecordFinishListener != null) mOnRecordFinishListener.onRecordFinish();
                }
            }
        }, 1000, 1000);
    }

    /** 已录制秒数 */
    public int getTimeCount() {
        return mTimeCount;
    }

    public File getmRecordFile() {
        return mRecordFile;
    }

    public synchronized void stopRecord() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mProgressBar.setProgress(0);
        if (mMediaRecorder != null && isRecording) {
            isRecording = false;
            mMediaRecorder.setOnErrorListener(null);
            try {
                mMediaRecorder.stop();
            } catch (Exception e) {
                // 录制太短时 stop 会抛出异常
                Utility.DebugError(e);
            }
        }
    }

    public synchronized void releaseRecord() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
            if (mCamera != null) {
                try {
                    mCamera.lock();// 录制结束，取回摄像头
                } catch (Exception e) {
                    Utility.DebugError(e);
                }
            }
        }
    }

    /** 停止录制并释放摄像头 */
    public void stop() {
        stopRecord();
        releaseRecord();
        freeCamera();
    }
}
