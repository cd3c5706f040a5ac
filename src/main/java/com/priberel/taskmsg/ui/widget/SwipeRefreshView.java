package com.priberel.taskmsg.ui.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新 + 上拉加载更多的 SwipeRefreshLayout（内容为 ListView）
 * 列表到底、手指上滑、已加载的条数不少于一页（setItemCount）时回调 OnLoadMoreListener，加载完后调用 setLoading(false)
 */
public class SwipeRefreshView extends SwipeRefreshLayout {
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final int touchSlop;
    private final TextView footerView;
    private ListView listView;
    private OnLoadMoreListener listener;
    private boolean isLoading;
    // 每页条数
    private int itemCount = 20;
    private float downY, lastY;

    public SwipeRefreshView(Context context) {
        this(context, null);
    }

    public SwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        footerView = new TextView(context);
        footerView.setText("正在加载...");
        footerView.setGravity(Gravity.CENTER);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        footerView.setPadding(0, pad, 0, pad);
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        if (listView == null || loading == isLoading) {
            isLoading = loading;
            return;
        }
        isLoading = loading;
        if (loading) {
            listView.addFooterView(footerView, null, false);
        } else {
            listView.removeFooterView(footerView);
            downY = 0;
            lastY = 0;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (listView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ListView) {
                    listView = (ListView) getChildAt(i);
                    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                             int totalItemCount) {
                            if (canLoadMore()) {
                                loadMore();
                            }
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                lastY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                lastY = ev.getY();
                if (canLoadMore()) {
                    loadMore();
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean canLoadMore() {
        if (listView == null || listener == null || isLoading || isRefreshing()) {
            return false;
        }
        // 手指上滑
        if (downY - lastY < touchSlop) {
            return false;
        }
        int count = listView.getCount() - listView.getHeaderViewsCount() - listView.getFooterViewsCount();
        if (count < itemCount) {
            return false;
        }
        // 最后一条可见
        View last = listView.getChildAt(listView.getChildCount() - 1);
        return listView.getLastVisiblePosition() == listView.getCount() - 1 && last != null
                && last.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }

    private void loadMore() {
        setLoading(true);
        listener.onLoadMore();
    }
}
