package com.priberel.taskmsg.ui.album;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.HashMap;

public class AlbumActivity extends BaseActivity{
	private ImageView iv_ShowPersonPhoto,iv_ShowPublicPhoto;
	private LinearLayout ll_ShowPersonPhoto,ll_ShowPublicPhoto;
	private Handler handler;
	private int userId;
	private DisplayImageOptions userHeadImageOptions;
    private ImageLoader imageLoader;
	private String order=null,lookAuth;
	private int public_count=0;
	private int private_count=0;
	private String userCover;
	private String orgCover;
	private String userHeadPaht;
	private TextView tv_PublicCount,tv_PrivateCount;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIHelper.showStatusBar(this);
		setContentView(R.layout.activity_album);
		
		Button btnBack = (Button) this.findViewById(R.id.btn_back);
		btnBack.setText("返回");
		
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText("相册");
		
		handler=new Handler();
		iv_ShowPersonPhoto=(ImageView) findViewById(R.id.iv_show_personphoto);
		iv_ShowPublicPhoto=(ImageView) findViewById(R.id.iv_show_publicphoto);
		ll_ShowPersonPhoto=(LinearLayout) findViewById(R.id.ll_show_personphoto);
		ll_ShowPublicPhoto=(LinearLayout) findViewById(R.id.ll_show_publicphoto);
		
		tv_PrivateCount=(TextView) findViewById(R.id.tv_private_count);
		tv_PublicCount=(TextView) findViewById(R.id.tv_public_count);
		
		userId = app.getCurrentUser(false).getUser_id();
		userHeadImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader  = BitmapHelper.getImageLoader(this,
				BitmapHelper.ImageLoaderType_userHead);
       ll_ShowPersonPhoto.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			Intent intentPerson = new Intent(
					AlbumActivity.this,
					ShowAlbumActivity.class);
			intentPerson.putExtra("lookAuth", "0");
			if(!TextUtils.isEmpty(order))
			intentPerson.putExtra(order, "name");
			startActivity(intentPerson);
		}
	});
  ll_ShowPublicPhoto.setOnClickListener(new View.OnClickListener() {
	
	@Override
	public void onClick(View arg0) {
		Intent intentPublic = new Intent(
				AlbumActivity.this,
				ShowAlbumActivity.class);
		intentPublic.putExtra("lookAuth", "1");
		if(!TextUtils.isEmpty(order))
		intentPublic.putExtra(order, "name");
		startActivity(intentPublic);
	}

	
});
  btnBack.setOnClickListener(new View.OnClickListener() {
	
	@Override
	public void onClick(View arg0) {
		AlbumActivity.this.finish();
	}
}); 
  getCover();
	}
	@Override
	protected void onResume() {
		super.onResume();
		  getCover();
	}
	public void getCover(){
		new Thread(new Runnable() {
			String error = null;
			@Override
			public void run() {
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
						Utility.GetApplication(AlbumActivity.this), true);
				try {
					HashMap<String, Object> resMap = ServerHelper
							.RequestService("minva", "album/getCover", reqMap,
									Utility.GetApplication(AlbumActivity.this));
					if (resMap.get("code").toString().equals("0")) {
						if(!resMap.get("private_count").toString().isEmpty()){
							private_count=Integer.parseInt(resMap.get("private_count").toString());
						}
						if(!resMap.get("public_count").toString().isEmpty()){
						public_count=Integer.parseInt(resMap.get("public_count").toString());
						}
						if (resMap.containsKey("userCover")
								&& resMap.get("userCover") != null){
							userCover = resMap.get("userCover").toString();
						}
						if (resMap.containsKey("orgCover")
								&& resMap.get("orgCover") != null){
							orgCover = resMap.get("orgCover").toString();
						}
						userHeadPaht=UserHelper.getUserHeadPath(userId,
								Utility.GetApplication(AlbumActivity.this), null, null);
					} else {
						error = "获取封面失败";
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "获取封面失败：" + e.getMessage();
					return;
				} finally {
				handler.post(new Runnable() {
					@Override
					public void run() {
						tv_PrivateCount.setText(""+private_count);
						tv_PublicCount.setText(""+public_count);
						if(userCover!=null){
							showUrlPicture(ll_ShowPersonPhoto, userCover);
						}else{
							ll_ShowPersonPhoto.setBackgroundResource(R.drawable.person_photo);
						}
						if(orgCover!=null){
							showUrlPicture(ll_ShowPublicPhoto, orgCover);
						}else{
							ll_ShowPublicPhoto.setBackgroundResource(R.drawable.public_background);
						}
						if(userHeadPaht!=null){
							imageLoader.displayImage(userHeadPaht,iv_ShowPersonPhoto,userHeadImageOptions);
						}
						
					}
				});
				}

			}
		}).start();	
	}
	
	public void showUrlPicture(LinearLayout ll,String code){
    	app.getCurrentUser(false).getUser_id();
    	ImageLoader imageLoader2;
    	imageLoader2=BitmapHelper.getImageLoader(this,
    			BitmapHelper.ImageLoaderType_gallery);
    	StringBuffer url=new StringBuffer();
    	url.append(app.getServerUrl()).append("TaskMsgDownload?").append("thumbnail=true&")
    	.append("fileCode=").append(code).append("&")
    	.append("sessionId=").append(app.getSessionId());
    	imageLoader2.displayImage(url.toString(),
    			ll == ll_ShowPublicPhoto ? iv_ShowPublicPhoto : iv_ShowPersonPhoto);
    }
}
