/*
 * Binds a list of net-disk entries to rows of a selection list. Each row inflates netdisc_item
 * once, and its views are kept in a ViewHolder stored as the row's tag for reuse. Every row shows
 * the name and creation time, and depending on the look value, the creator. Folders get a folder
 * icon, while files get a readable size and an icon chosen from the file name. The flag set
 * through setDel decides whether file rows show a check box.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.FileHelper;
import com.priberel.taskmsg.util.Utility;

import java.text.SimpleDateFormat;
import java.util.List;

public class SelectDiskFileAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Kept as the caller's list, not a copy, so getCount and getView read whatever it holds at the
	 * time of each call.
	 */
	private List<NetDiskInfo> elements;

	/**
	 * One formatter shared by all rows, with a 24-hour pattern down to seconds.
	 */
	private SimpleDateFormat sdf;

	/**
	 * When true, file rows show their check box; folder rows never do.
	 */
	private boolean isDel;

	public SelectDiskFileAdapter(Context context, List<NetDiskInfo> elements) {
		super();
		this.context = context;
		this.elements = elements;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	public int getCount() {
		return elements.size();
	}

	public Object getItem(int position) {
		return elements.get(position);
	}

	/**
	 * Returns the position itself, so an id is tied to the row's place in the list, not to the
	 * entry.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		// A null convertView means there is no row to recycle, so the layout is inflated and its
		// views looked up once; otherwise the holder saved in the tag is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.netdisc_item, parent, false);
			holder.tv_user = (TextView) convertView.findViewById(R.id.tv_user);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
			holder.tv_status = (TextView) convertView.findViewById(R.id.tv_status);
			holder.iv_type = (ImageView) convertView.findViewById(R.id.iv_type);
			holder.iv_lock = (ImageView) convertView.findViewById(R.id.iv_lock);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.rl_bottom = (RelativeLayout) convertView.findViewById(R.id.rl_bottom);
			holder.check = (CheckBox) convertView.findViewById(R.id.check);
			holder.pb_transferred = (ProgressBar) convertView.findViewById(R.id.pb_transferred);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NetDiskInfo element = elements.get(position);
		// Any exception while binding, for example from a null category or creation time, is
		// printed, and the row is returned filled only as far as binding got.
		try {
			holder.tv_name.setText(element.getName());
			holder.tv_time.setText(sdf.format(element.getCreate_time()));
			holder.tv_user.setText("来自:" + element.getCreater_name());
			// Look values 0 and 2 hide the creator line; any other value shows it.
			if (element.getLook() == 0 || element.getLook() == 2) {
				holder.tv_user.setVisibility(View.GONE);
			} else {
				holder.tv_user.setVisibility(View.VISIBLE);
			}
			if (isDel && element.getCategory().equals("file")) {
				holder.check.setVisibility(View.VISIBLE);
			} else {
				holder.check.setVisibility(View.GONE);
			}
			// The checked state is set even when the box is hidden, so a recycled row does not
			// keep the previous entry's tick.
			holder.check.setChecked(element.getChecked());
			holder.iv_lock.setVisibility(View.GONE);
			if (element.getCategory().equals("folder")) {
				holder.iv_type.setImageResource(R.drawable.folder);
				holder.tv_size.setText("");
				holder.tv_status.setVisibility(View.GONE);
				// For folders, look 2 also hides the time and the bottom bar.
				if (element.getLook() == 2) {
					holder.tv_time.setVisibility(View.GONE);
					holder.rl_bottom.setVisibility(View.GONE);
				} else {
					holder.tv_time.setVisibility(View.VISIBLE);
					holder.rl_bottom.setVisibility(View.VISIBLE);
				}
			} else if (element.getCategory().equals("file")) {
				// 显示文件大小
				holder.tv_size.setText(FileHelper.getReadableFileSize(element.getLast_size()));
				// 显示文件图标
				holder.iv_type.setImageResource(Utility.showFileIcon(element.getName()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	public class ViewHolder {
		private TextView tv_name;
		private ImageView iv_type;
		private ImageView iv_lock;
		private TextView tv_user;
		private TextView tv_size;
		private TextView tv_status;
		private TextView tv_time;
		private RelativeLayout rl_bottom;
		private ProgressBar pb_transferred;
		private CheckBox check;
	}

	/**
	 * Only stores the flag; rows change once the list is redrawn, for example after
	 * notifyDataSetChanged.
	 */
	public void setDel(boolean b) {
		this.isDel = b;
	}

	public boolean getDel() {
		return isDel;
	}
}
