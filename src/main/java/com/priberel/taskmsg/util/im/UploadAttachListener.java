/*
 * Tracks an AttachUploader upload against the Attachment row found by the uploader's fileCode
 * through LoadAttachmentById, and announces each stage with com.taskmsg.attachmentUpload* local
 * broadcasts keyed by that fileCode. When no row exists, the database updates are skipped but the
 * broadcasts still go out. The finish broadcast carries the uploader's appCode along with the
 * fileCode.
 */
package com.priberel.taskmsg.util.im;

import com.google.gson.Gson;
import com.priberel.taskmsg.db.Attachment;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

public class UploadAttachListener {

	private AttachUploader uploader;
	
	/**
	 * Holds the last percentage sent, which limits progress broadcasts to steps of at least 5
	 * points.
	 */
	private double progress;
	
	private Gson gson;
	private Attachment attachment;
	
	public UploadAttachListener(AttachUploader uploader){
		this.uploader = uploader;
		
		gson = Utility.CreateGson();
		attachment = ServerHelper.LoadAttachmentById(uploader.fileCode, uploader.app.getApplicationContext());
	}
	
	public void onConnected(){
		System.out.println("连接服务器成功！");
	}

	public void onStart(){
		Utility.DebugMsg("开始上传，文件大小："+uploader.fileSize);
		progress = 0.0;
		if(attachment != null){
			// Integer.parseInt on the string form throws NumberFormatException for sizes beyond
			// the int range.
			attachment.setFile_size(Integer.parseInt(""+uploader.fileSize));
			attachment.setTransfer_status(MessageHelper.Transfer_status_working);
			ServerHelper.UpdateAttachment(attachment, uploader.app.getApplicationContext());
		}
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), 
				"com.taskmsg.attachmentUploadStart", uploader.fileCode);
	}

	public void onProgress(long uploadSize){
		Utility.DebugMsg("已上传："+uploadSize);
		if(attachment != null)
			attachment.setFile_transferred_size(Integer.valueOf(""+uploadSize));
		// Integer division example: 3000 of 10000 bytes gives 30, so the broadcast payload is
		// "code,30.0".
		if((uploadSize * 100 / uploader.fileSize) - progress >= 5){
			progress = (uploadSize * 100 / uploader.fileSize);
			BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), 
					"com.taskmsg.attachmentUploadProgress", uploader.fileCode+","+progress);
		}
	}
	
	public void onFinish(){
		Utility.DebugMsg("上传完毕。");
		if(attachment != null){
			// The full fileSize is recorded as transferred, whatever count was last reported.
			attachment.setFile_transferred_size(Integer.parseInt(""+uploader.fileSize));
			attachment.setTransfer_status(MessageHelper.Transfer_status_success);
			ServerHelper.UpdateAttachment(attachment, uploader.app.getApplicationContext());
		}
		try {
			// Waits 500 ms on the calling thread after the save and before the finish broadcast.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			Utility.DebugError(e);
		}
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), 
				"com.taskmsg.attachmentUploadFinish", new String[]{"appCode","args"}, new String[]{uploader.appCode, uploader.fileCode});
	}
	
	public void onError(String errMsg){
		// Both the database update and the broadcast sit inside the catch, so this method never
		// throws to the uploader.
		try{
		System.out.println("发生错误：" + errMsg);
		if(attachment != null) {
			attachment.setTransfer_status(MessageHelper.Transfer_status_fail);
			ServerHelper.UpdateAttachment(attachment, uploader.app.getApplicationContext());
		}
		BroadcastHelper.getInstance().sendNativeBroadcast(uploader.app.getApplicationContext(), 
				"com.taskmsg.attachmentUploadFail", new String[]{"args","message"}, new String[]{uploader.fileCode, errMsg});
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
