package com.priberel.taskmsg.ui.netdisc;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * 文件操作日志列表Adapter
 */
public class NetDiskLogAdapter extends BaseAdapter {
    private Context context;
    private List<NetDiskLogInfo> elements;
    private Local_user localUser;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;

    public NetDiskLogAdapter(Context context, List<NetDiskLogInfo> elements) {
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
    public NetDiskLogInfo getItem(int position) {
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
            view = LayoutInflater.from(context).inflate(R.layout.disk_log_item, parent, false);
            holder.text_name = (TextView) view.findViewById(R.id.name);
            holder.text_type = (TextView) view.findViewById(R.id.type);
            holder.text_time = (TextView) view.findViewById(R.id.time);
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.text_content = (TextView) view.findViewById(R.id.content);
            holder.text_message = (TextView) view.findViewById(R.id.message);
            holder.ll_version = (LinearLayout) view.findViewById(R.id.ll_version);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        NetDiskLogInfo element = elements.get(position);
        holder.ll_version.setVisibility(View.GONE);
        holder.text_name.setText(element.getCreater_name());
        holder.text_type.setText(element.getType() == null ? "" : element.getType());
        holder.text_time.setText(element.getCreate_time() == null ? "" : sdf.format(element.getCreate_time()));
        holder.text_content.setText(element.getContent() == null ? "" : element.getContent());
        if (TextUtils.isEmpty(element.getMessage())) {
            holder.text_message.setVisibility(View.GONE);
        } else {
            holder.text_message.setVisibility(View.VISIBLE);
            holder.text_message.setText(element.getMessage());
        }
        if (element.getCreate_uid() != null) {
            String headPath = localUser.getClient_not_cache_org() == 1
                    ? UserHelper.getUserHead(context, element.getCreate_uid(), element.getHead_id(), element.getSex())
                    : UserHelper.getUserHeadPath(element.getCreate_uid(), Utility.GetApplication(context));
            imageLoader.displayImage(headPath, holder.icon, defaultDisplayImageOptions);
        }
        return view;
    }

    public class ViewHolder {
        private TextView text_name, text_type, text_time, text_content, text_message;
        private ImageView icon;
        private LinearLayout ll_version;
    }
}
