/*
 * Screen for creating a contact, or for editing one when started with a "type" extra and a
 * serialized contact under "update". The group picker is filled from the app-wide group cache, or
 * fetched from the server on the first pick. A "data" extra of the form "Name <address>" pre-fills
 * the name and email. Saving checks the email and sends an add or update request on a background
 * thread. On success it patches the app-wide contact cache, broadcasts a group-update event,
 * returns RESULT_OK and closes, and every widget change from a worker thread goes through the
 * handler made in onCreate.
 */
package com.priberel.taskmsg.ui.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.contact.ContactsElement;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 新建联系人
 * 
 */
public class MailContactsActivity extends BaseActivity {
	/**
	 * Groups shown in the picker; index i here matches sortTypes[i] and the which index that the
	 * dialog reports.
	 */
	private ArrayList<ContactsElement> lists;
	private ToggleButton tb_male, tb_female;
	private EditText edit_name, edit_address, edit_company, edit_email,
			edit_mobile, edit_tel_home, edit_tel_other, edit_tel_short,
			edit_tel_work;
	private Handler handler;
	private ProgressDialog pd;
	private TextView tv_group;
	/**
	 * Names parallel to lists; stays null while the cache is empty and no fetch has run.
	 */
	String[] sortTypes;// 选择分组类别
	private String sortType;// 选择分组类别
	/**
	 * Preselected row of the picker; starts at 0 and then follows the last choice.
	 */
	private int sort_checkedItem = 0;// 标记分组选项索引
	private int sex = 0;// 0男 1女
	/**
	 * Starts at 0, the id of the default group added when groups are fetched, so saving without
	 * picking a group sends group 0.
	 */
	private int group_id = 0;// 联系人分组编号

	private String type;
	private ContactsElement element;
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_contact_activity);
		
		edit_name = (EditText) findViewById(R.id.edit_name);
		tb_male = (ToggleButton) findViewById(R.id.tb_male);
		tb_female = (ToggleButton) findViewById(R.id.tb_female);
		edit_address = (EditText) findViewById(R.id.edit_address);
		edit_company = (EditText) findViewById(R.id.edit_company);
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_mobile = (EditText) findViewById(R.id.edit_mobile);
		edit_tel_short = (EditText) findViewById(R.id.edit_tel_short);
		edit_tel_work = (EditText) findViewById(R.id.edit_tel_work);
		edit_tel_home = (EditText) findViewById(R.id.edit_tel_home);
		edit_tel_other = (EditText) findViewById(R.id.edit_tel_other);
		tv_group = (TextView) findViewById(R.id.tv_group);

		TextView titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText("添加联系人");
		((Button) findViewById(R.id.btn_ok)).setText("保存");
		handler = new Handler();

		lists = new ArrayList<ContactsElement>();

		// Copies the cached groups so the picker can open without a network call; if the cache is
		// empty, the first tap on the group field triggers a fetch.
		if (app.contactsGroups.size() > 0) {
			lists.addAll(app.contactsGroups);
			sortTypes = new String[lists.size()];
			for (int i = 0; i < lists.size(); i++) {
				sortTypes[i] = lists.get(i).getName();
			}
		}

		Intent intent = this.getIntent();
		if (intent.hasExtra("data")) {
			from = intent.getStringExtra("data");
			try {
				// "Name <address>" splits into "Name " and "address>", and the '>' is stripped
				// below; the name keeps any trailing space.
				String[] sender = from.split("<");
				String senderName = sender[0];
				// When the sender part is a bare address, only the text before '@' is used as the
				// name.
				if (senderName.contains("@")) {
					senderName = senderName.substring(0,
							senderName.indexOf("@"));
				}
				edit_name.setText(senderName);
				// With no '<' in the string, sender[1] throws; the name is already set, so only
				// the email stays empty.
				edit_email.setText(sender[1].replace(">", ""));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 更新标记
		if (intent.hasExtra("type")) {
			// In edit mode, type only has to be non-empty for onSave to call update instead of
			// add, and the "update" extra must hold the contact because updateUi reads it straight
			// away.
			titleView.setText("修改联系人");
			type = intent.getStringExtra("type");
			element = (ContactsElement) intent
					.getSerializableExtra("update");
			// Runs after the "data" pre-fill, so the edited contact's name and email overwrite
			// anything taken from "data".
			updateUi();
		}
	}

	// 编辑联系人初始化
	private void updateUi() {
		edit_name.setText(element.getName());
		edit_email.setText(element.getEmail());
		// Female is selected through the click handler so both toggles and sex change together;
		// otherwise sex stays 0.
		if (element.getSex() == 1) {
			onFemaleButtonClick(null);
		}
		// Empty fields are skipped, leaving the edit box as it was.
		if (!TextUtils.isEmpty(element.getAddress())) {
			edit_address.setText(element.getAddress());
		}
		if (!TextUtils.isEmpty(element.getCompany())) {
			edit_company.setText(element.getCompany());
		}
		if (!TextUtils.isEmpty(element.getMobile())) {
			edit_mobile.setText(element.getMobile());
		}
		if (!TextUtils.isEmpty(element.getTel_short())) {
			edit_tel_short.setText(element.getTel_short());
		}
		if (!TextUtils.isEmpty(element.getTel_work())) {
			edit_tel_work.setText(element.getTel_work());
		}
		if (!TextUtils.isEmpty(element.getTel_home())) {
			edit_tel_home.setText(element.getTel_home());
		}
		if (!TextUtils.isEmpty(element.getTel_other())) {
			edit_tel_other.setText(element.getTel_other());
		}
		// The matching group's index, name and id are restored so the picker opens on it; if no
		// group matches, group_id stays 0.
		for (int i = 0; i < lists.size(); i++) {
			ContactsElement oge = lists.get(i);
			if (oge.getId() == element.getGroup_id()) {
				group_id = element.getGroup_id();
				sort_checkedItem = i;
				sortType = oge.getName();
				tv_group.setText(sortType);
			}
		}
	}
	
	private void goBack() {
		finish();
	}

	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back) {
			goBack();
		} else if (v.getId() == R.id.btn_ok) {
			onSave();// 保存
		}
	}

	/** 选择分组 */
	public void onSelectGroupClick(View v) {
		// If groups are already loaded, the picker opens directly; otherwise they are fetched
		// first.
		if (lists.size() > 0) {
			onChoice();
		} else {
			Utility.DebugMsg("-------------------");
			new Thread(new Runnable() {
				public void run() {
					// Runs off the main thread, and every widget change afterwards is posted to
					// handler.
					HashMap<String, Object> reqMap = ServerHelper
							.createArgsMap(app, true);
					try {
						final HashMap<String, Object> resMap = ServerHelper
								.RequestService("contacts", "getListGroup",
										reqMap, app);
						// Any code other than "0" is a failure; the server's message is shown when
						// it is present and non-empty, otherwise a generic one.
						if (!resMap.get("code").toString().equals("0")) {
							String message = "失败";
							if (resMap.containsKey("message")
									&& !resMap.get("message").toString()
											.equals(""))
								message = resMap.get("message").toString();
							final String finalMessage = message;
							handler.post(new Runnable() {
								public void run() {
									ApplicationHelper.Alert(
											MailContactsActivity.this,
											finalMessage);
								}
							});
						} else {
							handler.post(new Runnable() {
								@SuppressWarnings("unchecked")
								public void run() {
									// rows comes back as an Object array, so it is turned back
									// into JSON and parsed with Gson to get typed contact groups.
									Object[] rowsMap = (Object[]) resMap
											.get("rows");
									Gson gson = Utility.CreateGson();
									String rowsStr = gson.toJson(rowsMap);
									ArrayList<ContactsElement> dataList = gson
											.fromJson(
													rowsStr,
													new TypeToken<ArrayList<ContactsElement>>() {
													}.getType());
									lists.clear();
									// The default group with id 0 always goes first, so the list
									// has at least one entry and group 0 sits at index 0.
									lists.add(new ContactsElement(0, "我的好友",0));
									if (dataList != null)
										lists.addAll(dataList);
									sortTypes = new String[lists.size()];
									for (int i = 0; i < lists.size(); i++) {
										sortTypes[i] = lists.get(i).getName();
									}
									// The picker opens only after lists and sortTypes are rebuilt
									// together, so an index chosen in the dialog points to the
									// same group in both.
									onChoice();
								}
							});
						}
					} catch (final Exception e) {
						Utility.DebugError(e);
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(MailContactsActivity.this,
										"获取分组失败：" + e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}).start();
		}
	}

	/** 男 */
	public void onMaleButtonClick(View v) {
		tb_female.setChecked(false);
		tb_male.setChecked(true);
		sex = 0;
	}

	/** 女 */
	public void onFemaleButtonClick(View v) {
		tb_male.setChecked(false);
		tb_female.setChecked(true);
		sex = 1;
	}

	public void onSaveClick(View v) {
		onSave();
	}

	/**
	 * A single-choice dialog over sortTypes; picking a row closes it and stores the group's name,
	 * index and id.
	 */
	private void onChoice() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_custom_title, null);
		TextView tv = (TextView) view.findViewById(R.id.title);
		tv.setText("选择分组");

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCustomTitle(view)
				.setSingleChoiceItems(sortTypes, sort_checkedItem,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 得到被选中的item索引
								dialog.dismiss();
								sortType = sortTypes[which];
								sort_checkedItem = which;// 重新记录选择标记
								// The id comes from lists at the same index as the chosen name,
								// which depends on both being built in the same order.
								group_id = lists.get(which).getId();
								tv_group.setText(sortType);
							}
						}).show();
	}

	private void onSave() {
		// 检查数据
		final String name = edit_name.getText().toString();
		final String address = edit_address.getText().toString();
		final String company = edit_company.getText().toString();
		final String email = edit_email.getText().toString();
		String mobile = edit_mobile.getText().toString();
		String tel_home = edit_tel_home.getText().toString();
		String tel_short = edit_tel_short.getText().toString();
		String tel_work = edit_tel_work.getText().toString();
		String tel_other = edit_tel_other.getText().toString();

		// An empty email is the only case that marks the field and returns. A badly formed email
		// only shows a toast and sends nothing.
		if (TextUtils.isEmpty(email)) {
			edit_email.setError("请输入邮箱地址");
			edit_email.requestFocus();
			return;
		} else if (!Utility.isCheck("email", email)) {
			Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
		} else {
			// A blank name falls back to the text before the first '@' of the email, which has
			// already passed the format check.
			final String finalName = TextUtils.isEmpty(name) ? email.substring(
					0, email.indexOf("@")) : name;
			pd = UIHelper.showLoadingDialog(this, "数据保存中,请稍候......");
			new Thread(new Runnable() {
				public void run() {
					HashMap<String, Object> reqMap = ServerHelper
							.createArgsMap(app, true);
					// group_id and sex are sent as they stand at save time; fields left empty are
					// sent as empty strings.
					reqMap.put("group_id", group_id);
					reqMap.put("name", finalName);
					reqMap.put("email", email);
					reqMap.put("sex", sex);
					reqMap.put("address", address);
					reqMap.put("company", company);
					reqMap.put("mobile", mobile);
					reqMap.put("tel_home", tel_home);
					reqMap.put("tel_short", tel_short);
					reqMap.put("tel_work", tel_work);
					reqMap.put("tel_other", tel_other);
					// Adds by default; in edit mode it calls update and sends the edited contact's
					// id.
					String serviceName = "add";
					if (!TextUtils.isEmpty(type)) {
						serviceName = "update";
						reqMap.put("id", element.getId());
					}
					try {
						final HashMap<String, Object> resMap = ServerHelper
								.RequestService("contacts", serviceName,
										reqMap, app);
						// A code other than "0" keeps the screen open: the loading dialog closes
						// and the server message, or a generic one, is shown.
						if (!resMap.get("code").toString().equals("0")) {
							String message = "保存失败";
							if (resMap.containsKey("message")
									&& !resMap.get("message").toString()
											.equals(""))
								message = resMap.get("message").toString();
							final String finalMessage = message;
							handler.post(new Runnable() {
								public void run() {
									UIHelper.dismissLoadingDialog(pd,
											MailContactsActivity.this);
									ApplicationHelper.Alert(
											MailContactsActivity.this,
											finalMessage);
								}
							});
						} else {
							handler.post(new Runnable() {
								public void run() {
									UIHelper.dismissLoadingDialog(pd,
											MailContactsActivity.this);
									Toast.makeText(MailContactsActivity.this,
											"保存成功", Toast.LENGTH_SHORT).show();
									// 保存成功强制刷新数据
									if (!TextUtils.isEmpty(type)) {
										// The cached contact with the same id is replaced by a new
										// object built from the form and appended at the end of
										// the list; if no id matches, the cache is left unchanged.
										ContactsElement ele = new ContactsElement(
												element.getId(), 1, group_id,
												finalName, mobile, email, sex,
												address, company, tel_short,
												tel_work, tel_home, tel_other);
										for (int k = 0; k < app.contactsUsers
												.size(); k++) {
											if (app.contactsUsers.get(k).getId() == element
													.getId()) {
												app.contactsUsers.remove(k);
												app.contactsUsers.add(ele);
												break;
											}
										}
									} else {
										// On add, the new id is read from the response's "id", so
										// the response must carry a numeric id.
										int id = Integer.parseInt(resMap.get(
												"id").toString());
										ContactsElement ele = new ContactsElement(
												id, 1, group_id, finalName,
												mobile, email, sex, address,
												company, tel_short, tel_work,
												tel_home, tel_other);
										app.contactsUsers.add(ele);
									}
									// Tells screens listening for this action that contact data
									// has changed.
									BroadcastHelper
											.getInstance()
											.sendNativeBroadcast(
													MailContactsActivity.this.app,
													"com.taskmsg.groupUpdate",
													"");
									// RESULT_OK tells the calling screen the save succeeded before
									// this one closes.
									MailContactsActivity.this
											.setResult(RESULT_OK);
									goBack();
								}
							});
						}
					} catch (Exception e) {
						// When the request throws, only the loading dialog is closed and no
						// message is shown.
						e.printStackTrace();
						handler.post(new Runnable() {

							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										MailContactsActivity.this);
							}
						});
					}
				}
			}).start();
		}

	}

	@Override
	public void onBackKey() {
		// The hardware back key does the same as the back button: it closes the screen without
		// saving.
		goBack();
	}
}
