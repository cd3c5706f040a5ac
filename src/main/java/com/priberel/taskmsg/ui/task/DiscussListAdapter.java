/*
 * Adapter that renders a list of task discussion entries. Each row shows the poster's name, a
 * round head image loaded asynchronously, the text and a human-readable submit time. The list
 * passed in is held by reference, so changes to it show once notifyDataSetChanged is called. Rows
 * are recycled, with their child views cached in a ViewHolder kept in the view's tag.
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
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class DiscussListAdapter extends BaseAdapter {
	private Context context;
	private MeansApplication app;
	private List<TaskDiscussElement> elements;

	private DisplayImageOptions defaultDisplayImageOptions;
	private ImageLoader imageLoader;
	
	public DiscussListAdapter(Context context, List<TaskDiscussElement> elements) {
		this.context = context;
		this.elements = elements;
		app=Utility.GetApplication(context);
		// Head images are decoded as RGB_565 (2 bytes per pixel instead of 4), cached in memory
		// only, stretched to the view size and drawn as circles.
		defaultDisplayImageOptions=new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true).cacheOnDisk(false).displayer(new CircleBitmapDisplayer(true))
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
		imageLoader=BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead);
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int i) {
		return elements.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Item ids come from each entry's own id, not its position.
		return elements.get(i).getId();
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; otherwise the holder from the
		// tag saves the findViewById lookups.
		if (view == null) {
			holder = new ViewHolder();
			view = LayoutInflater.from(this.context).inflate(R.layout.listitem_taskdiscuss, null);
			holder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
			holder.txtTitle = (TextView) view.findViewById(R.id.text_title);
			holder.txtContent = (TextView) view.findViewById(R.id.text_content);
			holder.txtTime = (TextView) view.findViewById(R.id.text_time);
			holder.txtStatus=(TextView) view.findViewById(R.id.text_status);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		TaskDiscussElement discuss=elements.get(i);
		// Any binding error is printed and the row is still returned. A recycled row may then keep
		// text from the entry it showed before.
		try {
			holder.txtTitle.setText(discuss.getUser_name());
			// The head path is built from the poster's user id, and the image loader fills the
			// ImageView when the image is ready.
			imageLoader.displayImage(UserHelper.getUserHeadPath(discuss.getUser_id(), Utility.GetApplication(context)), holder.imgIcon,defaultDisplayImageOptions);
			holder.txtContent.setText(discuss.getContent());
			holder.txtTime.setText(DateHelper.HumanDate(discuss.getSubmit_time(),false,false));
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return view;
	}

	/**
	 * Static, so the holder keeps no reference to the adapter.
	 */
	public static class ViewHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtContent;
		TextView txtTime;
		TextView txtStatus;
	}

}
