package com.priberel.taskmsg.ui.more;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.R;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.im.model.Banner;
import com.priberel.taskmsg.plugin.MeansGridView;
import com.priberel.taskmsg.ui.BaseTabFragment;
import com.priberel.taskmsg.ui.TaskmsgActivity;
import com.priberel.taskmsg.ui.mail.MailActivity;
import com.priberel.taskmsg.ui.mail.MailBean;
import com.priberel.taskmsg.ui.mail.MailHomeActivity;
import com.priberel.taskmsg.ui.mail.MailUtil;
import com.priberel.taskmsg.ui.netdisc.NetDiskHomeActivity;
import com.priberel.taskmsg.ui.netdisc.NetdiscActivity;
import com.priberel.taskmsg.ui.notice.NoticeListActivity;
import com.priberel.taskmsg.ui.schedule.ScheduleActivity;
import com.priberel.taskmsg.ui.task.TaskHomeActivity;
import com.priberel.taskmsg.ui.widget.ViewPagerScroller;
import com.priberel.taskmsg.ui.workReport.MyReport;
import com.priberel.taskmsg.ui.workcircle.WorkCircleActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BitmapHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DialogHelper;
import com.priberel.taskmsg.util.FileCacheHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.SecurityHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.WebHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.photoselector.util.CommonUtils;

import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.query.WhereCondition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MoreTabFragment extends BaseTabFragment{

	Handler handler;
	
    MoreAppAdapter appAdapter;
    
    ArrayList<App> appList;
	
	ArrayList<App> categoryList;
	
	MeansGridView gridview;
	
	private ScrollView scrollview;
	
	public WebView wv_more;
	
	// 轮播图片相关参数
    private ViewPager viewPager;
    private MyAdapter adapter;
    private LinearLayout indicator;
    private FrameLayout banner;
    List<View> list = new ArrayList<>();
    private Banner[] banners;
    private View item;
    private Local_user currentUser;
    private Thread timer;
    private int index;
    
    private boolean isBannerLoad = true;
    
    public MoreTabFragment() {
    	title = "应用中心";
	}
	
	public static MoreTabFragment newInstance(Context context){
		MoreTabFragment f = new MoreTabFragment();
		f.context = context;
		return f;
	}
	
	private int newAppMsgCount = 0;
	private int mailCount = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_more, null);
		context = view.getContext();
		handler = new Handler();
		scrollview = (ScrollView) view.findViewById(R.id.scrollview);
		gridview = (MeansGridView) view.findViewById(R.id.grid_more);
		wv_more = (WebView) view.findViewById(R.id.wv_more);
		
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		indicator = (LinearLayout) view.findViewById(R.id.indicator);
		banner = (FrameLayout) view.findViewById(R.id.banner);
		
		appList = new ArrayList<App>();
		categoryList = new ArrayList<App>();
		currentUser = getApp(context).getCurrentUser(false);
		String json = currentUser.getBanners();
        banners = Utility.CreateGson(true).fromJson(json, new TypeToken<Banner[]>() {}.getType());
        if (banners == null) {
			banners = new Banner[0];
		}
        LayoutInflater inflater1 = LayoutInflater.from(context);
		if (TextUtils.isEmpty(Utility.GetApplication(context).getCurrentUser(false).getApp_center_url())) {
			if (currentUser.getShow_app_center_banner() != null
					&& currentUser.getShow_app_center_banner().intValue() == 1) {
				banner.setVisibility(View.VISIBLE);
				for (int i = 0; i < banners.length; i++) {
			        item = inflater1.inflate(R.layout.activity_banner, null);
			        list.add(item);
			    }
			}else {
				banner.setVisibility(View.GONE);
			}
			appAdapter = new MoreAppAdapter(context);
			appAdapter.setData(categoryList);
			gridview.setAdapter(appAdapter);
			gridview.setFocusable(false);
			onItemClick();
			adapter = new MyAdapter(list);
			viewPager.setAdapter(adapter);
			
			ViewPagerScroller scroller = new ViewPagerScroller(getActivity());
			scroller.setScrollDuration(1000);
			scroller.initViewPagerScroll(viewPager);
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					index = position;
					updatePageIndicator(position % banners.length, banners.length);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			showLoadingDialog();
			if (list.size() > 0) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						initData();
					}
				}, 1000);
			}else {
				initData();
			}
		}else {
			scrollview.setVisibility(View.GONE);
			wv_more.setVisibility(View.VISIBLE);
			WebHelper.InitWebView(wv_more, context);
			wv_more.setLongClickable(true);
			String url = currentUser.getApp_center_url();
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				url = getApp(context).getServerUrl() + currentUser.getApp_center_url();
			}
			if (url.contains("{") && url.contains("}")) {
				if (!url.contains("?sessionId=") && !url.contains("&sessionId=") && !TextUtils.isEmpty(getApp(context).getSessionId())) {
					if (url.contains("?")) {
						url += "&sessionId=" + getApp(context).getSessionId();
					}else {
						url += "?sessionId=" + getApp(context).getSessionId();
					}
				}
				try{
	  		    	// 替换地址中的字符
	  		    	url = url.replaceAll("\\{userId\\}", currentUser.getUser_id().toString())
	  		    			.replaceAll("\\{userName\\}", currentUser.getName())
	  		    			.replaceAll("\\{userCode\\}", currentUser.getUser_code())
	  		    			.replaceAll("\\{loginName\\}", currentUser.getLoginname())
	  		    			.replaceAll("\\{password\\}", currentUser.getPassword())
	  		    			.replaceAll("\\{encryptPwd\\}", currentUser.getEncryptPassword())
	  		    			.replaceAll("\\{orgId\\}", currentUser.getOrg_id().toString())
	  		    			.replaceAll("\\{orgCode\\}", currentUser.getOrg_code())
	  		    			.replaceAll("\\{encryptUserInfo\\}", SecurityHelper.EncryptDES(currentUser.getOrg_code() + "," 
  				  				  + currentUser.getUser_code() + "," 
  				  				  + currentUser.getPassword() + "," 
  				  				  + System.currentTimeMillis(), "CHANGEME"));
  		    	}catch(Exception e){
  		    		Utility.DebugError(e);
  				}
			}
			wv_more.loadUrl(url);
		}
		return view;
	}
	
	private void onItemClick() {
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				App app = categoryList.get(position);
				if (!TextUtils.isEmpty(app.getGroup_apps()) && app.getGroup_apps().equals("1")) {
					Intent intent = new Intent(context, CategoryAppActivity.class);
					intent.putExtra("title", app.getApp_name());
					intent.putExtra("categoryId", app.getId());
					startActivity(intent);
				}else {
					if (app.getOnClickListener() != null) {
						android.view.View.OnClickListener onClickListener = app.getOnClickListener();
						onClickListener.onClick(view);
					} else {
						try{
							boolean isRemoteApp = true;// 默认true表示远程（服务器）应用
							if (!app.getDeploy().equals("客户端")) {// 客户端应用 -- false，服务器应用 -- true
								isRemoteApp = true;
							}else {
								isRemoteApp = false;
							}
							if (!TextUtils.isEmpty(app.getUrl())) {
								if (app.getUrl().startsWith("tel:")) {
									Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(app.getUrl())); 
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); 
									context.startActivity(intent);
								}else {
									ApplicationHelper.openBlankWindow(context, app.getUrl()
											.replace("{appDataId}", "")
											.replace("{appDataType}", ""), "", app.getApp_name(), isRemoteApp);
								}
							}
						}catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(context, "此应用暂不可用", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		});
	}
	
	private void initData() {
		if (getApp(context).appDatas.size() > 0) {
			updateData();
		}else {
			loadData();
		}
	}
	
	/** 读取应用中心数据 */
	private void loadData() {
		new Thread(new Runnable() {
        	public void run() {
        		ArrayList<App> tempList = new ArrayList<App>();
        		ArrayList<App> cgList = new ArrayList<App>();
				try{
	        		Utility.DebugMsg("加载应用中心数据");
	        		HashMap<String,Object> argsMap = new HashMap<String,Object>();
	       			HashMap<String,Object> resMap = ServerHelper.RequestService("sys", "app/getMyAppList", argsMap, getApp(context));
	       			if(resMap.get("code").toString().equals("0")){
	       				// 应用分组
	       				Object[] categoryMaps = (Object[]) resMap.get("categorys");
	       				for(Object appMap : categoryMaps){
	       					HashMap<String,Object> map = (HashMap<String,Object>)appMap;
	       					App category = new App();
	       					if (map.get("group_apps") != null) {
	       						String group_apps = map.get("group_apps").toString();
								if (!TextUtils.isEmpty(group_apps) && group_apps.equals("1")) {
									category.setGroup_apps(group_apps);
									category.setId(Integer.parseInt(map.get("id").toString()));
			       					category.setParent_id(Integer.parseInt(map.get("parent_id").toString()));
			       					category.setApp_name(map.get("name").toString());
			  						// 应用图标
			       					String icon_path = getApp(context).getServerUrl()
			  	  							+ "TaskMsgDownload?thumbnail=true&fileCode="
			  	  							+ map.get("icon_code").toString() + "&sessionId=";
			  						category.setIcon_path(icon_path);
			  						category.setApp_code("category");
			       					cgList.add(category);
								}
							}
	       				}
	       				// 应用列表
	       				Object[] appMaps = (Object[]) resMap.get("apps");
	       				for(Object appMap:appMaps){
	       					HashMap<String,Object> map = (HashMap<String,Object>)appMap;
	       					App app = new App();
	       					app.setApp_id(Integer.parseInt(map.get("app_id").toString()));
	       					app.setApp_code(map.get("app_code").toString());
	       					app.setApp_name(map.get("app_name").toString());
	       					app.setDeploy(map.get("deploy").toString());
	       					if (map.containsKey("category_id") && map.get("category_id") != null) {
	       						app.setCategory_id(Integer.parseInt(map.get("category_id").toString()));
							}
	  						// 应用图标
	  						String icon_path = "drawable://2130837577";
	  						if (map.containsKey("icon_code") && map.get("icon_code") != null) {
	  							if (!TextUtils.isEmpty(map.get("icon_code").toString())) {
	  								icon_path = getApp(context).getServerUrl()
	    	  	  							+ "TaskMsgDownload?thumbnail=true&fileCode="
	    	  	  							+ map.get("icon_code").toString() + "&sessionId=";
								}
							}else if (map.containsKey("icon_path") && map.get("icon_path") != null) {
								icon_path = map.get("icon_path").toString();
								if (icon_path.startsWith("/")) {
									icon_path = icon_path.substring(1);
								}
	  							icon_path = getApp(context).getServerUrl() + icon_path;
							}
	  						String url = null;
	  						if (map.containsKey("url") && map.get("url") != null) {
	  							url = map.get("url").toString();
	  							if (url.startsWith("/")) {
	  								url = url.substring(1);
	  	  						}
	  						}else if (map.containsKey("url_phone") && map.get("url_phone") != null) {
	  							url = map.get("url_phone").toString();
	  							if (url.startsWith("/")) {
	  								url = url.substring(1);
	  	  						}
	  						}
	  						String detailUrl = null;
	  						if (map.containsKey("url_phone_detail") && map.get("url_phone_detail") != null) {
	  							detailUrl = map.get("url_phone_detail").toString();
	  							if (detailUrl.startsWith("/")) {
	  								detailUrl = detailUrl.substring(1);
	  	  						}
							}
	  						app.setIcon_path(icon_path);
	  						app.setUrl(url);
	  						app.setDetailUrl(detailUrl);
                            // 是否需要处理消息分组
                            if (!map.containsKey("msg_group") || map.get("msg_group") == null || map.get("msg_group").toString().equals("0")) {
                                app.setMsgGroup(false);
                            }
                            // 是否有获取消息的提醒数的接口
                            if (map.get("get_badge_service") != null) {
                                app.setGet_badge_service(map.get("get_badge_service").toString());
                            }
	       					tempList.add(app);
	       					// 映射表
	       					getApp(context).appMap.put(app.getApp_code(), app);
	       				}
	       				getApp(context).appDatas.clear();
	       				getApp(context).appDatas.addAll(tempList);
	       				getApp(context).appCategoryDatas.clear();
	       				getApp(context).appCategoryDatas.addAll(cgList);
	       				FileCacheHelper appCache = new FileCacheHelper(context);
                        // 存储分组
                        appCache.save("app_categoty_" + getApp(context).getCurrentUser(false).getUser_id(), Utility.CreateGson().toJson(cgList));
	       				updateData();
	       			}
				}catch (Exception e) {
					Utility.DebugError(e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideLoadingDialog();
						}
					});
				}
        	}
        }).start();
    }
	
	/** 根据应用数据生成应用列表 */
	private void updateData(){
		appList.clear();
		for (Iterator<App> iterator = getApp(context).appDatas.iterator(); iterator.hasNext();) {
			App app = iterator.next();
			String appCode = app.getApp_code();
			if(appCode.equals("task")){
				// 任务安排
				App task = new App();
				task.setApp_code("task");
				task.setApp_id(app.getApp_id());
				task.setId(1);
				task.setCategory_id(app.getCategory_id());
				task.setApp_name("任务安排");
				task.setUnreadCount(app.getUnreadCount());
				task.setIcon_id(R.drawable.app_task);
				task.setIcon_path(app.getIcon_path());
				if (!TextUtils.isEmpty(app.getGet_badge_service())) {
					task.setGet_badge_service(app.getGet_badge_service());
				}
				task.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			CommonUtils.launchActivity(MoreTabFragment.this, TaskHomeActivity.class);;
	        		}
	        	});
				appList.add(task);
			}else if (appCode.equals("notice")) {
				// 公告通知
				App notice = new App();
				notice.setApp_code("notice");
				notice.setApp_id(app.getApp_id());
				notice.setId(2);
				notice.setCategory_id(app.getCategory_id());
				notice.setApp_name("公告通知");
				notice.setUnreadCount(app.getUnreadCount());
				notice.setIcon_id(R.drawable.app_notice);
				notice.setIcon_path(app.getIcon_path());
				if (!TextUtils.isEmpty(app.getGet_badge_service())) {
					notice.setGet_badge_service(app.getGet_badge_service());
				}
				notice.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			CommonUtils.launchActivity(MoreTabFragment.this, NoticeListActivity.class);;
	        		}
	        	});
				appList.add(notice);
			}else if(appCode.equals("report")){
				// 工作汇报
				App report = new App();
				report.setApp_code("report");
				report.setApp_id(app.getApp_id());
				report.setId(3);
				report.setCategory_id(app.getCategory_id());
				report.setApp_name("工作汇报");
				report.setUnreadCount(app.getUnreadCount());
				report.setIcon_id(R.drawable.app_report);
				report.setIcon_path(app.getIcon_path());
				if (!TextUtils.isEmpty(app.getGet_badge_service())) {
					report.setGet_badge_service(app.getGet_badge_service());
				}
				report.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			CommonUtils.launchActivity(MoreTabFragment.this, MyReport.class);;
	        		}
	        	});
				appList.add(report);
			}else if(appCode.equals("netdisc")){
				// 网盘
				App netdisc = new App();
				netdisc.setApp_code("netdisc");
				netdisc.setApp_id(app.getApp_id());
				netdisc.setId(4);
				netdisc.setCategory_id(app.getCategory_id());
				netdisc.setApp_name("网盘");
				netdisc.setUnreadCount(app.getUnreadCount());
				netdisc.setIcon_id(R.drawable.app_netdisc);
				if (!TextUtils.isEmpty(app.getGet_badge_service())) {
					netdisc.setGet_badge_service(app.getGet_badge_service());
				}
				netdisc.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			CommonUtils.launchActivity(MoreTabFragment.this, NetdiscActivity.class);;
	        		}
	        	});
				appList.add(netdisc);
			}else if(appCode.equals("schedule")){
				// 日程安排
				App schedule = new App();
				schedule.setApp_code("schedule");
				schedule.setApp_id(app.getApp_id());
				schedule.setId(6);
				schedule.setCategory_id(app.getCategory_id());
				schedule.setApp_name("日程安排");
				schedule.setUnreadCount(app.getUnreadCount());
				schedule.setIcon_id(R.drawable.app_schedule);
				schedule.setIcon_path(app.getIcon_path());
				if (!TextUtils.isEmpty(app.getGet_badge_service())) {
					schedule.setGet_badge_service(app.getGet_badge_service());
				}
				schedule.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			CommonUtils.launchActivity(MoreTabFragment.this, ScheduleActivity.class);;
	        		}
	        	});
				appList.add(schedule);
			}else if(appCode.equals("massSMS")){
				// 群发短信
				App sms = new App();
				sms.setApp_code("massSMS");
				sms.setApp_id(app.getApp_id());
				sms.setId(7);
				sms.setCategory_id(app.getCategory_id());
				sms.setApp_name("群发短信");
				sms.setUnreadCount(app.getUnreadCount());
				sms.setIcon_id(R.drawable.app_sms);
				if (!TextUtils.isEmpty(app.getGet_badge_service())) {
					sms.setGet_badge_service(app.getGet_badge_service());
				}
				sms.setOnClickListener(new View.OnClickListener() {
	        		public void onClick(View v) {
	        			CommonUtils.launchActivity(MoreTabFragment.this, MassSmsActivity.class);;
	        		}
	        	});
				appList.add(sms);
			}else if(appCode.equals("netdisk")){
				if (currentUser.getAppcenter_netdisk()!= null
						&& currentUser.getAppcenter_netdisk() == 1) {
					// 云盘
					App netdisk = new App();
					netdisk.setApp_code("netdisk");
					netdisk.setApp_id(app.getApp_id());
					netdisk.setId(8);
					netdisk.setCategory_id(app.getCategory_id());
					netdisk.setApp_name("云盘");
					netdisk.setUnreadCount(app.getUnreadCount());
					netdisk.setIcon_id(R.drawable.app_netdisc);
					netdisk.setIcon_path(app.getIcon_path());
					if (!TextUtils.isEmpty(app.getGet_badge_service())) {
						netdisk.setGet_badge_service(app.getGet_badge_service());
					}
					netdisk.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							CommonUtils.launchActivity(MoreTabFragment.this, NetDiskHomeActivity.class);;
						}
					});
					appList.add(netdisk);
				}
			}else if (appCode.equals("mail")) {
				if (currentUser.getBottom_mail() != null && currentUser.getBottom_mail() == 1) {
					
				}else {
					// 邮件
					App app_mail = new App();
					app_mail.setApp_code("mail");
					app_mail.setApp_id(app.getApp_id());
					app_mail.setId(9);
					app_mail.setCategory_id(app.getCategory_id());
					app_mail.setApp_name("邮件");
					if (app.getUnreadCount() > 0) {
						mailCount = app.getUnreadCount();
					}
					app_mail.setUnreadCount(mailCount);
					app_mail.setIcon_id(R.drawable.icon_mail);
					app_mail.setIcon_path(app.getIcon_path());
					if (!TextUtils.isEmpty(app.getGet_badge_service())) {
						app_mail.setGet_badge_service(app.getGet_badge_service());
					}
					app_mail.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(context, MailHomeActivity.class);
							MailBean daoRes = MailUtil.getData(context, getApp(context).getCurrentUser(false).getUser_id() + "_mail");
							if (daoRes != null) {
								intent = new Intent(context, MailActivity.class);
							}
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							context.startActivity(intent);
						}
					});
					appList.add(app_mail);
				}
			}else if (appCode.equals("workcircle")) {
					// 动态
	                App tab_workcircle = new App();
	                tab_workcircle.setApp_code("workcircle");
					tab_workcircle.setApp_id(app.getApp_id());
					tab_workcircle.setId(10);
					tab_workcircle.setCategory_id(app.getCategory_id());
					tab_workcircle.setApp_name("工作圈");
					tab_workcircle.setUnreadCount(app.getUnreadCount());
					tab_workcircle.setIcon_id(R.drawable.tab_workcircle_sel);
					tab_workcircle.setIcon_path(app.getIcon_path());
					if (!TextUtils.isEmpty(app.getGet_badge_service())) {
						tab_workcircle.setGet_badge_service(app.getGet_badge_service());
					}
					tab_workcircle.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							startActivity(new Intent(context, WorkCircleActivity.class));
						}
					});
					appList.add(tab_workcircle);
			}else{
				appList.add(app);
			}
		}
		setCategoryApp();
	}
	
	private void setCategoryApp(){
		categoryList.clear();
		List<App> lists = new ArrayList<App>();
		lists.addAll(appList);
		if (getApp(context).appCategoryDatas.size() > 0) {
			for (App cg : getApp(context).appCategoryDatas) {
				categoryList.add(cg);
				List<App> del = new ArrayList<App>();
				for (App app : lists) {
					if (app.getCategory_id() == cg.getId()) {
						del.add(app);
					}
				}
				lists.removeAll(del);
			}
			categoryList.addAll(lists);
		}else {
			categoryList.addAll(appList);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				appAdapter.notifyDataSetChanged();
				checkTask();
			}
		});
	}
	
	public void checkTask(){
		newAppMsgCount = 0;
		if(appList.size() == 0)
			return;
		new Thread(new Runnable() {
        	public void run() {
        		try{
        			for(int i = 0; i < appList.size(); i++) {
        				App app = appList.get(i);
        				String get_badge_service = app.getGet_badge_service();
        				if (!TextUtils.isEmpty(get_badge_service)) {
        					String appCode = app.getApp_code();
        					if (get_badge_service.startsWith("http")) {
        						String encryptUserInfo = currentUser.getOrg_code() + "," 
        								+ currentUser.getUser_code() + "," 
        								+ currentUser.getPassword() + "," 
        								+ System.currentTimeMillis();
        						get_badge_service = get_badge_service.replaceAll("\\{encryptUserInfo\\}", SecurityHelper.EncryptDES(encryptUserInfo, "CHANGEME"));
        						try {
        							String resStr = ServerHelper.RequestService(get_badge_service, getApp(context));
        							Utility.DebugMsg(resStr);
        							Gson gson = Utility.CreateGson();
        							if (resStr != null) {
        								HashMap<String,Object> resMap = gson.fromJson(resStr, getApp(context).mapTypeToken);  
        								if (resMap.get("code").toString().equals("0")){
        									int count = Integer.parseInt(resMap.get("badge").toString());
        									if (count > 0) {
        										newAppMsgCount += count;
        									}
        									appList.get(i).setUnreadCount(count);
        								}else{
        									String mess = resMap.get("message").toString();
        									Utility.DebugMsg(mess);
        								}
        							}
        						}catch (Exception e) {
        							Utility.DebugError(e);
        						}
        					}else if (appCode.equals("task")) {
        						// 任务安排，任务提醒数
        	        			HashMap<String,Object> argsMap = new HashMap<String,Object>();
        	        			HashMap<String,Object> resMap = ServerHelper.RequestService("task", "getBadge", argsMap, getApp(context));
        	        			if(resMap.get("code").toString().equals("0")){
        	        				int count = Integer.parseInt(resMap.get("badge").toString());
        	        				if (count > 0) {
        	        					newAppMsgCount += count;
									}
        	        				appList.get(i).setUnreadCount(count);
        	        			}else{
        	        				Utility.DebugMsg(resMap.get("message").toString());
        	        			}
							}
        				}else {
        					if (app.getApp_code().equals("mail")) {
        						newAppMsgCount += app.getUnreadCount();
							}else {
								appList.get(i).setUnreadCount(0);
							}
						}
        			}
        			getApp(context).appDatas.clear();
        			getApp(context).appDatas.addAll(appList);
        			FileCacheHelper appCache = new FileCacheHelper(context);
                    appCache.save("app_" + getApp(context).getCurrentUser(false).getUser_id(), Utility.CreateGson().toJson(appList));
        		}catch (Exception e) {
        			Utility.DebugError(e);
        		}finally{
        			handler.post(new Runnable() {
						@Override
						public void run() {
		        			hideLoadingDialog();
		        			// 刷新界面
		        			appAdapter = new MoreAppAdapter(context);
		        			appAdapter.setData(categoryList);
		        			gridview.setAdapter(appAdapter);
		                    appAdapter.notifyDataSetChanged();
		                    // 刷新轮播
		                    adapter.notifyDataSetChanged();
		                    // 更新全局未读消息数
		                    MessageHelper.badgeMore(getApp(context), newAppMsgCount);
						}
					});
        		}
        	}
        }).start();
	}
	
	/**
	 * @param appCode
	 * @param count
	 */
	public void setBadge(String appCode, int count) {
		if (handler == null) {
			return;
		}
		if (appList == null) {
			appList = new ArrayList<App>();
			initData();
		}
		for (App app : appList) {
			if (app.getApp_code().equals(appCode)) {
				if (appCode.equals("mail")) {
					newAppMsgCount -= mailCount;
					mailCount = count;
					app.setUnreadCount(mailCount);
					newAppMsgCount += count;
				}else if (appCode.equals("workcircle")) {
					app.setUnreadCount(count);
				}else {
					newAppMsgCount +=  count;
					app.setUnreadCount(count + app.getUnreadCount());
				}
				break;
			}
		}
		// 存储
		FileCacheHelper appCache = new FileCacheHelper(context);
		try {
			appCache.save("app_" + getApp(context).getCurrentUser(false).getUser_id(), Utility.CreateGson().toJson(appList));
		} catch (IOException e) {
			Utility.DebugError(e);
		}
		// 刷新界面
		gridview.setAdapter(appAdapter);
        appAdapter.notifyDataSetChanged();
		// 更新全局未读消息数
 		MessageHelper.badgeMore(getApp(context), newAppMsgCount);
	}
	
	/** 更新应用中心 */
	public void updateApp(String type, String appContent) {
		if (handler == null) {
			return;
		}
		if (type.equals("addApp")) {
			App app = Utility.CreateGson().fromJson(appContent, App.class);
			appList.add(app);
		}else if (type.equals("deleteApp")) {
			for (App app : appList) {
				if (app.getApp_id() == Integer.parseInt(appContent)) {
					appList.remove(app);
					break;
				}
			}
		}else if (type.equals("updateApp")) {
			App app = Utility.CreateGson().fromJson(appContent, App.class);
			for (int i = 0; i < appList.size(); i++) {
				if (app.getApp_id() == appList.get(i).getApp_id()) {
					appList.set(i, app);
					break;
				}
			}
		}
		appAdapter.notifyDataSetChanged();
	}
	
	public void refreshBadge(String appCode) {
		if (handler == null) {
			return;
		}
		if (appList == null) {
			appList = new ArrayList<App>();
			initData();
		}else {
			refreshBadgeByCode(appCode);
		}
	}
	
	private void refreshBadgeByCode(final String appCode) {
		if (adapter != null) {
			new Thread(new Runnable() {
	        	public void run() {
	        		try{
	        			newAppMsgCount = 0;
	        			for (int i = 0; i < appList.size(); i++) {
							App app = appList.get(i);
							if (app.getApp_code().equals(appCode)) {
								String get_badge_service = app.getGet_badge_service();
		        				if (!TextUtils.isEmpty(get_badge_service) && get_badge_service.startsWith("http")) {
		        					String encryptUserInfo = currentUser.getOrg_code() + "," 
		        							+ currentUser.getUser_code() + "," 
		        							+ currentUser.getPassword() + "," 
		        							+ System.currentTimeMillis(); 
		        					get_badge_service = get_badge_service.replaceAll("\\{encryptUserInfo\\}", SecurityHelper.EncryptDES(encryptUserInfo, "CHANGEME"));
		        					try {
		        						String resStr = ServerHelper.RequestService(get_badge_service, getApp(context));
		        						Utility.DebugMsg(resStr);
		        						Gson gson = Utility.CreateGson();
		        						if (resStr != null) {
		        							HashMap<String,Object> resMap = gson.fromJson(resStr, getApp(context).mapTypeToken);  
		        							if (resMap.get("code").toString().equals("0")){
		        								int count = Integer.parseInt(resMap.get("badge").toString());
		        								if (count > 0) {
		        									newAppMsgCount += count;
		        								}
		        								appList.get(i).setUnreadCount(count);
		        							}else{
		        								String mess = resMap.get("message").toString();
		        								Utility.DebugMsg(mess);
		        							}
		        						}
		        					}catch (Exception e) {
		        						Utility.DebugError(e);
		        					}
		        				}else {
		        					if (appCode.equals("task")) {
		        						// 任务安排，任务提醒数
		        	        			HashMap<String,Object> argsMap = new HashMap<String,Object>();
		        	        			HashMap<String,Object> resMap = ServerHelper.RequestService("task", "getBadge", argsMap, getApp(context));
		        	        			if(resMap.get("code").toString().equals("0")){
		        	        				int count = Integer.parseInt(resMap.get("badge").toString());
		        	        				if (count > 0) {
		        	        					newAppMsgCount += count;
		        	        				}
		        	        				appList.get(i).setUnreadCount(count);
		        	        			}else{
		        	        				String mess = resMap.get("message").toString();
		        	        				Utility.DebugMsg(mess);
		        	        			}
									}
								}
							}else {
								if (app.getApp_code().equals("mail")) {
									newAppMsgCount += app.getUnreadCount();
								}else {
									appList.get(i).setUnreadCount(0);
								}
							}
						}
	        			FileCacheHelper appCache = new FileCacheHelper(context);
	        			try {
							appCache.save("app_" + getApp(context).getCurrentUser(false).getUser_id(), Utility.CreateGson().toJson(appList));
						} catch (IOException e) {
							Utility.DebugError(e);
						}
	        			handler.post(new Runnable() {
							@Override
							public void run() {
		 		        		// 更新全局未读消息数
		 		        		MessageHelper.badgeMore(getApp(context), newAppMsgCount);
		 		        		// 刷新界面
		 		        		gridview.setAdapter(appAdapter);
		 		                appAdapter.notifyDataSetChanged();
							}
						});
	        		}catch (Exception e) {
	        			e.printStackTrace();
	        		}
	        	}
	        }).start();
		}
	}
	
	private ProgressDialog pd;
	private void showLoadingDialog(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd = DialogHelper.showDialog(context, "刷新中...", true);
			}
		});
	}
	
	private void hideLoadingDialog(){
		try{
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
				pd = null;
			}
		}catch (Exception e) {
			e.printStackTrace();
			pd = null;
		}
	}
	
	@Override
	public void onSelect() {
		if (handler == null) {
			handler = new Handler();
		}
		ArrayList<Map<String, Object>> moreMenuList = new ArrayList<Map<String, Object>>();
    	Map<String,Object> map = new HashMap<String, Object>();
    	map.put("text", "刷新");
    	map.put("onClick", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Utility.isFastClick()) {
					if (TextUtils.isEmpty(getApp(context).getCurrentUser(false).getApp_center_url())) {
						showLoadingDialog();
						loadData();
					}else {
						wv_more.reload();
					}
				}
			}
		});
    	moreMenuList.add(map);
    	((TaskmsgActivity)context).createMoreMenu(moreMenuList);
        // 修改头
        ((TaskmsgActivity)context).changeLeftIcon(false);
        if (getApp(context).getCurrentUser(false).getOnly_app_center() == 1) {
            title = context.getResources().getString(R.string.app_name);
        }
        // 标题
        if (!TextUtils.isEmpty(getApp(context).getCurrentUser(false).getApp_center_title())) {
            title = getApp(context).getCurrentUser(false).getApp_center_title();
        }
        ((TaskmsgActivity)context).changeTitle(title);
        try {
			if (gridview != null) {
				// 显示未读推送消息
				showUnreadMsg(getApp(context));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示未读工作圈消息
	 * @throws Exception
     */
	public void showUnreadMsg(MeansApplication application) throws Exception {
		if (application.getCurrentUser(false).getDisable_work_circle() != null
				&& application.getCurrentUser(false).getDisable_work_circle() == 1) {
			return;
		}
		WhereCondition where1 = MsgDao.Properties.User_id.eq(application.getCurrentUser(false).getUser_id());
		DaoSession daoSession = DBHelper.getSession(application.getApplicationContext(), true);
		MsgDao msgDao = daoSession.getMsgDao();
		QueryBuilder<Msg> qb = msgDao.queryBuilder();
		where1 = qb.and(where1, MsgDao.Properties.App_code.in(new String[]{"sys_workcircle_praise", "sys_workcircle_discuss"}));
		WhereCondition where2 = MsgDao.Properties.View_status.eq(0);
		where2 = qb.and(where1, where2);
		int pageSize = 20;
		int currentCount = 0;
		List<Msg> pushMsgs= new ArrayList<Msg>();
		pushMsgs = qb.where(where2).orderDesc(MsgDao.Properties.Msg_time, MsgDao.Properties.Create_time).limit(pageSize).offset(currentCount).list();
		if (pushMsgs != null) {
			for (int i = 0; i < appList.size(); i++) {
				if (appList.get(i).getApp_code().equals("workcircle")) {
					appList.get(i).setUnreadCount(pushMsgs.size());
					gridview.setAdapter(appAdapter);
					appAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK
        		&& data != null
        		&& data.hasExtra("args")
        		&& wv_more != null) {
        	if (requestCode  == MediaHelper.ActivityRequestCode.BarScanner.value()) {// 扫描二维码
        		String args = data.getExtras().getString("value");
        		WebHelper.CallJs(wv_more, ((TaskmsgActivity)context).resultProcessor.get(requestCode) + "(" + new Gson().toJson(args) + ");");
        	}else {
	        	String args = data.getStringExtra("args");
	        	if ((args.startsWith("[") && args.endsWith("]"))
	        			|| (args.startsWith("{") && args.endsWith("}"))) {
	        		WebHelper.CallJs(wv_more, ((TaskmsgActivity)context).resultProcessor.get(requestCode) + "(" + args + ")");
				}else {
					WebHelper.CallJs(wv_more, ((TaskmsgActivity)context).resultProcessor.get(requestCode) + "('" + args + "')");
				}
			}
        }
    }
	
	@Override
	public void onBackKey() {
		((TaskmsgActivity)context).onBackKey();
	}
	
	/**
	 * 轮播图片适配器
	 *
	 */
	private class MyAdapter extends PagerAdapter {

		private List<View> mList;
		private DisplayImageOptions displayImageOptions;

		public MyAdapter(List<View> list) {
			this.mList = list;
			displayImageOptions = new DisplayImageOptions.Builder()
					.bitmapConfig(Bitmap.Config.RGB_565).resetViewBeforeLoading(true).cacheInMemory(true)
					.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.build();
		}

		@Override
		public int getCount() {
			return mList.size() > 1 ? Integer.MAX_VALUE : mList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			
		}

		@Override
		public Object instantiateItem(final ViewGroup container, int listPos) {
			final int position = listPos % mList.size();
			final ImageView imageView = (ImageView) mList.get(position).findViewById(R.id.image);
			final MeansApplication app = Utility.GetApplication(context);
            String url = app.getServerUrl() + "TaskMsgDownload?" + "fileCode=" + banners[position].getCode();
            ImageLoader imageLoader = BitmapHelper.getImageLoader(getActivity(), BitmapHelper.ImageLoaderType_splash);
            imageLoader.displayImage(url, imageView, displayImageOptions, new SimpleImageLoadingListener() {
            	
            	@Override
            	public void onLoadingStarted(String imageUri, View view) {
            		
            	}
            	
            	@Override
            	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            		
            	}
            	
            	@Override
            	public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
            		int width = context.getResources().getDisplayMetrics().widthPixels;
            		float scale = (float) width / bitmap.getWidth();
            		int w = (int) (bitmap.getWidth() * scale);
            		int h = (int) (bitmap.getHeight() * scale);
            		Bitmap newbit = Bitmap.createScaledBitmap(bitmap, w, h, true);
            		if (isBannerLoad) {
						isBannerLoad = false;
						// 更新指示器
						if (mList.size() > 1) {
							updatePageIndicator(0, mList.size());
							// 开启轮播
							play(3000);
						}
						FrameLayout.LayoutParams linearParams = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
						linearParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
						linearParams.height = newbit.getHeight();
						viewPager.setLayoutParams(linearParams);
						adapter.notifyDataSetChanged();
					}
            		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        			linearParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        			linearParams.height = newbit.getHeight();
        			imageView.setLayoutParams(linearParams);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							String url = banners[position].getUrl();
							if (url != null) {
								ApplicationHelper.openBlankWindow(context, url, "返回", "", true);
							}
						}
					});
            	}
			});
            container.removeView(mList.get(position));
            container.addView(mList.get(position));
			return mList.get(position);
		}

	}
	
	/**
	 * 更新轮播指示器，当前页显示选中图标，只有一页时隐藏
	 * 
	 * @param position
	 * @param size
	 */
	protected final void updatePageIndicator(int position, int size) {
		indicator.removeAllViews();
		ImageView imageView;
		for (int j = 0; j < size; j++) {
			imageView = new ImageView(context);
			LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(13, 13);
			params_linear.setMargins(5, 8, 5, 8);
			imageView.setLayoutParams(params_linear);
			if (position == j) {
				imageView.setImageResource(R.drawable.page_boot_img_icon1);
			} else {
				imageView.setImageResource(R.drawable.page_boot_img_icon);
			}
			indicator.addView(imageView);
		}
		if (size <= 1) {
			indicator.setVisibility(View.GONE);
		} else {
			indicator.setVisibility(View.VISIBLE);
		}
	}
	
	/** 停止轮播 */
	public final void stop() {
		if (timer != null) {
			timer.interrupt();
			timer = null;
		}
	}

	/** 开始轮播 */
	public final void play(final long durn) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				index++;
				if (index >= adapter.getCount()) {
					index = 0;
				}
				viewPager.setCurrentItem(index);
			}
		};

		if ((timer == null) || (!timer.isAlive())) {
			timer = new Thread() {
				public void run() {
					try {
						while (true) {
							Thread.sleep(durn);
							handler.sendEmptyMessage(0);
						}
					} catch (Exception e) {
						
					}
				}
			};
			timer.start();
		}
	}
}
