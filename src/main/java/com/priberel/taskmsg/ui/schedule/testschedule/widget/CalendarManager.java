package com.priberel.taskmsg.ui.schedule.testschedule.widget;

import org.joda.time.LocalDate;

/*
 * 折叠日历的状态: 选中日期、显示方式(月/周)、可选范围和当前显示的月份
 */
public class CalendarManager {
    public enum State {
        MONTH, WEEK
    }

    private LocalDate selected;
    private State state;
    private LocalDate minDate;
    private LocalDate maxDate;
    private LocalDate activeMonth;//当前显示月份的第一天

    public CalendarManager(LocalDate selected, State state, LocalDate minDate, LocalDate maxDate) {
        this.selected = selected;
        this.state = state;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.activeMonth = selected.withDayOfMonth(1);
    }

    public LocalDate getSelectedDay() {
        return selected;
    }

    public State getState() {
        return state;
    }

    public LocalDate getActiveMonth() {
        return activeMonth;
    }

    public boolean isInRange(LocalDate date) {
        return (minDate == null || !date.isBefore(minDate)) && (maxDate == null || !date.isAfter(maxDate));
    }

    // 选中某日,不在范围内返回false
    public boolean selectDay(LocalDate date) {
        if (!isInRange(date))
            return false;
        selected = date;
        activeMonth = date.withDayOfMonth(1);
        return true;
    }

    public boolean hasNext() {
        LocalDate next = activeMonth.plusMonths(1);
        return maxDate == null || !next.isAfter(maxDate);
    }

    public boolean hasPrev() {
        return minDate == null || activeMonth.isAfter(minDate.withDayOfMonth(1));
    }

    // 翻到下个月,选中日期改为该月同一天(在范围内)
    public boolean next() {
        return hasNext() && moveMonth(1);
    }

    public boolean prev() {
        return hasPrev() && moveMonth(-1);
    }

    private boolean moveMonth(int months) {
        activeMonth = activeMonth.plusMonths(months);
        LocalDate day = activeMonth.withDayOfMonth(Math.min(selected.getDayOfMonth(), activeMonth.dayOfMonth().getMaximumValue()));
        if (minDate != null && day.isBefore(minDate))
            day = minDate;
        if (maxDate != null && day.isAfter(maxDate))
            day = maxDate;
        selected = day;
        return true;
    }

    public void toggleState() {
        state = state == State.MONTH ? State.WEEK : State.MONTH;
    }
}
