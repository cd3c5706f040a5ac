package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/*
 * 模板库列表,按模板分类分组(分组标题悬停)
 */
public class RenXinTemplateAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private List<TemplateInfo> datas;
    private LayoutInflater inflater;

    public RenXinTemplateAdapter(Context context, List<TemplateInfo> datas) {
        this.datas = datas;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv_name;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.renxin_template_item, parent, false);
            tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(tv_name);
        } else {
            tv_name = (TextView) convertView.getTag();
        }
        tv_name.setText(datas.get(position).getName());
        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        TextView tv_category;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.renxin_template_header, parent, false);
            tv_category = (TextView) convertView.findViewById(R.id.tv_category);
            convertView.setTag(tv_category);
        } else {
            tv_category = (TextView) convertView.getTag();
        }
        tv_category.setText(datas.get(position).getType());
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return datas.get(position).getType_id();
    }
}
