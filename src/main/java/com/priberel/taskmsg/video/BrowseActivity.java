package com.priberel.taskmsg.video;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.BitmapHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天图片和视频浏览（参数 path: 文件路径列表，page: 当前页），视频翻到时自动循环播放，点击关闭
 */
public class BrowseActivity extends BaseActivity {

    private static final String[] VIDEO_EXT = {".mp4", ".3gp", ".avi", ".mov", ".mkv", ".wmv", ".flv", ".rmvb"};

    private List<String> paths = new ArrayList<String>();
    private List<View> views = new ArrayList<View>();
    private VideoView mVideoView;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        ((RelativeLayout) findViewById(R.id.photo_relativeLayout)).setVisibility(View.GONE);
        List<String> list = (List<String>) getIntent().getSerializableExtra("path");
        if (list != null) paths.addAll(list);
        int page = getIntent().getIntExtra("page", 0);

        imageLoader = BitmapHelper.getImageLoader(this, BitmapHelper.ImageLoaderType_gallery);
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.drawable.default_image)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        };
        for (String path : paths) {
            View view;
            if (isVideo(path)) {
                view = LayoutInflater.from(this).inflate(R.layout.video_play, null);
                view.findViewById(R.id.video).setOnClickListener(close);
            } else {
                ImageView iv = new ImageView(this);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageLoader.displayImage(Uri.fromFile(new File(path)).toString(), iv, options);
                iv.setOnClickListener(close);
                view = iv;
            }
            views.add(view);
        }

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return views.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(views.get(position));
                return views.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                play(position);
            }
        });
        if (page < 0 || page >= paths.size()) page = 0;
        pager.setCurrentItem(page);
        if (paths.size() > 0) play(page);
    }

    private boolean isVideo(String path) {
        String lower = path.toLowerCase();
        for (String ext : VIDEO_EXT) {
            if (lower.endsWith(ext)) return true;
        }
        return false;
    }

    private void play(final int position) {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView = null;
        }
        if (!isVideo(paths.get(position))) return;
        mVideoView = (VideoView) views.get(position).findViewById(R.id.video_view);
        mVideoView.setVideoURI(Uri.fromFile(new File(paths.get(position))));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });
    }

    private void close() {
        if (mVideoView != null) mVideoView.stopPlayback();
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onBackKey() {
        close();
    }
}
