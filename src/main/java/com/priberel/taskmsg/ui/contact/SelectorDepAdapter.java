package com.priberel.taskmsg.ui.contact;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.DensityHelper;

import java.util.ArrayList;

/**
 * 部门选择适配器（按层级缩进的可勾选部门树）
 */
public class SelectorDepAdapter extends BaseAdapter {

    private ArrayList<Element> elements;
    private LayoutInflater inflater;
    private int indentionBase = 20;// 树状图缩进基本单位

    public SelectorDepAdapter(ArrayList<Element> elements, LayoutInflater inflater) {
        this.elements = elements;
        this.inflater = inflater;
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
            convertView = inflater.inflate(R.layout.treeview_depselector, null);
            holder.contentText = (TextView) convertView.findViewById(R.id.nodeText);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.nodeCheckbox);
            holder.rl_contact = (RelativeLayout) convertView.findViewById(R.id.rl_contact);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Element element = elements.get(position);
        holder.rl_contact.setPadding(
                DensityHelper.dip2px(convertView.getContext(), indentionBase * element.getLevel() + 8),
                holder.rl_contact.getPaddingTop(),
                holder.rl_contact.getPaddingRight(),
                holder.rl_contact.getPaddingBottom());
        holder.contentText.setText(element.getContentText());
        holder.checkBox.setVisibility(View.VISIBLE);
        holder.checkBox.setChecked(element.isChecked());
        return convertView;
    }

    static class ViewHolder {
        TextView contentText;
        CheckBox checkBox;
        RelativeLayout rl_contact;
    }
}
