/*
 * Binds ReceiverInfo items to list rows showing name, avatar, department label and a coloured
 * status text. It keeps a reference to the caller's list rather than a copy, so the activity's
 * in-place updates plus notifyDataSetChanged refresh it. The current user's client_not_cache_org
 * value, read once in the constructor, chooses per row where the avatar path and the department
 * label come from. Rows are recycled through a ViewHolder stored as the view's tag.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ReceiversAdapter extends BaseAdapter {
    /**
     * Shared with the owning activity; count and items always reflect its current contents.
     */
    private List<ReceiverInfo> receivers;
    private LayoutInflater inflater;
    private Context context;
    private Local_user localUser;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;

    public ReceiversAdapter(Context context, List<ReceiverInfo> list) {
        this.context = context;
        this.receivers = list;
        // Read only once, so a later change to the user's caching setting affects rows only after
        // a new adapter is built.
        this.localUser = Utility.GetApplication(context).getCurrentUser(false);
        this.inflater = LayoutInflater.from(this.context);
        // Avatars are drawn as circles in RGB_565, cached in memory but not on disk, and stretched
        // exactly to the view; the old image stays visible while the new one loads.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(context,
                BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        int count = receivers.size();
        return count;
    }

    @Override
    public Object getItem(int position) {
        Object obj = receivers.get(position);
        return obj;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is refilled.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null)
        {
            holder = new ViewHolder();
            // Inflates a new row only when there is no recycled view to reuse; the holder saves
            // repeated findViewById calls.
            convertView = this.inflater.inflate(R.layout.reveiver_item, null);
            holder.imgIcon = (ImageView) convertView
                    .findViewById(R.id.img_icon);
            holder.txtTitle = (TextView) convertView
                    .findViewById(R.id.text_title);
            holder.txtDep = (TextView) convertView
                    .findViewById(R.id.text_dep);
            holder.txtContent = (TextView) convertView
                    .findViewById(R.id.text_content);
            holder.txtTime = (TextView) convertView
                    .findViewById(R.id.text_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ReceiverInfo receive = this.receivers.get(position);
        try {
            holder.txtTitle.setText(receive.getReceiver_name());
            String depInfo = "";
            // Value 1 means the org is not cached: the avatar path is built from id, head id and
            // sex, and the label needs both depCode and depName, e.g. "A1" and "Sales" give "[A1
            // Sales]".
            if(localUser.getClient_not_cache_org() == 1)
            {
                String headPath = UserHelper.getUserHead(context, receive.getReceiver_id(), receive.getHead_id(), receive.getSex());
                imageLoader.displayImage(headPath, holder.imgIcon, defaultDisplayImageOptions);
                if(!TextUtils.isEmpty(receive.getDepCode()) && !TextUtils.isEmpty(receive.getDepName()))
                {
                    depInfo = receive.getDepCode() + " " + receive.getDepName();
                    depInfo = "[" + depInfo + "]";
                }
            }
            else
            {
                // Uses the label setDeps already built from the cached org, and an avatar path
                // built from the receiver id alone.
                depInfo = receive.getDep();
                imageLoader.displayImage(UserHelper.getUserHeadPath(receive.getReceiver_id(), Utility.GetApplication(context)), holder.imgIcon, defaultDisplayImageOptions);
            }
            // The department text opens an alert with the full label when tapped; a row with no
            // label gets its text and listener cleared, because a recycled view may still carry a
            // previous item's ones.
            if (!TextUtils.isEmpty(depInfo)) {
                holder.txtDep.setText(depInfo);
                // Copied into a final local so the click listener can capture it.
                final String finalDepInfo = depInfo;
                holder.txtDep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogHelper.Alert(context, receive.getReceiver_name(), finalDepInfo);
                    }
                });
            } else {
                holder.txtDep.setText("");
                holder.txtDep.setOnClickListener(null);
            }
            // Each status 0 to 5 maps to its own label and colour; a status outside that range
            // matches no case and sets neither.
            switch (receive.getStatus()) {
                case 0:
                    holder.txtContent.setText("未收");
                    holder.txtContent.setTextColor(Color.parseColor("#D32F2F"));
                    break;
                case 1:
                    holder.txtContent.setText("未读");
                    holder.txtContent.setTextColor(Color.parseColor("#FF555555"));
                    break;
                case 2:
                    holder.txtContent.setText("已读");
                    holder.txtContent.setTextColor(Color.parseColor("#0081ff"));
                    break;
                case 3:
                    holder.txtContent.setText("已回复");
                    holder.txtContent.setTextColor(Color.parseColor("#ff0099cc"));
                    break;
                case 4:
                    holder.txtContent.setText("已办");
                    holder.txtContent.setTextColor(Color.parseColor("#000000"));
                    break;
                case 5:
                    holder.txtContent.setText("已搁置");
                    holder.txtContent.setTextColor(Color.parseColor("#000000"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Keeps a row's child views so they are looked up only once, when the row is first inflated.
     */
    public static class ViewHolder {
        TextView txtTitle;
        ImageView imgIcon;
        TextView txtDep;
        TextView txtContent;
        TextView txtTime;
    }
}
