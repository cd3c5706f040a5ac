package com.priberel.taskmsg.keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.keyboard.utils.Utils;

/**
 * 表情页指示点
 */
public class EmoticonsIndicatorView extends LinearLayout {

    public EmoticonsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void init(int count) {
        setIndicatorCount(count);
        playTo(0);
    }

    public void setIndicatorCount(int count) {
        removeAllViews();
        int size = Utils.dip2px(getContext(), 6), margin = Utils.dip2px(getContext(), 4);
        for (int i = 0; i < count; i++) {
            ImageView point = new ImageView(getContext());
            LayoutParams lp = new LayoutParams(size, size);
            lp.leftMargin = lp.rightMargin = margin;
            point.setImageResource(R.drawable.indicator_point_nomal);
            addView(point, lp);
        }
        // 只有一页时不显示
        setVisibility(count > 1 ? VISIBLE : INVISIBLE);
    }

    public void playTo(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == position ? R.drawable.indicator_point_select : R.drawable.indicator_point_nomal);
        }
    }

    public void playBy(int oldPosition, int newPosition) {
        if (oldPosition >= 0 && oldPosition < getChildCount())
            ((ImageView) getChildAt(oldPosition)).setImageResource(R.drawable.indicator_point_nomal);
        if (newPosition >= 0 && newPosition < getChildCount())
            ((ImageView) getChildAt(newPosition)).setImageResource(R.drawable.indicator_point_select);
    }
}
