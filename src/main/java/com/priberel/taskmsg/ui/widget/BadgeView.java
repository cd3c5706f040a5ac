package com.priberel.taskmsg.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 角标（未读数、红点）：可在布局中直接使用，或用 BadgeView(context, target) 挂在目标控件的右上角
 * show() 显示，hide() 隐藏
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        this(context, (AttributeSet) null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        if (attrs == null) {
            // 默认样式：红底白字圆角
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.parseColor("#FF3B30"));
            bg.setCornerRadius(9 * d);
            setBackground(bg);
            setTextColor(Color.WHITE);
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            setTypeface(Typeface.DEFAULT_BOLD);
            setGravity(Gravity.CENTER);
            setPadding((int) (5 * d), 0, (int) (5 * d), 0);
            setMinWidth((int) (18 * d));
            setMinHeight((int) (18 * d));
        }
    }

    /**
     * 创建角标并显示在 target 的右上角（未调用 show() 前隐藏）
     */
    public BadgeView(Context context, View target) {
        this(context, (AttributeSet) null);
        setVisibility(View.GONE);
        attach(target);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void toggle() {
        if (getVisibility() == View.VISIBLE) {
            hide();
        } else {
            show();
        }
    }

    private void attach(View target) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        ViewParent parent = target.getParent();
        if (parent instanceof FrameLayout) {
            ((FrameLayout) parent).addView(this, lp);
        } else if (parent instanceof ViewGroup) {
            // 用 FrameLayout 替换 target 的位置，再把 target 和角标放进去（target 的id不变）
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(target);
            ViewGroup.LayoutParams targetLp = target.getLayoutParams();
            group.removeView(target);
            FrameLayout container = new FrameLayout(getContext());
            group.addView(container, index, targetLp);
            container.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            container.addView(this, lp);
        }
    }
}
