/*
 * Mirrors an IMFileSender upload onto the local Msg row found by the sender's msgId. Each stage
 * saves the row through MessageHelper.UpdateMsg and broadcasts it as JSON under the
 * com.taskmsg.chatFile* actions. It reads the sender's public fields fileSize, serverId and
 * receiversCount, which upload fills before it calls the matching hook.
 */
package com.priberel.taskmsg.util.im;

import com.google.gson.Gson;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.Utility;

public class SendFileListener {

	private IMFileSender uploader;
	
	/**
	 * Holds the last percentage broadcast, used to space progress broadcasts at least 5 points
	 * apart.
	 */
	private double progress;
	
	private Gson gson;
	private Msg msg;
	
	public SendFileListener(IMFileSender uploader){
		this.uploader = uploader;
		
		gson = Utility.CreateGson();
		msg = MessageHelper.loadMsgById(uploader.msgId, uploader.app.getApplicationContext());	
	}
	
	public void onConnected(){
		Utility.DebugMsg("连接服务器成功！");
	}
	
	public void onStart(){
		Utility.DebugMsg("开始上传，文件大小：" + uploader.fileSize);
		progress = 0.0;
		msg.setFile_size(uploader.fileSize);
		msg.setTransfer_status(MessageHelper.Transfer_status_working);
		// On a first run serverId is still 0 here, because upload only sets it from the server's
		// final reply.
		if(uploader.serverId > 0){
			msg.setServer_id(uploader.serverId);
			msg.setReceivers_count(uploader.receiversCount);
		}
		MessageHelper.UpdateMsg(msg, uploader.app.getApplicationContext());
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), 
				"com.taskmsg.chatFileStart", gson.toJson(msg));
	}
	
	/**
	 * Saves nothing to the database and only updates the in-memory msg. Example: for a 20480-byte
	 * file, each 1024-byte chunk is 5 percent, so every chunk broadcasts.
	 */
	public void onProgress(long uploadSize){
		Utility.DebugMsg("已传输" + uploadSize);
		msg.setFile_transferred_size(uploadSize);
		if((uploadSize * 100 / uploader.fileSize) - progress >= 5){
			progress = (uploadSize * 100 / uploader.fileSize);
			BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), 
					"com.taskmsg.chatFileProgress", gson.toJson(msg));
		}
	}
	
	public void onFinish(){
		Utility.DebugMsg("上传完毕。");
		msg.setFile_transferred_size(uploader.fileSize);
		msg.setTransfer_status(MessageHelper.Transfer_status_success);
		// This copies the server id and receiver count that upload stored from the ResponseMsg.
		if(uploader.serverId > 0){
			msg.setServer_id(uploader.serverId);
			msg.setReceivers_count(uploader.receiversCount);
		}
		MessageHelper.UpdateMsg(msg, uploader.app.getApplicationContext());
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), 
				"com.taskmsg.chatFileFinish", gson.toJson(msg));
	}
	
	public void onError(String errMsg){
		Utility.DebugMsg("发生错误：" + errMsg);
		// The catch keeps a database or broadcast failure from escaping into the sender's error
		// handling.
		try{
			msg.setTransfer_status(MessageHelper.Transfer_status_fail);
			MessageHelper.UpdateMsg(msg, uploader.app.getApplicationContext());
			BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), 
					"com.taskmsg.chatFileFail", gson.toJson(msg));
		}catch(Exception ex){
			Utility.DebugError(ex);
		}
	}
	
}
