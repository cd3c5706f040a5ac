/*
 * Adapts report count records to list rows, each showing a period label and a count. The activity
 * passes in its own list through setData and the grouping through setType. getView reuses row
 * views through a ViewHolder kept in the view tag, and it formats the label according to the
 * current grouping.
 */
package com.priberel.taskmsg.ui.workReport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priberel.taskmsg.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 汇报统计适配器
 */
public class ReportStatisticsAdapter extends BaseAdapter
{
    private String type;
    private Context context;
    private List<ReoprtData> mList;
    /**
     * Starts with an empty list so getCount is 0 until setData is called.
     */
    public ReportStatisticsAdapter(Context context)
    {
        this.context = context;
        mList = new ArrayList<ReoprtData>();
    }
    
    @Override
    public int getCount()
    {
        return mList.size();
    }

    @Override
    public ReoprtData getItem(int position)
    {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show up after notifyDataSetChanged.
     */
    public void setData(List<ReoprtData> list)
    {
        mList = list;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle; otherwise the holder cached
        // in the tag avoids repeated findViewById.
        if(convertView==null)
        {
            holder=new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.report_query_adapter, parent,false);
            holder.tv_number=(TextView)convertView.findViewById(R.id.tv_number);
            holder.tv_year=(TextView)convertView.findViewById(R.id.tv_year);
            convertView.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)convertView.getTag();
        }
        ReoprtData element = getItem(position);
        try
        {
            // A value with one comma such as year,5 shows as year年5月 in month mode and year年5周 in
            // week mode; day values are shown as they come. Exceptions while filling are caught
            // and printed.
            if(mList != null && mList.size() > 0){
                if(type.equals("month")){
                    String str = element.getData().replace(",", "年")+"月";
                    holder.tv_year.setText(str);
                    holder.tv_number.setText(element.getNumber());
                }else if(type.equals("week")){
                    String str = element.getData().replace(",", "年")+"周";
                    holder.tv_year.setText(str);
                    holder.tv_number.setText(element.getNumber());
                }else if(type.equals("day")){
                    holder.tv_year.setText(element.getData());
                    holder.tv_number.setText(element.getNumber());
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return convertView;
    }
    public class ViewHolder
    {
        TextView tv_year; // 年月周
        TextView tv_number; // 次数
    }
    /**
     * Must be set to day, week or month before rows are drawn, since getView only fills text for
     * those three values.
     */
    public void setType(String t){
        this.type = t;
    }
}
