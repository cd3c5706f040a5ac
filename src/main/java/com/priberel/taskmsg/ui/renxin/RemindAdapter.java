package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.contact.Element;

import java.util.List;

/*
 * 提醒人员选择(勾选框+姓名)
 */
public class RemindAdapter extends BaseAdapter {
    private List<Element> list;
    private LayoutInflater inflater;

    public RemindAdapter(Context context, List<Element> list) {
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Element getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckBox checkbox;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.renxin_remind_item, parent, false);
            checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
            // 点击由GridView的OnItemClickListener处理
            checkbox.setClickable(false);
            checkbox.setFocusable(false);
            convertView.setTag(checkbox);
        } else {
            checkbox = (CheckBox) convertView.getTag();
        }
        Element element = list.get(position);
        checkbox.setText(element.getContentText());
        checkbox.setChecked(element.isChecked());
        return convertView;
    }
}
