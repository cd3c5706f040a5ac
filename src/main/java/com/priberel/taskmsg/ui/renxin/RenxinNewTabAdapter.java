/*
 * Binds RenXinFolderElement rows to renxin_fragment_item views, with the look mode choosing what
 * each row shows. Depending on look, a row shows an unread count, a colored tag swatch parsed from
 * the element's color string, or a split between category headers and ordinary items. getView
 * resets every toggled view before applying the mode, so recycled rows keep nothing from an
 * earlier position. Callers set look through setLook and can drop rows with remove().
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.List;

public class RenxinNewTabAdapter extends BaseAdapter{
    
    /**
     * Caches a row's child views in the view tag so recycled rows skip findViewById.
     */
    public static class ViewHolder
    {
        LinearLayout ll_head;
        LinearLayout ll_item;
        TextView tv_name;
        TextView tv_unread_num;
        TextView tv_category;
        View tag_color;
    }

    private Context context;
    /**
     * Holds the caller's list reference as given, so remove() also shrinks the caller's list.
     */
    private List<RenXinFolderElement> elements;
    private LayoutInflater inflater;
    /**
     * Stays 0 until setLook is called.
     */
    private int look; // 0.显示未读数 1.标签颜色 2、3.分组标题
    
    public RenxinNewTabAdapter(Context context,List<RenXinFolderElement> elements){
        this.context = context;
        this.elements = elements;
        this.inflater = LayoutInflater.from(context);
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
        // The position doubles as the item id.
        return i;
    }

    public void remove(int position) {
        this.elements.remove(position);
        // Refreshes the attached list right after the element is dropped.
        this.notifyDataSetChanged();
    }
    
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.renxin_fragment_item, null);
            holder.ll_head = (LinearLayout) view.findViewById(R.id.ll_head);
            holder.ll_item = (LinearLayout) view.findViewById(R.id.ll_item);
            holder.tv_category = (TextView) view.findViewById(R.id.tv_category);
            holder.tag_color = view.findViewById(R.id.tag_color);
            holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            holder.tv_unread_num = (TextView) view.findViewById(R.id.tv_unread_num);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // These resets undo whatever a previous position left on a recycled view, and each mode
        // below re-shows only what it needs.
        view.setBackgroundResource(R.drawable.list_message_bg);
        holder.tag_color.setVisibility(View.GONE);
        holder.ll_head.setVisibility(View.GONE);
        holder.ll_item.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the badge's space, so names stay aligned whether or not a count is
        // shown.
        holder.tv_unread_num.setVisibility(View.INVISIBLE);
        final RenXinFolderElement element = elements.get(position);
        holder.tv_name.setText(element.getName());
        if (look == 0) {
            // A count of 5 shows "5"; zero or a negative count keeps the badge hidden.
            if (element.getUnread_num() > 0) { // 大于0的显示出来，否则隐藏
                holder.tv_unread_num.setVisibility(View.VISIBLE);
                holder.tv_unread_num.setText(element.getUnread_num()+"");
            } else {
                holder.tv_unread_num.setVisibility(View.INVISIBLE);
            }
        } else if (look == 1) {
            holder.tag_color.setVisibility(View.VISIBLE);
            try {
                holder.tv_name.setText(element.getName());
                // A swatch background that is not a GradientDrawable throws here, and the
                // exception is caught below.
                GradientDrawable myGrad = (GradientDrawable) holder.tag_color
                        .getBackground();
                // "rgb(12, 34, 56)" is lowercased, loses "rgb(" and ")", and splits into "12", "
                // 34", " 56", which after trimming give Color.rgb(12, 34, 56).
                if (element.getColor().toLowerCase().startsWith("rgb(")) {
                    String[] rgbs = element
                            .getColor()
                            .toLowerCase()
                            .replace("rgb(", "")
                            .replace(")", "")
                            .split(",");
                    // Fewer than three components fall back to the fixed color int -65536.
                    if (rgbs.length < 3) {
                        myGrad.setColor(-65536);
                    } else {
                        myGrad.setColor(Color.rgb(
                                Integer.parseInt(rgbs[0].trim()),
                                Integer.parseInt(rgbs[1].trim()),
                                Integer.parseInt(rgbs[2].trim())));
                    }
                } else if (element.getColor().length() == 7) {
                    // A seven-character value such as "#1a2b3c" goes straight to Color.parseColor.
                    myGrad.setColor(Color.parseColor(element.getColor()));
                } else {
                    // #fff char
                    StringBuffer color = new StringBuffer();
                    color.append("#");
                    // Each character after the first is followed by "0", so "#abc" becomes
                    // "#a0b0c0".
                    for (int i = 1; i < element.getColor().length(); i++) {
                        color.append(String.valueOf(element.getColor().charAt(i)));
                        color.append("0");
                    }
                    myGrad.setColor(Color.parseColor(color.toString()));
                }
            } catch (Exception e) {
                // A null color, a non-numeric component or an unparsable string only prints the
                // stack trace, and the swatch drawable keeps the color it had.
                e.printStackTrace();
            }
        } else if (look == 2 ){
            // In mode 2, isHead() marks header rows, which show their name in tv_category in place
            // of the item line.
            if (element.isHead()) {
                holder.ll_head.setVisibility(View.VISIBLE);
                holder.ll_item.setVisibility(View.GONE);
                holder.tv_category.setText(element.getName());
            } else {
                holder.ll_head.setVisibility(View.GONE);
                holder.ll_item.setVisibility(View.VISIBLE);
            }
        } else if (look == 3){
            // In mode 3, any element whose category id is null is drawn as a header.
            if (element.getCategory_id() != null ) {
                holder.ll_head.setVisibility(View.GONE);
                holder.ll_item.setVisibility(View.VISIBLE);
            } else {
                holder.ll_head.setVisibility(View.VISIBLE);
                holder.ll_item.setVisibility(View.GONE);
                holder.tv_category.setText(element.getName());
            }
        }
        return view;
    }
    
    public void setLook(int look) {
        this.look = look;
    }
    
    public int getLook() {
        return look;
    }
    
}
