package com.priberel.taskmsg.ui.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.priberel.taskmsg.R;
import com.priberel.taskmsg.ui.BaseTabFragment;
import com.priberel.taskmsg.ui.renxin.RenXinFolderElement;
import com.priberel.taskmsg.ui.widget.MeansListView;
import com.priberel.taskmsg.util.ShareUtil;
import com.priberel.taskmsg.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class MailLeftFragment extends BaseTabFragment {
    private MeansListView listView;
    private MailAdapter adapter;
    private MeansListView listview_account;
    private MailAccountAdapter account_adapter;
    private List<RenXinFolderElement> mailLists;
    private List<RenXinFolderElement> elements;
    private List<MailAccount> accountLists;
    private int currentPosition = 0;
    private int currentUnread = 0;
    private Handler handler;
    private TextView tv_title;
    public static MailLeftFragment newInstance(Context context) {

        MailLeftFragment newFragment = new MailLeftFragment();
        newFragment.context = context;

        return newFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mail_left_fragment, null);
        context = view.getContext();
        listView = (MeansListView) view.findViewById(R.id.listview);
        listview_account=(MeansListView) view.findViewById(R.id.listview_account);
        tv_title=(TextView) view.findViewById(R.id.title);
        handler = new Handler();
        mailLists = new ArrayList<>();
        elements = new ArrayList<>();
        accountLists = new ArrayList<>();
        initListview();
        return view;
    }

    private void initListview() {
        adapter = new MailAdapter(context, mailLists);
        listView.setAdapter(adapter);
        
        account_adapter = new MailAccountAdapter(context,accountLists);
        listview_account.setAdapter(account_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final RenXinFolderElement element = mailLists.get(position);
                currentPosition = position;
                if (!element.isChecked()) {
                    jump(element.getName(), false);
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (i == position) {
                            mailLists.get(i).setIsChecked(true);
                        } else {
                            mailLists.get(i).setIsChecked(false);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    ((MailMainActivity) context).closeLeft();
                }

            }
        });
        listview_account.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				final MailAccount ele=accountLists.get(position);
				if(!ele.isChecked()&&!ele.getAccount().equals("添加邮箱账号")){
					EmailServiceEnity serviceEnity = new EmailServiceEnity(ele.getAccount(),
							ele.getPassword(),"imap");
					serviceEnity.saveMailInfo(context,getApp(context).getCurrentUser(false).getUser_id()+"_mail", false);
					handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        	jump("收件箱", true);
                    		initBaseDatas();
							for(int i=0;i<account_adapter.getCount();i++){
								if(i==position){
									accountLists.get(i).setChecked(true);
									tv_title.setText(ele.getAccount());
								}else{
									accountLists.get(i).setChecked(false);
								}
								if(accountLists.get(i).getAccount().equals("添加邮箱账号")){
									accountLists.get(i).setChecked(true);
								}
							}
							account_adapter.notifyDataSetChanged();
                        }
                    }, 200);
				}else if(ele.getAccount().equals("添加邮箱账号")){
		        	Intent intent=new Intent(context,MailHomeActivity.class);
		        	startActivityForResult(intent, 1002);
				}else{
					((MailMainActivity) context).closeLeft();
				}
			}
		});
        initBaseDatas();
        initAccount();
    }

    private List<RenXinFolderElement> getBaseLists() {
        elements.clear();
        elements.add(new RenXinFolderElement("收件箱", 0));
        elements.add(new RenXinFolderElement("已发送", 0));
        elements.add(new RenXinFolderElement("已删除", 0));
        elements.add(new RenXinFolderElement("草稿箱", 0));
        elements.add(new RenXinFolderElement("垃圾箱", 0));
        return elements;
    }

    private void initBaseDatas() {
        currentPosition = 0;
        currentUnread = 0;
        mailLists.clear();
        mailLists.addAll(getBaseLists());
        mailLists.get(0).setIsChecked(true);
        adapter.notifyDataSetChanged();
    }
    private void initAccount(){
			String appUserMail = ShareUtil.getString(context,getApp(context).getCurrentUser(false).getUser_id()+"_mail");
	        if (!TextUtils.isEmpty(appUserMail)) {
	            MailBean netMail = Utility.CreateGson().fromJson(appUserMail, MailBean.class);
	            if (netMail.getContacts() != null && netMail.getContacts().size() > 0) {
	                for(MailAccount ele:netMail.getContacts()){
	                	if(!TextUtils.isEmpty(ele.getPassword())){
	                		MailAccount element=new MailAccount(ele.getAccount(),ele.getPassword());
	                		if(ele.getAccount().equals(netMail.getCurrent_account())){
	                			element.setChecked(true);
	                			tv_title.setText(ele.getAccount());
	                		}else{
	                			element.setChecked(false);
	                		}
	                		accountLists.add(element);
	                	}
	                }
	            }
	        }
	        MailAccount me=new MailAccount();
	        me.setAccount("添加邮箱账号");
	        me.setChecked(true);
	        accountLists.add(me);
	        account_adapter.notifyDataSetChanged();
    }
    public void updateFolders(final List<RenXinFolderElement> datas) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mailLists.clear();
                mailLists.addAll(getBaseLists());
                mailLists.addAll(datas);
                mailLists.get(0).setUnread_num(currentUnread);
                mailLists.get(currentPosition).setIsChecked(true);
                adapter.notifyDataSetChanged();
            }
        });

    }

    public void updateUnreadNUm(int unread) {
        this.currentUnread = unread;
        handler.post(new Runnable() {
            @Override
            public void run() {
                mailLists.get(0).setUnread_num(unread);
                adapter.notifyDataSetChanged();
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 添加的邮箱账号已成为当前账号：刷新账号列表，并转到它的收件箱
        if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
            accountLists.clear();
            initAccount();
            jump("收件箱", true);
            initBaseDatas();
        }
    }

    private void jump(String type, boolean isChangeAccount) {
        ((MailMainActivity) context).changeFragment(type, isChangeAccount);
        ((MailMainActivity) context).closeLeft();
    }


    @Override
    public void onSelect() {

    }

    @Override
    public void onBackKey() {

    }
}
