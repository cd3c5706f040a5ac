package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

/**
 * 群成员网格：成员头像和姓名，末尾是添加（btnAdd）和删除（btnDel）按钮；删除模式下成员显示删除标记
 */
public class GroupAddAdapter extends BaseAdapter {

    public boolean delMode = false;
    private ArrayList<Element> elements;
    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions headImageOption;
    private ImageLoader imageLoader;

    public GroupAddAdapter(ArrayList<Element> elements, Context context) {
        this.elements = elements;
        this.context = context;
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

    public ArrayList<Element> getElements() {
        return elements;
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
            convertView = inflater.inflate(R.layout.griditem_groupuser, null);
            holder = new ViewHolder();
            holder.img_head = (ImageView) convertView.findViewById(R.id.img_head);
            holder.img_del = (ImageView) convertView.findViewById(R.id.img_del);
            holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Element element = elements.get(position);
        holder.img_del.setVisibility(View.GONE);
        if ("btnAdd".equals(element.getType())) {
            imageLoader.cancelDisplayTask(holder.img_head);
            holder.img_head.setImageResource(R.drawable.icon_member_add);
            holder.txt_name.setText("");
        } else if ("btnDel".equals(element.getType())) {
            imageLoader.cancelDisplayTask(holder.img_head);
            holder.img_head.setImageResource(R.drawable.icon_member_del);
            holder.txt_name.setText("");
        } else {
            String headPath = UserHelper.getUserHead(context, element.getId(), element.getHeadId(), element.getSex());
            imageLoader.displayImage(headPath, holder.img_head, headImageOption);
            holder.txt_name.setText(element.getContentText());
            if (delMode) holder.img_del.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView img_head;
        ImageView img_del;
        TextView txt_name;
    }
}
