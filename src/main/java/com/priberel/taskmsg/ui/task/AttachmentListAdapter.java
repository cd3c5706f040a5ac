/*
 * Renders task attachments as list rows. Each row shows the uploader's name and round avatar, the
 * file name, a readable size with the upload time, and a status. The status depends on whether the
 * file exists under the current user's cache dir at "attach/", then the code, then the name. Rows
 * are recycled, and a ViewHolder stored in the view's tag avoids repeated lookups. Item ids come
 * from each element's own id.
 */
package com.priberel.taskmsg.ui.task;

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
	private List<AttachmentElement> elements;
	private Context context;
	private MeansApplication app;
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;

	public AttachmentListAdapter(Context context,
			List<AttachmentElement> elements) {
		this.context = context;
		this.elements = elements;
		app = Utility.GetApplication(context);

		// Avatars are decoded as RGB_565, cached in memory only, drawn as circles and stretched to
		// the view size.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		// Images load through the loader set up for user heads.
		imageLoader = BitmapHelper.getImageLoader(context,
				BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int pos) {
		return elements.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return elements.get(pos).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when no recycled view is offered; otherwise the holder is
		// read back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listitem_taskattachment, null);
			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.text_title);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.text_content);
			holder.txtTime = (TextView) convertView
					.findViewById(R.id.text_time);
			holder.txtStatus = (TextView) convertView
					.findViewById(R.id.text_status);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AttachmentElement element = elements.get(position);
		// A failure while binding is only printed. The row is still returned, so fields not yet
		// set can keep values from a recycled row.
		try {
			holder.txtTitle.setText(element.getUploader_name());
			imageLoader
					.displayImage(UserHelper.getUserHeadPath(
							element.getUploader_id(),
							Utility.GetApplication(context)), holder.imgIcon,
							defaultDisplayImageOptions);
			holder.txtContent.setText(element.getName());
			holder.txtTime.setText(FileHelper.getReadableFileSize(element.getSize()) 
					+ "   "
					+ DateHelper.HumanDate(element.getUpload_time(), false, false));
			// The file is checked on every bind, so the status updates once a download lands at
			// that path and the list redraws.
			File attachPath = new File(app.getCurrentUser(false).getCacheDir() + "attach/" + element.getCode()
					+ "/" + element.getName());
			if(attachPath.exists()) {
				holder.txtStatus.setText("已下载");
			} else {
				holder.txtStatus.setText("未下载");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Holds the five child views of one row, found once at inflation.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtTime;
		TextView txtStatus;
	}
}
