package com.priberel.taskmsg.ui.more;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用中心九宫格：图标、名称、未读数
 */
public class MoreAppAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<App> apps = new ArrayList<App>();
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public MoreAppAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
        options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnFail(R.drawable.app_default)
                .showImageForEmptyUri(R.drawable.app_default)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
    }

    public void setData(List<App> apps) {
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.more_app_item, parent, false);
            holder = new ViewHolder();
            holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_badge = (TextView) convertView.findViewById(R.id.tv_badge);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        App app = apps.get(position);
        holder.tv_name.setText(app.getApp_name());
        String iconPath;
        if (!TextUtils.isEmpty(app.getIcon_path())) {
            iconPath = app.getIcon_path();
            if (iconPath.endsWith("&sessionId=")) {
                iconPath += Utility.GetApplication(context).getSessionId();
            }
        } else if (app.getIcon_id() != 0) {
            iconPath = "drawable://" + app.getIcon_id();
        } else {
            iconPath = "drawable://" + R.drawable.app_default;
        }
        imageLoader.displayImage(iconPath, holder.iv_icon, options);
        int count = app.getUnreadCount();
        if (count > 0) {
            holder.tv_badge.setVisibility(View.VISIBLE);
            holder.tv_badge.setText(count > 99 ? "99+" : String.valueOf(count));
        } else {
            holder.tv_badge.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
        TextView tv_badge;
    }
}
