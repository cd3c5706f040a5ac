/*
 * Turns a flat list of Element rows into tree-styled list rows, giving each an indent derived from
 * its level, a plus, minus or faded plus icon, and a checkbox where selection is allowed. getView
 * reads two mode flags set through the setters. The search flag drops the level-based indent. The
 * department-only flag gives non-user rows a checkbox in place of their icon. Rows are recycled
 * through a ViewHolder, so each property one branch changes is reset or set again on every bind.
 */
package com.priberel.taskmsg.plugin;

import android.content.Context;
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
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.util.DensityHelper;

import java.util.List;

public class TreeDataAdapter extends BaseAdapter{
     
    private Context context = null;
    private List<Element> elements = null;
    private LayoutInflater inflater = null;
    /**
     * Indent unit that the level-derived factor multiplies, giving dp values such as 10, 30 or 40.
     */
    private int indentionBase = 10;
    private boolean isOnlyDep;
    private boolean isSearch;
    
    public TreeDataAdapter(Context context , List<Element> elements){
        this.context = context;
        this.elements = elements;
        this.inflater = LayoutInflater.from(context);
        //缩进基数
        this.indentionBase = 10;
    }
 
    @Override
    public int getCount() {
        return this.elements.size();
    }
 
    @Override
    public Object getItem(int position) {
        return this.elements.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        return position;
    }
 
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.treedata_item, null);
            holder.disclosureImg = (ImageView) convertView.findViewById(R.id.nodeImage);
            holder.contentText = (TextView) convertView.findViewById(R.id.nodeText);
            holder.checkBox =  (CheckBox) convertView.findViewById(R.id.nodeCheckbox);
            holder.rl_contact = convertView.findViewById(R.id.rl_contact);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder)convertView.getTag();
        }

        try{
            Element element = this.elements.get(position);
    
            int level = element.getLevel();
            // Stays 10 when isSearch is true, so search results all share one flat indent whatever
            // their level.
            float indentionPx = 10;
            if(!isSearch){
            	// Type "dep" at level 0 gives 10*1=10 and at level 2 gives 10*4=40; other types at
            	// level 1 give 10*3=30 and at level 2 give 10*5=50.
            	if(element.getType().equals("dep")){
            		//如果是父节点，那么放向右移一位置
            		if (level == 0) {
            			indentionPx = indentionBase * (level+1);
            		} else {
            			indentionPx = indentionBase * (level+2);
            		}
            	} else {
            		if (level == 1) {
            			indentionPx = indentionBase * (level+2);
            		} else {
            			indentionPx = indentionBase * (level+3);
            		}
            	}
           	}
           	// Only the left padding changes, after DensityHelper.dip2px; the other three sides are
           	// kept from the recycled view.
           	holder.rl_contact.setPadding(DensityHelper.dip2px(convertView.getContext(), indentionPx), holder.rl_contact.getPaddingTop(), holder.rl_contact.getPaddingRight(), holder.rl_contact.getPaddingBottom());

            holder.contentText.setText(element.getContentText());
                
            //图标透明度恢复常规
            holder.disclosureImg.setAlpha(1.0f);
            //复选框隐藏
            holder.checkBox.setVisibility(View.GONE);
		        
            // Rows of type "user" get no icon, the larger grey text and a checkbox mirroring
            // isChecked.
            if(element.getType().equals("user")){
        	   	holder.contentText.setTextSize(16);
				holder.contentText.setTextColor(Color.parseColor("#555555"));
		        holder.disclosureImg.setVisibility(View.GONE);
		        //显示复选框
		        holder.checkBox.setVisibility(View.VISIBLE);
		        holder.checkBox.setChecked(element.isChecked());
            } else {
				holder.disclosureImg.setVisibility(View.VISIBLE);

            	//收缩
            	if(element.isHasChildren() && !element.isExpanded()) {
            		holder.disclosureImg.setImageResource(R.drawable.plus);
            		holder.contentText.setTextColor(Color.parseColor("#777777"));
            	//展开
            	} else if (element.isHasChildren() && element.isExpanded()) {
            		holder.disclosureImg.setImageResource(R.drawable.minus);
            		holder.contentText.setTextColor(Color.parseColor("#252525"));
            	//空
        		} else if(!element.isHasChildren()) {
        			holder.disclosureImg.setImageResource(R.drawable.plus);
            		//降低按钮透明度
        			holder.disclosureImg.setAlpha(0.5f);
            		holder.contentText.setTextColor(Color.parseColor("#a9a9a9"));
        		}	

        		holder.contentText.setTextSize(14);

        		//仅选部门模式
 	        	if(	isOnlyDep) {
		        	holder.disclosureImg.setVisibility(View.GONE);
		        	
		        	holder.contentText.setTextSize(15);
			        holder.checkBox.setVisibility(View.VISIBLE);
			        holder.checkBox.setChecked(element.isChecked());
			        
		        } else {
		        	//隐藏复选框
		        	holder.checkBox.setVisibility(View.GONE);
		        	holder.disclosureImg.setVisibility(View.VISIBLE);
		        }
            }
                
        }catch(Exception e){
            e.printStackTrace();
        }
 
        return convertView;
    }
     
    /**
     * Caches the four child views on the row's tag so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        ImageView disclosureImg;
        TextView contentText;
        CheckBox checkBox;
        RelativeLayout rl_contact;
    }
    
    /**
     * Read in getView, so a change shows only on rows bound afterwards.
     */
    public void setIsOnlyDep(boolean isOnlyDep){
    	this.isOnlyDep=isOnlyDep;
    }
    
    public boolean getIsOnlyDep(){
    	return this.isOnlyDep;
    }

    public boolean isSearch() {
        return isSearch;
    }

    /**
     * When true, getView skips the level-based indent and keeps 10 for every row.
     */
    public void setSearch(boolean search) {
        isSearch = search;
    }
}
