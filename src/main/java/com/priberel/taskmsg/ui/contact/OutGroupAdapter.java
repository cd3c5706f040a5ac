/*
 * Renders a flat list of contact elements as an indented tree. Level-0 rows are group headers
 * whose disclosure icon and text color show whether they have children and are expanded. Deeper
 * rows are contacts with a colored initial badge, a tappable phone number that opens the dialer,
 * and an email line. Each row is indented by its level. Because rows are recycled, getView first
 * resets every field a previous row may have changed, then fills in only what the current row
 * needs.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DensityHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class OutGroupAdapter extends BaseAdapter  {
	private Context context;
	
	/**创建实例*/
	public OutGroupAdapter(Context context,ArrayList<ContactsElement> outGroupElements) { 
		this.context = context;
		this.outGroupElements =  outGroupElements;
		// Base indent per level in dp. The left padding is indentionBase * level + 15, so level 0
		// gets 15dp and level 2 gets 55dp, converted to pixels at 107.
		this.indentionBase = 20;
		// Decode in RGB_565, cache in memory only, and draw through the circular displayer,
		// stretched to fill the target.
		this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
		.resetViewBeforeLoading(true)// 设置图片在下载前是否重置，复位
		.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
		.cacheOnDisk(false)// 设置下载的图片是否缓存在SD卡中
		.displayer(new CircleBitmapDisplayer(false))
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)// 将保持原比例缩放
		.build();
		imageLoader=BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead);
	}

	/** 子级别的缩进基数量*/
	private int indentionBase;
	private DisplayImageOptions defaultDisplayImageOptions;
	/**所有的节点*/
	private ArrayList<ContactsElement> outGroupElements;
	
	private ImageLoader imageLoader;
	
	/**
	 * Badge background colors, picked by row position modulo the array length (six entries).
	 */
	private String headColors[]={
			"#cc0000","#f000f0","#ff9900",
		"#00ddff","#669900","#0000ff"
	};
	
	
	@Override
	public int getCount() {
		return outGroupElements.size();
	}
	
	@Override
	public Object getItem(int position) {
		return outGroupElements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so ids shift whenever elements are inserted or removed
		// above a row.
		return position;
	}
	/**
	 * Caches the child views of one inflated row so recycled rows skip findViewById; it is stored
	 * as the row's tag at 100 and read back at 102.
	 */
	static class  ViewHolder{
		ImageView disclosureImg;
		View img_head;
		TextView tv_head;
		TextView tv_left;
		RelativeLayout  rl_contact;
		TextView tv_right;
		TextView tv_bottom;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null){
			holder= new ViewHolder();
			// Inflating with a null root means the layout's own root layout params are not
			// applied; the list supplies its own.
			convertView = LayoutInflater
					.from(context).inflate(R.layout.out_tree_item,null);
			//控件初始化
			holder.disclosureImg=(ImageView) convertView.findViewById(R.id.nodeImage);
			holder.img_head=convertView.findViewById(R.id.img_head);
			holder.tv_head=(TextView) convertView.findViewById(R.id.tv_head);
			holder.tv_left=(TextView) convertView.findViewById(R.id.tv_left);
			holder.rl_contact=(RelativeLayout) convertView.findViewById(R.id.rl_contact);
			holder.tv_right=(TextView) convertView.findViewById(R.id.tv_right);
			holder.tv_bottom=(TextView) convertView.findViewById(R.id.tv_bottom);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
		}
		ContactsElement element = outGroupElements.get(position);
		
		int level = element.getLevel();
		// Only the left padding changes, and top, right and bottom are kept. For example, level 1
		// gives dip2px(20 * 1 + 15) = dip2px(35).
		holder.rl_contact.setPadding(DensityHelper.dip2px(convertView.getContext(), indentionBase * level + 15), 
				holder.rl_contact.getPaddingTop(), 
				holder.rl_contact.getPaddingRight(), 
				holder.rl_contact.getPaddingBottom());
	
		
		holder.tv_left.setText(element.getName());
		// Reset block. A recycled view may come from a contact row with a visible number, a dial
		// listener and a dimmed icon, so these are cleared before either branch runs.
		holder.disclosureImg.setAlpha(1.0f);
		holder.tv_right.setVisibility(View.GONE);
		holder.tv_bottom.setVisibility(View.GONE);
		holder.tv_right.setOnClickListener(null);
		holder.tv_right.setClickable(false);
		holder.tv_bottom.setOnClickListener(null);
		holder.tv_bottom.setClickable(false);
		
		
		// Group header: it shows the disclosure icon and hides the avatar. The icon and color come
		// from two flags, giving closed, open, or (when there are no children) a closed icon at
		// 30% opacity.
		if(element.getLevel()==0)
		{
			holder.disclosureImg.setVisibility(View.VISIBLE);
			holder.img_head.setVisibility(View.GONE);
			holder.tv_head.setVisibility(View.GONE);
			//判断是否有子项
			if(element.isHaveChildren() && !element.isExpanded())
			{
				holder.disclosureImg.setImageResource(R.drawable.node_close);
				holder.tv_left.setTextColor(Color.parseColor("#777777"));
			}
			else if(element.isHaveChildren() && element.isExpanded())
			{
				holder.disclosureImg.setImageResource(R.drawable.node_open);
				holder.tv_left.setTextColor(Color.parseColor("#555555"));
			}
			else if(!element.isHaveChildren())
			{
				holder.disclosureImg.setImageResource(R.drawable.node_close);
				holder.disclosureImg.setAlpha(0.3f);
				holder.tv_left.setTextColor(Color.parseColor("#777777"));
			}
			// Header text is 15sp and contact text is 17sp; both are set on every bind because
			// views are shared.
			holder.tv_left.setTextSize(15);
		}else{
			holder.disclosureImg.setVisibility(View.GONE);
			holder.img_head.setVisibility(View.VISIBLE);
			holder.tv_head.setVisibility(View.VISIBLE);
			// The badge shows the uppercased first character of the name, so a contact row needs a
			// non-empty name.
			holder.tv_head.setText(""+element.getName().toUpperCase().charAt(0));
			// Recolors the badge's background in place, which requires img_head's background to be
			// a GradientDrawable.
			GradientDrawable headGr=(GradientDrawable) holder.img_head.getBackground();
			// The color follows the row position, not the contact. Position 7 gives 7 % 6 = 1, the
			// second color, and the same contact can change color when the list shifts.
			headGr.setColor(Color.parseColor(headColors[position%headColors.length]));
			holder.tv_left.setTextSize(17);
			holder.tv_left.setTextColor(Color.parseColor("#555555"));
			holder.tv_left.setText(element.getName());
			// Picks the first non-empty number in the order mobile, short number, work number. If
			// all are null or empty, tel stays "" and the number view stays hidden from the reset.
			String tel="";
			if(!TextUtils.isEmpty(element.getMobile())){
				tel=element.getMobile();
			}else if(!TextUtils.isEmpty(element.getTel_short())){
				tel=element.getTel_short();
			}else if(!TextUtils.isEmpty(element.getTel_work())){
				tel=element.getTel_work();
			}
			if(!TextUtils.isEmpty(tel)){
				holder.tv_right.setText(tel);
				holder.tv_right.setVisibility(View.VISIBLE);
				holder.tv_right.setClickable(true);
				// A final copy is needed so the anonymous listener can capture it.
				final String finalTel=tel;
				holder.tv_right.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// ACTION_DIAL opens the dialer with the number filled in; it does not
						// place the call.
						Intent  newIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:"+finalTel));  
						newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						context.startActivity(newIntent);
					}
				});
			}
			// The email line is always shown for contact rows, even when the email is empty.
			holder.tv_bottom.setText(element.getEmail());
			holder.tv_bottom.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

}
