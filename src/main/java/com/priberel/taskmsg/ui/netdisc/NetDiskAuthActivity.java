/*
 * Lets the user choose permission owners (people, departments or groups) and permission levels for
 * a net-disk file, a folder or a public folder, then sends them to the server. onCreate reads the
 * target id and type from the launching Intent and shows only the rows that apply to that type.
 * The switch listeners keep the allow_* flags matching a ladder in which each level turns on and
 * locks the levels below it. selectAuthObj opens a chooser under request code 1001, 1002 or 1003,
 * and onActivityResult stores the ids, names and owner_type it returns. onSave checks that an
 * owner is set, setAuth builds the request for the type, and onMyDiskService sends it on a worker
 * thread and posts dialog and result handling back through the handler.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.contact.ListGroupActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.DialogHelper.OnChoiceDialogListener;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class NetDiskAuthActivity extends BaseActivity {
	/**
	 * Rows shown or hidden in onCreate according to the target type.
	 */
	private LinearLayout ll_write,ll_update,ll_download,ll_list,ll_synchro;
	private TextView tv_write,tv_read;
	private TextView text_owner;
	private Switch switch_full,switch_modify,switch_down,switch_read,switch_write,switch_list,switch_synchro;
	/**
	 * Permission flags sent to the server as 0 or 1; only the switch listeners change them.
	 */
	private int allow_full=0,allow_modify=0,allow_down=0,allow_read=0,allow_write=0,allow_list=0;
	/**
	 * Sent as setSubFolder, and only for folders; onCreate sets it to true for folders before any
	 * switch is touched.
	 */
	private boolean isSynchro=false;
	/**
	 * Created on the UI thread in onCreate, so runnables posted from the worker thread run on the
	 * UI thread.
	 */
	private Handler handler;
	private int id;
	/**
	 * Either "file", "folder" or any other value, which is handled as the public folder case;
	 * setAuth compares it with the literal "公共文件夹".
	 */
	private String type;
	private ProgressDialog pd = null;
	/**
	 * Comma-separated owner ids built in onActivityResult and split again in setAuth.
	 */
	private String owner_ids;
	/**
	 * One of "user", "dep", "role", "temp_group" or "group", copied into every owner entry in
	 * setAuth.
	 */
	private String owner_type;
	private String authObj;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netdisk_auth);
		ll_write=(LinearLayout)findViewById(R.id.ll_write);
		ll_update=(LinearLayout)findViewById(R.id.ll_update);
		ll_download=(LinearLayout)findViewById(R.id.ll_download);
		ll_list=(LinearLayout)findViewById(R.id.ll_list);
		ll_synchro=(LinearLayout)findViewById(R.id.ll_synchro);
		tv_write=(TextView)findViewById(R.id.tv_write);
		tv_read=(TextView)findViewById(R.id.tv_read);
		text_owner=(TextView)findViewById(R.id.text_owner);
		switch_full=(Switch)findViewById(R.id.switch_full);
		switch_modify=(Switch)findViewById(R.id.switch_modify);
		switch_down=(Switch)findViewById(R.id.switch_down);
		switch_read=(Switch)findViewById(R.id.switch_read);
		switch_write=(Switch)findViewById(R.id.switch_write);
		switch_list=(Switch)findViewById(R.id.switch_list);
		switch_synchro=(Switch)findViewById(R.id.switch_synchro);
		// 初始化标题栏
		Button btn = (Button) findViewById(R.id.btn_back);
		btn.setText("返回");
		TextView txt = (TextView) findViewById(R.id.txt_title);
		txt.setText("设置权限");
		Button ok = (Button) findViewById(R.id.btn_ok);
		ok.setText("确定");
		onClickListener();
		handler=new Handler();
		Intent intent=this.getIntent();
		// Defaults to 0 when the extra is absent.
		id=intent.getIntExtra("id", 0);
		type=intent.getStringExtra("type");
		// A file hides the write and list rows. A folder shows write, list and sub-folder sync.
		// Any other type relabels the write and read rows and hides list, update and download.
		if(type.equals("file")){//文件
			ll_write.setVisibility(View.GONE);
			ll_list.setVisibility(View.GONE);
		}else if(type.equals("folder")){//文件夹
			ll_write.setVisibility(View.VISIBLE);
			ll_list.setVisibility(View.VISIBLE);
			ll_synchro.setVisibility(View.VISIBLE);
			isSynchro=true;
		}else {//公共文件夹
			tv_write.setText("允许归档");
			tv_read.setText("允许查看");
			ll_write.setVisibility(View.VISIBLE);
			ll_list.setVisibility(View.GONE);
			ll_update.setVisibility(View.GONE);
			ll_download.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Switch.setChecked calls the listener of a switch whose state changes, so the listeners form
	 * a cascade down the ladder full > write > modify > down > read > list. For example, checking
	 * full checks write, whose listener checks modify, and so on down to list. Unchecking clears
	 * every lower flag in the same way.
	 */
	private void onClickListener(){
		switch_full.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					allow_full=1;
					allow_write=1;
					allow_modify=1;
					allow_down=1;
					allow_read=1;
					allow_list=1;
					switch_write.setChecked(true);
					switch_modify.setChecked(true);
					switch_down.setChecked(true);
					switch_read.setChecked(true);
					switch_list.setChecked(true);
					// Locked lower switches cannot be toggled through the row handlers below,
					// because each of them checks isClickable first. A lower level therefore
					// cannot be turned off while a higher one is on.
					switch_write.setClickable(false);
					switch_modify.setClickable(false);
					switch_down.setClickable(false);
					switch_read.setClickable(false);
					switch_list.setClickable(false);
				}else{
					// Turning full off sets all six flags to 0 and unlocks every lower switch,
					// even if the user had set some of them before.
					allow_full=0;
					allow_write=0;
					allow_modify=0;
					allow_down=0;
					allow_read=0;
					allow_list=0;
					switch_write.setChecked(false);
					switch_modify.setChecked(false);
					switch_down.setChecked(false);
					switch_read.setChecked(false);
					switch_list.setChecked(false);
					switch_write.setClickable(true);
					switch_modify.setClickable(true);
					switch_down.setClickable(true);
					switch_read.setClickable(true);
					switch_list.setClickable(true);
				}
			}
		});
		switch_write.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					allow_write=1;
					allow_modify=1;
					allow_down=1;
					allow_read=1;
					allow_list=1;
					switch_modify.setChecked(true);
					switch_down.setChecked(true);
					switch_read.setChecked(true);
					switch_list.setChecked(true);
					switch_modify.setClickable(false);
					switch_down.setClickable(false);
					switch_read.setClickable(false);
					switch_list.setClickable(false);
				}else{
					allow_write=0;
					allow_modify=0;
					allow_down=0;
					allow_read=0;
					allow_list=0;
					switch_modify.setChecked(false);
					switch_down.setChecked(false);
					switch_read.setChecked(false);
					switch_list.setChecked(false);
					switch_modify.setClickable(true);
					switch_down.setClickable(true);
					switch_read.setClickable(true);
					switch_list.setClickable(true);
				}
			}
		});
		switch_modify.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					allow_modify=1;
					allow_down=1;
					allow_read=1;
					allow_list=1;
					switch_down.setChecked(true);
					switch_read.setChecked(true);
					switch_list.setChecked(true);
					switch_down.setClickable(false);
					switch_read.setClickable(false);
					switch_list.setClickable(false);
				}else{
					allow_modify=0;
					allow_down=0;
					allow_read=0;
					allow_list=0;
					switch_down.setChecked(false);
					switch_read.setChecked(false);
					switch_list.setChecked(false);
					switch_down.setClickable(true);
					switch_read.setClickable(true);
					switch_list.setClickable(true);
				}
			}
		});
		switch_down.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					allow_down=1;
					allow_read=1;
					allow_list=1;
					switch_read.setChecked(true);
					switch_list.setChecked(true);
					switch_read.setClickable(false);
					switch_list.setClickable(false);
				}else{
					allow_down=0;
					allow_read=0;
					allow_list=0;
					switch_read.setChecked(false);
					switch_list.setChecked(false);
					switch_read.setClickable(true);
					switch_list.setClickable(true);
				}
			}
		});
		switch_read.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					allow_read=1;
					allow_list=1;
					switch_list.setChecked(true);
					switch_list.setClickable(false);
				}else{
					allow_read=0;
					allow_list=0;
					switch_list.setChecked(false);
					switch_list.setClickable(true);
				}
			}
		});
		// Bottom of the ladder; it changes only its own flag.
		switch_list.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					allow_list=1;
				}else{
					allow_list=0;
				}
			}
		});
		// Not part of the ladder; it affects only isSynchro.
		switch_synchro.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					isSynchro=true;
				}else{
					isSynchro=false;
				}
			}
		});
	}
	
	/**
	 * Title bar buttons: back finishes without saving, and OK runs validation and save.
	 */
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back)
			goBack();
		else if (v.getId() == R.id.btn_ok)
			onSave();
	}
	
	public void onOwnerClick(View v){
		selectAuthObj();
	}
	
	/**
	 * Row taps toggle the switch only while it is clickable, so a row locked by a higher level
	 * ignores taps.
	 */
	public void onFullClick(View v){
		if(switch_full.isClickable()){
			switch_full.toggle();
		}
	}
	
	public void onWriteClick(View v){
		if(switch_write.isClickable()){
			switch_write.toggle();
		}
	}
	
	public void onModifyClick(View v){
		if(switch_modify.isClickable()){
			switch_modify.toggle();
		}
	}
	
	public void onDownClick(View v){
		if(switch_down.isClickable()){
			switch_down.toggle();
		}
	}
	
	public void onReadClick(View v){
		if(switch_read.isClickable()){
			switch_read.toggle();
		}
	}
	
	public void onListClick(View v){
		if(switch_list.isClickable()){
			switch_list.toggle();
		}
	}
	
	@Override
	public void onBackKey() {
		goBack();
	}
	
	/**
	 * Results other than RESULT_OK are ignored. Any earlier "no owner selected" error on the owner
	 * field is cleared before parsing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode==Activity.RESULT_OK){
			text_owner.setError(null);
			if(requestCode==1001){
				// The selector returns a JSON array of maps, each carrying "id" and "name".
				String result=data.getStringExtra("args");
				if(TextUtils.isEmpty(result))
					return;
				try {
					String ids = "", names = "";
					ArrayList<HashMap<String, Object>> toList = Utility
							.CreateGson()
							.fromJson(
									result,
									new TypeToken<ArrayList<HashMap<String, Object>>>() {
									}.getType());
					// A comma goes before every entry except the first. Two entries whose ids
					// print as 3 and 7 give owner_ids "3,7" and the names joined the same way.
					for (HashMap<String, Object> user : toList) {
						if (ids.equals("") == false) {
							ids += ",";
							names += ",";
						}
						ids += user.get("id");
						names += user.get("name");
					}
					owner_ids = ids;
					text_owner.setText(names);
					owner_type="user";
					// The tag is handed back to the selector in selectAuthObj as the preselection.
					// In not-cache-org mode it holds "user;" plus the raw JSON, otherwise just the
					// id list.
					if (app.getCurrentUser(false).getClient_not_cache_org() == 1) {
						text_owner.setTag("user;"+result);
					}else{
						text_owner.setTag(ids);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(requestCode==1002){
				String result=data.getStringExtra("args");
				if(TextUtils.isEmpty(result))
					return;
				try {
					String ids = "", names = "";
					ArrayList<HashMap<String, Object>> toList = Utility
							.CreateGson()
							.fromJson(
									result,
									new TypeToken<ArrayList<HashMap<String, Object>>>() {
									}.getType());
					for (HashMap<String, Object> user : toList) {
						if (ids.equals("") == false) {
							ids += ",";
							names += ",";
						}
						ids += user.get("id");
						names += user.get("name");
					}
					owner_ids = ids;
					text_owner.setText(names);
					owner_type="dep";
					if (app.getCurrentUser(false).getClient_not_cache_org() == 1) {
						text_owner.setTag("dep;"+result);
					}else{
						text_owner.setTag(ids);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(requestCode==1003){
				// A group result returns one id with its type and name instead of a JSON list.
				String id=data.getStringExtra("groupId");
				String type=data.getStringExtra("groupType");
				String name =data.getStringExtra("groupName");
				if (TextUtils.isEmpty(id) == false) {
					owner_ids = id;
					text_owner.setText(name);
					if (type.equals("role")) {
						owner_type = "role";
					} else {
						owner_type = "temp_group";
						//公共文件夹选择的是公共群组
						if (this.type.equals("公共文件夹")) {
							owner_type = "group";
						}
					}
					if (app.getCurrentUser(false)
							.getClient_not_cache_org() == 1)
						text_owner.setTag(owner_type + ";" + id);
					else
						text_owner.setTag(id);
				}else{
					// An empty id clears the owner, so onSave will then refuse to save.
					owner_ids="";
					text_owner.setText("");
				}
			}
		}
	}
	
	/**
	 * Offers three owner kinds and passes the current owner tag so the chooser can preselect it.
	 * The request code later tells onActivityResult how to parse the reply.
	 */
	private void selectAuthObj(){
		final String[] items={"选择人员","选择部门","选择群组"};
		DialogHelper dialog=new DialogHelper(this);
		dialog.showDialogList(items, new OnChoiceDialogListener() {
			@Override
			public void onClick(int which) {
				String ids =text_owner.getTag().toString();
				if(items[which].equals("选择人员")){
					authObj="人员";
					ApplicationHelper.openUserSelector(NetDiskAuthActivity.this, "选择人员", ids, null, false, false, true, true, 1001);
				}else if(items[which].equals("选择部门")){
					authObj="部门";
					ApplicationHelper.openDepSelector(NetDiskAuthActivity.this, "选择部门", ids, true, true, true, 1002);
				}else if(items[which].equals("选择群组")){
					authObj="群组";
					Intent intent = new Intent(NetDiskAuthActivity.this,ListGroupActivity.class);
					intent.putExtra("selectMode", true);
					intent.putExtra("isShowDep", false);
					intent.putExtra("ids", ids);
					startActivityForResult(intent, 1003);
				}
			}
		});
	}
	
	/**
	 * Only checks that owner names are shown. An empty field sets an error on the owner view and
	 * the save stops there.
	 */
	private void onSave(){
		String content=text_owner.getText().toString();
		if(TextUtils.isEmpty(content)){
			text_owner.setError("还没有选择拥有者");
			text_owner.requestFocus();
		}else{
			setAuth();
		}
	}
	
	/**
	 * Builds one map per id with ownerId and ownerType. For example, owner_ids "3,7" with
	 * owner_type "dep" gives two maps, one for "3" and one for "7", each with ownerType "dep".
	 */
	private void setAuth(){
		final ArrayList<HashMap<String,Object>> lists=new ArrayList<HashMap<String,Object>>();
		String[] ids=owner_ids.split(",");
		if("user".equals(owner_type)){
			for(String id:ids){
				HashMap<String,Object> map=new HashMap<String, Object>();
				map.put("ownerId", id);
				map.put("ownerType", "user");
				lists.add(map);
			}
		}else if("dep".equals(owner_type)){
			for(String id:ids){
				HashMap<String,Object> map=new HashMap<String, Object>();
				map.put("ownerId", id);
				map.put("ownerType", "dep");
				lists.add(map);
			}
		}else{
			for(String id:ids){
				HashMap<String,Object> map=new HashMap<String, Object>();
				map.put("ownerId", id);
				map.put("ownerType", owner_type);
				lists.add(map);
			}
		}
		// The shared base arguments come from ServerHelper.
		HashMap<String, Object> reqMap=ServerHelper.createArgsMap(app, true);
		// The public folder endpoint takes only full, write and read under dirId and authList.
		if(type.equals("公共文件夹")){
			reqMap.put("dirId", id);
			reqMap.put("authList", lists.toArray());
			reqMap.put("full", allow_full);
			reqMap.put("write", allow_write);
			reqMap.put("read", allow_read);
			onMyDiskService("sys", "taskmsg/dir/addAuth", reqMap);
		}else{
			// Files and folders both send full, modify, down and read. Folders also send write,
			// list and the sub-folder flag. Any other type sends no request.
			reqMap.put("owners", lists.toArray());
			reqMap.put("full", allow_full);
			reqMap.put("modify", allow_modify);
			reqMap.put("down", allow_down);
			reqMap.put("read", allow_read);
			if(type.equals("file")){
				reqMap.put("fileId", id);
				onMyDiskService("netdisk", "public/setFileAuth", reqMap);
			}else if(type.equals("folder")){
				reqMap.put("folderId", id);
				reqMap.put("write", allow_write);
				reqMap.put("list", allow_list);
				reqMap.put("setSubFolder", isSynchro);
				onMyDiskService("netdisk", "public/setFolderAuth", reqMap);
			}
		}
	}
	
	/**
	 * Shows the loading dialog through the handler, then runs the request on a new thread. A
	 * response code of "0" means success: the result is set to RESULT_OK and the activity
	 * finishes.
	 */
	private void onMyDiskService(final String appName,final String serviceName,final HashMap<String,Object> reqMap){
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = UIHelper.showLoadingDialog(NetDiskAuthActivity.this,
						"数据保存中,请稍候......");
			}
		});
		new Thread(new Runnable() {
			// Written on the worker thread and read by the runnable posted in finally.
			String error = null;
			@Override
			public void run() {
				try {
					Utility.DebugMsg("设置权限服务："+Utility.CreateGson().toJson(reqMap,reqMap.getClass()));
					HashMap<String, Object> resMap = ServerHelper
							.RequestService(appName,serviceName, reqMap, app);
					// A non-zero code with a message shows that message in an alert. Without a
					// message, error is set so that finally shows a short toast.
					if (resMap.get("code").toString().equals("0") == false) {
						if (resMap.containsKey("message")
								&& resMap.get("message") != null) {
							final String message = resMap.get("message")
									.toString();
							Utility.DebugMsg(message);
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(
											pd,
											NetDiskAuthActivity.this);
									ApplicationHelper.Alert(
											NetDiskAuthActivity.this, message);
								}
							});
						} else {
							error = "数据保存失败";
							handler.post(new Runnable() {
								@Override
								public void run() {
									UIHelper.dismissLoadingDialog(
											pd,
											NetDiskAuthActivity.this);
								}
							});
						}
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								UIHelper.dismissLoadingDialog(pd,
										NetDiskAuthActivity.this);
								Utility.DebugMsg("权限设置成功!");
								NetDiskAuthActivity.this.setResult(Activity.RESULT_OK);
								NetDiskAuthActivity.this.goBack();
							}
						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					// Exceptions also dismiss the dialog, and the toast includes the exception
					// message.
					error = "数据保存失败：" + e.getMessage();
					handler.post(new Runnable() {
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd,
									NetDiskAuthActivity.this);
						}
					});
				} finally {
					// Runs after every branch, but shows a toast only when error was set: either a
					// failure with no message or an exception.
					handler.post(new Runnable() {
						@Override
						public void run() {
							//执行完毕后给予提示
							if(TextUtils.isEmpty(error)==false){
								ApplicationHelper.toastShort(
										NetDiskAuthActivity.this, error);
							}
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Ends the activity; any result set before this call is returned to the caller.
	 */
	private void goBack() {
		this.finish();
	}
	
}
