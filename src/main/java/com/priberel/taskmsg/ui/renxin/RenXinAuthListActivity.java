/*
 * Shows a paged list of access permissions for the directory whose id arrives in the launching
 * intent, and lets the user add or delete entries. Each list request runs on a new thread. Its
 * result goes back to the main thread through `handler`, which then updates `elements`, the list
 * shared with `RenXinAuthListAdapter`. Paging state lives in `toPage` and `pageCount`: a reset
 * load clears the list and fetches page 1, while pull-up load-more appends the next page. Deleting
 * goes through `deleteAuth`, then `onDeleteAuthService`, then a reload from page 1. Adding opens
 * `NetDiskAuthActivity`, and a `RESULT_OK` from it also reloads.
 */
package com.priberel.taskmsg.ui.renxin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.priberel.taskmsg.ui.netdisc.NetDiskAuthActivity;
import com.priberel.taskmsg.ui.widget.SuperSwipeRefreshLayout;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RenXinAuthListActivity extends BaseActivity {

	private Handler handler;
	private ProgressDialog pd;
	private TextView titleView;
	private ListView listView;
	private List<RenXinAuthInfo> elements;
	private RenXinAuthListAdapter adapter;

	private Button btnOk;
	private TextView notice;
	private Button bt_text;

	// 分页相关
	private int pageSize = 20;// 页长
	/**
	 * Number of pages already loaded, 0 before the first success. Requests ask for `toPage + 1`,
	 * and the value is bumped only when the server answers code "0". After the first page it is 1,
	 * so load-more asks for page 2.
	 */
	private int toPage = 0;// 当前页
	/**
	 * Filled from the server's `dataPage.pageCount`. Load-more fires a request only while this
	 * exceeds `toPage`.
	 */
	private int pageCount = 0;// 总页数

	/**
	 * Sent as "dirId" in the list request and passed on to the add screen; it is 0 when the intent
	 * carries no "id" extra.
	 */
	private int id; //获值到上一个界面传过来的id
	private String type; //获值到上一个界面传过来的type

	private SuperSwipeRefreshLayout swipe_refresh;
	private ImageView headerImageView;
	private TextView headerTextView;
	private ProgressBar headerProgressBar;
	private ImageView footerImageView;
	private TextView footerTextView;
	private ProgressBar footerProgressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disk_authlist);
		listView = (ListView) findViewById(R.id.listview);
		swipe_refresh =(SuperSwipeRefreshLayout) findViewById(R.id.swipe);
		bt_text=(Button)findViewById(R.id.btn_back);
		bt_text.setText("返回");
		titleView=(TextView)findViewById(R.id.txt_title);
		titleView.setText("权限列表");
		btnOk=(Button)findViewById(R.id.btn_ok);
		btnOk.setText("");
		// The add button stays hidden until a list request succeeds; the success branch makes it
		// visible.
		btnOk.setVisibility(View.GONE);
		btnOk.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_add, 0);
		elements=new ArrayList<RenXinAuthInfo>();
		handler = new Handler();
		Intent intent =getIntent();
		id=intent.getIntExtra("id",0);//获取id
		type=intent.getStringExtra("type");//获取type
		adapter = new RenXinAuthListAdapter(this, elements);
		listView.setAdapter(adapter);
		// This must run before any refresh callback fires, because it assigns the header and
		// footer view fields those callbacks use.
		onSwipeRefresh();
		getAuthLists(true, true);
	}

	public void onToolButtonClick(View btnView) {
		if (btnView.getId() == R.id.btn_back) {
			goBack();
		}else if(btnView.getId()==R.id.btn_ok){
			Intent authIntent =new Intent(this, NetDiskAuthActivity.class);
			authIntent.putExtra("id",id);
			authIntent.putExtra("type",type);
			// The request code 1001 is the one `onActivityResult` matches to trigger a reload.
			startActivityForResult(authIntent, 1001);
		}
	}
	
	/**
	 * Called from the adapter's "删除" label. Nothing is sent until the user confirms; the positive
	 * button passes only the entry's id to `onDeleteAuthService`.
	 */
	public void deleteAuth(RenXinAuthInfo element)
	{
		final RenXinAuthInfo info=element;
		new AlertDialog.Builder(RenXinAuthListActivity.this).setTitle("删除权限")
			.setIcon(android.R.drawable.ic_menu_delete)
			.setMessage("确定要删除此权限吗?")
			.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onDeleteAuthService(info.getId());
					}
				}).setNegativeButton("取消", null).show();
	}
	
	// 获取权限列表
	private void getAuthLists(boolean showProcess, boolean isReset) {
		// Posting lets the dialog be created on the main thread whatever thread calls this. The
		// dialog is kept in the shared `pd` field, which every completion branch later dismisses.
		handler.post(new Runnable() {public void run() { if(showProcess) {pd = UIHelper.showLoadingDialog(RenXinAuthListActivity.this); }}});

		// A reset restarts paging so the request below asks for page 1; otherwise it asks for the
		// page after the last one loaded.
		if (isReset) {
			toPage = 0;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// `RequestService` returns the server's map directly, so the call is made off
					// the main thread, and all view changes are posted back through `handler`.
					HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					args.put("dirId", id);
					args.put("pageSize", pageSize);
					args.put("toPage", toPage + 1);
					Utility.DebugMsg("获得访问权限服务列表：" + Utility.CreateGson().toJson(args, args.getClass()));
					final HashMap<String, Object> resMap = ServerHelper.RequestService("sys", "taskmsg/dir/getListAuth",
							args, app);
					// Code "0" means success. Any other code shows the server's "message" if one
					// is present, and leaves the list and `toPage` unchanged.
					String errorCode = resMap.get("code").toString();
					if (errorCode.equals("0")) {
						// The page counter advances on the worker thread before the UI update is
						// posted. A second load-more started in between would ask for the
						// following page.
						toPage = toPage + 1;
						handler.post(new Runnable() {
							public void run() {
								btnOk.setVisibility(View.VISIBLE);
								if(showProcess)
								{
									UIHelper.dismissLoadingDialog(pd,RenXinAuthListActivity.this);
								}
								Gson gson = Utility.CreateGson();
								@SuppressWarnings("unchecked")
								HashMap<String, Object> dataPage = (HashMap<String, Object>) resMap.get("dataPage");
								pageCount = Integer.parseInt(dataPage.get("pageCount").toString());
								// The rows come back as generic objects. They are serialized to
								// JSON again and parsed with a `TypeToken` to get typed
								// `RenXinAuthInfo` items.
								Object[] obj = (Object[]) dataPage.get("rows");
								Gson mGson =  Utility.CreateGson(); 	
								String json = mGson.toJson(obj);
								ArrayList<RenXinAuthInfo> list = gson.fromJson(json, new TypeToken<ArrayList<RenXinAuthInfo>>() {}.getType());
								// Clearing happens inside the posted runnable, so the list and
								// `notifyDataSetChanged` change together on the main thread.
								if (isReset) {
									elements.clear();
								}
								elements.addAll(list);
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						handler.post(new Runnable(){
							@Override
							public void run() {
								if(showProcess)
								{
									UIHelper.dismissLoadingDialog(pd,RenXinAuthListActivity.this);
								}
								if (resMap.containsKey("message")) {
									Utility.DebugMsg(resMap.get("message").toString());
									ApplicationHelper.Alert(RenXinAuthListActivity.this, resMap.get("message").toString());
								}
							}
						});
					}
				} catch (final Exception e) {
					e.printStackTrace();
					handler.post(new Runnable() {
						public void run() {
							if(showProcess)
							{
								UIHelper.dismissLoadingDialog(pd,RenXinAuthListActivity.this);
							}
							ApplicationHelper.toastShort(RenXinAuthListActivity.this, e.getMessage());
						}
					});
				}
			}
		}).start();
	}
	
	private void onDeleteAuthService(final int authId) {
		handler.post(new Runnable() {
			public void run() {
				pd = UIHelper.showLoadingDialog(RenXinAuthListActivity.this, "数据保存中,请稍候......");
			}
		});
		new Thread(new Runnable() {
			// Kept as a field of the runnable so the inner UI runnable can read the message built
			// in the catch block.
			String error = null;
			@Override
			public void run() {
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(app, true);
					args.put("authId", authId);
					Utility.DebugMsg("删除权限服务：" + Utility.CreateGson().toJson(args, args.getClass()));
					HashMap<String, Object> member = ServerHelper.RequestService("sys", "taskmsg/dir/deleteAuth", args, app);
					String error_code = member.get("code").toString();
					if (error_code.equals("0")) {
						handler.post(new Runnable() {
							public void run() {
								UIHelper.dismissLoadingDialog(pd,RenXinAuthListActivity.this);
								// After a successful delete the list is reloaded from page 1
								// without a second loading dialog.
								getAuthLists(false, true);
							}
						});

					} else {
						// The server message is shown only when the key exists and its value is
						// non-null.
						if (member.containsKey("message") && member.get("message") != null) {
							final String message = member.get("message").toString();							
							handler.post(new Runnable() {
								public void run() {
									UIHelper.dismissLoadingDialog(pd,RenXinAuthListActivity.this);
									ApplicationHelper.Alert(RenXinAuthListActivity.this, message);
								}
							});
							Utility.DebugMsg(message);
						}
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					error = "权限删除失败："+e.getMessage();
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd,RenXinAuthListActivity.this);
							ApplicationHelper.toastShort(RenXinAuthListActivity.this, error);
						}
					});
				}
			}
		}).start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a successful return from the add screen, request 1001, reloads the list. Cancelled
		// results and other codes are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1001:
				getAuthLists(false, true);
				break;
			}
		}
	}

	@Override
	public void onBackKey() {
		goBack();
	}

	private void goBack() {
		finish();
	}

	public void onSwipeRefresh(){
		swipe_refresh.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-down refresh reloads from page 1 with a loading dialog. The refresh
				// indicator is cleared right after the background load starts, without waiting for
				// it to finish.
				headerTextView.setText("正在刷新");
				headerProgressBar.setVisibility(View.GONE);
				headerProgressBar.setVisibility(View.VISIBLE);
				getAuthLists(true, true);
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
				headerImageView.setRotation(enable ? 180 : 0);
			}
		});
		swipe_refresh.setHeaderView(createHeaderView());  // add headerView
		swipe_refresh.setFooterView(createFooterView());
		swipe_refresh.setOnPushLoadMoreListener(new SuperSwipeRefreshLayout.OnPushLoadMoreListener() {
			@Override
			public void onLoadMore() {
				footerTextView.setText("正在加载...");
				footerImageView.setVisibility(View.GONE);
				footerProgressBar.setVisibility(View.VISIBLE);
				footerImageView.setVisibility(View.VISIBLE);
				footerProgressBar.setVisibility(View.GONE);
				// With `pageCount` 3 and `toPage` 3, no request is made and the footer is simply
				// reset.
				if (pageCount > toPage) {
					getAuthLists(true, false);
				}
				// The footer's loading state is ended at once; any new rows appear when the posted
				// update runs.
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
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// The layout is enabled when the list is scrolled to the very top. Elsewhere it
				// stays enabled only while more pages remain, so load-more works until the last
				// page.
				final View firstView = absListView.getChildAt(firstVisibleItem);
				if (firstVisibleItem == 0 && (firstView == null || firstView.getTop() == 0)) {
					//滑动到顶部，允许刷新
					swipe_refresh.setEnabled(true);
				} else {
					//其他
					if (pageCount > toPage) {//有更多数据，允许刷新
						swipe_refresh.setEnabled(true);
					} else {//没有更多数据，下拉刷新不允许
						swipe_refresh.setEnabled(false);
					}

				}
			}
		});
	}
	//上拉加载
	private View createFooterView() {
		// The footer is inflated without a parent, and its widgets are stored in fields for the
		// load-more callbacks to update.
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

	//下拉刷新
	private View createHeaderView() {
		// The header widgets are stored in fields because `onRefresh` and `onPullEnable` change
		// their text, arrow rotation and progress visibility.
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

}
