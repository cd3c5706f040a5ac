package com.priberel.taskmsg.audio;

import android.content.Context;
import android.media.MediaRecorder;

import com.priberel.taskmsg.util.Utility;

import java.io.File;

/**
 * 用 MediaRecorder 录制 AMR 语音，文件保存在 dirPath 下（GUID.amr）
 */
public class AudioRecorder implements RecordStrategy {

    private MediaRecorder recorder;
    private String dirPath;
    private String filePath;
    private boolean isRecording = false;
    private Context context;

    public AudioRecorder(String dirPath, Context context) {
        this.dirPath = dirPath.endsWith("/") ? dirPath : dirPath + "/";
        this.context = context;
    }

    @Override
    public void ready() {
        File dir = new File(dirPath);
        if (!dir.exists()) dir.mkdirs();
        filePath = dirPath + Utility.GetGUID() + ".amr";
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(filePath);
    }

    @Override
    public void start() {
        if (isRecording || recorder == null) return;
        try {
            recorder.prepare();
            recorder.start();
            isRecording = true;
        } catch (Exception e) {
            // 没能开始录音（如没有麦克风权限或麦克风被占用）：不留文件，getFilePath 为 null
            Utility.DebugError(e);
            release();
            deleteOldFile();
            filePath = null;
        }
    }

    @Override
    public void stop() {
        if (isRecording) {
            try {
                recorder.stop();
            } catch (Exception e) {
                // 录音时间过短时 stop 会抛出异常
                Utility.DebugError(e);
            }
            isRecording = false;
        }
        release();
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        isRecording = false;
    }

    @Override
    public void deleteOldFile() {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) file.delete();
        }
    }

    @Override
    public double getAmplitude() {
        if (!isRecording || recorder == null) return 0;
        try {
            return recorder.getMaxAmplitude();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getFilePath() {
        return filePath;
    }
}
