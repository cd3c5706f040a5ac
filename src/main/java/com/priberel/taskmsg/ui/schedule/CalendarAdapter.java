package com.priberel.taskmsg.ui.schedule;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Calendar;

import com.priberel.taskmsg.R;

/*
 * 月历表格: 每页42格(6周,周日开始),前后补上月和下月的日期
 */
public class CalendarAdapter extends BaseAdapter {
    private static final int CELLS = 42;
    private static final int COLOR_CURRENT = Color.parseColor("#FFB6C1");//今天
    private static final int COLOR_CHECKED = Color.parseColor("#87CEFA");//选中
    private static final int COLOR_NORMAL = Color.WHITE;

    private Context context;
    private SpecialCalendar sc = new SpecialCalendar();
    private DayNumber[] dayNumbers = new DayNumber[CELLS];
    private int showYear;
    private int showMonth;
    private int todayYear;
    private int todayMonth;
    private int todayDay;
    private int firstIndex;//本月第一天所在格
    private int daysOfMonth;
    public View preView;//今天对应的格子

    public CalendarAdapter(Context context, ScheduleActivity activity, Resources rs, int jumpMonth, int jumpYear,
                           int year, int month, int day) {
        this.context = context;
        // 从指定年月跳转jumpYear年jumpMonth月
        int months = (year + jumpYear) * 12 + (month - 1) + jumpMonth;
        showYear = months / 12;
        showMonth = months % 12 + 1;
        Calendar today = Calendar.getInstance();
        todayYear = today.get(Calendar.YEAR);
        todayMonth = today.get(Calendar.MONTH) + 1;
        todayDay = today.get(Calendar.DAY_OF_MONTH);
        fillDays();
    }

    private void fillDays() {
        firstIndex = sc.getWeekdayOfMonth(showYear, showMonth);
        daysOfMonth = sc.getDaysOfMonth(sc.isLeapYear(showYear), showMonth);
        int prevYear = showMonth == 1 ? showYear - 1 : showYear;
        int prevMonth = showMonth == 1 ? 12 : showMonth - 1;
        int nextYear = showMonth == 12 ? showYear + 1 : showYear;
        int nextMonth = showMonth == 12 ? 1 : showMonth + 1;
        int prevDays = sc.getDaysOfMonth(sc.isLeapYear(prevYear), prevMonth);
        for (int i = 0; i < CELLS; i++) {
            if (i < firstIndex) {
                dayNumbers[i] = new DayNumber(prevYear, prevMonth, prevDays - firstIndex + 1 + i);
            } else if (i < firstIndex + daysOfMonth) {
                dayNumbers[i] = new DayNumber(showYear, showMonth, i - firstIndex + 1);
            } else {
                dayNumbers[i] = new DayNumber(nextYear, nextMonth, i - firstIndex - daysOfMonth + 1);
            }
        }
    }

    @Override
    public int getCount() {
        return CELLS;
    }

    @Override
    public Object getItem(int position) {
        return dayNumbers[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.schedule_calendar_item, parent, false);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.tv_day);
        DayNumber dn = dayNumbers[position];
        tv.setText(String.valueOf(dn.getDay()));
        if (isToday(dn)) {
            preView = convertView;
            setCurrentBackground(convertView);
        } else {
            convertView.setBackgroundColor(COLOR_NORMAL);
            tv.setTextColor(textColor(position));
        }
        return convertView;
    }

    private boolean isToday(DayNumber dn) {
        return dn.getYear() == todayYear && dn.getMonth() == todayMonth && dn.getDay() == todayDay
                && dn.getMonth() == showMonth;
    }

    // 本月日期: 周末红色,工作日黑色;非本月日期灰色
    private int textColor(int position) {
        if (position < firstIndex || position >= firstIndex + daysOfMonth)
            return Color.LTGRAY;
        int col = position % 7;
        return col == 0 || col == 6 ? Color.RED : Color.BLACK;
    }

    public DayNumber getDateByClickItem(int pos) {
        return dayNumbers[pos];
    }

    public int getShowYear() {
        return showYear;
    }

    public int getShowMonth() {
        return showMonth;
    }

    // 恢复上一个选中格子的样式: posDayWeek = {位置, 日, 本月第一天星期}
    public void recoverStyle(View view, int[] posDayWeek) {
        if (view == preView) {
            setCurrentBackground(view);
            return;
        }
        view.setBackgroundColor(COLOR_NORMAL);
        TextView tv = (TextView) view.findViewById(R.id.tv_day);
        if (tv != null && posDayWeek[0] >= 0 && posDayWeek[0] < CELLS)
            tv.setTextColor(textColor(posDayWeek[0]));
    }

    public void setCurrentBackground(View view) {
        view.setBackgroundColor(COLOR_CURRENT);
        TextView tv = (TextView) view.findViewById(R.id.tv_day);
        if (tv != null)
            tv.setTextColor(Color.WHITE);
    }

    public void setCheckedBackground(View view) {
        view.setBackgroundColor(COLOR_CHECKED);
        TextView tv = (TextView) view.findViewById(R.id.tv_day);
        if (tv != null)
            tv.setTextColor(Color.WHITE);
    }

    public static class DayNumber {
        private int year;
        private int month;
        private int day;

        public DayNumber(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public int getYear() { return year; }
        public int getMonth() { return month; }
        public int getDay() { return day; }
    }
}
