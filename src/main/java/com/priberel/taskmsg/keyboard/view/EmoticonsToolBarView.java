package com.priberel.taskmsg.keyboard.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.priberel.taskmsg.keyboard.bean.EmoticonSetBean;
import com.priberel.taskmsg.keyboard.utils.EmoticonsKeyboardBuilder;
import com.priberel.taskmsg.keyboard.utils.Utils;
import com.priberel.taskmsg.keyboard.view.I.IEmoticonsKeyboard;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情面板底部工具栏：每组表情一个图标按钮，两侧可加固定按钮（如删除键）
 */
public class EmoticonsToolBarView extends RelativeLayout implements IEmoticonsKeyboard {

    public interface OnToolBarItemClickListener {
        void onToolBarItemClick(int position);
    }

    private LinearLayout ly_left, ly_tool, ly_right;
    private List<ImageView> toolBtns = new ArrayList<ImageView>();
    private List<OnToolBarItemClickListener> listeners = new ArrayList<OnToolBarItemClickListener>();
    private OnToolBarItemClickListener mItemClickListener;
    private int btnWidth;

    public EmoticonsToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        btnWidth = Utils.dip2px(context, 60);
        ly_left = new LinearLayout(context);
        ly_left.setId(View.generateViewId());
        ly_right = new LinearLayout(context);
        ly_right.setId(View.generateViewId());
        LayoutParams lpLeft = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lpLeft.addRule(ALIGN_PARENT_LEFT);
        addView(ly_left, lpLeft);
        LayoutParams lpRight = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lpRight.addRule(ALIGN_PARENT_RIGHT);
        addView(ly_right, lpRight);
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.setHorizontalScrollBarEnabled(false);
        ly_tool = new LinearLayout(context);
        ly_tool.setOrientation(LinearLayout.HORIZONTAL);
        scroll.addView(ly_tool, new HorizontalScrollView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        LayoutParams lpScroll = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lpScroll.addRule(RIGHT_OF, ly_left.getId());
        lpScroll.addRule(LEFT_OF, ly_right.getId());
        addView(scroll, lpScroll);
    }

    @Override
    public void setBuilder(EmoticonsKeyboardBuilder builder) {
        ly_tool.removeAllViews();
        toolBtns.clear();
        for (EmoticonSetBean set : builder.builder.getEmoticonSetBeanList()) {
            addData(Utils.getDrawableId(getContext(), set.getIconUri()));
        }
        setToolBtnSelect(0);
    }

    /** 添加一个工具按钮（图标资源），点击时回调其序号 */
    public void addData(int iconRes) {
        final int position = toolBtns.size();
        ImageView btn = new ImageView(getContext());
        btn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = Utils.dip2px(getContext(), 8);
        btn.setPadding(padding, padding, padding, padding);
        if (iconRes > 0) btn.setImageResource(iconRes);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setToolBtnSelect(position);
                if (mItemClickListener != null) mItemClickListener.onToolBarItemClick(position);
                for (OnToolBarItemClickListener l : listeners) l.onToolBarItemClick(position);
            }
        });
        toolBtns.add(btn);
        ly_tool.addView(btn, new LinearLayout.LayoutParams(btnWidth, LayoutParams.MATCH_PARENT));
    }

    public void addFixedView(View view, boolean isRight) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(btnWidth, LayoutParams.MATCH_PARENT);
        (isRight ? ly_right : ly_left).addView(view, lp);
    }

    public void setToolBtnSelect(int select) {
        for (int i = 0; i < toolBtns.size(); i++) {
            toolBtns.get(i).setBackgroundColor(i == select ? Color.parseColor("#e0e0e0") : Color.TRANSPARENT);
        }
    }

    public void setOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public void addOnToolBarItemClickListener(OnToolBarItemClickListener listener) {
        listeners.add(listener);
    }
}
