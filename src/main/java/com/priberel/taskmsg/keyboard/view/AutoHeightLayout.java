package com.priberel.taskmsg.keyboard.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.priberel.taskmsg.keyboard.utils.Utils;

/**
 * 底部功能面板（表情/应用）与软键盘等高切换的布局：监听软键盘弹出、收起和高度变化，
 * 面板显示时高度取最近一次软键盘高度。状态：100 都不显示，102 仅功能面板，103 软键盘
 */
public class AutoHeightLayout extends RelativeLayout {

    public static final int KEYBOARD_STATE_NONE = 100;
    public static final int KEYBOARD_STATE_FUNC = 102;
    public static final int KEYBOARD_STATE_BOTH = 103;

    protected Context mContext;
    protected int mKeyboardState = KEYBOARD_STATE_NONE;
    protected View mAutoHeightLayoutView;
    protected int mAutoViewHeight;
    private int softHeight = 0;

    public AutoHeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mAutoViewHeight = Utils.getDefKeyboardHeight(context);
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkSoftKeyboard();
            }
        });
    }

    private void checkSoftKeyboard() {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        int screenHeight = getRootView().getHeight();
        if (screenHeight <= 0) return;
        int height = screenHeight - r.bottom;
        if (height < screenHeight / 5) height = 0;// 导航栏等，不是软键盘
        if (height == softHeight) return;
        int old = softHeight;
        softHeight = height;
        if (old == 0) {
            OnSoftPop(height);
        } else if (height == 0) {
            OnSoftClose(old);
        } else {
            OnSoftChanegHeight(height);
        }
    }

    public void setAutoHeightLayoutView(View view) {
        mAutoHeightLayoutView = view;
    }

    protected void setAutoViewHeight(final int height) {
        if (height > 0 && height != mAutoViewHeight) {
            mAutoViewHeight = height;
            Utils.setDefKeyboardHeight(mContext, height);
        }
        if (mAutoHeightLayoutView != null) {
            ViewGroup.LayoutParams lp = mAutoHeightLayoutView.getLayoutParams();
            if (lp != null && lp.height != mAutoViewHeight) {
                lp.height = mAutoViewHeight;
                mAutoHeightLayoutView.setLayoutParams(lp);
            }
        }
    }

    /** 显示功能面板；"showSoft" 表示面板代替软键盘显示，null 表示软键盘将要弹出（面板先占位） */
    public void showView(String type) {
        if (mAutoHeightLayoutView != null) {
            mAutoHeightLayoutView.setVisibility(VISIBLE);
            setAutoViewHeight(mAutoViewHeight);
        }
        if ("showSoft".equals(type)) {
            mKeyboardState = KEYBOARD_STATE_FUNC;
        } else {
            mKeyboardState = mKeyboardState == KEYBOARD_STATE_NONE ? KEYBOARD_STATE_FUNC : KEYBOARD_STATE_BOTH;
        }
    }

    public void hideAutoView() {
        post(new Runnable() {
            @Override
            public void run() {
                Utils.closeSoftKeyboard(mContext);
                if (mAutoHeightLayoutView != null) mAutoHeightLayoutView.setVisibility(GONE);
            }
        });
        mKeyboardState = KEYBOARD_STATE_NONE;
    }

    /** 软键盘弹出：记住高度，收起功能面板（不与软键盘同时占位） */
    public void OnSoftPop(final int height) {
        mKeyboardState = KEYBOARD_STATE_BOTH;
        post(new Runnable() {
            @Override
            public void run() {
                setAutoViewHeight(height);
                if (mAutoHeightLayoutView != null) mAutoHeightLayoutView.setVisibility(GONE);
            }
        });
    }

    public void OnSoftClose(int height) {
        boolean funcShown = mAutoHeightLayoutView != null && mAutoHeightLayoutView.getVisibility() == VISIBLE;
        mKeyboardState = funcShown ? KEYBOARD_STATE_FUNC : KEYBOARD_STATE_NONE;
    }

    public void OnSoftChanegHeight(final int height) {
        post(new Runnable() {
            @Override
            public void run() {
                setAutoViewHeight(height);
            }
        });
    }
}
