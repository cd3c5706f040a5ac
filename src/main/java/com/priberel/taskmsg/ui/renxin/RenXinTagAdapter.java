/*
 * Shows tag folders as rows with a name and a marker whose fill comes from each element's color
 * string, in either rgb(r, g, b) or hex form. Row views are inflated once and their children
 * cached in a ViewHolder tag. A parse failure is printed, and the marker keeps whatever fill it
 * had.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.List;

public class RenXinTagAdapter extends BaseAdapter {
    private List<RenXinFolderElement> tagLists;
    private LayoutInflater inflater;
    private Context context;

    public RenXinTagAdapter(Context context, List<RenXinFolderElement> tagLists) {
        this.context = context;
        this.tagLists = tagLists;

        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return tagLists.size();
    }

    @Override
    public Object getItem(int i) {
        return tagLists.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.renxin_fragment_item, null);
            viewHolder.tag_color = view.findViewById(R.id.tag_color);
            viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
            viewHolder.tv_unread_num = (TextView) view.findViewById(R.id.tv_unread_num);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        view.setBackgroundResource(R.drawable.list_message_bg);
        // Forced visible on every bind, so each tag row shows its marker.
        viewHolder.tag_color.setVisibility(View.VISIBLE);
        RenXinFolderElement element = tagLists.get(i);

        try {
            viewHolder.tv_name.setText(element.getName());
            GradientDrawable myGrad = (GradientDrawable) viewHolder.tag_color.getBackground();

            // The rgb( prefix is matched without regard to case; the prefix and closing
            // parenthesis are stripped and the rest split on commas. Fewer than three parts fall
            // back to Color.RED, and non-numeric parts throw into the catch. For example, rgb(255,
            // 0, 10) gives Color.rgb(255, 0, 10).
            if(element.getColor().toLowerCase().startsWith("rgb(")){
                String[] rgb = element.getColor().toLowerCase().replace("rgb(","").replace(")","").split(",");

                if(rgb.length<3){
                    myGrad.setColor(Color.RED);
                }else {
                    myGrad.setColor(Color.rgb(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim())));
                }
            }else {
                // Values of exactly 7 characters are parsed directly. Other lengths get a 0 after
                // each character past the first, so #1a3 becomes #10a030 and #f1a3 becomes the
                // 8-digit #f010a030.
                if(element.getColor().length() == 7){
                    myGrad.setColor(Color.parseColor(element.getColor()));
                }else {
                    StringBuffer sb = new StringBuffer();
                    sb.append("#");
                    for(int j=1;j<element.getColor().length();j++)
                    {
                        sb.append(String.valueOf(element.getColor().charAt(j)));
                        sb.append("0");
                    }
                    myGrad.setColor(Color.parseColor(sb.toString()));
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    public static class ViewHolder {
        View tag_color;
        TextView tv_name;
        TextView tv_unread_num;
    }
}
