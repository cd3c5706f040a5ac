package com.priberel.taskmsg.keyboard.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.priberel.taskmsg.keyboard.bean.EmoticonBean;
import com.priberel.taskmsg.keyboard.bean.EmoticonSetBean;
import com.priberel.taskmsg.keyboard.utils.EmoticonsKeyboardBuilder;
import com.priberel.taskmsg.keyboard.utils.Utils;
import com.priberel.taskmsg.keyboard.view.I.IEmoticonsKeyboard;
import com.priberel.taskmsg.keyboard.view.I.IView;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情分页：各组表情依次排成若干页（每页一个 GridView），翻页时同步指示点和工具栏
 */
public class EmoticonsPageView extends ViewPager implements IEmoticonsKeyboard, IView {

    public interface OnEmoticonsPageViewListener {
        void emoticonsPageViewInitFinish(int count);

        void emoticonsPageViewCountChanged(int count);

        void playTo(int position);

        void playBy(int oldPosition, int newPosition);
    }

    private List<EmoticonSetBean> sets = new ArrayList<EmoticonSetBean>();
    private List<View> pages = new ArrayList<View>();
    private List<IView> iViewListeners = new ArrayList<IView>();
    private IView mIViewListener;
    private OnEmoticonsPageViewListener mIndicatorListener;
    private int oldPosition = 0;

    public EmoticonsPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int oldSet = getSetIndex(oldPosition), newSet = getSetIndex(position);
                if (mIndicatorListener != null) {
                    if (oldSet == newSet) {
                        mIndicatorListener.playBy(oldPosition - getSetStart(oldSet), position - getSetStart(newSet));
                    } else {
                        mIndicatorListener.emoticonsPageViewCountChanged(sets.get(newSet).getPageCount());
                        mIndicatorListener.playTo(position - getSetStart(newSet));
                    }
                }
                if (oldSet != newSet) onPageChangeTo(newSet);
                oldPosition = position;
            }
        });
    }

    @Override
    public void setBuilder(EmoticonsKeyboardBuilder builder) {
        sets = builder.builder.getEmoticonSetBeanList();
        pages.clear();
        for (EmoticonSetBean set : sets) {
            List<EmoticonBean> list = set.getEmoticonList();
            int size = set.getPageSize();
            for (int p = 0; p < set.getPageCount(); p++) {
                List<EmoticonBean> pageBeans = new ArrayList<EmoticonBean>(list.subList(p * size, Math.min(list.size(), (p + 1) * size)));
                if (set.isShowDelBtn()) {
                    while (pageBeans.size() < size) pageBeans.add(null);// 删除键固定在最后一格
                    pageBeans.add(new EmoticonBean(EmoticonBean.FACE_TYPE_DEL, null, null));
                }
                pages.add(createPage(set, pageBeans));
            }
        }
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        oldPosition = 0;
        if (mIndicatorListener != null && sets.size() > 0) {
            mIndicatorListener.emoticonsPageViewInitFinish(sets.get(0).getPageCount());
        }
    }

    private View createPage(EmoticonSetBean set, final List<EmoticonBean> beans) {
        GridView grid = new GridView(getContext());
        grid.setNumColumns(set.getRow());
        grid.setGravity(Gravity.CENTER);
        grid.setSelector(android.R.color.transparent);
        int padding = Utils.dip2px(getContext(), 8);
        grid.setPadding(padding, padding, padding, padding);
        final int lines = set.getLine();
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return beans.size();
            }

            @Override
            public Object getItem(int position) {
                return beans.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView iv = convertView == null ? new ImageView(parent.getContext()) : (ImageView) convertView;
                int height = parent.getHeight() > 0 ? (parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom()) / lines
                        : Utils.dip2px(parent.getContext(), 40);
                iv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                EmoticonBean bean = beans.get(position);
                if (bean == null) {
                    iv.setImageDrawable(null);
                } else if (bean.getEventType() == EmoticonBean.FACE_TYPE_DEL) {
                    iv.setImageResource(android.R.drawable.ic_input_delete);
                } else {
                    iv.setImageResource(Utils.getDrawableId(parent.getContext(), bean.getIconUri()));
                    onItemDisplay(bean);
                }
                return iv;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (beans.get(position) != null) EmoticonsPageView.this.onItemClick(beans.get(position));
            }
        });
        return grid;
    }

    private int getSetStart(int setIndex) {
        int start = 0;
        for (int i = 0; i < setIndex; i++) start += sets.get(i).getPageCount();
        return start;
    }

    private int getSetIndex(int page) {
        int start = 0;
        for (int i = 0; i < sets.size(); i++) {
            start += sets.get(i).getPageCount();
            if (page < start) return i;
        }
        return Math.max(0, sets.size() - 1);
    }

    /** 跳到第 position 组表情的第一页 */
    public void setPageSelect(int position) {
        if (position >= 0 && position < sets.size()) setCurrentItem(getSetStart(position), false);
    }

    public void setIViewListener(IView listener) {
        mIViewListener = listener;
    }

    public void addIViewListener(IView listener) {
        iViewListeners.add(listener);
    }

    public void setOnIndicatorListener(OnEmoticonsPageViewListener listener) {
        mIndicatorListener = listener;
    }

    @Override
    public void onItemClick(EmoticonBean bean) {
        if (mIViewListener != null) mIViewListener.onItemClick(bean);
        for (IView l : iViewListeners) l.onItemClick(bean);
    }

    @Override
    public void onItemDisplay(EmoticonBean bean) {
        if (mIViewListener != null) mIViewListener.onItemDisplay(bean);
        for (IView l : iViewListeners) l.onItemDisplay(bean);
    }

    @Override
    public void onPageChangeTo(int position) {
        if (mIViewListener != null) mIViewListener.onPageChangeTo(position);
        for (IView l : iViewListeners) l.onPageChangeTo(position);
    }
}
