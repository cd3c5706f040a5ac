/*
 * Saves a file into the user's personal or shared network disk by calling a server service on a
 * new background thread. The result is reported through OnNetdiskResultListener: 0 for success, -1
 * with the server's message, and -2 with an exception message. One overload builds the request
 * from a folder id and file code. The other sends a request map the caller has already filled,
 * logging the request and response as JSON.
 */
package com.priberel.taskmsg.ui.netdisc;

import android.content.Context;
import android.os.Handler;

import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.util.HashMap;

public class NetdiskUtil {	
	private Context context;
	private Handler handler;
	private MeansApplication app;
	
	public NetdiskUtil(Context context){
		super();
		this.context = context;
		handler = new Handler();
		app = Utility.GetApplication(context);
	}
	
	/**
	 * 保存图片或者文件到个人网盘,工作圈
	 */
	public void saveAsNetdisk(final int look,final int folderId,final String fileCode,final OnNetdiskResultListener listener){
		// The listener is called on this worker thread, not the main thread, so any UI work in it
		// must be posted by the caller.
		new Thread(new Runnable(){
			public void run() {
				try {
					HashMap<String,Object> reqMap = ServerHelper.createArgsMap(app,true);
					reqMap.put("folderId", folderId);
					reqMap.put("fileCode", fileCode);
					
					String serviceName = "public/taskMsgToHere";
					// A look value of 0 selects the personal service; any other value selects the
					// public one.
					if(look == 0)
						serviceName = "personal/taskMsgToHere";
					HashMap<String,Object> resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap,app);
					// A code of "0" means success. For any other code the listener is called only
					// if the response carries a message, so it is never called when the message is
					// missing.
					if(resMap.get("code").toString().equals("0")){
						listener.onResult(0, "");
					}else{
						if(resMap.containsKey("message"))
							listener.onResult(-1, resMap.get("message").toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The exception message passed on may be null.
					listener.onResult(-2, e.getMessage());
				}
			}}).start();		
	}
	/**
	 * 保存图片或者文件到个人网盘,工作圈
	 */
	public void saveAsNetdisk(final int look,final HashMap<String,Object> reqMap,final OnNetdiskResultListener listener){
		new Thread(new Runnable(){
			public void run() {
				try {
					String serviceName = "public/chatToHere";
					if(look == 0)
						serviceName = "personal/chatToHere";
					Utility.DebugMsg(Utility.CreateGson().toJson(reqMap, app.mapTypeToken));
					HashMap<String,Object> resMap = ServerHelper.RequestService("netdisk", serviceName, reqMap,app);
					Utility.DebugMsg(Utility.CreateGson().toJson(resMap, app.mapTypeToken));
					if(resMap.get("code").toString().equals("0")){
						listener.onResult(0, "");
					}else{
						if(resMap.containsKey("message"))
							listener.onResult(-1, resMap.get("message").toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					listener.onResult(-2, e.getMessage());
				}
			}}).start();		
	}
	public interface OnNetdiskResultListener{
		public void onResult(int code,String message);
	}

}
