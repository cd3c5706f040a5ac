/*
 * Shows system folders as rows with a name and an unread count badge, inflating
 * renxin_fragment_item and caching its children in a ViewHolder tag. The folder list is held by
 * reference, so remove() edits the caller's list and redraws.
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

public class RenXinSysAdapter extends BaseAdapter {
    private List<RenXinFolderElement> sysLists;
    private LayoutInflater inflater;
    private Context context;

    public RenXinSysAdapter(Context context, List<RenXinFolderElement> sysLists) {
        this.context = context;
        this.sysLists = sysLists;

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return sysLists.size();
    }

    @Override
    public Object getItem(int i) {
        return sysLists.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is the id, so ids shift after remove().
        return i;
    }

    public void remove(int position) {
        sysLists.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        // Children are looked up only for a freshly inflated row; recycled rows reuse the tagged
        // holder.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.renxin_fragment_item, null);
            viewHolder.tag_color = view.findViewById(R.id.tag_color);
            viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.tv_unread_num = (TextView) view.findViewById(R.id.tv_unread_num);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        view.setBackgroundResource(R.drawable.list_message_bg);
        RenXinFolderElement element = sysLists.get(i);

        viewHolder.tv_name.setText(element.getName());
        // A positive count shows as text; zero or less hides the badge as INVISIBLE, so it still
        // takes up its space.
        if(element.getUnread_num()>0){
            viewHolder.tv_unread_num.setVisibility(View.VISIBLE);
            viewHolder.tv_unread_num.setText(element.getUnread_num()+"");
        }else {
            viewHolder.tv_unread_num.setVisibility(View.INVISIBLE);
        }


        return view;
    }

    public static class ViewHolder {
        View tag_color;
        TextView tv_name;
        TextView tv_unread_num;
    }
}
