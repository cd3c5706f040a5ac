/*
 * Progress callbacks for a DiskFileDownloader, always keyed by the server fileId. The constructor
 * loads the local Attachment record by that id, and each stage updates it when it exists. onStart,
 * onProgress, onFinish and onError set size and status, track bytes, and send native broadcasts.
 * The start broadcast uses the plain start action with the id as payload; progress, finish and
 * failure use the ById actions. The failure broadcast also carries the error message.
 */
package com.priberel.taskmsg.util.im;

import com.priberel.taskmsg.db.Attachment;
import com.priberel.taskmsg.util.BroadcastHelper;
import com.priberel.taskmsg.util.MessageHelper;
import com.priberel.taskmsg.util.ServerHelper;
import com.priberel.taskmsg.util.Utility;

import java.io.File;

/**
 * 网络磁盘文件下载进度回调
 * 
 */
public class DownloadFileListener {

	private DiskFileDownloader downloader;
	private double progress;
	/**
	 * Null when no record has this server id; each callback checks for null first.
	 */
	private Attachment attachment;

	public DownloadFileListener(DiskFileDownloader downloader) {
		this.downloader = downloader;
		attachment = ServerHelper.LoadAttachmentByServerId(downloader.fileId,downloader.app.getApplicationContext());
	}

	public void onConnected() {
		Utility.DebugMsg("连接服务器成功！");
	}

	public void onStart() {
		System.out.println("开始下载，文件大小：" + downloader.fileSize);

		// Resetting to 0 makes a restarted download broadcast progress from the beginning.
		progress = 0;
		if(attachment!= null){
			attachment.setFile_size(Integer.parseInt("" + downloader.fileSize));
			attachment.setTransfer_status(MessageHelper.Transfer_status_working);
			
			ServerHelper.UpdateAttachment(attachment, downloader.app.getApplicationContext());
		}
		
		try {
			// Uses the same start action as attachment downloads, but with the numeric id as the
			// payload.
			BroadcastHelper.getInstance().sendNativeBroadcast(
					downloader.app.getApplicationContext(),
					"com.taskmsg.attachmentDownloadStart", "" + downloader.fileId);
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	public void onProgress(long downloadSize) {
		System.out.println("已下载：" + downloadSize);
		if(attachment != null){
			// The transferred size is only kept in memory; it is saved by the next
			// UpdateAttachment in onFinish or onError.
			attachment.setFile_transferred_size(Integer.valueOf(""+downloadSize));
		}
		
		// Whole-percent steps of at least 5; with fileSize 2048 and 1024 bytes received, the value
		// is 50, so after 45 the gap of 5 sends "id,50.0".
		if (downloadSize * 100l / downloader.fileSize - progress >= 5) {
			progress = downloadSize * 100l / downloader.fileSize;

			try {
				BroadcastHelper.getInstance().sendNativeBroadcast(
						downloader.app.getApplicationContext(),
						"com.taskmsg.attachmentDownloadProgressById",
						downloader.fileId + "," + progress);
			} catch (Exception ex) {
				Utility.DebugError(ex);
			}
		}
	}

	public void onFinish() {
		System.out.println("下载完毕。");
		if(attachment!= null){
			attachment.setFile_transferred_size(Integer.parseInt(""+downloader.fileSize));
			attachment.setTransfer_status(MessageHelper.Transfer_status_success);
			
			ServerHelper.UpdateAttachment(attachment, downloader.app.getApplicationContext());
		}

		try {
			BroadcastHelper.getInstance().sendNativeBroadcast(
					downloader.app.getApplicationContext(),
					"com.taskmsg.attachmentDownloadFinishById",
					new String[] { "args", "filePath" },
					new String[] { downloader.fileId + "", downloader.fileName });
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}

	public void onError(String errMsg) {
		System.out.println("发生错误：" + errMsg);

		try {
			// Deletes the partial download so that no truncated file stays at fileName.
			File lf = new File(downloader.fileName);
			if (lf.exists())
				lf.delete();
			
			if(attachment!= null){
				attachment.setTransfer_status(MessageHelper.Transfer_status_fail);
				ServerHelper.UpdateAttachment(attachment, downloader.app.getApplicationContext());
			}
			
			// Sends the id and the error text under the keys "args" and "message".
			BroadcastHelper.getInstance().sendNativeBroadcast(
					downloader.app.getApplicationContext(),
					"com.taskmsg.attachmentDownloadFailById",
					new String[] { "args", "message" },
					new String[] { downloader.fileId + "", errMsg });
		} catch (Exception ex) {
			Utility.DebugError(ex);
		}
	}
	
}
