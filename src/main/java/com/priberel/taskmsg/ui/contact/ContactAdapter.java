/*
 * Renders the contact list as mixed rows: a department row showing only its name, or a user row
 * with left, right and bottom text plus a round head photo. Which user fields appear and which
 * ones can be tapped to dial depends on display keys read from the current user when the adapter
 * is created. The adapter reads the same list object that ContactActivity edits, so it reflects
 * every change after notifyDataSetChanged.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ContactAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ContactBean> elements;
    private Context context;
    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;
    /**
     * Display keys for the three user text slots. leftKey falls back to "name"; rightKey and
     * bottomKey stay null when the user has no setting.
     */
    private String leftKey;
    private String rightKey;
    private String bottomKey;

    public ContactAdapter(Context context, List<ContactBean> elements) {
        this.context = context;
        this.elements = elements;
        inflater = LayoutInflater.from(context);
        //获取用户权限
        Local_user user = Utility.GetApplication(context).getCurrentUser(false);
        if (TextUtils.isEmpty(user.getUser_cell_left_info())) {
            leftKey = "name";
        } else {
            leftKey = user.getUser_cell_left_info();
        }
        if (!TextUtils.isEmpty(user.getUser_cell_right_info())) {
            rightKey = user.getUser_cell_right_info();
        }
        if (!TextUtils.isEmpty(user.getUser_cell_bottom_info())) {
            bottomKey = user.getUser_cell_bottom_info();
        }
        // Photos are decoded as RGB_565, shown as circles, stretched to the view and cached only
        // in memory. The view is cleared before each load, so a recycled row does not briefly show
        // the previous user's photo.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        // The loader is obtained for the user-head type, and getView passes these options to each
        // displayImage call.
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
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
        // The row position doubles as its id, so ids are not stable across reloads or filtering.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ContactAdapter.ViewHolder holder;
        // A new row is inflated only when the ListView has none to recycle; its child views are
        // cached in a ViewHolder on the tag so reuse skips findViewById.
        if (view == null) {
            holder = new ContactAdapter.ViewHolder();
            view = inflater.inflate(R.layout.contact_item, null);
            holder.ll_user = (LinearLayout) view.findViewById(R.id.ll_user);
            holder.rl_dep = (RelativeLayout) view.findViewById(R.id.rl_dep);
            holder.tv_dep_name = (TextView) view.findViewById(R.id.tv_dep_name);
            holder.tv_left = (TextView) view.findViewById(R.id.tv_left);
            holder.tv_right = (TextView) view.findViewById(R.id.tv_right);
            holder.tv_bottom = (TextView) view.findViewById(R.id.tv_bottom);
            holder.userPhoto = (ImageView) view.findViewById(R.id.userPhoto);
            view.setTag(holder);
        } else {
            holder = (ContactAdapter.ViewHolder) view.getTag();
        }
        view.setBackgroundResource(R.drawable.list_message_bg);
        final ContactBean element = elements.get(i);

        // Both sections are hidden first and the one matching the row type is shown again, since a
        // recycled view may have been the other type.
        holder.ll_user.setVisibility(View.GONE);
        holder.rl_dep.setVisibility(View.GONE);

        if (element.getCategory() != null && element.getCategory().equals("dep")) {
            holder.rl_dep.setVisibility(View.VISIBLE);
            holder.tv_dep_name.setText(element.getName());
        } else {
            // Alpha is reset because a recycled row may have been dimmed for an offline user.
            holder.userPhoto.setAlpha(1.0F);
            //左边信息
            if (!TextUtils.isEmpty(element.getLeftInfo())) {
                holder.tv_left.setText(element.getLeftInfo());
            } else {
                holder.tv_left.setText(element.getName());
            }

            //右边信息
            holder.tv_right.setText("");
            holder.tv_right.setOnClickListener(null);
            holder.tv_right.setClickable(false);
            if (!TextUtils.isEmpty(element.getRightInfo())) {
                holder.tv_right.setText(element.getRightInfo());
                //在线状态
                if (rightKey.equals("net_status") && !TextUtils.isEmpty(element.getOnlineStatus())) {
                    if (element.getOnlineStatus().equals("0")) {
                        holder.userPhoto.setAlpha(0.5F);
                        holder.tv_right.setText("离线");
                    } else if (element.getOnlineStatus().equals("1")) {
                        holder.tv_right.setText("电脑在线");
                    } else if (element.getOnlineStatus().equals("2")) {
                        holder.tv_right.setText("手机在线");
                    } else {
                        holder.tv_right.setText("电脑&手机在线");
                    }
                }
                // Only phone-number keys make the right text tappable.
                if (rightKey.equals("mobile") || rightKey.equals("tel_short") || rightKey.equals("tel_work")) {
                    holder.tv_right.setClickable(true);
                    holder.tv_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ACTION_DIAL opens the dialer with the number filled in; it does not
                            // place the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + element.getRightInfo()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);

                        }
                    });

                }
            }

            //底部信息
            if (!TextUtils.isEmpty(element.getBottomInfo())) {
                // The bottom slot is shown only when the element has bottom text, and it becomes
                // dialable for the same three phone keys as the right slot.
                holder.tv_bottom.setText(element.getBottomInfo());
                holder.tv_bottom.setVisibility(View.VISIBLE);
                if (bottomKey.equals("mobile") || bottomKey.equals("tel_short") || bottomKey.equals("tel_work")) {
                    holder.tv_bottom.setClickable(true);
                    holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + element.getBottomInfo()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);

                        }
                    });
                }
            } else {
                holder.tv_bottom.setVisibility(View.GONE);
            }


            //用户头像
            String headPath = UserHelper.getUserHead(context, element.getId(), element.getHead_id(), element.getSex());
            imageLoader.displayImage(headPath, holder.userPhoto, defaultDisplayImageOptions);
            holder.ll_user.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Caches the child views of one inflated contact_item row so recycled rows can be rebound
     * directly.
     */
    public class ViewHolder {
        RelativeLayout rl_dep;
        LinearLayout ll_user;
        TextView tv_dep_name;
        TextView tv_left;
        TextView tv_right;
        TextView tv_bottom;
        ImageView userPhoto;
    }
}
