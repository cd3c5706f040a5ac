package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.UserHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 群组列表适配器，按群组类别（用户群组、临时讨论组、部门群组、系统群组）分组显示
 */
public class GroupAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private ArrayList<GroupElement> elements;
    private LayoutInflater inflater;
    private DisplayImageOptions headImageOption;
    private ImageLoader imageLoader;

    public GroupAdapter(Context context, ArrayList<GroupElement> elements) {
        this.elements = elements;
        this.inflater = LayoutInflater.from(context);
        headImageOption = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_group, null);
            holder = new ViewHolder();
            holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
            holder.text_title = (TextView) convertView.findViewById(R.id.text_title);
            holder.text_count = (TextView) convertView.findViewById(R.id.text_count);
            holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        GroupElement element = elements.get(position);
        holder.text_title.setText(element.getName());
        holder.text_count.setText(element.getUserCount() > 0 ? "(" + element.getUserCount() + "人)" : "");
        holder.checkbox.setVisibility(element.isChecked() ? View.VISIBLE : View.GONE);
        holder.checkbox.setChecked(element.isChecked());
        imageLoader.displayImage(UserHelper.getGroupHeadPath(element.getHead_id()), holder.img_icon, headImageOption);
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_group_header, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.text_header)).setText(elements.get(position).getType());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return elements.get(position).getTypeId();
    }

    static class ViewHolder {
        ImageView img_icon;
        TextView text_title;
        TextView text_count;
        CheckBox checkbox;
    }
}
