/*
 * Binds each `RenXinAuthInfo` to a list row showing an avatar, the owner's name, a delete label
 * and a summary of allowed and denied rights. It reads the list it shares with
 * `RenXinAuthListActivity`, which changes the list and then calls `notifyDataSetChanged`. A tap on
 * the delete label casts the context to `RenXinAuthListActivity`, so the adapter must be built
 * with that activity as its context.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.SimpleDateFormat;
import java.util.List;

public class RenXinAuthListAdapter extends BaseAdapter{
    private List<RenXinAuthInfo> elements;
    private Context context;
    private boolean isFull;

    // 不缓存用户头像时，需使用的工具类及变量
    private Local_user localUser;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;
    private SimpleDateFormat sdf;

    public RenXinAuthListAdapter(Context context, List<RenXinAuthInfo> elements) {
        this.context = context;
        this.elements = elements;
        this.localUser = Utility.GetApplication(context).getCurrentUser(false);
        // Avatars are decoded as RGB_565, drawn as circles and cached in memory only, not on disk.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true).cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public RenXinAuthInfo getItem(int position) {
        return elements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change whenever the list is cleared or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated only when no recycled view is offered. The found child views are kept
        // in a `ViewHolder` tag so recycled rows skip the lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.disk_log_item, parent, false);
            holder.text_name = (TextView) convertView.findViewById(R.id.name);
            holder.text_type = (TextView) convertView.findViewById(R.id.type);
            holder.text_time = (TextView) convertView.findViewById(R.id.time);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.text_content = (TextView) convertView.findViewById(R.id.content);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }
        final MeansApplication app = Utility.GetApplication(context);
        final RenXinAuthInfo element = elements.get(position);
        try {
            // 显示头像
            if (element.getOwner_type().equals("user")) {
                // When the flag is 1, the avatar path is built from the owner's id, head id and
                // sex; otherwise it comes from the owner id through the application.
                if (localUser
                        .getClient_not_cache_org() == 1) {
                    String headPath = UserHelper.getUserHead(context,
                            element.getOwner_id(),
                            element.getHead_id(),
                            element.getSex());
                    imageLoader.displayImage(headPath, holder.icon, defaultDisplayImageOptions);
                } else {

                    imageLoader.displayImage(UserHelper.getUserHeadPath(
                            element.getOwner_id(), app),
                            holder.icon, defaultDisplayImageOptions);
                }
            } else {

                imageLoader.displayImage("drawable://2130837961", holder.icon, defaultDisplayImageOptions);
            }
            holder.text_name.setText(element.getOwner_name());
            // Entries owned by the signed-in user get no delete action. The else branch clears
            // both the text and the listener, because a recycled row may still carry another
            // entry's delete handler.
            if(element.getOwner_id().intValue() !=app.getCurrentUser(false).getUser_id().intValue())
            {
                holder.text_time.setText("删除");
                holder.text_time.setTextColor(Color.parseColor("#6495ED"));
                holder.text_time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((RenXinAuthListActivity) context).deleteAuth(element);
                    }
                });
            }
            else {
                holder.text_time.setText("");
                holder.text_time.setOnClickListener(null);
            }
            // A `full` value of 1 replaces the detailed rights with a single "完全控制" line; null or
            // any other value falls through to the read and write checks.
            if(element.getFull()!=null&&element.getFull().intValue() ==1)
            {
                String content ="允许权限: 完全控制";
                holder.text_content.setText(content);
            }
            else
            {
                // Each right adds its label to either the allowed or the denied string. A right
                // whose value is null is left out of both.
                String allow_content ="允许权限: ",no_allow_content ="禁止权限: ";
                if(element.getWrite() != null)
                {
                    if(element.getWrite().intValue()==1)
                    {
                        allow_content +="归档、";
                    }
                    else
                    {
                        no_allow_content +="归档、";
                    }
                }
                if(element.getRead() != null)
                {
                    if(element.getRead().intValue()==1)
                    {
                        allow_content +="查看、";
                    }
                    else
                    {
                        no_allow_content +="查看、";
                    }
                }
                // Trims the trailing "、" separator, so write 1 and read 0 give "允许权限: 归档" over
                // "禁止权限: 查看".
                if(allow_content.endsWith("、")){
                    allow_content = allow_content.substring(0,allow_content.length()-1);
                }
                if(no_allow_content.endsWith("、"))
                {
                    no_allow_content = no_allow_content.substring(0,no_allow_content.length()-1);
                }
                String other =allow_content+"\n"+no_allow_content;
                // When one side gained no rights, only the other line is shown. When both rights
                // are null, the row shows the bare "禁止权限: " prefix.
                if(allow_content.equals("允许权限: ")){
                    other = no_allow_content;
                }else if(no_allow_content.equals("禁止权限: ")){
                    other = allow_content;
                }
                holder.text_content.setText(other);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return convertView;
    }

    public void setFull(boolean isFull) {
        this.isFull = isFull;
    }

    public class ViewHolder {
        private ImageView icon;
        private TextView text_name;
        private TextView text_time;
        private TextView text_type;
        private TextView text_content;
    }
}
