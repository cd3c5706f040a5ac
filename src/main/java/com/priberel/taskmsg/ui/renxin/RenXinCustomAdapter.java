/*
 * Feeds a list view with one row per RenXinFolderElement, showing only the element's name. Rows
 * are inflated from renxin_fragment_item once and then recycled, with their child views cached in
 * a ViewHolder stored as the view's tag.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.List;

public class RenXinCustomAdapter extends BaseAdapter {

    private Context context;
    private List<RenXinFolderElement> folders;
    private LayoutInflater inflater;

    public RenXinCustomAdapter(Context context, List<RenXinFolderElement> customLists){
        this.context = context;
        // The caller's list is kept by reference, so the caller's changes show after
        // notifyDataSetChanged.
        this.folders = customLists;
        this.inflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int i) {
        return folders.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so an item's id changes when earlier items are inserted or
        // removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
    	ViewHolder holder;
        // A null view means there is no row to recycle; otherwise the holder saved in its tag
        // avoids repeated findViewById calls.
        if(view==null){
            holder=new ViewHolder();
            view=inflater.inflate(R.layout.renxin_fragment_item, null);
            holder.tag_color=view.findViewById(R.id.tag_color);
            holder.tv_name=(TextView)view.findViewById(R.id.tv_name);
            holder.tv_unread_num = (TextView)view.findViewById(R.id.tv_unread_num);
        	view.setTag(holder);
        }else{
        	holder=(ViewHolder)view.getTag();
        }
        
        // The background is reset on every bind, recycled rows included.
        view.setBackgroundResource(R.drawable.list_message_bg);

        RenXinFolderElement element = folders.get(i);  
        holder.tv_name.setText(element.getName());

        return view;
    }
    
    public static class ViewHolder {
    	View tag_color;
    	TextView tv_name;
    	TextView tv_unread_num;
    }
}
