/*
 * Renders schedule entries in a list, one row per element: the author's name and round head image,
 * an edit-or-chat tag, the content text with copy on long press, a date and time range, an image
 * grid and an optional voice clip. Tapping a clip plays its cached .amr file, or if the file is
 * absent starts an attachment download behind a progress dialog. A broadcast receiver registered
 * in the constructor moves that dialog and plays the clip once the download finishes. The fields
 * audioCode, downloadDialog and voicePlayListener, plus each element's playing flag, carry state
 * between the tap handlers and the receiver. The owner must call unregisterReceiver when the
 * adapter is no longer used.
 */
package com.priberel.taskmsg.ui.schedule;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.widget.NoScrollGridView;
import com.priberel.taskmsg.ui.workcircle.WorkcircleImageGridAdapter;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.DialogHelper;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The context must be an Activity, because the edit tag casts it to start AddScheduleActivity for
 * a result.
 */
public class SchedulePlanAdapter extends BaseAdapter {
	private Context context;
	private List<ScheduleElement> elements;
	private LayoutInflater inflater;
	private Local_user localUser;
	/**
	 * Written only by the download-finish branch of the receiver; playAudioFile uses its own local
	 * mode instead.
	 */
	private int mode;
	/**
	 * Earphone flags pick the audio mode before each play; the Bluetooth flag wins over the wired
	 * one.
	 */
	private boolean isInsertEar;
	private boolean isBloothEar;
	/**
	 * Created when a voice download starts and read by the receiver to show progress and to
	 * dismiss it.
	 */
	private ProgressDialog downloadDialog;
	/**
	 * Replaced on every voice tap, so its finish callback resets the icon of the row tapped last.
	 */
	private VoicePlayListener voicePlayListener;
	private Receiver receiver;
	private DisplayImageOptions userHeadImageOptions;
	private ImageLoader imageLoader;
	/**
	 * Bound to the thread that builds the adapter, so every posted Runnable, including those from
	 * the receiver, runs there.
	 */
	private Handler handler;
	/**
	 * Code of the clip last tapped; the finish broadcast plays it and then sets it to null so a
	 * later finish does not replay it.
	 */
	private String audioCode;


	public SchedulePlanAdapter(Context context, List<ScheduleElement> list) {
		this.context = context;
		this.elements = list;
		// The handler must exist before initReceiver, because the receiver posts to it.
		handler = new Handler();
		// Registration happens at construction, so unregisterReceiver has to be called to release
		// it.
		initReceiver();
		inflater = LayoutInflater.from(context);
		localUser = Utility.GetApplication(context).getCurrentUser(false);

		// Head images are decoded as RGB_565, cached only in memory and drawn as circles.
		userHeadImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public ScheduleElement getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// Only a fresh row inflates the layout; a recycled row reuses the holder kept in its tag.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.activity_schedule_plan_item, null);
			holder.iv_UserHead = (ImageView) view.findViewById(R.id.iv_userHead);
			holder.tv_UserName = (TextView) view.findViewById(R.id.tv_userName);
			holder.iv_Tag = (ImageView) view.findViewById(R.id.iv_tag);
			holder.iv_voice=(ImageView)view.findViewById(R.id.iv_voice);

			holder.tvScheduleTime = (TextView) view.findViewById(R.id.tv_show_schedule_time);
			holder.tvScheduleTitle = (TextView) view.findViewById(R.id.tv_show_schedule_title);
			holder.tv_second=(TextView)view.findViewById(R.id.tv_second);
			holder.ll_voice=(LinearLayout)view.findViewById(R.id.ll_voice);
			holder.gv_img = (NoScrollGridView) view.findViewById(R.id.gv_img);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final ScheduleElement element = elements.get(position);
		// Any exception while binding is printed, and the partly bound view is still returned.
		try {
			String userName = UserHelper.getUserNameById(
					element.getUser_Id(), context, null);
			holder.tv_UserName.getPaint().setFakeBoldText(true);
			holder.tv_UserName.setText(userName);

			String userHeadPaht = UserHelper.getUserHeadPath(
					element.getUser_Id(), Utility.GetApplication(context));
			imageLoader.displayImage(userHeadPaht, holder.iv_UserHead, userHeadImageOptions);
			//设置头部左上脚图片的编辑与客聊
			final int userId = element.getUser_Id();
			if (userId == localUser.getUser_id()) {
				holder.iv_Tag.setImageResource(R.drawable.schedule_edit);
			} else {
				holder.iv_Tag.setImageResource(R.drawable.discuss);
			}
			holder.iv_Tag.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// The owner check is repeated at click time; request code 1001 lets the host
					// activity recognise the edit result.
					if (userId == localUser.getUser_id()) {
						Intent intent = new Intent(context,
								AddScheduleActivity.class);
						intent.putExtra("update", element.getId());
						Activity act = (Activity) context;
						act.startActivityForResult(intent, 1001);

					} else {
						ApplicationHelper.openChat(context, userId + "", null,
								null, "", null, null);
					}

				}
			});

			//日程内容
			if (!TextUtils.isEmpty(element.getContent())) {
				holder.tvScheduleTitle.setVisibility(View.VISIBLE);
				holder.tvScheduleTitle.setText(element.getContent());
				// The long-press listener is reset on each bind, so a recycled row copies its
				// current content.
				setTextMsgLongClick(holder.tvScheduleTitle, element.getContent());
			}else{
				holder.tvScheduleTitle.setVisibility(View.GONE);
			}
			//日程时间
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Calendar can = Calendar.getInstance();
			int beginMonth = 0;
			int beginDay = 0;
			int endMonth = 0;
			int endDay = 0;
			Date beginTime = element.getBegin_Time();
			Date endTime = element.getEnd_Time();
			// Calendar months start at zero, hence the +1 for display.
			can.setTime(beginTime);
			beginMonth = can.get(Calendar.MONTH) + 1;
			beginDay = can.get(Calendar.DAY_OF_MONTH);

			can.setTime(endTime);
			endMonth = can.get(Calendar.MONTH) + 1;
			endDay = can.get(Calendar.DAY_OF_MONTH);
			// With begin 5 March 09:00 and end the same day 10:30 this gives "3月5日(09:00-10:30)";
			// an all-day entry gives "3月5日(全天)".
			String time = (beginMonth) + "月" + beginDay + "日";
			if (element.getAll_Day() == 1) {
				time += "(全天)";
				holder.tvScheduleTime.setText(time);
			} else {
				String btime = sdf.format(beginTime);//开始时间
				String etime = sdf.format(endTime);//结束时间
				time += "(" + btime + "-" + etime + ")";
				// When month or day differ the text is rebuilt as a full range, e.g.
				// "3月5日09:00--3月6日10:00".
				if (beginMonth != endMonth || beginDay != endDay) {
					time = beginMonth + "月" + beginDay + "日" + btime + "--" + endMonth + "月" + endDay + "日" + etime;
				}
				holder.tvScheduleTime.setText(time);
			}

			//日程图片
			if (element.getImages() != null
					&& element.getImages().size() > 0) {
				holder.gv_img.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams lp = holder.gv_img.getLayoutParams();
				// One image uses one column at 120dp; two or four use two columns at 181dp, so
				// four form a 2x2 grid; any other count uses three columns at 242dp.
				if (element.getImages().size() == 1) {
					holder.gv_img.setNumColumns(1);
					lp.width = DensityHelper.dip2px(view.getContext(), 120);
					lp.height = DensityHelper.dip2px(view.getContext(), 120);
					holder.gv_img.setLayoutParams(lp);
				} else if (element.getImages().size() == 2
						|| element.getImages().size() == 4) {
					holder.gv_img.setNumColumns(2);
					lp.width = DensityHelper.dip2px(view.getContext(), 181);
					lp.height = DensityHelper.dip2px(view.getContext(), 181);
					holder.gv_img.setLayoutParams(lp);

				} else {
					holder.gv_img.setNumColumns(3);
					lp.width = DensityHelper.dip2px(view.getContext(), 242);
					lp.height = DensityHelper.dip2px(view.getContext(), 242);
					holder.gv_img.setLayoutParams(lp);
				}
				// A new grid adapter is set on every bind, so a recycled row never shows another
				// entry's images.
				holder.gv_img
						.setAdapter(new WorkcircleImageGridAdapter(element
								.getImages(), context));
				holder.gv_img.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						imageBrower(position, element.getImages());
					}
				});

			} else {
				holder.gv_img.setVisibility(View.GONE);
			}
			//录音
			if (!TextUtils.isEmpty(element.getVoice_Code()) && element.getVoice_Second()>0) {
				holder.ll_voice.setVisibility(View.VISIBLE);
				holder.tv_second.setText(element.getVoice_Second()+"″");
				//根据语音时间和屏幕的大小设置长度
				int width=DensityHelper.dip2px(context,(10*element.getVoice_Second()))-DensityHelper.dip2px(context,5);
				if(width> DensityHelper.dip2px(context,150)){
					width=DensityHelper.dip2px(context,150);
				}
				// The width is applied as right padding, which stretches the voice bubble.
				holder.iv_voice.setPadding(holder.iv_voice.getPaddingLeft(),holder.iv_voice.getPaddingTop(),width,holder.iv_voice.getPaddingBottom());
				final ViewHolder voiceHolder=holder;
				holder.iv_voice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						voicePlayListener = new VoicePlayListener() {

							@Override
							public void onFinish(String path) {
								voiceHolder.iv_voice.setImageResource(R.drawable.voice_play_left_3);
								element.setPlaying(false);
							}
						};
						audioCode = element.getVoice_Code();
						// Downloaded clips live at the user's cache directory plus
						// attach/<code>/<code>.amr, the same path the receiver plays from.
						String audioPath = localUser.getCacheDir() + "attach/"
								+ audioCode + "/" + audioCode + ".amr";
						final File file=new File(audioPath);
						if (file.exists()) {
							playAudioFile(voiceHolder.iv_voice, audioPath, element);
						} else {
							// Before downloading, other rows lose their playing flag and any
							// current playback stops.
							changeVoiceStatus(element);
							MediaHelper.StopVoicePlay(context);
							handler.post(new Runnable() {
								@Override
								public void run() {
									final String fileName = file.getPath();
									String fileType = null;
									// The file type is passed as null; the downloader writes to
									// the cache path built above.
									final AttachDownloader downloader = IMHelper.downloadAttachThread(Utility.GetApplication(context), 0,
											audioCode, fileName, fileType, 0);
									DialogHelper d = new DialogHelper(context);
									// Cancelling the dialog stops the download and deletes the
									// partial file so a later tap does not play it.
									downloadDialog = d.downloadDialog(element.getVoice_Code(), true, new DialogHelper.OnProgressDialogListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											downloader.cancel();
											File file = new File(fileName);
											if (file.exists()) {
												file.delete();
											}
										}
									});
									// The download starts only after the dialog exists, so
									// progress broadcasts can find it.
									downloader.start();
								}
							});
						}
					}
				});
				// Rows that are playing keep their current icon, so a rebind does not reset their
				// animation.
				if(!element.isPlaying()){
					holder.iv_voice.setImageResource(R.drawable.voice_play_left_3);
				}
			}else{
				holder.ll_voice.setVisibility(View.GONE);
			}

		} catch (Exception e) {
			e.printStackTrace();

		}
		return view;
	}
	/**
	 * Listens for the four attachment download broadcasts handled by Receiver.
	 */
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taskmsg.attachmentDownloadStart");
		filter.addAction("com.taskmsg.attachmentDownloadProgress");
		filter.addAction("com.taskmsg.attachmentDownloadFinish");
		filter.addAction("com.taskmsg.attachmentDownloadFail");
		context.registerReceiver(receiver, filter);
	}

	/**
	 * 放在主线程内声音播放
	 */
	private void playAudioFile(final ImageView iv_voice, final String audioPath, final ScheduleElement element) {

		handler.post(new Runnable() {
			@Override
			public void run() {
				if(element.isPlaying()){
					MediaHelper.StopVoicePlay(context);
					iv_voice.setImageResource(R.drawable.voice_play_left_3);
					element.setPlaying(false);
				}else{
					changeVoiceStatus(element);
					//延迟后先停止播放声音，再播放
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							MediaHelper.StopVoicePlay(context);
							try {
								// Bluetooth selects MODE_IN_CALL; a wired earphone or a true
								// chatVoiceCall setting selects MODE_RINGTONE; otherwise the mode
								// stays 0, which is MODE_NORMAL.
								int mode = 0;
								if (isBloothEar) {
									mode = AudioManager.MODE_IN_CALL;
								} else if (isInsertEar
										|| Boolean.parseBoolean(localUser.settings
										.get("chatVoiceCall").getValue()))
									mode = AudioManager.MODE_RINGTONE;
								iv_voice.setImageResource(R.drawable.voice_from_icon_anim);
								// The animation is started in a separate post, after the new
								// drawable has been set on the view.
								final AnimationDrawable anim = (AnimationDrawable) iv_voice.getDrawable();
								handler.post(new Runnable() {
									@Override
									public void run() {
										anim.start();
									}
								});
								MediaHelper.PlayVoiceFile(audioPath, mode, context, voicePlayListener);
								element.setPlaying(true);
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
	 * Caches a row's child views so getView avoids repeated findViewById calls.
	 */
	public class ViewHolder {
		ImageView iv_UserHead, iv_Tag,iv_voice;
		TextView tv_UserName, tvScheduleTime, tvScheduleTitle,tv_second;
		NoScrollGridView gv_img;
		LinearLayout ll_voice;
	}

	public class Receiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();
			// The start broadcast needs no action here.
			if (action.equals("com.taskmsg.attachmentDownloadStart")) {
			} else if (action.equals("com.taskmsg.attachmentDownloadProgress")) {
				// The args extra is comma separated and the second field is the percentage;
				// "a,42.7" sets progress 42.
				if (downloadDialog != null && downloadDialog.isShowing()) {
					String arg = intent.getStringExtra("args");
					final String[] args = arg.split(",");
					handler.post(new Runnable() {
						@Override
						public void run() {
							downloadDialog.setProgress(Double.valueOf(args[1]).intValue());

						}
					});
				}
			} else if (action.equals("com.taskmsg.attachmentDownloadFinish")) {
				// On finish the dialog is closed, every element with the pending code is marked
				// playing, and the clip is played.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (downloadDialog != null && downloadDialog.isShowing())
							downloadDialog.dismiss();
						if (!TextUtils.isEmpty(audioCode)) {

							for (ScheduleElement ele : elements) {
								if (!TextUtils.isEmpty(ele.getVoice_Code()) && ele.getVoice_Code().equals(audioCode)) {
									ele.setPlaying(true);
								}
							}
							try {
								String audioPath = localUser.getCacheDir()
										+ "attach/" + audioCode + "/" + audioCode
										+ ".amr";
								// The mode is chosen by the same rule as in playAudioFile.
								mode = 0;
								if (isBloothEar) {
									mode = AudioManager.MODE_IN_CALL;
								} else if (isInsertEar
										|| Boolean
										.parseBoolean(localUser.settings
												.get("chatVoiceCall")
												.getValue()))
									mode = AudioManager.MODE_RINGTONE;

								MediaHelper.PlayVoiceFile(audioPath, mode, context, voicePlayListener);
								audioCode = null;
							} catch (Exception ee) {
								ee.printStackTrace();
							}
						}

					}
				});
			} else if (action.equals("com.taskmsg.attachmentDownloadFail")) {
				// A failed download only closes the dialog; audioCode stays set.
				if (downloadDialog != null && downloadDialog.isShowing()) {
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

	/**
	 * With null, every element is cleared; otherwise every element whose id differs is cleared,
	 * ids compared by int value, and the given element keeps its flag. A refresh is then posted to
	 * redraw the icons.
	 */
	private void changeVoiceStatus(final ScheduleElement element) {
		for (ScheduleElement ele : elements) {
			if (element == null) {
				ele.setPlaying(false);
				continue;
			}
			if (element.getId().intValue() != ele.getId().intValue()) {
				ele.setPlaying(false);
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
	 * Opens the image viewer at the tapped index, passing the list as Serializable and marking the
	 * images as web sources.
	 */
	protected void imageBrower(int position, List<String> urls) {
		Intent intent = new Intent(context, RenXinImageViewActivity.class);
		intent.putExtra("image_urls", (Serializable) urls);
		intent.putExtra("image_index", position);
		intent.putExtra("image_flag", "web");
		context.startActivity(intent);
	}

	/**
	 * Changing the earphone state stops playback and clears every flag, so the next tap plays in
	 * the new mode.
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
	 * Stops any clip and clears all playing flags, for example when the screen is left.
	 */
	public void stopAudio() {
		MediaHelper.StopVoicePlay(context);
		changeVoiceStatus(null);
	}

	/**
	 * Errors such as the receiver already being unregistered are printed rather than thrown.
	 */
	public void unregisterReceiver() {
		try {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A long press shows a single "复制" option that copies the text; returning true consumes the
	 * press.
	 */
	private void setTextMsgLongClick(final TextView tv, final String content) {
		tv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				DialogHelper d = new DialogHelper(tv.getContext(), "复制");
				d.showDialog(new DialogHelper.OnDialogListener() {
					@Override
					public void onClick() {
						Utility.CopyText(content, tv.getContext());

					}
				});
				return true;
			}
		});
	}
}
