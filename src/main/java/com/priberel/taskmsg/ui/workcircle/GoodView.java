package com.priberel.taskmsg.ui.workcircle;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 点赞时在按钮上方飘起并淡出的文字（如"+1"）
 */
public class GoodView extends PopupWindow {
    private static final int DURATION = 800;
    private static final int DISTANCE_DP = 60;
    private final Context context;
    private final TextView textView;
    private final Handler handler = new Handler();

    public GoodView(Context context) {
        super(context);
        this.context = context;
        textView = new TextView(context);
        textView.setIncludeFontPadding(false);
        textView.getPaint().setFakeBoldText(true);
        setContentView(textView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(dp(DISTANCE_DP) + dp(30));
        setBackgroundDrawable(new ColorDrawable(0));
        setTouchable(false);
        setFocusable(false);
        setOutsideTouchable(false);
        setClippingEnabled(false);
        setTextInfo("+1", 0xffcc0000, 18);
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
    }

    /**
     * @param textSize 文字大小（sp）
     */
    public void setTextInfo(String text, int textColor, int textSize) {
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
    }

    /** 在anchor上方显示并播放上飘淡出动画 */
    public void show(View anchor) {
        if (isShowing()) {
            dismiss();
        }
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int w = Math.max(textView.getMeasuredWidth(), anchor.getWidth());
        setWidth(w);
        int xOff = (anchor.getWidth() - w) / 2;
        int yOff = -(getHeight() + anchor.getHeight());
        showAsDropDown(anchor, xOff, yOff);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(0, 0, 0, -dp(DISTANCE_DP)));
        set.addAnimation(new AlphaAnimation(1.0f, 0.0f));
        set.setDuration(DURATION);
        set.setFillAfter(true);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isShowing()) {
                            dismiss();
                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        textView.startAnimation(set);
    }
}
