/*
 * Binds TaskElement items to list rows that show the task name, the other party's avatar, a sent
 * or received label, a readable send time and a status label. It holds the same list the activity
 * refills, so notifyDataSetChanged on it is enough to refresh the rows. Avatars load through an
 * image loader with circular display and memory-only caching.
 */
package com.priberel.taskmsg.ui.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DateHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 任务列表适配器
 */
public class TaskListAdapter extends BaseAdapter {
    private Context context;
    private List<TaskElement> elements;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;
    private MeansApplication app;

    /**
     * Holds a row's subviews in the row's tag, so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtContent;
        TextView txtTime;
        TextView txtStatus;
    }

    public TaskListAdapter(Context context, List<TaskElement> elements) {
        this.context = context;
        this.elements = elements;
        this.app = Utility.GetApplication(context);
        // RGB_565 uses two bytes per pixel, images are cached in memory but not on disk, and
        // CircleBitmapDisplayer draws them round.
        this.defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        String loaderType = BitmapHelper.ImageLoaderType_userHead;
        this.imageLoader = BitmapHelper.getImageLoader(context, loaderType);
    }

    @Override
    public int getCount() {
        return elements.size();
    }

    @Override
    public Object getItem(int i) {
        return elements.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the task id, unboxed and widened to long.
        return elements.get(i).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A row is inflated only when there is no recycled view; otherwise its holder comes back
        // from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.listitem_task, null);

            holder.imgIcon = (ImageView) view.findViewById(R.id.img_icon);
            holder.txtTitle = (TextView) view.findViewById(R.id.text_title);
            holder.txtContent = (TextView) view.findViewById(R.id.text_content);
            holder.txtTime = (TextView) view.findViewById(R.id.text_time);
            holder.txtStatus = (TextView) view.findViewById(R.id.text_status);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        TaskElement task = this.elements.get(position);

        holder.txtTitle.setText(task.getName());

        try {
            String content = "";
            // Receiver ids are comma-separated, e.g. "12,34" gives two entries and the group
            // avatar, while "12" gives that user's avatar.
            String[] receivers = task.getReceivers_id().split(",");

            // Compared as int values; a match means the current user sent the task, so the row
            // shows the receivers.
            if(task.getSender_id().intValue() == this.app.getCurrentUser(false).getUser_id().intValue()){
                //我发起的任务
                if(receivers.length == 1){
                    imageLoader.displayImage(UserHelper.getUserHeadPath(Integer.valueOf(receivers[0]), Utility.GetApplication(context)), holder.imgIcon, this.defaultDisplayImageOptions);
                } else {
                    imageLoader.displayImage("drawable://" + R.drawable.default_group_head, holder.imgIcon, this.defaultDisplayImageOptions);
                }
                content = "[发送] " + task.getReceivers_name();
            } else  {
                //他人安排的任务
                imageLoader.displayImage(UserHelper.getUserHeadPath(task.getSender_id(), Utility.GetApplication(context)), holder.imgIcon, this.defaultDisplayImageOptions);
                content = "[接收] " + task.getSender_name();
            }
            holder.txtContent.setText(content);
        } catch (Exception e){
            e.printStackTrace();
        }

        // Send time is shown as a readable date by DateHelper.HumanDate.
        holder.txtTime.setText(DateHelper.HumanDate(task.getSend_time(), false, false));

        //状态(0:未确认；1：已完成；2：已取消)
        switch (task.getStatus()){
            case 0:
                holder.txtStatus.setText("未确认");
                break;
            case 1:
                holder.txtStatus.setText("已完成");
                break;
            case 2:
                holder.txtStatus.setText("已取消");
                break;
        }

        return view;
    }

}
