package com.priberel.taskmsg.audio;

/**
 * 语音播放结束回调
 */
public interface VoicePlayListener {
    void onFinish(String path);
}
