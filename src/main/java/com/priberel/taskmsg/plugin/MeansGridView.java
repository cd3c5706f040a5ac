package com.priberel.taskmsg.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/*
 * 放在ScrollView/ListView中的GridView: 不滚动,按全部内容展开高度
 */
public class MeansGridView extends GridView {

    public MeansGridView(Context context) {
        super(context);
    }

    public MeansGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
