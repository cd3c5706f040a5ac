package com.priberel.taskmsg.ui.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.List;

/**
 * 聊天“+”面板的功能网格
 */
public class AppsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<AppBean> data;
    private int start;
    private int count = -1;

    public AppsAdapter(Context context, List<AppBean> data) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.data = data;
    }

    // 分页显示：第 page 页（从0开始），每页 pageSize 项
    public AppsAdapter(Context context, List<AppBean> data, int page, int pageSize) {
        this(context, data);
        this.start = page * pageSize;
        this.count = pageSize;
    }

    @Override
    public int getCount() {
        int rest = Math.max(0, data.size() - start);
        return count < 0 ? rest : Math.min(rest, count);
    }

    @Override
    public Object getItem(int position) {
        return data.get(start + position);
    }

    @Override
    public long getItemId(int position) {
        return start + position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_app, null);
            holder = new ViewHolder();
            holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AppBean bean = (AppBean) getItem(position);
        int resId = context.getResources().getIdentifier(bean.getIcon(), "drawable", context.getPackageName());
        holder.iv_icon.setImageResource(resId);
        holder.tv_name.setText(bean.getFuncName());
        return convertView;
    }

    static class ViewHolder {
        ImageView iv_icon;
        TextView tv_name;
    }
}
