/*
 * Feeds a shared `ContactBean` list into ListView rows that show either a department row or a user
 * row with a checkbox and a circular avatar. The list is the caller's own, so edits made there
 * appear after `notifyDataSetChanged`. Rows are recycled through a view holder, and each bind
 * resets both sections before showing the one that fits the entry.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.UserHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class NewSelectUserAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ContactBean> elements;
    private ImageLoader imageLoader;

    private DisplayImageOptions defaultDisplayImageOptions;
    private Context context;

    public NewSelectUserAdapter(Context context, List<ContactBean> elements) {
        this.context = context;
        this.elements = elements;
        inflater = LayoutInflater.from(context);
        // Avatars are decoded as RGB_565 and cached only in memory. They are cleared before
        // loading so that a recycled row does not briefly show the previous user's head, and they
        // are drawn through a circular displayer.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageLoader = BitmapHelper.getImageLoader(context,
                BitmapHelper.ImageLoaderType_userHead);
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
        // The row position doubles as the id, so ids are stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.new_select_user_item, null);
            holder.ll_user = (LinearLayout) view.findViewById(R.id.ll_user);
            holder.rl_dep = (RelativeLayout) view.findViewById(R.id.rl_dep);
            holder.tv_dep_name = (TextView) view.findViewById(R.id.tv_dep_name);
            holder.tv_user_name = (TextView) view.findViewById(R.id.tv_user_name);
            holder.userPhoto = (ImageView) view.findViewById(R.id.userPhoto);
            holder.checkUser = (CheckBox) view.findViewById(R.id.check_user);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        view.setBackgroundResource(R.drawable.list_message_bg);

        ContactBean element = elements.get(position);
        // Both sections are hidden first, because a recycled view may still be showing the other
        // kind of row.
        holder.ll_user.setVisibility(View.GONE);
        holder.rl_dep.setVisibility(View.GONE);
        // Only a category of exactly "dep" gives a department row; a null or any other category is
        // bound as a user.
        if (element.getCategory() != null && element.getCategory().equals("dep")) {
            holder.rl_dep.setVisibility(View.VISIBLE);
            holder.tv_dep_name.setText(element.getName());
        } else {
            holder.tv_user_name.setText(element.getName());
            holder.checkUser.setChecked(element.getCheck());
            // The avatar path is derived from the user id, head id and sex, so those fields must
            // be set on the bean before binding.
            String headPath = UserHelper.getUserHead(context,
                    element.getId(), element.getHead_id(), element.getSex());
            imageLoader.displayImage(headPath, holder.userPhoto,
                    defaultDisplayImageOptions);
            holder.ll_user.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Caches the inflated child views in the row's tag so that recycled rows skip repeated
     * lookups.
     */
    public class ViewHolder {
        LinearLayout ll_user;
        RelativeLayout rl_dep;
        TextView tv_dep_name;
        TextView tv_user_name;
        ImageView userPhoto;
        CheckBox checkUser;

    }
}
