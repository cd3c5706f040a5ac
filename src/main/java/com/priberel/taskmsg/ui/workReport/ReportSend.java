/*
 * Lets the user write a daily, weekly or monthly work report, attach up to nine pictures, pick a
 * location and choose who may view it, then submits it to the "report/add" service. The "mode"
 * intent extra picks the report type and the default date range shown in tv_data and tv_end_data.
 * Each chosen picture starts an attachment upload at once, and its generated file code goes into
 * both imgFileCodes and uploadingImg. Receiver removes a code from uploadingImg when the upload
 * broadcast arrives, and send() submits only once that map is empty. onUpload then posts the form
 * on a worker thread and finishes with RESULT_OK when the server answers code "0".
 */
package com.priberel.taskmsg.ui.workReport;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.plugin.MeansGridView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.workcircle.WorkcircleMap;
import com.priberel.taskmsg.ui.renxin.RenXinImageViewActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.DialogHelper.OnChoiceDialogListener;
import com.priberel.taskmsg.util.IMHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.photoselector.model.PhotoModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("SimpleDateFormat")
public class ReportSend extends BaseActivity implements OnClickListener {
	/**
	 * Must be "weekly", "month" or "Daily"; with any other value no adapter is set and the title
	 * stays empty.
	 */
	private String mode;
	private TextView tv_title_date;
	private Handler handler;
	private ArrayList<String> imgFileCodes;// 上报图片上传时，创建的附件ID,将附件ID通过参数传递过去
	private ArrayList<String> pics;// 上报的照片文件
	private ProgressDialog pd;
	private EditText et_text;
	private MeansGridView gv_img;
	private RelativeLayout rl_data,rl_end_data,rl_location,rl_lookAuth;
	private TextView tv_data,tv_end_data,tv_location,tv_lookAuth;
	private GridAdapter imgAdapter;
	private Receiver receiver = null;
	/**
	 * Keys are file codes of attachment uploads that are still running. send() refuses to submit
	 * while it holds any entry.
	 */
	private HashMap uploadingImg = new HashMap();
	private int Daily_type;// 区间类型,1为日报,2为周报,3为月报
	/**
	 * Day-of-month numbers only, with no month or year. They are used as the initial day of the
	 * two date pickers.
	 */
	int date, endDate;
	private int look,sum;// 是否查看权限,0为全员，1为领导，2为部分人
	/**
	 * Filled only by the date pickers. onUpload reads the text views, not these fields.
	 */
	String data, end;// 日期

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_send);
		mode = getIntent().getStringExtra("mode");
		handler = new Handler();
		imgFileCodes = new ArrayList<String>();
		pics = new ArrayList<String>();
		tv_title_date = (TextView) findViewById(R.id.tv_title_date);
		et_text = (EditText) findViewById(R.id.et_text);
		gv_img = (MeansGridView) findViewById(R.id.gv_img);
		rl_data = (RelativeLayout) findViewById(R.id.rl_date);
		rl_end_data = (RelativeLayout) findViewById(R.id.rl_end_date);
		rl_location = (RelativeLayout) findViewById(R.id.rl_location);
		tv_location = (TextView) findViewById(R.id.tv_location);
		rl_lookAuth = (RelativeLayout) findViewById(R.id.rl_lookAuth);
		tv_data = (TextView) findViewById(R.id.tv_data);
		tv_lookAuth = (TextView) findViewById(R.id.tv_lookAuth);
		tv_end_data = (TextView) findViewById(R.id.tv_end_data);

		// On an intranet the location row is hidden, so the "location" sent stays whatever
		// tv_location holds.
		if (app.isIntranet()) {
			rl_location.setVisibility(View.GONE);
		}
		// The default view scope is 1 (leaders), matching the label set on the next line.
		look = 1;
		tv_lookAuth.setText("领导");
		String title = "";
		if (mode.equals("weekly")) {
			title = "填写周报";
			Daily_type = 2;
			// 周报中区间获取
			imgAdapter = new GridAdapter(this);
			gv_img.setAdapter(imgAdapter);
			gv_img.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
										int arg2, long arg3) {
					// The grid has one extra last cell, the add button, so a position equal to the
					// picture count means "add". Any other position opens the viewer, whose result
					// comes back with request code 1004.
					if (arg2 == pics.size()) {
						// Limits the selector to the pictures still allowed. For example, with 3
						// already chosen, up to 6 more may be picked.
						MediaHelper.SelectorPhoto(ReportSend.this,
								9 - pics.size(), true);
					} else {
						Intent it = new Intent(ReportSend.this,
								RenXinImageViewActivity.class);
						it.putExtra("image_index", arg2);
						it.putExtra("image_urls", pics);
						startActivityForResult(it, 1004);
					}
				}
			});
			Calendar c = Calendar.getInstance();
			Calendar b = Calendar.getInstance();
			// DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 1 gives Monday=1 …
			// Saturday=6 and Sunday=0, which the next lines turn into 7.
			int weekday = c.get(Calendar.DAY_OF_WEEK) - 1;
			int weekday2 = b.get(Calendar.DAY_OF_WEEK) - 1;
			// 中国周一是第一天，而Calendar.DAY_OF_WEEK定义周日为第一天
			if (weekday == 0)
				weekday = 7;
			// Worked example: on a Wednesday, weekday=3, so the date moves by -2 to Monday. On a
			// Sunday, weekday=7, so it moves by -6.
			c.add(Calendar.DATE, -weekday + 1);// 系统时间前移到周一
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String date1 = sdf.format(c.getTime());
			// Keeps only the day part of "yyyy-MM-dd", for example "2024-03-11" gives 11.
			date = Integer.parseInt(date1.split("-")[2]);
			tv_data.setText(date1);

			if (weekday2 == 0)
				weekday2 = 7;
			// Moves forward by 7-weekday to Sunday. From a Wednesday that is +4; on a Sunday it is
			// +0.
			b.add(Calendar.DATE, -weekday2 + 7);// 系统时间后移到周日
			SimpleDateFormat sdy = new SimpleDateFormat("yyyy-MM-dd");
			String date2 = sdy.format(b.getTime());
			endDate = Integer.parseInt(date2.split("-")[2]);
			tv_end_data.setText(date2);
		} else if (mode.equals("month")) {
			title = "填写月报";
			Daily_type = 3;
			imgAdapter = new GridAdapter(this);
			gv_img.setAdapter(imgAdapter);
			gv_img.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
										int arg2, long arg3) {
					if (arg2 == pics.size()) {
						MediaHelper.SelectorPhoto(ReportSend.this,
								9 - pics.size(), true);
					} else {
						Intent it = new Intent(ReportSend.this,
								RenXinImageViewActivity.class);
						it.putExtra("image_index", arg2);
						it.putExtra("image_urls", pics);
						startActivityForResult(it, 1004);
					}
				}
			});
			// 获取到当前的Date变量
			Time time = new Time("GMT+8");
			// Time.month is zero-based, hence the +1 below. The end date is built from the month
			// length rather than from a calendar.
			time.setToNow();
			int year = time.year;
			int month = time.month + 1;
			int day = time.monthDay;
			if (month < 10) {
				tv_data.setText(year + "-0" + month + "-01");
			} else {
				tv_data.setText(year + "-" + month + "-01");
			}
			date = 1;
			// Chooses the month length by month number, with the Gregorian leap rule for February.
			// For example, 2024 is divisible by 4 and not by 100, so February has 29 days and the
			// end text is "2024-02-29".
			int MonthDays = 1;
			// 简易判断一下月份跟天数的关系
			if (month == 1 || month == 3 || month == 5 || month == 7
					|| month == 8 || month == 10 || month == 12) {
				MonthDays = 31;
			} else if (month == 2) {
				// 闰年判断
				if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
					MonthDays = 29;
				} else {
					MonthDays = 28;
				}
			} else {
				MonthDays = 30;
			}
			if (month < 10) {
				if (MonthDays < 10) {
					tv_end_data.setText(year + "-0" + month + "-0"
							+ MonthDays);
				} else {
					tv_end_data.setText(year + "-0" + month + "-"
							+ MonthDays);
				}
			} else {
				if (MonthDays < 10) {
					tv_end_data.setText(year + "-" + month + "-0"
							+ MonthDays);
				} else {
					tv_end_data.setText(year + "-" + month + "-"
							+ MonthDays);
				}
			}
			// endDate becomes the last day of the month, which later seeds the end-date picker.
			endDate = MonthDays;
		} else if (mode.equals("Daily")) {
			/**实现日报的日期插件*/
			tv_title_date.setText("所属日期");
			Daily_type = 1;
			imgAdapter = new GridAdapter(this);
			gv_img.setAdapter(imgAdapter);
			gv_img.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
										int arg2, long arg3) {
					if (arg2 == pics.size()) {
						MediaHelper.SelectorPhoto(ReportSend.this,
								9 - pics.size(), true);
					} else {
						Intent it = new Intent(ReportSend.this,
								RenXinImageViewActivity.class);
						it.putExtra("image_index", arg2);
						it.putExtra("image_urls", pics);
						startActivityForResult(it, 1004);
					}
				}
			});
			// 获取到当前的Date变量
			Time time = new Time("GMT+8");
			time.setToNow();
			int year = time.year;
			int month = time.month + 1;
			int day = time.monthDay;
			// A daily report covers only today, so the end row is hidden below and end_date is
			// sent with whatever tv_end_data holds.
			date = day;
			if (month < 10) {
				if (day < 10) {
					tv_data.setText(year + "-0" + month + "-0" + day);
				} else {
					tv_data.setText(year + "-0" + month + "-" + day);
				}
			} else {
				if (day < 10) {
					tv_data.setText(year + "-" + month + "-0" + day);
				} else {
					tv_data.setText(year + "-" + month + "-" + day);
				}
			}
			rl_end_data.setVisibility(View.GONE);
			title = "填写日报";
		}
		final TextView titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText(title);
		// Tapping the title opens the MyReport screen.
		titleView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReportSend.this, MyReport.class);
				startActivity(intent);
			}
		});


		rl_location.setOnClickListener(this);
		rl_data.setOnClickListener(this);
		rl_end_data.setOnClickListener(this);
		rl_lookAuth.setOnClickListener(this);
		et_text.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, android.view.MotionEvent event) {
				// Stops parent views from intercepting touches on the text box, so the text box
				// can scroll its own text. Returning false still lets the EditText handle the
				// event.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		// Builds a single-entry menu, "text" plus "onClick", whose action is send(). With one
		// entry, createMoreMenu turns the top-right button into that action directly.
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
		Map<String, Object> mapOk = new HashMap<String, Object>();
		mapOk.put("text", "提交");
		mapOk.put("onClick", new OnClickListener() {

			@Override
			public void onClick(View view) {
				send();
			}
		});
		moreMenuList.add(mapOk);
		createMoreMenu(moreMenuList);
		// Registers the upload-result receiver that empties uploadingImg; onDestroy unregisters
		// it.
		initReceiver();
	}

	PopupWindow popMoreMenu;
	List<Map<String, Object>> moreMenuList;

    @Override
    public void createMoreMenu(final List<Map<String, Object>> dataList) {

        // Wires the button to the popup first; the single-item branch below replaces this
        // listener.
        final Button btnMore = (Button) findViewById(R.id.btn_more);
        btnMore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onToolButtonClick(btnMore);
            }
        });

        // 如果没有菜单则隐藏右上角按钮
        btnMore.setText("");
        btnMore.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                R.drawable.icon_more, 0);
        btnMore.setVisibility(View.INVISIBLE);
        // An empty list leaves the button invisible.
        if (dataList.size() != 0) {
            // 如果菜单一项则直接将其设为右上角按钮
            if (dataList.size() == 1) {
                HashMap<String, Object> menu = (HashMap<String, Object>) dataList
                        .get(0);
                // The "Daily" key holds an optional drawable resource id. When it is absent, the
                // entry's text is shown instead of an icon.
                Integer iconId = (Integer) menu.get("Daily");
                if (iconId == null) {
                    btnMore.setText(menu.get("text").toString());
                    btnMore.setCompoundDrawables(null, null, null, null);
                } else {
                    btnMore.setText("");
                    Drawable icon = getResources().getDrawable(iconId);
                    icon.setBounds(0, 0, icon.getMinimumWidth(),
                            icon.getMinimumHeight());
                    btnMore.setCompoundDrawables(null, null, icon, null);
                }
                OnClickListener onClickListener = (OnClickListener) menu
                        .get("onClick");
                btnMore.setOnClickListener(onClickListener);
                btnMore.setVisibility(View.VISIBLE);
            } else {
                // 显示右上角菜单
                View contentView = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.popupwindow_moremenu, null);

                final ListView listView = (ListView) contentView
                        .findViewById(R.id.list_moremenu);
                // Keeps the list so the item click listener can look up each entry's "onClick" by
                // position.
                this.moreMenuList = dataList;
                SimpleAdapter adp = new SimpleAdapter(this, moreMenuList,
                        R.layout.listview_moremenu, new String[]{"Daily",
                        "text"}, new int[]{R.id.img_mormenu,
                        R.id.txt_mormenu});
                listView.setAdapter(adp);
                listView.setOnItemClickListener(new OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        OnClickListener onClickListener = (OnClickListener) moreMenuList
                                .get(position).get("onClick");
                        onClickListener.onClick(view);
                        // Dismisses the popup only while the activity is still alive, since the
                        // entry's action may already have finished it.
                        if (ReportSend.this != null
                                && !ReportSend.this.isFinishing())
                            popMoreMenu.dismiss();

                    }
                });
                popMoreMenu = new PopupWindow(contentView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Focusable plus outside-touchable with a background drawable lets a touch outside
                // the popup or the back key close it.
                popMoreMenu.setFocusable(true);
                popMoreMenu.setOutsideTouchable(true);
                popMoreMenu.setBackgroundDrawable(new BitmapDrawable());
                btnMore.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * 顶部栏按钮事件
	 */
	public void onToolButtonClick(View v) {
		// Back finishes the screen. The more button shows popMoreMenu, which exists only when
		// createMoreMenu was given two or more entries.
		if (v.getId() == R.id.btn_back) {
			finish();
		} else if (v.getId() == R.id.btn_more) {
			popMoreMenu.showAsDropDown(v, 0, 0);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.rl_date:
				//获取当前日期
				Calendar cal = Calendar.getInstance();
				// Opens on the current year and month with the stored day. For example, on a
				// weekly form, date=11 in March opens on March 11. Only the "完成" positive button
				// writes the date back.
				final DatePickerDialog mDialog = new DatePickerDialog(ReportSend.this, null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), date);
				mDialog.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DatePickerDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DatePicker datePicker = mDialog.getDatePicker();
						int year = datePicker.getYear();
						int monthOfYear = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						Calendar resultC = Calendar.getInstance();
						// Rebuilds the picked date as a Calendar so SimpleDateFormat yields
						// zero-padded "yyyy-MM-dd" text.
						resultC.set(year, monthOfYear, dayOfMonth);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						data = sdf.format(resultC.getTime());
						tv_data.setText(data);
					}
				});
				mDialog.show();
				break;
			case R.id.rl_end_date:
				// 获取当前日期
				Calendar cal1 = Calendar.getInstance();
				// Same flow as the start date, but it seeds the day from endDate and writes to the
				// end field.
				final DatePickerDialog mDialog1 = new DatePickerDialog(ReportSend.this, null, cal1.get(Calendar.YEAR), cal1.get(Calendar.MONTH), endDate);
				mDialog1.setButton(DialogInterface.BUTTON_POSITIVE, "完成", new DatePickerDialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DatePicker datePicker = mDialog1.getDatePicker();
						int year = datePicker.getYear();
						int monthOfYear = datePicker.getMonth();
						int dayOfMonth = datePicker.getDayOfMonth();
						Calendar resultC = Calendar.getInstance();
						resultC.set(year, monthOfYear, dayOfMonth);
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						end = sdf.format(resultC.getTime());
						tv_end_data.setText(end);
					}
				});
				mDialog1.show();
				break;
			case R.id.rl_lookAuth:
				showView();
				break;
			case R.id.rl_location:
				startActivityForResult(new Intent(ReportSend.this, WorkcircleMap.class), 1001);
				break;
		}
	}

	public void showView() {
		DialogHelper dialog = new DialogHelper(ReportSend.this);
		// Option indexes map straight to the look value: 0 is everyone, 1 is leaders, 2 is chosen
		// users.
		dialog.showDialogList(new String[]{"所有人", "领导", "指定范围"}, new OnChoiceDialogListener() {

			@Override
			public void onClick(int item) {
				switch (item) {
					case 0:
						look = 0;
						tv_lookAuth.setText("所有人");
						tv_lookAuth.setTag(null);
						break;
					case 1:
						look = 1;
						tv_lookAuth.setText("领导");
						tv_lookAuth.setTag(null);
						break;
					// Passes the previous selection stored in the tag as itemIds so the selector
					// can show it again. The result returns through request code 1002.
					case 2:
						look = 2;
						String itemIds = null;
						if (tv_lookAuth.getTag() != null)
							itemIds = tv_lookAuth.getTag().toString();
						ApplicationHelper.openUserSelector(ReportSend.this, "选择用户", itemIds, null, false, false, true, true, 1002);
						break;
				}
			}
		});
	}

	// 提交上报
	private void send() {
		// Blocks submission with an error on the text box when the content is empty. For a daily
		// report the check also requires pics to be non-null.
		if (mode.equals("weekly") && TextUtils.isEmpty(et_text.getText().toString())
				|| mode.equals("month") && TextUtils.isEmpty(et_text.getText().toString())
				|| mode.equals("Daily")	&& pics != null && TextUtils.isEmpty(et_text.getText().toString())) {
			et_text.setError("请输入内容");
			et_text.requestFocus();
		} else {
			// Submits only when no upload is pending. Otherwise it shows a toast and the user must
			// tap again after Receiver has cleared the pending codes.
			if (uploadingImg.size() == 0)
				onUpload();
			else {
				Toast.makeText(this, "数据载入中...", Toast.LENGTH_SHORT).show();
			}
		}

	}

	private String userIds = null;

	// 保存上报内容到服务
	public void onUpload() {
		// The loading dialog is created on the handler's thread, and later dismissals are also
		// posted through handler so they run after it exists.
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(ReportSend.this, "数据保存中,请稍候...");
			}
		});

		new Thread(new Runnable() {
			private String error = null;

			@Override
			public void run() {
				// Gathers every form field into the request map. The pictures are sent as the file
				// codes already uploaded, not as file data.
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(Utility.GetApplication(ReportSend.this), true);
				reqMap.put("images", imgFileCodes.toArray());// 附件列表
				reqMap.put("begin_date", tv_data.getText().toString());// 开始日期
				reqMap.put("end_date", tv_end_data.getText().toString());// 结束日期
				reqMap.put("type", Daily_type);// 类型 1为日报 2周报 3月报
				reqMap.put("lookAuth", look);// 是否查看权限,0为全员，1为领导，2为部分人
				// For chosen users, each comma-separated id becomes a {type:"user", id} entry. For
				// example, "a,b" gives two entries in authInfo.
				if(look == 2 && !TextUtils.isEmpty(userIds)){
					String[] ids = userIds.split(",");
					Object[] authInfos = new Object[ids.length];
					int i = 0;
					for(String uId:ids){
						HashMap<String, Object> auth = new HashMap<String, Object>();
						auth.put("type", "user");
						auth.put("id", uId);
						authInfos[i]=auth;
						i++;
					}
					reqMap.put("authInfo", authInfos);
				}


				reqMap.put("content", et_text.getText().toString());// 报告内容
				reqMap.put("location", tv_location.getText().toString());// 位置

				try {
					HashMap<String, Object> resMap = ServerHelper.RequestService("minva", "report/add", reqMap,
							Utility.GetApplication(ReportSend.this));
					// A code of "0" counts as success. Any other reply shows the server's
					// "message", or a generic failure text when there is none.
					if (resMap.containsKey("code")
							&& resMap.get("code").toString().equals("0")) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, ReportSend.this);
								Intent intent = new Intent();
								// -1 is RESULT_OK, so the caller learns the report was saved.
								setResult(-1, intent);
								finish();
							}
						});
						@SuppressWarnings("unused")
						String msgId = resMap.get("msgId").toString();
					} else if (resMap.containsKey("message")) {
						error = resMap.get("message").toString();
					} else {
						error = "提交数据失败";
					}
					// On failure only the dialog is closed here; the toast for the error is shown
					// from the finally block.
					if (!TextUtils.isEmpty(error))
						handler.post(new Runnable() {

							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd, ReportSend.this);
							}
						});
				} catch (final Exception e) {
					Utility.DebugError(e);
					// The exception message is appended to the toast text.
					error = "发送失败:" + e.getMessage();
					handler.post(new Runnable() {

						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd, ReportSend.this);
						}
					});
				} finally {
					// Shows the toast for both server errors and exceptions.
					if (!TextUtils.isEmpty(error))
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ReportSend.this, error,
										Toast.LENGTH_SHORT).show();
							}
						});
				}
			}
		}).start();
	}

	// 添加图片并上传
	public void addImage(String tempPath) {
		// pics is set to null by the 1004 result so the whole list is rebuilt. Both lists are then
		// recreated together so their indexes stay aligned.
		if (pics == null) {
			pics = new ArrayList<String>();
			imgFileCodes = new ArrayList<String>();
		}
		pics.add(tempPath);
		// 上传图片
		String fileCode = Utility.GetGUID();
		// Each picture gets a fresh GUID as its attachment code before the upload starts. The same
		// code is kept in imgFileCodes for the request and in uploadingImg until a finish or fail
		// broadcast arrives.
		IMHelper.uploadAttach(Utility.GetApplication(this), "report.image", tempPath, fileCode, 0, true);
		imgFileCodes.add(fileCode);
		uploadingImg.put(fileCode, "Y");
	}

	// 处理位置、图片和查看范围选择的返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is RESULT_OK; cancelled results leave the form unchanged.
		if (resultCode == -1) {
			if (requestCode == 1001) {
				if (data != null)
					tv_location.setText(data.getStringExtra("location"));
			} else if (requestCode == MediaHelper.ActivityRequestCode.PhotoSelector.value()) {
				if (data != null && data.getExtras() != null) {
					// Each selected photo is uploaded by addImage using its original file path.
					@SuppressWarnings("unchecked")
					List<PhotoModel> photos = (List<PhotoModel>) data.getExtras().getSerializable("photos");
					if (photos != null && !photos.isEmpty()) {
						for (PhotoModel photo : photos) {
							addImage(photo.getOriginalPath());
						}
						imgAdapter.notifyDataSetChanged();
					}
				}
			} else if(requestCode == 1002){
					if(data!=null){
						String args = data.getStringExtra("args");
						if(!TextUtils.isEmpty(args)){
							// The selector returns a JSON array of user maps. Their "id" and
							// "name" values are joined with commas; for example, two users give
							// "1,2" and "Ann,Bob".
							ArrayList<HashMap<String, Object>> lists = Utility.CreateGson().fromJson(args, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
							userIds = "";
							String userNames = "";
							for(HashMap<String,Object> user : lists){
								if(!userIds.equals("")){
									userIds += ",";
									userNames += ",";
								}
								userIds += user.get("id");
								userNames += user.get("name");
							}
							// An empty selection falls back to the leaders scope.
							if(!TextUtils.isEmpty(userIds)){
								tv_lookAuth.setText(userNames);
								look = 2;
							}
							else{
								look = 1;
								tv_lookAuth.setText("领导");
							}
							tv_lookAuth.setError(null);
							// The tag is what showView hands back to the selector. Depending on
							// the current user's setting, it holds either "user;" plus the raw
							// JSON or the plain id list.
							if (app.getCurrentUser(false)
									.getClient_not_cache_org() == 1) {
								tv_lookAuth.setTag("user;" + args);
							} else {
								tv_lookAuth.setTag(userIds);
							}
						}
						else{
							look = 1;
							tv_lookAuth.setText("领导");
							tv_lookAuth.setTag(null);
						}
					}
				}
			else if (requestCode == 1004) {
				if (data != null && data.getExtras() != null) {
					@SuppressWarnings("unchecked")
					ArrayList<String> images = (ArrayList<String>) data
							.getExtras().getSerializable("pics");
					if (images != null && !images.isEmpty()) {
						// The viewer returns the pictures that remain. Each is added and uploaded
						// again under a new code, so imgFileCodes matches the new list.
						pics = null;
						for (String pic : images) {
							addImage(pic);
						}
						imgAdapter.notifyDataSetChanged();
					} else {
						// An empty return removes every picture together with all its codes.
						pics.clear();
						imgFileCodes.clear();
						uploadingImg.clear();
						imgAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Binds pics to the picture grid, drawing local files through the gallery image loader and
	 * adding a trailing add-picture cell.
	 */
	public class GridAdapter extends BaseAdapter {
		private Context context;
		private boolean shape;
		private ImageLoader imageLoader;
		private DisplayImageOptions defaultDisplayImageOptions;

		public boolean isShape() {
			return shape;
		}

		public void setShape(boolean shape) {
			this.shape = shape;
		}

		public GridAdapter(Context context) {
			this.context = context;
			defaultDisplayImageOptions = new DisplayImageOptions.Builder()
					.bitmapConfig(Bitmap.Config.RGB_565)
					.resetViewBeforeLoading(true).cacheInMemory(true)
					.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
					.build();
			imageLoader = BitmapHelper
					.getImageLoader(
							context,
							BitmapHelper.ImageLoaderType_gallery);
		}

		public void update() {

		}

		@Override
		public int getCount() {
			// One more cell than there are pictures, for the add button.
			return pics.size() + 1;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder viewHolder;
			if ((arg1 == null)) {
				viewHolder = new ViewHolder();
				arg1 = LayoutInflater.from(context).inflate(
						R.layout.item_published_grida, arg2, false);
				viewHolder.image = (ImageView) arg1
						.findViewById(R.id.item_grida_image);
				arg1.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) arg1.getTag();
			}
			// The cell after the last picture is the add button.
			if (arg0 == pics.size()) {
				// 最后一格显示添加图片按钮
				imageLoader.displayImage("drawable://" + R.drawable.icon_addpic, viewHolder.image, defaultDisplayImageOptions);
				// At nine pictures the add cell is hidden, which keeps the total at nine.
				if (arg0 == 9) {
					viewHolder.image.setVisibility(View.GONE);
				}
			} else {
				imageLoader.displayImage("file://" + pics.get(arg0), viewHolder.image, defaultDisplayImageOptions);
			}

			return arg1;
		}

		public class ViewHolder {
			public ImageView image;
		}
	}

	/**
	 * Both finish and fail broadcasts are listened for, so a failed upload also stops blocking
	 * send().
	 */
	private void initReceiver() {
		receiver = new Receiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.taskmsg.attachmentUploadFinish");
		filter.addAction("com.taskmsg.attachmentUploadFail");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Any exception from unregistering is logged instead of being raised during teardown.
		try {
			if (receiver != null)
				unregisterReceiver(receiver);
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}
	/**
	 * Receives upload-result broadcasts whose "args" extra is the attachment's file code.
	 */
	public class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			try {
				String action = intent.getAction();
				String result = intent.getStringExtra("args");
				if (action.equals("com.taskmsg.attachmentUploadFinish")
						|| action.equals("com.taskmsg.attachmentUploadFail")) {
					// Removes the code from uploadingImg after a 2000 ms delay on the handler's
					// thread, so send() is held back for that time after each upload ends.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							String filecode = intent.getStringExtra("args");
							if (uploadingImg.containsKey(filecode))
								uploadingImg.remove(filecode);
						}
					}, 2000);
				}
			} catch (Exception ex) {
				Utility.DebugError(ex);
			}
		}
	}
}
