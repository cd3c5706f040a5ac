/*
 * Shows one user's work circle entries as a pull-to-refresh paged list under a header with a
 * background image, avatar and name. onCreate reads "userid" and "name", builds the header and an
 * adapter over the shared elements list, then loads the first page. loadData requests page
 * toPage+1 from "workcircle/getList" on a worker thread and advances toPage on success. It posts
 * the header background and the list change to the main thread through handler. Pull-down resets
 * toPage to 0 and replaces the list. Pull-up appends only while pages remain, and currentStatus
 * records which gesture started a load so the matching indicator is finished.
 */
package com.priberel.taskmsg.ui.workcircle;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.widget.PullToRefreshLayout;
import com.priberel.taskmsg.ui.widget.PullableListView;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UserHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkcircleDetailed extends BaseActivity implements
		PullToRefreshLayout.OnRefreshListener {
	private PullToRefreshLayout ptf;
	private ImageView iv_headtop;
	private PullableListView lv_workcircle;
	private ImageLoader imageLoader;
	private WorkcircleDetailedAdapter adapter;
	private List<WorkcircleElement> elements;
	/**
	 * Id of the user whose entries are listed, from the "userid" extra (default 0); used for the
	 * request, the avatar path and the avatar click.
	 */
	private int data;
	private int pageSize = 20;
	/**
	 * Number of pages loaded so far; the next request asks for toPage+1. Example: after two
	 * successful loads toPage is 2 and the next request asks for page 3.
	 */
	private int toPage = 0;
	/**
	 * Sent as the "favorite" argument; stays 0 in this class.
	 */
	private int favorite = 0;
	/**
	 * Total pages reported by the last successful response; onLoadMore compares it with toPage.
	 */
	private int pageCount = 0;
	/**
	 * Empty until the first gesture, so the initial load from onCreate finishes neither the
	 * refresh nor the load-more indicator.
	 */
	private String currentStatus = "";
	private String userName;
	List<Map<String, Object>> moreMenuList;
	PopupWindow popMoreMenu;
	private Handler handler;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workcircle_detailed);
		final String title = "详情";
		imageLoader = BitmapHelper.getImageLoader(this,
				BitmapHelper.ImageLoaderType_userHead);
		Intent intent = getIntent();
		data = intent.getIntExtra("userid", 0);
		userName = intent.getStringExtra("name");
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		lv_workcircle = (PullableListView) findViewById(R.id.lv_workcircle);
		lv_workcircle.addHeaderView(getListHeadView());
		handler = new Handler();
		ptf = (PullToRefreshLayout) findViewById(R.id.refresh);
		adapter = new WorkcircleDetailedAdapter(WorkcircleDetailed.this);
		elements = new ArrayList<WorkcircleElement>();
		adapter.setData(elements);
		lv_workcircle.setAdapter(adapter);
		TextView titleView=(TextView)findViewById(R.id.txt_title);
		titleView.setText(title);
		ptf.setOnRefreshListener(this);
		progressBar.setVisibility(View.VISIBLE);
		toPage = 0;
		loadData(true);
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			// Back returns RESULT_OK with an empty intent before closing.
			onDeal();
		}
		else if (v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	private void onDeal() {
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 构建列表头部视图（背景图、头像、名称）
	 */
	private View getListHeadView() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.workcircle_head, null);
		iv_headtop = (ImageView) view.findViewById(R.id.iv_top);
		ImageView iv_head = (ImageView) view.findViewById(R.id.iv_head);
		TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
		// The name is shown only when the "name" extra was passed; otherwise the layout's own text
		// stays.
		if(userName!=null)
		{
			tv_name.setText(userName);
		}
		iv_headtop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		iv_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApplicationHelper.viewUser(WorkcircleDetailed.this, data);
			}
		});
		// The avatar is loaded with the large-head loader from a path built from the user id.
		BitmapHelper.getImageLoader(this,
				BitmapHelper.ImageLoaderType_userHead_big).displayImage(
				UserHelper.getUserHeadPath(data,
						Utility.GetApplication(this)), iv_head);

		return view;
	}

	public void loadData(final boolean clear) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					MeansApplication app = Utility.GetApplication(WorkcircleDetailed.this);
					HashMap<String, Object> reqMap = ServerHelper
							.createArgsMap(app, true);
					reqMap.put("userId", data);
					reqMap.put("pageSize", pageSize);
					reqMap.put("toPage", toPage + 1);
					reqMap.put("favorite", favorite);
					reqMap = ServerHelper.RequestService("sys",
							"workcircle/getList", reqMap, app);
					if (reqMap.get("code").toString().equals("0")) {
						// Advanced on the worker thread before the rows are parsed, so a later
						// parse failure still leaves toPage increased.
						toPage = toPage + 1;
						String filecode = null;
						// "bgWall" is optional; when present and non-empty, the header background
						// is downloaded by file code with the current session id.
						if (reqMap.containsKey("bgWall")) {
							filecode = reqMap.get("bgWall").toString();
						}
						final String finalFilecode = filecode;
						handler.post(new Runnable() {
							@Override
							public void run() {
							MeansApplication app = Utility.GetApplication(WorkcircleDetailed.this);	
							if (finalFilecode != null
									&& !TextUtils.isEmpty(finalFilecode)) {
								Utility.DebugMsg(finalFilecode);
								// RGB_565 with memory and disk caching and no scaling for the
								// background image.
								DisplayImageOptions options = new DisplayImageOptions.Builder()
										.bitmapConfig(Bitmap.Config.RGB_565)
										.cacheInMemory(true).cacheOnDisk(true)
										.imageScaleType(ImageScaleType.NONE)
										.build();
								BitmapHelper.getImageLoader(WorkcircleDetailed.this,
										BitmapHelper.ImageLoaderType_gallery)
										.displayImage(
												app.getServerUrl()
														+ "TaskMsgDownload?fileCode="
														+ finalFilecode
														+ "&sessionId="
														+ app.getSessionId(),
												iv_headtop);
							}
						}});
						HashMap<String, Object> dataPage = (HashMap<String, Object>) reqMap
								.get("dataPage");
						pageCount = Integer.parseInt(dataPage.get("pageCount")
								.toString());
						// The list view gets the page count and current page as well.
						lv_workcircle.setPageCount(pageCount);
						lv_workcircle.settoPage(toPage);
						// The rows are written to JSON and parsed back into a typed list, turning
						// the generic response objects into WorkcircleElement instances.
						Object[] rowsMap = (Object[]) dataPage
								.get("rows");

						Gson gson = Utility.CreateGson();
						String rowsStr = Utility.CreateGson().toJson(rowsMap);
						final ArrayList<WorkcircleElement> dataList = gson
								.fromJson(
										rowsStr,
										new TypeToken<ArrayList<WorkcircleElement>>() {
										}.getType());
						handler.post(new Runnable() {
							@Override
							public void run() {
								// clear is true for the first load and refresh (replace) and false
								// for load-more (append).
								if (clear) {
									elements.clear();
								}
								elements.addAll(dataList);
								adapter.notifyDataSetChanged();
								// Code 0 passed to the finish call for a successful load.
								if (currentStatus.equals("下拉刷新")) {
									ptf.refreshFinish(0);
								} else if (currentStatus.equals("上拉加载")) {
									ptf.loadmoreFinish(0);
								}
							}
						});

					} else {
						if (reqMap.containsKey("message")) {
							error = "加载数据失败：" + reqMap.get("message").toString();
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "加载数据失败：" + e.getMessage();
				} finally {
					// Runs after success or failure and waits 500 ms before hiding the progress
					// bar. An error finishes the active indicator with code 1 and shows a toast. A
					// failure response without "message" leaves error null, so then only the
					// progress bar is hidden.
					final String finalError = error;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (finalError != null) {
								if (currentStatus.equals("下拉刷新")) {
									ptf.refreshFinish(1);
								} else if (currentStatus.equals("上拉加载")) {
									ptf.loadmoreFinish(1);
								}
								progressBar.setVisibility(View.GONE);
								ApplicationHelper.toastShort(
										WorkcircleDetailed.this, finalError);
							}
							if (progressBar != null) {
								progressBar.setVisibility(View.GONE);
							}
						}
					}, 500);
				}
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK result for request code 1001 reloads from the first page and replaces the
		// list.
		if (resultCode == RESULT_OK
				&& requestCode == 1001) {
			toPage = 0;
			loadData(true);
		}
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// Posted so the status, page reset and progress bar change happen on the main thread
		// before the load starts.
		handler.post(new Runnable() {
			@Override
			public void run() {
				currentStatus = "下拉刷新";
				toPage = 0;
				progressBar.setVisibility(View.VISIBLE);
				loadData(true);
			}
		});
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Example: with pageCount 3 and toPage 3 nothing is requested; with toPage 2 page
				// 3 is fetched and appended.
				if (pageCount > toPage) {
					currentStatus = "上拉加载";
					loadData(false);
				}
			}
		});
	}
}
