package com.priberel.taskmsg.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 下拉刷新、上拉加载更多的布局：包含一个内容控件（如 ListView），头部/底部视图由 setHeaderView / setFooterView 设置。
 * 内容到顶后下拉超过头部高度松手回调 OnPullRefreshListener.onRefresh，刷新完调用 setRefreshing(false)；
 * 内容到底后上拉超过底部高度松手回调 OnPushLoadMoreListener.onLoadMore，加载完调用 setLoadMore(false)。
 */
public class SuperSwipeRefreshLayout extends ViewGroup {
    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    public interface OnPushLoadMoreListener {
        void onLoadMore();

        void onPushDistance(int distance);

        void onPushEnable(boolean enable);
    }

    private static final float DRAG_RATE = 0.5f;
    private static final int MODE_NONE = 0, MODE_PULL = 1, MODE_PUSH = 2;

    private final int touchSlop;
    private final int defaultTrigger;
    private View target, headerView, footerView;
    private OnPullRefreshListener pullListener;
    private OnPushLoadMoreListener pushListener;
    private float pullOffset, pushOffset;
    private boolean refreshing, loadMore;
    private boolean pullEnable, pushEnable;
    private int mode = MODE_NONE;
    private float initialY;
    private ValueAnimator pullAnimator, pushAnimator;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        defaultTrigger = (int) (50 * getResources().getDisplayMetrics().density);
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.pullListener = listener;
    }

    public void setOnPushLoadMoreListener(OnPushLoadMoreListener listener) {
        this.pushListener = listener;
    }

    public void setHeaderView(View view) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = view;
        if (view != null) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setFooterView(View view) {
        if (footerView != null) {
            removeView(footerView);
        }
        footerView = view;
        if (view != null) {
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * 设置刷新状态：true 显示头部（不回调 onRefresh），false 收回头部
     */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) {
            return;
        }
        this.refreshing = refreshing;
        animateOffset(true, refreshing ? headerTrigger() : 0);
    }

    public boolean isLoadMore() {
        return loadMore;
    }

    /**
     * 设置加载更多状态：true 显示底部（不回调 onLoadMore），false 收回底部
     */
    public void setLoadMore(boolean loadMore) {
        if (this.loadMore == loadMore) {
            return;
        }
        this.loadMore = loadMore;
        animateOffset(false, loadMore ? footerTrigger() : 0);
    }

    private int headerTrigger() {
        return headerView != null && headerView.getMeasuredHeight() > 0 ? headerView.getMeasuredHeight() : defaultTrigger;
    }

    private int footerTrigger() {
        return footerView != null && footerView.getMeasuredHeight() > 0 ? footerView.getMeasuredHeight() : defaultTrigger;
    }

    private void ensureTarget() {
        if (target == null || target.getParent() != this) {
            target = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != headerView && child != footerView) {
                    target = child;
                    break;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(w, h);
        ensureTarget();
        if (target != null) {
            target.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, w - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, h - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
        }
        int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        if (headerView != null) {
            headerView.measure(wSpec, hSpec);
        }
        if (footerView != null) {
            footerView.measure(wSpec, hSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        int pull = (int) pullOffset, push = (int) pushOffset;
        ensureTarget();
        if (target != null) {
            int top = getPaddingTop() + pull - push;
            target.layout(getPaddingLeft(), top, getPaddingLeft() + target.getMeasuredWidth(),
                    top + target.getMeasuredHeight());
        }
        if (headerView != null) {
            headerView.layout(0, pull - headerView.getMeasuredHeight(), w, pull);
        }
        if (footerView != null) {
            footerView.layout(0, h - push, w, h - push + footerView.getMeasuredHeight());
        }
        invalidate();
    }

    private boolean canChildScrollUp() {
        return target != null && target.canScrollVertically(-1);
    }

    private boolean canChildScrollDown() {
        return target != null && target.canScrollVertically(1);
    }

    private boolean busy() {
        return !isEnabled() || refreshing || loadMore || target == null;
    }

    // 根据手指移动的方向决定是下拉还是上拉
    private void checkMode(float y) {
        float dy = y - initialY;
        if (dy > touchSlop && pullListener != null && !canChildScrollUp()) {
            mode = MODE_PULL;
            initialY += touchSlop;
        } else if (dy < -touchSlop && pushListener != null && !canChildScrollDown()) {
            mode = MODE_PUSH;
            initialY -= touchSlop;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ensureTarget();
        if (busy()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                mode = MODE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_NONE) {
                    checkMode(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                break;
        }
        return mode != MODE_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        ensureTarget();
        if (busy()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = ev.getY();
                mode = MODE_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_NONE) {
                    checkMode(ev.getY());
                }
                if (mode == MODE_PULL) {
                    cancel(pullAnimator);
                    setPullOffset(Math.max(0, (ev.getY() - initialY) * DRAG_RATE));
                } else if (mode == MODE_PUSH) {
                    cancel(pushAnimator);
                    setPushOffset(Math.max(0, (initialY - ev.getY()) * DRAG_RATE));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int m = mode;
                mode = MODE_NONE;
                if (m == MODE_PULL) {
                    if (pullOffset >= headerTrigger()) {
                        refreshing = true;
                        animateOffset(true, headerTrigger());
                        pullListener.onRefresh();
                    } else {
                        animateOffset(true, 0);
                    }
                } else if (m == MODE_PUSH) {
                    if (pushOffset >= footerTrigger()) {
                        loadMore = true;
                        animateOffset(false, footerTrigger());
                        pushListener.onLoadMore();
                    } else {
                        animateOffset(false, 0);
                    }
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void setPullOffset(float offset) {
        pullOffset = offset;
        layoutChildren();
        if (pullListener != null) {
            pullListener.onPullDistance((int) offset);
            boolean enable = offset >= headerTrigger();
            if (enable != pullEnable) {
                pullEnable = enable;
                pullListener.onPullEnable(enable);
            }
        }
    }

    private void setPushOffset(float offset) {
        pushOffset = offset;
        layoutChildren();
        if (pushListener != null) {
            pushListener.onPushDistance((int) offset);
            boolean enable = offset >= footerTrigger();
            if (enable != pushEnable) {
                pushEnable = enable;
                pushListener.onPushEnable(enable);
            }
        }
    }

    private void animateOffset(final boolean pull, float to) {
        cancel(pull ? pullAnimator : pushAnimator);
        ValueAnimator animator = ValueAnimator.ofFloat(pull ? pullOffset : pushOffset, to);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                if (pull) {
                    setPullOffset(v);
                } else {
                    setPushOffset(v);
                }
            }
        });
        if (pull) {
            pullAnimator = animator;
        } else {
            pushAnimator = animator;
        }
        animator.start();
    }

    private static void cancel(ValueAnimator animator) {
        if (animator != null) {
            animator.cancel();
        }
    }
}
