/*
 * Reflects an IMFileReceiver download in the stored Msg row and in local chatFile* broadcasts that
 * carry the message as JSON. The row is looked up by the receiver's fileId as a server id. For an
 * image where downloader.thumbnail is non-zero, the thumbnail status and size fields are updated
 * instead of the main file fields.
 */
package com.priberel.taskmsg.util.im;

import com.google.gson.Gson;
import com.priberel.taskmsg.db.Msg;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.Utility;

public class ReceiveFileListener {

private IMFileReceiver downloader;
	
	/**
	 * Holds the last percentage broadcast, so progress broadcasts go out only in steps of at least
	 * 5 points.
	 */
	private double progress;
	
	private Gson gson;
	private Msg msg;
	
	public ReceiveFileListener(IMFileReceiver downloader){
		this.downloader = downloader;
		
		gson = Utility.CreateGson();
		msg = MessageHelper.loadMsgByServerId(downloader.fileId, downloader.app.getApplicationContext());
	}
	
	public void onConnected(){
		Utility.DebugMsg("连接服务器成功！");
	}

	public void onStart(){
		Utility.DebugMsg("开始下载，文件大小："+downloader.fileSize);
		progress = 0.0;
		
		// Retried here when the constructor's lookup found no row.
		if(msg == null){
			msg = MessageHelper.loadMsgByServerId(downloader.fileId, downloader.app.getApplicationContext());
		}
		if(msg.getContent_type().equals("image") && downloader.thumbnail != 0)
			msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_working);
		else
			msg.setTransfer_status(MessageHelper.Transfer_status_working);
		MessageHelper.UpdateMsg(msg, downloader.app.getApplicationContext());
		
		BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), 
				"com.taskmsg.chatFileStart", gson.toJson(msg));
	}

	/**
	 * Progress is only kept on the in-memory msg; the row is saved again only in onFinish or
	 * onError.
	 */
	public void onProgress(long downloadSize){
		if(msg.getContent_type().equals("image") && downloader.thumbnail != 0)
			msg.setThumbnail_transferred_size(downloadSize);
		else
			msg.setFile_transferred_size(downloadSize);
		// The division is integer division on longs. Example: 52000 of 1000000 bytes gives 5, and
		// 5 − 0 ≥ 5 sends a broadcast; the next one waits for 10. A fileSize of 0 makes this throw
		// ArithmeticException.
		if((downloadSize * 100 / downloader.fileSize) - progress >= 5){
			progress = (downloadSize * 100 / downloader.fileSize);
			BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), 
					"com.taskmsg.chatFileProgress", gson.toJson(msg));
		}
	}
	
	public void onFinish(){
		Utility.DebugMsg("下载完毕。");
		if(msg.getContent_type().equals("image") && downloader.thumbnail != 0){
			// The transferred size is set to the full fileSize, not to the last count reported.
			msg.setThumbnail_transferred_size(downloader.fileSize);
			msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_success);
		}else{
			msg.setFile_transferred_size(downloader.fileSize);
			msg.setTransfer_status(MessageHelper.Transfer_status_success);
		}
		MessageHelper.UpdateMsg(msg, downloader.app.getApplicationContext());
		
		BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), 
				"com.taskmsg.chatFileFinish", gson.toJson(msg));
	}
	
	public void onError(String errMsg){
		// Any exception is caught here, so the error path never throws back into the receiver.
		try{
			Utility.DebugMsg("发生错误：" + errMsg);
			// The extra getContent null check applies only to this path, before the image test.
			if(msg.getContent() != null && msg.getContent_type().equals("image") && downloader.thumbnail != 0)
				msg.setThumbnail_transfer_status(MessageHelper.Transfer_status_fail);
			else
				msg.setTransfer_status(MessageHelper.Transfer_status_fail);
			MessageHelper.UpdateMsg(msg, downloader.app.getApplicationContext());
			BroadcastHelper.getInstance().sendNativeBroadcast(downloader.app.getApplicationContext(), 
					"com.taskmsg.chatFileFail", gson.toJson(msg));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
