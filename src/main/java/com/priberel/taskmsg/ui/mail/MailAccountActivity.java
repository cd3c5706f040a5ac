package com.priberel.taskmsg.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.util.ShareUtil;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class MailAccountActivity extends BaseActivity {
    private ListView listView;
    private MailAccountAdapter adapter;
    private List<MailAccount> elements;
    private String USERNAME,PASSWORD;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_account_activity);
		listView = (ListView) findViewById(R.id.listview);
		TextView tv_titleText = (TextView) findViewById(R.id.txt_title);
		tv_titleText.setText("账户");
		Button btnOk = (Button) this.findViewById(R.id.btn_more);
		btnOk.setText("添加账户");
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		elements=new ArrayList<>();
        adapter = new MailAccountAdapter(MailAccountActivity.this,elements);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	MailAccount ele=elements.get(position);
            	if(!ele.isChecked()){
            		Intent intent=new Intent(MailAccountActivity.this,MailActivity.class);
                	intent.putExtra("username", ele.getAccount());
                	intent.putExtra("password",ele.getPassword());
                	startActivityForResult(intent, 1002);
            	}
            }
        });
        initData();
	}

	
	private void initData(){
		String appUserMail = ShareUtil.getString(this,app.getCurrentUser(false).getUser_id()+"_mail");
        if (!TextUtils.isEmpty(appUserMail)) {
            MailBean netMail = Utility.CreateGson().fromJson(appUserMail, MailBean.class);
            if (netMail.getContacts() != null && netMail.getContacts().size() > 0) {
                for(MailAccount ele:netMail.getContacts()){
                	if(!TextUtils.isEmpty(ele.getPassword())){
                		MailAccount element=new MailAccount(ele.getAccount(),ele.getPassword());
                		if(ele.getAccount().equals(netMail.getCurrent_account())){
                			element.setChecked(true);
                		}else{
                			element.setChecked(false);
                		}
                		elements.add(element);
                	}
                }
            }
        }
        adapter.notifyDataSetChanged();
	}
	
	 private void goBack() {
	    	this.finish();
	    }
	    
	    public void onToolButtonClick(View v) {
	        if (v.getId() == R.id.btn_back) {
	        	goBack();
	        } else if (v.getId() == R.id.btn_more) {
	        	Intent intent=new Intent(MailAccountActivity.this,MailHomeActivity.class);
	        	startActivityForResult(intent, 1002);
	        }
	    }
	    
	    @Override
	    public void onBackKey() {
	    	goBack();
	    }
	    
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	if(resultCode==RESULT_OK&&requestCode==1002 ){
	    		setResult(RESULT_OK);
	    		finish();
	    	}
	    }
}
