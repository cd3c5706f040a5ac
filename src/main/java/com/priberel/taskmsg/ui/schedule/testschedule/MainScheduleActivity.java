/*
 * Shows the signed-in user's schedule entries for one month, week or day, fetched from the server
 * for the range held in beginTime and endTime. onCreate sets the range to the current month and
 * wires the three mode buttons; each button recomputes the range from currentYear, selectMonth and
 * selectDay and reloads. A broadcast with action "sendDate" changes the selected date, and the
 * receiver recomputes the range for whichever mode selectMWD records. getScheduleList runs the
 * request on a worker thread and posts every view change back through handler. Results from the
 * plan and add screens, when RESULT_OK, reload the same range.
 */
package com.priberel.taskmsg.ui.schedule.testschedule;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.audio.VoicePlayListener;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.schedule.AddScheduleActivity;
import com.priberel.taskmsg.ui.schedule.ScheduleAdapter;
import com.priberel.taskmsg.ui.schedule.ScheduleElement;
import com.priberel.taskmsg.ui.schedule.SchedulePlanActivity;
import com.priberel.taskmsg.ui.schedule.testschedule.widget.CalendarManager;
import com.priberel.taskmsg.ui.schedule.testschedule.widget.CollapseCalendarView;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDate;

/**
 * Holds the selected date and current mode as fields, so the buttons, the broadcast receiver and
 * onActivityResult all compute from and reload the same range.
 */
public class MainScheduleActivity extends BaseActivity {
    private Button bt_showMonth;   //月
    private Button bt_showWeek;         //周
    private Button btn_showDay;         //日
    /**
     * Sent to the server as the "onlySelf" argument on every request; no code in this class
     * changes it from 1.
     */
    private int onlySelf = 1;

    private RelativeLayout rlAddSchedule;      //添加日程

    private ListView lvShowSchedule; //所有的日程的列表
    private List<ScheduleElement> scheduleElementsList; //所有的日程
    private ScheduleAdapter scheduleAdapter;
    private CollapseCalendarView mCalendarView;

    private TextView tv_showMonth;        //xx月
    private TextView tv_showYear;         //xx年
    /**
     * One of "月", "周" or "日"; the broadcast receiver compares against these exact strings, and any
     * other value falls through to the day range.
     */
    private String selectMWD = "月";      //显示选择是日还是月  周
    private LinearLayout llShowTime;      //显示日时间
    /**
     * Null until onCreate computes the first range; onActivityResult reuses the last computed
     * pair, so a reload keeps the current view.
     */
    private Date beginTime;               //请求时间的起始时间
    private Date endTime;                 //请求时间的结束时间
    private int currentYear;
    /**
     * Stored 1-based (1 to 12), so every Calendar.set call subtracts 1 to get Calendar's 0-based
     * month.
     */
    private int selectMonth;
    private int selectDay;
    private TextView tv_notice;           //提示文本

    private TextView tv_ShowZero, tv_ShowOne, tv_ShowSix, tv_ShowFive, tv_ShowFour, tv_ShowThree, tv_ShowTwo;
    private TextView tv_ShowSeven, tv_ShowEight, tv_ShowNine, tv_ShowTen, tv_ShowEleven, tv_ShowTwelve, tv_ShowThirteen;
    private TextView tv_ShowFourteen, tv_ShowFifteen, tv_ShowSixteen, tv_ShowSeventeen, tv_ShowEighteen, tv_ShowNinteen;
    private TextView tv_ShowTwenty, tv_ShowTwentyOne, tv_ShowTwentyTwo, tv_ShowTwentyThree;

    private VoicePlayListener voicePlayListener;

    /**
     * The entry whose voice clip was last started, kept so the finish listener can clear its
     * playing flag.
     */
    private ScheduleElement lastelement;

    /**
     * Created in onCreate on the main thread, so runnables posted from the worker thread or the
     * receiver run where views may be touched.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule_main);

        Button btnBack = (Button) findViewById(R.id.btn_back);
        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        btnBack.setText("返回");
        txtTitle.setText("日程安排");

        //添加更多页面跳转
        Button btnMore = (Button)findViewById(R.id.btn_more);
        // Starts the plan list with request code 1001; onActivityResult reloads the list when that
        // screen returns RESULT_OK.
        btnMore.setVisibility(View.VISIBLE);
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.schedulelist, 0);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainScheduleActivity.this, SchedulePlanActivity.class);
                startActivityForResult(intent, 1001);
            }
        });

        // Built with today as the selected date, month state, and today through one year ahead as
        // its two further dates.
        CalendarManager manager = new CalendarManager(LocalDate.now(), CalendarManager.State.MONTH, LocalDate.now(), LocalDate.now().plusYears(1));

        lvShowSchedule = (ListView) findViewById(R.id.lv_show_schedule);  //显示日程安排的列表
        mCalendarView = (CollapseCalendarView) findViewById(R.id.calendar); //日历
        rlAddSchedule = (RelativeLayout) findViewById(R.id.rl_add_schedule);      //添加按钮

        bt_showMonth = (Button) findViewById(R.id.btn_showmonth);
        bt_showWeek = (Button) findViewById(R.id.btn_showweek);
        btn_showDay = (Button) findViewById(R.id.btn_showday);
        tv_showMonth = (TextView) findViewById(R.id.tv_show_month);
        tv_showYear = (TextView) findViewById(R.id.tv_show_year);
        llShowTime = (LinearLayout) findViewById(R.id.ll_showTime);
        tv_notice = (TextView) findViewById(R.id.text_notice);
        tv_ShowZero = (TextView) findViewById(R.id.tv_showzero);
        tv_ShowOne = (TextView) findViewById(R.id.tv_showone);
        tv_ShowTwo = (TextView) findViewById(R.id.tv_showtwo);
        tv_ShowThree = (TextView) findViewById(R.id.tv_showthree);
        tv_ShowFour = (TextView) findViewById(R.id.tv_showfour);
        tv_ShowFive = (TextView) findViewById(R.id.tv_showfive);
        tv_ShowSix = (TextView) findViewById(R.id.tv_showsix);
        tv_ShowSeven = (TextView) findViewById(R.id.tv_showseven);
        tv_ShowEight = (TextView) findViewById(R.id.tv_showeight);
        tv_ShowNine = (TextView) findViewById(R.id.tv_shownine);
        tv_ShowTen = (TextView) findViewById(R.id.tv_showten);
        tv_ShowEleven = (TextView) findViewById(R.id.tv_showeleven);
        tv_ShowTwelve = (TextView) findViewById(R.id.tv_showtwelve);
        tv_ShowThirteen = (TextView) findViewById(R.id.tv_showthirteen);
        tv_ShowFourteen = (TextView) findViewById(R.id.tv_showfourteen);
        tv_ShowFifteen = (TextView) findViewById(R.id.tv_showfifteen);
        tv_ShowSixteen = (TextView) findViewById(R.id.tv_showsixteen);
        tv_ShowSeventeen = (TextView) findViewById(R.id.tv_showseventeen);
        tv_ShowEighteen = (TextView) findViewById(R.id.tv_showeighteen);
        tv_ShowNinteen = (TextView) findViewById(R.id.tv_showninteen);
        tv_ShowTwenty = (TextView) findViewById(R.id.tv_showtwenty);
        tv_ShowTwentyOne = (TextView) findViewById(R.id.tv_showtwentyone);
        tv_ShowTwentyTwo = (TextView) findViewById(R.id.tv_showtwentytwo);
        tv_ShowTwentyThree = (TextView) findViewById(R.id.tv_showtwentythree);


        mCalendarView.init(manager);
        mCalendarView.setVisibility(View.VISIBLE);
        // Starts empty so the voice listener and the first response handler always have a list to
        // work with.
        scheduleElementsList = new ArrayList<ScheduleElement>();

        handler = new Handler();

        // Month is highlighted first because selectMWD starts as "月" and the range computed below
        // is the current month.
        setSelectButtonStatus(bt_showMonth);

        try {
            Calendar calendar = Calendar.getInstance();   //当前时间对象
            currentYear = calendar.get(Calendar.YEAR);           //当前的年
            selectMonth = (calendar.get(Calendar.MONTH) + 1); //当前的月
            selectDay = calendar.get(Calendar.DATE);     //当前的日
            tv_showYear.setText(currentYear + "年");
            tv_showMonth.setText(selectMonth + "月");
            Calendar calendarstart = Calendar.getInstance();
            // Month range starts on day 1 at 00:00:00; the month is passed back as 0-based.
            calendarstart.set(currentYear, selectMonth - 1, 1, 0, 0, 0);
            beginTime = calendarstart.getTime();

            Calendar calendaend = Calendar.getInstance();
            // Ends on the month's last day at 23:59:59, e.g. February 2024 gives totalDays = 29,
            // so 2024-02-29 23:59:59.
            calendaend.set(currentYear, selectMonth - 1, totalDays(currentYear, selectMonth), 23, 59, 59);
            endTime = calendaend.getTime();
        } catch (Exception e) {

        }

        //bt_showMonth
        bt_showMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode must be recorded before reloading so later date broadcasts recompute a
                // month range too.
                selectMWD = "月";
                setSelectButtonStatus(bt_showMonth);

                //设置月的开始与结束时间
                Calendar calendarstart = Calendar.getInstance();
                calendarstart.set(currentYear, selectMonth - 1, 1, 0, 0, 0);
                beginTime = calendarstart.getTime();

                Calendar calendaend = Calendar.getInstance();
                calendaend.set(currentYear, selectMonth - 1, totalDays(currentYear, selectMonth), 23, 59, 59);
                endTime = calendaend.getTime();

                // The calendar and add button stay visible only in month mode; week and day mode
                // hide both.
                getScheduleList(onlySelf, beginTime, endTime);
                mCalendarView.setVisibility(View.VISIBLE);
                rlAddSchedule.setVisibility(View.VISIBLE);
                lvShowSchedule.setVisibility(View.VISIBLE);
                llShowTime.setVisibility(View.GONE);
                tv_notice.setVisibility(View.GONE);
            }
        });

        //bt_showWeek
        bt_showWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMWD = "周";
                setSelectButtonStatus(bt_showWeek);

                //设置周的开始与结束时间
                Calendar calendar = Calendar.getInstance();
                // Week range is built around the selected day, not around today.
                calendar.set(currentYear, selectMonth - 1, selectDay, 0, 0, 0);
                int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);//获得当前日期是一个星期的第几天
                // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7 whatever the first day of the week
                // is; a Sunday is stepped back to Saturday so it lands in the week that began the
                // Monday before.
                if (1 == dayWeek) {
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }
                //国家人性化显示，以周一作为第一天
                calendar.setFirstDayOfWeek(Calendar.MONDAY);//设置一个星期的第一天，按中国的习惯一个星期的第一天是星期一
                int day = calendar.get(Calendar.DAY_OF_WEEK);//获得当前日期是一个星期的第几天
                // Moves back to Monday: MONDAY is 2, so Wednesday 2024-05-15 (day 4) moves -2 to
                // 2024-05-13; Sunday 2024-05-19 became Saturday (7) above and moves -5 to the same
                // Monday.
                calendar.add(Calendar.DATE, calendar.getFirstDayOfWeek() - day);
                // HOUR is the 12-hour field; AM_PM is still AM from the set call above, so 0 keeps
                // midnight, and 23 below rolls leniently to 23:00.
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                beginTime = calendar.getTime();     //周开始时间

                // Six days after Monday is the Sunday that ends the week, e.g. 2024-05-19
                // 23:59:59.
                calendar.add(Calendar.DATE, 6);
                calendar.set(Calendar.HOUR, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                endTime = calendar.getTime();      //周结束时间
                getScheduleList(onlySelf, beginTime, endTime);
                mCalendarView.setVisibility(View.GONE);
                rlAddSchedule.setVisibility(View.GONE);
                lvShowSchedule.setVisibility(View.VISIBLE);
                llShowTime.setVisibility(View.GONE);
                tv_notice.setVisibility(View.GONE);
            }
        });

        //btn_showDay
        btn_showDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMWD = "日";
                setSelectButtonStatus(btn_showDay);

                // Day range covers only the selected date, from 00:00:00 to 23:59:59.
                Calendar calendarstart = Calendar.getInstance();
                calendarstart.set(currentYear, selectMonth - 1, selectDay, 0, 0, 0);
                beginTime = calendarstart.getTime();

                Calendar calendaend = Calendar.getInstance();
                calendaend.set(currentYear, selectMonth - 1, selectDay, 23, 59, 59);
                endTime = calendaend.getTime();

                getScheduleList(onlySelf, beginTime, endTime);

                mCalendarView.setVisibility(View.GONE);
                rlAddSchedule.setVisibility(View.GONE);
                lvShowSchedule.setVisibility(View.VISIBLE);
                llShowTime.setVisibility(View.GONE);
                tv_notice.setVisibility(View.GONE);
            }
        });

        //添加日程
        rlAddSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainScheduleActivity.this, AddScheduleActivity.class);
                // Request code 1002 lets onActivityResult reload after an entry is added.
                startActivityForResult(intent, 1002);
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //播放语音结束监听
        voicePlayListener = new VoicePlayListener() {
            @Override
            public void onFinish(String path) {
                // Null until an entry's voice has been played through onMsgClick.
                if(lastelement!=null) {
                    lastelement.setPlaying(false);
                    scheduleAdapter.notifyDataSetChanged();
                }
            }
        };

        //接受广播

        IntentFilter filter = new IntentFilter(
                "sendDate");
        // broadcastReceiver is a field initializer, so it already exists here even though it is
        // declared further down.
        registerReceiver(broadcastReceiver, filter);

        //向服务器加载列表数据
        getScheduleList(onlySelf, beginTime, endTime);
    }

    /**
     * 向服务器加载指定时间段内的日程列表
     */
    public void getScheduleList(final int onlySelf, final Date beginTime, final Date endTime) {
        // The dialog is shown on the calling thread, and the finally block below always posts its
        // dismissal, whether the request succeeds, fails or throws.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);

        new Thread() {
            // Set on the worker thread and read by the posted runnable in finally; null means no
            // toast.
            String error = null;

            public void run() {
                // Built before the try block, so an exception from it escapes run and no dismissal
                // is posted.
                HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(MainScheduleActivity.this), true);
                try {
                    // Dates go to the server as local wall time, e.g. 2024-05-13 00:00:00.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    reqMap.put("onlySelf", onlySelf);
                    reqMap.put("beginTime", sdf.format(beginTime));
                    reqMap.put("endTime", sdf.format(endTime));

                    //向服务器请求数据
                    HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "schedule/getList", reqMap, Utility.GetApplication(MainScheduleActivity.this));
                    // Only code "0" is success; a missing "code" throws a NullPointerException,
                    // which the catch below turns into an error toast.
                    if (resMap.get("code").toString().equals("0")) {
                        Object[] rowsMap = (Object[]) resMap.get("things");
                        Gson gson = Utility.CreateGson();
                        // The "things" array is written back to JSON and parsed again so the
                        // generic rows come out as typed ScheduleElement objects.
                        String rowsStr = Utility.CreateGson().toJson(rowsMap);
                        final ArrayList<ScheduleElement> element = gson.fromJson(rowsStr, new TypeToken<ArrayList<ScheduleElement>>() {
                        }.getType());
                        // This post is queued before the one in finally, so the list is refreshed
                        // before the dialog is dismissed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                scheduleElementsList.clear();
                                // A null or empty result is treated the same: an empty list is
                                // shown with the notice text.
                                if (element != null && element.size() > 0) {

                                    scheduleElementsList.addAll(element);

                                    // A new adapter is built on each load rather than reusing the
                                    // old one, so onFinish afterwards refreshes whichever adapter
                                    // was built last.
                                    scheduleAdapter = new ScheduleAdapter(MainScheduleActivity.this, scheduleElementsList);
                                    lvShowSchedule.setAdapter(scheduleAdapter);
                                    scheduleAdapter.notifyDataSetChanged();
                                } else {
                                    // A fresh list replaces the field, so an adapter built by an
                                    // earlier load no longer shares it.
                                    scheduleElementsList = new ArrayList<ScheduleElement>();
                                    scheduleAdapter = new ScheduleAdapter(MainScheduleActivity.this, scheduleElementsList);
                                    lvShowSchedule.setAdapter(scheduleAdapter);
                                    tv_notice.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } else {
                        // A failed code leaves the current list on screen and only shows a toast.
                        if (resMap.containsKey("message")) {
                            error = "加载数据失败:" + resMap.get("message").toString();
                        } else {
                            error = "加载数据失败";
                        }
                    }
                } catch (Exception e) {
                    Utility.DebugError(e);
                    error = "加载数据失败：" + e.getMessage();
                } finally {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            UIHelper.dismissLoadingDialog(pd, MainScheduleActivity.this);
                            if (error != null) {
                                ApplicationHelper.toastShort(MainScheduleActivity.this, error);
                            }
                        }
                    });

                }
            }
        }.start();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code, such as a cancelled screen, leaves the list as it is.
        if(resultCode== RESULT_OK){
            if(requestCode==1001||requestCode==1002){
                // The notice is hidden first; the response handler shows it again if the range is
                // still empty.
                tv_notice.setVisibility(View.GONE);
                getScheduleList(onlySelf,beginTime,endTime);
            }
        }
    }

    /**
     * 接受广播
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Expects an "args" extra laid out as year, separator, month, separator, day, e.g.
            // "2024-05-15" gives 2024, 5 and 15; a shorter or non-numeric string throws here.
            String thistime = intent.getExtras().getString("args");
            currentYear = Integer.parseInt(thistime.substring(0, 4));
            selectMonth = Integer.parseInt(thistime.substring(5, 7));
            selectDay = Integer.parseInt(thistime.substring(8, 10));

            // Posted so the header text is set through handler, the same way the worker's results
            // reach the views.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    tv_showMonth.setText(selectMonth + "月");
                    tv_showYear.setText(currentYear + "年");
                }
            });

            // The range rebuilt here matches the one the matching mode button builds, so a date
            // change keeps the current mode.
            if (selectMWD.equals("月")) {
                Calendar calendarstart = Calendar.getInstance();
                calendarstart.set(currentYear, selectMonth - 1, 1, 0, 0, 0);
                beginTime = calendarstart.getTime();

                Calendar calendaend = Calendar.getInstance();
                calendaend.set(currentYear, selectMonth - 1, totalDays(currentYear, selectMonth), 23, 59, 59);
                endTime = calendaend.getTime();

            } else if (selectMWD.equals("周")) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(currentYear, selectMonth - 1, selectDay, 0, 0, 0);
                int dayWeek = calendar.get(Calendar.DAY_OF_WEEK);//获得当前日期是一个星期的第几天
                // Same Sunday step-back as the week button: Sunday is moved to Saturday so it
                // belongs to the week starting the Monday before.
                if (1 == dayWeek) {
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }
                calendar.setFirstDayOfWeek(Calendar.MONDAY);//设置一个星期的第一天，按中国的习惯一个星期的第一天是星期一
                int day = calendar.get(Calendar.DAY_OF_WEEK);//获得当前日期是一个星期的第几天
                // MONDAY (2) minus the current day moves back to that week's Monday, and six days
                // later is its Sunday.
                calendar.add(Calendar.DATE, calendar.getFirstDayOfWeek() - day);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                beginTime = calendar.getTime(); //周开始时间

                calendar.add(Calendar.DATE, 6);
                calendar.set(Calendar.HOUR, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                endTime = calendar.getTime(); //周结束时间
            } else {
                Calendar calendarstart = Calendar.getInstance();
                calendarstart.set(currentYear, selectMonth - 1, selectDay, 0, 0, 0);
                beginTime = calendarstart.getTime();

                Calendar calendaend = Calendar.getInstance();
                calendaend.set(currentYear, selectMonth - 1, selectDay, 23, 59, 59);
                endTime = calendaend.getTime();
            }

            // Fetches the new range immediately; the notice is hidden here and shown again by the
            // response handler if the range is empty.
            getScheduleList(onlySelf, beginTime, endTime);
            tv_notice.setVisibility(View.GONE);
        }
    };

    /**
     * Called with an entry and the path of its voice file; the entry is kept so voicePlayListener
     * can clear its playing flag when playback finishes.
     */
    public void onMsgClick(final ScheduleElement element, String path) {
        this.lastelement = element;
        int mode=0;
        // Boolean.parseBoolean is true only for "true" in any case, so any other setting value
        // leaves mode 0; a true setting switches playback to mode 1.
        Boolean isVoiceSpeaker = Boolean.parseBoolean(app.getCurrentUser(false).settings.get("chatVoiceCall").getValue());
        if(isVoiceSpeaker){
            mode=1;
        }
        MediaHelper.PlayVoiceFile(path, mode,this, voicePlayListener);
    }


    /**
     * 计算月份的天数
     */
    public int totalDays(int year, int month) {
        int endDay;
        if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8 || month == 10 || month == 12) {
            endDay = 31;
        } else if (month == 2) {
            if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
                endDay = 29;
            } else {
                endDay = 28;
            }
        } else {
            // Any month outside 1 to 12 also lands here and gets 30.
            endDay = 30;
        }
        return endDay;
    }

    /**
     * Compares by reference, so exactly the passed button gets white text on #A9A9A9 and the other
     * two get black on #DCDCDC; a button not in the array leaves all three unselected.
     */
    public void setSelectButtonStatus(Button selectBt) {
        Button[] bts = new Button[]{bt_showMonth, bt_showWeek, btn_showDay};
        for (Button bt : bts) {
            if (bt == selectBt) {
                bt.setTextColor(Color.WHITE);
                bt.setBackgroundColor(Color.parseColor("#A9A9A9"));
            } else {
                bt.setTextColor(Color.BLACK);
                bt.setBackgroundColor(Color.parseColor("#DCDCDC"));
            }
        }
    }
}
