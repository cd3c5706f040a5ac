/*
 * Shows a paged list of favourite work-circle elements, with pull-to-refresh and push-to-load-more
 * on a SuperSwipeRefreshLayout. loadData fetches one page on a worker thread, using toPage as the
 * count of pages already loaded. On success it advances toPage and stores rowsCount and pageCount
 * from the response. A refresh resets toPage to 0 and replaces the list; load-more appends and
 * runs only while pageCount exceeds toPage. List changes and the loading dialog's dismissal are
 * posted to the main thread through handler.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkcircleCollection extends BaseActivity {

    private Handler handler;
    private ListView lv_workcircle;
    private WorlcircleCollectionAdapter adapter;
    private TextView headerTextView;
    private ImageView headerImageView;
    private ProgressBar headerProgressBar;
    private TextView footerTextView;
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;
    private List<WorkcircleElement> elements;
    private SuperSwipeRefreshLayout swipe_refresh;
    /**
     * Never assigned in this class, so each request puts a null userId.
     */
    private Integer userId=null;
    private int pageSize=20;
    /**
     * Pages loaded so far. The request asks for toPage+1; for example, 0 requests page 1, and only
     * a successful response increments it.
     */
    private int toPage=0;
    /**
     * Sent as the favorite filter on every request and fixed at 1 here.
     */
    private int favorite=1;
    private int rowsCount=0;
    /**
     * Total pages reported by the last successful response. It is 0 before the first one, which
     * keeps load-more from requesting anything.
     */
    private int pageCount=0;
    private String[] pics=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workcircle_collection);

        handler = new Handler();

        String title="我的收藏";
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        titleView.setText(title);

        lv_workcircle=(ListView)findViewById(R.id.lv_workcircle);
        swipe_refresh=(SuperSwipeRefreshLayout)findViewById(R.id.swipe_refresh);

        adapter = new WorlcircleCollectionAdapter(this);
        elements = new ArrayList<>();
        adapter.setData(elements);
        lv_workcircle.setAdapter(adapter);

        swipe_refresh.setHeaderView(createHeaderView());
        swipe_refresh.setFooterView(createFooterView());
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {

                headerTextView.setText("正在刷新");
                headerImageView.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);;
                // Resets paging so loadData(true) asks for page 1 and replaces the list.
                toPage=0;
                loadData(true);

                // The swipe indicator stops at once because loadData runs in the background and
                // shows its own loading dialog.
                swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {

            }

            @Override
            public void onPullEnable(boolean enable) {
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                // The header arrow flips to 180 degrees when releasing would refresh; the footer
                // arrow uses the opposite angles.
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
                footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);

                // 加载更多数据
                if (pageCount > toPage) {
                    loadData(false);
                }

                swipe_refresh.setLoadMore(false);
            }

            @Override
            public void onPushEnable(boolean enable) {
                footerTextView.setText(enable ? "松开加载" : "上拉加载");
                footerImageView.setVisibility(View.VISIBLE);
                footerImageView.setRotation(enable ? 0 : 180);
            }

            @Override
            public void onPushDistance(int distance) {

            }
        });

        lv_workcircle.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps the swipe layout enabled while the list sits at its top, so pulling
                // refreshes, or while more pages remain, so pushing loads more; otherwise it is
                // disabled.
                View firstView = absListView.getChildAt(firstVisibleItem);
                if(firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else if (pageCount>toPage){
                    swipe_refresh.setEnabled(true);
                } else{
                    swipe_refresh.setEnabled(false);
                }
            }
        });

        toPage=0;
        loadData(true);
    }

    public void onToolButtonClick(View v) {
        if (v.getId() == R.id.btn_back) {
            onFinsh();
        }
    }

    /**
     * Returns RESULT_OK with an empty intent before finishing, so the caller always gets a
     * positive result from the back button.
     */
    private void onFinsh() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Inflates the footer and keeps its parts in fields that the load-more listeners update;
     * onCreate sets it on swipe_refresh before those listeners are added.
     */
    private View createFooterView() {
        View footerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) footerView.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) footerView.findViewById(R.id.footer_text_view);

        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return footerView;
    }

    /**
     * Inflates the header and stores its text, arrow and progress bar for the pull listener,
     * showing the arrow and hiding the progress bar at first.
     */
    private View createHeaderView() {
        View headerView = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) headerView.findViewById(R.id.pb_view);
        headerTextView = (TextView) headerView.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) headerView.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * refresh decides whether the page replaces or extends the list. Paging fields are read on the
     * worker thread when the request is built. A code of 0 counts as success; dataPage supplies
     * rowsCount, pageCount and the rows array, which is re-serialised to JSON and parsed into
     * WorkcircleElement entries. Any other code or an exception sets fail.
     */
    public void loadData(boolean refresh) {

        final boolean clear=refresh;
        final android.app.ProgressDialog  pd = UIHelper.showLoadingDialog(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean fail = false;

                try {
                    HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(WorkcircleCollection.this), true);
                    reqMap.put("userId",userId);
                    reqMap.put("pageSize",pageSize);
                    reqMap.put("toPage",toPage+1);
                    reqMap.put("favorite",favorite);
                    HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "workcircle/getList", reqMap, Utility.GetApplication(WorkcircleCollection.this));

                    // 判断是否成功
                    if (resMap.get("code").toString().equals("0")) {
                        // Advanced only on success, so a failed page is asked for again on the
                        // next load.
                        toPage=toPage+1;
                        // 加载行数
                        HashMap<String,Object> dataPage = (HashMap<String,Object>) resMap.get("dataPage");
                        rowsCount=Integer.parseInt(dataPage.get("rowsCount").toString());
                        pageCount=Integer.parseInt(dataPage.get("pageCount").toString());
                        Object[] rowsMap = (Object[]) dataPage.get("rows");

                        // 将当前数据记录加入到列表
                        Gson gson = Utility.CreateGson();
                        String rowsStr = Utility.CreateGson().toJson(rowsMap);
                        final ArrayList<WorkcircleElement> dataList = gson.fromJson(rowsStr, new TypeToken<ArrayList<WorkcircleElement>>() {
                        }.getType());

                        // 更新数据
                        handler.post(new Runnable() {
                                         @Override
                                         public void run() {
                                             // Clearing and adding happen in the same main-thread
                                             // runnable, so the adapter never redraws an empty
                                             // list between them.
                                             if(clear)
                                             {
                                                 elements.clear();
                                             }
                                             elements.addAll(dataList);
                                             adapter.notifyDataSetChanged();

                                         }
                                     });
                    } else {
                        fail = true;
                    }

                } catch (Exception e) {
                    Utility.DebugError(e);
                    fail = true;
                } finally {
                    // Dismissal is posted to the main thread whether the request succeeded or not;
                    // the failure toast follows when fail is set.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, WorkcircleCollection.this);
                        }
                    });
                    if (fail) {
                        ApplicationHelper.toastShort(WorkcircleCollection.this, "加载数据失败");
                    }
                }

            }
        }).start();
    }
}
