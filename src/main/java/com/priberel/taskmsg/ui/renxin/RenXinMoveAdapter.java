/*
 * Draws the rows of the elements list that RenXinMoveActivity shares with it, and the activity
 * refreshes them through notifyDataSetChanged. In directory mode it shows group head rows or named
 * entries, each with a checkbox area that forwards clicks to the activity's onSelect. In tag mode
 * it paints a color swatch from the tag's color string. The tag color can be an "rgb(r,g,b)" text,
 * a seven-character hex value or a shorter hex value.
 */
package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.List;

public class RenXinMoveAdapter extends BaseAdapter {

	private List<RenXinFolderElement> Lists;
	private LayoutInflater inflater;
	private Context context;
	private String type;

	/**
	 * The context must be a RenXinMoveActivity, because checkbox clicks cast it to call onSelect.
	 */
	public RenXinMoveAdapter(Context context,
			List<RenXinFolderElement> Lists, String type) {
		this.context = context;
		this.Lists = Lists;
		this.type = type;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return Lists.size();
	}

	@Override
	public Object getItem(int i) {
		return Lists.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The row position doubles as the item id.
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// A new row is inflated only when there is no recycled view; its child views are cached in
		// a ViewHolder stored as the view's tag.
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.renxin_move_item, null);
			holder.ll_head = (LinearLayout) view.findViewById(R.id.ll_head);
			holder.ll_item = (RelativeLayout) view.findViewById(R.id.ll_item);
			holder.tv_category = (TextView) view.findViewById(R.id.tv_category);
			holder.tag_color = view.findViewById(R.id.tag_color);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.checkbox = (ImageView) view.findViewById(R.id.checkbox);
			holder.fl_checkbox = (RelativeLayout) view
					.findViewById(R.id.fl_checkbox);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		view.setBackgroundResource(R.drawable.list_message_bg);
		RenXinFolderElement element = Lists.get(position);
		// Clears any listener left on a recycled row, so head rows and tag rows never forward
		// clicks for another position.
		holder.fl_checkbox.setOnClickListener(null);
		try {
			if (type.equals("文件夹")) {
				if (element.isHead()) {
					holder.ll_head.setVisibility(View.VISIBLE);
					holder.ll_item.setVisibility(View.GONE);
					holder.tv_category.setText(element.getName());
					holder.fl_checkbox.setVisibility(View.GONE);
				} else {
					holder.ll_head.setVisibility(View.GONE);
					holder.ll_item.setVisibility(View.VISIBLE);
					holder.tv_name.setText(element.getName());
					holder.fl_checkbox.setVisibility(View.VISIBLE);
					holder.fl_checkbox.setOnClickListener(null);
					holder.fl_checkbox
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									((RenXinMoveActivity) context)
											.onSelect(position);
								}
							});
					holder.checkbox
							.setVisibility(element.isChecked() ? View.VISIBLE
									: View.GONE);

				}
			} else if (type.equals("标签")) {
				// In tag mode the head and item containers are not changed, so the layout's
				// defaults apply.
				holder.tag_color.setVisibility(View.VISIBLE);
				holder.tv_name.setText(element.getName());
				GradientDrawable myGrad = (GradientDrawable) holder.tag_color
						.getBackground();
				// For example "rgb(10, 20, 30)" splits into "10", " 20" and " 30", which are
				// trimmed and passed to Color.rgb.
				if (element.getColor().toLowerCase().startsWith("rgb(")) {
					String[] rgbs = element.getColor().toLowerCase()
							.replace("rgb(", "").replace(")", "").split(",");
					// A string with fewer than three parts, such as "rgb(10)", paints the swatch
					// red.
					if (rgbs.length < 3) {
						myGrad.setColor(Color.RED);
					} else {
						myGrad.setColor(Color.rgb(
								Integer.parseInt(rgbs[0].trim()),
								Integer.parseInt(rgbs[1].trim()),
								Integer.parseInt(rgbs[2].trim())));
					}
				} else if (element.getColor().length() == 7) {
					// A seven-character value such as "#cc0000" is passed to Color.parseColor
					// unchanged.
					myGrad.setColor(Color.parseColor(element.getColor()));
				} else {
					// Expand a short form color by appending "0" after each digit
					StringBuffer color = new StringBuffer();
					// For example "#abc" becomes "#a0b0c0", because each character after "#" is
					// followed by "0".
					color.append("#");
					for (int i = 1; i < element.getColor().length(); i++) {
						color.append(String.valueOf(element.getColor().charAt(
								i)));
						color.append("0");
					}
					myGrad.setColor(Color.parseColor(color.toString()));
				}
				// The checkbox area and its mark are visible only for checked tags.
				holder.fl_checkbox.setVisibility(element.isChecked() ? View.VISIBLE : View.GONE);
				holder.checkbox
						.setVisibility(element.isChecked() ? View.VISIBLE
								: View.GONE);
			}
		} catch (Exception e) {
			// On a parse failure the row keeps whatever was bound before the failure and is still
			// returned.
			e.printStackTrace();
		}
		return view;
	}

	public static class ViewHolder {
		LinearLayout ll_head;
		RelativeLayout ll_item;
		TextView tv_category;
		View tag_color;
		TextView tv_name;
		ImageView checkbox;
		RelativeLayout fl_checkbox;
	}

}
