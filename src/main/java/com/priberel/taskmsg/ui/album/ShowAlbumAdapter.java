package com.priberel.taskmsg.ui.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ShowAlbumAdapter extends BaseAdapter {
	private List<AlbumElement> albumLists;
	private LayoutInflater inflater;
	private Context mContext;
	private MeansApplication app;
	private DisplayImageOptions defaultDisplayImageOptions;
	public ShowAlbumAdapter(Context context,List<AlbumElement> lists,MeansApplication app) {
	this.mContext=context;
	this.albumLists=lists;
	this.app=app;
	this.inflater=LayoutInflater.from(context);
	this.defaultDisplayImageOptions=new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true)
	.cacheInMemory(true).cacheOnDisk(true)
	.imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
	}
	@Override
	public int getCount() {
		return albumLists.size();
	}

	@Override
	public Object getItem(int position) {
		return albumLists.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// every row is inflated anew instead of reusing convertView
		if(true){
			holder=new ViewHolder();
			convertView=inflater.inflate(R.layout.activity_showfolderitem, null);
			holder.iv_background=(ImageView) convertView.findViewById(R.id.iv_background);
			holder.tv_showname=(TextView) convertView.findViewById(R.id.tv_showalbumname);
			holder.pb_transferred=(ProgressBar) convertView.findViewById(R.id.pb_transferred);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder) convertView.getTag();
			
		}
		AlbumElement ao=albumLists.get(position);
		try{
			
		holder.tv_showname.setVisibility(View.GONE);
		if(ao.getType().equals("folders")){//文件夹
			holder.tv_showname.setVisibility(View.VISIBLE);
		if(!TextUtils.isEmpty(ao.getName())){
			holder.tv_showname.setText(ao.getName());
		}
             if(!TextUtils.isEmpty(ao.getConver_code())){ //判断文件夹封面是否为空
            	 
            	ImageLoader imageLoader2=BitmapHelper.getImageLoader(mContext, BitmapHelper.ImageLoaderType_gallery);
            	StringBuffer url=new StringBuffer();
			   	 
            	url.append(app.getServerUrl()).append("TaskMsgDownload?")
            	.append("thumbnail=true&")
            	.append("fileCode=").append(ao.getConver_code()).append("&")
            	.append("sessionId=").append(app.getSessionId());
            	imageLoader2.displayImage(url.toString(), holder.iv_background,defaultDisplayImageOptions);
             }else{
            	 holder.iv_background.setImageResource(R.drawable.albumcover);
             }
			
		}else if(ao.getType().equals("photos")){//文件
			
			ImageLoader imageLoader2=BitmapHelper.getImageLoader(mContext,
              		     BitmapHelper.ImageLoaderType_gallery);//photo
           	    StringBuffer url=new StringBuffer();
           	    url.append(app.getServerUrl()).append("TaskMsgDownload?")
           		.append("thumbnail=true&")
           		.append("fileCode=").append(ao.getFile_code()).append("&")
           		.append("sessionId=").append(app.getSessionId());
           	imageLoader2.displayImage(url.toString(), holder.iv_background,defaultDisplayImageOptions);
		}
		if (ao.getTransferring()==0) {
			holder.pb_transferred.setVisibility(View.GONE);

		} else {
			holder.pb_transferred.setVisibility(View.VISIBLE);
			holder.pb_transferred.setProgress(Double.valueOf(ao.getProgress()).intValue());
			
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return convertView;
	}
   
	class ViewHolder{
		ImageView iv_background;
		TextView tv_showname;
		ProgressBar pb_transferred;
	}
}
