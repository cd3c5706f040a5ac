package com.priberel.taskmsg.ui.mail;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

/**
 * 收件人输入框中一个邮箱地址的"标签"图形：圆角底色 + 地址文字
 */
public class MailEditTextDrawable extends Drawable {
    private final String text;
    private final Paint textPaint;
    private final Paint bgPaint;
    private final int padding;
    private final Paint.FontMetrics fm;
    private boolean selected;

    public MailEditTextDrawable(String text, TextPaint basePaint, int textColor, int bgColor) {
        this.text = text;
        textPaint = new Paint(basePaint);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(bgColor);
        fm = textPaint.getFontMetrics();
        padding = (int) (textPaint.getTextSize() / 3);
        setBounds(0, 0, (int) textPaint.measureText(text) + padding * 2, (int) (fm.descent - fm.ascent) + padding);
    }

    public String getText() {
        return text;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        bgPaint.setAlpha(selected ? 255 : 160);
        invalidateSelf();
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void draw(Canvas canvas) {
        RectF r = new RectF(getBounds());
        r.inset(1, 1);
        float radius = r.height() / 2;
        canvas.drawRoundRect(r, radius, radius, bgPaint);
        canvas.drawText(text, r.left + padding - 1, r.top + padding / 2f - fm.ascent - 1, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        textPaint.setColorFilter(colorFilter);
        bgPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
