package com.priberel.taskmsg.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * 不选年份的日期对话框（每年X月X号）；setCancelMonth(true) 时月份也不选（每月X号）
 * 选择后按 DatePickerDialog.OnDateSetListener 回调
 */
public class MyDatePickerDialogUtil extends AlertDialog implements NumberPicker.OnValueChangeListener {
    private DatePickerDialog.OnDateSetListener listener;
    private int year;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    private boolean cancelMonth;

    public MyDatePickerDialogUtil(Activity activity, DatePickerDialog.OnDateSetListener listener, int year,
                                  int monthOfYear, int dayOfMonth) {
        super(activity);
        this.listener = listener;
        this.year = year;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        monthPicker = new NumberPicker(activity);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(monthOfYear + 1);
        monthPicker.setOnValueChangedListener(this);
        layout.addView(monthPicker);

        dayPicker = new NumberPicker(activity);
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(31);
        dayPicker.setValue(dayOfMonth);
        dayPicker.setOnValueChangedListener(this);
        layout.addView(dayPicker);

        setView(layout);
        setButton(BUTTON_POSITIVE, "确定", new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDateSet();
            }
        });
        setButton(BUTTON_NEGATIVE, "取消", (OnClickListener) null);
        updateDays();
    }

    /**
     * 是否不选月份（每月X号）
     */
    public void setCancelMonth(boolean cancelMonth) {
        this.cancelMonth = cancelMonth;
        monthPicker.setVisibility(cancelMonth ? android.view.View.GONE : android.view.View.VISIBLE);
        updateDays();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        updateDays();
    }

    // 每月时可选1~31号；每年时按所选月份的天数（2月可选29号）
    private void updateDays() {
        int maxDay = 31;
        if (!cancelMonth) {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(2000, monthPicker.getValue() - 1, 1);
            maxDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        dayPicker.setMaxValue(maxDay);
        if (cancelMonth) {
            setTitle("每月" + dayPicker.getValue() + "号");
        } else {
            setTitle("每年" + monthPicker.getValue() + "月" + dayPicker.getValue() + "号");
        }
    }

    private void onDateSet() {
        if (listener != null) {
            int month = monthPicker.getValue() - 1;
            int day = dayPicker.getValue();
            DatePicker view = new DatePicker(getContext());
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month, 1);
            view.updateDate(year, month, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
            listener.onDateSet(view, year, month, day);
        }
    }
}
