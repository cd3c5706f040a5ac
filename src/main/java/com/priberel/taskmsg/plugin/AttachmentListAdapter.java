/*
 * Binds attachment records to list rows: uploader name and circular avatar, file name, readable
 * size with upload time, and a downloaded or not-downloaded label. The label comes from checking
 * whether the file exists at the same cache path the activity uses, so it is recomputed on every
 * bind. The list is the caller's own object, so the caller refreshes rows by changing it and
 * calling notifyDataSetChanged. Recycled rows keep their looked-up views in a ViewHolder stored as
 * the view's tag.
 */
package com.priberel.taskmsg.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.common.AttachmentElement;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.List;

public class AttachmentListAdapter extends BaseAdapter {

	// 成员变量
	private Context context;
	private MeansApplication app;
	/**
	 * Kept by reference, not copied.
	 */
	private List<AttachmentElement> elements;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;

	// 构造函数
	public AttachmentListAdapter(Context context, List<AttachmentElement> elements) {
		this.context = context;
		this.elements = elements;
		this.app = Utility.GetApplication(context);

		// Avatars use RGB_565 bitmaps, memory-only caching, a circular displayer and exact
		// stretched scaling.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true).cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();

		imageLoader = BitmapHelper.getImageLoader(context,
				BitmapHelper.ImageLoaderType_userHead);
	}

	public int getCount() {
		return elements.size();
	}

	public Object getItem(int i) {
		return elements.get(i);
	}

	public long getItemId(int i) {
		// Narrowed to int through intValue and then widened to long; getId must not be null.
		return elements.get(i).getId().intValue();
	}

	public View getView(int position, View view, ViewGroup viewGroup) {
		AttachmentElement m = elements.get(position);
		ViewHolder holder;
		// Inflates and looks up child views only for a new row; a recycled row gets its holder
		// back from the tag.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.listitem_taskattachment,
					null);
			holder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) view.findViewById(R.id.text_title);
			holder.txtContent = (TextView) view.findViewById(R.id.text_content);
			holder.txtTime = (TextView) view.findViewById(R.id.text_time);
			holder.txtStatus = (TextView) view.findViewById(R.id.text_status);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.txtTitle.setText(m.getUploader_name());

		imageLoader.displayImage(
				UserHelper.getUserHeadPath(m.getUploader_id(), Utility.GetApplication(context)),
				holder.imgIcon, defaultDisplayImageOptions);

		holder.txtContent.setText(m.getName());

		holder.txtTime.setText(FileHelper.getReadableFileSize(m.getSize().longValue()) + "   " + DateHelper.HumanDate(m.getUpload_time(), false, false));

		// Same "attach/<code>/<name>" path the activity downloads to, so the label changes once
		// that file appears.
		File file = new File(app.getCurrentUser(false).getCacheDir()+"attach/"+m.getCode()+"/"+m.getName());
		if(file.exists()){
			holder.txtStatus.setText("已下载");
		}
		else {
			holder.txtStatus.setText("未下载");
		}

		return view;
	}

	/**
	 * Caches the five child views of one row to avoid repeated findViewById calls.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtTime;
		TextView txtStatus;
	}

}
