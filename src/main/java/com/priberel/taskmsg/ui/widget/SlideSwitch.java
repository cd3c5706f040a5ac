package com.priberel.taskmsg.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滑动开关：点击或左右滑动切换，用户切换时回调 SlideListener.open/close（setState 只改变显示，不回调）
 */
public class SlideSwitch extends View {
    public interface SlideListener {
        void open(View v);

        void close(View v);
    }

    private static final int COLOR_ON = Color.parseColor("#4CD964");
    private static final int COLOR_OFF = Color.parseColor("#DDDDDD");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean isOpen;
    private SlideListener listener;
    // 滑块位置：0 关，1 开
    private float thumbPos;
    private float downX;
    private boolean dragged;

    public SlideSwitch(Context context) {
        this(context, null);
    }

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setSlideListener(SlideListener listener) {
        this.listener = listener;
    }

    public void setState(boolean isOpen) {
        this.isOpen = isOpen;
        thumbPos = isOpen ? 1 : 0;
        invalidate();
    }

    public boolean getState() {
        return isOpen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * d), widthMeasureSpec), resolveSize((int) (30 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        float r = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(blend(COLOR_OFF, COLOR_ON, thumbPos));
        canvas.drawRoundRect(rect, r, r, paint);

        float pad = Math.max(2, h / 15);
        float cx = r + (w - 2 * r) * thumbPos;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, r, r - pad, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragged = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (Math.abs(dx) > 5) {
                    dragged = true;
                }
                float track = Math.max(1, getWidth() - getHeight());
                thumbPos = Math.max(0, Math.min(1, (isOpen ? 1 : 0) + dx / track));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    changeState(thumbPos >= 0.5f);
                } else {
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                setState(isOpen);
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        changeState(!isOpen);
        return super.performClick();
    }

    private void changeState(boolean open) {
        boolean changed = open != isOpen;
        setState(open);
        if (changed && listener != null) {
            if (open) {
                listener.open(this);
            } else {
                listener.close(this);
            }
        }
    }

    private static int blend(int from, int to, float ratio) {
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * ratio);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * ratio);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * ratio);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * ratio);
        return Color.argb(a, r, g, b);
    }
}
