package com.priberel.taskmsg.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的ListView（放在 PullToRefreshLayout 中）
 * 到达顶部时可下拉；到达底部且还有下一页（toPage < pageCount）时可上拉
 */
public class PullableListView extends ListView implements Pullable {
    // 总页数
    private int pageCount;
    // 已加载的页数
    private int toPage;

    public PullableListView(Context context) {
        super(context);
    }

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void settoPage(int toPage) {
        this.toPage = toPage;
    }

    @Override
    public boolean canPullDown() {
        if (getCount() == 0) {
            return true;
        }
        View first = getChildAt(0);
        return getFirstVisiblePosition() == 0 && first != null && first.getTop() >= getPaddingTop();
    }

    @Override
    public boolean canPullUp() {
        if (toPage >= pageCount) {
            return false;
        }
        if (getCount() == 0) {
            return true;
        }
        View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
        return getLastVisiblePosition() == getCount() - 1 && last != null
                && last.getBottom() <= getHeight() - getPaddingBottom();
    }
}
