/*
 * Settings screen for the current user's notification preferences. onCreate reads every local
 * setting row with sort "notify" for that user, sets six switches and two time labels from them,
 * and shows or hides the rows that depend on them. Each switch listener, whether fired by a tap on
 * the switch or by a row click that toggles it, passes a code and a "true"/"false" string to
 * onVertify. onVertify upserts the row, updates the user's in-memory settings map and broadcasts
 * the changed code. The PC-online switch also reports its state to the server on a background
 * thread, and the two time rows save an "HH:mm" string picked in a 24-hour dialog.
 */
package com.priberel.taskmsg.ui.set;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_setting;
import com.priberel.taskmsg.db.Local_settingDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 *消息提醒
 */
public class SetNotifyActivity extends BaseActivity {
	
	Switch switchNotify;
	Switch switchPcOnline;
	Switch switchNotifyDetail;
	Switch switchNoDisturb;
	Switch switchNotifySound;
	Switch switchNotifyVibrating;
	TextView textNoDisturbStart;
	TextView textNoDisturbEnd;
	
	LinearLayout lineNoDisturbStart;
	LinearLayout lineNoDisturbEnd;
	LinearLayout lineMore;
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_notify);
		((TextView)findViewById(R.id.txt_title)).setText("消息提醒");
		((Button)findViewById(R.id.btn_ok)).setVisibility(View.GONE);
		switchNotify=(Switch)findViewById(R.id.switch_notify);
		switchPcOnline=(Switch)findViewById(R.id.switch_notify_pc_online);
		switchNotifyDetail=(Switch)findViewById(R.id.switch_notify_detail);
		switchNoDisturb=(Switch)findViewById(R.id.switch_noDisturb);
		switchNotifySound=(Switch)findViewById(R.id.switch_notify_sound);
		switchNotifyVibrating=(Switch)findViewById(R.id.switch_notify_vibrating);
		textNoDisturbStart=(TextView)findViewById(R.id.text_noDisturb_start);
		textNoDisturbEnd=(TextView)findViewById(R.id.text_noDisturb_end);
		
		lineNoDisturbStart=(LinearLayout)findViewById(R.id.line_noDisturb_start);
		lineNoDisturbEnd=(LinearLayout)findViewById(R.id.line_noDisturb_end);
		lineMore=(LinearLayout)findViewById(R.id.line_more);
		handler=new Handler();
		
		// If the session or the current user lookup fails here, the switches keep their layout
		// defaults and nothing is loaded.
		try{			
			Local_settingDao sdao=DBHelper.getSession(this, true).getLocal_settingDao();
			List<Local_setting> lss=sdao.queryBuilder()
					.where(Local_settingDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id())
						,Local_settingDao.Properties.Sort.eq("notify"))
					.list();
			// Rows are matched by code, so the row order does not matter, and codes not listed
			// below are ignored.
			for(Local_setting ls:lss){
				// Each row has its own try so that one bad row, such as one with a null code that
				// makes equals throw, does not stop the rest from loading.
				try
				{
					String code=ls.getCode();
					String st_value=ls.getValue();
					if(code.equals("notify"))
					{
						// Boolean.parseBoolean gives true only for "true" in any case; null or any
						// other text reads as false.
						switchNotify.setChecked(Boolean.parseBoolean(st_value));
					}
					else if(code.equals("notifyPcOnline"))
					{
						switchPcOnline.setChecked(Boolean.parseBoolean(st_value));
					}
					else if(code.equals("notifyDetail"))
					{
						switchNotifyDetail.setChecked(Boolean.parseBoolean(st_value));
					}
					else if(code.equals("noDisturb"))
					{
						switchNoDisturb.setChecked(Boolean.parseBoolean(st_value));
					}
					else if(code.equals("notifySound"))
					{
						switchNotifySound.setChecked(Boolean.parseBoolean(st_value));
					}
					else if(code.equals("notifyVibrating"))
					{
						switchNotifyVibrating.setChecked(Boolean.parseBoolean(st_value));
					}
					else if(code.equals("noDisturbStart"))
					{
						textNoDisturbStart.setText(st_value);
					}
					else if(code.equals("noDisturbEnd"))
					{
						textNoDisturbEnd.setText(st_value);
					}
				}catch(Exception ex){
					Utility.DebugError(ex);
				}
			}			
		}catch(Exception ex){
			Utility.DebugError(ex);
		}
		// Visibility is set after loading so that it matches the stored values rather than the
		// layout's initial switch states.
		lineNoDisturbStart.setVisibility(switchNoDisturb.isChecked()?View.VISIBLE:View.GONE);
		lineNoDisturbEnd.setVisibility(switchNoDisturb.isChecked()?View.VISIBLE:View.GONE);
		lineMore.setVisibility(switchNotify.isChecked()?View.VISIBLE:View.GONE);
		
		// Listeners are attached only after the stored values are applied, so the setChecked calls
		// above do not write the settings back or broadcast them.
		switchNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				lineMore.setVisibility(isChecked?View.VISIBLE:View.GONE);
				// String.valueOf(boolean) gives "true" or "false", which Boolean.parseBoolean
				// reads back on the next load.
				onVertify("notify","接收新消息通知",String.valueOf(isChecked).toLowerCase());
			}});
		switchPcOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
				// The server request is started before the local save and runs on its own thread,
				// so the two do not wait for each other.
				setHint(isChecked);
				onVertify("notifyPcOnline","电脑端在线时不提醒",String.valueOf(isChecked).toLowerCase());
			}});
		switchNotifyDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				onVertify("notifyDetail","通知显示消息详情",String.valueOf(isChecked).toLowerCase());
			}});
		switchNoDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The start and end time rows are shown only while do-not-disturb is on.
				lineNoDisturbStart.setVisibility(isChecked?View.VISIBLE:View.GONE);
				lineNoDisturbEnd.setVisibility(isChecked?View.VISIBLE:View.GONE);
				
				onVertify("noDisturb","勿扰模式",String.valueOf(isChecked).toLowerCase());
			}});
		switchNotifySound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				onVertify("notifySound","提示音",String.valueOf(isChecked).toLowerCase());
			}});
		switchNotifyVibrating.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				onVertify("notifyVibrating","震动",String.valueOf(isChecked).toLowerCase());
			}});
	}
	
	private void goBack(){
		this.finish();
	}
	public void onToolButtonClick(View v){
		if(v.getId()==R.id.btn_back)
			goBack();
	}
	/**
	 * The back key finishes the screen in the same way as the title-bar back button.
	 */
	@Override
	public void onBackKey() {
		goBack();
	}
	
	//接收新消息通知
	public void onLineNotifyClick(View v){
		// toggle() changes the checked state, so the switch listener runs and saves the value just
		// as a direct tap on the switch would.
		switchNotify.toggle();
	}
	//电脑端在线时不提醒
	public void onLineNotifyPcOnlIneClick(View v){
		switchPcOnline.toggle();
	}
	//通知显示消息详情
	public void onLineNotifyDetailClick(View v){
		switchNotifyDetail.toggle();
	}
	//勿扰模式
	public void onLineNoDisturbClick(View v){
		switchNoDisturb.toggle();
	}
	//提示音
	public void onLineNotifySoundClick(View v){
		switchNotifySound.toggle();
	}
	//震动
	public void onLineNotifyVibratingClick(View v){
		switchNotifyVibrating.toggle();
	}
	
	public void onLineNoDisturbStartClick(View v){
		// The dialog opens at the current time unless the label holds a readable time.
		final Calendar calendar=Calendar.getInstance();
		try{
			// For example, "22:30" splits into ["22","30"], which sets hour 22 and minute 30. A
			// label without exactly one colon is skipped, and a non-numeric part throws, which the
			// empty catch ignores, possibly after the hour was already set.
			String[] times=textNoDisturbStart.getText().toString().split(":");
			if(times.length==2){
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
				calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));
			}
		}catch(Exception e){}
		
		// The final true makes the picker use 24-hour mode, which matches the HH:mm format used
		// for the label.
		new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				// HH:mm pads with zeros, so a pick of 7:05 is stored as "07:05", and the split
				// above parses that back.
				textNoDisturbStart.setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
				onVertify("noDisturbStart","勿扰模式开始时间",textNoDisturbStart.getText().toString());
			}},
			calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true).show();
	}
	
	/**
	 * Works the same way as the start-time handler, but reads, writes and saves the end time under
	 * code "noDisturbEnd".
	 */
	public void onLineNoDisturbEndClick(View v){
		final Calendar calendar=Calendar.getInstance();
		try{
			String[] times=textNoDisturbEnd.getText().toString().split(":");
			if(times.length==2){
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(times[0]));
				calendar.set(Calendar.MINUTE, Integer.parseInt(times[1]));
			}
		}catch(Exception e){}
		
		new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				textNoDisturbEnd.setText(new SimpleDateFormat("HH:mm").format(calendar.getTime()));
				onVertify("noDisturbEnd","勿扰模式结束时间",textNoDisturbEnd.getText().toString());
			}},
			calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true).show();
	}
	
	/**
	 * The lookup matches on code and user id only, not on sort, and takes at most one row. When no
	 * row exists, creating it is left to app.addUserSetting under sort "notify". When a row
	 * exists, its value is replaced, the row is written back, and the user's in-memory settings
	 * map is updated so that both copies stay the same.
	 */
	private void onVertify(String code,String name,String value){
		try{
			Local_settingDao sdao=DBHelper.getSession(this, true).getLocal_settingDao();
			QueryBuilder<Local_setting> sqb=sdao.queryBuilder();
			Local_setting setting=sqb
					.where(Local_settingDao.Properties.Code.eq(code)
						,Local_settingDao.Properties.User_id.eq(app.getCurrentUser(false).getUser_id()))
					.limit(1).unique();
			if(setting==null)
			{
				app.addUserSetting(sdao, app.getCurrentUser(false),"notify", code, name, value);
			}
			else
			{
				setting.setValue(value);
				sdao.insertOrReplace(setting);
				app.getCurrentUser(false).settings.put(code, setting);
			}
			// This pauses the calling thread, which for these listeners is the UI thread, for 100
			// ms before the broadcast is sent.
			Thread.sleep(100);
			// Receivers get only the changed code and must read the new value from the settings
			// themselves.
			BroadcastHelper.getInstance().sendNativeBroadcast(this, "com.taskmsg.localSettingChange",code);
		}catch(Exception ex){
			Utility.DebugError(ex);
		}
	}
	private void setHint(final boolean value){
		// The network request runs on a new thread each time, so quick repeated toggles can send
		// requests whose order of arrival is not fixed.
		new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					HashMap<String,Object> reqMap=ServerHelper.createArgsMap(app,true);
					// switch on sends 0, switch off sends 1
					int pcl=1;
					if(value) pcl=0;
					reqMap.put("hintPCOnline", pcl);
					ServerHelper.RequestService("sys","user/setHint"
							,reqMap,app).get("code").toString().equals("0");
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}).start();
	}
}
