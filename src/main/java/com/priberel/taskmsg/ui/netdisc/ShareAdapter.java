/*
 * Binds shared net-disk entries to rows of the netdisk_share_item layout, reusing each row's views
 * through a ViewHolder kept in its tag. Every row shows the name and the share creation time.
 * Folders get a folder icon and an empty size. Files get a readable size, a progress bar while
 * transferring and an icon picked from the file name. Icons go through an image loader set up in
 * the constructor with memory-only caching and a picture placeholder, and setDel toggles the check
 * box on every row, folders included.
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
import java.util.List;

public class ShareAdapter extends BaseAdapter {

	private Context context;

	/**
	 * getView indexes this list directly by position, so its size must match what getCount last
	 * reported to the list view.
	 */
	private List<NetDiskInfo> elements;

	private SimpleDateFormat sdf;

	/**
	 * When true, every row shows its check box, whatever its category.
	 */
	private boolean isDel;
	
	private MeansApplication app;
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;

	public ShareAdapter(Context context, List<NetDiskInfo> elements) {
		super();
		this.context = context;
		this.elements = elements;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		app = Utility.GetApplication(context);
		// RGB_565 uses two bytes per pixel instead of four. The same picture drawable stands in
		// while loading, on failure and for an empty URI, and images are cached in memory only and
		// scaled with EXACTLY_STRETCHED.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(false)
				.showImageForEmptyUri(R.drawable.file_iocn_picture).showImageOnLoading(R.drawable.file_iocn_picture)
				.showImageOnFail(R.drawable.file_iocn_picture).cacheInMemory(true).cacheOnDisk(false).imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// Uses the loader kind BitmapHelper names ImageLoaderType_userHead.
		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
	}

	public int getCount() {
		return elements.size();
	}

	public Object getItem(int position) {
		return elements.get(position);
	}

	public long getItemId(int position) {
		// Returns the position itself, so ids follow the row's place in the list, not the entry.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// With no row to recycle, the layout is inflated and its views looked up once; a recycled
		// row brings its holder back through the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.netdisk_share_item, parent, false);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
			holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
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
			// Shows the value from getAuth_create_time, not the getCreate_time the selection list
			// uses.
			holder.tv_time.setText(sdf.format(element.getAuth_create_time()));
			if (isDel) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.GONE);
			}
			// Set even when the box is hidden, so a recycled row never carries over another
			// entry's tick.
			holder.check.setChecked(element.getChecked());
			if (element.getCategory().equals("folder")) {
				holder.iv_type.setImageResource(R.drawable.folder);
				holder.tv_size.setText("");
				holder.tv_status.setVisibility(View.GONE);
			} else if (element.getCategory().equals("file")) {
				// 显示文件大小
				holder.tv_size.setText(FileHelper.getReadableFileSize(element.getLast_size()));
				holder.tv_status.setVisibility(View.GONE);
				
				// Only a transferring value of exactly 0 counts as idle; any other value shows the
				// bar.
				if (element.getTransferring() == 0) {
					// 未在传输时不显示进度条
					holder.pb_transferred.setVisibility(View.GONE);
				} else {
					holder.pb_transferred.setVisibility(View.VISIBLE);
					// The conversion truncates toward zero, so a progress of 42.9 shows as 42.
					holder.pb_transferred.setProgress(Double.valueOf(element.getProgress()).intValue());
				}
				
				// 显示文件图标
				int resId = Utility.showFileIcon(element.getName());
				imageLoader.displayImage("drawable://" + resId , holder.iv_type, defaultDisplayImageOptions);
				holder.iv_type.setImageResource(resId);
			}
		} catch (Exception e) {
			// Any exception while binding, such as a null category or share time, is printed, and
			// the row is returned as far as it was filled.
			e.printStackTrace();
		}
		return convertView;
	}

	private String getCacheData(int fileId) {
		FileCacheHelper netdiskCache = new FileCacheHelper(context);
		String data = null;
		if (netdiskCache.isExist("taskmsg_netdisk", fileId + "")) {
			try {
				data = netdiskCache.get("taskmsg_netdisk", fileId + "");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	public class ViewHolder {
		private TextView tv_name;
		private ImageView iv_type;
		private TextView tv_size;
		private TextView tv_status;
		private TextView tv_time;
		private RelativeLayout rl_bottom;
		private ProgressBar pb_transferred;
		private CheckBox check;
	}

	/**
	 * Only stores the flag; rows show or hide their check boxes once the list is redrawn.
	 */
	public void setDel(boolean b) {
		this.isDel = b;
	}

	public boolean getDel() {
		return isDel;
	}
}
