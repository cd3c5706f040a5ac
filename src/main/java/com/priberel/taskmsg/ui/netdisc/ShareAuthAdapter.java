package com.priberel.taskmsg.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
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

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * 共享对象列表（一个文件/文件夹共享给了哪些人员、部门、群组）；setDel(true) 时显示选择框用于取消共享
 */
public class ShareAuthAdapter extends BaseAdapter {
    private Context context;
    private List<NetDiskShareInfo> elements;
    private Local_user localUser;
    private boolean isDel = false;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;

    public ShareAuthAdapter(Context context, List<NetDiskShareInfo> elements) {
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

    public void setDel(boolean isDel) {
        this.isDel = isDel;
        if (!isDel) {
            for (NetDiskShareInfo info : elements) {
                info.setChecked(false);
            }
        }
    }

    public boolean getDel() {
        return isDel;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.netdisk_share_auth_item, parent, false);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.tv_content = (TextView) view.findViewById(R.id.tv_content);
            holder.check = (CheckBox) view.findViewById(R.id.check);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        NetDiskShareInfo element = elements.get(position);
        holder.tv_name.setText(element.getOwner_name());
        String content = "允许：阅读" + (element.getDown() == 1 ? "、下载" : "");
        content += element.getEnd_time() == null ? "  永久有效" : "  有效期至 " + sdf.format(element.getEnd_time());
        holder.tv_content.setText(content);
        if ("user".equals(element.getOwner_type()) && element.getOwner_id() != null) {
            String headPath = localUser.getClient_not_cache_org() == 1
                    ? UserHelper.getUserHead(context, element.getOwner_id(), element.getHead_id(), element.getSex())
                    : UserHelper.getUserHeadPath(element.getOwner_id(), Utility.GetApplication(context));
            imageLoader.displayImage(headPath, holder.icon, defaultDisplayImageOptions);
        } else {
            imageLoader.displayImage("drawable://" + R.drawable.icon_group, holder.icon, defaultDisplayImageOptions);
        }
        holder.check.setVisibility(isDel ? View.VISIBLE : View.GONE);
        holder.check.setChecked(element.isChecked());
        return view;
    }

    public class ViewHolder {
        private ImageView icon;
        private TextView tv_name, tv_content;
        private CheckBox check;
    }
}
