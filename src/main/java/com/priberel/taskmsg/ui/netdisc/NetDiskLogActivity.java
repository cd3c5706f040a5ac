/*
 * Shows a paged, newest-id-first list of log entries for one net-disk file. onCreate reads the
 * file id and a look flag from the Intent, binds the shared elements list to NetDiskLogAdapter,
 * wires pull-to-refresh and push-to-load-more, then requests the first page. Each request runs on
 * a background thread against the "netdisk" service, under "public/" when look is 1 and
 * "personal/" otherwise. Results are posted through handler to the UI thread, where rows are
 * parsed with Gson and either replace or extend the list. toPage counts pages loaded and pageCount
 * holds the server's total; together they decide whether another page may be fetched.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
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

public class NetDiskLogActivity extends BaseActivity{
    private Handler handler;
    /**
     * The adapter holds this same list instance, so it is cleared and filled in place and never
     * reassigned.
     */
    private List<NetDiskLogInfo> elements;
    private TextView titleView;
    private ProgressDialog pd;
    /**
     * Taken from the "id" extra; 0 when the extra is absent.
     */
    private int fileId;
    /**
     * Only the value 1 switches requests to the public service path; 0 (the default) and any other
     * value use the personal path.
     */
    private int look;
    private ListView listView;
    private SuperSwipeRefreshLayout swipe_refresh;
    private ProgressBar headerProgressBar;
    private TextView headerTextView;
    private ImageView headerImageView;
    private ImageView footerImageView;
    private ProgressBar footerProgressBar;
    private TextView footerTextView;
    private NetDiskLogAdapter adapter;
    // 下拉滚动控制
    private int pageSize = 20;
    /**
     * Pages loaded so far; requests ask for toPage + 1, so after the first successful load it is 1
     * and the next request asks for page 2.
     */
    private int toPage = 0;
    /**
     * Total pages reported by the last response; it stays 0 until a response arrives, so load-more
     * fetches nothing before that.
     */
    private int pageCount = 0;
    private Button bt_text;
    private TextView notice;

	/**
	 * Builds the header and footer through onSwipeRefresh before the first request. Their
	 * listeners use the header and footer views, so those views must exist before any callback
	 * fires.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disk_log);
	    listView = (ListView)findViewById(R.id.listview);
	    swipe_refresh = (SuperSwipeRefreshLayout)findViewById(R.id.swipe);
		elements = new ArrayList<NetDiskLogInfo>();
		handler=new Handler();
		
		((Button)findViewById(R.id.btn_back)).setText("返回");
		((TextView)findViewById(R.id.txt_title)).setText("日志列表");
				
		Intent intent = getIntent();
		fileId = intent.getIntExtra("id", 0);
		look = intent.getIntExtra("look", 0);
		adapter = new NetDiskLogAdapter(NetDiskLogActivity.this,elements);
		listView.setAdapter(adapter);
		onSwipeRefresh();
		getListFileLog(true);
	}
	
	/**
	 * Asks for one page of pageSize rows, ordered by id descending. isClear is passed through so
	 * the result either replaces or extends elements.
	 */
	private void getListFileLog(final boolean isClear){
    	final HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app,true);
    	reqMap.put("fileId", fileId);
    	reqMap.put("pageSize", pageSize);
    	reqMap.put("toPage", toPage + 1);
    	reqMap.put("orderName", "id");
    	reqMap.put("orderType", "desc");
    	
    	getPublicService("listFileLog",isClear,reqMap);
	}
	
	/**
	 * Posts the loading dialog to the UI thread, then runs the blocking request on a new thread.
	 * The success, error-code and exception paths each post a dismissal of pd. Because pd is
	 * assigned inside a posted runnable, it is set on the UI thread before any later posted
	 * dismissal runs.
	 */
	private void getPublicService(final String serviceName,final boolean isClear,final HashMap<String, Object> reqMap){
		handler.post(new Runnable() {
			public void run() {
				pd = UIHelper.showLoadingDialog(NetDiskLogActivity.this);
			}
		});
		new Thread(new Runnable() {
			public void run() {
				try {
					// The same service name is sent under either prefix; only look chooses between
					// them.
					String service="personal/" + serviceName;
					if(look == 1){
						service="public/" + serviceName;
					}
					Utility.DebugMsg("获得文件日志列表服务："+Utility.CreateGson().toJson(reqMap, reqMap.getClass()));
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", service,  reqMap,app);
					
					// A code of "0" means success. If "code" is missing, toString throws, and the
					// catch below reports it as a toast.
					if (resMap.get("code").toString().equals("0")) {
						// Incremented before the rows are shown. This keeps toPage counting
						// successful page loads even while the UI update is still queued.
						toPage = toPage + 1;
						handler.post(new Runnable() {
							public void run() {
								UIHelper.dismissLoadingDialog(pd, NetDiskLogActivity.this);
								Gson gson=Utility.CreateGson();
								
								HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
								// pageCount is read through its string form, so the number may
								// arrive as any type whose toString parses as an int.
								pageCount = Integer.parseInt(dataPage.get("pageCount").toString()); 
								Object[] rowsMap = (Object[]) dataPage.get("rows");
								
								// Serializes the generic rows back to JSON and parses them again
								// with a TypeToken. This round trip turns the loose maps into
								// typed NetDiskLogInfo objects.
								String rowsStr = Utility.CreateGson().toJson(rowsMap);
								ArrayList<NetDiskLogInfo> infos =gson.fromJson(rowsStr, 
										  new TypeToken<ArrayList<NetDiskLogInfo>>(){}.getType());
								
								// True for the first load and for refresh, so the list is
								// replaced; load-more passes false and appends.
								if(isClear){
									elements.clear();
								}
								elements.addAll(infos);
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						handler.post(new Runnable() {
							public void run() {
								UIHelper.dismissLoadingDialog(pd, NetDiskLogActivity.this);
								// The alert appears only when the response carries a message;
								// otherwise the dialog is just dismissed.
								if (resMap.containsKey("message")) {
									Utility.DebugMsg(resMap.get("message").toString());
									ApplicationHelper.Alert(NetDiskLogActivity.this,
											resMap.get("message").toString());
								}
							}
						});
					}
				} catch (final Exception e) {
					// Covers failures in building the service path, sending the request and
					// reading the code. The posted runnables above run later on the UI thread,
					// outside this try.
					e.printStackTrace();
					 handler.post(new Runnable() { 
						 public void run() { 
							 UIHelper.dismissLoadingDialog(pd,NetDiskLogActivity.this); 
							 ApplicationHelper.toastShort(NetDiskLogActivity.this,
						 e.getMessage()); 
						 } });
					 
				}
			}
		}).start();
	}
	
	/**
	 * btn_back finishes the activity; btn_ok has no action here.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_ok) {

		}
	}
	
	/**
     * 定义下拉刷新头部视图
     */
    public void onSwipeRefresh() {
        // Refresh resets toPage to 0 so the next request asks for page 1 and clears the list. The
        // header is closed right after the request starts, and the loading dialog shows progress
        // meanwhile.
        swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

            @Override
            public void onRefresh() {
                headerTextView.setText("正在刷新");
                headerProgressBar.setVisibility(View.GONE);
                headerProgressBar.setVisibility(View.VISIBLE);
                
				toPage=0;
				getListFileLog(true);
              swipe_refresh.setRefreshing(false);
                headerProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
                // enable is true once the pull is far enough to trigger a refresh; the arrow flips
                // 180 degrees to show that.
                headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
                headerImageView.setVisibility(View.VISIBLE);
                headerImageView.setRotation(enable ? 180 : 0);
            }
        });

        swipe_refresh.setHeaderView(createHeaderView());
        swipe_refresh.setFooterView(createFooterView());
        swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
            @Override
            public void onLoadMore() {
            	footerTextView.setText("正在加载...");
                footerImageView.setVisibility(View.GONE);
                footerProgressBar.setVisibility(View.VISIBLE);
                
                footerImageView.setVisibility(View.VISIBLE);
                footerProgressBar.setVisibility(View.GONE);
                // 有下一页时才进行查询
    			if(pageCount>toPage){
    				getListFileLog(false);
    			}
                // Runs whether or not a request was started, so the footer never stays in its
                // loading state.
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

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The swipe layout stays enabled at the top of the list, or anywhere while more
                // pages remain. Once the list has scrolled away from the top and toPage has
                // reached pageCount, both pull and push are disabled.
                View c = absListView.getChildAt(firstVisibleItem);
                if (firstVisibleItem == 0 && (c == null || c.getTop() == 0)) {
                    swipe_refresh.setEnabled(true);
                } else {
                	if(pageCount>toPage){
                		swipe_refresh.setEnabled(true);
                	}else{
                		swipe_refresh.setEnabled(false);
                	}
                }
            }
        });
    }

    /**
     * Assigns the footer fields that onLoadMore and onPushEnable update. Those views must be
     * created before those callbacks can run.
     */
    private View createFooterView() {
        View view = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_footer, null);
        footerProgressBar = (ProgressBar) view.findViewById(R.id.footer_pb_view);
        footerImageView = (ImageView) view.findViewById(R.id.footer_image_view);
        footerTextView = (TextView) view.findViewById(R.id.footer_text_view);
        footerProgressBar.setVisibility(View.GONE);
        footerImageView.setVisibility(View.VISIBLE);
        footerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        footerTextView.setText("上拉加载更多...");
        return view;
    }

    /**
     * Assigns the header fields that onRefresh and onPullEnable update, starting with the idle
     * text and arrow.
     */
    private View createHeaderView() {
        View view = LayoutInflater.from(swipe_refresh.getContext()).inflate(R.layout.pull_refresh_head, null);
        headerProgressBar = (ProgressBar) view.findViewById(R.id.pb_view);
        headerTextView = (TextView) view.findViewById(R.id.text_view);
        headerTextView.setText("下拉刷新");
        headerImageView = (ImageView) view.findViewById(R.id.image_view);
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setImageResource(R.drawable.pull_refresh_down_arrow);
        headerProgressBar.setVisibility(View.GONE);
        return view;
    }
    
    /**
     * The hardware back key behaves like the back button and finishes the activity.
     */
    @Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		finish();
	}
}
