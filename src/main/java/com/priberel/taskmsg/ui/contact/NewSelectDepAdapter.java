/*
 * Renders each department in the list as a row with its name and a checkbox, and forwards checkbox
 * changes to NewSelectDepActivity.onCheckClick. The context passed in must be that activity,
 * because the listener casts it. The adapter reads the same list instance the activity clears and
 * refills, so the activity's notifyDataSetChanged calls are what refresh the rows.
 */
package com.priberel.taskmsg.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.List;

public class NewSelectDepAdapter extends BaseAdapter {
	private List<ContactBean> elements;
	private LayoutInflater inflater;
	private Context context;

	public NewSelectDepAdapter(Context context,List<ContactBean> elements) {
		this.context=context;
		this.elements=elements;
		inflater=LayoutInflater.from(context);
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
			// Rows reuse the user-item layout; the user section is hidden and only the department
			// section is shown below.
			convertView = inflater.inflate(R.layout.new_select_user_item, null);
			holder.ll_user = (LinearLayout) convertView.findViewById(R.id.ll_user);
			holder.rl_dep = (RelativeLayout) convertView.findViewById(R.id.rl_dep);
			holder.tv_dep_name = (TextView) convertView.findViewById(R.id.tv_dep_name);
			holder.checkDep = (CheckBox)convertView.findViewById(R.id.checkbox_dep);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		convertView.setBackgroundResource(R.drawable.list_message_bg);
		final ContactBean element = elements.get(position);
		try {
			holder.ll_user.setVisibility(View.GONE);
			holder.rl_dep.setVisibility(View.VISIBLE);
			holder.checkDep.setVisibility(View.VISIBLE);
			// The old listener is removed before setChecked, so restoring a recycled row's state
			// does not fire onCheckClick for the previous row's element.
			holder.checkDep.setOnCheckedChangeListener(null);
			if (element.getCategory()!=null&&element.getCategory().equals("dep")) {
				holder.tv_dep_name.setText(element.getName());
				holder.checkDep.setChecked(element.getCheck());
				// The listener captures this row's element; isChecked is passed on, but
				// onCheckClick toggles by id regardless.
				holder.checkDep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						   ((NewSelectDepActivity)context).onCheckClick(element, isChecked);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	/**
	 * Child views cached in the row's tag, so a recycled row skips repeated findViewById lookups.
	 */
	public class ViewHolder {
		LinearLayout ll_user;
		RelativeLayout rl_dep;
		TextView tv_dep_name;
		CheckBox checkDep;
	}

}
