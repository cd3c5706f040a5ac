/*
 * Shows a paged list of the access permissions on one shared network-disk file or folder, chosen
 * by the "id" and "type" intent extras, and lets the user add or delete entries. onCreate builds
 * the views, wires pull-to-refresh and push-to-load-more through onSwipeRefresh, then loads the
 * first page through getListAuth, which picks the file or folder service and hands the request to
 * getPublicService. Each network call runs on a new background thread and posts its dialog and
 * list updates back through the shared Handler. The paging counters toPage and pageCount are
 * shared by loading, the swipe callbacks and the scroll listener, and a delete or an add screen
 * that returns RESULT_OK reloads from the first page.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

/**
 * 网络硬盘，数据共享的权限管理界面
 * 
 */
public class NetDiskAuthListActivity extends BaseActivity {

	private ListView listView;
	/**
	 * Loading dialog shared by both service methods; it is reassigned each time one is shown, so a
	 * dismiss acts on the most recently shown dialog.
	 */
	private ProgressDialog pd;
	/**
	 * Created in onCreate on the main thread, so every runnable posted to it from the worker
	 * threads runs on the UI thread.
	 */
	private Handler handler;
	private android.widget.Button btnOk;
	// 共享数据的id号
	private int id ;
	// 共享数据的类型，“file”为文件，“folder”为目录
	private String type;
	
	private NetDiskAuthListAdapter adapter;
	private List<NetDiskAuthInfo> elements;
	
	// 分页数据
	private int pageSize = 20;
	/**
	 * Number of pages loaded so far; requests send toPage + 1 as the page number, and it is
	 * advanced on the worker thread before the rows are merged.
	 */
	private int toPage = 0;
	/**
	 * Total pages reported by the last successful response; comparing it with toPage decides
	 * whether more pages can be loaded.
	 */
	private int pageCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_disk_authlist);

		listView = (ListView) findViewById(R.id.listview);
		swipe_refresh = (SuperSwipeRefreshLayout)findViewById(R.id.swipe);
		
		((Button)findViewById(R.id.btn_back)).setText("返回");
		((TextView)findViewById(R.id.txt_title)).setText("权限列表");
		
		btnOk = (Button) findViewById(R.id.btn_ok);
		// Empty text plus the right-hand add drawable makes this an icon-only add button.
		btnOk.setText("");
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_add, 0);
		
		elements = new ArrayList<NetDiskAuthInfo>();
		handler = new Handler();
		
		//获得传递过来的参数
		Intent intent = getIntent();
		// A missing id defaults to 0, but type has no default and getListAuth calls type.equals,
		// so a non-null "type" extra is required.
		id = intent.getIntExtra("id",0);
		type = intent.getStringExtra("type");
		
		adapter = new NetDiskAuthListAdapter(this, elements);
		listView.setAdapter(adapter);
		
		// This dereferences swipe_refresh and listView, so it must run after both are found above.
		onSwipeRefresh();
		//刷新列表
		getListAuth(true,true);
	}
	
	/**
	 * 工具栏按钮单击事件
	 * 
	 * @param v
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		}
		//增加权限
		else if(v.getId() == R.id.btn_ok)
		{
			Intent intent = new Intent(this,NetDiskAuthActivity.class);
			intent.putExtra("id",id);
			intent.putExtra("type",type);
			// Request code 1001 is matched in onActivityResult to reload the list after a
			// permission is added.
			startActivityForResult(intent, 1001);
		}
	}
	
	/**
	 * 获得权限列表
	 */
	private void getListAuth(boolean isRefresh,boolean isClear) {
		
		// Clearing restarts at page one; otherwise the next page is requested, e.g. with two pages
		// loaded toPage is 2 and load more sends toPage=3.
		if(isClear){
			toPage = 0;
		}
		
		HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);

		// Only "file" and "folder" send a request, and the two branches differ only in the id key
		// and the service name; any other type sends nothing.
		if (type.equals("file")) {
			reqMap.put("fileId", id);
			reqMap.put("pageSize", pageSize);
			reqMap.put("toPage", toPage + 1);
			reqMap.put("orderName", "id");
			reqMap.put("orderType", "desc");
			getPublicService("listFileAuth", isRefresh,isClear,reqMap);
		} else if (type.equals("folder")) {
			reqMap.put("folderId", id);
			reqMap.put("pageSize", pageSize);
			reqMap.put("toPage", toPage + 1);
			reqMap.put("orderName", "id");
			reqMap.put("orderType", "desc");
			getPublicService("listFolderAuth", isRefresh,isClear,reqMap);
		}
	}
	
	/**
	 * 删除权限
	 */
	public void deleteAuth(final NetDiskAuthInfo info){
		//询问是否继续删除
		new AlertDialog.Builder(NetDiskAuthListActivity.this).setTitle("删除权限").setIcon(
				android.R.drawable.ic_menu_delete)
		.setMessage("确定要删除"+info.getOwner_name()+"的操作权限吗?")
		.setPositiveButton("确定",
				(dialogInterface, i) -> {
					//如果是文件夹
					if(info.getFolder_id()!=null) {
						// Entries carrying a folder_id are folder permissions; all others are
						// deleted as file permissions by file_id.
						deleteAuth("folder", info.getFolder_id(),info.getId());
					} else {
						deleteAuth("file", info.getFile_id(),info.getId());
					}
				}).setNegativeButton("取消", null).show();
	}
	
	/**
	 * 删除权限
	 * 
	 * @param type
	 *            文件类型 "file","folder"
	 * @param id
	 *            资源id
	 */
	private void deleteAuth(String type, int id,int authId) {
		
		HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(NetDiskAuthListActivity.this), true);
		
		if(type.equals("file")){
			reqMap.put("fileId",id);
			reqMap.put("authId",authId);
			// Both deletions call the "netdisk" app with a "public/" service name, and a
			// successful one reloads the list from page one.
			onMyDiskService("netdisk", "public/deleteFileAuth", reqMap);
		}else if(type.equals("folder")){
			reqMap.put("folderId",id);
			reqMap.put("authId",authId);
			onMyDiskService("netdisk", "public/deleteFolderAuth", reqMap);
		}
	}
	
	/**
	 * 获得列表服务
	 * @param isClear 是否清除之前的列表，刷新
	 */
	private void getPublicService(String service,boolean isRefresh,boolean isClear,final HashMap<String, Object> reqMap) {
		// 显示进条对话框
		handler.post(new Runnable() {
			@Override
			public void run() {
				// isRefresh only controls whether the loading dialog is shown and dismissed;
				// silent reloads after an add or a delete pass false.
				if (isRefresh)
					pd = UIHelper.showLoadingDialog(NetDiskAuthListActivity.this);
			}
		});

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Utility.DebugMsg("获得访问权限服务列表："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
					final HashMap<String, Object> resMap = ServerHelper.RequestService("netdisk", "public/"+service,reqMap, app);
					// Success is a code whose text is "0"; any other code goes to the message
					// branch.
					if (resMap.get("code").toString().equals("0")) {
						// Advanced here on the worker thread, so toPage already counts this page
						// before its rows reach the adapter.
						toPage++;
						// 刷新一下列表
						handler.post(new Runnable() {

							@Override
							public void run() {
								// 关闭进度条
								if (isRefresh)
									UIHelper.dismissLoadingDialog(pd, NetDiskAuthListActivity.this);
								//查询数据列表
								Gson gson = Utility.CreateGson();
								// The response must hold a dataPage map with pageCount and rows;
								// the rows are re-serialized to JSON and parsed with a TypeToken
								// into a typed NetDiskAuthInfo list.
								HashMap<String,Object> dataPage = (HashMap<String,Object>)resMap.get("dataPage");
								pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
								Object[] rowsMap = (Object[])dataPage.get("rows");
								String rowsStr = Utility.CreateGson().toJson(rowsMap);
								final List<NetDiskAuthInfo> tempList = gson.fromJson(rowsStr, new TypeToken<ArrayList<NetDiskAuthInfo>>() {}.getType());
								//如果是刷新操作
								if(isClear){
									elements.clear();
								}
								elements.addAll(tempList);
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// 关闭进度条
								if (isRefresh)
									UIHelper.dismissLoadingDialog(pd, NetDiskAuthListActivity.this);
								// A failure without a message only closes the dialog and shows
								// nothing.
								if (resMap.containsKey("message")) {
									Utility.DebugMsg(resMap.get("message")
											.toString());
									ApplicationHelper.Alert(
											NetDiskAuthListActivity.this,
											resMap.get("message").toString());
								}
							}
						});
					}
				} catch (final Exception e) {
					e.printStackTrace();
					// 显示错误对话框
					handler.post(new Runnable() {

						@Override
						public void run() {
							// 关闭进度条
							if (isRefresh)
								UIHelper.dismissLoadingDialog(pd, NetDiskAuthListActivity.this);
							// Exceptions on the worker thread, such as from the request or a
							// missing code, show their message as a short toast.
							ApplicationHelper.toastShort(NetDiskAuthListActivity.this, e.getMessage());
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * 调用网盘的权限删除服务
	 * 
	 * @param appName
	 *            应用名称
	 * @param serviceName
	 *            服务名称
	 */
	private void onMyDiskService(final String appName, final String serviceName,
			final HashMap<String, Object> reqMap) {
		// 显示进条对话框
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(NetDiskAuthListActivity.this,
						"数据保存中,请稍候......");
			}
		});
		Thread thread = new Thread(new Runnable() {
			// Held in the anonymous Runnable so the finally block can read what the branches set;
			// it stays null on success and when the server sent its own message.
			private String error = null;

			@Override
			public void run() {
				try {
					Utility.DebugMsg("删除权限服务："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
					HashMap<String, Object> resMap = ServerHelper
							.RequestService(appName, serviceName, reqMap,
									Utility.GetApplication(NetDiskAuthListActivity.this));
					// 服务调用成功
					if (resMap.get("code").toString().equals("0")) {
						// 关闭进度条
						handler.post(new Runnable() {
							@Override
							public void run() {
								// 关闭进度条
								UIHelper.dismissLoadingDialog(pd,
										NetDiskAuthListActivity.this);
								Utility.DebugMsg("权限删除成功！！！");
								
								// Reloads without a dialog and from page one, so the deleted entry
								// drops out of the list.
								getListAuth(false,true);
							}
						});
					} else {
						// 服务程序调用异常
						if (resMap.containsKey("message")
								&& resMap.get("message") != null) {
							final String message = resMap.get("message")
									.toString();
							// 显示错误对话框
							handler.post(new Runnable() {

								@Override
								public void run() {
									// 关闭进度条
									UIHelper.dismissLoadingDialog(pd,
											NetDiskAuthListActivity.this);
									ApplicationHelper.Alert(
											NetDiskAuthListActivity.this,
											message);
								}
							});
						}else{
							this.error = "权限删除失败";
							// 关闭进度条
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(pd,
											NetDiskAuthListActivity.this);
								}
							});
						}
					}
				} catch (final Exception e) {
					Utility.DebugError(e);
					this.error = "权限删除失败："+e.getMessage();
					// 关闭进度条
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 关闭进度条
							UIHelper.dismissLoadingDialog(pd,
									NetDiskAuthListActivity.this);
						}
					});
				} finally {

					// The finally block runs on every path, but the toast appears only when error
					// was set by the no-message or exception branch.
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (!TextUtils.isEmpty(error)) {
								ApplicationHelper.toastShort(
										NetDiskAuthListActivity.this, error);
							}
						}
					});
				}
			}
		});
		thread.start();
	}
	
	/**
	 * Only request 1001 with RESULT_OK reloads; a cancelled add screen leaves the list unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == 1001) {
				//列表数据刷新
				getListAuth(false,true);
			}
		}
	}
	
	/**
	 * The header and footer widgets below are assigned in createHeaderView and createFooterView,
	 * which onSwipeRefresh calls before any swipe callback can fire.
	 */
	private SuperSwipeRefreshLayout swipe_refresh;
	private ProgressBar headerProgressBar,footerProgressBar;
	private TextView headerTextView,footerTextView;
	private ImageView headerImageView,footerImageView;
	/**
	 * 数据刷新处理
	 */
	public void onSwipeRefresh() {
		
		//下拉刷新，数据刷新列表
		swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
			@Override
			public void onRefresh() {
				// The progress bar is shown and hidden within this call and refreshing is cleared
				// at once, because getListAuth returns immediately and shows its own loading
				// dialog.
				headerTextView.setText("正在刷新");
				headerProgressBar.setVisibility(View.GONE);
				headerProgressBar.setVisibility(View.VISIBLE);
				//刷新列表
				getListAuth(true,true);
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
			public void onPullDistance(int distance) {
			}

		});
		
		//设置顶部下拉刷新内容
		swipe_refresh.setHeaderView(createHeaderView());	
				
		//设置底部加载内容
		swipe_refresh.setFooterView(createFooterView());	
		
		//上拉加载更多
		swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
			@Override
			public void onLoadMore() {
				footerTextView.setText("正在加载...");
				footerImageView.setVisibility(View.GONE);
				footerProgressBar.setVisibility(View.VISIBLE);
				footerImageView.setVisibility(View.VISIBLE);
				footerProgressBar.setVisibility(View.GONE);
				
				//如果总页数大于已读取页数，增量增加数据
				if(pageCount > toPage){
					//带分页参数读取数据
					getListAuth(true,false);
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
				
		//监听滑动事件
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// getChildAt takes an index among visible children, not an adapter position; the
				// result is only used when firstVisibleItem is 0, where both refer to the first
				// row.
				View firstView = absListView.getChildAt(firstVisibleItem);
				//判断是否在顶部
				if(firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)){
					swipe_refresh.setEnabled(true);
				}else{
					//判断是否可以加载
					if(pageCount > toPage){
						swipe_refresh.setEnabled(true);
					}else{
						//禁止可下拉刷新
						swipe_refresh.setEnabled(false);
					}
				}
			}
		});
	}
		
	/**
	  * 设置刷新部分布局
	  * @return 创建的View
	  */
	private View createFooterView() {
		// Inflated without a parent; the layout is handed to setFooterView, which places it.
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
	 * 设置刷新部分布局
	 * @return 创建的View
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
	 * 实现回退按键事件
	 */
	@Override
	public void onBackKey() {
		// The hardware back key and the back toolbar button both just finish the activity.
		goBack();
	}
	
	private void goBack() {
		finish();
	}
}
