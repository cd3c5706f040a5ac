/*
 * Renders contact rows as an indented tree, where the mode set through setLook picks one of three
 * row layouts: organisation nodes and users (0), group categories and groups (1), or top-level
 * nodes and contacts with an initial badge (2). The constructor reads the current local user's
 * cell settings, which say which user field fills each text slot, and prepares a circular avatar
 * loader. getView reuses rows through a ViewHolder. It first resets every visibility, alpha and
 * click handler, then applies the branch for the current mode. Tapping an email opens a mail
 * composer and tapping a phone number opens the dialer.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.CircleBitmapDisplayer;
import com.priberel.taskmsg.util.DensityHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ContactsNewAdapter extends BaseAdapter {

    private Context context;
    private List<ContactsElement> elements;
    /**
     * indentionBase is the extra dp of left padding added per tree level; look is the render mode
     * and stays 0 until setLook is called.
     */
    private int indentionBase, look;
    private DisplayImageOptions defaultDisplayImageOptions;
    private ImageLoader imageLoader;
    private String leftKey;
    /**
     * rightKey and bottomKey name the user field shown in the right and bottom slots; they stay
     * null when the user has no setting, while leftKey falls back to "name".
     */
    private String rightKey;
    private String bottomKey;
    /**
     * Background colours for the mode-2 initial badges, picked by row position so neighbouring
     * rows differ.
     */
    private String[] headColors = {"#cc0000", "#f000f0", "#ff9900", "#00ddff", "#669900", "#0000ff"};

    public ContactsNewAdapter(Context context, List<ContactsElement> elements) {
        this.context = context;
        this.elements = elements;
        this.indentionBase = 20;

        Local_user localUser = Utility.GetApplication(context).getCurrentUser(false);

        if (TextUtils.isEmpty(localUser.getUser_cell_left_info()))
            leftKey = "name";
        else
            leftKey = localUser.getUser_cell_left_info();

        if (!TextUtils.isEmpty(localUser.getUser_cell_right_info()))
            rightKey = localUser.getUser_cell_right_info();

        if (!TextUtils.isEmpty(localUser.getUser_cell_bottom_info()))
            bottomKey = localUser.getUser_cell_bottom_info();

        // RGB_565 stores two bytes per pixel instead of four; resetViewBeforeLoading clears a
        // recycled ImageView so the previous row's avatar is not shown while the new one loads;
        // images are cached in memory only and stretched to the view size.
        defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false)
                .displayer(new CircleBitmapDisplayer(true))
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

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
        // Row ids are just positions, so they are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        final ViewHolder holder;
        // The ViewHolder is kept in the view's tag so recycled rows skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.out_tree_item, null);
            holder.disclosureImg = (ImageView) convertView.findViewById(R.id.nodeImage);
            holder.img_head = convertView.findViewById(R.id.img_head);
            holder.userPhoto = (ImageView) convertView.findViewById(R.id.userPhoto);
            holder.tv_head = (TextView) convertView.findViewById(R.id.tv_head);
            holder.tv_left = (TextView) convertView.findViewById(R.id.tv_left);
            holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
            holder.rl_contact = (RelativeLayout) convertView.findViewById(R.id.rl_contact);
            holder.tv_right = (TextView) convertView.findViewById(R.id.tv_right);
            holder.tv_bottom = (TextView) convertView.findViewById(R.id.tv_bottom);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ContactsElement element = elements.get(position);
        int level = element.getLevel();

        // Indent grows with tree depth: a level-2 element gets 20 * 2 + 8 = 48 dp of left padding,
        // converted to pixels; the other paddings are kept.
        holder.rl_contact.setPadding(DensityHelper.dip2px(convertView.getContext(), indentionBase * level + 8),
                holder.rl_contact.getPaddingTop(), holder.rl_contact.getPaddingRight(),
                holder.rl_contact.getPaddingBottom());

        // Rows are recycled, so a dimmed alpha or a visible optional field left over from a
        // previous element must be reset before each bind.
        holder.disclosureImg.setAlpha(1.0f);
        holder.userPhoto.setAlpha(1.0f);

        holder.disclosureImg.setVisibility(View.VISIBLE);
        holder.userPhoto.setVisibility(View.GONE);
        holder.img_head.setVisibility(View.GONE);
        holder.tv_head.setVisibility(View.GONE);
        holder.tv_right.setVisibility(View.GONE);
        holder.tv_bottom.setVisibility(View.GONE);
        holder.tv_status.setVisibility(View.GONE);

        // Listeners are cleared so a recycled row cannot dial or email the contact it showed
        // before.
        holder.tv_right.setOnClickListener(null);
        holder.tv_right.setClickable(false);
        holder.tv_bottom.setOnClickListener(null);
        holder.tv_bottom.setClickable(false);

        if (look == 0) {
            holder.tv_left.setText(element.getContentText());

            // User rows show an avatar in place of the expand/collapse icon; the avatar path is
            // built from the user id, head id and sex.
            if (element.getType().equals("user")) {
                holder.userPhoto.setVisibility(View.VISIBLE);
                holder.disclosureImg.setVisibility(View.GONE);

                String headPath = UserHelper.getUserHeadPath(
                        Integer.valueOf(element.getId()), Utility.GetApplication(context), "" + element.getHeadId(), "" + element.getSex());
                imageLoader.displayImage(headPath, holder.userPhoto, defaultDisplayImageOptions);
                holder.tv_left.setTextColor(Color.parseColor("#555555"));

                // Configured left info takes priority over the element's content text.
                if (!TextUtils.isEmpty(element.getLeftInfo())) {
                    holder.tv_left.setText(element.getLeftInfo());
                } else
                    holder.tv_left.setText(element.getContentText());

                if (!TextUtils.isEmpty(element.getRightInfo())) {
                    holder.tv_right.setText(element.getRightInfo());
                    holder.tv_right.setVisibility(View.VISIBLE);

                    // When the right slot shows network status, the status code replaces the text:
                    // "0" also dims the avatar to half opacity, "1" and "2" pick their own labels,
                    // and any other non-empty code falls to the last label.
                    if (rightKey.equals("net_status") && !TextUtils.isEmpty(element.getOnlineStatus())) {
                        if (element.getOnlineStatus().equals("0")) {
                            holder.userPhoto.setAlpha(0.5f);
                            holder.tv_right.setText("离线");
                        } else if (element.getOnlineStatus().equals("1")) {
                            holder.tv_right.setText("电脑在线");
                        } else if (element.getOnlineStatus().equals("2")) {
                            holder.tv_right.setText("手机在线");
                        } else {
                            holder.tv_right.setText("电脑&手机在线");
                        }
                    }

                    // Phone fields in the right slot get no handler; only email there becomes
                    // tappable, opening an ACTION_SENDTO mailto: intent.
                    if (rightKey.equals("mobile") ||
                            rightKey.equals("tel_short") ||
                            rightKey.equals("tel_work")) {
                        // phone numbers on the right side are not clickable
                    } else if (rightKey.equals("email")) {
                        holder.tv_right.setClickable(true);
                        holder.tv_right.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent data = new Intent(Intent.ACTION_SENDTO);
                                data.setData(Uri.parse("mailto:" + element.getRightInfo()));
                                context.startActivity(data);
                            }
                        });
                    }
                }

                if (!TextUtils.isEmpty(element.getBottomInfo())) {
                    holder.tv_bottom.setText(element.getBottomInfo());
                    holder.tv_bottom.setVisibility(View.VISIBLE);

                    // Phone fields in the bottom slot open the dialer with the number filled in
                    // through ACTION_DIAL, which does not place the call; email opens a mail
                    // composer.
                    if (bottomKey.equals("mobile") ||
                            bottomKey.equals("tel_short") ||
                            bottomKey.equals("tel_work")) {
                        holder.tv_bottom.setClickable(true);
                        holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + element.getBottomInfo()));
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intent);
                            }
                        });
                    } else if (bottomKey.equals("email")) {
                        holder.tv_bottom.setClickable(true);
                        holder.tv_bottom.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent data = new Intent(Intent.ACTION_SENDTO);
                                data.setData(Uri.parse("mailto:" + element.getBottomInfo()));
                                context.startActivity(data);
                            }
                        });
                    }

                }
            } else {
                // Non-user nodes show a closed or open icon by expansion state; a node with no
                // children gets the closed icon at 30% opacity and lighter text to mark it as
                // empty.
                holder.tv_left.setTextColor(Color.parseColor("#353535"));

                if (element.isHasChildren() && !element.isExpanded())
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                else if (element.isHasChildren() && element.isExpanded())
                    holder.disclosureImg.setImageResource(R.drawable.node_open);
                else if (!element.isHasChildren()) {
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                    holder.disclosureImg.setAlpha(0.3f);

                    holder.tv_left.setTextColor(Color.parseColor("#949494"));
                }
            }
        } else if (look == 1) {
            // Mode 1 uses getName and isHaveChildren; level-0 rows are expandable categories and
            // deeper rows are groups with a group avatar.
            holder.tv_left.setText(element.getName());

            if (element.getLevel() == 0) {
                holder.tv_left.setTextColor(Color.parseColor("#353535"));

                if (element.isHaveChildren() && !element.isExpanded())
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                else if (element.isHaveChildren() && element.isExpanded())
                    holder.disclosureImg.setImageResource(R.drawable.node_open);
                else if (!element.isHaveChildren()) {
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                    holder.disclosureImg.setAlpha(0.3f);
                    holder.tv_left.setTextColor(Color.parseColor("#949494"));
                }
            } else {
                holder.userPhoto.setVisibility(View.VISIBLE);
                holder.disclosureImg.setVisibility(View.GONE);

                String headPath = UserHelper.getGroupHeadPath(element.getHeadId());
                imageLoader.displayImage(headPath, holder.userPhoto, defaultDisplayImageOptions);

                holder.tv_left.setTextColor(Color.parseColor("#555555"));
            }
        } else if (look == 2) {
            // Mode 2 treats level-0 rows as expandable nodes and deeper rows as contacts with a
            // letter badge, a phone number and an email.
            holder.tv_left.setText(element.getName());

            if (element.getLevel() == 0) {
                holder.tv_left.setTextColor(Color.parseColor("#353535"));

                if (element.isHaveChildren() && !element.isExpanded())
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                else if (element.isHaveChildren() && element.isExpanded())
                    holder.disclosureImg.setImageResource(R.drawable.node_open);
                else if (!element.isHaveChildren()) {
                    holder.disclosureImg.setImageResource(R.drawable.node_close);
                    holder.disclosureImg.setAlpha(0.3f);
                    holder.tv_left.setTextColor(Color.parseColor("#949494"));
                }
            } else {
                holder.disclosureImg.setVisibility(View.GONE);
                holder.img_head.setVisibility(View.VISIBLE);
                holder.tv_head.setVisibility(View.VISIBLE);

                // The badge shows the first character of the upper-cased name; the colour cycles
                // with position, so position 7 uses 7 % 6 = 1, the second colour.
                holder.tv_head.setText(element.getName().toUpperCase().charAt(0) + "");
                GradientDrawable headGr = (GradientDrawable)holder.img_head.getBackground();
                headGr.setColor(Color.parseColor(headColors[position % headColors.length]));

                holder.tv_left.setTextColor(Color.parseColor("#555555"));
                holder.tv_left.setText(element.getName());

                String tel = "";

                // The first non-empty number wins, in the order mobile, short number, work number.
                if (!TextUtils.isEmpty(element.getMobile()))
                    tel = element.getMobile();
                else if (!TextUtils.isEmpty(element.getTel_short()))
                    tel = element.getTel_short();
                else if (!TextUtils.isEmpty(element.getTel_work()))
                    tel = element.getTel_work();

                if (!TextUtils.isEmpty(tel)) {
                    holder.tv_right.setText(tel);
                    holder.tv_right.setVisibility(View.VISIBLE);
                    holder.tv_right.setClickable(true);

                    // Copied into a final local so the anonymous listener can capture it.
                    final String finalTel = tel;
                    holder.tv_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + finalTel));
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        }
                    });
                }

                // The bottom line is shown with the email whether or not one is set.
                holder.tv_bottom.setText(element.getEmail());
                holder.tv_bottom.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }

    /**
     * Only stores the mode; the caller must refresh the list for rows to redraw.
     */
    public void setLook(int look) {
        this.look = look;
    }

    public int getLook() {
        return look;
    }

    /**
     * Caches the row's child views; filled once when a row is inflated.
     */
    public class ViewHolder {
        ImageView disclosureImg, userPhoto;
        TextView tv_head, tv_left, tv_status, tv_right, tv_bottom;
        RelativeLayout rl_contact;
        View img_head;
    }
}
