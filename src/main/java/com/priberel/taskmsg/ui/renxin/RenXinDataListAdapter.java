package com.priberel.taskmsg.ui.renxin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.List;

/*
 * 模板列表字段的选项(多选时显示勾选标记)
 */
public class RenXinDataListAdapter extends BaseAdapter {
    private List<DataListBean> datas;
    private LayoutInflater inflater;
    private boolean isMulti;

    public RenXinDataListAdapter(Context context, List<DataListBean> datas, boolean isMulti) {
        this.datas = datas;
        this.isMulti = isMulti;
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
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.renxin_data_list_item, parent, false);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DataListBean bean = datas.get(position);
        holder.tv_name.setText(bean.getText());
        holder.checkbox.setVisibility(isMulti && bean.isCheck() ? View.VISIBLE : View.GONE);
        return convertView;
    }

    static class ViewHolder {
        TextView tv_name;
        ImageView checkbox;
    }
}
