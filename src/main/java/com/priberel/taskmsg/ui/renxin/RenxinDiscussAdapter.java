/*
 * Backs a list view of discussion entries, picking for each row a text, location, voice, photo,
 * file or html section from the Discuss type and filling in the creator's name, head image,
 * department label and time. Clicks on voice and file rows look for a local copy and either play
 * or open it, or start an attachment download with a progress dialog. Download progress and
 * completion come back as broadcasts to the inner Receiver, registered in the constructor. On
 * finish it reads the audioCode, fileCode, filePath and fileType fields set just before the
 * download: a non-empty audioCode plays voice, otherwise fileCode opens a file.
 */
package com.priberel.taskmsg.ui.renxin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.keyboard.utils.EmoticonsRexgexUtils;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.DialogHelper.OnDialogListener;
import com.priberel.taskmsg.util.DialogHelper.OnProgressDialogListener;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.im.AttachDownloader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RenxinDiscussAdapter extends BaseAdapter{
	/**
	 * Besides inflating and starting activities, handlers cast this to RenXinDetailActivity or
	 * RenXinTemplateDetailActivity to call at() and setFileRecord().
	 */
	private Context context;
	private MeansApplication app;
	private LayoutInflater inflater;
	private List<Discuss> discussList;
	private Receiver receiver;
	/**
	 * One dialog shared by voice and file downloads; the receiver updates and dismisses whichever
	 * dialog was created last.
	 */
	private ProgressDialog downloadDialog;
	/**
	 * Together with isBloothEar this picks the playback route; both are changed through setters
	 * that also stop any voice that is playing.
	 */
	private boolean isInsertEar;
	private boolean isBloothEar;
	/**
	 * File code of the voice being fetched; while non-empty, a finish broadcast is handled as
	 * voice playback, so gotoDownload clears it before file downloads.
	 */
	private String audioCode;
	private Local_user localUser;
	private Handler handler;
	/**
	 * Replaced on every voice click; its onFinish resets the icon and playing flag of the row that
	 * was clicked last, and both playAudioFile and the receiver pass this latest instance.
	 */
	private VoicePlayListener voicePlayListener;
	/**
	 * fileCode, filePath and fileType describe the last file download and are read by the receiver
	 * when it finishes; fileName is only used while building the cache path.
	 */
	private String fileCode;
	private String fileName;
	private String fileType;
	private String filePath;
	
	private ImageLoader imageLoader;
    /**
     * Keyed by user id as a string; each user map holds "deps", an Object array of keys into deps,
     * whose entries carry "code" and "name".
     */
    private HashMap<String, Object> users;
    private HashMap<String, Object> deps;			//有部门编号
    /**
     * The default options draw circular head images cached only in memory; displayImageOptions
     * serve photo thumbnails, cached on disk too, with default_image on failure.
     */
    private DisplayImageOptions defaultDisplayImageOptions, displayImageOptions;

	public RenxinDiscussAdapter(Context context,List<Discuss> discussList,MeansApplication app) {
		this.context = context;
		this.discussList = discussList;
		this.app = app;
		this.handler = new Handler();
		
		// Read once; getClient_not_cache_org() == 1 makes rows use the Discuss's own head and
		// department fields instead of the cached org maps.
		localUser = Utility.GetApplication(context).getCurrentUser(false);
		// The receiver stays registered for the adapter's lifetime until unregisterReceiver is
		// called.
		initReceiver();
		inflater = LayoutInflater.from(context);
		
		//用户信息
        try {
            users = (HashMap<String, Object>)app.getOrg().get("users");
            deps = (HashMap<String, Object>)app.getOrg().get("deps");
        } catch (Exception ex) { ex.printStackTrace(); }
        
        this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        this.displayImageOptions = new DisplayImageOptions.Builder()
	        .showImageOnFail(R.drawable.default_image)
	        .bitmapConfig(android.graphics.Bitmap.Config.RGB_565)
	        .resetViewBeforeLoading(false)
	        .cacheInMemory(true)
	        .cacheOnDisk(true)
	        .imageScaleType(ImageScaleType.EXACTLY).build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }
	
	@Override
	public int getCount() {
		return discussList.size();
	}

	@Override
	public Object getItem(int position) {
		return discussList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids, so the position is used.
		return position;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	final ViewHolder holder;
    	// Row views are reused, so every listener, text and visibility below has to be set again
    	// for each position or a row would keep the previous item's state.
    	if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.renxin_discuss,null);
			holder.ll_text_location = (LinearLayout)convertView.findViewById(R.id.ll_text_location);
			holder.ll_voice = (LinearLayout)convertView.findViewById(R.id.ll_voice);
			holder.ll_photo = (LinearLayout)convertView.findViewById(R.id.ll_photo);
			holder.ll_attach = (LinearLayout)convertView.findViewById(R.id.ll_attach);
			holder.ll_html = (LinearLayout)convertView.findViewById(R.id.ll_html);
			
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.text_html = (TextView) convertView.findViewById(R.id.text_html);
			holder.txtTitle = (TextView)convertView.findViewById(R.id.text_title);
			holder.txtDep = (TextView)convertView.findViewById(R.id.text_dep);
			holder.txtContent = (TextView)convertView.findViewById(R.id.text_content);
			holder.tv_path = (TextView)convertView.findViewById(R.id.tv_path);
			holder.txtTime = (TextView)convertView.findViewById(R.id.text_time);
			
			holder.iv_voice= (ImageView) convertView.findViewById(R.id.iv_voice);
			holder.tv_second= (TextView) convertView.findViewById(R.id.tv_second);
			holder.iv_img = (ImageView)convertView.findViewById(R.id.iv_img);
			holder.file_img = (ImageView)convertView.findViewById(R.id.file_img);
			holder.pb_transferred= (ProgressBar) convertView.findViewById(R.id.pb_transferred);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final Discuss discuss = discussList.get(position);
		holder.txtTitle.setText(discuss.getCreater_name());

        // Head image comes either from the Discuss head id and sex or from the cached org path of
        // the creator.
        if(localUser.getClient_not_cache_org() == 1) {
            String headPath = UserHelper.getUserHead(context, discuss.getCreater_id(), discuss.getHead_id(), discuss.getSex());
            imageLoader.displayImage(headPath, holder.imgIcon, defaultDisplayImageOptions);
        }else{
            imageLoader.displayImage(UserHelper.getUserHeadPath(discuss.getCreater_id(), Utility.GetApplication(context)), holder.imgIcon, defaultDisplayImageOptions);
        }    		
		
		// Long press on the head calls at() with the creator id on either detail activity; other
		// hosts do nothing, but the event is consumed either way.
		holder.imgIcon.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v){

                if(context instanceof RenXinDetailActivity) {
                    RenXinDetailActivity rActivity = (RenXinDetailActivity) context;
                    rActivity.at(discuss.getCreater_id());
                } else if(context instanceof RenXinTemplateDetailActivity) {
                    RenXinTemplateDetailActivity rActivity = (RenXinTemplateDetailActivity) context;
                    rActivity.at(discuss.getCreater_id());
                }

				return true ;
			}
		});
		
		// Example with the own-field source: depCode "A01" and depName "Dev" give "[A01 Dev]"; if
		// either is empty the label stays "".
		String depName = "";
		if(localUser.getClient_not_cache_org() == 1) {
			if(!TextUtils.isEmpty(discuss.getDepCode()) && !TextUtils.isEmpty(discuss.getDepName())){
				depName = discuss.getDepCode()+" " + discuss.getDepName();
				depName = "[" + depName + "]";
			} 
		}else {
			// May return null, which the isEmpty check below treats like "".
			depName = getDeps(discuss.getCreater_id());  //取部门名称
		}
		
		if(!TextUtils.isEmpty(depName)) {
			// Copied to a final local so the click listener can use it.
			final String finalDepName = depName;
			holder.txtDep.setText(depName);
			holder.txtDep.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					DialogHelper.Alert(context, discuss.getCreater_name(), finalDepName);
				 }
			});
		} else {
			// Cleared so a reused view does not keep the previous row's label and click.
			holder.txtDep.setText("");
			holder.txtDep.setOnClickListener(null);
		}

		holder.txtTime.setText(DateHelper.HumanDate(discuss.getCreatetime(), true));
		// Set on every row, but the click only opens the map for location entries.
		holder.txtContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(discuss.getType()) && discuss.getType().equals("location")){
					ApplicationHelper.openMapByGc(context, discuss.getLocation_longitude(), discuss.getLocation_latitude(), discuss.getLocation_address());
				}
			}
		});
		
		// All sections start hidden and the type branches below reveal the one that applies.
		holder.ll_text_location.setVisibility(View.GONE);
		holder.ll_voice.setVisibility(View.GONE);
		holder.ll_photo.setVisibility(View.GONE);
		holder.ll_attach.setVisibility(View.GONE);
		holder.ll_html.setVisibility(View.GONE);
		
		// Any non-empty content shows the text section, whatever the type.
		if(!TextUtils.isEmpty(discuss.getContent())) {
			holder.ll_text_location.setVisibility(View.VISIBLE);
			holder.txtContent.setText(discuss.getContent());
		}
		if(!TextUtils.isEmpty(discuss.getType())) {
			if(discuss.getType().equals("text")) {
				holder.ll_text_location.setVisibility(View.VISIBLE);
				if(!TextUtils.isEmpty(discuss.getContent())) {
					// Text entries get grey text, emoticon parsing and a long-press copy dialog.
					holder.txtContent.setTextColor(Color.parseColor("#777777"));
					setContent(holder.txtContent, discuss.getContent());
					setTextMsgLongClick(holder.txtContent, discuss.getContent());
				}
			} else if(discuss.getType().equals("location")) {
				holder.ll_text_location.setVisibility(View.VISIBLE);
				holder.txtContent.setTextColor(Color.parseColor("#0081ff"));
				holder.txtContent.setText(discuss.getLocation_address());
			} else if(discuss.getType().equals("voice")) {
				holder.ll_voice.setVisibility(View.VISIBLE);
				holder.tv_second.setText(discuss.getVoice_seconds() + "″");
				// Right padding grows 10 dp per second minus 5 dp: 3 s gives 30 - 5 = 25 dp, 16 s
				// gives 160 - 5 = 155 dp, which is capped to 150 dp.
				int len = DensityHelper.dip2px(context, discuss.getVoice_seconds()*10)-DensityHelper.dip2px(context, 5);
				if(len > DensityHelper.dip2px(context, 150)) 
					len = DensityHelper.dip2px(context, 150);
				
				holder.iv_voice.setPadding(holder.iv_voice.getPaddingLeft(), holder.iv_voice.getPaddingTop(), len, holder.iv_voice.getPaddingBottom());
				final ViewHolder finalHolder = holder;
				holder.iv_voice.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						voicePlayListener = new VoicePlayListener() {
							@Override
							public void onFinish(String filePath) {
								finalHolder.iv_voice.setImageResource(R.drawable.voice_play_left_3);
								discuss.setPlaying(false);
							}
						};
						
						audioCode = discuss.getFile_code();
						String path = null;
						// Without a stored path the voice lives at
						// <cacheDir>taskmsg/voice/<code>/<code>.amr, the same path the receiver
						// rebuilds to play it after download.
						if(TextUtils.isEmpty(discuss.getFile_path())) {
							path = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/" + audioCode + "/" + audioCode + ".amr";
						} else {
							path = discuss.getFile_path();
						}
						final File file = new File(path);
						if(file.exists()) {
							playAudioFile(finalHolder.iv_voice, path, discuss);				//播放语音
						} else {
							// Before downloading, other rows' playing flags are cleared and
							// current playback stops; playback starts later from the receiver's
							// finish branch.
							changeVoiceStatus(discuss);
							MediaHelper.StopVoicePlay(context);
							handler.post(new Runnable() {
								@Override
								public void run() {
									final String path = file.getPath();
									// The dialog's cancel button cancels this downloader and
									// deletes any partly written file.
									final AttachDownloader downloader = IMHelper.downloadAttachThread(app, 0, audioCode, path, null, 0);
									DialogHelper dialogHelper = new DialogHelper(context);
									downloadDialog = dialogHelper.downloadDialog(discuss.getFile_name(), true, new OnProgressDialogListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.cancel();
											downloader.cancel();
											File file = new File(path);
											if(file.exists()) {
												file.delete();
											}
										}
									});
									// Started only after downloadDialog is assigned, since the
									// receiver ignores progress when no dialog is showing.
									downloader.start();
								}
							});
						}
					}
				});
				// A row that is playing keeps its animated icon; others get the still icon back.
				if(!discuss.isPlaying()){
					holder.iv_voice.setImageResource(R.drawable.voice_play_left_3);
				}
				
				onProgress(holder.pb_transferred, discuss.getProgress());	//进度条设置
			} else if(discuss.getType().equals("photo")) {
				holder.ll_photo.setVisibility(View.VISIBLE);
				if(TextUtils.isEmpty(discuss.getFile_path())) {
					imageLoader.displayImage(app.getServerUrl()+"TaskMsgDownload?thumbnail=true&fileCode=" + discuss.getFile_code()
							+"&sessionId="+app.getSessionId(), holder.iv_img, displayImageOptions);
				} else {
					imageLoader.displayImage("file://"+discuss.getFile_path(), holder.iv_img, displayImageOptions);
				}
				holder.iv_img.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// A remote photo opens in the network image viewer, a local one through
						// ApplicationHelper.
						if(TextUtils.isEmpty(discuss.getFile_path())) {
							browseNetImage(discuss.getFile_code());
						} else {
							ApplicationHelper.openImage(context, discuss.getFile_path());
						}
					}
				});
				
				onProgress(holder.pb_transferred, discuss.getProgress());	//进度条设置
			} else if(discuss.getType().equals("file")) {
				holder.ll_attach.setVisibility(View.VISIBLE);
				
				holder.tv_path.setText(discuss.getFile_name());
				holder.file_img.setImageResource(Utility.showFileIcon(discuss.getFile_name()));
				
				holder.ll_attach.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						File file;
						if(TextUtils.isEmpty(discuss.getFile_path())) {
							fileName = discuss.getFile_name();
							// The endsWith test runs on the lower-cased name, so .JPG and .PNG
							// names also get the .timg name.
							if(discuss.getFile_name().toLowerCase().endsWith(".jpg") || discuss.getFile_name().toLowerCase().endsWith(".png")) {	//图片文件以 .timg 扩展名保存
								fileName = FileHelper.getFileNameNoEx(discuss.getFile_name()) + ".timg";
							}
							
							filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/file/" + discuss.getFile_code() +"/"+ fileName;
							fileType = "file";
							// The file category chooses the cache subfolder (file, image or video)
							// and the fileType later passed to setFileRecord.
							if(Utility.getFileType(discuss.getFile_name()).equals("图片")){
								filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/image/" + discuss.getFile_code() +"/"+ fileName;
								fileType = "image";
							}else if(Utility.getFileType(discuss.getFile_name()).equals("视频")){
								filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/video/" + discuss.getFile_code() +"/"+ fileName;
								fileType = "video";
							}
							file = new File(filePath);
						} else {
							file = new File(discuss.getFile_path());
						}
						// An existing copy opens at once; otherwise downloadFile may first ask for
						// confirmation.
						if(file.exists()) {
							openFile(file);
						} else {
							downloadFile(discuss, file.getPath());
						}
					}
				});
				
				onProgress(holder.pb_transferred, discuss.getProgress());	//进度条设置
			} else if(discuss.getType().equals("html")) {
				// Only shows the html section and sets a click that opens a blank window with
				// fixed arguments.
				holder.ll_html.setVisibility(View.VISIBLE);
				holder.text_html.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ApplicationHelper.openBlankWindow(context, "http://baidu.com", "返回", "", false);
					}
				});
			}
		}
    	return convertView;
    }
    
    /**
     * Shown only for 1 to 99: 0 and 100 hide the bar, 42.7 shows 42 because intValue truncates.
     */
    private void onProgress(ProgressBar pb_transferred, double progress) {
    	try {
			if(progress > 99 || progress < 1) {
				pb_transferred.setVisibility(View.GONE);
			} else {
				pb_transferred.setVisibility(View.VISIBLE);
				pb_transferred.setProgress(Double.valueOf(progress).intValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Example: user "7" with deps {3, 5}, where "3" is {code "A1", name "X"} and "5" is missing,
     * gives "[A1 X]"; several matches are joined with "、". Returns null for an unknown user, no
     * matching department or any exception.
     */
    private String getDeps(int user_id) {
        try {
            HashMap<String, Object> user = (HashMap<String, Object>)users.get(user_id+"");
            if (user == null) return null;
            String ret = "";
            Object[] ds = (Object[]) user.get("deps");
            for (Object d : ds) {
                HashMap<String, Object> dep = (HashMap<String, Object>)deps.get(d.toString());
                if (dep == null) continue;
                if (!ret.equals("")) ret += "、";
                ret += dep.get("code").toString() +" "+ dep.get("name").toString();
            }
            if(!TextUtils.isEmpty(ret))
            	return "[" + ret + "]";
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
	private void downloadFile(final Discuss info, final String filePath){
		long size = info.getFile_size();
		// 10 MiB is 10485760 bytes; only larger files off Wi-Fi ask first, and gotoDownload runs
		// only if the dialog is confirmed.
		long bigSize = 10 * 1024 * 1024;					//限制10M
		if(bigSize < size && !DeviceHelper.isWifiNet(context)) {
			final DialogHelper dialog = new DialogHelper(context, "WIFI未连接,是否立即下载");
			dialog.showDelDialog(new OnDialogListener() {
				@Override
				public void onClick() {
					gotoDownload(info, filePath);
				}
			});
		} else {
			gotoDownload(info, filePath);
		}
	}
	
	/**
	 * Records which file is being fetched for the receiver's finish branch; clearing audioCode
	 * keeps that branch from treating the download as voice.
	 */
	private void gotoDownload(final Discuss discuss, final String filePath) {
		fileCode = discuss.getFile_code();
		this.filePath = filePath;
		audioCode = null;
		
		final AttachDownloader downloader = IMHelper.downloadAttachThread(app, 0, discuss.getFile_code(), filePath, null, 0);
		DialogHelper dialogHelper = new DialogHelper(context);
		downloadDialog = dialogHelper.downloadDialog(discuss.getFile_name(), true, new OnProgressDialogListener() {
			@Override
			public void onClick( DialogInterface dialog, int which) {
				dialog.cancel();
				downloader.cancel();
				File file = new File(filePath);
				if(file.exists()) {
					file.delete();
				}
			}
		});
		downloader.start();
	}
	
	/**
	 * Plain text is set first; only when both brackets appear is it re-rendered with emoticon
	 * spans, and clearSpans drops spans copied from the earlier text.
	 */
	private void setContent(TextView et_contentText, String content) {
		et_contentText.setText(content);
		//对表情中的特殊字符 进行处理
		if(content.contains("[") && content.contains("]")) {
			CharSequence msg = et_contentText.getText();
			SpannableStringBuilder style = new SpannableStringBuilder(msg);    
			style.clearSpans();
			EmoticonsRexgexUtils.setTextFace(context, et_contentText, content, style, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			et_contentText.setText(style);
		}
	}
	
	/**
	 * Download broadcasts for start, progress, finish and failure all go to one receiver instance.
	 */
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taskmsg.attachmentDownloadStart"); 			//下载开始
		filter.addAction("com.taskmsg.attachmentDownloadProgress"); 			//下载进度
		filter.addAction("com.taskmsg.attachmentDownloadFinish"); 			//下载完成
		filter.addAction("com.taskmsg.attachmentDownloadFail"); 				//下载失败
		context.registerReceiver(receiver, filter);
	}
	
	/**
	 * Broadcast handling posts UI work to the adapter's handler, which runs on the thread that
	 * created the adapter.
	 */
	public class Receiver extends BroadcastReceiver{
		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			// Start needs no action here.
			if(action.equals("com.taskmsg.attachmentDownloadStart"))	{		//下载开始

			} else if(action.equals("com.taskmsg.attachmentDownloadProgress")) {	//下载进度
				if(downloadDialog != null && downloadDialog.isShowing()) {
					// "args" is comma-separated and its second item is the percentage: "x,37.5"
					// sets the dialog to 37.
					final String[] args = intent.getStringExtra("args").split(",");
					handler.post(new Runnable() {
						@Override
						public void run() {
							downloadDialog.setProgress(Double.valueOf(args[1]).intValue());
						}
					});
				}
			} else if(action.equals("com.taskmsg.attachmentDownloadFinish")) {	//下载完成
				handler.post(new Runnable() {
   					@Override
   					public void run() {
   						if(downloadDialog != null) {
   	   						if(downloadDialog.isShowing()) {
   	   							downloadDialog.dismiss();
   	   						}
   	   					}
   	   					if(!TextUtils.isEmpty(audioCode)) {
   	   						try {
   	   							// Uses the same cache path as the voice click, then picks the
   	   							// route: the isBloothEar flag wins, then isInsertEar or the
   	   							// chatVoiceCall setting.
   	   							String filePath = app.getCurrentUser(false).getCacheDir() + "taskmsg/voice/" + audioCode + "/" + audioCode + ".amr";
   	   							int type = 0;
                                   if(isBloothEar) {
                                       type = 2;                                                                                 //语音播放类型，0为扬声器外放播放；1为听筒播放；2为蓝牙耳机播放
                                   } else if(isInsertEar || Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())){
                                       type = 1;
                                   } 
   	   							MediaHelper.PlayVoiceFile(filePath, type, context, voicePlayListener);
   	   							// Cleared so a later finish broadcast does not play this voice
   	   							// again.
   	   							audioCode = null;
   	   							
   	   							// The played file is recorded on the host activity under the
   	   							// "voice" type.
   	   							if(context instanceof RenXinDetailActivity) {
   	   							    RenXinDetailActivity rActivity = (RenXinDetailActivity)context;
		                            rActivity.setFileRecord("voice", filePath);
		                        } else {
		                            RenXinTemplateDetailActivity rActivity = (RenXinTemplateDetailActivity)context;
		                            rActivity.setFileRecord("voice", filePath);
		                        }
   	   						} catch (Exception e) {
   	   							e.printStackTrace();
   	   						}
   	   					}else if(!TextUtils.isEmpty(fileCode)) {
   	   						File file = new File(filePath);
   	   						openFile(file);
   	   						fileCode = null;
   	   						if(context instanceof RenXinDetailActivity) {
                                RenXinDetailActivity rActivity = (RenXinDetailActivity)context;
                                rActivity.setFileRecord(fileType, filePath);
                            } else {
                                RenXinTemplateDetailActivity rActivity = (RenXinTemplateDetailActivity)context;
                                rActivity.setFileRecord(fileType, filePath);
                            }
   	   					}
   					}
   				});
			} else if(action.equals("com.taskmsg.attachmentDownloadFail")) {		//下载失败
				// A failure only dismisses the dialog; the partial file and pending codes are not
				// touched here.
				if(downloadDialog != null) {
					if(downloadDialog.isShowing()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								downloadDialog.dismiss();
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Extensions are compared as exact lower-case strings, so "photo.jpg" opens in the image
	 * viewer while other files go through the intent from MediaHelper; no matching app leads to a
	 * toast.
	 */
	public void openFile(File file) {
		String extName = FileHelper.getExtensionName(file.getPath());
		if(extName.equals("jpg") || extName.equals("gif") || extName.equals("png") || extName.equals("jpeg") || extName.equals("bmp") || extName.equals("timg")){
			ApplicationHelper.openImage(context, file.getPath());							//打开图片
			return;
		}
		
		Intent intent = MediaHelper.openFile(context, file.getPath());
		if(intent != null) {
			try {
				context.startActivity(intent);
			} catch(Exception ex) { 
				ex.printStackTrace();
				Toast.makeText(context, "没有找到适合的程序打开该文件，请先安装", Toast.LENGTH_SHORT).show(); 
			}
		}
	}
	
	/**
	 * Toggles playback for one row: a playing row is stopped; otherwise other rows are cleared
	 * and, after a 300 ms delay, any playback is stopped and this file starts with the animated
	 * icon. The playing flag is set only if PlayVoiceFile returns without throwing.
	 */
	private void playAudioFile(final ImageView iv_voice, final String audioPath, final Discuss discuss) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(discuss.isPlaying()) {
					MediaHelper.StopVoicePlay(context);
					iv_voice.setImageResource(R.drawable.voice_play_left_3);
					discuss.setPlaying(false);
				} else {
					changeVoiceStatus(discuss);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MediaHelper.StopVoicePlay(context);
							try {
								int type = 0;
								if(isBloothEar) {  
									type = 2;
								} else if(isInsertEar || Boolean.parseBoolean(localUser.settings.get("chatVoiceCall").getValue())){
									type = 1;
								} 
								iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
								// The cast needs voice_from_icon_anim to be an animation drawable;
								// start() is posted to run after the current message.
								final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
								handler.post(new Runnable() {
									@Override
									public void run() {
										anim.start();
									}
								});
								MediaHelper.PlayVoiceFile(audioPath, type, context, voicePlayListener);
								discuss.setPlaying(true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 300);
				}
			}
		});
	}

	/**
	 * With null every voice row is marked not playing; otherwise only rows with a different file
	 * code are, so the given row keeps its flag. The refresh is posted so rows redraw their icons.
	 */
	private void changeVoiceStatus(Discuss discuss) {
		for(Discuss ele : discussList){
			if("voice".equals(ele.getType())){
				if(discuss == null){
					ele.setPlaying(false);
				}else{
					if(!ele.getFile_code().equals(discuss.getFile_code())){
						ele.setPlaying(false);
					}
				}
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Passes a one-item list with the image code, index 0 and the "web" flag; context must be an
	 * Activity for the transition call.
	 */
	public void browseNetImage(String imageCode) {
		List<String> imgs = new ArrayList<String>();
		imgs.add(imageCode);					//把网络图片编码放入集合
		Intent intent = new Intent(context,
				RenXinImageViewActivity.class);
		intent.putExtra("image_urls", (Serializable) imgs);
		intent.putExtra("image_index", 0);
		intent.putExtra("image_flag", "web");
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Long press opens a dialog whose confirm action copies the full text.
	 */
	private void setTextMsgLongClick(final TextView tv, final String content) {
		tv.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				DialogHelper dialog = new DialogHelper(tv.getContext(), "复制");
				dialog.showDialog(new OnDialogListener() {
					@Override
					public void onClick() {
						Utility.CopyText(content, tv.getContext());
					}
				});
				return true;
			}
		});
	}
	
	/**
	 * A second call would make the platform throw, which is caught here and only printed.
	 */
	public void unregisterReceiver() {
		if(receiver != null) {
			try {
				context.unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Caches a row's views in its tag so getView looks them up only when inflating.
	 */
	public static class ViewHolder{
		LinearLayout ll_text_location;		//文本地理信息布局
		LinearLayout ll_voice;				//语音布局
		LinearLayout ll_photo;				//图片布局
		LinearLayout ll_attach;				//附件布局
		LinearLayout ll_html;
		ImageView imgIcon , iv_voice, iv_img, file_img;
		TextView txtTitle, txtDep, txtContent, txtTime ,tv_path, tv_second ,text_html;
		ProgressBar pb_transferred;
	}

	/**
	 * Changing the route stops playback and clears all playing flags, so the next click starts on
	 * the new route.
	 */
	public void setInsertEar(boolean isInsertEar) {
		this.isInsertEar = isInsertEar;
		MediaHelper.StopVoicePlay(context);
		changeVoiceStatus(null);
	}
	
	public void setBloothEar(boolean isBloothEar) {
		this.isBloothEar = isBloothEar;
		MediaHelper.StopVoicePlay(context);
		changeVoiceStatus(null);
	}
	
	/**
	 * Stops playback and resets all voice rows without changing the route.
	 */
	public void stopAudio() {
		MediaHelper.StopVoicePlay(context);
		changeVoiceStatus(null);
	}
}
