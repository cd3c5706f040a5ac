package com.priberel.taskmsg.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 环形进度条：底环 + 按 progress/maxProgress 绘制的前景弧，中间显示文字
 */
public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int maxProgress = 100;
    private int progress = 0;
    private int backLineColor = Color.parseColor("#E5E5E5");
    private int frontLineColor = Color.parseColor("#6391E7");
    private int textColor = Color.parseColor("#333333");
    private float lineWidth;
    private String text = "";

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        lineWidth = 4 * getResources().getDisplayMetrics().density;
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setFrontLineColor(int color) {
        this.frontLineColor = color;
        textColor = color;
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    public String getText() {
        return text;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int def = (int) (60 * getResources().getDisplayMetrics().density);
        int w = resolveSize(def, widthMeasureSpec);
        int h = resolveSize(def, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float r = size / 2 - lineWidth / 2;
        oval.set(cx - r, cy - r, cx + r, cy + r);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(backLineColor);
        canvas.drawArc(oval, 0, 360, false, paint);

        if (maxProgress > 0 && progress > 0) {
            float sweep = 360f * Math.min(progress, maxProgress) / maxProgress;
            paint.setColor(frontLineColor);
            canvas.drawArc(oval, -90, sweep, false, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size / 3);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2, paint);
    }
}
