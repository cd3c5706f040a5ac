/*
 * Shows the user's message templates grouped by category and passes a chosen template on to the
 * send screen. onCreate binds an empty shared list to the adapter and starts getCategorys, which
 * fetches categories on a worker thread. getMyTemplates runs only if that request succeeds with at
 * least one category, and it fetches the templates. onTemplateShow then merges both lists into the
 * adapter's list on the UI thread. One loading dialog covers both requests, and a successful send
 * closes this screen with RESULT_OK.
 */
package com.priberel.taskmsg.ui.renxin;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class RenXinTemplateActivity extends BaseActivity {
	private StickyListHeadersListView listview;

	private TextView titleView;

	/**
	 * Backing list shared by reference with the adapter; it is only cleared and refilled, never
	 * replaced, so notifyDataSetChanged picks up the new rows.
	 */
	private List<TemplateInfo> datas;

	/**
	 * Created on the UI thread in onCreate, so runnables posted to it from the worker threads run
	 * on the UI thread.
	 */
	private Handler handler;

	/**
	 * Opened in getCategorys and dismissed by whichever step ends the request chain, so it stays
	 * up across both requests.
	 */
	private ProgressDialog pd;

	private RenXinTemplateAdapter adapter;

	/**
	 * Replaced by each Gson parse on a worker thread and read later by onTemplateShow on the UI
	 * thread.
	 */
	private List<TemplateInfo> categoryLists;

	private List<TemplateInfo> templateLists;

	private void setContentView() {
		setContentView(R.layout.activity_template);
		listview = (StickyListHeadersListView) findViewById(R.id.listview_template);
		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText("模板库");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		handler = new Handler();
		datas = new ArrayList<TemplateInfo>();
		categoryLists = new ArrayList<TemplateInfo>();
		templateLists = new ArrayList<TemplateInfo>();
		adapter = new RenXinTemplateAdapter(this, datas);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// The clicked position indexes datas directly, so datas must keep the same order
				// as the rows the adapter shows.
				TemplateInfo ti = datas.get(position);
				Intent i = new Intent(RenXinTemplateActivity.this,
						RenXinTemplateSendActivity.class);
				i.putExtra("id", ti.getId());
				i.putExtra("name", ti.getName());
				// Request code 1001 is checked in onActivityResult so this screen closes after a
				// successful send.
				startActivityForResult(i, 1001);
			}
		});
		getCategorys();
	}

	private void getCategorys() {
		pd = UIHelper.showLoadingDialog(this, "正在获取模板列表,请稍候......");
		new Thread(new Runnable() {
			@Override
			public void run(){
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(app,
							true);
					final HashMap<String, Object> resMap = ServerHelper.RequestService(
							"sys", "taskmsg/getCategorys", args, app);
					// A code of "0" means success; any other code closes the dialog, shows the
					// server's message if one was sent, and stops the chain. A missing code throws
					// and lands in the catch below.
					if (resMap.get("code").toString().equals("0")) {
						final Object[] map = (Object[]) resMap.get("categorys");
						final Gson gson = Utility.CreateGson();
						// The categorys value arrives as an Object array; it is serialized back to
						// JSON and read again with a TypeToken to get typed TemplateInfo objects.
						String json = gson.toJson(map);
						categoryLists.clear();
						categoryLists = gson.fromJson(json,
								new TypeToken<ArrayList<TemplateInfo>>(){}.getType());
						handler.post(new Runnable(){
							@Override
							public void run(){
								// The dialog stays open here because getMyTemplates dismisses it
								// when it finishes; with no categories it is closed at once and a
								// toast says no templates are configured.
								if (categoryLists.size() > 0) {
									getMyTemplates();
								} else {
									UIHelper.dismissLoadingDialog(pd,
											RenXinTemplateActivity.this);
									Toast.makeText(RenXinTemplateActivity.this, "还没有配置模板数据",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					} else {
						handler.post(new Runnable(){
							@Override
							public void run(){
								UIHelper.dismissLoadingDialog(pd,
										RenXinTemplateActivity.this);
								if (resMap.containsKey("message"))
									ApplicationHelper.Alert(RenXinTemplateActivity.this, resMap.get(
											"message").toString());
							}
						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					// Any failure, such as a network error or a bad cast of the response, ends
					// here: the dialog is closed and a short toast shows the exception message.
					final String error = "获取模板列表数据失败: " + e.getMessage();
					handler.post(new Runnable(){
						@Override
						public void run(){
							UIHelper.dismissLoadingDialog(pd,
									RenXinTemplateActivity.this);
							if (error != null)
								ApplicationHelper.toastShort(RenXinTemplateActivity.this, error);
						}
					});
				}
			}
		}).start();
	}

	private void getMyTemplates() {
		new Thread(new Runnable() {
			@Override
			public void run(){
				try {
					HashMap<String, Object> args = ServerHelper.createArgsMap(app,
							true);
					final HashMap<String, Object> resMap = ServerHelper.RequestService(
							"sys", "taskmsg/getMyTemplates", args, app);
					if (resMap.get("code").toString().equals("0")) {
						final Object[] map = (Object[]) resMap.get("templates");
						final Gson gson = Utility.CreateGson();
						String json = gson.toJson(map);
						templateLists.clear();
						templateLists = gson.fromJson(json,
								new TypeToken<ArrayList<TemplateInfo>>(){}.getType());
						handler.post(new Runnable(){
							public void run(){
								// Dismissed before the list is built, so the dialog closes even if
								// onTemplateShow throws.
								UIHelper.dismissLoadingDialog(pd,
										RenXinTemplateActivity.this);
								try {
									onTemplateShow();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						handler.post(new Runnable(){
							public void run(){
								UIHelper.dismissLoadingDialog(pd,
										RenXinTemplateActivity.this);
								if (resMap.containsKey("message"))
									ApplicationHelper.Alert(RenXinTemplateActivity.this, resMap.get(
											"message").toString());
							}
						});
					}
				} catch (Exception e) {
					Utility.DebugError(e);
					final String error = "获取模板列表数据失败: " + e.getMessage();
					handler.post(new Runnable(){
						@Override
						public void run(){
							UIHelper.dismissLoadingDialog(pd,
									RenXinTemplateActivity.this);
							if (error != null)
								ApplicationHelper.toastShort(RenXinTemplateActivity.this, error);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Builds datas in category order: each category's templates follow in templateLists order,
	 * tagged with the category's 1-based position and name. Templates whose category_id matches no
	 * category are left out. Example: categories A (id 5) then B (id 7), with templates t1
	 * (category 7) and t2 (category 5), give datas t2 (type_id 1, type A), t1 (type_id 2, type B).
	 * The template objects themselves are changed, not copied.
	 */
	private void onTemplateShow() throws Exception {
		datas.clear();
		int index = 0;
		for (TemplateInfo city : categoryLists) {
			index++;
			for (TemplateInfo cd : templateLists) {
				TemplateInfo e = cd;
				if (city.getId().intValue() == e.getCategory_id().intValue()) {
					e.setType_id(index);
					e.setType(city.getName());
					datas.add(e);
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// Only a successful send with request code 1001 passes RESULT_OK up and finishes;
		// cancelling the send screen keeps this list open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1001:
				setResult(RESULT_OK);
				goBack();
				break;
			}
		}
	}

	public void onToolButtonClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			goBack();
			break;
		}
	}

	private void goBack() {
		finish();
	}

	@Override
	public void onBackKey(){
		// Back behaves like the toolbar back button and finishes without setting a result.
		goBack();
	}
}
