package com.priberel.taskmsg.video;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.webrtc.MediaService;

import java.io.File;

/**
 * 视频播放（参数 video_path），循环播放，点击关闭
 */
public class VideoPlayActivity extends BaseActivity {

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play);
        final String path = getIntent().getStringExtra("video_path");
        mVideoView = (VideoView) findViewById(R.id.video_view);
        FrameLayout video_layout = (FrameLayout) findViewById(R.id.video);
        video_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        if (path == null || (path.startsWith("/") && !new File(path).exists())) {
            Toast.makeText(this, "播放失败,视频文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }
        mVideoView.setVideoURI(Uri.parse(path));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(VideoPlayActivity.this, "视频无法播放", Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        mVideoView.requestFocus();
    }

    private void close() {
        mVideoView.stopPlayback();
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackKey() {
        close();
    }

    @Override
    protected void onDestroy() {
        // 关闭播放前打开的媒体服务
        stopService(new Intent(this, MediaService.class));
        super.onDestroy();
    }
}
