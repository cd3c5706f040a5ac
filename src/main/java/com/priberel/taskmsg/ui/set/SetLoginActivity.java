/*
 * Edits the organization code and auto-login flag of the local user who logged in most recently.
 * onCreate loads that row into the form. save writes the values back when a row was found, then
 * broadcasts the new code and closes the screen. With no stored user, only the broadcast is sent.
 */
package com.priberel.taskmsg.ui.set;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Local_userDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.Utility;

import de.greenrobot.dao.query.QueryBuilder;

public class SetLoginActivity extends BaseActivity{
	EditText editOrgode;//所属组织代码
	Switch switchAuto;
	LinearLayout lineAuto;
	/**
	 * Stays null when the table is empty or loading failed, and save checks this before writing.
	 */
	Local_user user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_login);
		TextView txt_title = (TextView)this.findViewById(R.id.txt_title);
		txt_title.setText("登录设置");
		Button btn_ok = (Button)this.findViewById(R.id.btn_ok);
		btn_ok.setText("确定");
		editOrgode = (EditText)findViewById(R.id.edit_orgcode);
		switchAuto = (Switch)findViewById(R.id.switch_auto);
		lineAuto = (LinearLayout)findViewById(R.id.line_auto);
		try{
			Local_userDao localOrgDao = DBHelper.getSession(SetLoginActivity.this, false).getLocal_userDao();
			QueryBuilder<Local_user> qb = localOrgDao.queryBuilder();
			// Descending by last login time with limit 1 leaves only the newest row, so unique()
			// gets exactly that one.
			qb.orderDesc(Local_userDao.Properties.Lastlogintime).limit(1);
			if(qb.count() > 0){
				user = qb.unique();
				editOrgode.setText(user.getOrg_code());
				// Auto-login is stored as an int, where 1 means on. Any other value leaves the
				// switch in its layout state.
				if(user.getAutologin() == 1){
					switchAuto.setChecked(true);
				}
			}
		}catch(Exception e){
			Utility.DebugError(e);
		}
	}
	private void goBack()
	{
		SetLoginActivity.this.finish();
	}
	
	/**
	 * 标题栏按钮点击
	 * @param v
	 */
	public void onToolButtonClick(View v)
	{
		if(v.getId() == R.id.btn_back)
			goBack();
		else if(v.getId() == R.id.btn_ok)
			save();
	}
	/**
	 * 保存按钮点击
	 * @param v
	 */
	public void onSaveClick(View v)
	{
		save();
	}
	@Override
	public void onBackKey() {
		goBack();
	}
	/**
	 * Lets a tap anywhere on the row flip the switch.
	 */
	public void onLineAutoClick(View v){
		switchAuto.toggle();
	}
	/**
	 * 保存操作
	 */
	public void save(){
		final String orgcode = editOrgode.getText().toString();
		final int  autologin = switchAuto.isChecked()?1:0;
		if (TextUtils.isEmpty(orgcode)) {
			editOrgode.setError("请输入组织代码");
			editOrgode.requestFocus();	
		}else{
			try{
				if(user!=null){
					user.setOrg_code(orgcode);
					user.setAutologin(autologin);
					Local_userDao localUserDao = DBHelper.getSession(SetLoginActivity.this,false).getLocal_userDao();
					localUserDao.update(user);
				}
				// The broadcast carries the code even when no user row exists. A database error
				// above skips both the broadcast and finish.
				BroadcastHelper.getInstance().sendNativeBroadcast(SetLoginActivity.this, "com.taskmsg.changeLoginOrgCode", orgcode);
				finish();
			}catch(Exception e){
				Utility.DebugError(e);
			}
		}
	}
}
