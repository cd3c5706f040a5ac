/*
 * Binds a list of NetDiskInfo items to netdisc_item rows. getView reuses rows through a
 * ViewHolder, then sets the name, timestamp, creator line and checkbox for every item. It then
 * picks a folder or file layout by category. Folders get a fixed icon and no size; files get a
 * size, transfer progress, status label, lock icon and a type icon chosen from the name. The isDel
 * flag, set from outside through setDel, shows the selection checkboxes when rows are next drawn.
 * Icons load through an ImageLoader with options built once in the constructor.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NetDiskPublicAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Kept by reference, so a caller that changes the list must call notifyDataSetChanged for the
	 * rows to update.
	 */
	private List<NetDiskInfo> elements;

	/**
	 * When true every row shows its checkbox; changing it does not redraw the list by itself.
	 */
	private boolean isDel;
	/**
	 * One formatter shared by all rows and used only from getView.
	 */
	private SimpleDateFormat sdf;
	private MeansApplication app;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;

	public NetDiskPublicAdapter(Context context, List<NetDiskInfo> elements) {
		this.context = context;
		this.elements = elements;
		sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		app=Utility.GetApplication(context);

		// The same placeholder icon is used for an empty URI, while loading and on failure. Images
		// are cached in memory only, decoded as RGB_565 and stretched to the view.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
				.showImageForEmptyUri(R.drawable.file_iocn_picture)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnLoading(R.drawable.file_iocn_picture)// 设置图片在 下载期间显示的图片
				.showImageOnFail(R.drawable.file_iocn_picture).cacheInMemory(true).cacheOnDisk(false)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();// 构建完成

		// The loader comes from BitmapHelper with the user-head loader type.
		imageLoader = BitmapHelper.getImageLoader(
				context, BitmapHelper.ImageLoaderType_userHead);
		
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
		// The position serves as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A new row is inflated once and its child views are cached in its tag. Recycled rows keep
		// their old state, so every view below is set again for each item.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.netdisc_item, parent, false);
			holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
			holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
			holder.iv_lock = (ImageView) convertView.findViewById(R.id.iv_lock);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.rl_bottom = (RelativeLayout) convertView.findViewById(R.id.rl_bottom);
			holder.check = (CheckBox) convertView.findViewById(R.id.check);
			holder.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NetDiskInfo element = elements.get(position);
		
		try {
			holder.tv_name.setText(element.getName());
			// The last update time wins over creation time; for example, created 09:00 and updated
			// 10:30 shows 10:30.
			Date time=element.getCreate_time (); 
			if(element.getLast_update_time()!=null){
				time=element.getLast_update_time();
			}
			holder.tv_time.setText(sdf.format(time));
			
			holder.tv_user.setText("来自:"+element.getCreater_name());
			// The creator line is hidden when look is 0 or 2 and shown for any other value.
			if(element.getLook()==0 || element.getLook()==2){
				holder.tv_user.setVisibility(View.GONE);
			}else{
				holder.tv_user.setVisibility(View.VISIBLE);
			}
	
			if(isDel){
				holder.check.setVisibility(View.VISIBLE);
			}else{
				holder.check.setVisibility(View.GONE);
			}
			// The checked state is set even while hidden, so it is already correct when delete
			// mode turns on.
			holder.check.setChecked(element.getChecked());
			
			// Lock and progress are hidden first so that a recycled file row does not show them on
			// a folder.
			holder.iv_lock.setVisibility(View.GONE);
			holder.pb_transferred.setVisibility(View.GONE);
			
			// 判断是文件夹还是文件，显示相应的图标
			if(element.getCategory().equals("folder")){
				//设置文件夹图标
				imageLoader.displayImage("drawable://2130837777", holder.iv_type, defaultDisplayImageOptions);
				// The folder drawable is also set directly on the view, right after the loader
				// call.
				holder.iv_type.setImageResource(R.drawable.folder);
				
				// Folders show no size and no status label.
				holder.tv_size.setText("");
				holder.tv_status.setVisibility(View.GONE);

				// For folders, look 2 hides the time and the bottom bar; other values show them.
				if(element.getLook()==2){
					holder.tv_time.setVisibility(View.GONE);
					holder.rl_bottom.setVisibility(View.GONE);
				}else{
					holder.tv_time.setVisibility(View.VISIBLE);
					holder.rl_bottom.setVisibility(View.VISIBLE);
				}

			}else if(element.getCategory().equals("file")){	
				holder.tv_size.setText(FileHelper.getReadableFileSize(element.getLast_size()));
				
				//判断是否显示进度条
				if(element.getTransferring()==0){
					holder.pb_transferred.setVisibility(View.GONE);
				}else{
					holder.pb_transferred.setVisibility(View.VISIBLE);
					// Progress is a double cut to an int, so 42.7 shows as 42.
					holder.pb_transferred.setProgress(Double.valueOf(element.getProgress()).intValue());
				}
				
				//0 不显示 1待更新 2已修改 3修改/更新
				if(element.getStatus()==0){
					// Status 0 hides the label; 1 to 3 show the matching text.
					holder.tv_status.setVisibility(View.GONE);
				}else if(element.getStatus()==1){
					holder.tv_status.setText("待更新");
					holder.tv_status.setVisibility(View.VISIBLE);
				}else if(element.getStatus()==2){
					holder.tv_status.setText("已修改");
					holder.tv_status.setVisibility(View.VISIBLE);
				}else if(element.getStatus()==3){
					holder.tv_status.setText("修改/更新");
					holder.tv_status.setVisibility(View.VISIBLE);
				}
				
				//是否显示锁
				if(element.getLock_status()==1){
					// The lock icon appears only for lock_status 1.
					holder.iv_lock.setVisibility(View.VISIBLE);
					holder.iv_lock.setImageResource(R.drawable.icon_lock);
					
				}else{
					holder.iv_lock.setVisibility(View.GONE);
				}		
				
				//不同文件类型设置不同图标
				int resId=Utility.showFileIcon(element.getName());
				imageLoader.displayImage("drawable://" + resId, holder.iv_type, defaultDisplayImageOptions);
				holder.iv_type.setImageResource(resId);
			}

			
		} catch (Exception e) {
			// Any exception while binding is logged, and the row is returned partly bound.
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds the child views of one row so getView avoids repeated findViewById calls.
	 */
	public class ViewHolder {
		private TextView tv_user;
		private TextView tv_name;
		private TextView tv_size;
		private TextView tv_status;
		private TextView tv_time;
		private ImageView iv_lock;
		private ImageView iv_type;
		private CheckBox check;
		private RelativeLayout rl_bottom;
		private ProgressBar pb_transferred;
	}
	
	/**
	 * Reads the cached string stored under this file id in the taskmsg_netdisk cache; returns null
	 * when there is no entry or the read fails.
	 */
	private String getCacheData(int fileId) {
		
		FileCacheHelper netdiskCache = new FileCacheHelper(context);
		
		String args = null;

		if (netdiskCache.isExist("taskmsg_netdisk", fileId+"")) {
			try {
				args = netdiskCache.get("taskmsg_netdisk", fileId+"");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return args;
	}

	/**
	 * Callers must refresh the list afterwards for the checkboxes to appear or hide.
	 */
	public void setDel(boolean isDel) {
		this.isDel = isDel;
	}

	public boolean getDel() {
		return isDel;
	}

}
