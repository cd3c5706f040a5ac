/*
 * Lets the user pick one or more departments from the organisation tree and returns the choice as
 * a result string. The list starts with the top-level departments from the cached org map. Tapping
 * a row pushes that department onto depIdHis and fetches its sub-departments on a background
 * thread, posting list updates back through handler. Back and the back key pop depIdHis, reloading
 * the parent level, or the top level once the stack is empty. Checkbox changes coming from the
 * adapter update selsctEles, which is pre-filled from the "ids" extra and kept across levels, and
 * ok() serialises it into the "args" extra.
 */
package com.priberel.taskmsg.ui.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.BlankActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewSelectDepActivity extends BaseActivity{


	private List<ContactBean> elements;
	/**
	 * Current selection, kept while navigating so that rows are re-checked by id whenever a level
	 * is reloaded.
	 */
	private List<ContactBean> selsctEles;
	private String title="选择部门";
	/**
	 * When false, each check replaces the selection and finishes the screen at once through ok().
	 */
	boolean isMutiSelect;
	private TextView tv_title;
	private TextView tv_notice;
	private Button btn_ok;
	private ListView listView;
	private NewSelectDepAdapter adapter;
	/**
	 * Navigation stack of entered departments: its last entry is the department whose children are
	 * shown, and an empty stack means the top level.
	 */
	private ArrayList<ContactBean> depIdHis;
	private Handler handler;
	private Local_user localUser;
	private String ids;
	private boolean isSelectAll;// 是否能选择全部的
	/**
	 * Picks the result format in ok(): a JS-style array of objects when true, a comma-separated id
	 * list when false.
	 */
	boolean forWeb;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_select_dep);
		listView=(ListView)findViewById(R.id.listview);
		tv_title=(TextView)findViewById(R.id.txt_title);
		tv_notice=(TextView)findViewById(R.id.notice);
		btn_ok=(Button)findViewById(R.id.btn_ok);
		//获取页面传递过来的值
		Intent intent=getIntent();
		if(intent.hasExtra("title"))
			this.title=intent.getStringExtra("title");
		this.ids=intent.getStringExtra("ids");
		// Multi-select is the default when the extra is absent.
		this.isMutiSelect = intent.getBooleanExtra("isMutiSelect", true);
		this.isSelectAll = intent.getBooleanExtra("isSelectAll", false);
		this.forWeb=intent.getBooleanExtra("forWeb", false);
		//为组件赋值
		tv_title.setText(title);
		btn_ok.setText("确定");
		handler=new Handler();
		depIdHis=new ArrayList<ContactBean>();
		elements=new ArrayList<ContactBean>();
		selsctEles = new ArrayList<ContactBean>();
		// The adapter holds this same list instance, so elements is only cleared and refilled,
		// never reassigned, and notifyDataSetChanged then shows the new rows.
		adapter=new NewSelectDepAdapter(this, elements);
		listView.setAdapter(adapter);
		
		//进行监听
		onClickListener();
		//获取传递过来的部门串，准备进行解析
		if(!TextUtils.isEmpty(ids)){
			try {
				//数组解析
				String[] args = ids.split(";");
				// Expected form is "dep;<json>", e.g. dep;[{"id":3,"name":"A"}] or
				// dep;{"id":3,"name":"A"}; any other prefix leaves the selection empty.
				if(args[0].equals("dep")){
					String rapArg = args[1];
					//多个部门为JSON数组，单个部门为JSON对象
					if(args[1].contains("[") && args[1].contains("]")){
						// Each map needs "id" and "name"; the id's string form is parsed as an
						// int.
						ArrayList<HashMap<String, Object>> lists = Utility.CreateGson().fromJson(rapArg, new TypeToken<ArrayList<HashMap<String ,Object>>>() {}.getType());
						for (HashMap<String, Object> map : lists) {
							ContactBean element=new ContactBean(Integer.parseInt(map.get("id").toString()),map.get("name")
									.toString());
							selsctEles.add(element);
						}
					}else{
						HashMap<String, Object> depMap=Utility.CreateGson().fromJson(rapArg, this.app.mapTypeToken);
						ContactBean element=new ContactBean(Integer.parseInt(depMap.get("id").toString()),depMap.get("name")
								.toString());
						selsctEles.add(element);
					}
				}
					
			} catch (Exception e) {
				// A malformed string only loses the preselection, and the screen still opens.
				e.printStackTrace();
			}
		}
		localUser = app.getCurrentUser(false);
		//初始化部门通讯录，显示最上层部门
		onInitDeps();
		
	}
	/**
	 * 初始化部门通讯录，显示最上层部门
	 */
	private void onInitDeps(){
		try {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> deps=(HashMap<String, Object>)app.getOrg().get("deps");
			elements.clear();
			for (String strDepId : deps.keySet()) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> dep=(HashMap<String, Object>)deps.get(strDepId);
				int depId=Integer.parseInt(dep.get("id").toString());
				String depName=dep.get("name").toString();
				String code=dep.get("code").toString();
				String parent_id=dep.get("parent_id").toString();
				//只取最上层部门
				if(parent_id.equals("0")){
					ContactBean element=new ContactBean(depId,depName,code,"dep");
					elements.add(element);
				}
			}
			// 选择的部门填充勾选
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					for (ContactBean all : elements) {
						for (ContactBean now : selsctEles) {
							// Ids are Integer objects, so intValue is compared; == on the boxed
							// values would compare references.
							if (now.getId().intValue()==all.getId().intValue()) {
								all.setCheck(true);
								break;
							}
						}
					}
					//通讯录显示最上层部门
					tv_notice.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
				}
			});
		
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * 加载数据
	 */
	private void loadData() {
		// The dialog is dismissed by the finally block's posted runnable whether the request
		// succeeds, returns an error code, or throws.
		final ProgressDialog pd = UIHelper.showLoadingDialog(NewSelectDepActivity.this);
		new Thread(new Runnable(){

			@Override
			public void run() {
				String msg = null;
				try {
					// Runs off the main thread; getDepId() reads the last depIdHis entry, so
					// loadData must only run while the stack is non-empty.
					HashMap<String, Object> mapTmp = ServerHelper.createArgsMap(app, true); 
					mapTmp.put("depId", getDepId());
					HashMap<String, Object> rapMap = ServerHelper.RequestService("sys", "dep/getSubDepAndUsers", mapTmp, app);
					// Code "0" means success; any other code shows an alert only when a message is
					// present, otherwise nothing.
					if (rapMap.get("code").toString().equals("0")) {
						Gson gson = Utility.CreateGson();
						// The raw array is round-tripped through Gson JSON to turn it into
						// ContactBean objects.
						Object[] depObj = (Object[]) rapMap.get("deps");
						final ArrayList<ContactBean> dpeLists = gson.fromJson(gson.toJson(depObj),
								new TypeToken<ArrayList<ContactBean>>() {
				                	}.getType());
						// 选择的部门填充勾选
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								elements.clear();
								for (ContactBean all : dpeLists) {
									// Category "dep" makes each row clickable for drill-down and
									// makes the adapter bind its name and checkbox.
									all.setCategory("dep");
									for (ContactBean now : selsctEles) {
										if (now.getId().intValue()==all.getId().intValue()) {
											all.setCheck(true);
											break;
										}
									}
									elements.add(all);
								}
								
								adapter.notifyDataSetChanged();
								// The notice text is shown only when this level has no
								// sub-departments.
								if (elements.size() == 0) {
									tv_notice.setVisibility(View.VISIBLE);
								} else
									tv_notice.setVisibility(View.GONE);
								
							}
						});
						
					}else if(rapMap.containsKey("message") && rapMap.get("message") != null){
						
						final String message = rapMap.get("message").toString();
						handler.post(new Runnable() {
							public void run() {
								Utility.DebugMsg(message);
								ApplicationHelper.Alert(NewSelectDepActivity.this, message);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					// msg stays null unless an exception occurs, so the toast appears only for
					// failures.
					msg = "数据加载失败: " + e.getMessage();
				} finally {
					final String finalError = msg;
					handler.post(new Runnable() {
						public void run() {
							UIHelper.dismissLoadingDialog(pd, NewSelectDepActivity.this);

							if(finalError != null){
								ApplicationHelper.toastShort(NewSelectDepActivity.this, finalError);
							}
						}
					});
				}
			}
		}).start();
	}
	//点击的监听
	private void onClickListener(){
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactBean ele=elements.get(position);
				// Only department rows drill down; pushing before loadData lets getDepId read this
				// row's id.
				if(ele.getCategory()!=null&&ele.getCategory().equals("dep"))
				{
					depIdHis.add(new ContactBean(ele.getId(),ele.getName()));
					loadData();
				}
			}
		});
		
		
		// Long presses are consumed so that they do nothing.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				return true;
			}
		});
	}
	
	public void onToolButtonClick(View v) {
		if (v.getId() == R.id.btn_back)
			goBack();
		else if (v.getId() == R.id.btn_ok) {
			ok();
		}
	}
	
	/**
	 * Called by the adapter on each checkbox change and toggles by id rather than by checked. In
	 * multi-select with {3}, a change on id 3 removes it and unchecks it, while id 7 adds it. In
	 * single-select the list is cleared first, so ele is always added and ok() finishes at once.
	 */
	public void onCheckClick(ContactBean ele, boolean checked) {
		boolean isHave=false;
		if (!isMutiSelect)
			selsctEles.clear();
		for (ContactBean bean : selsctEles) {
			if (bean.getId().intValue()==ele.getId().intValue()) {
				// The break right after remove keeps the for-each iterator from advancing past a
				// modified list.
				selsctEles.remove(bean);
				isHave=true;
				break;
			}
		}
		if(!isHave){
			if (!isMutiSelect)
				selsctEles.clear();
			selsctEles.add(ele);
		}
		ele.setCheck(!isHave);
		
		if (!isMutiSelect)
			ok();
	}
	
	/**
	 * Example: ids 3 and 7 give "3,7"; with forWeb they give
	 * [{id:3,name:'A',code:'x'},{id:7,...}]. Each entry gets a leading comma that is stripped once
	 * at the end, and an empty selection yields "" or "[]".
	 */
	public void ok() {
		String args="";
		try {
			
			String json = "";
			for(ContactBean map: this.selsctEles){
				if(forWeb){
					json +=",{id:"+map.getId()+",name:'"+BlankActivity.escapeJs(map.getName())+"',code:'"+ BlankActivity.escapeJs(map.getCode()) +"'}";
				}else{
					json +=","+map.getId();
				}
			}
			if(!json.equals("")) json = json.substring(1);
			if(forWeb) json = "["+ json +"]";
			args = json;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent itn = new Intent();
        itn.putExtra("args", args);
        setResult(RESULT_OK, itn);
        finish();
       
	}
	
	/**
	 * Pops one level. With two entries it reloads the parent through loadData, with one it returns
	 * to the top level, and with none it closes without setting a result.
	 */
	private void goBack() {
		if (depIdHis.size() == 0) {
			finish();
		} else {
			depIdHis.remove(depIdHis.size() - 1);
			if (depIdHis.size() > 0)
				loadData();
			else
				onInitDeps();
		}
	}

	private Integer getDepId() {
		ContactBean ele = this.depIdHis.get(depIdHis.size() - 1);
		return ele.getId();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goBack();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
}
