/*
 * Drives the cloud-drive home screen. It shows the user's avatar and loads storage usage from the
 * netdisk service on a background thread. Usage is displayed as "used/limit" text and a progress
 * bar. Taps on the menu entries open personal or public files, the user's own or others' shares,
 * or local records filtered by type. Usage is fetched again when the file browser, started with
 * request code 1001, returns RESULT_OK.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;
import java.util.HashMap;

public class NetDiskHomeActivity extends BaseActivity {
	private TextView text_space;
	private ProgressBar progress;
	private ImageView photo;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_new_netdisk);
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText("云盘");
		photo = (ImageView) findViewById(R.id.photo);
		text_space = (TextView) findViewById(R.id.text_space);
		progress = (ProgressBar) findViewById(R.id.progress);
		// Created on the main thread, so work posted from the request thread runs where views may
		// be touched. It must exist before showUser and getSpaceSize run.
		handler = new Handler();
		showUser();
		getSpaceSize();
	}
	private void showUser(){
		final Local_user user = app.getCurrentUser(false);
		// Sex 0 selects online_0; any other value selects online_1.
		final int defaultPhoto = user.getSex()==0 ? R.drawable.online_0 :R.drawable.online_1;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The cached self-avatar lives under users/selfHead/ as <userId>.timg. It is
				// scaled to 96×96 and given corners of radius 2.
				String headPath = FileHelper.getCacheDir("users/selfHead/") + user.getUser_id() + ".timg";
				File headFile = new File(headPath);
				if(headFile.exists()){
					Bitmap bm = BitmapHelper.zoomBitmap(headPath, 96,96, false);
					bm = BitmapHelper.getRoundedCornerBitmap(bm, 2f);
					// A file that exists but fails to decode falls back to the same default image
					// as a missing file.
					if(bm == null){
						photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(BitmapHelper.zoomBitmap(getResources(), defaultPhoto, 96, 96, false), 2f));
					}else{
						photo.setImageBitmap(bm);
					}
				}else{
					photo.setImageBitmap(BitmapHelper.getRoundedCornerBitmap(BitmapHelper.zoomBitmap(getResources(), defaultPhoto, 96, 96, false), 2f));
				}
			}
		});
	}
	private void getSpaceSize(){
		new Thread(new Runnable() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					// A code of "0" means success. The "di" map then carries limit, used, free and
					// percent, each read through toString.
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/getUserSize", reqMap, app);
					if(resMap.get("code").toString().equals("0")){
						HashMap<String,Object> di = (HashMap<String, Object>) resMap.get("di");
						final String limit = di.get("limit").toString();
						final String used = di.get("used").toString();
						Long.parseLong(di.get("free").toString());
						// The percent is rounded to the nearest integer for the bar, e.g. 37.6
						// becomes 38.
						final float percent = Float.parseFloat(di.get("percent").toString());
						handler.post(new Runnable() {					
							@Override
							public void run() {
								text_space.setText(used + "/" + limit);
								progress.setProgress(Math.round(percent));
							}
						});
					}else{
						// On a non-zero code the message is only logged, and the screen keeps its
						// previous values.
						Utility.DebugMsg(resMap.get("message").toString());
					}
				} catch (Exception e) {
					// Network, cast and parse failures are all swallowed, so the space display
					// simply stays unchanged.
					e.printStackTrace();
				}
				
			}
		}).start();
	}
	public void onToolButtonClick(View v){
		switch (v.getId()){
		case R.id.btn_back:
			this.finish();
			break;
		}
	}
	
	public void onNetDiskClick(View v){
		switch(v.getId()){
			case R.id.ll_my_file:
				// LOOK 0 opens the personal area and 1 the public area; TITLE becomes the
				// browser's title.
				onToNetdisk(0,"我的文件");
				break;
			case R.id.ll_public_file:
				onToNetdisk(1,"公共文件");
				break;
			case R.id.ll_share_myfile:
				onToShare("我的共享");
				break;
			case R.id.ll_share_otherfile:
				onToShare("他人共享");
				break;
			case R.id.ll_native_document:
				// The "image", "voice" and "video" type strings match the values
				// NetDiskFileRecordAdapter branches on.
				onToRecord("文档","file");
				break;
			case R.id.ll_native_pic:
				onToRecord("图片","image");
				break;
			case R.id.ll_native_audio:
				onToRecord("语音","voice");
				break;
			case R.id.ll_native_video:
				onToRecord("视频","video");
				break;
		}
	}
	private void onToNetdisk(int pushDir, String title){
		Intent intent = new Intent(NetDiskHomeActivity.this,NetdiskActivity.class);
		intent.putExtra("LOOK", pushDir);
		intent.putExtra("TITLE",title);
		// Started for a result so onActivityResult can refresh the usage once the browser closes.
		startActivityForResult(intent, 1001);
	}
	private void onToShare(String name){
		Intent intent;
		// Only the exact string "我的共享" (my shares) opens MyShareActivity; any other name opens
		// OtherShareActivity. The same name is passed on as the "type" extra.
		if(name.equals("我的共享")){
			intent = new Intent(NetDiskHomeActivity.this,MyShareActivity.class);
		}else{
			intent = new Intent(NetDiskHomeActivity.this,OtherShareActivity.class);
		}
		intent.putExtra("type", name);
		startActivity(intent);
	}
	private void onToRecord(String title,String type){
		Intent intent = new Intent(this, NetDiskFileRecordActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		startActivity(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK return from request 1001 triggers a new usage request.
		if(resultCode == Activity.RESULT_OK){
			if(requestCode == 1001){
				getSpaceSize();
			}
		}
	}
	@Override
	public void onBackKey() {
		this.finish();
	}
}
