package com.priberel.taskmsg.ui.map;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.List;

/**
 * 位置列表：名称、地址，选中的位置打勾
 */
public class MapLocationAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PoiBean> pois;

    public MapLocationAdapter(Context context, List<PoiBean> pois) {
        this.inflater = LayoutInflater.from(context);
        this.pois = pois;
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Object getItem(int position) {
        return pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.map_location_item, parent, false);
            holder = new ViewHolder();
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_addr = (TextView) convertView.findViewById(R.id.tv_addr);
            holder.iv_checked = (ImageView) convertView.findViewById(R.id.iv_checked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PoiBean bean = pois.get(position);
        holder.tv_name.setText(bean.getName());
        holder.tv_addr.setText(bean.getAddrStr());
        holder.tv_addr.setVisibility(TextUtils.isEmpty(bean.getAddrStr()) ? View.GONE : View.VISIBLE);
        holder.iv_checked.setVisibility(bean.isChecked() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    static class ViewHolder {
        TextView tv_name;
        TextView tv_addr;
        ImageView iv_checked;
    }
}
