/*
 * Binds File_record entries to netdisk_filerecord_item rows. Each row shows the name, readable
 * size, creation time and source category, plus a thumbnail or icon chosen by the record's type.
 * The status reads "文件已失效" (file no longer valid) whenever the local file is gone. The isDel flag
 * switches every row into selection mode with a checkbox. setDel only stores the flag, so rows
 * change the next time getView binds them.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.File_record;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

public class NetDiskFileRecordAdapter extends BaseAdapter{
	private Context context;
	private List<File_record> elements;
	private SimpleDateFormat sdf;
	private DisplayImageOptions displayImageOptions;
	private ImageLoader imageLoader;
	private boolean isDel;
	
	
	public NetDiskFileRecordAdapter(Context context,List<File_record> elements){
		this.context = context;
		this.elements = elements;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Failed loads show default_image. Because resetViewBeforeLoading is false, a recycled
		// view keeps its old bitmap until the new one arrives. Unlike the avatar options, these
		// images are cached on disk as well.
		displayImageOptions = new DisplayImageOptions.Builder()
												.showImageOnFail(R.drawable.default_image)
												.bitmapConfig(Bitmap.Config.RGB_565)
												.resetViewBeforeLoading(false)
												.cacheInMemory(true)
												.cacheOnDisk(true)
												.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
												.build();
		imageLoader = BitmapHelper.getImageLoader(context,BitmapHelper.ImageLoaderType_userHead_big);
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
		return position;
	}

	public class ViewHolder{
		private TextView text_size;
		private TextView text_name;
		private TextView text_time;
		private TextView text_content;
		private TextView text_status;
		private ImageView iv_file;
		private CheckBox checkbox;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.netdisk_filerecord_item, parent,false);
			holder.iv_file = (ImageView) convertView.findViewById(R.id.iv_file);
			holder.text_name = (TextView) convertView.findViewById(R.id.text_name);
			holder.text_size = (TextView) convertView.findViewById(R.id.text_size);
			holder.text_time = (TextView) convertView.findViewById(R.id.text_time);
			holder.text_status = (TextView) convertView.findViewById(R.id.text_status);
			holder.text_content = (TextView) convertView.findViewById(R.id.text_content);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		 File_record element = elements.get(position);
		 // The checked state lives on the record, not the view, so recycled checkboxes are reset
		 // from the data on every bind.
		 if(isDel){
			 holder.checkbox.setVisibility(View.VISIBLE);
			 holder.checkbox.setChecked(element.isChecked());
		 }else{
			 holder.checkbox.setVisibility(View.GONE);
		 }
		 try {
			 holder.text_name.setText(element.getFile_name());
			 holder.text_size.setText(FileHelper.getReadableFileSize(element.getFile_size()));
			 holder.text_time.setText(sdf.format(element.getCreate_time()));
			 // Renders as "来自<category>" (from <category>). The next line may override it.
			 holder.text_content.setText("来自" + element.getCategory());
			 // Chat records count as group chat when a group type is set or no other party id
			 // exists.
			 if(element.getCategory().equals("聊天") && (element.getGroup_type() != null || element.getOther_id() == null )){
				 holder.text_content.setText("来自群组聊天");
			 }
			 // Cleared first because only the missing-file branches set it, and a recycled view
			 // could still carry an earlier warning.
			 holder.text_status.setText("");
			 File file = new File(element.getFile_path());
			 // Voice rows always show the play icon; only the status reflects whether the file
			 // exists.
			 if(element.getType().equals("voice")){
				 if(!file.exists()){
					 holder.text_status.setText("文件已失效");
				 }
				 imageLoader.displayImage("drawable://"+R.drawable.voice_btn_play_normal, holder.iv_file,displayImageOptions);
			 }else if(element.getType().equals("video")){
				 if(file.exists()){
					 Uri uri = Uri.fromFile(new File(element.getFile_path()));
					 imageLoader.displayImage(uri.toString(), holder.iv_file,displayImageOptions);
				 }else{
					 // The fallback icon is set directly, bypassing the loader and its failure
					 // image.
					 holder.iv_file.setImageResource(R.drawable.file_iocn_video);
					 holder.text_status.setText("文件已失效");
				 }
			 }else if(element.getType().equals("image")){
				 //file://+ 文件路径，系统自动识别是本地图片
				 if(file.exists()){
					 imageLoader.displayImage("file://"+element.getFile_path(), holder.iv_file,displayImageOptions);
				 }else{
					 holder.iv_file.setImageResource(R.drawable.file_iocn_picture);
					 holder.text_status.setText("文件已失效");
				 }
			 }else{
				 if(!file.exists()){
					 holder.text_status.setText("文件已失效");
				 }
				 // Any other type gets an icon resource id chosen by Utility.showFileIcon from the
				 // file name.
				 int iconId = Utility.showFileIcon(element.getFile_name());
				 holder.iv_file.setImageResource(iconId);
			 }
		} catch (Exception e) {
			// A null category, type or path throws here, leaving later fields from a recycled row.
			e.printStackTrace();
		}
		
		return convertView;
	}
	public void setDel(boolean isDel) {
		this.isDel = isDel;
	}
	public boolean getDel(){
		return isDel;
	}
	
}
