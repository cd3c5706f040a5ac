package com.priberel.taskmsg.ui.workcircle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.BaseTabFragment;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 工作圈（主界面的标签页）
 */
public class WorkcircleTabFragment extends BaseTabFragment {
    private Handler handler;
    private ListView lv_workcircle;
    private TextView tv_push;
    private SuperSwipeRefreshLayout swipe_refresh;
    private WorkcircleAdapter adapter;
    private final List<WorkcircleElement> elements = new ArrayList<WorkcircleElement>();
    private WorkcircleElement commentElement;
    private int pageSize = 20;
    private int toPage = 0;
    private int pageCount = 0;
    private int loadSeq = 0;
    private boolean loading = false;

    public WorkcircleTabFragment() {
        this.title = "工作圈";
    }

    public static WorkcircleTabFragment newInstance(Context context) {
        WorkcircleTabFragment fragment = new WorkcircleTabFragment();
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.workcircle_fragment, null);
        context = view.getContext();
        handler = new Handler();
        lv_workcircle = (ListView) view.findViewById(R.id.lv_workcircle);
        tv_push = (TextView) view.findViewById(R.id.tv_push);
        swipe_refresh = (SuperSwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        adapter = new WorkcircleAdapter(context, this);
        adapter.setData(elements);
        lv_workcircle.setAdapter(adapter);
        tv_push.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(context, WorkcirclePush.class), 1001);
            }
        });
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                reloadData();
                swipe_refresh.setRefreshing(false);
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
            }
        });
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (pageCount > toPage) {
                    loadData(false);
                }
                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushDistance(int distance) {
            }

            @Override
            public void onPushEnable(boolean enable) {
            }
        });
        lv_workcircle.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstView = view.getChildAt(0);
                boolean top = firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0);
                swipe_refresh.setEnabled(top || pageCount > toPage);
            }
        });
        reloadData();
        return view;
    }

    /** 记下正在评论的动态，评论返回后追加到该条 */
    public void setCommentWorkcircle(WorkcircleElement element, int position) {
        commentElement = element;
    }

    public void reloadData() {
        toPage = 0;
        loadData(true);
        int count = WorkcirclePush.queryPushMsgs(context, true).size();
        tv_push.setText(count + "条新消息");
        tv_push.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private void loadData(final boolean clear) {
        if (!clear && loading) {
            return;
        }
        loading = true;
        final int seq = ++loadSeq;
        final int page = toPage + 1;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(getApp(context), true);
                    reqMap.put("pageSize", pageSize);
                    reqMap.put("toPage", page);
                    reqMap.put("favorite", 0);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "workcircle/getList", reqMap, getApp(context));
                    if (!resMap.get("code").toString().equals("0")) {
                        endLoad(seq);
                        showFail();
                        return;
                    }
                    HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
                    final int count = Integer.parseInt(dataPage.get("pageCount").toString());
                    String rowsStr = Utility.CreateGson().toJson(dataPage.get("rows"));
                    final ArrayList<WorkcircleElement> dataList = Utility.CreateGson().fromJson(rowsStr,
                            new TypeToken<ArrayList<WorkcircleElement>>() {
                            }.getType());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (seq != loadSeq) {
                                return;
                            }
                            loading = false;
                            toPage = page;
                            pageCount = count;
                            if (clear) {
                                elements.clear();
                            }
                            elements.addAll(dataList);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    Utility.DebugError(e);
                    endLoad(seq);
                    showFail();
                }
            }
        }).start();
    }

    private void endLoad(final int seq) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (seq == loadSeq) {
                    loading = false;
                }
            }
        });
    }

    private void showFail() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "加载数据失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            reloadData();
        } else if (requestCode == 1006 && resultCode == Activity.RESULT_OK && data != null && commentElement != null) {
            WorkcircleDiscuss discuss = (WorkcircleDiscuss) data.getSerializableExtra("data");
            if (discuss != null) {
                commentElement.getDiscusses().add(discuss);
                adapter.notifyDataSetChanged();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1002) {
            reloadData();
        }
    }

    @Override
    public void onSelect() {
        if (!(context instanceof BaseActivity)) {
            return;
        }
        List<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("img", R.drawable.icon_add);
        map.put("text", "发表文字");
        map.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WorkcircleSend.class);
                intent.putExtra("mode", "text");
                getActivity().startActivityForResult(intent, 1002);
            }
        });
        menus.add(map);
        map = new HashMap<String, Object>();
        map.put("img", R.drawable.heart);
        map.put("text", "我的收藏");
        map.put("onClick", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivityForResult(new Intent(context, WorkcircleCollection.class), 1001);
            }
        });
        menus.add(map);
        ((BaseActivity) context).createMoreMenu(menus);
        ((BaseActivity) context).changeTitle(title);
    }

    @Override
    public void onBackKey() {
        getActivity().finish();
    }
}
