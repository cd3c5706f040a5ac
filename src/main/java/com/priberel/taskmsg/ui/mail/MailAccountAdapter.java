/*
 * Feeds a list of mail accounts into a list view, one row per account showing the account name in
 * a row inflated from a shared item layout. Rows are recycled through a view holder kept in the
 * row's tag. Each bind sets both the text color and the arrow image, so a reused row never keeps
 * the previous account's look.
 */
package com.priberel.taskmsg.ui.mail;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.List;

public class MailAccountAdapter extends BaseAdapter {
	
	/**
	 * The caller's list is held by reference, so changes the caller makes to it show after
	 * notifyDataSetChanged is called.
	 */
	private List<MailAccount> elements;
	private LayoutInflater inflater;
	private Context context;

	public MailAccountAdapter(Context context, List<MailAccount> elements) {
		this.context=context;
		this.elements = elements;
		this.inflater = LayoutInflater.from(context);
	}
	
	public class ViewHolder{
		TextView tv_name;
		TextView tv_unread_num;
		ImageView arrow;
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
		// Ids are just positions, so they shift when rows are removed or reordered.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means there is no row to recycle, so a new row is inflated and its
		// child views are looked up once and stored in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.renxin_fragment_item, null);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_unread_num = (TextView) convertView.findViewById(R.id.tv_unread_num);
			holder.arrow=(ImageView) convertView.findViewById(R.id.arrow);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MailAccount element = elements.get(position);
		
		try {
			holder.tv_name.setText(element.getAccount());
			// The default account, a checked account and the add-account placeholder row all get
			// the highlight color. Only the first two get the check mark, while the placeholder
			// keeps the right arrow.
			if (element.getIs_default()==1 || element.isChecked() || element.getAccount().equals("添加邮箱账号")) {
				holder.tv_name.setTextColor(Color.parseColor("#0081ff"));
				if (element.getAccount().equals("添加邮箱账号")) {
					holder.arrow.setImageResource(R.drawable.icon_arrow_right);
				}else {
					holder.arrow.setImageResource(R.drawable.page_select_ok);
				}
			} else {
				holder.tv_name.setTextColor(Color.parseColor("#252525"));
				holder.arrow.setImageResource(R.drawable.icon_arrow_right);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
}
