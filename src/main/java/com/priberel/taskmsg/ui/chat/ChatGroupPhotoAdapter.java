/*
 * Shows a chat's image messages as square cells sized for three per screen width, loading each
 * through Universal Image Loader. getView picks the image source from direction and transfer
 * status, wires tap and long-press callbacks to the owning ChatActivity, and hands the cell to
 * processProgressBar. As in the file list, positions passed to onImageClick and deleteMsg index
 * the shared elements list.
 */
package com.priberel.taskmsg.ui.chat;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 会话图片Adapter
 * 
 */
public class ChatGroupPhotoAdapter extends BaseAdapter {
	
	private ChatActivity activity;
	private List<Msg> elements;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;
	
	private Local_user localUser;

	/**
	 * Set once in the constructor: screen width less 2, divided by 3, so 1080 pixels gives 359.
	 */
	int itemWidth = 0;

	public ChatGroupPhotoAdapter(ChatActivity activity, List<Msg> elements) {
		this.activity = activity;
		this.elements = elements;
		
		this.localUser = Utility.GetApplication(activity).getCurrentUser(false);
		itemWidth = (CommonUtils.getWidthPixels(activity) - 2) / 3;
		
		// resetViewBeforeLoading clears a recycled cell before its new image arrives, and one
		// placeholder covers loading and failure; bitmaps use RGB_565 and are cached in memory and
		// on disk.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.showImageOnLoading(R.drawable.default_image)
				.showImageOnFail(R.drawable.default_image)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY).build();	
		
		imageLoader = BitmapHelper.getImageLoader(activity, BitmapHelper.ImageLoaderType_gallery);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.chat_group_selectphoto_item, parent, false);
			holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
			holder.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Msg bean = elements.get(position);
		
		// Size is forced on every bind so each cell is an itemWidth square whatever the layout
		// declares.
		ViewGroup.LayoutParams lp = holder.iv_img.getLayoutParams();
		lp.width = itemWidth;
		lp.height = itemWidth;
		holder.iv_img.setLayoutParams(lp);
		
		// 处理图片显示
		if (bean.getDirectiond().equals("out")) {
			// Outgoing images always use the thumbnail path; incoming ones use the full file once
			// transferred, else the thumbnail if its own transfer succeeded, else a fixed
			// drawable.
			imageLoader.displayImage("file://" + bean.getThumbnail_path(), holder.iv_img,
					defaultDisplayImageOptions);
		} else {
			if (bean.getTransfer_status().intValue() == MessageHelper.Transfer_status_success) {
				// 传输成功
				imageLoader.displayImage("file://" + bean.getFile_path(), holder.iv_img,
						defaultDisplayImageOptions);
			} else {
				// 传输未成功
				if (bean.getThumbnail_transfer_status().intValue() == MessageHelper.Transfer_status_success) {
					imageLoader.displayImage("file://" + bean.getThumbnail_path(), holder.iv_img,
							defaultDisplayImageOptions);
				} else {
					// Neither file is ready, so a built-in drawable resource is loaded by its
					// numeric id.
					imageLoader.displayImage("drawable://2130837666", holder.iv_img,
							defaultDisplayImageOptions);
				}
			}
		}
		
		// Re-set on every bind so a recycled cell reports its current position, not the previous
		// row's.
		holder.iv_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onImageClick(position);
			}
		});
		
		holder.iv_img.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Delete is always offered. Forward, 发送任讯 when disable_taskmsg is null or 0, and
				// 保存到网盘 once the transfer status is Transfer_status_success are added only for
				// outgoing images or a transfer status of 2. Unlike the file list, there is no
				// task-message exclusion.
				final List<String> lists = new ArrayList();
				Integer disable_taskmsg = localUser.getDisable_taskmsg();
				lists.add("删除");
				if (bean.getDirectiond().equals("out")
						|| bean.getTransfer_status().intValue() == 2) {
					lists.add("转发");
					if (disable_taskmsg == null || disable_taskmsg == 0) {
						lists.add("发送任讯");
					}
					if (bean.getTransfer_status().intValue() == MessageHelper.Transfer_status_success) {
						lists.add("保存到网盘");
					}
				}
				DialogHelper dialog = new DialogHelper(activity);
				dialog.showDialogList(lists,
						new DialogHelper.OnChoiceDialogListener() {

							@Override
							public void onClick(int which) {
								// Matches by label text, so these strings must equal the ones
								// added above.
								String itme = lists.get(which);
								if (itme.equals("删除")) {
									activity.deleteMsg(position);
								} else if (itme.equals("转发")) {
									activity.forwardMsg(bean);
								} else if(itme.equals("发送任讯")){
									activity.sendRenxin(bean);
								}else if(itme.equals("保存到网盘")){
									activity.saveAsNetdisk(bean);
								}
							}
						});
				// Consumes the long press so the tap handler does not run as well.
				return true;
			}
		});
		
		// 处理进度
		processProgressBar(holder.pb_transferred, bean);
		return convertView;
	}
	
	/**
	 * Same rule as the file list: visible only for im_file messages with a working file or
	 * thumbnail transfer, thumbnail progress taking precedence; 50 of 200 bytes posts 25.
	 */
	private void processProgressBar(final ProgressBar pb, final Msg bean) {
		if(bean.getType().equals("im_file")
				&& ( bean.getTransfer_status().intValue() == MessageHelper.Transfer_status_working || 
					( bean.getThumbnail().intValue() == 1 && bean.getThumbnail_transfer_status().intValue() == MessageHelper.Transfer_status_working)))
		{
			pb.setVisibility(View.VISIBLE);
			if(bean.getThumbnail().intValue() == 1 
					&& bean.getThumbnail_transfer_status().intValue() == MessageHelper.Transfer_status_working) {
				if(bean.getThumbnail_transferred_size() != null && bean.getThumbnail_size() != null) {
					final int progress = (int)(bean.getThumbnail_transferred_size() * 100 / bean.getThumbnail_size());
					pb.post(new Runnable() {
						@Override
						public void run() {
							pb.setProgress(progress);
						}
					});
				}
				
			} else if (bean.getTransfer_status().intValue() == MessageHelper.Transfer_status_working
					&& bean.getFile_transferred_size() != null
					&& bean.getFile_size() != null
					&& bean.getFile_transferred_size() > 0){
				// Zero transferred bytes skips this branch, leaving the bar at its previous
				// progress.
				final int progress = (int)(bean.getFile_transferred_size() * 100 / bean.getFile_size());
				pb.post(new Runnable() {
					@Override
					public void run() {
						pb.setProgress(progress);
					}
				});
			}
		} else {
			pb.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds the cell's image and bar, kept on the view's tag for reuse.
	 */
	public class ViewHolder {
		private ImageView iv_img;
		private ProgressBar pb_transferred;
	}
}
