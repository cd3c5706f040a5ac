/*
 * Feeds a ListView with join-application rows, one per FriendElement in list order. The
 * constructor sets up one circular, memory-only avatar configuration for all rows. getView
 * inflates or reuses a row, caches its child views in a ViewHolder tag, and fills in the name,
 * avatar, an application line and a humanized time, and it always hides the status label. The list
 * is held by reference, so a caller that changes it through getElements must call
 * notifyDataSetChanged itself.
 */
package com.priberel.taskmsg.ui.contact;

import android.graphics.Bitmap;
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
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class RoleApplyListAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	private ArrayList<FriendElement> elements;//数据列表

	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;
	private MeansApplication app;

	public RoleApplyListAdapter(ArrayList<FriendElement> elements,
			LayoutInflater inflater, MeansApplication app)
	{
		super();
		this.elements = elements;
		this.inflater = inflater;
		this.app = app;

		// Avatars are decoded as RGB_565, kept only in the memory cache, cleared before each load
		// so a recycled row never shows the previous avatar, and drawn as circles.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader = BitmapHelper.getImageLoader(inflater.getContext(),
				BitmapHelper.ImageLoaderType_userHead);
	}

	/**
	 * @return the elements
	 */
	public ArrayList<FriendElement> getElements()
	{
		return elements;
	}

	@Override
	public int getCount()
	{
		return elements.size();
	}

	@Override
	public Object getItem(int position)
	{
		return elements.get(position);

	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids change whenever the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FriendElement element = elements.get(position);
		ViewHolder holder;

		// A fresh row is inflated only when the ListView has nothing to recycle, and the holder
		// stored as its tag saves the findViewById lookups on reuse.
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_friendapply, null);

			holder.imgIcon = (ImageView) convertView
					.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.text_title);
			holder.txtContent = (TextView) convertView
					.findViewById(R.id.text_content);
			holder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
			holder.txtStatus = (TextView) convertView.findViewById(R.id.text_status);

			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txtTitle.setText(element.getName());
		imageLoader.displayImage(
				UserHelper.getUserHeadPath(element.getId(), app,
						element.getHead_id() + "", element.getSex() + ""),
				holder.imgIcon, defaultDisplayImageOptions);
		// The content is read as a comma-separated string whose second field is shown after the
		// applicant's name, so it must hold at least two fields; e.g. "a,Sales" gives the name,
		// then 申请加入, then "Sales".
		String[] idArks = element.getContent().split(",");
		holder.txtContent.setText(element.getName()+"申请加入"+idArks[1]);
		holder.txtTime.setText(DateHelper.HumanDate(element.getApplyTime(), false, false));
		holder.txtStatus.setVisibility(View.GONE);
		

		return convertView;
	}

	public static class ViewHolder
	{
		// 好友头像
		ImageView imgIcon;
		// 好友名称
		TextView txtTitle;
		// 验证信息
		TextView txtContent;
		//申请时间
		TextView txtTime;
		//审核状态
		TextView txtStatus;
	}
}
