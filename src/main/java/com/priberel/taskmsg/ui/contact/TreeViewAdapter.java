/*
 * Renders a flattened contact tree as ListView rows. The elements list holds the nodes now shown
 * and drives the count, the items and the row ids, while elementsData is only handed back through
 * its getter. The constructor reads the current user's cell settings to choose which field each
 * text label stands for, and it sets up a circular avatar loader. getView reuses rows through
 * ViewHolder and indents each row by its level. User nodes get an avatar and optional tappable
 * dial or email labels; other nodes get an open or closed disclosure icon.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class TreeViewAdapter extends BaseAdapter {

	//当前显示的节点列表
	private ArrayList<Element> elements;
	/**
	 * Held only to be returned by getElementsData; row rendering reads elements alone.
	 */
	private ArrayList<Element> elementsData;
	private LayoutInflater inflater;
	//缩进宽度
	private int indentionBase;
	/**
	 * Field names taken from the user's cell settings. leftKey falls back to "name" when unset,
	 * while rightKey and bottomKey stay null unless a value is configured.
	 */
	private String leftKey,rightKey,bottomKey;
	
	public TreeViewAdapter(ArrayList<Element> elements,ArrayList<Element> elementsData, LayoutInflater inflater) {
        this.elements = elements;
        this.elementsData = elementsData;;
        this.inflater = inflater;
        indentionBase = 20;
		// The current user's settings, not the node, decide which field each label represents.
		Local_user user = Utility.GetApplication(inflater.getContext()).getCurrentUser(false);
		if(TextUtils.isEmpty(user.getUser_cell_left_info()))
		{
			leftKey = "name";
		}
		else
			leftKey = user.getUser_cell_left_info();
		if(!TextUtils.isEmpty(user.getUser_cell_right_info()))
			rightKey = user.getUser_cell_right_info();
		if(!TextUtils.isEmpty(user.getUser_cell_bottom_info()))
			bottomKey = user.getUser_cell_bottom_info();
		
        // Avatars are decoded as RGB_565, cached in memory only, stretched to the view and drawn
        // as circles. resetViewBeforeLoading clears a reused row's old picture while the new one
        // loads.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .resetViewBeforeLoading(true)
        .cacheInMemory(true)
        .cacheOnDisk(false) // default
        .displayer(new CircleBitmapDisplayer(false))
        .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
        .build();
		// Shared loader for user head images, used with the options above for every user row.
		imageLoader = BitmapHelper.getImageLoader(inflater.getContext(), BitmapHelper.ImageLoaderType_userHead);
    }
	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;
	
	public ArrayList<Element> getElements() {
		return elements;
	}
	public ArrayList<Element> getElementsData() {
		return elementsData;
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
		// Row ids are just positions, so they change whenever nodes are inserted or removed above
		// a row.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A row is inflated only when no reused view is offered. Its subviews are found once and
		// kept in the tag for later reuse.
		if (convertView == null) {			
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.treeview_contact, null);
			holder.disclosureImg = (ImageView) convertView
					.findViewById(R.id.nodeImage);
			holder.tv_left = (TextView) convertView.findViewById(R.id.tv_left);			
			holder.rl_contact = (RelativeLayout) convertView.findViewById(R.id.rl_contact);
			holder.tv_right = (TextView) convertView.findViewById(R.id.tv_right);
			holder.tv_bottom = (TextView) convertView.findViewById(R.id.tv_bottom);
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// indent the row by its tree level through the left padding
		final Element element = elements.get(position);
		int lel = element.getLevel();
		// Example: level 2 gives 2*20+15 = 55 dp, converted to pixels. The top, right and bottom
		// padding keep the values they already had.
		holder.rl_contact.setPadding(DensityHelper.dip2px(convertView.getContext(), lel * indentionBase + 15), holder.rl_contact.getPaddingTop(),
				holder.rl_contact.getPaddingRight(), holder.rl_contact.getPaddingBottom());
		
		holder.tv_left.setText(element.getContentText());		
		// A reused row still carries the last node's state, so alpha, label visibility and click
		// listeners are reset first. Without this, a group row could keep a user's dial listener
		// or a faded icon.
		holder.disclosureImg.setAlpha(1.0f);
		holder.tv_right.setVisibility(View.GONE);
		holder.tv_bottom.setVisibility(View.GONE);
		holder.tv_right.setOnClickListener(null);
		holder.tv_right.setClickable(false);
		holder.tv_bottom.setOnClickListener(null);
		holder.tv_bottom.setClickable(false);
		if ((element.getType()).equals("user")) {	
			// The avatar path is built from the node id, plus head id and sex passed as strings.
			String userHeadPath = UserHelper.getUserHeadPath(element.getId(), Utility.GetApplication(convertView.getContext()), element.getHeadId()+"", element.getSex()+"");
	        imageLoader.displayImage(userHeadPath, holder.disclosureImg, defaultDisplayImageOptions);
			
			holder.tv_left.setTextSize(17);		
			holder.tv_left.setTextColor(Color.parseColor("#555555"));
			// The left label prefers the configured left info and falls back to the node's own
			// text.
			if(!TextUtils.isEmpty(element.getLeftInfo()))
			{
				holder.tv_left.setText(element.getLeftInfo());
			}
			else
			{
				holder.tv_left.setText(element.getContentText());
			}
			if(!TextUtils.isEmpty(element.getRightInfo()))
			{
				holder.tv_right.setText(element.getRightInfo());
				holder.tv_right.setVisibility(View.VISIBLE);
				// The right label reacts to taps only when the configured right field is a phone
				// type, which opens the dialer, or email, which opens a mail composer. Any other
				// field stays plain text.
				if(rightKey.equals("mobile") || rightKey.equals("tel_short") || rightKey.equals("tel_work"))
				{
					holder.tv_right.setClickable(true);
					holder.tv_right.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+element.getRightInfo())); 
							callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							inflater.getContext().startActivity(callIntent);
						}
					});
				}
				else if(rightKey.equals("email"))
				{
					holder.tv_right.setClickable(true);
					holder.tv_right.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_SENDTO);
			                i.setData(Uri.parse("mailto:" + element.getRightInfo()));
			                inflater.getContext().startActivity(i);
						}
					});
				}
			}
			if(!TextUtils.isEmpty(element.getBottomInfo()))
			{
				holder.tv_bottom.setText(element.getBottomInfo());
				holder.tv_bottom.setVisibility(View.VISIBLE);
				// The bottom label follows the same rules as the right label, keyed by bottomKey.
				if(bottomKey.equals("mobile") || bottomKey.equals("tel_short") || bottomKey.equals("tel_work"))
				{
					holder.tv_bottom.setClickable(true);
					holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent callIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+element.getBottomInfo())); 
							callIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							inflater.getContext().startActivity(callIntent);
						}
					});
				}
				else if(bottomKey.equals("email"))
				{
					holder.tv_bottom.setClickable(true);
					holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_SENDTO);
			                i.setData(Uri.parse("mailto:" + element.getBottomInfo()));
			                inflater.getContext().startActivity(i);
						}
					});
				}
			}
		} else {
			
			// Collapsed parents get the closed icon with lighter text and expanded parents get the
			// open icon with darker text. A node without children gets the closed icon faded to
			// 0.3 alpha.
			if (element.isHasChildren() && !element.isExpanded()) {

				holder.disclosureImg.setImageResource(R.drawable.node_close);
				holder.tv_left.setTextColor(Color.parseColor("#777777"));				
			} else if (element.isHasChildren() && element.isExpanded()) {

				holder.disclosureImg.setImageResource(R.drawable.node_open);
				holder.tv_left.setTextColor(Color.parseColor("#555555"));			
			} else if (!element.isHasChildren()) {
				holder.disclosureImg.setImageResource(R.drawable.node_close);
				holder.disclosureImg.setAlpha(0.3f);
				holder.tv_left.setTextColor(Color.parseColor("#777777"));
			}
			// Group rows use 15sp text, against 17sp for user rows.
			holder.tv_left.setTextSize(15);
		}

		return convertView;
	}

	/**
	 * Caches a row's subviews so findViewById runs only when the row is inflated.
	 */
	static class ViewHolder {
		ImageView disclosureImg;
		TextView tv_left,tv_right,tv_bottom;
		RelativeLayout rl_contact;
	}


}
