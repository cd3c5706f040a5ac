/*
 * Shows a list of schedule entries fetched from a server for a date range, which defaults to the
 * current calendar month, with a switch that sets the onlySelf query flag. getScheduleList runs
 * the request on a background thread and posts the result back through the main-thread handler
 * into the shared elements list that the adapter displays, in reversed order. The toolbar "more"
 * button opens a popup with create and query items. Create opens another screen with request code
 * 1001, and a successful return reloads the list. Query opens a dialog with two date pickers that
 * reset beginTime and endTime before reloading. Audio playback in the adapter is stopped on stop,
 * on destroy and on some audio-mode changes.
 */
package com.priberel.taskmsg.ui.schedule;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *日程列表
 */
public class SchedulePlanActivity extends BaseActivity {

	/**
	 * Created in onCreate on the main thread, so the runnables posted from the background request
	 * and from onDateClick run on the UI thread.
	 */
	private Handler handler;
	private TextView tv_notice;
	private Switch switchNotify;//关注切换按钮
	/**
	 * Sent as a request parameter; stays 0 until the switch is turned on, then 1.
	 */
	private int onlySelf;
	/**
	 * Both bounds use the "yyyy-MM-dd HH:mm:ss" format. They are written on the main thread and
	 * read by the worker thread when getScheduleList builds its request.
	 */
	private String beginTime;
	private String endTime;
	private ListView listview;
	/**
	 * The adapter holds this same list instance, so it is changed only in place and only inside
	 * handler posts, followed by notifyDataSetChanged.
	 */
	private List<ScheduleElement> elements;
	private SchedulePlanAdapter adapter;
	/**
	 * Assigned only when createMoreMenu receives two or more entries.
	 */
	private PopupWindow popMoreMenu;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_schedule_plan);

		switchNotify = (Switch) findViewById(R.id.switch_notify);
		listview = (ListView) findViewById(R.id.lv_show_schedule);
		tv_notice = (TextView) findViewById(R.id.text_notice);
		TextView txt = (TextView) this.findViewById(R.id.txt_title);
		txt.setText("日程列表");
		handler = new Handler();
		
		elements = new ArrayList<ScheduleElement>();
		adapter = new SchedulePlanAdapter(this, elements);
		listview.setAdapter(adapter);
		
		//关注切换
		switchNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isOpen) {
				// Both branches reload, so every toggle sends a new request with the updated flag.
				if(isOpen){
					onlySelf = 1;
					getScheduleList();
				}else {
					onlySelf = 0;
					getScheduleList();
				}
			}
		});
		//初始化加号和日期菜单
		onSelect();
		//设置默认查询时间为当月
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Default range is the whole current month: day 1 at 00:00:00 through the last day at
		// 23:59:59. For a 30-day month that is day 1 00:00:00 to day 30 23:59:59. Calendar.MONTH
		// is zero-based, and Utility.totalDays receives month + 1; its result becomes the end day.
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.set(year, month, 1, 0, 0, 0);
		beginTime = sdf.format(calendar.getTime());
		calendar.set(year, month, Utility.totalDays(year, month + 1), 23, 59, 59);
		endTime = sdf.format(calendar.getTime());
		Utility.DebugMsg(beginTime+"---------------"+endTime);
		getScheduleList();
	
	}
	
	/**
	 * Each entry map carries "img", "text" and "onClick" keys, which createMoreMenu reads to build
	 * either a single button or the popup list.
	 */
	private void onSelect() {
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		Map<String, Object> newMap = new HashMap<String, Object>();
		newMap.put("img", R.drawable.icon_add);
		newMap.put("text", "新       建");
		newMap.put("onClick", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SchedulePlanActivity.this,
						AddScheduleActivity.class);
				// The request code 1001 is matched in onActivityResult to trigger a reload.
				startActivityForResult(intent, 1001);
			}
		});
		moreMenuList.add(newMap);
		Map<String, Object> findMap = new HashMap<String, Object>();
		findMap.put("img", R.drawable.icon_add);
		findMap.put("text", "查      询");
		findMap.put("onClick", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onFindSchedule();
			}
		});
		moreMenuList.add(findMap);
		this.createMoreMenu(moreMenuList);
	}
	
	/**
	 * The btn_more branch relies on popMoreMenu having been built, which createMoreMenu does only
	 * for two or more entries; onSelect supplies two.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			this.goBack();
		}else if(v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}
	
	/**
	 * Unregisters the adapter's receiver before finishing and returns RESULT_OK with an empty
	 * intent.
	 */
	private void goBack() {
		adapter.unregisterReceiver();
		Intent intent = new Intent();
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	//点击textview改变按钮状态
	public void onLineNotifyClick(View v) {
		switchNotify.toggle();
	}
	
	/**
	 * The loading dialog is shown on the calling thread. The request runs on a new thread, and
	 * each outcome (success, error code or exception) posts a runnable that dismisses the dialog.
	 */
	public void getScheduleList() {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable(){
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				// 创建WebService请求参数
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
						Utility.GetApplication(SchedulePlanActivity.this), true);
				try {
					reqMap.put("onlySelf", onlySelf);
					reqMap.put("beginTime", beginTime);
					reqMap.put("endTime", endTime);
					final HashMap<String, Object> resMap = ServerHelper.RequestService(
							"minva", "schedule/getList", reqMap, app);
					// Success only when "code" is present and its string form is "0"; the rows
					// under "things" are expected to be an Object[].
					if (resMap.containsKey("code")&& resMap.get("code").toString().equals("0")) {
						Object[] rowsMap = (Object[])resMap.get("things");
						Gson gson = Utility.CreateGson();
						// Rows are serialised back to JSON and parsed with a TypeToken to turn the
						// generic response objects into ScheduleElement instances.
						String rowsStr =Utility.CreateGson().toJson(rowsMap);
						final ArrayList<ScheduleElement> dataList = (ArrayList<ScheduleElement>)(gson.fromJson(rowsStr, new TypeToken<ArrayList<ScheduleElement>>(){}.getType()));
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,SchedulePlanActivity.this);
								// Clearing first means an empty or null result also removes the
								// previous entries; the new rows are then reversed from server
								// order.
								elements.clear();
								if (dataList != null && dataList.size() > 0) {
									elements.addAll(dataList);
									Collections.reverse(elements);
								}
								adapter.notifyDataSetChanged();
								// The notice text is shown only when the list ended up empty.
								if (elements.size()>0) {
									tv_notice.setVisibility(View.GONE);
								}else {
									tv_notice.setVisibility(View.VISIBLE);
								}
							}
						});
					}else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,SchedulePlanActivity.this);
								// On a non-zero code the list is left unchanged, and an alert
								// appears only if a non-null message came back.
								if(resMap.containsKey("message") && resMap.get("message") != null) {
									ApplicationHelper.Alert(SchedulePlanActivity.this, resMap.get(
											"message").toString());
								}
							}
						});
					}
				} catch (final Exception e) {
					// Any failure during the request or conversion lands here; a toast is shown
					// only when the exception has a non-empty message.
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,SchedulePlanActivity.this);
							if (!TextUtils.isEmpty(e.getMessage())) {
								Toast.makeText(SchedulePlanActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		}).start();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the create screen returns RESULT_OK for request code 1001.
		if (resultCode == RESULT_OK && requestCode == 1001) {
			getScheduleList();
		}
	}
	
	@Override
	public void changeAudioModel(String model, boolean isOpenBloothHeadset) {
		// "InsertEar" and "BloothEar" pass the flag to the adapter, "Screen" and "Background" stop
		// playback, and any other model only refreshes the list.
		if (adapter != null) {
			if (model.equals("InsertEar")) {
				adapter.setInsertEar(isOpenBloothHeadset);
			} else if (model.equals("BloothEar")) {
				adapter.setBloothEar(isOpenBloothHeadset);
			} else if (model.equals("Screen")) {
				adapter.stopAudio();
			} else if (model.equals("Background")) {
				adapter.stopAudio();
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through goBack so the receiver is unregistered and the result is set;
		// returning true consumes the event.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    // Playback is stopped here and again in onDestroy; both calls are guarded for a null
	    // adapter.
	    if(adapter!=null){
	       adapter.stopAudio();
		}
	 }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(adapter!=null){
			adapter.stopAudio();
		}

	}
	
	/**
	 * The button starts hidden, so with zero entries it stays invisible. With one entry the button
	 * itself becomes that entry: it shows the icon, or the text if there is no icon, and uses the
	 * entry's listener. With two or more entries a popup list is built, and the click listener set
	 * above shows it.
	 */
	@Override
	public void createMoreMenu(final List<Map<String, Object>> dataList) {
		final Button btnMore = (Button) this.findViewById(R.id.btn_more);
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SchedulePlanActivity.this.onToolButtonClick(btnMore);
			}

		});
		btnMore.setText("");
		btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.icon_more, 0);
		btnMore.setVisibility(View.INVISIBLE);
		if (dataList.size() != 0) {
			if (dataList.size() == 1) {
				HashMap<String, Object> menu = (HashMap<String, Object>) dataList
						.get(0);
				Integer iconId = (Integer) menu.get("img");
				if (iconId == null) {
					String name = menu.get("text").toString()
							.replaceAll(" ", "");
					btnMore.setText(name);
					btnMore.setCompoundDrawables(null, null, null, null);
				} else {
					btnMore.setText("");
					Drawable icon = getResources().getDrawable(iconId);
					// setCompoundDrawables draws nothing unless the drawable has bounds, so they
					// are set from its minimum size first.
					icon.setBounds(0, 0, icon.getMinimumWidth(),
							icon.getMinimumHeight());
					btnMore.setCompoundDrawables(null, null, icon, null);
				}

				View.OnClickListener onClickListener = (View.OnClickListener) menu
						.get("onClick");
				btnMore.setOnClickListener(onClickListener);

				btnMore.setVisibility(View.VISIBLE);
			} else {
				View contentView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.popupwindow_moremenu, null);
				ListView listView = (ListView) contentView
						.findViewById(R.id.list_moremenu);
				SimpleAdapter adp = new SimpleAdapter(this, dataList,
						R.layout.listview_moremenu, new String[] { "img","text" }, new int[] {
								R.id.img_mormenu, R.id.txt_mormenu });
				listView.setAdapter(adp);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Runs the chosen entry's own listener, then dismisses the popup unless
						// the activity is finishing.
						View.OnClickListener onClickListener = (View.OnClickListener) dataList
								.get(position).get("onClick");
						onClickListener.onClick(view);
						if (SchedulePlanActivity.this != null && !SchedulePlanActivity.this.isFinishing()) {
							popMoreMenu.dismiss();
						}
					}
				});
				popMoreMenu = new PopupWindow(contentView,
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				popMoreMenu.setFocusable(true);
				popMoreMenu.setOutsideTouchable(true);
				// Giving the popup a background drawable lets outside touches and the back key
				// dismiss it.
				popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
				btnMore.setVisibility(View.VISIBLE);
			}
		}
	}
	
	//日程查询
	private void onFindSchedule() {
		View v = LayoutInflater.from(this).inflate(
				R.layout.schedule_find_dialog, null);
		final RelativeLayout rl_start = (RelativeLayout) v.findViewById(R.id.rl_start);
		final RelativeLayout rl_end = (RelativeLayout) v.findViewById(R.id.rl_end);
		final TextView tv_title = (TextView)v.findViewById(R.id.title);
		final TextView tv_start = (TextView)v.findViewById(R.id.start_date);
		final TextView tv_end = (TextView)v.findViewById(R.id.end_date);
		Button btn_cancel = (Button)v.findViewById(R.id.cancel);
		Button btn_ok = (Button)v.findViewById(R.id.ok);
		tv_title.setText("日程查询");
		onDateClick(rl_start, tv_start);
		onDateClick(rl_end, tv_end);
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// Not cancelable, so the dialog closes only through Cancel or a valid OK.
		dialog.setCancelable(false);
		dialog.show();
		dialog.setContentView(v);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dialog.cancel();
				
			}
		});
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String start_time = tv_start.getText().toString();
				String end_time = tv_end.getText().toString();
				// Both dates are required; if either is missing a toast is shown and the dialog
				// stays open.
				if (TextUtils.isEmpty(start_time)) {
					Toast.makeText(SchedulePlanActivity.this, "请设置开始日期", Toast.LENGTH_SHORT).show();
				}else if (TextUtils.isEmpty(end_time)) {
					Toast.makeText(SchedulePlanActivity.this, "请设置结束日期", Toast.LENGTH_SHORT).show();
				}else {
					dialog.cancel();
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat simpf = new SimpleDateFormat("yyyy-MM-dd");
						Calendar calendar = Calendar.getInstance();
						// The picked start day is set to 00:00:00 and the end day to 23:59:59, so
						// both whole days are included in the query.
						calendar.setTime(simpf.parse(start_time));
						calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
						beginTime = sdf.format(calendar.getTime());
						calendar.setTime(simpf.parse(end_time));
						calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
						endTime = sdf.format(calendar.getTime());
						Utility.DebugMsg(beginTime+"---------------"+endTime);
						getScheduleList();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				
			}
		});
	}
	
	/**
	 * Opens a date picker set to today. Only the custom "完成" button writes the date, because the
	 * dialog's own date listener is null. The text is written into tv as "yyyy-MM-dd", which
	 * onFindSchedule reads back and parses.
	 */
	private void onDateClick(RelativeLayout rl,final TextView tv) {
		rl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						Calendar calendar = Calendar.getInstance();
						final DatePickerDialog mDialog = new DatePickerDialog(SchedulePlanActivity.this, 
								null,
								calendar.get(Calendar.YEAR), 
								calendar.get(Calendar.MONTH),
								calendar.get(Calendar.DAY_OF_MONTH));
						mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								DatePicker datePicker = mDialog.getDatePicker();
								int year = datePicker.getYear();
								int month = datePicker.getMonth();
								int day = datePicker.getDayOfMonth();
								Calendar resultC = Calendar.getInstance();
								// Only year, month and day are replaced, and the time of day stays
								// current; it is dropped by the date-only format.
								resultC.set(year, month, day);
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
								tv.setText(sdf.format(resultC.getTime()));
							}
						});
						mDialog.show();
						
					}
				});
				
				
			}
		});
	}
}
