/*
 * Shows counts of submitted reports grouped by day, week or month, and opens ReportDetail for a
 * tapped row. Three toggles pick the grouping and two spinners pick the year and month; these only
 * update fields until loadData turns them into a date range. loadData sends the request on a
 * worker thread and posts the parsed rows back through a main-thread Handler into countList, the
 * same list the adapter draws from. Tapping a row converts its period value into the extras
 * ReportDetail expects, and returning from that page reloads the counts.
 */
package com.priberel.taskmsg.ui.workReport;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 汇报统计页面
 */
public class ReportStatistics extends BaseActivity
{
    /**
     * Derived in loadData from year, month and type rather than set directly.
     */
    String beginDate;//开始日期
    String endDate;//结束日期
    private Handler handler;// 刷新Handler
    private ReportStatisticsAdapter adapter;
    
    private List<String> yearList= new ArrayList<String>();
    private List<String> monthList = new ArrayList<String>();
    private ArrayAdapter<String> yearAdapter;
    private ArrayAdapter<String> monthAdapter;
    
    //日周月报类型
    private ToggleButton tb_day;
    private ToggleButton tb_week;
    private ToggleButton tb_month;

    private ListView lv_workcircle;
    /**
     * The same list instance is handed to the adapter, so clearing or filling it and then calling
     * notifyDataSetChanged refreshes the rows.
     */
    private List<ReoprtData> countList;
    
    //html请求的参数类
    String type;
    String year;
    String month;
    String day;
    private Spinner sp_year;
    private TextView wenyue;
    private Spinner sp_month;
    private Button btQuery;

    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_statistics);
        // Created on the main thread, so work posted to it from the loader thread runs on the UI
        // thread.
        handler = new Handler();
        
        // 标题栏
        Button btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setText("返回");
        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_title.setText("汇报统计");
        
        wenyue = (TextView) findViewById(R.id.yue);
        btQuery = (Button) findViewById(R.id.bt_query);
        sp_year = (Spinner) findViewById(R.id.sp_year);
        sp_month = (Spinner) findViewById(R.id.sp_month);
        tb_day = (ToggleButton) findViewById(R.id.tb_day);
        tb_week = (ToggleButton) findViewById(R.id.tb_week);
        tb_month = (ToggleButton) findViewById(R.id.tb_month);
        
        adapter = new ReportStatisticsAdapter(this);
        lv_workcircle = (ListView) findViewById(R.id.lv_workcircle);
        lv_workcircle.setAdapter(adapter);
        countList = new ArrayList<ReoprtData>();
        adapter.setData(countList);
        // Starts in day mode for the current month.
        tb_day.setChecked(true);
        type = "day";
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to get a value from 1 to 12.
        int currentMonth = c.get(Calendar.MONTH)+1;
        year = currentYear+"";
        month = currentMonth+"";
        //初始化时加载一次数据
        loadData(true);
        int i;
        // Years 2010 through 2030, stored as strings so indexOf can find the current year for the
        // initial selection.
        for (i=2010;i<2031;i++) {
            yearList.add(i+"");
        }
        int yearLocation = yearList.indexOf(currentYear+"");
        for (i=1;i<13;i++) {
            monthList.add(i+"");
        }
        // Month strings are unpadded, 1 to 12, the same form the month field uses.
        int monthLocation = monthList.indexOf(currentMonth+"");
        yearAdapter = new ArrayAdapter<String>(this,R.layout.spinner,yearList);
        monthAdapter = new ArrayAdapter<String>(this,R.layout.spinner,monthList);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_month.setAdapter(monthAdapter);
        sp_year.setAdapter(yearAdapter);
        sp_year.setSelection(yearLocation);
        sp_month.setSelection(monthLocation);
        //listview的点击事件
        lv_workcircle.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                Intent intent = new Intent(ReportStatistics.this,ReportDetail.class);
                ReoprtData reoprtData = countList.get(position);
                // In week mode the row's raw value is passed on unchanged as yearWeek.
                if(type.equals("week")){
                    intent.putExtra("yearWeek", reoprtData.getData());
                }else if(type.equals("month")){
                    // A month value such as year,5 becomes year-5-01; the lenient parse accepts
                    // the single-digit month.
                    String beginDate = reoprtData.getData().replace(",", "-") + "-01";//开始日期
                    String endDate = "";//结束日期
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Calendar firstDay = Calendar.getInstance();
                    try
                    {
                        firstDay.setTime(sdf.parse(beginDate));
                        // getActualMaximum gives the month's length, so month 2 of a leap year
                        // ends on day 29 and endDate formats as year-02-29.
                        firstDay.set(Calendar.DAY_OF_MONTH, firstDay.getActualMaximum(Calendar.DAY_OF_MONTH));
                        endDate = sdf.format(firstDay.getTime());
                    }
                    catch (ParseException e)
                    {
                        Utility.DebugError(e);
                    }
                    intent.putExtra("beginDate", beginDate);
                    intent.putExtra("endDate", endDate);
                }else if(type.equals("day")){
                    intent.putExtra("beginDate", reoprtData.getData());
                    intent.putExtra("endDate", reoprtData.getData());
                }
                // Started for result 1001 so that returning from the detail page reloads the
                // counts.
                startActivityForResult(intent,1001);
            }
        });
        sp_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                    int arg2, long arg3)
            {
                // Choosing a year or month only updates the field; nothing reloads until the query
                // button or a mode toggle is pressed.
                year = yearList.get(arg2);
                arg0.setVisibility(android.view.View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        
        sp_month.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                    long arg3)
            {
                month = monthList.get(arg2);
                arg0.setVisibility(android.view.View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });
        btQuery.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                loadData(true);
            }
        });
    }
    /**
     * 加载汇报数
     * @param clear
     */
    public void loadData(final boolean clear)
    {
        //根据月份设置每月有多少天
        if(Integer.parseInt(month) == 1 || Integer.parseInt(month) == 3 || Integer.parseInt(month) == 5
          || Integer.parseInt(month) == 7|| Integer.parseInt(month) == 8|| Integer.parseInt(month) == 10
          || Integer.parseInt(month) == 12){
            // Months 1, 3, 5, 7, 8, 10 and 12 have 31 days.
            day = "31";
        }else if("2".equals(month)){
            // Gregorian leap rule: 2012 gives 29, 2014 gives 28, and a century year needs
            // divisibility by 400.
            if(Integer.parseInt(year)%4 == 0 && Integer.parseInt(year)%100 != 0 || Integer.parseInt(year)%400 == 0){
                day = "29";    
            }else{
                day = "28";
            }
        }else{
            // The remaining months, 4, 6, 9 and 11, have 30 days.
            day = "30";
        }
        // Day mode asks for one month with unpadded parts, e.g. month 4 gives year-4-1 to
        // year-4-30.
        beginDate=year+"-"+month+"-1";
        endDate=year+"-"+month+"-"+day;
        // Week and month modes ask for the whole selected year instead, which is why the month
        // spinner is hidden in those modes.
        if(type.equals("week")||type.equals("month")){
            beginDate=year+"-1-1";
            endDate=year+"-12-31";
        }
        if (handler == null)
            handler = new Handler();
        // Shown before the thread starts and always dismissed by the finally post below.
        final ProgressDialog pd = UIHelper.showLoadingDialog(this);
        Thread thd=new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String error = null;
                try
                {
                    // 所需参数
                    HashMap<String, Object> reqMap = ServerHelper
                            .createArgsMap(Utility.GetApplication(ReportStatistics.this), true);
                    // The server receives the grouping plus the range computed above, read from
                    // the fields when the thread runs.
                    reqMap.put("type", type);
                    reqMap.put("beginDate", beginDate);
                    reqMap.put("endDate", endDate);
                    HashMap<String, Object> resMap=ServerHelper.RequestService("minva","report/count",reqMap,Utility.GetApplication(ReportStatistics.this));
                    // A code of 0 means success; any other code ends in the failure toast.
                    if(resMap.get("code").toString().equals("0"))//服务器正常
                    {
                        // The data arrives as an Object array; it is serialised back to JSON and
                        // parsed with a TypeToken to obtain typed ReoprtData records.
                        Object [] date = (Object[])resMap.get("data");
                        Gson gson = Utility.CreateGson();
                        String rowsStr = Utility.CreateGson().toJson(date);
                        Utility.DebugMsg(rowsStr);
                        @SuppressWarnings("unchecked")
                        final ArrayList<ReoprtData> dataList = (ArrayList<ReoprtData>)gson.fromJson(rowsStr, new TypeToken<ArrayList<ReoprtData>>(){}.getType());
                        // List changes happen on the main thread through the post. With clear set,
                        // the rows are replaced rather than appended, and setType comes before the
                        // notify so rows draw in the current mode.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (clear)
                                    countList.clear();
                                adapter.setType(type);
                                countList.addAll(dataList);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                    else//服务器异常
                    {
                        error = "加载数据失败";
                    }
                }
                catch(Exception ex)
                {
                    // Any exception from the request or the parsing is logged and treated as a
                    // load failure.
                    Utility.DebugError(ex);
                    error = "加载数据失败";
                }
                finally
                {
                    // Posted after the success update, so the Handler runs it second: the list
                    // refreshes before the dialog closes. The toast text is fixed whatever the
                    // error was.
                    final String finalError = error;
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // 隐藏等待层
                            UIHelper.dismissLoadingDialog(pd,ReportStatistics.this);
                            if (finalError != null)
                            {
                                ApplicationHelper.toastShort(
                                        ReportStatistics.this, "加载数据失败");
                            }
                        }
                    });
                }
            }
        });
        thd.start();
    }

    /** 按日切换按钮点击 */
    public void onDayButtonClick(View v)
    {
        // When run as the toggle's click handler the toggle has already flipped, so checked means
        // it was off and the mode really changed. Clicking an already active toggle skips the
        // reload and setChecked(true) turns it back on.
        boolean isChanged = tb_day.isChecked();
        tb_day.setChecked(true);
        tb_month.setChecked(false);
        tb_week.setChecked(false);
        sp_month.setVisibility(Spinner.VISIBLE);
        wenyue.setVisibility(TextView.VISIBLE);
        type = "day";
        if (isChanged)
            loadData(true);
    }
    /** 按周切换按钮点击 */
    public void onWeekButtonClick(View v)
    {
        // Same pattern as the day toggle; week mode hides the month spinner and its label, since
        // the request covers the whole year.
        boolean isChanged = tb_week.isChecked();
        tb_day.setChecked(false);
        tb_month.setChecked(false);
        tb_week.setChecked(true);
        sp_month.setVisibility(Spinner.GONE);
        wenyue.setVisibility(TextView.GONE);
        type = "week";
        if (isChanged)
            loadData(true);
    }
    /** 按月切换按钮点击 */
    public void onMonthButtonClick(View v)
    {
        // Same pattern again for month mode, which also requests the whole year.
        boolean isChanged = tb_month.isChecked();
        tb_day.setChecked(false);
        tb_month.setChecked(true);
        tb_week.setChecked(false);
        wenyue.setVisibility(TextView.GONE);
        sp_month.setVisibility(Spinner.GONE);
        type = "month";
        if(isChanged)
        loadData(true);
    }
    /**
     * Back handler: finishes with RESULT_OK and an empty intent.
     */
    public void onToolButtonClick(View sender)
    {
        switch (sender.getId())
        {
            case R.id.btn_back:
            {
                Intent intent=new Intent();
                setResult(RESULT_OK,intent);
                finish();
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Reloads on any return from the detail page, whatever its result code.
        if (requestCode == 1001) {//刷新页面
            loadData(true);
        }
    }
}
