/*
 * Binds a flat list of contact entries to list rows. Level-0 entries are drawn as group nodes with
 * an open or closed arrow, and deeper entries as contacts with an indented name, email, a colored
 * letter avatar and a checkbox. getView reuses inflated rows through a ViewHolder kept in each
 * row's tag, so every bind resets the row's state before setting it again. The indent comes from
 * each entry's level and the avatar color from the row's position. The list is held by reference,
 * so the caller changes it and then notifies the adapter.
 */
package com.priberel.taskmsg.ui.mail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.contact.ContactsElement;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DensityHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class SelectMailContactsAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied. The caller edits this list, for example when a group opens,
     * and then calls notifyDataSetChanged; getCount and getView read it fresh each time.
     */
    private ArrayList<ContactsElement> outGroupElements;
    private Context context;

    /**
     * Indent per tree level in dp. getView adds a fixed 8 dp, so level 0 gets 8 dp and level 2
     * gets 20*2+8 = 48 dp of left padding, converted to pixels.
     */
    private int indentionBase;

    private ImageLoader imageLoader;
    private DisplayImageOptions defaultDisplayImageOptions;
    /**
     * Avatar fill colors picked by row position modulo 6, so position 7 gets index 1. The color
     * follows the row's place in the list, not the contact, and can change when groups above it
     * open or close.
     */
    private String[] headColors = {"#cc0000", "#f000f0", "#ff9900", "#00ddff", "#669900", "#0000ff"};

    public SelectMailContactsAdapter(Context context,
                                     ArrayList<ContactsElement> outGroupElements) {
        this.context = context;
        this.outGroupElements = outGroupElements;
        this.indentionBase = 20;// 缩进宽度

        //头像设置
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true)
                .cacheInMemory(true).cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(false))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();
        imageLoader = BitmapHelper.getImageLoader(context, BitmapHelper.ImageLoaderType_userHead);
    }

    @Override
    public int getCount() {
        return outGroupElements.size();
    }

    @Override
    public Object getItem(int position) {
        return outGroupElements.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id does not stay with an entry when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView为null的时候初始化convertView。
        final ViewHolder holder;
        // A new row is inflated and its views are looked up only once; the ViewHolder stored in
        // the tag lets recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.select_out_useritem, null);
            holder.disclosureImg = (ImageView) convertView
                    .findViewById(R.id.nodeImage);

            holder.img_head = convertView
                    .findViewById(R.id.img_head);

            holder.tv_head = (TextView) convertView
                    .findViewById(R.id.tv_head);
            holder.email = (TextView) convertView.findViewById(R.id.email);

            holder.rl_contact = (RelativeLayout) convertView
                    .findViewById(R.id.rl_contact);
            holder.contentText = (TextView) convertView
                    .findViewById(R.id.nodeText);
            holder.checkBox = (CheckBox) convertView
                    .findViewById(R.id.nodeCheckbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ContactsElement oge = outGroupElements.get(position);
        // Any exception while binding is only printed, leaving the row with whatever the earlier
        // steps had already set.
        try {
            // Left padding grows with depth, while the top, right and bottom paddings are kept as
            // they are.
            int level = oge.getLevel();

            // 缩进
            holder.rl_contact.setPadding(
                    DensityHelper.dip2px(convertView.getContext(), indentionBase
                            * (level) + 8), holder.rl_contact.getPaddingTop(),
                    holder.rl_contact.getPaddingRight(),
                    holder.rl_contact.getPaddingBottom());

            // 数据赋值
            holder.contentText.setText(oge.getName());
            holder.email.setText(oge.getEmail());

            // Alpha and checkbox visibility are reset on every bind because a recycled row may
            // still carry a dimmed arrow or a visible checkbox from its previous entry.
            holder.disclosureImg.setAlpha(1.0f);
            holder.checkBox.setVisibility(View.INVISIBLE);

            if (oge.getLevel() == 0) {
                // 为文件夹展示图片
                holder.email.setVisibility(View.GONE);
                holder.disclosureImg.setVisibility(View.VISIBLE);
                holder.img_head.setVisibility(View.GONE);
                holder.tv_head.setVisibility(View.GONE);

                holder.contentText.setTextColor(Color.parseColor("#353535"));

                // There are three arrow states. A collapsed group with children shows the closed
                // arrow, and an expanded one shows the open arrow. A group with no children shows
                // the closed arrow at 30% alpha with grey text.
                if (oge.isHaveChildren() && !oge.isExpanded()) {
                    // group-parent
                    holder.disclosureImg
                            .setImageResource(R.drawable.node_close);

                } else if (oge.isHaveChildren() && oge.isExpanded()) {
                    // group-child
                    holder.disclosureImg.setImageResource(R.drawable.node_open);
                } else if (!oge.isHaveChildren()) {
                    // group-parent no children
                    holder.disclosureImg
                            .setImageResource(R.drawable.node_close);
                    holder.disclosureImg.setAlpha(0.3F);
                    holder.contentText.setTextColor(Color.parseColor("#949494"));
                }

            } else {
                holder.email.setVisibility(View.VISIBLE);
                holder.disclosureImg.setVisibility(View.GONE);
                holder.img_head.setVisibility(View.VISIBLE);
                holder.tv_head.setVisibility(View.VISIBLE);
                // The letter is the first character of the upper-cased name, so "alice" shows "A".
                // An empty name makes charAt throw, and the catch leaves the row partly bound.
                holder.tv_head.setText("" + oge.getName().toUpperCase().charAt(0));

                // 色块头像
                GradientDrawable headGr = (GradientDrawable) holder.img_head.getBackground();
                // img_head's background must be a GradientDrawable; only its fill is recolored per
                // bind.
                headGr.setColor(Color.parseColor(headColors[position % headColors.length]));

                holder.contentText.setTextColor(Color.parseColor("#555555"));
                holder.checkBox.setVisibility(View.VISIBLE);
                // The checkbox only mirrors the entry's checked flag; the item click handlers
                // change the flag.
                holder.checkBox.setChecked(oge.isChecked());
            }
        } catch (Exception err) {
            err.printStackTrace();

        }
        return convertView;
    }

    static class ViewHolder {
        ImageView disclosureImg;
        View img_head;
        RelativeLayout rl_contact;
        TextView contentText;
        TextView email;
        TextView tv_head;
        CheckBox checkBox;
    }
}
