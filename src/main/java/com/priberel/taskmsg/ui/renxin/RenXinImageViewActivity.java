/*
 * Pages through a list of images taken from the intent, opening at the given index, and each page
 * is a RenXinImageDetailFragment. The page listener records the selected index in currentPostion,
 * and the delete handler uses that index. Deleting rebuilds the adapter over the shortened list.
 * Both the OK handler and deleting the last image return the remaining list under "pics" with
 * RESULT_OK and finish.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.workcircleImage.HackyViewPager;

import java.util.ArrayList;

public class RenXinImageViewActivity extends FragmentActivity {
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	private static final String STATE_POSITION = "state_position";

	private HackyViewPager mPager;
	private int pagerPosition;
	private ImagePagerAdapter mAdapter;
	/**
	 * The list from the intent replaces this initial empty list; delete edits it in place, and it
	 * is the list returned to the caller.
	 */
	ArrayList<String> pics = new ArrayList<String>();
	private String flag;
	private int currentPostion;
	private Button btn_del;
	private Button btn_ok;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.renxin_image_view);
		Intent intent = getIntent();
		pagerPosition = intent.getIntExtra(EXTRA_IMAGE_INDEX, 0);
		pics = intent.getStringArrayListExtra(EXTRA_IMAGE_URLS);
		mPager = (HackyViewPager) findViewById(R.id.viewPager);
		btn_del = (Button) findViewById(R.id.btn_del);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), pics);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentPostion = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			
            }
			});
		// After recreation the saved position overrides the index from the intent.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		mPager.setCurrentItem(pagerPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores only the pager position, which onCreate reads back under the same key.
		outState.putInt(STATE_POSITION, mPager.getCurrentItem());
	}

	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		public ArrayList<String> images;

		public ImagePagerAdapter(FragmentManager fm, ArrayList<String> images) {
			super(fm);
			this.images = images;
		}

		@Override
		public int getCount() {
			return images == null ? 0 : images.size();
		}

		@Override
		public Fragment getItem(int position) {
			String url = images.get(position);
			// The flag field is shared and overwritten on each getItem call. For example,
			// "photos/a.jpg" contains "/" and counts as native, while a bare code such as "abc123"
			// counts as web.
			if(url.contains(".") || url.contains("/"))
				flag = "native";
			else
				flag = "web";
			return RenXinImageDetailFragment.newInstance(url,flag);
		}

	}

	/** 删除 */
	public void onImageDelClick(View view) {
		// Removing the only image ends the screen at once and returns an empty list.
		if (pics.size() == 1) {
			pics.clear();
			onDeal();
		} else {
			int size = pics.size();
			// A new adapter is set so the pager drops its old pages and rebuilds them from the
			// shortened list. For example, with 4 images at index 3 (the last), 3 equals size-1,
			// so the pager jumps to 0. At index 2 it stays at 2, which now shows the image that
			// moved into that slot.
			pics.remove(currentPostion);
			mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), pics);
			mPager.setAdapter(mAdapter);
			if (currentPostion == 0 || currentPostion == size - 1) {
				currentPostion = 0;
				mPager.setCurrentItem(0);
			} else {
				mPager.setCurrentItem(currentPostion);
			}
		}
	}

	/** 确定 */
	public void onImageOkClick(View view) {
		onDeal();
	}

	private void onDeal() {
		Intent intent = new Intent();
		// An ArrayList of String is Serializable, so it travels in the result under the key
		// "pics".
		intent.putExtra("pics", pics);
		setResult(RESULT_OK, intent);
		finish();
	}

}
