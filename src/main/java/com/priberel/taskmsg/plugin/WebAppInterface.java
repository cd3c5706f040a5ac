/*
 * Exposes native actions to pages shown in a WebView. Each @JavascriptInterface method either
 * returns a value directly or reports back by building a script call string and running it in the
 * same WebView through WebHelper.CallJs. Calls arrive on the WebView's bridge thread, so most
 * methods hand work to a new background thread, to the Handler made at construction, or to both.
 * Many methods cast the context to Activity, BaseActivity or BlankActivity and write fields or
 * registries there, so the type of the host activity decides which calls take effect. Sub-windows
 * and pickers report back through request codes paired with script callback names.
 */
package com.priberel.taskmsg.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.common.DateTimePickDialogUtil;
import com.priberel.taskmsg.common.WebLocationListener;
import com.priberel.taskmsg.db.DaoSession;
import com.priberel.taskmsg.db.Local_user;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.db.MsgDao;
import com.priberel.taskmsg.ui.BaseActivity;
import com.priberel.taskmsg.ui.BlankActivity;
import com.priberel.taskmsg.util.ApplicationHelper;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.DBHelper;
import com.priberel.taskmsg.util.DeviceHelper;
import com.priberel.taskmsg.util.LocationHelper;
import com.priberel.taskmsg.util.MediaHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.UIHelper;
import com.priberel.taskmsg.util.Utility;
import com.priberel.taskmsg.util.WebHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
	/**
	 * Host activity of the WebView; methods cast it to the activity type they need.
	 */
	Context context;
	WebView webView;
	MeansApplication app;
	/**
	 * A no-argument Handler is bound to the looper of the thread that constructs this object, so
	 * every handler.post below runs on that thread; methods use it to move from bridge or worker
	 * threads back there for view, dialog and toast work.
	 */
	Handler handler;
	
	public WebAppInterface(Context c, WebView wv) {
		this.context = c;
		this.webView = wv;
		// Application object resolved once, then used for the current user, session, server URL
		// and organisation data.
		this.app = Utility.GetApplication(c);
		this.handler = new Handler();
	}
	/**
	 * 获取未执行的js方法，由于webview和对应的js执行不是同步的，为了保证js的执行顺序，所以先放入
	 * 队列中，等js加载完成时再通知执行
	 * 本方法供js获取需要执行的js方法
	 */
	@JavascriptInterface
	public String GetJs(){
		// Returns null when the WebView is not a MeansWebview, when it has no jsQueue, or when
		// jsQueue.get() yields null; otherwise it returns the item's toString, one item per call,
		// so the page calls again to get the next queued script.
		String js=null;
		if(webView instanceof MeansWebview){
			MeansWebview mwv=(MeansWebview) webView;
			Object temp = (mwv.jsQueue==null)?null:mwv.jsQueue.get();
			if(temp!=null){
				js= temp.toString();
			}
		}
		return js;
	}
	/**
	 * 打开一个全屏本地网页，根据isRemote判断是远程网页还是本地网页
	 * 不会产生titlebar和tabbar
	 * @param url 链接地址，根据isRemote可以是本地页面地址，也可以是远程页面地址
	 * @param defaultBackText 默认的返回按钮文字，为空时返回按钮上不显示文字
	 * @param defaultTitle 默认标题
	 * @param isRemote 布尔值，指定打开的页面是否是远程页面（一般从服务端拿过来的），是的话则需提供登录
	 */
	@JavascriptInterface
	public void OpenBlankWindow(final String url,final String defaultBackText,final String defaultTitle,final boolean isRemote){
		// The window is opened from a new thread, so the bridge call returns at once and the page
		// gets nothing back from this method.
		new Thread(new Runnable(){

			@Override
			public void run() {
				ApplicationHelper.openBlankWindow(context, url, defaultBackText,defaultTitle, isRemote);
			}
			
		}).start();		
	}
	/**
	 * 打开一个全屏本地网页，根据isRemote判断是远程网页还是本地网页
	 * 不会产生titlebar和tabbar
	 * @param url 链接地址，根据isRemote可以是本地页面地址，也可以是远程页面地址
	 * @param defaultBackText 默认的返回按钮文字，为空时返回按钮上不显示文字
	 * @param defaultTitle 默认标题
	 * @param isRemote 布尔值，指定打开的页面是否是远程页面（一般从服务端拿过来的），是的话则需提供登录
	 * @param requestCode 请求码，必须在1000-1999之间，该页面返回时js的回调会有此参数
	 * @param callBackFunctionName js的回调方法
	 */
	@JavascriptInterface
	public void OpenBlankWindowForResult(final String url,final String defaultBackText,final String defaultTitle,final boolean isRemote,final int requestCode,final String callBackFunctionName){
		// Only codes 1000 through 1999 inclusive pass; e.g. 1500 opens the window with its
		// callback name, while 999 or 2000 opens nothing and shows an alert in the calling page
		// instead.
		if(requestCode>=1000&&requestCode<2000)
		{
			new Thread(new Runnable(){

				@Override
				public void run() {
					ApplicationHelper.openBlankWindowForResult(context, url, defaultBackText,defaultTitle, isRemote,requestCode,callBackFunctionName);
				}
				
			}).start();	
		}
		else
			WebHelper.CallJs(webView, "alert('请求代码必须在1000-1999之间')");
	}
	
	/**
	 * 关闭打开的本地网页，并返回结果给上一个页面
	 * @param args
	 */
	@JavascriptInterface
	public void ResultBlankWindow(final String args){
		// Alias that forwards to ResultBlankActivity with the same argument.
		ResultBlankActivity(args);
	}
	
	/**
	 * 关闭打开的本地网页，并返回结果给上一个页面
	 * @param args
	 */
	@JavascriptInterface
	public void ResultBlankActivity(final String args){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// The host must be a BlankActivity; from any other host this cast throws a
				// ClassCastException on the worker thread and no result is delivered.
				BlankActivity bAct=(BlankActivity)context;
				bAct.result(args);
			}			
		}).start();		
	}
	
	/**
	 * 关闭打开的本地网页，不返回任何结果
	 */
	@JavascriptInterface
	public void CloseWindow(){
		((Activity)context).finish();		
	}
	/**
	 * 设置屏幕方向
	 * @param x 1-横屏，其他-竖屏
	 */
	@JavascriptInterface
	public void SetOrientation(final int x){
		// x equal to 1 selects landscape; every other value, including 0 and negatives, selects
		// portrait.
		int o=0;
		if(x == 1)
			o = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		else
			o = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;		
		((Activity)context).setRequestedOrientation(o);			
	}
	/**
	 * 全屏显示或退出全屏
	 * @param fullscreen 全屏标志，true-全屏,false-非全屏
	 */
	@JavascriptInterface
	public void SetFullscreen(final boolean fullscreen){
		// Window flags and title bar changes are posted to the handler's thread instead of being
		// run on the bridge thread; the cast assumes a BlankActivity host.
		handler.post(new Runnable(){
			@Override
			public void run() {
				BlankActivity act = (BlankActivity)context;
				if(fullscreen){
					// Passing FLAG_FULLSCREEN as both value and mask sets that bit, and the title
					// bar is hidden along with it.
					act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					act.hideTitlebar();
				}
				else
				{
					// The mask limits the change to the FULLSCREEN bit, and FORCE_NOT_FULLSCREEN
					// has no bit in common with it, so this call clears FULLSCREEN and then shows
					// the title bar again.
					act.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,  
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
					act.showTitlebar();
				}
			}
		});		
	}
	/**
	 * 设置返回逻辑
	 * @param enable true允许返回（默认是这个）;false-禁止返回，通过设置RegBackKeyListener提供的方法监听返回键
	 */
	@JavascriptInterface
	public void SetBackEnable(final boolean enable){
		// Only a BlankActivity host is updated; for any other host the call does nothing and
		// reports nothing.
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(context instanceof BlankActivity){
					BlankActivity act = (BlankActivity)context;	
					act.enableBack = enable;
				}
			}			
		}).start();			
	}
	/**
	 * 注册backkeylistener，监听手机返回键事件，需要先通过SetBackEnable设置为false，这样的话webkeylistener才会触发，否则不会触发
	 * @param functionName 执行函数名，必须是js的函数
	 */
	@JavascriptInterface
	public void RegBackKeyListener(final String functionName){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Only the function name is stored; the activity decides when to call it, and this
				// is a no-op for hosts that are not a BlankActivity.
				if(context instanceof BlankActivity){
					BlankActivity act = (BlankActivity)context;	
					act.backKeyJsListener = functionName;
				}
			}			
		}).start();		
	}
	/**
	 * 设置手势滑动返回逻辑
	 * @param enable true允许手势返回;false-禁止手势返回
	 */
	@JavascriptInterface
	public void SetFlingEnable(final boolean enable){
		new Thread(new Runnable(){
			@Override
			public void run() {
				if(context instanceof BlankActivity){
					BlankActivity act = (BlankActivity)context;	
					// Stores the flag on the BlankActivity host, whose gesture handling reads it;
					// other hosts ignore the call.
					act.enableFling = enable;
				}
			}			
		}).start();			
	}
	/**
	 * 显示或隐藏滚动栏
	 * @param enable true-显示;false-隐藏
	 */
	@JavascriptInterface
	public void ShowScrollbar(final boolean enable){
		handler.post(new Runnable(){
			@Override
			public void run() {
				// Runs on the handler's thread because it changes a view.
				webView.setVerticalScrollBarEnabled(enable);				
			}			
		});			
	}
	/**
	 * 改变标题栏文字
	 * @param title 标题
	 */
	@JavascriptInterface
	public void ChangeTitle(final String title){
		// The worker thread only posts back to the handler, so the title change itself runs on the
		// handler's thread, and only when the host is a BaseActivity.
		new Thread(new Runnable(){
			@Override
			public void run() {
				handler.post(new Runnable(){
					@Override
					public void run() {
						Activity activity = (Activity)context;
						if(activity instanceof BaseActivity){
							BaseActivity act=(BaseActivity)activity;
							act.changeTitle(title);
						}
					}					
				});				
			}			
		}).start();		
	}
	/**
	 * 注册更多功能
	 * @param menusJson json string,格式[{img:'',text:'',jsStatement:''}]表示{图标名称/文字标题/js语句}
	 */
	@JavascriptInterface
	public void RegMoreMenu(final String menusJson){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					// Parsing runs on the worker thread; a malformed array or an entry without
					// "text" or "jsStatement" throws JSONException, which ends the whole loop
					// before anything is posted, so no partial menu is built and a toast is shown.
					JSONArray arr=new JSONArray(menusJson);
					final ArrayList<Map<String,Object>> moreMenuList = new ArrayList<Map<String,Object>>();
					for(int i=0;i<arr.length();i++){
						JSONObject temp=(JSONObject) arr.get(i);
						Map<String, Object> map = new HashMap<String, Object>();
						Integer icon=null;
						try {
							// A missing "img" key throws inside this inner try, and the entry is
							// still added with a null icon.
							icon = Utility.IconLibrary.get(temp.getString("img"));
						} catch (Exception e) {
						}
						map.put("img", icon);
						map.put("text", temp.getString("text"));
						// Copied into a final local for each entry, so each listener runs its own
						// statement; a click loads "javascript:" followed by that statement into
						// the WebView.
						final String jsStatement = temp.getString("jsStatement");
						map.put("onClick",new View.OnClickListener() {
							@Override
							public void onClick(View e) {
								webView.loadUrl("javascript:" + jsStatement);
							}
						});
						moreMenuList.add(map);
					}
					// The finished list is handed to the activity on the handler's thread, and
					// only BaseActivity hosts build the menu.
					handler.post(new Runnable(){
						@Override
						public void run() {
							Activity activity = (Activity)context;
							if(activity instanceof BaseActivity){
								BaseActivity act=(BaseActivity)activity;
								act.createMoreMenu(moreMenuList);
							}	
						}
					});					
				} catch (JSONException e) {
					ShowToast("参数格式不正确");
					e.printStackTrace();
				}				
			}			
		}).start();		
	}
	/**
	 * 打开一个常规人员选择选择器，该选择器为多选
	 * @param title 标题
	 * @param ids 已经选择的人员，多个以分号隔开
	 * @param limitIds 限制可选和可显示人员的id，多个以分号隔开，为空时表示不限制
	 * @param requestCode 请求代码，便于处理回调事件
	 * @param callbackFunction 回调方法，一般在上个页面放入回调方法
	 */
	@JavascriptInterface
	public void OpenUserSelector(final String title ,final String ids,final String limitIds,final int requestCode,final String callbackFunction){
		BaseActivity bAct=(BaseActivity) context;
		// The callback name is stored under requestCode before the selector opens, so the host can
		// find the script function when a result comes back with that code; the host must be a
		// BaseActivity.
		bAct.resultProcessor.put(requestCode, callbackFunction);
		// This overload always passes false for showSelf.
		ApplicationHelper.openUserSelector(context, title,ids,limitIds,false,false, requestCode);			
	}
	/**
	 * 打开一个常规人员选择选择器，该选择器为多选
	 * @param title 标题
	 * @param ids 已经选择的人员，多个以分号隔开
	 * @param limitIds 限制可选和可显示人员的id，多个以分号隔开，为空时表示不限制
	 * @param requestCode 请求代码，便于处理回调事件
	 * @param showSelf 是否允许自己被选择
	 * @param callbackFunction 回调方法，一般在上个页面放入回调方法
	 */
	@JavascriptInterface
	public void OpenUserSelector(final String title ,final String ids,final String limitIds,final int requestCode,final boolean showSelf,final String callbackFunction){
		BaseActivity bAct=(BaseActivity) context;
		bAct.resultProcessor.put(requestCode, callbackFunction);
		// Same flow as the overload above, but showSelf is passed through from the page.
		ApplicationHelper.openUserSelector(context, title,ids,limitIds,false,showSelf, requestCode);			
	}
	
	/**
	 * 日历选择器
	 * @param defaultTime 默认显示时间
	 * @param onOkFunction 确定之后执行的js方法
	 * @param onCancelFunction 取消之后执行的js方法
	 * @param onCleanFunction 清除之后执行的js方法
	 */
	@JavascriptInterface
	public void DateTimeDialog(final String defaultTime,final String onOkFunction,final String onCancelFunction,final String onCleanFunction){
		// The picker is built with the page's default time, and the three callback names are
		// passed on with the WebView for the utility to call.
		DateTimePickDialogUtil dtpd=new DateTimePickDialogUtil((Activity) context,defaultTime);
		dtpd.dateTimePicKDialog(webView, onOkFunction, onCancelFunction,onCleanFunction);
	}
	/**
	 * 打开录音器
	 */
	@JavascriptInterface
	public void OpenRecorder(){
		MediaHelper.OpenAudioRecorder((Activity)context);
	}
	/**
	 * 打开二维码扫码器
	 */
	@JavascriptInterface
	public void BarcodeScanner(){
		MediaHelper.BarcodeScanner((Activity)context);
	}

	/**
	 * 启动照相机进行拍照
	 * @param isCompress 是否压缩
	 */
	@JavascriptInterface
	public void CatchPicture(final boolean isCompress){
		MediaHelper.CatchPicture((Activity)context, isCompress);
	}
	/**
	 * 启动相册进行选择
	 * @param maxSize 大小限制
	 * @param isCompress 是否进行压缩
	 */
	@JavascriptInterface
	public void SelectorPhoto(final int maxSize,final boolean isCompress){
		// The size limit and compression flag are passed on unchanged.
		MediaHelper.SelectorPhoto((Activity)context, maxSize, isCompress);
	}
	
	/**
	 * 启动手机文件选择器
	 * @param allowMultiple 是否允许多选
	 */
	@JavascriptInterface
	public void SelectorFiles(boolean allowMultiple){
		MediaHelper.SelectorAttachs((Activity)context, allowMultiple, false);
	}
	
	/**
	 * 打开指定文件
	 * @param filePath 文件路径
	 */
	@JavascriptInterface
	public void OpenFile(final String filePath){
		new Thread(new Runnable(){			
			@Override
			public void run() {
				// A null intent from openFile means nothing is started; a failed start, for
				// example when no installed app handles the type, is logged and a toast is shown.
				Intent intent = MediaHelper.openFile(context, filePath);
				if(intent!=null){
					try {
						context.startActivity(intent);
					} catch (Exception ex) {
						ex.printStackTrace();
						ShowToast("没有找到适合的程序打开该文件，请先安装");			
					}
				}		
			}			
		}).start();
	}
	/**
	 * 使用系统浏览器打开
	 * @param url
	 */
	@JavascriptInterface
	public void OpenUrlWithSystemBrowser(final String url){
		new Thread(new Runnable(){			
			@Override
			public void run() {
				// A VIEW intent on the parsed URL; if the start fails, the error is only logged
				// and the page gets no feedback.
				Intent intent = new Intent();        
				intent.setAction("android.intent.action.VIEW");    
				Uri content_url = Uri.parse(url);   
				intent.setData(content_url);
				try {
					context.startActivity(intent);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}			
		}).start();
	}
	/**
	 * 上传附件(带进度)，完成后回调js的onUploadFile方法
	 * @param type 应用代码
	 * @param filePath 上传文件本地路径
	 * @param fileCode 服务器端文件目录
	 * @param recordId 记录标识
	 * @param onlyOne 未使用
	 */
    @JavascriptInterface
    public void UploadAttach(String type,String filePath, String fileCode,int recordId,boolean onlyOne){
    	// Only BlankActivity hosts upload; the completion callback is always the script function
    	// onUploadFile, and the flag passed is always false.
    	if(context instanceof BlankActivity){
    		BlankActivity bAct = (BlankActivity) context;
    		bAct.uploadAttach(fileCode, filePath,type,recordId,false,"onUploadFile");    		    		
    	}
    }
    /**
     * 获取附件的存放路径，文件不存在时返回空字符串
     * @param fileCode 附件保存的目录code
     * @param fileName 附件文件名
     */
    @JavascriptInterface
    public String GetAttachPath(String fileCode,String fileName){
    	// The path is built by plain concatenation with no separator added after getCacheDir();
    	// e.g. fileCode "c1" and fileName "a.jpg" give <cacheDir>attach/c1/a.jpg.
    	String filePath=app.getCurrentUser(false).getCacheDir() + "attach/"+fileCode+"/" + fileName;
    	File file = new File(filePath);        
		if(!file.exists()){
			filePath="";
		}
		return filePath;
    }
    
	/**
	 * 下载附件
	 * @param fileCode 附件保存的目录code
	 * @param filePath 文件名
	 * @param type 应用代码
	 * @param recordId 记录标识
	 */
    @JavascriptInterface
    public void DownloadAttachByCode(String fileCode,String filePath,String type,int recordId){
    	// Only BlankActivity hosts download; other hosts ignore the call.
    	if(context instanceof BlankActivity){
    		BlankActivity bAct = (BlankActivity) context;
    		bAct.downloadAttach(fileCode, filePath,type,recordId);
    	}
    }
    /**
     * 显示键盘
     */
    @JavascriptInterface
    public void ShowKeyboard(){		
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Thread.currentThread();
					// Waits 200 ms on the worker thread before asking for the soft keyboard, which
					// is then shown for whatever view inside the WebView holds focus at that
					// moment.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				InputMethodManager mgr = (InputMethodManager)((Activity)context).getSystemService(Context.INPUT_METHOD_SERVICE);
		        mgr.showSoftInput(webView.findFocus(), InputMethodManager.SHOW_IMPLICIT);
			}
		}).start();      
    }
    /**
     * 设置键盘是否可用
     * @param keyboardAble true-可用，false-禁用
     */
    @JavascriptInterface
    public void SetKeyboardAble(boolean keyboardAble){    	
    	try {
    		// If the WebView is not a MeansWebview, the cast throws and the exception is caught
    		// and printed, so nothing changes.
    		MeansWebview mwv=(MeansWebview) webView;
    		mwv.keyboardAble=keyboardAble;			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    /**
     * 隐藏键盘
     */
    @JavascriptInterface
    public void HideKeyboard(){
		// Passes the handler so the helper can hide the keyboard on the handler's thread.
		UIHelper.HideKeyboard(context, webView, handler);
    }
    /**
     * 获取当前运营商名称
     * @param callBackFunction 异步回调方法
     */
    @JavascriptInterface
    public void GetOperatorName(final String callBackFunction){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// The device query runs on the worker thread and the result goes to the page on
				// the handler's thread as callback('value'); e.g. callback "onOp" with the value X
				// runs onOp('X');.
				final String operatorName = DeviceHelper.GetOperatorName(context);
				handler.post(new Runnable(){
					@Override
					public void run() {
						WebHelper.CallJs(webView, callBackFunction + "('" + operatorName + "');");
					}									
				});				
			}
		}).start();  
    }
    /**
     * 获取当前网络状态信息
     * @param callBackFunction 异步回调方法
     */
    @JavascriptInterface
    public void GetNetState(final String callBackFunction){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Same flow as GetOperatorName: the value is read on the worker thread and
				// returned to the callback in single quotes.
				final String netState = DeviceHelper.GetNetState(context);
				handler.post(new Runnable(){
					@Override
					public void run() {
						WebHelper.CallJs(webView, callBackFunction + "('" + netState + "');");
					}									
				});				
			}		
		}).start();        	
    }    
    /**
     * 获取设备id
     * @param callBackFunction 异步回调方法
     */
    @JavascriptInterface
    public void GetDeviceId(final String callBackFunction){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Same flow again, with the device id as the single quoted argument.
				final String deviceId = DeviceHelper.GetDeviceId(context);
				handler.post(new Runnable(){
					@Override
					public void run() {
						WebHelper.CallJs(webView, callBackFunction + "('" + deviceId + "');");
					}									
				});				
			}
		}).start();        	
    }    
	/**
	 * 发送文本消息
	 * @param groupType 消息分组类型，为空时表示发送给个人的消息
	 * @param groupId 消息分组id
	 * @param groupName 消息分组名称
	 * @param otherId 消息接收人，仅在分组类型为空时使用
	 * @param content 内容
	 */
	@JavascriptInterface
	public void SendTextMsg(final String groupType,final String groupId,final String groupName,
			final String otherId,final String content){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// The current user must be non-null; otherwise the getOrg_id call below throws and
				// the message is neither stored nor sent.
				Local_user currentUser = app.getCurrentUser(false); 
				
				Msg textMsg = new Msg();
				
				//群组消息只设置分组信息，单聊消息只设置receiver_id
				if (!TextUtils.isEmpty(groupType)) {
					textMsg.setGroup_type(groupType);
					textMsg.setGroup_id(Integer.valueOf(groupId));
					textMsg.setGroup_name(groupName);
				} else {
					// For a one-to-one message, otherId must parse as an integer under the same
					// rule.
					textMsg.setReceiver_id(Integer.valueOf(otherId));
				}
				
				// create_time uses the device clock, while msg_time takes the time from
				// ServerHelper.
				textMsg.setCreate_time(new Date());
				textMsg.setDirectiond("out");
				// Each message gets a new GUID as its primary id.
				textMsg.setId(Utility.GetGUID());
				textMsg.setMsg_time(ServerHelper.GetServerTime(app));
				textMsg.setOrg_id(currentUser.getOrg_id());
				textMsg.setSender_id(currentUser.getUser_id());
				// The message starts with the working transfer status.
				textMsg.setTransfer_status(MessageHelper.Transfer_status_working);
				textMsg.setUser_id(currentUser.getUser_id());
				textMsg.setView_status(1);
				textMsg.setPlay_status(2);
				textMsg.setType("im_msg");
				textMsg.setContent(content);
				textMsg.setContent_type("text");
				
				DaoSession session = DBHelper.getSession(context, true);
				MsgDao dao = session.getMsgDao();
				// The row is inserted before sendChatMsg runs, so the stored message already
				// exists when sending starts.
				dao.insert(textMsg);
				
				MessageHelper.sendChatMsg(app, textMsg);
			}			
		}).start();	
	}
	
	/**
	 * 取消通知
	 * @param tag 标题
	 * @param id 通知id
	 */
	@JavascriptInterface
	public void CancelNotification(final String tag,final int id){
	   MessageHelper.cancelNotification(context, tag,id);
	}
	
	/**
	 * 发送本地广播
	 * @param name 广播名称，用于接收通知响应
	 * @param args 参数，json类型，接收帮忙使用json.parse转json
	 */
	@JavascriptInterface
	public void NativeBroadcast(final String name,final String args){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// The broadcast is sent from a worker thread, with args passed as the raw string
				// given by the page.
				BroadcastHelper.getInstance().sendNativeBroadcast(context, name, args);
			}			
		}).start();	
	}
	/**
	 * 显示提示信息
	 * @param msg
	 */
	@JavascriptInterface
	public void ShowToast(final String msg){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// The toast is always shown on the handler's thread, so the worker threads in this
				// class (RegMoreMenu, OpenFile) can call this method too.
				handler.post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(context, msg,Toast.LENGTH_SHORT).show();						
					}					
				});	
			}
		}).start();
	}
	/**
	 * 请求服务端服务，结果通过js的serviceSuccessCallback或serviceFailCallback返回，
	 * 第一个参数为requestId，第二个参数为返回内容或错误信息
	 * @param requestId 请求标识
	 * @param serviceName 应用名称
	 * @param code 服务名称
	 * @param params 参数内容
	 */
    @JavascriptInterface
    public void requestService(final int requestId,final String serviceName,final String code,final String params) {
	    	new Thread(new Runnable(){
				@Override
				public void run() {
					// The one-element array lets the posted runnable store the dialog while the
					// local stays effectively final, so the later runnable can dismiss it.
					final ProgressDialog[] pd={null};
					// Showing the dialog is posted, not run here, and it may happen after the
					// request has started; the dismissal is posted to the same handler later, and
					// a Handler runs its posts in order, so show always runs before dismiss.
					handler.post(new Runnable(){
						@Override
						public void run() {
							pd[0]=UIHelper.showLoadingDialog(context);
						}						
					});					
					String res;
					String callbackFunction;
					try {
						// On success the result goes to serviceSuccessCallback; any exception
						// sends its message to serviceFailCallback instead, e.g. requestId 7 with
						// reply ok runs serviceSuccessCallback(7,'ok');.
						res=ServerHelper.RequestService(serviceName,code,params, app);
						callbackFunction = "serviceSuccessCallback";
					} catch (Exception e) {
						e.printStackTrace();
						res = e.getMessage();
						callbackFunction = "serviceFailCallback";
					}
					final String finalRes = res;
					// The reply text is passed through escapeJs because it is placed inside a
					// single quoted script literal.
					WebHelper.CallJs(webView, callbackFunction + "(" + requestId +",'" + BlankActivity.escapeJs(finalRes) + "');");
					handler.post(new Runnable(){
						@Override
						public void run() {
							UIHelper.dismissLoadingDialog(pd[0],context);							
						}						
					});					
				}				
			}).start();			
    }
    /**
     * 获取webview当前真实url
     */
    @JavascriptInterface
    public String GetRealUrl(){
    	String url = webView.getUrl();
    	return url;    	
    }
    
    /**
     * 打开地图，并根据经纬度定位地点
     * @param lon 经度
     * @param lat 纬度
     * @param from 坐标来源，用于坐标转换
     */
    @JavascriptInterface
    public void OpenMap(double lon,double lat,String from){
    	// Converts the coordinates according to from, then passes longitude first and latitude
    	// second to openMap.
    	LatLng ll = LocationHelper.convertLocation(lon, lat, from);
    	ApplicationHelper.openMap(context, ll.longitude, ll.latitude);
    }
    /**
     * 百度定位，返回定位后的经纬度
     * @param successCallbackFunction 定位成功回调方法
     * @param failCallbackFunction 定位失败回调方法（未使用）
     * @param showLoading 显示加载框（未使用）
     */
    @JavascriptInterface
    public void LocationAsync(final String successCallbackFunction, final String failCallbackFunction,boolean showLoading){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// The location client is created, given its listener and started on the handler's
				// thread; the worker thread only posts this work.
				handler.post(new Runnable(){
					@Override
					public void run() {
						ProgressDialog pd=null;
				    	LocationClient locationClient = LocationHelper.GetLocationClient(context, 0, false);
				        //获取地址信息
						WebLocationListener webLocationListener=new WebLocationListener(locationClient, webView,successCallbackFunction,handler, pd,context);
						locationClient.registerLocationListener(webLocationListener); //注册监听函数				    
						locationClient.start();
						// On an intranet connection an offline location request is made after the
						// client starts.
						if(app.isIntranet()){
							locationClient.requestOfflineLocation();
						}
					}
				});
			}
		}).start();        		    
    }
    
    /**
     * 获取当前会话id
     * @param successCallbackFunction 成功回调方法
     * @param failCallbackFunction 失败回调方法
     */
    @JavascriptInterface
    public void GetSessionId(final String successCallbackFunction,final String failCallbackFunction){
		new Thread(new Runnable(){
			@Override
			public void run() {
		    	// The success callback is always used, with the session id inside single quotes.
		    	String callbackFunction=successCallbackFunction;
		    	String msg = app.getSessionId();		    	
		    	final String finalCallbackFunction = callbackFunction;
		    	final String finalMsg = msg;
				handler.post(new Runnable(){
					@Override
					public void run() {
						WebHelper.CallJs(webView, finalCallbackFunction + "('" + (finalMsg)+"');");
					}					
				});				
			}
		}).start();     
    }
    
    /**
     * 获取当前登录用户
     * @param successCallbackFunction 成功回调方法
     * @param failCallbackFunction 失败回调方法
     */
    @JavascriptInterface
    public void GetCurrentUser(final String successCallbackFunction,final String failCallbackFunction){
		new Thread(new Runnable(){
			@Override
			public void run() {
		    	Gson gson=new GsonBuilder().create();
		    	Local_user currentUser = app.getCurrentUser(false);
		    	String callbackFunction;
		    	String msg;
		    	if(currentUser!=null){
		    		// The server URL and session id are set on the user object before it is turned
		    		// into JSON, so the page receives them as part of the user.
		    		currentUser.setServerUrl(app.getServerUrl());
		    		currentUser.setSessionId(app.getSessionId());
		    		msg = gson.toJson(currentUser);
		    		callbackFunction=successCallbackFunction;
		    	}
		    	else
		    	{
		    		// With no current user, the fail callback gets this fixed message instead of
		    		// JSON.
		    		msg = "当前用户为空";
		    		callbackFunction=failCallbackFunction;
		    	}	
		    	final String finalCallbackFunction = callbackFunction;
		    	final String finalMsg = msg;
				handler.post(new Runnable(){
					@Override
					public void run() {
						// The JSON or error text is escaped because it goes inside a single quoted
						// script argument.
						WebHelper.CallJs(webView, finalCallbackFunction + "('" + BlankActivity.escapeJs(finalMsg)+"');");
					}					
				});				
			}
		}).start();     
    }
    /**
     * 获取当前组织的组织结构
     * @param successCallbackFunction 成功回调方法
     * @param failCallbackFunction 失败回调方法
     */
    @JavascriptInterface
    public void GetOrgInfo(final String successCallbackFunction,final String failCallbackFunction){
		new Thread(new Runnable(){
			@Override
			public void run() {
				// A null or empty organisation structure sends a fixed message to the fail
				// callback; otherwise the escaped structure string goes to the success callback.
				String orgStruct = app.getOrgStruct(true);
				String callbackFunction;
				String msg;
				if(!TextUtils.isEmpty(orgStruct)){
					msg = orgStruct;
					callbackFunction=successCallbackFunction;
		    	}
				else
		    	{
		    		msg = "组织结构为空";
		    		callbackFunction=failCallbackFunction;
		    	}
		    	final String finalCallbackFunction = callbackFunction;
		    	final String finalMsg = msg;
				handler.post(new Runnable(){
					@Override
					public void run() {
						WebHelper.CallJs(webView, finalCallbackFunction + "('" + BlankActivity.escapeJs(finalMsg)+"');");
					}					
				});				
			}
		}).start();     
    }
}
