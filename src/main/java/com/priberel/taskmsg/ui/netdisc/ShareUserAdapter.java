package com.priberel.taskmsg.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.List;

/**
 * 他人共享：共享文件给我的人员列表
 */
public class ShareUserAdapter extends BaseAdapter {
    private Context context;
    private List<NetDiskShareInfo> elements;
    private Local_user localUser;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;

    public ShareUserAdapter(Context context, List<NetDiskShareInfo> elements) {
        this.context = context;
        this.elements = elements;
        this.localUser = Utility.GetApplication(context).getCurrentUser(false);
        defaultDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public NetDiskShareInfo getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.netdisk_share_user_item, parent, false);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        NetDiskShareInfo element = elements.get(position);
        holder.tv_name.setText(element.getCreate_name() + "的共享");
        String headPath = localUser.getClient_not_cache_org() == 1
                ? UserHelper.getUserHead(context, element.getCreate_uid(), element.getCreate_head_id(), element.getCreate_sex())
                : UserHelper.getUserHeadPath(element.getCreate_uid(), Utility.GetApplication(context));
        imageLoader.displayImage(headPath, holder.icon, defaultDisplayImageOptions);
        return view;
    }

    public class ViewHolder {
        private ImageView icon;
        private TextView tv_name;
    }
}
