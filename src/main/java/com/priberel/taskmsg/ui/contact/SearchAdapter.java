/*
 * Renders search results as contact-tree rows. Only elements of type "user" get an avatar, styled
 * text and up to two optional, tappable detail lines; any other element shows just its content
 * text with the row's inflated default icon and text style. The constructor reads the current
 * user's cell display settings to decide which detail keys count as phone or email, and it builds
 * one avatar configuration shared by all rows. getView resets each recycled row before filling it,
 * because rows of both kinds share one layout and the same holder.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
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
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    //数据列表
    private ArrayList<Element> elements;

    private DisplayImageOptions defaultDisplayImageOptions;

    /**
     * Chosen once per adapter from the current user's settings. leftKey falls back to "name" when
     * its setting is empty, while rightKey and bottomKey stay null unless set. rightKey and
     * bottomKey decide whether the right and bottom lines dial a number or open mail.
     */
    private String leftKey;
    private String rightKey;
    private String bottomKey;

    private ImageLoader imageLoader;

    public SearchAdapter(ArrayList<Element> elements, LayoutInflater inflater) {
        super();
        this.elements = elements;
        this.inflater = inflater;

        // Settings are read only at construction, so later changes take effect once a new adapter
        // is built.
        Local_user currentUser = Utility.GetApplication(inflater.getContext()).getCurrentUser(false);
        if (TextUtils.isEmpty(currentUser.getUser_cell_left_info())) {
            leftKey = "name";
        } else {
            leftKey = currentUser.getUser_cell_left_info();
        }

        if (!TextUtils.isEmpty(currentUser.getUser_cell_right_info())) {
            rightKey = currentUser.getUser_cell_right_info();
        }

        if (!TextUtils.isEmpty(currentUser.getUser_cell_bottom_info())) {
            bottomKey = currentUser.getUser_cell_bottom_info();
        }

        // Uses the same circular, memory-only avatar options as RoleApplyListAdapter;
        // resetViewBeforeLoading blanks the view first so a reused row doesn't flash the previous
        // user's avatar.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        imageLoader = BitmapHelper.getImageLoader(inflater.getContext(),
                BitmapHelper.ImageLoaderType_userHead);
    }

    /**
     * @return the elements
     */
    public ArrayList<Element> getElements() {
        return elements;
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

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.treeview_contact, null);

            holder.disclosureImg = (ImageView) convertView.findViewById(R.id.nodeImage);
            holder.tv_left = (TextView) convertView.findViewById(R.id.tv_left);
            holder.tv_right = (TextView) convertView.findViewById(R.id.tv_right);
            holder.tv_bottom = (TextView) convertView.findViewById(R.id.tv_bottom);
            // The layout's own icon, its text size in pixels and its colors are captured once per
            // inflated row, so non-user rows can restore them after the view was restyled for a
            // user.
            holder.defaultImage = holder.disclosureImg.getDrawable();
            holder.defaultTextSize = holder.tv_left.getTextSize();
            holder.defaultTextColors = holder.tv_left.getTextColors();

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Element element = elements.get(position);

        // Reset block: the view may last have shown a user with visible, clickable detail lines,
        // so both lines are hidden and their listeners cleared before this element decides what to
        // show.
        holder.tv_left.setText(element.getContentText());
        holder.disclosureImg.setAlpha(1.0f);
        holder.tv_right.setVisibility(View.GONE);
        holder.tv_bottom.setVisibility(View.GONE);

        holder.tv_right.setOnClickListener(null);
        holder.tv_right.setClickable(false);
        holder.tv_bottom.setOnClickListener(null);
        holder.tv_bottom.setClickable(false);

        if (element.getType().equals("user")) {
            String userHeadPath = UserHelper.getUserHeadPath(element.getId(),
                    Utility.GetApplication(convertView.getContext()), element.getHeadId() + "", element.getSex() + "");
            imageLoader.displayImage(
                    userHeadPath,
                    holder.disclosureImg, defaultDisplayImageOptions);

            // setTextSize(16) uses scaled pixels, while the restore below passes raw pixels
            // because getTextSize returned pixels.
            holder.tv_left.setTextSize(16);
            holder.tv_left.setTextColor(Color.parseColor("#555555"));

            // The left line prefers the element's left info and falls back to its content text
            // when that is null or empty.
            if (!TextUtils.isEmpty(element.getLeftInfo()))
                holder.tv_left.setText(element.getLeftInfo());
            else
                holder.tv_left.setText(element.getContentText());

            // A detail line is shown only when its info is non-empty. It becomes tappable only
            // when its configured key is a phone field (mobile, tel_short or tel_work), which
            // opens the dialer with the number, or "email", which opens a mail composer through a
            // mailto URI. Any other key leaves the line as plain text.
            if (!TextUtils.isEmpty(element.getRightInfo())) {
                holder.tv_right.setText(element.getRightInfo());
                holder.tv_right.setVisibility(View.VISIBLE);

                if (rightKey.equals("mobile") || rightKey.equals("tel_short") || rightKey.equals("tel_work")) {
                    holder.tv_right.setClickable(true);
                    holder.tv_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // ACTION_DIAL only fills in the dialer and does not place the call.
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + element.getRightInfo()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            inflater.getContext().startActivity(intent);
                        }
                    });
                } else if (rightKey.equals("email")) {
                    holder.tv_right.setClickable(true);
                    holder.tv_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            Intent data = new Intent(Intent.ACTION_SENDTO);
                            data.setData(Uri.parse("mailto:" + element.getRightInfo()));
                            inflater.getContext().startActivity(data);

                        }
                    });
                }
            }

            // The bottom line follows the same rules as the right line, keyed by bottomKey.
            if (!TextUtils.isEmpty(element.getBottomInfo())) {
                holder.tv_bottom.setText(element.getBottomInfo());
                holder.tv_bottom.setVisibility(View.VISIBLE);

                if (bottomKey.equals("mobile") || bottomKey.equals("tel_short") || bottomKey.equals("tel_work")) {
                    holder.tv_bottom.setClickable(true);
                    holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_DIAL,
                                    Uri.parse("tel:" + element.getBottomInfo()));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            inflater.getContext().startActivity(intent);
                        }
                    });
                } else if (bottomKey.equals("email")) {
                    holder.tv_bottom.setClickable(true);
                    holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent data = new Intent(Intent.ACTION_SENDTO);
                            data.setData(Uri.parse("mailto:" + element.getBottomInfo()));
                            inflater.getContext().startActivity(data);
                        }
                    });
                }
            }
        } else {
            // Non-user rows cancel any avatar load still pending for this recycled ImageView, so a
            // late result can't overwrite the restored default icon.
            imageLoader.cancelDisplayTask(holder.disclosureImg);
            holder.disclosureImg.setImageDrawable(holder.defaultImage);
            holder.tv_left.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTextSize);
            holder.tv_left.setTextColor(holder.defaultTextColors);
        }

        return convertView;
    }

    /**
     * Holds the row's child views plus the defaults captured at inflation, and is stored as the
     * row's tag.
     */
    static class ViewHolder {
        ImageView disclosureImg;
        TextView tv_left;
        TextView tv_right;
        TextView tv_bottom;
        Drawable defaultImage;
        float defaultTextSize;
        ColorStateList defaultTextColors;
    }
}
