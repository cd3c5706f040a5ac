package com.priberel.taskmsg.ui.webrtc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IBinder;

import com.priberel.taskmsg.util.Utility;

/**
 * 媒体服务：通话、视频播放期间占用音频焦点，使其它播放器暂停；服务停止时归还焦点
 */
public class MediaService extends Service {
    private AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Utility.DebugMsg("MediaService 音频焦点变化：" + focusChange);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (audioManager != null) {
            int res = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (res != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Utility.DebugMsg("MediaService 未获得音频焦点");
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
