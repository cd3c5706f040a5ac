/*
 * Collects report search criteria (a start date, an end date, a report type and one user chosen
 * through a selector) and opens ReportDetail with them. Clicks on the four rows and the query
 * button all arrive at onClick, which either opens a picker dialog or launches the search. The
 * pickers, the type list and the selector result each write into fields that the query button
 * reads later. Criteria never chosen go out as their defaults: null dates, type 0 and no user
 * extra.
 */
package com.priberel.taskmsg.ui.workReport;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.UserHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 汇报查询
 */
public class ReportQuery extends BaseActivity implements View.OnClickListener
{
    //年月日类型 0全部1日报2周报3月报
    private int type;
    /**
     * Each RelativeLayout row is a click target; the TextView with the matching name shows the
     * value chosen through it.
     */
    private RelativeLayout rl_data;
    private RelativeLayout rl_end_data;
    private RelativeLayout rl_lookAuth;
    private RelativeLayout rl_type;
    private TextView tv_data;
    private TextView tv_end_data;
    private TextView tv_lookAuth;
    private TextView tv_type;
    private Button bt_query;
    /**
     * Both dates are yyyy-MM-dd strings set only by a picker's confirm button; each stays null
     * until then and is sent that way.
     */
    String beginDate;
    String endDate;
    /**
     * Filled from the selector result under request code 1002 and parsed as one integer when
     * querying.
     */
    private String userIds;//搜索人的数据
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_query);
        rl_data = (RelativeLayout)findViewById(R.id.rl_date);
        rl_end_data = (RelativeLayout)findViewById(R.id.rl_end_date);
        rl_lookAuth = (RelativeLayout)findViewById(R.id.rl_lookAuth);
        rl_type = (RelativeLayout)findViewById(R.id.rl_type);
        tv_data = (TextView)findViewById(R.id.tv_data);
        tv_lookAuth = (TextView)findViewById(R.id.tv_lookAuth);
        tv_end_data = (TextView)findViewById(R.id.tv_end_data);
        tv_type = (TextView)findViewById(R.id.tv_type);
        bt_query = (Button)findViewById(R.id.bt_query);
        
        // All five views route to onClick below, which switches on the view id.
        rl_data.setOnClickListener(this);
        bt_query.setOnClickListener(this);
        rl_end_data.setOnClickListener(this);
        rl_lookAuth.setOnClickListener(this);
        rl_type.setOnClickListener(this);
        
        TextView txt_title = (TextView)findViewById(R.id.txt_title);
        txt_title.setText("汇报查询");
    }
    /**
     * Back handler: finishes with RESULT_OK and an empty intent, so a caller waiting for a result
     * sees a normal return.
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
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.rl_date:
            {
                //开始日期时间框
                Calendar calendar = Calendar.getInstance();
                // The dialog opens on today's date and gets no date-set listener; the chosen value
                // is read instead inside the custom positive button below.
                final DatePickerDialog mDialog = new DatePickerDialog(this,null,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
                mDialog.setButton(DatePickerDialog.BUTTON_POSITIVE,"完成",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // getMonth is zero-based, as Calendar.set expects, so month index 2 is
                        // March and formats as 03; the current time of day kept by getInstance is
                        // dropped by the date-only pattern.
                        DatePicker datePicker = mDialog.getDatePicker();
                        int year = datePicker.getYear();
                        int month = datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();
                        Calendar resultC = Calendar.getInstance();
                        resultC.set(year,month,day);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // Stored for the query and echoed into the row so the user sees the start
                        // date.
                        beginDate = sdf.format(resultC.getTime());
                        tv_data.setText(beginDate);
                    }
                });
                mDialog.show();
                break;
            }
            case R.id.rl_end_date:
            {
                //结束日期时间框
                Calendar calendar = Calendar.getInstance();
                // Same flow as the start picker, but the result goes to endDate and its own row.
                final DatePickerDialog mDialog = new DatePickerDialog(this,null,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DATE));
                mDialog.setButton(DatePickerDialog.BUTTON_POSITIVE,"完成",new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        DatePicker datePicker = mDialog.getDatePicker();
                        int year = datePicker.getYear();
                        int month = datePicker.getMonth();
                        int day = datePicker.getDayOfMonth();
                        Calendar resultC = Calendar.getInstance();
                        resultC.set(year,month,day);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        endDate = sdf.format(resultC.getTime());
                        tv_end_data.setText(endDate);
                    }
                });
                mDialog.show();
                break;
            }
            case R.id.rl_lookAuth:
                // Opens the user selector under request code 1002; the chosen ids come back
                // through onActivityResult.
                ApplicationHelper.openUserSelector(this, "选择用户", null, null,false,false,false,false,1002);
                break;
            case R.id.rl_type:
                showView();
                break;
            case R.id.bt_query:
            {
                // Dates may still be null if never picked, and type is 0 (all types) unless the
                // list was used.
                Intent intent = new Intent(this,ReportDetail.class);
                intent.putExtra("beginDate", beginDate);
                intent.putExtra("endDate", endDate);
                intent.putExtra("type", type);
                // The user extra is added only after a selection has returned; Integer.parseInt
                // needs the stored string to be a single decimal id.
                if(userIds != null){
                    intent.putExtra("userid", Integer.parseInt(userIds));
                }
                startActivity(intent);
                break;
            }
        }
    }
    /**
     * 选择类型
     */
    public void showView()
    {
        // The item index equals the stored type code, so tapping 日报 at index 1 sets type to 1 and
        // shows that label in the row.
        new AlertDialog.Builder(this)
                .setTitle("选择可见范围")
                .setItems(new String[] {"全部","日报","周报","月报"}, new DialogInterface.OnClickListener(){
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case 0:
                                type = 0;
                                tv_type.setText("全部");//全部
                                break;
                            case 1:
                                type = 1;
                                tv_type.setText("日报");//1日报
                                break;
                            case 2:
                                type = 2;
                                tv_type.setText("周报");//2周报
                                break;
                            case 3:
                                type = 3;
                                tv_type.setText("月报");//3月报
                                break;    
                        }
                    }
                }).show();
    }
    /**
     * 选择用户
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data)
    {
        // Only a successful return from request 1002 carrying data changes the user; a cancelled
        // selector keeps the earlier choice.
        if(resultCode == RESULT_OK)
        {
            if (requestCode == 1002 && data != null) {
                userIds = data.getStringExtra("args");

                // The raw id string is kept as the view's tag, while the visible text holds names
                // resolved from those ids; setError(null) clears any earlier error mark.
                tv_lookAuth.setTag(userIds);
                
                tv_lookAuth.setText(UserHelper.getUserNamesByIds(userIds, ReportQuery.this, true,true));
                
                tv_lookAuth.setError(null);
            }
        }
    }
}
