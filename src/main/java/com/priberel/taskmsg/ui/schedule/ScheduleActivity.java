/*
 * Shows a schedule screen that pairs a swipeable month calendar with a list of schedule entries
 * fetched from a server for a chosen month, week or day. onCreate wires the views, lets
 * showCurrentData set beginTime and endTime to today, builds the first calendar grid, and half a
 * second later asks getScheduleList for that range. Flings on the grid go through
 * MyGestureListener to enterNextMonth or enterPrevMonth, which swap a fresh CalendarAdapter into
 * the ViewFlipper and then call onPN; onPN, like the month, week and day buttons, recomputes the
 * range, clears the list and fetches again. getScheduleList does its request on a background
 * thread and posts every list and dialog change back through handler. selectMWD, bt_year, bt_month
 * and selectDay are the shared state that tells each of these paths which range to build.
 */
package com.priberel.taskmsg.ui.schedule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.plugin.MeansGridView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.widget.MeansListView;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ScheduleActivity extends BaseActivity {
	private RelativeLayout addSchedule;
	private Button btnBack;
	private Button btnOk;
	private TextView title;
	private Button bt_showMonth;
	private Button bt_showWeek;
	private Button btn_showDay;
	private TextView tv_showMonth;
	private TextView tv_showYear;//年
	private TextView text_schedule;//显示无日程的提示
	/**
	 * Month (1 to 12) and year that ranges are built from; set by showCurrentData and onPN, read
	 * by the month, week and day buttons.
	 */
	private int bt_month;
	private int bt_year;
	private MeansListView listview;// 日程列表
	private LinearLayout showCalendar;
	/**
	 * Same list object the adapter displays, so it is always cleared and refilled in place and
	 * never replaced.
	 */
	private List<ScheduleElement> elements;
	/**
	 * Range of the most recent fetch; onActivityResult reuses it to refresh after an add or an
	 * edit.
	 */
	private Date beginTime;
	private Date endTime;
	private ScheduleAdapter adapter;
	private GestureDetector gestureDetector = null;// 添加手势识别
	private Handler handler;
	/**
	 * Mode string compared in onPN: only 月 and 日 trigger a fetch there. showCurrentData switches
	 * it to 日 during onCreate.
	 */
	private String selectMWD = "月";
	/**
	 * Static, so it outlives an activity instance; onCreate resets it to 0 so every new screen
	 * starts on the current month.
	 */
	private static int jumpMonth ;
	//每次滑动，增加或减去一个月,默认为0（即显示当前月）
	private static int jumpYear ;   //滑动跨越一年，则增加或者减去一年,默认为0(即当前年)
	public CalendarAdapter calV = null;
	private MeansGridView gridView = null;
	
	private int selectDay;
	private int selectMonth ;  //指定月
	private int currentYear ; //跳转到指定年
	public static View previousOnclickDateView = null; //上一个选中的日历Item
	/**
	 * Index 0 is the grid position, 1 the day, 2 the SpecialCalendar weekday value for the shown
	 * month; recoverStyle gets it back on the next tap.
	 */
	public static int[] previousOnclickDateViewPosition = new int[3]; //上一个选中的日历Item在当前月中的位置和其中的日期
	private LinearLayout linear;// 日期布局
	private ViewFlipper flipper;// 月份切换
	private int onlySelf=1;//默认只获取我的日程
	/**
	 * Entry whose voice clip was started last; the play-finished callback clears its playing flag.
	 */
	private ScheduleElement lastelement;
	private VoicePlayListener voicePlayListener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.schedule_arrange);
		// These three are static, so without this reset a reopened screen would start on the month
		// offset and selected cell of the previous instance.
		jumpMonth=0;
		jumpYear=0;
		previousOnclickDateView = null;
		btnBack = (Button) findViewById(R.id.btn_back);
		btnOk = (Button) findViewById(R.id.btn_ok);
		title = (TextView) findViewById(R.id.txt_title);
		bt_showMonth = (Button) findViewById(R.id.btn_showmonth);
		bt_showWeek = (Button) findViewById(R.id.btn_showweek);
		btn_showDay = (Button) findViewById(R.id.btn_showday);
		tv_showMonth = (TextView) findViewById(R.id.tv_show_month);
		tv_showYear = (TextView) findViewById(R.id.tv_show_year);
		text_schedule = (TextView) findViewById(R.id.text_notice);
		addSchedule = (RelativeLayout) findViewById(R.id.rl_add_schedule);
		showCalendar = (LinearLayout) findViewById(R.id.root_calendar_layout_id);
		listview = (MeansListView) findViewById(R.id.lv_show_schedule);
		handler = new Handler();
		// The adapter keeps this reference, which is why later code mutates elements and calls
		// notifyDataSetChanged instead of assigning a new list.
		elements = new ArrayList<ScheduleElement>();
		adapter = new ScheduleAdapter(this, elements);
		listview.setAdapter(adapter);
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The long-pressed entry goes to updateSchedule, which offers to edit it.
				ScheduleElement element = elements.get(position);
				updateSchedule(element);
				return true;
			}

		});
		setSelectButtonStatus(bt_showMonth);
		setButtonListener();
		setTitle();
		// Must run before initCalendar, because it sets currentYear, selectMonth and selectDay,
		// which the first CalendarAdapter is built from.
		showCurrentData();
		initCalendar();

		// One listener serves every playback started by onMsgClick; on finish it resets
		// lastelement and redraws the list.
		voicePlayListener = new VoicePlayListener() {

			@Override
			public void onFinish(String path) {
				if (lastelement != null) {
					lastelement.setPlaying(false);
					adapter.notifyDataSetChanged();
				}

			}
		};
		// The first fetch runs 500 ms later on the main thread, using the today range that
		// showCurrentData left in beginTime and endTime.
		handler.postDelayed(new Runnable() {
			public void run() {
				getScheduleList(onlySelf, beginTime, endTime);	
			}
		}, 500);
	}

	// 日历
	private void initCalendar() {
		// linear has to be assigned before addGridView, which reads its measured width.
		linear = (LinearLayout) findViewById(R.id.root_calendar_layout_id);
		gestureDetector = new GestureDetector(this, new MyGestureListener());
		
		flipper = (ViewFlipper) findViewById(R.id.flipper);
		// Empties the flipper so the new month grid is its only child at index 0.
		flipper.removeAllViews();
		calV = new CalendarAdapter(this, this, this.getResources(), jumpMonth, jumpYear,
				currentYear, selectMonth, selectDay);
		addGridView();
		gridView.setAdapter(calV);
		flipper.addView(gridView, 0);// 天数
	}

	/**
	 * ViewFlipper 添加各个 gridview
	 */
	private void addGridView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		// Before the first layout pass the measured width is 0, so columnWidth becomes 0; a
		// measured width of 700 gives 700 / 7 = 100 per column.
		int linearheight = linear.getMeasuredHeight();//也可以通过WindowMangager 获得
		int Width = linear.getMeasuredWidth();
		int gvWidth = Width;
		int columnWidth = (gvWidth / 7);
		int numberColumns = 7;
		gridView = new MeansGridView(this);
		gridView.setNumColumns(numberColumns);
		gridView.setColumnWidth(columnWidth);
		gridView.setGravity(Gravity.CENTER_HORIZONTAL);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 去除点击时的背景
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setOnTouchListener(new View.OnTouchListener() {
			// 将gridview中的触摸事件回传给gestureDetector
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false lets the grid still handle the touch itself, so item clicks work
				// while the detector watches for flings.
				ScheduleActivity.this.gestureDetector.onTouchEvent(event);
				return false;
			}
		});
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			//gridView中的每一个item的点击事件
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CalendarAdapter.DayNumber date = calV.getDateByClickItem(position);
				// 只响应当前显示月份中的日期
				if (date.getMonth() == calV.getShowMonth()) {
					// Undo the checked style of the earlier cell, unless the same cell was tapped
					// again.
					if (previousOnclickDateView != null && previousOnclickDateView != view) {
						calV.recoverStyle(previousOnclickDateView, previousOnclickDateViewPosition);
					}
					// When the shown month equals selectMonth, calV.preView is given
					// setCurrentBackground before the tapped cell is checked.
					if (date.getMonth() == selectMonth && calV.preView != null) {
						calV.setCurrentBackground(calV.preView);
					}
					//设置该日期背景，颜色响应(选中)
					calV.setCheckedBackground(view);
					previousOnclickDateView = view;
					int scheduleDay = calV.getDateByClickItem(position).getDay();
					int scheduleYear = calV.getShowYear();
					int scheduleMonth = calV.getShowMonth();
					
					//上一个ITEM记录
					previousOnclickDateViewPosition[0] = position;
					previousOnclickDateViewPosition[1] = scheduleDay;
					previousOnclickDateViewPosition[2] = new SpecialCalendar().getWeekdayOfMonth(scheduleYear, scheduleMonth);
					//记录当前的日
					selectDay = date.getDay();
					//记录数据及任务提醒
					onPN(date.getYear(), date.getMonth(), date.getDay());
				}
				
			}
		});
		
		gridView.setLayoutParams(params);
	}

	
	/**
	 * 滑动日历自动显示上个和下个月
	 */
	private void enterNextMonth(int gvFlag) {
		// 过渡动画
		addGridView(); // 添加一个gridView
		// jumpMonth is the offset from the current month; each swipe adds one and a new
		// CalendarAdapter is built from the total.
		jumpMonth++; // 下一个月
		calV = new CalendarAdapter(this, this, this.getResources(), jumpMonth, jumpYear,
				currentYear, selectMonth, selectDay);
		gridView.setAdapter(calV);
		// The new grid goes in at index 1 beside the current one at 0; after showNext animates to
		// it, removing index 0 leaves a single grid again.
		flipper.addView(gridView, gvFlag + 1);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_left_out));
		flipper.showNext();
		flipper.removeViewAt(0);
		// After 500 ms onPN updates the header and refetches for the new month, keeping the last
		// selectDay.
		handler.postDelayed(new Runnable() {
			public void run() {
				onPN(calV.getShowYear(), calV.getShowMonth(), selectDay);
			}
		}, 500);
	}

	private void enterPrevMonth(int gvFlag) {
		addGridView(); // 添加一个gridView
		jumpMonth--; // 上一个月

		calV = new CalendarAdapter(this, this, this.getResources(), jumpMonth, jumpYear,
				currentYear, selectMonth, selectDay);
		gridView.setAdapter(calV);
		flipper.addView(gridView, gvFlag + 1);
		flipper.setInAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_in));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.push_right_out));
		// showPrevious from index 0 wraps around to the only other child, the new grid at index 1,
		// so removing index 0 works the same way in this direction.
		flipper.showPrevious();
		flipper.removeViewAt(0);
		handler.postDelayed(new Runnable() {
			public void run() {
				onPN(calV.getShowYear(), calV.getShowMonth(), selectDay);
			}
		}, 500);
	}
	
	/**
	 * Shared by day taps and month swipes: stores year and month, updates the header, and fetches
	 * either the whole month (月) or selectDay (日). In 周 mode it only updates bt_year, bt_month and
	 * the header.
	 */
	private void onPN(int year, int month, int day) {
		bt_year = year;
		bt_month = month;
		tv_showYear.setText(year + "年");
		tv_showMonth.setText(month + "月");
		if (selectMWD.equals("月")) {
			Calendar calendarstart = Calendar.getInstance();
			// Calendar months run 0 to 11, so month 3 is set as 2; set() leaves the milliseconds
			// from getInstance() untouched.
			calendarstart.set(year, month-1, 1, 0, 0, 0);
			beginTime = calendarstart.getTime();
			Calendar calendaend = Calendar.getInstance();
			calendaend.set(year, month-1, Utility.totalDays(year, month), 23, 59, 59);
			endTime = calendaend.getTime();
			// The list is emptied and redrawn before the request so entries of the old range do
			// not linger while it runs.
			elements.clear();
			adapter.notifyDataSetChanged();
			text_schedule.setVisibility(View.GONE);
			getScheduleList(onlySelf,beginTime,endTime);
		} else if (selectMWD.equals("日")) {
			Calendar calendarstart = Calendar.getInstance();
			// Day mode pairs the new bt_year and bt_month with the last tapped or initial
			// selectDay.
			calendarstart.set(bt_year, bt_month - 1, selectDay, 0, 0, 0);
			beginTime = calendarstart.getTime();
			Calendar calendaend = Calendar.getInstance();
			calendaend.set(bt_year, bt_month - 1, selectDay, 23, 59, 59);
			endTime = calendaend.getTime();
			elements.clear();
			adapter.notifyDataSetChanged();
			text_schedule.setVisibility(View.GONE);
			getScheduleList(onlySelf, beginTime, endTime);
		}
	}

	// 月日周按键监听
	public void setButtonListener()
	{
      //设置月按钮监听
		bt_showMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String showMonth = "月";
				selectMWD = showMonth;
				setSelectButtonStatus(bt_showMonth);//设置button选择状态
				// Rebuilds the whole-month range from bt_year and bt_month, the month last shown
				// by onPN or showCurrentData.
				Calendar calendarstart = Calendar.getInstance();
				calendarstart.set(bt_year, bt_month-1, 1, 0, 0, 0);
				beginTime = calendarstart.getTime();
				Calendar calendaend = Calendar.getInstance();
				calendaend.set(bt_year, bt_month-1, Utility.totalDays(bt_year, bt_month), 23, 59, 59);
				endTime = calendaend.getTime();
				elements.clear();
				adapter.notifyDataSetChanged();
				text_schedule.setVisibility(View.GONE);
				getScheduleList(onlySelf,beginTime,endTime);
				//按月，显示日历布局
				showCalendar.setVisibility(View.VISIBLE);
				addSchedule.setVisibility(View.VISIBLE);
			}
		});
		
		
		//设置周按钮监听
		bt_showWeek.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String showWeek = "周";
				selectMWD = showWeek;
				setSelectButtonStatus(bt_showWeek);//设置Button选择状态
				// Starts from the selected day; the week found below runs Monday to Sunday around
				// it.
				Calendar calendar = Calendar.getInstance();
				calendar.set(bt_year, bt_month - 1, selectDay, 0, 0, 0);
				int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);
				// DAY_OF_WEEK 1 is Sunday; stepping back to Saturday (7) puts it in the week that
				// began the Monday before, since MONDAY (2) minus 7 shifts back 5 days.
				if (1 == dayWeek) {
					calendar.add(Calendar.DAY_OF_MONTH, -1);
				}
				// 设置一个星期的第一天，按中国的习惯一个星期的第一天是星期一
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
				int day = calendar.get(Calendar.DAY_OF_WEEK);
				// For a Wednesday (4) the shift is MONDAY (2) minus 4 = -2 days, landing on that
				// week's Monday.
				calendar.add(Calendar.DATE,
						calendar.getFirstDayOfWeek() - day);// 根据日历的规则，给当前日期减去星期几与一个星期第一天的差值
				calendar.set(Calendar.HOUR, 0);
				calendar.set(Calendar.MINUTE, 0);
				calendar.set(Calendar.SECOND, 0);
				beginTime = calendar.getTime(); // 周一
				// Six days after Monday gives the Sunday that ends the range.
				calendar.add(Calendar.DAY_OF_MONTH, 6);
				calendar.set(Calendar.HOUR, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);
				endTime = calendar.getTime(); // 周日
				elements.clear();
				adapter.notifyDataSetChanged();
				//按周,隐藏显示月日历的数据
				showCalendar.setVisibility(View.GONE);
				addSchedule.setVisibility(View.GONE);
				text_schedule.setVisibility(View.GONE);
				getScheduleList(onlySelf, beginTime, endTime);
				

			}
		});
		
		
		//设置日按钮监听
		btn_showDay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String showDay = "日";
				selectMWD = showDay;
				setSelectButtonStatus(btn_showDay);//设置Button选择状态
				Calendar calendarstart = Calendar.getInstance();
				calendarstart.set(bt_year, bt_month-1, selectDay, 0, 0, 0);
				beginTime = calendarstart.getTime();
				Calendar calendaend = Calendar.getInstance();
				calendaend.set(bt_year, bt_month-1,selectDay, 23, 59, 59);
				endTime = calendaend.getTime();
				elements.clear();
				adapter.notifyDataSetChanged();
				//按日，隐藏日历布局
				showCalendar.setVisibility(View.GONE);
				addSchedule.setVisibility(View.GONE);
				text_schedule.setVisibility(View.GONE);
				getScheduleList(onlySelf,beginTime,endTime);
			}
		});
		
		//监听添加日程按钮
		addSchedule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//添加日程的新页面
				Intent intent = new Intent(ScheduleActivity.this, AddScheduleActivity.class);
                // Request code 1002 makes onActivityResult refetch the current range when the new
                // entry is saved with RESULT_OK.
                ScheduleActivity.this.startActivityForResult(intent, 1002);
			}
		});
	}

	
	/**
	 * 获取服务器数据
	 */
	public void getScheduleList(final int onlySelf, final Date beginTime, final Date endTime) {
		final ProgressDialog pd = UIHelper.showLoadingDialog(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(
						Utility.GetApplication(ScheduleActivity.this), true);
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					reqMap.put("onlySelf", onlySelf);
					reqMap.put("beginTime", sdf.format(beginTime));
					reqMap.put("endTime", sdf.format(endTime));
					final HashMap<String, Object> resMap = ServerHelper
							.RequestService("minva", "schedule/getList",
									reqMap, app);
					// Code 0 means success; if code is absent, toString throws and the catch below
					// handles it.
					if (resMap.get("code").toString().equals("0")) {
						// 数据获取成功--填充至列表
						Object[] rowsMap = (Object[]) resMap
								.get("things");
						Gson gson = Utility.CreateGson();
						String rowsStr = gson.toJson(rowsMap);
						final ArrayList<ScheduleElement> lists = gson.fromJson(
								rowsStr,
								new TypeToken<ArrayList<ScheduleElement>>() {
								}.getType());
						handler.post(new Runnable() {

							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										ScheduleActivity.this);
								// Each reply replaces the whole list, so with two requests in
								// flight the one that arrives last decides what is shown.
								elements.clear();
								if (lists != null && lists.size() > 0) {
									elements.addAll(lists);
									// Entries are shown in the reverse of the server's order.
									Collections.reverse(elements);
								}
								adapter.notifyDataSetChanged();
								// The no-schedule notice appears only when the reply held no
								// entries.
								if (elements.size() > 0) {
									text_schedule.setVisibility(View.GONE);
								} else {
									text_schedule.setVisibility(View.VISIBLE);
								}
								
							}
						});
					} else if (resMap.containsKey("message")
							&& resMap.get("message") != null) {
						// 返回服务器错误信息
						handler.post(new Runnable() {

							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										ScheduleActivity.this);
								ApplicationHelper.Alert(
										ScheduleActivity.this,
										resMap.get("message").toString());
							}
						});

					} else {
						handler.post(new Runnable() {

							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										ScheduleActivity.this);
							}
						});
					}

				} catch (final Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {

						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									ScheduleActivity.this);
							// A toast appears only if the exception carries text; otherwise the
							// failure goes only to Utility.DebugError.
							if (!TextUtils.isEmpty(e.getMessage())) {
								Toast.makeText(ScheduleActivity.this,
										e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					});

				}
			}
		}).start();

	}

	@Override
	public void changeAudioModel(String type,boolean isVisiable){
		if(adapter!=null){
			if(type.equals("InsertEar")){
				adapter.setInsertEar(isVisiable);
			}else if(type.equals("BloothEar")){
				adapter.setBloothEar(isVisiable);
			}else if(type.equals("Screen")){
				adapter.stopAudio();
			}else if(type.equals("Background")){
				adapter.stopAudio();
			}
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Playback stops whenever the activity is no longer visible.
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
	public void setTitle() {
		btnBack.setText("返回");
		title.setText("日程安排");
		btnOk.setText("");
		// setCompoundDrawables needs explicit bounds, so the icon is sized to its minimum
		// dimensions before it is placed on the right of btnOk.
		Drawable icon = getResources().getDrawable(R.drawable.schedulelist);
		icon.setBounds(0, 0, icon.getMinimumWidth(),
				icon.getMinimumHeight());
		btnOk.setCompoundDrawables(null, null, icon, null);
	}
	public void updateSchedule(final ScheduleElement element){
		// Posted to handler, so the dialog opens after the current long-press event completes;
		// confirming opens AddScheduleActivity with the entry id under update and request code
		// 1001.
		handler.post(new Runnable() {
			public void run() {
				DialogHelper dialog=new DialogHelper(ScheduleActivity.this,"修改");
				dialog.showDialog(new DialogHelper.OnDialogListener() {
					
					@Override
					public void onClick() {
						Intent intent = new Intent(ScheduleActivity.this,AddScheduleActivity.class);
						intent.putExtra("update", element.getId());
						ScheduleActivity.this.startActivityForResult(intent, 1001);
					}
				});
				
			}
		});
	}
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			this.goBack();
		} else if (v.getId() == R.id.btn_ok) {
			// 显示日程计划列表
			Intent intent = new Intent(this, SchedulePlanActivity.class);
			// Request code 1001 means a RESULT_OK return from the plan list refetches the current
			// range.
			startActivityForResult(intent, 1001);
		}
	}
	private void goBack(){
		// Both the back button and the Back key finish through here, after the adapter unregisters
		// its receiver.
		adapter.unregisterReceiver();
		this.finish();
	}
	public void showCurrentData() {

		// Sets today as both the selected and the shown date and builds the 日 range for it, which
		// the delayed first fetch in onCreate uses.
		try {
			// 显示当前日期
			Calendar calendar = Calendar.getInstance();
			currentYear = calendar.get(Calendar.YEAR);
			selectMonth = (calendar.get(Calendar.MONTH) + 1);
			selectDay = calendar.get(Calendar.DAY_OF_MONTH);
			bt_year = currentYear;
			bt_month = selectMonth;
			tv_showYear.setText(currentYear + "年");
			tv_showMonth.setText(selectMonth + "月");
			String showDay = "日";
			selectMWD = showDay;
			Calendar calendarstart = Calendar.getInstance();
			calendarstart.set(bt_year, bt_month - 1, selectDay, 0, 0, 0);
			beginTime = calendarstart.getTime();
			Calendar calendaend = Calendar.getInstance();
			calendaend.set(bt_year, bt_month - 1, selectDay, 23, 59, 59);
			endTime = calendaend.getTime();

		} catch (Exception e) {
		}
	}

	public void setSelectButtonStatus(Button selectBt) {
		// Buttons are matched by reference: the chosen one gets white text on dark grey, the other
		// two black text on light grey.
		Button[] bts = { bt_showMonth, bt_showWeek, btn_showDay };
		for (Button bt : bts) {
			if (bt == selectBt) {
				// 设置为白色，选中状态
				bt.setTextColor(Color.WHITE);
				bt.setBackgroundColor(Color.parseColor("#A9A9A9"));
			} else {
				bt.setTextColor(Color.BLACK);
				bt.setBackgroundColor(Color.parseColor("#DCDCDC"));
			}
		}
	}
	public void onMsgClick(ScheduleElement element, String path) {
		// Remembered so voicePlayListener can clear this entry's playing flag when the clip ends.
		lastelement = element;
		int mode = 0;
		// Mode 1 only when the user's chatVoiceCall setting reads as true; any other text, null
		// included, parses as false and keeps mode 0.
		if(Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue())){
			mode = 1;
		}
		MediaHelper.PlayVoiceFile(path, mode,this, voicePlayListener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Both edit (1001) and add (1002) refetch with the last beginTime and endTime; any other
		// result code is ignored.
		if (resultCode == RESULT_OK) {
			if (requestCode == 1001 || requestCode == 1002) { //修改成功，刷新listview
				text_schedule.setVisibility(View.GONE);
				getScheduleList(onlySelf, beginTime, endTime);
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key is consumed so the screen always closes through goBack.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			this.goBack();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
		
	}
	/**
	 * A fling counts when the finger travels more than 50 px horizontally with horizontal speed
	 * above 10; starting at x 300 and ending at x 200 gives 100, so the next month is shown.
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Always 0 here, so each new grid is placed at index 1 next to the current one.
			int gvFlag = 0;// 每次添加gridview到viewflipper中时给的标记
			if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 10) {
				// 像左滑动
				enterNextMonth(gvFlag);
			} else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 10) {
				// 向右滑动
				enterPrevMonth(gvFlag);
			} else {
				return false;
			}

			return true;
		}
	}

}
