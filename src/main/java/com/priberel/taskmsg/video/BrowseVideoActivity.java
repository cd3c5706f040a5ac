/*
 * Pages through the video paths passed in the launching intent, with one inflated video_play view
 * per path, and loops only the selected page's video. mVideoView holds the one playing view, and
 * each page change stops it before playVideo starts the new page. The adapter keeps every page
 * view attached, so playback starts only from the page change listener or from the single-page
 * case in instantiateItem. Tapping a page's frame stops playback and closes the screen.
 */
package com.priberel.taskmsg.video;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;

import java.util.ArrayList;

/**
 * 视频预览界面,不支持接收msgId参数
 * 
 *
 */
public class BrowseVideoActivity extends BaseActivity {
	private VideoView mVideoView;
	private ViewPager pager;
	private RelativeLayout photo_relativeLayout;
	private ArrayList<View> listViews = new ArrayList<View>();
	private ArrayList<String> videos = new ArrayList<String>();

	private boolean isFirst;

	private MyPageAdapter adapter;

	/**
	 * 初始化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		photo_relativeLayout = (RelativeLayout) findViewById(R.id.photo_relativeLayout);
		photo_relativeLayout.setVisibility(View.GONE);

		Intent intent = getIntent();
		int id = intent.getIntExtra("ID", 0);
		// The video_path extra is required: if it is absent this list is null and the loop below
		// throws.
		videos = intent.getStringArrayListExtra("video_path");
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setOnPageChangeListener(pageChangeListener);

		for (int i = 0; i < videos.size(); i++) {
			View view = LayoutInflater.from(this).inflate(R.layout.video_play,
					null);
			listViews.add(view);
		}
		adapter = new MyPageAdapter(listViews);
		pager.setAdapter(adapter);
		// With more than one page, moving to page 1 and then back to 0 makes page 0 a real
		// selection, so onPageSelected starts it. isFirst makes the listener skip the passing stop
		// at page 1. A single page is started by instantiateItem instead.
		if (id == 0){
			if (listViews.size() > 1) {
				isFirst = true;
				pager.setCurrentItem(1);
			}
			pager.setCurrentItem(0);
		}else{
			pager.setCurrentItem(id);
		}
	}



	class MyPageAdapter extends PagerAdapter {
		private ArrayList<View> lists;
		private int size;

		public MyPageAdapter(ArrayList<View> listViews) {
			this.lists = listViews;
			// The count is fixed here, so views added to the list later are not paged.
			size = listViews == null ? 0 : listViews.size();
		}

		public int getCount() {
			return size;
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (position == 0 && lists.size() == 1)
				playVideo(position);
			// destroyItem leaves views in the container, so the view is detached first. Adding it
			// again then does not fail on a view that already has a parent.
			container.removeView(lists.get(position));
			container.addView(lists.get(position));
			return lists.get(position);
			
		}
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageSelected(int position) {
			if (mVideoView != null) {
				mVideoView.stopPlayback();
				mVideoView = null;
			}
			if (position == 1 && isFirst) {
				isFirst = false;
				return;
			}
			playVideo(position);
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		public void onPageScrollStateChanged(int arg0) {

		}

	};

	public void playVideo(final int position) {
		View view = listViews.get(position);
		mVideoView = (VideoView) view.findViewById(R.id.video_view);
		FrameLayout video_layout = (FrameLayout) view.findViewById(R.id.video);
		mVideoView.setVideoURI(Uri.parse(videos.get(position)));
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.start();
				mediaPlayer.setLooping(true);
			}
		});

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer arg0) {
				mVideoView.setVideoURI(Uri.parse(videos.get(position)));
				mVideoView.start();
			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			// Returning true marks the error as handled, so no default error handling follows and
			// the page stays without playback.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return true;
			}
		});
		video_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mVideoView.stopPlayback();
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
	}

}
