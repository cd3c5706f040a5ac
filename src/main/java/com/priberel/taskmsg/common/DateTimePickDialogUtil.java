package com.priberel.taskmsg.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.util.WebHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期+时间选择对话框，选中的值格式为 yyyy-MM-dd HH:mm
 * 结果写入 TextView，或回调网页中的js方法
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
    public static final String FORMAT = "yyyy-MM-dd HH:mm";

    private Activity activity;
    private String initDateTime;
    private String dateTime;
    private DatePicker datePicker;
    private TimePicker timePicker;
    private AlertDialog ad;
    private Runnable onPicked;

    /**
     * @param activity     调用的Activity
     * @param initDateTime 初始时间（yyyy-MM-dd HH:mm，为空或格式不对时取当前时间）
     */
    public DateTimePickDialogUtil(Activity activity, String initDateTime) {
        this.activity = activity;
        this.initDateTime = initDateTime;
    }

    /**
     * 设置选择完成（确定或清空）后执行的操作
     */
    public void getTime(Runnable onPicked) {
        this.onPicked = onPicked;
    }

    /**
     * 弹出对话框，选择结果写入 inputDate
     */
    public void dateTimePicKDialog(final TextView inputDate) {
        show(new PickListener() {
            @Override
            public void onOk(String value) {
                inputDate.setText(value);
                picked();
            }

            @Override
            public void onClean() {
                inputDate.setText("");
                picked();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * 弹出对话框，确定时调用 callback('yyyy-MM-dd HH:mm')，清空时调用 callback('')
     */
    public void dateTimePicKDialog(final WebView webView, final String callback) {
        dateTimePicKDialog(webView, callback, null, callback);
    }

    /**
     * 弹出对话框，确定时调用 onOkFunction('yyyy-MM-dd HH:mm')，取消时调用 onCancelFunction()，清空时调用 onCleanFunction('')
     */
    public void dateTimePicKDialog(final WebView webView, final String onOkFunction, final String onCancelFunction,
                                   final String onCleanFunction) {
        show(new PickListener() {
            @Override
            public void onOk(String value) {
                callJs(webView, onOkFunction, value);
                picked();
            }

            @Override
            public void onClean() {
                callJs(webView, onCleanFunction, "");
                picked();
            }

            @Override
            public void onCancel() {
                if (!TextUtils.isEmpty(onCancelFunction)) {
                    WebHelper.CallJs(webView, onCancelFunction + "()");
                }
            }
        });
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        onDateTimeChanged();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        onDateTimeChanged();
    }

    private interface PickListener {
        void onOk(String value);

        void onClean();

        void onCancel();
    }

    private void callJs(WebView webView, String function, String value) {
        if (!TextUtils.isEmpty(function)) {
            WebHelper.CallJs(webView, function + "('" + value + "')");
        }
    }

    private void picked() {
        if (onPicked != null) {
            onPicked.run();
        }
    }

    // 对话框须在UI线程中创建（网页接口在js线程中调用）
    private void show(final PickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = activity.getLayoutInflater().inflate(R.layout.common_datetime, null);
                datePicker = (DatePicker) view.findViewById(R.id.datepicker);
                timePicker = (TimePicker) view.findViewById(R.id.timepicker);
                init();

                ad = new AlertDialog.Builder(activity)
                        .setTitle(dateTime)
                        .setView(view)
                        .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                datePicker.clearFocus();
                                timePicker.clearFocus();
                                onDateTimeChanged();
                                listener.onOk(dateTime);
                            }
                        })
                        .setNeutralButton("清空", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                listener.onClean();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                listener.onCancel();
                            }
                        })
                        .create();
                ad.show();
            }
        });
    }

    private void init() {
        Calendar calendar = Calendar.getInstance();
        if (!TextUtils.isEmpty(initDateTime)) {
            try {
                calendar.setTime(new SimpleDateFormat(FORMAT, Locale.CHINA).parse(initDateTime.trim()));
            } catch (ParseException e) {
                try {
                    calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(initDateTime.trim()));
                } catch (ParseException e1) {
                    // 不是日期（如提示文字），取当前时间
                }
            }
        }
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), this);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        timePicker.setOnTimeChangedListener(this);
        onDateTimeChanged();
    }

    private void onDateTimeChanged() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        dateTime = new SimpleDateFormat(FORMAT, Locale.CHINA).format(calendar.getTime());
        if (ad != null) {
            ad.setTitle(dateTime);
        }
    }
}
