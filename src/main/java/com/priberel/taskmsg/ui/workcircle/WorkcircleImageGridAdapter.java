/*
 * Supplies the cells of a post's image grid, one per file code in the given list. Each cell's
 * ImageView is sized by the total number of images, matching the column counts chosen by
 * WorkcircleDetailedAdapter. The thumbnail is loaded through a download request built from the
 * application's server URL, the file code and the current session id.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class WorkcircleImageGridAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	
	/**
	 * Holds one cell's views so recycled cells skip findViewById.
	 */
	private static class WorkcircleImageGridViewHolder {//视图缓存
		LinearLayout ll_img;
		ImageView imageView;
	}

	public WorkcircleImageGridAdapter(List<String> imageList, Context context) {
		mLayoutInflater = LayoutInflater.from(context);
		images = imageList;
		// Thumbnails are decoded as RGB_565, cached in memory and on disk, and stretched to the
		// view's exact size.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_gallery);
	}

	private ImageLoader imageLoader;
	private List<String> images = null;
	private DisplayImageOptions defaultDisplayImageOptions;

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no cells.
		if (images == null)
			return 0;
		return images.size();
	}

	@Override
	public String getItem(int position) {
		return images.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		WorkcircleImageGridViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new WorkcircleImageGridViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.workcircle_img_item,
					parent, false);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.iv_user_img);
			viewHolder.ll_img = (LinearLayout)convertView.findViewById(R.id.ll_img);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (WorkcircleImageGridViewHolder) convertView.getTag();//获取holder
		}

		
		/*
		 * 一张图片时为 120dp，两张或四张图片时为 90dp，
		 * 其余为 80dp
		 */
		ViewGroup.LayoutParams lp = viewHolder.imageView.getLayoutParams();
		// The size is reset on every bind because a recycled cell may carry another size. One
		// image gives a 120dp square stretched with FIT_XY. Two or four give 90dp, and any other
		// count gives 80dp, both cropped to the centre.
		if (images.size() == 1) {
			lp.width = DensityHelper.dip2px(convertView.getContext(), 120);
			lp.height = DensityHelper.dip2px(convertView.getContext(), 120);
			viewHolder.imageView.setLayoutParams(lp);
			viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		}else {
			if (images.size()==2 || images.size()==4) {
				lp.width = DensityHelper.dip2px(convertView.getContext(), 90);
				lp.height = DensityHelper.dip2px(convertView.getContext(), 90);
				viewHolder.imageView.setLayoutParams(lp);
				viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}else {
				lp.width = DensityHelper.dip2px(convertView.getContext(), 80);
				lp.height = DensityHelper.dip2px(convertView.getContext(), 80);
				viewHolder.imageView.setLayoutParams(lp);
				viewHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		}
		
	
		
		// The request asks for a thumbnail of the item's file code and adds the application's
		// session id, which is read again on each bind.
		MeansApplication app = Utility.GetApplication(mLayoutInflater.getContext());
		imageLoader.displayImage(
				app.getServerUrl() + "TaskMsgDownload?thumbnail=true&fileCode="
						+ this.getItem(position)+"&sessionId="
						+ app.getSessionId(), viewHolder.imageView, defaultDisplayImageOptions);

		return convertView;
	}


}
