/*
 * Shows upload entries as rows holding a name and a progress bar filled from each UploadElement's
 * progress value. The backing list starts empty and can be replaced wholesale with setData.
 * getData returns that same list object, and getItem(String) finds an entry by its code, so
 * entries can be located and changed in place.
 */
package com.priberel.taskmsg.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class UploadAdapter extends BaseAdapter {
	private Context context;
	private List<UploadElement> elements;
	
	public UploadAdapter(Context context){
		this.context=context;
		this.elements=new ArrayList<UploadElement>();
	}
	
	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public UploadElement getItem(int position) {
		return elements.get(position);
	}
	
	/**
	 * Linear scan returning the first element whose code equals the argument, or null when none
	 * matches; with duplicate codes only the first is ever found.
	 */
	public UploadElement getItem(String code){
		for(UploadElement e:elements){
			if(e.getCode().equals(code))
				return e;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null){
			holder=new ViewHolder();
			convertView=LayoutInflater.from(context).inflate(R.layout.upload_item, parent,false);
			holder.tv_name=(TextView)convertView.findViewById(R.id.tv_name);
			holder.pb_transferred=(ProgressBar)convertView.findViewById(R.id.pb_transferred);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		Utility.GetApplication(context);

		UploadElement e=getItem(position);
		holder.tv_name.setText(e.getName());
		holder.pb_transferred.setVisibility(View.VISIBLE);
		// Rebinds progress on every call, so a redraw after an element's progress changes shows
		// the new value.
		holder.pb_transferred.setProgress(e.getProgress());
		return convertView;
	}
	
	public class ViewHolder{
		private TextView tv_name;
		private ProgressBar pb_transferred;
	}

	/**
	 * Stores the caller's list itself, not a copy, and triggers no redraw here.
	 */
	public void setData(List<UploadElement> mList) {
		this.elements = mList;
	}
	
	public List<UploadElement> getData(){
		return elements;
	}
}
