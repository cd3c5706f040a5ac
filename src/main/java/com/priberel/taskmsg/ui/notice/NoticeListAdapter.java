/*
 * Binds a list of NoticeElement objects to rows of the listitem_notice layout for an Android list
 * view. The adapter keeps the caller's list by reference, so changes the owner makes to that list
 * show up after notifyDataSetChanged. Each row shows the title, a round sender avatar loaded
 * asynchronously, a sender line with a formatted send time, and a status label that is hidden once
 * the receive status is 2. Row views are recycled through a ViewHolder stored in each view's tag.
 */
package com.priberel.taskmsg.ui.notice;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 通知列表适配器
 */
public class NoticeListAdapter extends BaseAdapter {
	/**
	 * Caches a row's child views so a recycled row does not repeat the findViewById lookups.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtTime;

		TextView txtStatus;
	}

	private Context context;
	/**
	 * Assigned straight from the constructor argument, so the adapter always reads the owner's
	 * current list contents.
	 */
	private List<NoticeElement> elements;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;

	public NoticeListAdapter(Context context, List<NoticeElement> data) {
		this.context = context;
		this.elements = data;

		// Built once per adapter and shared by every row: 16-bit RGB_565 decoding, memory-only
		// caching, circular display, and stretching to the exact view size.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisk(false) // 设置下载的图片是否缓存在SD卡中
				.displayer(new CircleBitmapDisplayer(true)).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build(); // 创建配置过得DisplayImageOption对象

		// The loader comes from BitmapHelper for the user-head type, and its setup is decided
		// there.
		imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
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
		// The row id is the element's id narrowed to int, so getId must not return null.
		return elements.get(position).getId().intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means the list has no row to recycle, so a new row is inflated and
		// its holder is attached as the tag. Otherwise the holder saved earlier is read back.
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflator = LayoutInflater.from(context);
			// The row is inflated without a parent, so the layout params on the XML root are not
			// applied.
			convertView = inflator.inflate(R.layout.listitem_notice, null);

			holder.imgIcon = (ImageView) convertView.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) convertView.findViewById(R.id.text_title);
			holder.txtContent = (TextView) convertView.findViewById(R.id.text_content);
			holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
			holder.txtStatus = (TextView) convertView.findViewById(R.id.text_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NoticeElement notice = elements.get(position);
		// Any exception while filling the row is printed and the row is still returned. It may
		// then still show values from its previous use.
		try {
			holder.txtTitle.setText(notice.getTitle());

			// The avatar path comes from the sender id and the application object. displayImage
			// loads asynchronously into the recycled ImageView.
			imageLoader.displayImage(UserHelper.getUserHeadPath(notice.getSender_id(), Utility.GetApplication(context)),
					holder.imgIcon, defaultDisplayImageOptions);

			// For example, sender name "A" gives "A  [" followed by the formatted send time and
			// "]".
			holder.txtContent.setText(notice.getSender_name() + "  [" + DateHelper.HumanDate(notice.getSend_time(), false, false) + "]");

			// The null check comes first because comparing a null Integer with 2 would unbox it
			// and throw. Visibility is set on both branches so that a recycled row never keeps the
			// previous row's state.
			if (notice.getReceive_status() != null && notice.getReceive_status() == 2)
				holder.txtStatus.setVisibility(View.GONE);
			else
				holder.txtStatus.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}
}
