/*
 * Lets the user configure a reminder (its type, time, repeat range, workday switch and recipients)
 * and hands the choices back to the caller through a result Intent. onCreate reads the recipient
 * lists and optional finish time from the extras, and onData builds the candidate pools shown in
 * the grid. The dialog handlers then update the shared remindType code, and that code decides
 * which rows are visible and which checks onSave applies. Recipients come from two places:
 * saveLists, filled by the multi-choice dialog and turned into strings by onDealData, and
 * remindList, filled by the grid, which takes precedence when it is non-empty.
 */
package com.priberel.taskmsg.ui.renxin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.common.DateTimePickDialogUtil;
import com.priberel.taskmsg.common.MyDatePickerDialogUtil;
import com.priberel.taskmsg.plugin.MeansGridView;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.contact.Element;
import com.priberel.taskmsg.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class RemindConfigActivity extends BaseActivity
{

	/**
	 * Keys under which onSave puts the result extras, so the calling screen reads them back with
	 * the same constants.
	 */
	public static final String REMIND_TIME = "remind_time";
	public static final String REMIND_RANGE = "remind_range";
	public static final String REMIND_TYPE = "remind_type";
	public static final String REMIND_USERS = "remind_users";
	public static final String REMIND_WORKDATE = "remind_workdate";

	/**
	 * The order matters: onLineTypeClick maps dialog position 0 to one-off and positions 1 to 4 to
	 * the codes "10" to "13".
	 */
	private String[] remindTypes = new String[] { "一次性", "每天", "每周", "每月", "每年" };

	/**
	 * onDisposableTypeClick maps positions 0 to 3 to the codes "01" to "04" and position 4 to
	 * "00".
	 */
	private String[] disposableTypes = new String[] { "提前10分钟", "提前30分钟", "提前1小时", "提前1天", "指定时间" };

	private String[] remindWeeks = new String[] { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" };

	/**
	 * items and itemChecks are parallel arrays whose indexes are the cases in onRemindUserClick;
	 * onData may replace both with three or four entries. The two defaults of true match saveLists
	 * being seeded with the current user and toList.
	 */
	private String[] items = new String[] { "仅自己", "主送人" };
	private boolean[] itemChecks = new boolean[] { true, true }; // 设置默认选项
	private int remind_checkedItem = 0;
	private int disposable_checkedItem = 0;
	/**
	 * -1 means no weekday is selected, so the week dialog opens with nothing checked; clear and
	 * the month and year pickers reset it.
	 */
	private int week__checkedItem = -1;
	private int user__checkedItem = 0;
	private TextView tv_datetime;
	private TextView tv_range;
	private TextView tv_user;
	private Handler handler;
	private String remindTime;
	private String remindRange;
	/**
	 * Codes beginning with 0 come from one-off choices and codes beginning with 1 from repeating
	 * ones; "11", "12" and "13" also need remindRange.
	 */
	private String remindType;
	private String remindUser;
	private String requireFinishTime;
	private boolean remind_workdate = true;
	private TextView tv_type;
	private TextView disposable_type;
	private LinearLayout range;
	private LinearLayout disposable;
	private LinearLayout lineTime;
	private LinearLayout lineSelect;
	private boolean isDisposable;
	private boolean isTemplateRemind = false;
	/**
	 * Every candidate recipient, including the current user; onData deduplicates it into allList
	 * for the grid.
	 */
	private ArrayList<HashMap<String, Object>> Lists = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> toList;
	private ArrayList<HashMap<String, Object>> ccList;
	private ArrayList<HashMap<String, Object>> bccList;
	/**
	 * Maps picked through the recipient dialog; repeated ticking can add duplicates, which
	 * onDealData drops through a HashSet.
	 */
	private ArrayList<HashMap<String, Object>> saveLists = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, Object> currentMap;
	/**
	 * allList backs the grid adapter, and remindList holds the grid elements the user ticked.
	 */
	private ArrayList<Element> allList = new ArrayList<Element>();
	private ArrayList<Element> remindList = new ArrayList<Element>();
	private MeansGridView gridview;
	private RemindAdapter adapter;
	private Switch switch_remind;
	private Switch switch_select;
	private String result;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remind_config);
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText("返回");
		TextView txt_title = (TextView) findViewById(R.id.txt_title);
		txt_title.setText("提醒设置");
		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setText("确定");

		initView();

		handler = new Handler();
		toList = new ArrayList<HashMap<String, Object>>();
		ccList = new ArrayList<HashMap<String, Object>>();
		bccList = new ArrayList<HashMap<String, Object>>();

		// Expects "to_users" to be a list of exactly three lists in the order to, cc, bcc.
		Bundle extras = getIntent().getExtras();
		if (extras.get("isTemplateRemind") != null)
		{
			isTemplateRemind = extras.getBoolean("isTemplateRemind", false);
		}
		requireFinishTime = extras.getString("FINISH_TIME");
		ArrayList userLists = extras.getParcelableArrayList("to_users");
		// These replace the empty lists created just above.
		toList = (ArrayList<HashMap<String, Object>>) userLists.get(0);
		ccList = (ArrayList<HashMap<String, Object>>) userLists.get(1);
		bccList = (ArrayList<HashMap<String, Object>>) userLists.get(2);
		// A failure here is only printed, which can leave the grid and the recipient strings
		// partly built.
		try
		{
			onData();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		tv_type.setText(remindTypes[remind_checkedItem]);
		// With a finish time the default is "10 minutes before" ("01"), which needs no explicit
		// time, so the time row is hidden. Without one, only an explicit time ("00") is possible.
		if (!TextUtils.isEmpty(requireFinishTime))
		{
			disposable_type.setText("提前10分钟");
			remindType = "01";
			lineTime.setVisibility(View.GONE);
		}
		else
		{
			disposable_type.setText("指定时间");
			remindType = "00";
			lineTime.setVisibility(View.VISIBLE);
		}
	}

	public void onData() throws Exception
	{
		// The bcc check runs second, so a non-empty bcc list gives four options even when cc is
		// empty; index 2 then adds or removes an empty list.
		if (ccList.size() > 0)
		{
			items = new String[] { "仅自己", "主送人", "抄送人" };
			itemChecks = new boolean[] { true, true, false };
		}
		if (bccList.size() > 0)
		{
			items = new String[] { "仅自己", "主送人", "抄送人", "密送人" };
			itemChecks = new boolean[] { true, true, false, false };
		}
		remindList.clear();
		allList.clear();
		Lists.clear();
		saveLists.clear();
		// saveLists starts as the current user plus toList, matching the default checks in
		// itemChecks.
		Lists.addAll(toList);
		Lists.addAll(ccList);
		Lists.addAll(bccList);
		currentMap = new HashMap<String, Object>();
		currentMap.put("id", app.getCurrentUser(false).getUser_id());
		currentMap.put("name", app.getCurrentUser(false).getName());
		currentMap.put("code", app.getCurrentUser(false).getUser_code());
		currentMap.put("sex", app.getCurrentUser(false).getSex());
		Lists.add(currentMap);
		saveLists.add(currentMap);
		saveLists.addAll(toList);
		onDealData();
		// The HashSet compares maps by content, so a person listed in both to and cc appears once,
		// but the grid order follows hash order, not list order.
		HashSet<HashMap<String, Object>> unique = new HashSet<HashMap<String, Object>>(Lists);
		for (HashMap<String, Object> map : unique)
		{
			Element celment = new Element();
			// Each map's "id" must be an Integer, or this cast throws and onData's caller only
			// prints it.
			celment.setId((Integer) map.get("id"));
			celment.setContentText((String) map.get("name"));
			allList.add(celment);
		}
	}

	private void initView()
	{
		gridview = (MeansGridView) findViewById(R.id.grid_more);
		range = (LinearLayout) findViewById(R.id.range);
		disposable = (LinearLayout) findViewById(R.id.disposable);
		lineTime = (LinearLayout) findViewById(R.id.lineTime);
		lineSelect = (LinearLayout) findViewById(R.id.lineSelect);
		switch_remind = (Switch) findViewById(R.id.switch_remind);
		switch_select = (Switch) findViewById(R.id.switch_select);
		tv_type = (TextView) findViewById(R.id.tv_type);
		disposable_type = (TextView) findViewById(R.id.disposable_type);
		tv_datetime = (TextView) findViewById(R.id.tv_datetime);
		tv_range = (TextView) findViewById(R.id.tv_range);
		tv_user = (TextView) findViewById(R.id.tv_user);
		adapter = new RemindAdapter(this, allList);
		gridview.setAdapter(adapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Element celment = adapter.getItem(position);
				// Flips the model and the visible checkbox together, then refreshes, so the grid
				// cell and remindList stay in step.
				celment.setIsChecked(!celment.isChecked());
				((CheckBox) view.findViewById(R.id.checkbox)).setChecked(celment.isChecked());
				adapter.notifyDataSetChanged();
				if (celment.isChecked())
					remindList.add(celment);
				else
					remindList.remove(celment);
			}
		});
		switch_remind.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// This value is returned under REMIND_WORKDATE.
				remind_workdate = isChecked;
			}
		});
		switch_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{

				// Select-all rebuilds remindList from every grid element. Switching it off empties
				// remindList, so saving falls back to the strings built from saveLists.
				if (isChecked)
				{
					remindList.clear();
					for (Element c : allList)
					{
						c.setIsChecked(true);
						remindList.add(c);
					}
					adapter.notifyDataSetChanged();
				}
				else
				{
					remindList.clear();
					for (Element c : allList)
					{
						c.setIsChecked(false);
					}
					adapter.notifyDataSetChanged();
				}
			}
		});

	}

	public void onToolButtonClick(View sourceView)
	{

		if (sourceView.getId() == R.id.btn_back)
		{
			goBack();
		}

		else if (sourceView.getId() == R.id.btn_ok)
		{
			onSave();
		}

	}

	private void onSave()
	{
		// Checks run in this order: a to recipient exists, then a time is set (the offset codes
		// "01" to "04" need none), then a range for weekly, monthly and yearly, then at least one
		// recipient.
		if (toList.size() == 0)
		{
			String desc = "还没有选择主送人";
			if (isTemplateRemind)
			{
				desc = "还没有选择接收人";
			}
			Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
		}
		else if ((remindType.equals("01") || remindType.equals("02") || remindType.equals("03") || remindType.equals("04")) || !TextUtils.isEmpty(remindTime))
		{
			if ((remindType.equals("11") || remindType.equals("12") || remindType.equals("13")) && TextUtils.isEmpty(remindRange))
			{
				Toast.makeText(this, "请选择时间范围", Toast.LENGTH_SHORT).show();
			}
			else if (saveLists.size() == 0)
			{
				Toast.makeText(this, "请选择提醒对象", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// 在人员表格中选了提醒对象时，只提醒所选人员
				if (remindList.size() > 0)
				{
					// Joins with a leading comma and strips it, so ids 3 and 7 give "3,7". This
					// overwrites the strings onDealData built from saveLists.
					remindUser = "";
					result = "";
					for (Element c : remindList)
					{
						remindUser += "," + c.getId();
						result += "," + c.getContentText();
					}
					remindUser = remindUser.substring(1);
					result = result.substring(1);
				}
				Intent intent = new Intent();
				intent.putExtra(REMIND_TYPE, remindType);
				intent.putExtra(REMIND_RANGE, remindRange);
				intent.putExtra(REMIND_TIME, remindTime);
				intent.putExtra(REMIND_WORKDATE, remind_workdate);
				intent.putExtra(REMIND_USERS, remindUser);
				// Display names that match the ids in REMIND_USERS.
				intent.putExtra("NAMES", result);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		else
		{
			Toast.makeText(this, "请选择提醒时间", Toast.LENGTH_SHORT).show();
		}
	}

	private void goBack()
	{
		finish();
	}

	@Override
	public void onBackKey()
	{
		goBack();
	}

	public void onLineTypeClick(View v)
	{
		new AlertDialog.Builder(this).setTitle("提醒类型").setSingleChoiceItems(remindTypes, remind_checkedItem, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Case 0 leaves remindType alone; the one-off branch below sets it according to
				// the finish time.
				switch (which)
				{
				case 0:
					// 一次性
					isDisposable = true;
					break;
				case 1:
					// 每天
					isDisposable = false;
					remindType = "10";
					break;
				case 2:
					// 每周
					isDisposable = false;
					remindType = "11";
					break;
				case 3:
					// 每月
					isDisposable = false;
					remindType = "12";
					break;
				case 4:
					// 每年
					isDisposable = false;
					remindType = "13";
					break;
				default:
					break;
				}
				// Drops any time and range picked for the previous type, because each type uses a
				// different format.
				clear();
				remind_checkedItem = which;
				tv_type.setText(remindTypes[which]);
				tv_type.setError(null);
				if (isDisposable)
				{
					disposable.setVisibility(View.VISIBLE);
					if (!TextUtils.isEmpty(requireFinishTime))
					{
						disposable_checkedItem = 0;
						disposable_type.setText("提前10分钟");
						remindType = "01";
						lineTime.setVisibility(View.GONE);
					}
					else
					{
						disposable_checkedItem = 0;
						disposable_type.setText("指定时间");
						remindType = "00";
						lineTime.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					disposable.setVisibility(View.GONE);
					lineTime.setVisibility(View.VISIBLE);
				}
				// The range row is shown only for the types that need a weekday, a day of the
				// month or a date of the year.
				if (remindType.equals("11") || remindType.equals("12") || remindType.equals("13"))
				{
					range.setVisibility(View.VISIBLE);
				}
				else
				{
					range.setVisibility(View.GONE);
				}
				dialog.dismiss();
			}
		}).show();
	}

	public void onDisposableTypeClick(View v)
	{
		// Offset reminders count back from the finish time, so without one only the explicit-time
		// type is allowed.
		if (TextUtils.isEmpty(requireFinishTime))
		{
			Toast.makeText(this, "没有设置完成时间，一次性提醒只能为指定时间类型", Toast.LENGTH_SHORT).show();
		}
		else
		{
			new AlertDialog.Builder(this).setTitle("一次性提醒类型").setSingleChoiceItems(disposableTypes, disposable_checkedItem, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case 0:
						remindType = "01";
						break;
					case 1:
						remindType = "02";
						break;
					case 2:
						remindType = "03";
						break;
					case 3:
						remindType = "04";
						break;
					case 4:
						remindType = "00";
						break;
					default:
						break;
					}
					disposable_checkedItem = which;
					disposable_type.setText(disposableTypes[which]);
					disposable_type.setError(null);
					// A newly chosen one-off type invalidates any time picked earlier.
					remindTime = "";
					tv_datetime.setText("");
					if (!remindType.equals("00"))
					{
						lineTime.setVisibility(View.GONE);
					}
					else
					{
						lineTime.setVisibility(View.VISIBLE);
					}
					dialog.dismiss();
				}
			}).show();
		}

	}

	public void onLineDatetimeClick(View v)
	{
		if (TextUtils.isEmpty(remindType))
		{
			tv_type.setError("请选择提醒类型");
			tv_type.requestFocus();
		}
		else if (remindType.equals("10") || remindType.equals("11") || remindType.equals("12") || remindType.equals("13"))
		{
			handler.post(new Runnable()
			{

				@Override
				public void run()
				{
					Calendar calendar = Calendar.getInstance();
					TimePickerDialog mDialog = new TimePickerDialog(RemindConfigActivity.this, new TimePickerDialog.OnTimeSetListener()
					{

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute)
						{
							remindTime = format(hourOfDay) + ":" + format(minute);
							tv_datetime.setText(remindTime);
						}
					}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
					mDialog.show();

				}
			});
		}

		else
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The helper writes the picked date and time into tv_datetime, and the getTime
					// callback reads it back from there.
					DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(RemindConfigActivity.this, tv_datetime.getText().toString());
					dateTimePicKDialog.dateTimePicKDialog(tv_datetime);
					dateTimePicKDialog.getTime(new Runnable()
					{
						@Override
						public void run()
						{
							remindTime = tv_datetime.getText().toString();
							// Both the finish time and the picked text must match this pattern for
							// the comparison below.
							SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							if (!TextUtils.isEmpty(requireFinishTime) && !TextUtils.isEmpty(remindTime))
							{
								Date finishDate = null;
								Date remindDate = null;
								try
								{
									finishDate = simpleDateFormat.parse(requireFinishTime);
									remindDate = simpleDateFormat.parse(remindTime);
								}

								catch (ParseException e)
								{
									Utility.DebugError(e);
								}
								// A reminder later than the required finish time is rejected and
								// cleared.
								if (finishDate.getTime() < remindDate.getTime())
								{
									tv_datetime.setText("");
									remindTime = "";
									Toast.makeText(RemindConfigActivity.this, "提醒时间应该设置在要求完成时间之前", Toast.LENGTH_SHORT).show();
								}
							}
						}
					});
				}
			});
		}
	}

	public void onRemindRange(View v)
	{
		// The range format depends on the type: weekly stores the weekday label, monthly a padded
		// day such as "05", and yearly "MM-dd".
		if (remindType.equals("11"))
		{
			new AlertDialog.Builder(this).setTitle("选择星期").setSingleChoiceItems(remindWeeks, week__checkedItem, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// The stored value is the label text itself, not its index.
					remindRange = remindWeeks[which];
					week__checkedItem = which;
					tv_range.setText(remindRange);
					dialog.dismiss();
				}
			}).show();
		}
		else if (remindType.equals("12"))
		{
			Calendar mCalendar = Calendar.getInstance();

			MyDatePickerDialogUtil dialog = new MyDatePickerDialogUtil(this, new DatePickerDialog.OnDateSetListener()
			{

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
				{
					week__checkedItem = -1;
					remindRange = format(dayOfMonth);
					tv_range.setText("每月" + dayOfMonth + "号");
				}
			}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
			dialog.setCancelMonth(true);
			dialog.show();
		}
		else if (remindType.equals("13"))
		{
			Calendar mCalendar = Calendar.getInstance();

			MyDatePickerDialogUtil dialog = new MyDatePickerDialogUtil(this, new DatePickerDialog.OnDateSetListener()
			{

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
				{
					week__checkedItem = -1;
					// monthOfYear counts from zero, so a pick of March 5 is stored as "03-05".
					remindRange = format(monthOfYear + 1) + "-" + format(dayOfMonth);
					tv_range.setText("每年" + (monthOfYear + 1) + "月" + dayOfMonth + "号");
				}
			}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
			dialog.setCancelMonth(false);
			dialog.show();
		}

	}

	public void onRemindUserClick(View v)
	{
		if (toList.size() == 0)
		{
			String desc = "请提前选好主送人";
			if (isTemplateRemind)
			{
				desc = "请提前选好接收人";
			}
			Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
		}
		else
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("提醒对象").setIcon(R.drawable.reminds).setMultiChoiceItems(items, itemChecks, new DialogInterface.OnMultiChoiceClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					// Keeps itemChecks in step so the dialog shows the same ticks when it is
					// reopened.
					itemChecks[which] = isChecked;
					switch (which) {
					case 0:
						if (isChecked) {
							saveLists.add(currentMap);
						} else {
							// List.remove takes out only the first equal map, but removeAll below
							// takes out every equal map.
							saveLists.remove(currentMap);
						}
						break;
					case 1:
						if (isChecked) {
							saveLists.addAll(toList);
						} else {
							saveLists.removeAll(toList);
						}
						break;
					case 2:
						if (isChecked) {
							saveLists.addAll(ccList);
						} else {
							saveLists.removeAll(ccList);
						}
						break;
					case 3:
						if (isChecked) {
							saveLists.addAll(bccList);
						} else {
							saveLists.removeAll(bccList);
						}
						break;

					default:
						break;
					}
				}
			});
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// Rebuilds the recipient strings from saveLists only after confirming.
					onDealData();
				}
			});
			dialog.show();
		}
	}

	public void onDealData()
	{
		try
		{
			// Deduplicates by map content before joining. An empty set leaves both strings as "",
			// and the leading comma is stripped only when something was added.
			HashSet<HashMap<String, Object>> unique = new HashSet<HashMap<String, Object>>(saveLists);
			result = "";
			remindUser = "";
			for (HashMap<String, Object> map : unique)
			{
				remindUser += "," + map.get("id");
				result += "," + map.get("name").toString();
			}
			if (!remindUser.equals(""))
			{
				remindUser = remindUser.substring(1);
				result = result.substring(1);
			}
			// The label is updated only when a to recipient exists.
			if (toList.size() > 0)
				tv_user.setText(result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Pads single digits with a zero, so 5 gives "05" and 12 stays "12"; it is used for hours,
	 * minutes, days and months.
	 */
	public String format(int offset)
	{
		String time = offset + "";
		if (time.length() == 1)
		{
			time = "0" + time;
		}
		return time;
	}

	private void clear()
	{
		// Resets the type-dependent values; remindTime ends as "" rather than null.
		remindTime = null;
		remindRange = null;
		week__checkedItem = -1;
		tv_range.setText("");
		tv_datetime.setText("");
		remindTime = "";
	}

}
