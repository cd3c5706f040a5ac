/*
 * Binds FriendElement rows to a list of user rows showing a name and a circular avatar. It holds
 * the same list instance the activity passes in, so the activity refills it and calls
 * notifyDataSetChanged. getView reuses row views through a ViewHolder tag. It loads the avatar
 * with Universal Image Loader, using the server download URL when head_code is set and a built-in
 * drawable picked by sex otherwise.
 */
package com.priberel.taskmsg.ui.contact;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class FinderAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private MeansApplication app;
	private ArrayList<FriendElement> elements;
	private ImageLoader imageLoader;
	private DisplayImageOptions defaultDisplayImageOptions;

	public FinderAdapter(ArrayList<FriendElement> elements, LayoutInflater inflater, MeansApplication app) {
		this.elements = elements;
		this.inflater = inflater;
		this.app = app;
		// RGB_565 halves the bytes per pixel. resetViewBeforeLoading clears a recycled row's old
		// avatar, and images are cached in memory only. They are drawn circular and stretched to
		// the view's size.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true).cacheInMemory(true)
		.cacheOnDisk(false).displayer(new CircleBitmapDisplayer(false))
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper.getImageLoader(inflater.getContext(), BitmapHelper.ImageLoaderType_userHead);
	}
	
	public ArrayList<FriendElement> getElements() {
		return elements;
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
		// The id is just the row position, not the user's id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated only when there is no recycled view; its holder is stored as the
		// tag so later calls skip findViewById.
		if (convertView == null){
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_finduser, null);
			holder.disclosureImg = (ImageView) convertView.findViewById(R.id.nodeImage);
			holder.contentText = (TextView) convertView.findViewById(R.id.nodeText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FriendElement element= elements.get(position);
		holder.contentText.setText(element.getName());
		holder.disclosureImg.setAlpha(1.0f);// 1.0 means fully opaque
		// 判断是否设置了head_code
		boolean isHead=false;
		// A non-empty head_code is sent as fileCode, and the current session id goes into the same
		// download URL.
		if (!TextUtils.isEmpty(element.getHead_code())) {
			imageLoader.displayImage(
					app.getServerUrl() + "TaskMsgDownload?fileCode=" + element.getHead_code() + "&sessionId="
							+ app.getSessionId(),
					holder.disclosureImg, defaultDisplayImageOptions);
			isHead=true;
		} 
		// 如果没有设置头像，则用默认头像
		if (!isHead) {
			// Without a head_code, a sex of 0 selects one drawable and any other value selects the
			// second.
			if (element.getSex() == 0) {
				imageLoader.displayImage("drawable://2130837959",
						holder.disclosureImg, defaultDisplayImageOptions);
			}else{
				imageLoader.displayImage("drawable://2130837960",
						holder.disclosureImg, defaultDisplayImageOptions);
			}
		}
		// Size and color are reapplied on every bind, so recycled rows always end up with the same
		// style.
		holder.contentText.setTextSize(16);
		holder.contentText.setTextColor(Color.parseColor("#555555"));
		return convertView;
	}

	static class ViewHolder {
		ImageView disclosureImg; // 头像
		TextView contentText; // 名称
	}
}
