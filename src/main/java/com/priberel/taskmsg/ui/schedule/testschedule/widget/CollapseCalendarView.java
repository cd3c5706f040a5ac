package com.priberel.taskmsg.ui.schedule.testschedule.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.joda.time.LocalDate;

/*
 * 可折叠日历: 标题(上月/年月/下月,点击年月在月视图和周视图间切换)、星期行和日期格子。
 * 选中日期后发送广播"sendDate", args = yyyy-MM-dd
 */
public class CollapseCalendarView extends LinearLayout {
    private static final String[] WEEKS = {"日", "一", "二", "三", "四", "五", "六"};
    private CalendarManager manager;
    private TextView tvTitle;
    private LinearLayout daysLayout;

    public CollapseCalendarView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public CollapseCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void init(CalendarManager manager) {
        this.manager = manager;
        removeAllViews();
        LinearLayout header = new LinearLayout(getContext());
        TextView prev = cell("<", Color.BLACK);
        tvTitle = cell("", Color.BLACK);
        TextView next = cell(">", Color.BLACK);
        header.addView(prev, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(tvTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 5));
        header.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CollapseCalendarView.this.manager.prev())
                    onDateChanged();
            }
        });
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CollapseCalendarView.this.manager.next())
                    onDateChanged();
            }
        });
        tvTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                CollapseCalendarView.this.manager.toggleState();
                populate();
            }
        });
        addView(header);
        LinearLayout weekRow = new LinearLayout(getContext());
        for (int i = 0; i < 7; i++)
            weekRow.addView(cell(WEEKS[i], i == 0 || i == 6 ? Color.RED : Color.DKGRAY), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(weekRow);
        daysLayout = new LinearLayout(getContext());
        daysLayout.setOrientation(VERTICAL);
        addView(daysLayout);
        populate();
    }

    private TextView cell(String text, int color) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        tv.setPadding(0, pad, 0, pad);
        return tv;
    }

    // 按当前状态重新生成日期格子
    private void populate() {
        LocalDate month = manager.getActiveMonth();
        LocalDate selected = manager.getSelectedDay();
        tvTitle.setText(month.getYear() + "年" + month.getMonthOfYear() + "月");
        daysLayout.removeAllViews();
        // 第一行从本月第一天所在周的星期日开始
        LocalDate start = month.minusDays(month.getDayOfWeek() % 7);
        if (manager.getState() == CalendarManager.State.WEEK)
            start = selected.minusDays(selected.getDayOfWeek() % 7);
        int rows = manager.getState() == CalendarManager.State.WEEK ? 1 : 6;
        for (int r = 0; r < rows; r++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int c = 0; c < 7; c++) {
                final LocalDate day = start.plusDays(r * 7 + c);
                boolean inMonth = day.getMonthOfYear() == month.getMonthOfYear();
                TextView tv = cell(String.valueOf(day.getDayOfMonth()),
                        !manager.isInRange(day) || !inMonth ? Color.LTGRAY : c == 0 || c == 6 ? Color.RED : Color.BLACK);
                if (day.equals(selected)) {
                    tv.setBackgroundColor(Color.parseColor("#87CEFA"));
                    tv.setTextColor(Color.WHITE);
                } else if (day.equals(LocalDate.now())) {
                    tv.setBackgroundColor(Color.parseColor("#FFB6C1"));
                }
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (manager.selectDay(day))
                            onDateChanged();
                    }
                });
                row.addView(tv, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            daysLayout.addView(row);
        }
    }

    private void onDateChanged() {
        populate();
        Intent intent = new Intent("sendDate");
        intent.putExtra("args", manager.getSelectedDay().toString("yyyy-MM-dd"));
        getContext().sendBroadcast(intent);
    }
}
