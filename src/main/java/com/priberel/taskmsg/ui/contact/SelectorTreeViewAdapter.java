/*
 * Drives the user picker's tree list of departments and users. It keeps two lists: elements holds
 * the rows currently visible and is what the list shows, while elementsData holds every node. The
 * listeners search elementsData for children and use it to mirror check state. Each row is
 * indented by its level; user rows get a round avatar and a checkbox, and department rows get an
 * open or closed marker. The click listeners change elements directly and then call
 * notifyDataSetChanged.
 */
package com.priberel.taskmsg.ui.contact;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * 人员选择填充器
 */
public class SelectorTreeViewAdapter extends BaseAdapter {
	
	private ArrayList<Element> elements;//显示数据
	private ArrayList<Element> elementsData;//原始数据
	private LayoutInflater inflater;
	/**
	 * Left padding is indentionBase * level + 8 dp, so level 0 starts at 8 dp and level 2 at 48
	 * dp.
	 */
	private int indentionBase;// 树状图缩进基本单位
	private DisplayImageOptions defaultDisplayImageOptions;  //图片显示效果配置  
	private ImageLoader imageLoader; 
	public SelectorTreeViewAdapter(ArrayList <Element> elements, ArrayList<Element> elementsData, LayoutInflater inflater){       
        this.elements = elements; 
        this.elementsData = elementsData;
        this.inflater = inflater; 
        this.indentionBase = 20;  
		//设置图片显示的效果，圆形头像
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()  
				.bitmapConfig(Bitmap.Config.RGB_565)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(false) 
		   		.displayer(new CircleBitmapDisplayer(true)) 
		   		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.build();
		// The loader uses BitmapHelper's user-head setup; the options above decode in RGB_565,
		// cache in memory but not on disk, and clear the view before each load so a reused row
		// does not show the previous avatar.
		imageLoader=BitmapHelper.getImageLoader(inflater.getContext(), BitmapHelper.ImageLoaderType_userHead);
    }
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
		// The row id is the position, not the element id.
		return position;
	}
         
     //绘制Item的函数
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
 
		ViewHolder holder;
		// Rows are inflated once and reused through the ViewHolder stored in the tag.
		if (convertView == null) {
			holder=new ViewHolder();
			convertView = inflater.inflate(R.layout.treeview_userselector, null);
			holder.disclosureImg = (ImageView)convertView.findViewById(R.id.nodeImage);
			holder.userPhoto=(ImageView)convertView.findViewById(R.id.userPhoto);
			holder.contentText=(TextView)convertView.findViewById(R.id.nodeText);
			holder.checkBox=(CheckBox)convertView.findViewById(R.id.nodeCheckbox);
			holder.rl_contact=(RelativeLayout)convertView.findViewById(R.id.rl_contact);
			convertView.setTag(holder);
		}
		else {
			holder=(ViewHolder)convertView.getTag();
		}
		// Any exception while binding is printed, and the row is returned only partly bound.
		try{
			Element element = elements.get(position);
			int level = element.getLevel();
			// The dp value is converted to pixels for the current screen density.
			holder.rl_contact.setPadding(
					DensityHelper.dip2px(convertView.getContext(), indentionBase * level+8),
				    holder.rl_contact.getPaddingTop(),
				    holder.rl_contact.getPaddingRight(), 
				    holder.rl_contact.getPaddingBottom());
			
			holder.contentText.setText(element.getContentText());
			// Both images, their alpha and the checkbox are reset first because a reused row may
			// last have shown a user or a childless department.
			holder.disclosureImg.setVisibility(View.VISIBLE);
			holder.userPhoto.setVisibility(View.GONE);
			holder.disclosureImg.setAlpha(1f);
			holder.userPhoto.setAlpha(1f);
			holder.checkBox.setVisibility(View.INVISIBLE);
			if(element.getType().equals("user")){         	
				holder.disclosureImg.setVisibility(View.GONE);
				holder.userPhoto.setVisibility(View.VISIBLE);
				// The avatar path is built from the user id, head id and sex; displayImage loads
				// it asynchronously into the view.
				String headPath= UserHelper.getUserHeadPath(Integer.valueOf(element.getId()),Utility.GetApplication(convertView.getContext()), ""+element.getHeadId(), element.getSex()+"");
				imageLoader.displayImage(headPath, holder.userPhoto,defaultDisplayImageOptions);
				holder.contentText.setTextColor(Color.parseColor("#555555"));
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(element.isChecked());
			}
			else{
				holder.contentText.setTextColor(Color.parseColor("#353535"));
				// A department with children shows node_close while collapsed and node_open while
				// expanded; one without children shows node_close at 30% opacity with grey text.
				if(element.isHasChildren() && !element.isExpanded())
				{
					holder.disclosureImg.setImageResource(R.drawable.node_close);
				}else if(element.isHasChildren() && element.isExpanded())
				{
					holder.disclosureImg.setImageResource(R.drawable.node_open);
		        }else if(!element.isHasChildren()){
		        	holder.disclosureImg.setImageResource(R.drawable.node_close);
		        	holder.disclosureImg.setAlpha(0.3f);
		        	holder.contentText.setTextColor(Color.parseColor("#949494"));
		        }
				holder.contentText.setTextSize(15);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return convertView;
		
	}
     
   
    // Treeview的列表项信息 
   static class ViewHolder {
	   ImageView disclosureImg;
	   ImageView userPhoto;
	   TextView  contentText;
	   CheckBox checkBox;
	   RelativeLayout rl_contact;
  }

    
}
