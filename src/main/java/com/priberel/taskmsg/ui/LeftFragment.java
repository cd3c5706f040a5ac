/*
 * Fragment that shows the current user's photo, name and signature, and routes taps to the
 * settings, signature, password and photo screens, or to quit and logout. The view is inflated
 * once and reused, and the photo loads a second later through a Handler. Changing the photo takes
 * two activity results. A picker returns photos, their paths go to a clipping screen, and the
 * clipped file is then stored in the cache, broadcast and uploaded on a background thread.
 */
package com.priberel.taskmsg.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clip.clippic.MainActivity;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.set.ChangePassActivity;
import com.priberel.taskmsg.ui.set.SetCenterActivity;
import com.priberel.taskmsg.ui.set.SetMottoActivity;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServiceHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.photoselector.model.PhotoModel;
import com.photoselector.util.CommonUtils;

import java.util.List;

public class LeftFragment extends Fragment {
	 private Handler handler = new Handler();
	MeansApplication app;
	private View currentView;
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;

	public LeftFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// currentView caches the inflated layout, so later calls return the same view and the
		// setup below runs once per fragment instance.
		if (currentView == null) {
			app = Utility.GetApplication(getActivity());
			currentView = inflater.inflate(R.layout.fragment_left, container, false);
			initImg();
			// showPhoto runs about 1000 ms later on the main thread and checks the user and the
			// view again before loading.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showPhoto();
				}
			}, 1000);
			showMotto();
			showUserName();
			showChpwd();
		}
		return currentView;
	}

	public View getCurrentView(){
		return currentView;
	}
	private void initImg(){
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				// 解码图像的配置
				.bitmapConfig(Bitmap.Config.RGB_565)
						// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)
						// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(false)
						// 设置成圆形图片
				.displayer(new CircleBitmapDisplayer(true))
						// 设置图片的缩放类型
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// The loader comes from BitmapHelper's user-head configuration; showUser pairs it with the
		// circular options built above.
		imageLoader = BitmapHelper.getImageLoader(getActivity(), BitmapHelper.ImageLoaderType_userHead);
	}
    public void showPhoto() {
		if (app.getCurrentUser(false) == null || currentView == null) {
			return;
		}
		showUser();
	}

    private void showUser(){
		// Any exception here is printed and leaves whatever image the view already had.
		try {
			ImageView photoView = (ImageView) currentView.findViewById(R.id.userPhoto);
			Local_user ly = app.getCurrentUser(false);
            String headPath = UserHelper.getUserHead(getActivity(),ly.getUser_id(), null, null);
           
            imageLoader.displayImage(headPath, photoView, defaultDisplayImageOptions);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void showMotto() {
		// A null motto leaves the TextView as inflated; an empty one is replaced by a prompt
		// inviting the user to set it.
		if (app.getCurrentUser(false) == null || app.getCurrentUser(false).getMotto() == null)
			return;
		String mValue = app.getCurrentUser(false).getMotto();
		if (mValue.equals("")) {
			mValue = "您还没有设置个性签名，请点击这里设置";
		}
		TextView motto = (TextView) currentView.findViewById(R.id.motto);
		motto.setText(mValue);
	}

	public void showUserName() {
		if (app.getCurrentUser(false) == null || TextUtils.isEmpty(app.getCurrentUser(false).getName()))
			return;
		TextView motto = (TextView) currentView.findViewById(R.id.username);
		motto.setText(app.getCurrentUser(false).getName());
	}

	public void showChpwd() {
		// The change-password row is hidden only when disable_chpwd is exactly 1; any other value
		// keeps it visible.
		if (app.getCurrentUser(false) == null || app.getCurrentUser(false).getDisable_chpwd().intValue() != 1)
			return;
		LinearLayout chpwdline = (LinearLayout) currentView.findViewById(R.id.line_changepass);
		chpwdline.setVisibility(View.GONE);
	}

	public void btnClick(View v) {
		// Routes a tapped view by id; two ids each lead to the motto and photo flows, and unknown
		// ids do nothing.
		int id = v.getId();

		if (id == R.id.line_set)
			onSetClick();
		else if (id == R.id.line_quit)
			onQuitClick();
		else if (id == R.id.line_logout)
			onLogoutClick();
		else if (id == R.id.line_motto || id == R.id.line_set_motto)
			onMottoClick();
		else if (id == R.id.line_changepass)
			onChangePasswordClick();
		else if (id == R.id.line_changephoto || id == R.id.photoframe)
			onChangePhotoClick();

	}

	public void onSetClick() {
		CommonUtils.launchActivity(this, SetCenterActivity.class);
	}

	public void onQuitClick() {
		// 关闭漂浮窗
		try {
			ServiceHelper.stopFloatService(getActivity());
			//清除所有通知
			NotificationManager mn = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			mn.cancelAll();
			app.quit();
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
		// 退出程序
		try {
			app.mainActivity.finish();
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
		try {
			System.exit(0);
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	public void onLogoutClick() {
		//切换账号时判断是否有未断开的电话
		if(ServiceHelper.isServiceWork(getActivity(), "com.priberel.taskmsg.ui.webrtc.FloatService")){
			Toast.makeText(getActivity(), "切换账号前请先结束当前通话...", Toast.LENGTH_SHORT).show();
		}else{
			try {
				//清除所有通知
				NotificationManager mn = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				mn.cancelAll();
				//关闭主界面
				app.mainActivity.finish();
			} catch (Exception ex) {
				Utility.DebugError(ex);
			}
			try {
				//停止循环事件
				app.isTimer=false;
				app.callUsers.clear();
				app.logout(true, null);
				//发送清除缓存广播
				BroadcastHelper.getInstance().sendNativeBroadcast(getActivity(),"com.taskmsg.clearPrivateCache",null);
			} catch (Exception e) {
				Utility.DebugError(e);
			}
		}
	}

	public void onMottoClick() {
		CommonUtils.launchActivity(this, SetMottoActivity.class);
	}

	public void onChangePasswordClick() {
		CommonUtils.launchActivity(this, ChangePassActivity.class);
	}

	public void onChangePhotoClick() {
		MediaHelper.ClipPhoto(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// First stage: the picker result must carry type "clip" and a serialized PhotoModel
			// list. A null or empty list returns here without cropping.
			if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value() && data!=null  && data.getExtras() != null) {
				String type  = data.getExtras().getString("type");
				if(type != null && type.equals("clip")) {
					List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
					if (photos == null || photos.isEmpty()) {
						return;
					}
					// Each path is appended with a leading "|" and the first character is dropped,
					// so photos a.jpg and b.jpg give "|a.jpg|b.jpg", then "a.jpg|b.jpg", passed as
					// the "path" extra.
					StringBuffer sb = new StringBuffer();
					for (PhotoModel photo : photos) {
						sb.append("|" + photo.getOriginalPath());
					}
					if (!TextUtils.isEmpty(sb.toString())) {
						String paths = sb.toString().substring(1);
						Intent intent = new Intent(getActivity(), MainActivity.class);
						intent.putExtra("path", paths);
						CommonUtils.launchActivityForResult(this, intent, MediaHelper.ActivityRequestCode.ClipPhoto.value());
						// Returning here keeps the picker result away from the ClipPhoto check
						// below.
						return;
					}
				}
			}
			if (requestCode == MediaHelper.ActivityRequestCode.ClipPhoto.value()) {
				// The second stage runs off the main thread. The clipped file at "path" goes
				// through FileHelper.cutGeneralFile into users/selfHead/ under the name user id +
				// ".timg". A changeSelfHead broadcast then carries the new path, and IMHelper
				// uploads the file as sys.userHead with a fresh GUID.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (data != null && data.hasExtra("path")) {
							String path = data.getExtras().getString("path");
                            String cachePath = FileHelper.getCacheDir("users/selfHead/");
							String newFileName = app.getCurrentUser(false).getUser_id() + ".timg";
							FileHelper.cutGeneralFile(path,cachePath, newFileName);
							BroadcastHelper.getInstance().sendNativeBroadcast(getActivity(),"com.taskmsg.changeSelfHead",cachePath + newFileName);
							IMHelper.uploadAttach(app, "sys.userHead", cachePath + newFileName, Utility.GetGUID(), app.getCurrentUser(false).getUser_id(), true);
						}
					}
				}).start();
			}
		}
	}

}
