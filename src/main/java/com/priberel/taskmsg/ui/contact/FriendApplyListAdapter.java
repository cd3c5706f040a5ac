/*
 * Renders friend-request rows for FriendApplyListActivity from a list shared with that activity,
 * reusing each row's views through a ViewHolder. Every row shows the sender's name, a round avatar
 * loaded by ImageLoader, the request message or a default text, and a human-readable send time,
 * with the status view always hidden.
 */
package com.priberel.taskmsg.ui.contact;

import android.graphics.Bitmap;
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
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class FriendApplyListAdapter extends BaseAdapter
{
	/**
	 * This is the caller's list, not a copy, so the caller changes it and calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<FriendElement> elements;//ListView所要显示的数据集合  
	private LayoutInflater inflater;//将xml描述文件实例化为View  
	private DisplayImageOptions defaultDisplayImageOptions;//lmageLoader显示图片的设置
	private ImageLoader imageLoader;
	private MeansApplication app;
	
	public FriendApplyListAdapter(ArrayList<FriendElement> elements, LayoutInflater inflater, MeansApplication app) 
	{  
		this.elements = elements;  
		this.inflater = inflater;
		this.app = app;

		// Avatars are decoded as RGB_565, cached in memory only, cleared before each load so a
		// recycled row never shows the previous face, and drawn as circles.
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(false))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();		

		imageLoader = BitmapHelper.getImageLoader(inflater.getContext(), BitmapHelper.ImageLoaderType_userHead);
	}
	
	public ArrayList<FriendElement> getElements() {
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
	public long getItemId(int position) {  
		// The id is just the position, since the rows carry no separate stable id.
		return position;  
	}  

	public static class ViewHolder
	{
		ImageView imgIcon; 
		TextView txtTitle; 
		TextView txtContent;
		TextView txtTime;
		TextView txtStatus;  
	}  

	@Override  
	public View getView(int position, View convertView, ViewGroup parent) 
	{  
		final FriendElement friendElement = elements.get(position);
		ViewHolder holder;
		// A new row inflates the layout once and caches its child views in the tag; a recycled row
		// reads them back, which avoids repeated findViewById calls.
		if ( convertView == null )
		{  
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.listview_friendapply, null);  
			holder.imgIcon = (ImageView)convertView.findViewById(R.id.img_icon);  
			holder.txtTitle = (TextView)convertView.findViewById(R.id.text_title);
			holder.txtContent = (TextView)convertView.findViewById(R.id.text_content);
			holder.txtTime = (TextView)convertView.findViewById(R.id.text_time);
			holder.txtStatus = (TextView)convertView.findViewById(R.id.text_status);  
			convertView.setTag(holder);  
		}else
		{  
			holder = (ViewHolder)convertView.getTag();  
		}

		holder.txtTitle.setText(friendElement.getName());
		imageLoader.displayImage(UserHelper.getUserHeadPath(friendElement.getId(), app),
				holder.imgIcon, defaultDisplayImageOptions);
		String content = friendElement.getContent();
		// TextUtils.isEmpty covers both null and "", so a request with no message shows the
		// sender's name followed by a fixed request sentence.
		if(TextUtils.isEmpty(content))
		{
			content = friendElement.getName() + "请求添加您为好友";
		}
		holder.txtContent.setText(content);
		holder.txtTime.setText(DateHelper.HumanDate(friendElement.getApplyTime(), false, false));
		// The status view is hidden on every bind, so a recycled row never shows it.
		holder.txtStatus.setVisibility(View.GONE);
		return convertView;  
	}  

}
