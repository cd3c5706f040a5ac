/*
 * Binds the role list to rows that show each role's name and a checkbox reflecting its checked
 * flag. The adapter keeps the list reference it is given, so changes the activity makes to
 * elements appear once notifyDataSetChanged is called. It never changes the flags itself.
 */
package com.priberel.taskmsg.ui.contact;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.ArrayList;

/**
 * 角色列表适配器
 */
public class SelectorRoleAdapter extends BaseAdapter {
	
	private ArrayList<GroupElement> elements;	
	private LayoutInflater inflater;
	public SelectorRoleAdapter(ArrayList<GroupElement> elements, LayoutInflater inflater){       
        this.elements = elements; 
        this.inflater = inflater;     
    }
	public ArrayList<GroupElement> getElements() {
		return elements;
	}
	
	@Override
	public int getCount() { 
		return elements.size();
	}
     
	@Override
	public Object getItem(int pos) {
    	return elements.get(pos);
    }
     
	@Override
	public long getItemId(int pos) { 
		// The row id is the position, not the role id.
		return pos;
	}
         
     //绘制Item的函数
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated once and then reused; the ViewHolder kept in the tag avoids repeated
		// findViewById lookups.
		if (convertView == null) {
			holder=new ViewHolder();
			convertView = inflater.inflate(R.layout.treeview_depselector, null);
			holder.contentText=(TextView)convertView.findViewById(R.id.nodeText);
			holder.checkBox=(CheckBox)convertView.findViewById(R.id.nodeCheckbox);
			holder.rl_contact=(RelativeLayout)convertView.findViewById(R.id.rl_contact);
			convertView.setTag(holder);
		}
		else {
			holder=(ViewHolder)convertView.getTag();
		}
		GroupElement element = elements.get(position);
		holder.contentText.setText(element.getName());
		// Visibility and checked state are set on every bind because a reused row may still show a
		// previous role's state.
		holder.checkBox.setVisibility(View.VISIBLE);
		holder.checkBox.setChecked(element.isChecked());
		return convertView;
		
	}
     
   
    // Treeview的列表项信息 
   static class ViewHolder {
	   TextView  contentText;
	   CheckBox checkBox;
	   RelativeLayout rl_contact;
  }

    
}
