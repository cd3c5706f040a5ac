/*
 * Binds a list of network-disk entries to rows of a ListView, reusing recycled row views through a
 * ViewHolder kept in each view's tag. Each row shows the creation time, an optional "from" label,
 * and either file details (name, readable size, thumbnail, transfer progress) or a folder icon and
 * name. File thumbnails load asynchronously through a shared image loader with this adapter's
 * display options. The owning context must be a NetdiscActivity, because the adapter asks it
 * whether a file is still uploading.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.List;

public class NetdiscAdapter extends BaseAdapter {
	private Context context;
	private List<NetdiscElement> elements;
	
	/**
	 * RGB_565 uses half the memory per pixel of ARGB_8888. Resetting the view before loading keeps
	 * a recycled row from briefly showing the previous row's thumbnail. Images are cached in
	 * memory and on disk, and stretched to the exact view size.
	 */
	private DisplayImageOptions defaultDisplayImageOptions;
	private SimpleDateFormat sdf;
	public NetdiscAdapter(Context context,List<NetdiscElement> elements){
		this.context = context;
		this.elements = elements;		
		defaultDisplayImageOptions = new DisplayImageOptions.Builder()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.resetViewBeforeLoading(true)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
		.build();
		
		// One formatter is shared by every getView call; these calls run on the UI thread, so the
		// formatter is never used concurrently here.
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	public int getCount() {
		return elements.size();
	}
	public NetdiscElement getItem(int position) {
		return elements.get(position);
	}
	/**
	 * The id is just the position, so an item's id changes whenever entries before it are added or
	 * removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Views are inflated and looked up only when no recycled view is passed in; a recycled row
		// reuses the holder stored in its tag.
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.netdisc_item, parent,false);
			
			holder.tv_user = (TextView)convertView.findViewById(R.id.tv_user);
			holder.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
			holder.tv_size = (TextView)convertView.findViewById(R.id.tv_size);
			holder.iv_type = (ImageView)convertView.findViewById(R.id.iv_type);
			holder.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
			holder.pb_transferred = (ProgressBar)convertView.findViewById(R.id.pb_transferred);
			
			convertView.setTag(holder);
		}else
			holder = (ViewHolder) convertView.getTag();
		
		MeansApplication app = Utility.GetApplication(context);
		
		NetdiscElement element = getItem(position);
		
		try {
			holder.tv_time.setText(sdf.format(element.getCreatetime()));
			holder.tv_user.setText("来自:"+element.getCreator_name());
			// A look_auth of 0 hides the "from" label; any other value shows it.
			if(element.getLook_auth()==0)
				holder.tv_user.setVisibility(View.GONE);
			else
				holder.tv_user.setVisibility(View.VISIBLE);
			//判断是文件或者文件夹
			if(element.getType().equals("file")){
				holder.tv_name.setText(element.getFile_name());
				if(element.getFile_size()==null)
					holder.tv_size.setText("");
				else
					holder.tv_size.setText(FileHelper.getReadableFileSize(element.getFile_size()));
				
				// This cast requires the adapter's context to be a NetdiscActivity; otherwise a
				// ClassCastException is thrown and caught below. While the file code is uploading,
				// a fixed drawable URI is shown instead of requesting the server thumbnail.
				if(((NetdiscActivity)context).isUploading(element.getFile_code())){
					BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_gallery).displayImage("drawable://2130837832",holder.iv_type,defaultDisplayImageOptions);
				}else{
					// The thumbnail URL combines the server base URL, the file code and the
					// current session id.
					BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_gallery).displayImage(
							app.getServerUrl()+"TaskMsgDownload?thumbnail=true&fileCode="+element.getFile_code()+"&sessionId="+app.getSessionId(),
							holder.iv_type,defaultDisplayImageOptions);
				}
				
				// The bar is shown only when transferring is non-zero; the double progress is
				// truncated, so 45.9 becomes 45.
				if(element.getTransferring() == 0){
					holder.pb_transferred.setVisibility(View.GONE);
				}else{
					holder.pb_transferred.setVisibility(View.VISIBLE);
					holder.pb_transferred.setProgress(Double.valueOf(element.getProgress()).intValue());
				}
			}else if(element.getType().equals("folder")){
				holder.iv_type.setImageResource(R.drawable.folder);
				holder.tv_name.setText(element.getName());
				holder.tv_size.setText("");
			}	
		} catch (Exception e) {
			// Any binding failure is only printed, and the row is returned with whatever fields
			// were set before the exception.
			e.printStackTrace();
		}
		
		return convertView;
	}
	public class ViewHolder{
		private TextView tv_user;
		private TextView tv_name;
		private TextView tv_size;
		private ImageView iv_type;
		private TextView tv_time;		
		private ProgressBar pb_transferred;
	}

}
