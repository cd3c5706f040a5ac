/*
 * Binds mail folders to list rows, showing each folder's display name, an unread-count badge and
 * an icon picked from the name. Rows reuse a view holder stored in the row tag. Background, arrow
 * visibility, text color, badge visibility and icon are set on every bind, so recycled rows carry
 * nothing over. remove drops an item from the backing list and refreshes the view at once.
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
import com.priberel.taskmsg.ui.renxin.RenXinFolderElement;

import java.util.List;

public class MailAdapter extends BaseAdapter {
	private List<RenXinFolderElement> sysLists;
	private LayoutInflater inflater;
	private Context context;
	public MailAdapter(Context context,List<RenXinFolderElement> sysLists)
	{
		this.context=context;
		this.sysLists=sysLists;
		this.inflater=LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return sysLists.size();
	}

	@Override
	public Object getItem(int i) {
		return sysLists.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}
	/**
	 * Removes the item from the caller's own list, then notifies the view; position must be in
	 * 0..size-1 or the list throws.
	 */
	public void remove(int position)
	{
		sysLists.remove(position);
		this.notifyDataSetChanged();
	}
	
	public static class ViewHolder{
		ImageView img;
		TextView tv_name;
		TextView tv_unread_num;
		ImageView arrow;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.mail_folder_item, null);
			holder.img = (ImageView) view.findViewById(R.id.img);
			holder.arrow=(ImageView) view.findViewById(R.id.arrow);
			holder.tv_name = (TextView) view.findViewById(R.id.tv_name);
			holder.tv_unread_num = (TextView) view.findViewById(R.id.tv_unread_num);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// These are reset on every bind because a recycled row may come from any earlier position.
		view.setBackgroundResource(R.drawable.list_message_bg);
		holder.arrow.setVisibility(View.VISIBLE);
		
		RenXinFolderElement element = sysLists.get(position);
		
		try {
			String name=element.getName();
			// Only the part after the first slash is shown, so "a/b/c" becomes "b/c", and a name
			// with no slash is shown whole. The trimmed name is also what the icon match below
			// uses.
			if(name.contains("/"))name=name.substring(name.indexOf("/")+1,name.length());
			holder.tv_name.setText(name);
			if (element.isChecked()) {
				holder.tv_name.setTextColor(Color.parseColor("#0081ff"));
			} else {
				holder.tv_name.setTextColor(Color.parseColor("#252525"));
			}
			if(element.getUnread_num()>0)
			{
				holder.tv_unread_num.setVisibility(TextView.VISIBLE);
				holder.tv_unread_num.setText(""+element.getUnread_num());
			}
			else
			{
				// INVISIBLE rather than GONE, so the badge keeps its space in the row when a
				// folder has no unread mail.
				holder.tv_unread_num.setVisibility(TextView.INVISIBLE);
			}
			//左侧增加图文
			if(name.equals("收件箱"))
			{
				// The icon is chosen by exact match against five fixed folder names, checked in
				// order. Any other name, including one that only contains one of them, gets the
				// generic folder icon.
				holder.img.setImageResource(R.drawable.set_mail_receive);//收件箱
			}
			else if(name.equals("已发送"))
			{
				holder.img.setImageResource(R.drawable.set_mail_send);//发件箱
			}
			else if(name.equals("草稿箱"))
			{
				holder.img.setImageResource(R.drawable.set_mail_save);//草稿箱
			}
			else if(name.equals("已删除"))
			{
				holder.img.setImageResource(R.drawable.set_mail_del);//已删除
			}
			else if(name.equals("垃圾箱"))
			{
				holder.img.setImageResource(R.drawable.set_mail_laji);//垃圾箱
			}
			else
			{
				holder.img.setImageResource(R.drawable.set_mail_file);//其他文件夹
			}
		} catch (Exception e) {
			// A null folder name or a similar failure is printed and leaves the row partly bound.
			e.printStackTrace();
		}
		return view;
	}
}
