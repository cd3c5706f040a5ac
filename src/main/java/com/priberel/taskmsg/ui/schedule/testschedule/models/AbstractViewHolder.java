package com.priberel.taskmsg.ui.schedule.testschedule.models;

/*
 * 折叠日历动画中一个视图的回调
 */
public abstract class AbstractViewHolder {

    public abstract void onFinish(boolean fullyAnimated);

    protected abstract void onAnimate(float state);
}
