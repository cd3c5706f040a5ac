package com.priberel.taskmsg.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 下拉刷新、上拉加载的布局：在布局中包含一个实现了 Pullable 的内容控件（如 PullableListView），
 * 头部、底部的状态提示由本控件创建。刷新/加载完成后调用 refreshFinish / loadmoreFinish（0 成功，1 失败）
 */
public class PullToRefreshLayout extends RelativeLayout {
    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int DONE = 5;

    // 手指滑动距离与界面移动距离的比
    private static final float RADIO = 2f;

    private int state = INIT;
    private OnRefreshListener listener;
    private TextView headView, footView;
    private View contentView;
    private Pullable pullable;
    // 下拉的距离（>=0），上拉的距离（<=0）
    private float pullDownY, pullUpY;
    private float refreshDist, loadmoreDist;
    private float lastY;
    private boolean pulling;
    private ValueAnimator animator;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getResources().getDisplayMetrics().density;
        refreshDist = loadmoreDist = 60 * d;
        headView = createStateView(context);
        footView = createStateView(context);
        updateText();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /**
     * 刷新完成
     *
     * @param refreshResult 0 成功，1 失败
     */
    public void refreshFinish(int refreshResult) {
        finish(refreshResult, true);
    }

    /**
     * 加载完成
     *
     * @param loadResult 0 成功，1 失败
     */
    public void loadmoreFinish(int loadResult) {
        finish(loadResult, false);
    }

    private void finish(int result, final boolean refresh) {
        state = DONE;
        if (refresh) {
            headView.setText(result == SUCCEED ? "刷新成功" : "刷新失败");
        } else {
            footView.setText(result == SUCCEED ? "加载成功" : "加载失败");
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                animateTo(0, new Runnable() {
                    @Override
                    public void run() {
                        changeState(INIT);
                    }
                });
            }
        }, 800);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        contentView = getChildCount() > 0 ? getChildAt(0) : null;
        pullable = findPullable(contentView);
        ViewGroup.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) refreshDist);
        addView(headView, 0, lp);
        addView(footView, new LayoutParams(LayoutParams.MATCH_PARENT, (int) loadmoreDist));
    }

    private static Pullable findPullable(View v) {
        if (v instanceof Pullable) {
            return (Pullable) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                Pullable p = findPullable(g.getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pullable == null || !isEnabled()) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = (ev.getY() - lastY) / RADIO;
                lastY = ev.getY();
                boolean moved = false;
                if (pullUpY == 0 && state != LOADING && state != DONE
                        && (pullDownY > 0 || (dy > 0 && pullable.canPullDown()))) {
                    pullDownY = Math.max(0, pullDownY + dy);
                    moved = true;
                    if (state != REFRESHING) {
                        changeState(pullDownY >= refreshDist ? RELEASE_TO_REFRESH : INIT);
                    }
                } else if (pullDownY == 0 && state != REFRESHING && state != DONE
                        && (pullUpY < 0 || (dy < 0 && pullable.canPullUp()))) {
                    pullUpY = Math.min(0, pullUpY + dy);
                    moved = true;
                    if (state != LOADING) {
                        changeState(-pullUpY >= loadmoreDist ? RELEASE_TO_LOAD : INIT);
                    }
                }
                if (moved) {
                    if (animator != null) {
                        animator.cancel();
                    }
                    layoutChildren();
                    if (!pulling) {
                        pulling = true;
                        // 开始拉动后，取消内容控件的点击/滚动
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (state == RELEASE_TO_REFRESH) {
                    changeState(REFRESHING);
                    if (listener != null) {
                        listener.onRefresh(this);
                    }
                } else if (state == RELEASE_TO_LOAD) {
                    changeState(LOADING);
                    if (listener != null) {
                        listener.onLoadMore(this);
                    }
                }
                if (pullDownY > 0 || pullUpY < 0) {
                    hide();
                }
                if (pulling) {
                    pulling = false;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    // 松手后：正在刷新/加载时停在头部/底部的高度，否则收回
    private void hide() {
        if (state == REFRESHING && pullDownY > 0) {
            animateTo(refreshDist, null);
        } else if (state == LOADING && pullUpY < 0) {
            animateTo(-loadmoreDist, null);
        } else if (state != DONE) {
            animateTo(0, null);
        }
    }

    // 将下拉（目标>=0）或上拉（目标<=0）的距离动画移动到 target
    private void animateTo(final float target, final Runnable end) {
        if (animator != null) {
            animator.cancel();
        }
        final boolean down = pullDownY > 0 || target > 0;
        float from = down ? pullDownY : pullUpY;
        animator = ValueAnimator.ofFloat(from, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (Float) animation.getAnimatedValue();
                if (down) {
                    pullDownY = v;
                } else {
                    pullUpY = v;
                }
                layoutChildren();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (end != null) {
                    end.run();
                }
            }
        });
        animator.start();
    }

    private void changeState(int to) {
        if (state != to) {
            state = to;
            updateText();
        }
    }

    private void updateText() {
        switch (state) {
            case INIT:
                headView.setText("下拉刷新");
                footView.setText("上拉加载更多");
                break;
            case RELEASE_TO_REFRESH:
                headView.setText("释放立即刷新");
                break;
            case REFRESHING:
                headView.setText("正在刷新...");
                break;
            case RELEASE_TO_LOAD:
                footView.setText("释放立即加载");
                break;
            case LOADING:
                footView.setText("正在加载...");
                break;
        }
    }

    private static TextView createStateView(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        return tv;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    private void layoutChildren() {
        if (contentView == null) {
            return;
        }
        int offset = (int) (pullDownY + pullUpY);
        int w = getMeasuredWidth();
        int ch = contentView.getMeasuredHeight();
        headView.layout(0, offset - headView.getMeasuredHeight(), w, offset);
        contentView.layout(0, offset, contentView.getMeasuredWidth(), offset + ch);
        footView.layout(0, offset + ch, w, offset + ch + footView.getMeasuredHeight());
        invalidate();
    }
}
