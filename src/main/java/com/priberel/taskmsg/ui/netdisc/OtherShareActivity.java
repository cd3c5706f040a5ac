/*
 * Lists the people who share network-disk content with the current user and lets the user filter
 * and open them. loadData fetches the full list on a background thread and posts the parsing and
 * adapter updates back to the main-thread handler. datas keeps every loaded entry, while elements
 * is the filtered subset the adapter shows. The search box rebuilds elements from datas on each
 * edit. Pull-to-refresh clears the search and reloads. Tapping a row opens MyShareActivity for
 * that person.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * 他人共享
 */
public class OtherShareActivity extends BaseActivity{

	private SuperSwipeRefreshLayout swipe_refresh;
	private ListView listView;
	private TextView txt_title;
	private ProgressBar headerProgressBar;
	private TextView headerTextView;
	private ImageView headerImageView;
	private ProgressBar footerProgressBar;
	private ImageView footerImageView;
	private TextView footerTextView;
	private Handler handler;
	private EditText editSearch;
	private ProgressDialog pd;
	private int pageSize = 20;
	/**
	 * Load-more and the scroll check both compare pageCount with toPage; both start at 1.
	 */
	private int toPage = 1;
	private int pageCount = 1;
	private List<NetDiskShareInfo> elements;
	private ShareUserAdapter adapter;
	/**
	 * datas is the unfiltered source that search rebuilds elements from, so new rows must be added
	 * to both lists.
	 */
	private List<NetDiskShareInfo> datas;
	private TextView titleView;
	private String type;
	private TextView notice;
	private Button bt_text;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.other_share_activity);
		swipe_refresh = (SuperSwipeRefreshLayout) findViewById(R.id.swipe_refresh);
		listView = (ListView)findViewById(R.id.listview);
		txt_title = (TextView)findViewById(R.id.txt_title);
		editSearch = (EditText)findViewById(R.id.et_search);
		datas = new ArrayList<NetDiskShareInfo>();
		elements = new ArrayList<NetDiskShareInfo>();
		// The handler is created on the main thread in onCreate, so runnables posted from
		// background threads run on the UI thread.
		handler = new Handler();	
		
		type = getIntent().getStringExtra("type");
		txt_title.setText(type);
		adapter = new ShareUserAdapter(this, elements);
		listView.setAdapter(adapter);
		initSearchEdit();
		// onSwipeRefresh creates the header and footer views, which assigns the fields its pull
		// callbacks use.
		onSwipeRefresh();
		loadData(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the filtered elements list, so a tap opens the entry shown
				// in that row even while a search is active.
				NetDiskShareInfo info = elements.get(position);
				Intent intent = new Intent(OtherShareActivity.this,MyShareActivity.class);
				intent.putExtra("create_uid", info.getCreate_uid());			
				intent.putExtra("type", info.getCreate_name()+"的共享");
				startActivity(intent);
			}
		});
	}
	
	private void loadData(final boolean isClear) {
		// The dialog is created by a post to the main thread. The dismiss calls are posted to the
		// same FIFO queue later, so they run after pd has been assigned.
		handler.post(new Runnable() {			
			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(OtherShareActivity.this);
			}
		});
		new Thread(new Runnable(){
			public void run() {
				try {
					// The request carries only the common arguments and no paging parameters.
					final HashMap<String,Object> reqMap = ServerHelper.createArgsMap(app, true);
					Utility.DebugMsg("获得信息列表服务："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "personal/listSharePerson", reqMap, app);						
					if(resMap.get("code").toString().equals("0")){
						handler.post(new Runnable(){
							public void run() {
								try{
									UIHelper.dismissLoadingDialog(pd,OtherShareActivity.this);
									Gson gson=Utility.CreateGson();				
									// The rows arrive as an Object[] of generic values. They are
									// serialized back to JSON and parsed with a TypeToken to get a
									// typed list.
									Object[] rowsMap = (Object[])resMap.get("rows");
									String rowsStr = gson.toJson(rowsMap);
									ArrayList<NetDiskShareInfo> infos = gson.fromJson(rowsStr, new TypeToken<ArrayList<NetDiskShareInfo>>(){}.getType());									
									// If isClear is true, the lists are replaced; otherwise the
									// new rows are appended to both.
									if(isClear){
										datas.clear();								
										elements.clear();
									}																	
									datas.addAll(infos);
									// New rows go into elements whatever the current search text
									// is, so a non-empty filter is not reapplied to them.
									elements.addAll(infos);
									adapter.notifyDataSetChanged();																	
								}catch(Exception ex){
									ex.printStackTrace();
								}
							}
						});
					}else{
						handler.post(new Runnable(){
							public void run() {
								UIHelper.dismissLoadingDialog(pd,OtherShareActivity.this);
								// When the server fails without a message, only the dialog is
								// dismissed.
								if(resMap.containsKey("message")){
									Utility.DebugMsg(resMap.get("message").toString());
									ApplicationHelper.Alert(OtherShareActivity.this, resMap.get("message").toString());
								}
							}});
					}
				}catch(final Exception ex){
					ex.printStackTrace();
					handler.post(new Runnable(){
						public void run() {
							UIHelper.dismissLoadingDialog(pd,OtherShareActivity.this);
							ApplicationHelper.toastShort(OtherShareActivity.this, ex.getMessage());
						}});
				}
			}}).start();
	}
	
	
	private void initSearchEdit(){
		final ImageView delete = (ImageView)findViewById(R.id.delete);
		Drawable icon = getResources().getDrawable(android.R.drawable.ic_search_category_default);
		// Each bound is the size minus half of it, rounded down, so 48 becomes 24 and 47 becomes
		// 24.
		icon.setBounds(0, 0, icon.getMinimumWidth()- icon.getMinimumWidth() / 2, icon.getMinimumHeight() -  icon.getMinimumHeight() / 2);
		editSearch.setCompoundDrawables(icon, null, null, null);
		
		editSearch.addTextChangedListener(new TextWatcher() {							
			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before,int count) {}				
			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count,int after) {}				
			@Override
			public void afterTextChanged(Editable editable) {
				// Whitespace-only text counts as empty: it restores the full list and hides the
				// delete icon.
				if(editSearch.getText().toString().trim().equals("")){
					search(null);
					delete.setVisibility(View.GONE);
				}else{
					delete.setVisibility(View.VISIBLE);
					search(editSearch.getText().toString());
				}
			}});
		delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which restores the full list.
				editSearch.setText("");
			}});
	}
	
	/**
	 * Matching is a case-sensitive substring test on the creator name. For example, "ab" matches
	 * "xabc" but not "AB". A null or empty key copies every entry.
	 */
	private void search(String key){
		elements.clear();		
		if(!TextUtils.isEmpty(key)){			
			for(NetDiskShareInfo info:datas){
				if(info.getCreate_name().contains(key)){
					elements.add(info);
				}
			}
		}else{			
			elements.addAll(datas);
		}		
		handler.post(new Runnable(){
			public void run() {				
				adapter.notifyDataSetChanged();
			}});
	}
	
	public void onSwipeRefresh(){
		//设置下拉监听器
		swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {		
			@Override
			public void onRefresh() {		
				headerTextView.setText("正在刷新");
				headerProgressBar.setVisibility(View.GONE);
				headerProgressBar.setVisibility(View.VISIBLE);
				// The search text is cleared before reloading, so the refreshed list is not left
				// filtered.
				editSearch.setText("");
				loadData(true);
				// The refreshing state ends right away instead of waiting for the background load
				// to finish.
				swipe_refresh.setRefreshing(false);
				headerProgressBar.setVisibility(View.GONE);
			}
			@Override
			public void onPullEnable(boolean enable) {
				headerTextView.setText(enable ? "松开刷新" : "下拉刷新");
				headerImageView.setVisibility(View.VISIBLE);
				headerImageView.setRotation(enable ? 180 : 0);
			}
			@Override
			public void onPullDistance(int distance) {}
		});
		
		//设置响应事件布局
		swipe_refresh.setHeaderView(createHeaderView());// add headerView
		swipe_refresh.setFooterView(createFooterView());// add footerView
		swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
			@Override
			public void onLoadMore() {						
				footerTextView.setText("正在加载...");
				footerImageView.setVisibility(View.GONE);
				footerProgressBar.setVisibility(View.VISIBLE);				
				footerImageView.setVisibility(View.VISIBLE);
				footerProgressBar.setVisibility(View.GONE);
				// More data is requested only while pageCount exceeds toPage.
				if(pageCount > toPage)
					loadData(false);
				swipe_refresh.setLoadMore(false);
			}

			@Override
			public void onPushEnable(boolean enable) {
				footerTextView.setText(enable ? "松开加载" : "上拉加载");
				footerImageView.setVisibility(View.VISIBLE);
				footerImageView.setRotation(enable ? 0 : 180);
			}			
			@Override
			public void onPushDistance(int distance) {}
		});			
		//列表在顶部或还有下一页时才启用刷新控件
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,  int visibleItemCount, int totalItemCount) {
				View firstVisibleItemView = absListView.getChildAt(firstVisibleItem);				
				// Pulling is enabled at the top of the list: the first visible item is 0 and its
				// view is missing or has a top of 0.
				if(firstVisibleItem==0&&(firstVisibleItemView==null||firstVisibleItemView.getTop()==0)){
					swipe_refresh.setEnabled(true);
				}else if(pageCount > toPage){
					swipe_refresh.setEnabled(true);
				}else{
					swipe_refresh.setEnabled(false);
				}
			}
		});
	}
	
	//设置上拉布局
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

	//设置下拉布局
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
	 * 工具栏按钮事件
	 * @param v
	 */
	public void onToolButtonClick(View v){
		// Only the back button is handled; taps on other tool buttons are ignored.
		if(v.getId()==R.id.btn_back)
			finish();
	}
	
	/**
	 * 监控系统返回键事件
	 */
	@Override
	public void onBackKey() {
		finish();
	}
}
