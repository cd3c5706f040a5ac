/*
 * Shows a task dashboard with a received panel and a sent panel. Each panel has four
 * CircleProgressBar rings, keyed "cs", "cl", "wc" and "qx". loadData reads ten counts from
 * "task"/"getCount" on a worker thread and posts them to the rings, using each panel's total as
 * the ring maximum; it runs in onCreate and again in every onRestart. Tapping a ring opens
 * TaskListActivity with the panel type and that ring's key; a long press on a toggle or a tap on a
 * title opens it with an empty status. The toggles switch which panel is visible, and
 * createMoreMenu builds the toolbar "more" button from icon/text/listener maps.
 */
package com.priberel.taskmsg.ui.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.widget.CircleProgressBar;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.photoselector.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskHomeActivity extends BaseActivity {
	/**
	 * Created on the main thread in onCreate, so the worker in loadData posts all view updates
	 * through it.
	 */
	Handler handler;
	TextView tv_receive_title,tv_send_title;
	LinearLayout ll_receive, ll_send;
	CircleProgressBar pb_receive_cs, pb_receive_cl, pb_receive_wc, pb_receive_qx;
	CircleProgressBar pb_send_cs, pb_send_cl, pb_send_wc, pb_send_qx;
	/**
	 * The toggles act as tabs: onReceiveButtonClick and onSendButtonClick keep exactly one checked
	 * and show only its panel.
	 */
	ToggleButton tb_receive,tb_send;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_home);
		handler = new Handler();
		String title="任务安排";
		TextView titleTxt = (TextView) findViewById(R.id.txt_title);
		titleTxt.setText(title);
		ll_receive = (LinearLayout) findViewById(R.id.ll_receive);
		ll_send = (LinearLayout) findViewById(R.id.ll_send);
		tv_receive_title= (TextView) findViewById(R.id.tv_receive_title);
		tv_send_title= (TextView) findViewById(R.id.tv_send_title);


		pb_receive_cs = (CircleProgressBar) findViewById(R.id.pb_receive_cs);
		pb_receive_cl = (CircleProgressBar) findViewById(R.id.pb_receive_cl);
		pb_receive_wc = (CircleProgressBar) findViewById(R.id.pb_receive_wc);
		pb_receive_qx = (CircleProgressBar) findViewById(R.id.pb_receive_qx);

		pb_send_cs = (CircleProgressBar) findViewById(R.id.pb_send_cs);
		pb_send_cl = (CircleProgressBar) findViewById(R.id.pb_send_cl);
		pb_send_wc = (CircleProgressBar) findViewById(R.id.pb_send_wc);
		pb_send_qx = (CircleProgressBar) findViewById(R.id.pb_send_qx);

		tb_receive=(ToggleButton) findViewById(R.id.tb_receive);
		tb_send=(ToggleButton) findViewById(R.id.tb_send);

		// Each ring passes its panel type and its own key to openList, so every pair below must
		// match the ring it is attached to.
		pb_receive_cs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openList("receive", "cs");
			}
		});
		pb_receive_cl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openList("receive", "cl");
			}
		});
		pb_receive_wc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openList("receive", "wc");
			}
		});
		pb_receive_qx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openList("receive", "qx");
			}
		});

		pb_send_cs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openList("send", "cs");
			}
		});
		pb_send_cl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openList("send", "cl");
			}
		});
		pb_send_wc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openList("send", "wc");
			}
		});
		pb_send_qx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openList("send", "qx");
			}
		});

		// The same key gets the same colour in both panels.
		pb_receive_cs.setFrontLineColor(Color.parseColor("#FF5757"));
		pb_send_cs.setFrontLineColor(Color.parseColor("#FF5757"));

		pb_receive_cl.setFrontLineColor(Color.parseColor("#6391E7"));
		pb_send_cl.setFrontLineColor(Color.parseColor("#6391E7"));

		pb_receive_wc.setFrontLineColor(Color.parseColor("#2FB449"));
		pb_send_wc.setFrontLineColor(Color.parseColor("#2FB449"));

		pb_receive_qx.setFrontLineColor(Color.DKGRAY);
		pb_send_qx.setFrontLineColor(Color.DKGRAY);
		//接收任务列表
		tb_receive.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				openList("receive","");
				return true;
			}
		});
		//发送任务列表
		tb_send.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				openList("send","");
				return true;
			}
		});
		// loadData returns at once and the counts arrive later, so the received panel is shown
		// first with the rings' initial values. The view argument is unused, which makes null
		// acceptable here.
		loadData();
		onReceiveButtonClick(null);

		// With exactly one entry, createMoreMenu takes its single-item branch: the button shows
		// this icon and runs the listener directly, with no popup.
		ArrayList<Map<String,Object>> moreMenuList=new ArrayList<Map<String,Object>>();
		Map<String,Object> mapNew=new HashMap<String,Object>();
		mapNew.put("img", R.drawable.icon_add);
		mapNew.put("text", "安排任务");
		mapNew.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CommonUtils.launchActivity(TaskHomeActivity.this,AddTaskActivity.class);
			}
		});
		moreMenuList.add(mapNew);
		createMoreMenu(moreMenuList);
	}
	private void loadData() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String error = null;
				try {
					HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app, true);
					// The request holds only the common arguments built by createArgsMap.
					HashMap<String, Object> resMap = ServerHelper.RequestService("task", "getCount", reqMap, app);
					if (resMap.get("code").toString().equals("0")) {
						// A missing key throws NullPointerException and a non-integer value throws
						// NumberFormatException. Either one skips the UI update and ends in the
						// failure toast.
						final int receiveCount = Integer.parseInt(resMap.get("receiveCount").toString());
						final int receiveFinishCount = Integer.parseInt(resMap.get("receiveFinishCount").toString());
						final int receiveCancelCount = Integer.parseInt(resMap.get("receiveCancelCount").toString());
						final int receiveDoingCount = Integer.parseInt(resMap.get("receiveDoingCount").toString());
						final int receiveTimeoutCount = Integer.parseInt(resMap.get("receiveTimeoutCount").toString());

						final int sendCount = Integer.parseInt(resMap.get("sendCount").toString());
						final int sendFinishCount = Integer.parseInt(resMap.get("sendFinishCount").toString());
						final int sendCancelCount = Integer.parseInt(resMap.get("sendCancelCount").toString());
						final int sendDoingCount = Integer.parseInt(resMap.get("sendDoingCount").toString());
						final int sendTimeoutCount = Integer.parseInt(resMap.get("sendTimeoutCount").toString());
						handler.post(new Runnable() {
							@Override
							public void run() {
								// Each ring gets max = panel total, progress = that status count,
								// and label = the same count. Rings map as cs←Timeout, cl←Doing,
								// wc←Finish, qx←Cancel. Example: receiveCount 10 and
								// receiveDoingCount 3 make the cl ring show 3 of 10.
								tv_receive_title.setText("至今，共收到了"+receiveCount+"个任务");
								tv_send_title.setText("至今，共发送了"+sendCount+"个任务");
								pb_receive_cs.setMaxProgress(receiveCount);
								pb_receive_cs.setProgress(receiveTimeoutCount);
								pb_receive_cs.setText("" + receiveTimeoutCount);

								pb_receive_cl.setMaxProgress(receiveCount);
								pb_receive_cl.setProgress(receiveDoingCount);
								pb_receive_cl.setText("" + receiveDoingCount);

								pb_receive_wc.setMaxProgress(receiveCount);
								pb_receive_wc.setProgress(receiveFinishCount);
								pb_receive_wc.setText("" + receiveFinishCount);

								pb_receive_qx.setMaxProgress(receiveCount);
								pb_receive_qx.setProgress(receiveCancelCount);
								pb_receive_qx.setText("" + receiveCancelCount);

								pb_send_cs.setMaxProgress(sendCount);
								pb_send_cs.setProgress(sendTimeoutCount);
								pb_send_cs.setText("" + sendTimeoutCount);

								pb_send_cl.setMaxProgress(sendCount);
								pb_send_cl.setProgress(sendDoingCount);
								pb_send_cl.setText("" + sendDoingCount);

								pb_send_wc.setMaxProgress(sendCount);
								pb_send_wc.setProgress(sendFinishCount);
								pb_send_wc.setText("" + sendFinishCount);

								pb_send_qx.setMaxProgress(sendCount);
								pb_send_qx.setProgress(sendCancelCount);
								pb_send_qx.setText("" + sendCancelCount);
							}
						});
					} else {
						error = "加载数据失败";
					}
				} catch (Exception ex) {
					Utility.DebugError(ex);
					error = "加载数据失败";
				} finally {
					final String finalError = error;
					// Posted whether or not the load succeeded, so the loading dialog is always
					// dismissed.
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, TaskHomeActivity.this);
							if (finalError != null) {
								ApplicationHelper.toastShort(TaskHomeActivity.this, "加载数据失败");
							}
						}
					});
				}
			}
		}).start();
	}
	/**
	 * The view argument is ignored, so this can be called directly with null.
	 */
	public void onReceiveButtonClick(View v){
		tb_receive.setChecked(true);
		tb_send.setChecked(false);
		ll_send.setVisibility(View.GONE);
		ll_receive.setVisibility(View.VISIBLE);
	}
	public void onSendButtonClick(View v){
		tb_receive.setChecked(false);
		tb_send.setChecked(true);
		ll_receive.setVisibility(View.GONE);
		ll_send.setVisibility(View.VISIBLE);
	}

	/**
	 * Assigned only in the multi-entry branch of createMoreMenu; onToolButtonClick shows it when
	 * btn_more is tapped.
	 */
	PopupWindow popMoreMenu;
	@Override
	public void createMoreMenu(List<Map<String, Object>> dataList) {
		// The default listener sends taps to onToolButtonClick, which the popup case relies on;
		// the single-entry branch replaces it.
		final Button btnMore=(Button)findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onToolButtonClick(btnMore);
			}
		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.icon_more,0);
		// The button stays hidden until one of the branches below shows it, so an empty list
		// leaves it invisible.
		btnMore.setVisibility(View.INVISIBLE);
		if(dataList.size()==0) return;
		if(dataList.size()==1){
			// This cast needs the entry to be a HashMap, which holds for the map built in
			// onCreate.
			HashMap<String,Object> menu=(HashMap<String,Object>)dataList.get(0);
			Integer iconId=(Integer)menu.get("img");
			// An entry without "img" is shown as a text label, and any drawables set above are
			// cleared.
			if(iconId==null){
				btnMore.setText(menu.get("text").toString());
				btnMore.setCompoundDrawables(null, null, null, null);
			}else{
				btnMore.setText("");
				Drawable icon= getResources().getDrawable(iconId);
				// setCompoundDrawables draws nothing without explicit bounds, so they are set from
				// the drawable's minimum size.
				icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
				btnMore.setCompoundDrawables(null, null, icon, null);
			}
			View.OnClickListener onClickListener=(View.OnClickListener)menu.get("onClick");
			btnMore.setOnClickListener(onClickListener);
			btnMore.setVisibility(View.VISIBLE);
		}else{
			// For two or more entries, SimpleAdapter binds each map's "img" and "text" into a row.
			// The list is kept in moreMenuList so item clicks can find their listener by position.
			View contentView= LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_moremenu,null);
			ListView listView=(ListView)contentView.findViewById(R.id.list_moremenu);
			moreMenuList=dataList;
			SimpleAdapter adp=new SimpleAdapter(this,moreMenuList,R.layout.listview_moremenu,
					new String[]{"img","text"},
					new int[]{R.id.img_mormenu,R.id.txt_mormenu}
			);
			listView.setAdapter(adp);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Runs the chosen entry's listener with the row view, then dismisses the popup
					// unless the activity is already finishing.
					View.OnClickListener onClickListener=(View.OnClickListener)moreMenuList.get(position).get("onClick");
					onClickListener.onClick(view);
					if(TaskHomeActivity.this!=null&&TaskHomeActivity.this.isFinishing()==false)
						popMoreMenu.dismiss();
				}
			});
			popMoreMenu=new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			popMoreMenu.setFocusable(true);
			// Together with the background drawable below, this lets a touch outside the popup
			// dismiss it.
			popMoreMenu.setOutsideTouchable(true);
			popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
			btnMore.setVisibility(View.VISIBLE);
		}
	}
	List<Map<String, Object>> moreMenuList;
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads the counts each time the activity comes back from the stopped state.
		loadData();
	}

	private void goBack() {
		finish();
	}
	public void onToolButtonClick(View v){
		if(v.getId()== R.id.btn_back){
			goBack();
		}else if(v.getId()==R.id.btn_more){
			// Shows the more-menu popup just below the button, with no offset.
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}
	public void onReceiveTitleClick(View v){
		openList("receive","");
	}
	public void onSendTitleClick(View v){
		openList("send","");
	}
	private void openList(String type,String status){
		Intent intent = new Intent(this, TaskListActivity.class);
		// The list screen opens without a transition animation. The status is either one ring key
		// or an empty string from the whole-panel entry points.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("type",type);
		intent.putExtra("status",status);
		startActivity(intent);
	}
	@Override
	public void onBackKey() {
		goBack();
	}
}
