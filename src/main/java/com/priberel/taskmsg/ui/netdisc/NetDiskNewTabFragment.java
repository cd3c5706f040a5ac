/*
 * Shows a tab page with the current user's avatar and storage usage, and routes taps on its
 * entries to other net-disk screens. onCreateView inflates the layout, hides the title bar and
 * creates handler. It then sets up a circular image loader, shows the avatar and starts a
 * background fetch of the user's space. The usage text and progress bar are updated through posts
 * to handler. onNetDiskClick maps view ids onto three navigation helpers, and a RESULT_OK return
 * from the file browser (request 1001) fetches usage again.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseTabFragment;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NetDiskNewTabFragment extends BaseTabFragment {

	private Handler handler;
	public BroadcastReceiver netdiskReceiver = null;

	private RelativeLayout rl_titlebar;
	private ImageView photo;
	private TextView text_space;
	private ProgressBar progress;

	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;// 显示图片初始配置

	/**
	 * The title set here is what onSelect passes to the host's changeTitle.
	 */
	public NetDiskNewTabFragment() {
		this.title = "云盘";
	}

	/**
	 * Stores the given context, which onCreateView later replaces with the inflated view's
	 * context.
	 */
	public static NetDiskNewTabFragment newInstance(Context context) {
		NetDiskNewTabFragment newFragment = new NetDiskNewTabFragment();
		newFragment.context = context;
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_netdisk, null);
		this.context = view.getContext();

		photo = (ImageView) view.findViewById(R.id.photo);
		text_space = (TextView) view.findViewById(R.id.text_space);
		progress = (ProgressBar) view.findViewById(R.id.progress);

		rl_titlebar = (RelativeLayout) view.findViewById(R.id.rl_titlebar);
		rl_titlebar.setVisibility(View.GONE);

		// Created before initImg, showPhoto and getSpaceSize, because the last two post work to
		// it.
		handler = new Handler();

		initImg();
		showPhoto();
		getSpaceSize();
		
		
		return view;
	}

	/**
	 * Avatar options use RGB_565 bitmaps, a memory cache without a disk cache, circular display
	 * and exact stretched scaling. The loader is fetched for the user-head image type.
	 */
	private void initImg() {
		this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisk(false)
				// 设置下载的图片是否缓存在SD卡中
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();// 设置显示图片的类型
		this.imageLoader = BitmapHelper.getImageLoader(getActivity(),BitmapHelper.ImageLoaderType_userHead);
	}

	/**
	 * Runs on the UI thread through handler. A null current user makes lu.getUser_id() throw
	 * inside the try, so the failure is only printed and the avatar is left unchanged.
	 */
	public void showPhoto() {
		handler.post(new Runnable() {
			public void run() {
				Local_user lu = getApp(context).getCurrentUser(false);
				try {
					
					String headPath = UserHelper.getUserHead(getActivity(),lu.getUser_id(),null,null);
					imageLoader.displayImage(headPath, photo, defaultDisplayImageOptions);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Fetches "personal/getUserSize" on a background thread and posts the display update back. On
	 * a non-zero code, only the message is logged. Any parse failure, such as a free or percent
	 * value that is not numeric, aborts the update and is printed by the catch.
	 */
	private void getSpaceSize() {
		new Thread(new Runnable() {
			public void run() {
				try {
					final HashMap<String, Object> reqMap = ServerHelper
							.createArgsMap(getApp(context), true);
					final HashMap<String, Object> resMap = ServerHelper
							.RequestService("netdisk",
									"personal/getUserSize", reqMap,
									getApp(context));
					if (resMap.get("code").toString().equals("0")) {
						HashMap<String, Object> di = (HashMap<String, Object>) resMap
								.get("di");
						final String limit = di.get("limit").toString();
						final String used = di.get("used").toString();
						final Long free = Long.parseLong(di.get("free")
								.toString());
						final float percent = Float.parseFloat(di.get("percent").toString());

						handler.post(new Runnable() {
							@Override
							public void run() {
								// Shows the two server strings as given; used "120" and limit
								// "500" display as 120/500.
								text_space.setText(used + "/" + limit);
								
								// Values below 0.5, including negatives, give 0; others round to
								// the nearest int. For example, 0.4 gives 0, 0.5 gives 1 and 37.6
								// gives 38.
								int progre = 0;
								if(percent >= 0.5){
									progre = Math.round(percent);
								}
								progress.setProgress(progre);
							}
						});

					} else {
						// If "message" is absent, toString throws and the catch below prints it.
						Utility.DebugMsg(resMap.get("message").toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Each entry id opens one screen; ids not listed fall through and do nothing.
	 */
	public void onNetDiskClick(View v) {
		switch (v.getId()) {
		case R.id.ll_my_file:
			onToNetdisk(0, "我的文件");
			break;
		case R.id.ll_public_file:
			onToNetdisk(1, "公共文件");
			break;
		case R.id.ll_share_myfile:
			onToShare("我的共享");
			break;
		case R.id.ll_share_otherfile:
			onToShare("他人共享");
			break;
		case R.id.ll_native_document:
			onToRecord("文档", "file");
			break;
		case R.id.ll_native_pic:
			onToRecord("图片", "image");
			break;
		case R.id.ll_native_audio:
			onToRecord("语音", "voice");
			break;
		case R.id.ll_native_video:
			onToRecord("视频", "video");
			break;
		}
	}

	/**
	 * Passes look and title as LOOK and TITLE extras. It starts the screen for result with request
	 * code 1001 so onActivityResult can refresh the usage display.
	 */
	private void onToNetdisk(int look, String title) {
		Intent intent = new Intent(context, NetdiskActivity.class);
		intent.putExtra("LOOK", look);
		intent.putExtra("TITLE", title);
		startActivityForResult(intent, 1001);
	}

	/**
	 * Chooses the screen by exact match on the title text; any name other than "我的共享" opens
	 * OtherShareActivity. The name is also passed as the "type" extra.
	 */
	private void onToShare(String name) {
		Intent intent;
		if (name.equals("我的共享")) {
			intent = new Intent(this.context, MyShareActivity.class);
		} else {
			intent = new Intent(this.context, OtherShareActivity.class);
		}
		intent.putExtra("type", name);
		startActivity(intent);
	}

	/**
	 * Opens the record screen with the given display title and type key, e.g. "image" for
	 * pictures.
	 */
	private void onToRecord(String title, String type) {
		Intent intent = new Intent(this.context, NetDiskFileRecordActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		startActivity(intent);
	}

	/**
	 * Usage is fetched again only when request 1001 returns RESULT_OK. This cast requires the
	 * stored context to be an Activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity context = (Activity) this.context;
		if (resultCode == context.RESULT_OK && requestCode == 1001) {
			getSpaceSize();
		}
	}
	
	/**
	 * Passes an empty menu list to the host and sets its title to this tab's title. Both casts
	 * require context to be a TaskmsgActivity.
	 */
	@Override
	public void onSelect() {
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		((TaskmsgActivity) context).createMoreMenu(moreMenuList);
		((TaskmsgActivity) context).changeTitle(title);
	}

	/**
	 * Delegates the back key to the host activity, which also requires context to be a
	 * TaskmsgActivity.
	 */
	@Override
	public void onBackKey() {
		((TaskmsgActivity) context).onBackKey();
	}

}
