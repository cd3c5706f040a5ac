package com.priberel.taskmsg.ui.mail;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.DateHelper;

import java.util.List;

/**
 * 邮件列表；setShow(true) 时进入多选模式，显示选择框
 */
public class MailListAdapter extends BaseAdapter {
    private Context context;
    private List<MailElement> elements;
    private LayoutInflater inflater;
    private boolean isShow = false;

    public MailListAdapter(Context context, List<MailElement> elements) {
        this.context = context;
        this.elements = elements;
        this.inflater = LayoutInflater.from(context);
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

    public boolean getShow() {
        return isShow;
    }

    public void setShow(boolean isShow) {
        this.isShow = isShow;
    }

    static class ViewHolder {
        CheckBox checkbox;
        ImageView iv_unread, iv_attach;
        TextView tv_from, tv_time, tv_subject;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.mail_list_item, parent, false);
            holder = new ViewHolder();
            holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.iv_unread = (ImageView) view.findViewById(R.id.iv_unread);
            holder.iv_attach = (ImageView) view.findViewById(R.id.iv_attach);
            holder.tv_from = (TextView) view.findViewById(R.id.tv_from);
            holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
            holder.tv_subject = (TextView) view.findViewById(R.id.tv_subject);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        MailElement element = elements.get(position);
        String from = element.getFrom();
        // 发件人只显示名字部分 name<addr>
        if (!TextUtils.isEmpty(from) && from.contains("<") && from.indexOf("<") > 0) {
            from = from.substring(0, from.indexOf("<"));
        }
        // 草稿箱、已发送显示收件人
        if (("草稿箱".equals(element.getType()) || "已发送".equals(element.getType())) && !TextUtils.isEmpty(element.getTo())) {
            from = element.getTo();
            if (from.contains("<") && from.indexOf("<") > 0) {
                from = from.substring(0, from.indexOf("<"));
            }
        }
        holder.tv_from.setText(TextUtils.isEmpty(from) ? "(无发件人)" : from);
        holder.tv_from.getPaint().setFakeBoldText(!element.isRead());
        holder.tv_subject.setText(TextUtils.isEmpty(element.getSubject()) ? "(无主题)" : element.getSubject());
        holder.tv_time.setText(DateHelper.HumanDate(element.getSentdata(), false));
        holder.iv_unread.setVisibility(element.isRead() ? View.INVISIBLE : View.VISIBLE);
        holder.iv_attach.setVisibility(element.isHaveAttach() ? View.VISIBLE : View.GONE);
        holder.checkbox.setVisibility(isShow ? View.VISIBLE : View.GONE);
        holder.checkbox.setChecked(element.isChecked());
        return view;
    }
}
