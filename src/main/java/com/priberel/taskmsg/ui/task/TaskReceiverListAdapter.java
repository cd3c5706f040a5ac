/*
 * Binds a list of task receivers to list rows, each showing the receiver's name, a round avatar
 * and a status label with a matching time. The constructor builds the avatar display options and
 * gets the image loader once, and every row reuses them. getView inflates a row only when no
 * recycled view is passed in, and caches its child views in a ViewHolder stored as the view's tag.
 * The status code picks both the label text and which timestamp is shown.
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

public class TaskReceiverListAdapter extends BaseAdapter {
    private Context context;
    private List<TaskReceiverElement> elements;
    private MeansApplication app;
    /**
     * Avatar options: RGB_565 bitmaps, cached in memory but not on disk, stretched exactly to the
     * view and drawn round by CircleBitmapDisplayer.
     */
    private DisplayImageOptions defaultDisplayImageOptions;

    private ImageLoader imageLoader;

    public TaskReceiverListAdapter(Context context,
                                   List<TaskReceiverElement> elements) {
        this.context = context;
        this.elements = elements;
        app = Utility.GetApplication(context);
        // 默认下载图片的配置
        defaultDisplayImageOptions = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).
                cacheInMemory(true).
                cacheOnDisk(false).
                displayer(new CircleBitmapDisplayer(true)).
                imageScaleType(ImageScaleType.EXACTLY_STRETCHED).
                build();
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
        return elements.get(position).getId().intValue();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // child views are looked up once. Otherwise the holder is read back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.listitem_taskreceiver, null);
            viewHolder.imgIcon = (ImageView) convertView
                    .findViewById(R.id.img_icon);
            viewHolder.txtTitle = (TextView) convertView
                    .findViewById(R.id.text_title);
            viewHolder.txtContent = (TextView) convertView
                    .findViewById(R.id.text_content);
            viewHolder.txtTime = (TextView) convertView.findViewById(R.id.text_time);
            viewHolder.txtBadge = (TextView) convertView
                    .findViewById(R.id.text_badge);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        TaskReceiverElement receiver = elements.get(position);
        // Any exception while binding is printed and the row is still returned. Because views are
        // recycled, fields not yet set may still show the previous item's data.
        try {
            viewHolder.txtTitle.setText(receiver.getReceiver_name());
            //读取头像
            imageLoader.displayImage(UserHelper.getUserHeadPath(receiver.getReceiver_id(), Utility.GetApplication(context)), viewHolder.imgIcon, defaultDisplayImageOptions);
            // Statuses 0 to 5 each set the label. Codes 4 and 5 both show the confirm time. Any
            // other code sets no text, so the row keeps whatever the recycled view last displayed.
            switch (receiver.getStatus()) {
                case 0:
                    viewHolder.txtContent.setText("未接收");
                    // The time is cleared here because a recycled row may still hold another
                    // receiver's time.
                    viewHolder.txtTime.setText("");
                    break;
                case 1:
                    viewHolder.txtContent.setText("已接收");
                    viewHolder.txtTime.setText(DateHelper.HumanDate(receiver.getReceive_time(), false, false));
                    break;
                case 2:
                    viewHolder.txtContent.setText("已查看");
                    viewHolder.txtTime.setText(DateHelper.HumanDate(receiver.getOpen_time(), false, false));
                    break;
                case 3:
                    viewHolder.txtContent.setText("已反馈");
                    viewHolder.txtTime.setText(DateHelper.HumanDate(receiver.getFeedback_time(), false, false));
                    break;
                case 4:
                    viewHolder.txtContent.setText("已完成");
                    viewHolder.txtTime.setText(DateHelper.HumanDate(receiver.getConfirm_time(), false, false));
                    break;
                case 5:
                    viewHolder.txtContent.setText("已取消");
                    viewHolder.txtTime.setText(DateHelper.HumanDate(receiver.getConfirm_time(), false, false));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the row's child views so getView finds them only once per inflated row instead of on
     * every bind.
     */
    public static class ViewHolder {
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtContent;
        TextView txtTime;
        TextView txtBadge;
    }

}
