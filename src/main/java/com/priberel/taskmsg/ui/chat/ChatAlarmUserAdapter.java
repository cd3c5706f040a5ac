/*
 * Shows each Element as a row with its name, avatar and a check mark, reading the same list the
 * activity changes, so notifyDataSetChanged reflects those changes. When the current user's
 * client_not_cache_org is 1, the avatar is a path loaded asynchronously into a circle by the image
 * loader. Otherwise it is a 48x48 bitmap taken synchronously from UserHelper.
 */
package com.priberel.taskmsg.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class ChatAlarmUserAdapter extends BaseAdapter{

	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Element> elements;
	/**
	 * Caches in memory only and draws avatars as circles; resetViewBeforeLoading clears a recycled
	 * row's old avatar before the new one arrives.
	 */
	private DisplayImageOptions headImageOption;
	private ImageLoader imageLoader;
	/**
	 * Read once at construction; its client_not_cache_org chooses the avatar source in getView.
	 */
	private Local_user localUser;

	public ChatAlarmUserAdapter(Context context,ArrayList<Element> elements)
	{
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.elements = elements;

		localUser = Utility.GetApplication(context).getCurrentUser(false);

		headImageOption = new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();

		imageLoader = BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_chat);

	}
	
	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	/**
	 * Positions serve as ids, so an entry's id shifts when earlier entries are removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Recycled rows reuse the holder kept in the view's tag instead of looking up their
		// children again.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.delete_user_item, null);
			holder.imgIcon = (ImageView)convertView.findViewById(R.id.img);
			holder.text = (TextView)convertView.findViewById(R.id.txt);
			holder.checkbox = (ImageView)convertView.findViewById(R.id.checkbox);
			holder.fl_checkbox = (FrameLayout)convertView.findViewById(R.id.fl_checkbox);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		Element element = elements.get(position);

		// Any failure while binding is printed and the row is still returned, possibly showing the
		// recycled row's old contents.
		try {
		holder.text.setText(element.getContentText());
		if(localUser.getClient_not_cache_org() == 1){
			String headPath = UserHelper.getUserHead(context, element.getId(), element.getHeadId(), element.getSex());
			this.imageLoader.displayImage(headPath, holder.imgIcon, headImageOption);
		} else {
			holder.imgIcon.setImageBitmap(UserHelper.getUserHeader(element.getId(), Utility.GetApplication(convertView.getContext()), 48, 48));
		}
		// Set on every bind, so a recycled view never keeps another element's check state.
		holder.checkbox.setVisibility(element.isChecked() ? View.VISIBLE :View.GONE);


			} catch (Exception e) {
				e.printStackTrace();
			}
		
		return convertView;
	}
	
	public static class ViewHolder
	{
		ImageView imgIcon;
		TextView text;
		ImageView checkbox;
		FrameLayout fl_checkbox;
	}

}
