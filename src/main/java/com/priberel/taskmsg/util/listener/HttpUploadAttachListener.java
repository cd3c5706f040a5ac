/*
 * Turns callbacks from an HTTP attachment upload into local broadcasts keyed by localCode, so
 * other components can follow its start, percentage, success and failure. onStart resets the
 * stored progress, and each callback reads the codes and fileSize fixed at construction.
 */
package com.priberel.taskmsg.util.listener;

import android.content.Context;

import com.google.gson.Gson;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.Utility;

public class HttpUploadAttachListener{
	Context context;
	String appCode;
	String localCode;
	public long fileSize;

	private double progress;
	private Gson gson;

	public HttpUploadAttachListener(String appCode,String localCode,long fileSize,Context context) {
		super();

		this.appCode=appCode;
		this.localCode = localCode;
		this.fileSize = fileSize;
		this.context=context;
		this.gson = Utility.CreateGson();
	}

	public void onConnected(){
		Utility.DebugMsg("连接服务器成功");
	}

	public void onStart(){
		Utility.DebugMsg("开始上传，文件大小："+fileSize);
		progress=0;
		BroadcastHelper.getInstance().sendNativeBroadcast(context,"com.taskmsg.attachHttpUploadStart",localCode);
	}

	/**
	 * 进行中，每次都广播当前的上传进度。
	 * @param uploadSize 已上传的字节数
	 */
	public void onProgress(long uploadSize) {
		Utility.DebugMsg("已上传："+uploadSize);
		// Long division runs before the widening to double, so the percentage is cut to a whole
		// number: 1500 of 4000 bytes gives 37.0, not 37.5. A fileSize of 0 throws
		// ArithmeticException.
		double newProgress=uploadSize*100 / fileSize;
		progress=newProgress;
		BroadcastHelper.getInstance().sendNativeBroadcast(context,"com.taskmsg.attachHttpUploadProgress",localCode+","+progress);
	}

	/**
	 * 上传成功了
	 * @param fileCode
	 * @param fileId
	 */
	public void onFinish(String fileCode, String fileId ){
		Utility.DebugMsg("上传完毕。");
		// Keys and values are paired by index, and localCode is sent under the key args.
		BroadcastHelper.getInstance().sendNativeBroadcast(context,"com.taskmsg.attachHttpUploadFinish",
				new String[]{"appCode", "args", "fileCode","fileId"},
				new String[]{appCode,localCode,fileCode, fileId});

	}
	public void onError(String err){
		Utility.DebugMsg("发生错误："+err);
		BroadcastHelper.getInstance().sendNativeBroadcast(context,"com.taskmsg.attachHttpUploadFail",localCode);
	}
}
