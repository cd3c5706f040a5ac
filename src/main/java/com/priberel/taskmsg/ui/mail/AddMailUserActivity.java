/*
 * Lets the user pick mail accounts from a list fetched from the server and returns the picks to
 * the calling screen. onCreate builds an adapter over the shared elements list and starts
 * getAccountDatas. That method fetches on a worker thread and posts the result to the main thread
 * through handler. Taps toggle each entry's checked flag. The add button, routed through
 * onToolButtonClick to onAdd, joins the checked accounts and finishes with RESULT_OK, echoing back
 * the type extra read at start.
 */
package com.priberel.taskmsg.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddMailUserActivity  extends BaseActivity {
	private 	ListView listView;
	private 	TextView notice;
	private  Button btnOk;
	private Handler handler;
	/**
	 * Backing list shared with the adapter; it is only refilled in place (clear then addAll), so
	 * the adapter keeps pointing at the same list object.
	 */
	private List<MailAccount> elements;
	private String type;
	private MailAccountAdapter adapter;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_mailuser_activity);
		this.listView = (ListView)this.findViewById(R.id.listview);
		this.notice = (TextView)this.findViewById(R.id.notice);
		 TextView text = (TextView) findViewById(R.id.txt_title);
		    text.setText("添加联系人");
		btnOk= (Button) findViewById(R.id.btn_more);
		btnOk.setText("添加");
	    btnOk.setVisibility(View.VISIBLE);
	    btnOk.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);		
	    
	    this.handler = new Handler();
	    this.elements = new ArrayList<MailAccount>();
	    type = getIntent().getStringExtra("type");
	    this.adapter=new MailAccountAdapter(this, elements);
	    this.listView.setAdapter(adapter);
		
		this.listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				MailAccount element = elements.get(position);
				// Flipping the flag on the shared object is enough; notifyDataSetChanged then
				// redraws the row with its new state.
				element.setChecked(!element.isChecked());
				adapter.notifyDataSetChanged();
			}});
		
		getAccountDatas();
	}
	private void getAccountDatas(){

		new Thread(new Runnable(){
			@Override
			public void run() {
				HashMap<String, Object> reqMap = ServerHelper.createArgsMap(app,true);
			    try {
			      HashMap<String,Object> resMap = ServerHelper.RequestService("mail","getList",reqMap,app);
			      // Any code other than "0" only logs, using the server message when it is present
			      // and non-empty, and leaves the list untouched.
			      if(!resMap.get("code").toString().equals("0")){
			    	  String message = "保存失败";
			    	  if (resMap.containsKey("message") && !resMap.get("message").toString().equals("")) {
			    		  message = resMap.get("message").toString();
			  		}
			    	  Utility.DebugMsg(message);
			      }else {
			    	    // rows arrives as an untyped array; serialising it back to JSON and
			    	    // parsing it with a TypeToken turns each row into a MailAccount.
			    	    Object[] rowsMap = (Object[]) resMap.get("rows");
			        	Gson gson = Utility.CreateGson();
			        	String json = gson.toJson(rowsMap);
			        	final ArrayList<MailAccount> dataList = gson.fromJson(
			        			json, new TypeToken<ArrayList<MailAccount>>(){}.getType()); 
			        	// Computed on the worker thread so the posted runnable only reads a final
			        	// flag; the notice is shown for an empty list but is never hidden again
			        	// here.
			        	final boolean isEmpty = dataList.size() < 1;
			    	  handler.post(new Runnable(){

							@Override
							public void run() {
							   // 视图只能在主线程中修改
							   elements.clear();
							   elements.addAll(dataList);
							   if(isEmpty){
							       notice.setVisibility(View.VISIBLE);
							   }
							   adapter.notifyDataSetChanged();
							}});
			      }
			    } catch (Exception ex) {
			      Utility.DebugError(ex);
			    }
			}}).start();
	}
	public void onToolButtonClick(View v) {
	         if (v.getId() == R.id.btn_back) {
	            goBack();
	          }else if (v.getId() == R.id.btn_more) {
	        	  onAdd();
	          }
	}
	private void onAdd(){
		String value="";
		// Checked accounts are joined in list order with ";", so accounts A and B give "A;B"; with
		// nothing checked, an empty string is still returned with RESULT_OK.
		for(MailAccount account:elements){
			if(account.isChecked()){
				if(!value.equals("")) value+=";";
				value += account.getAccount();
			}
		}
		Intent intent = new Intent();
		intent.putExtra("data", value);
		intent.putExtra("type", type);
		setResult(RESULT_OK, intent);
		finish();
	}
	private void goBack(){
		finish();
	}

}
