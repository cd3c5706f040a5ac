/*
 * Downloads a file from the IM server over TCP into fileName on a background thread, and resumes
 * where it stopped when a connection ends early. run() recreates the file empty, with its parent
 * directories. download() then sends a JSON ReceiveFileMsg, reads one JSON reply line with the
 * total size, writes a single zero byte, and appends the streamed bytes to the file. readcount and
 * downcount keep their values across attempts, so a retry asks the server to start at readcount. A
 * short transfer is retried at 1-second intervals until 5 requests have been made, and the results
 * go to a ReceiveFileListener.
 */
package com.priberel.taskmsg.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.im.IMPackage;
import com.priberel.taskmsg.im.messages.ReceiveFileMsg;
import com.priberel.taskmsg.im.messages.ReceiveFileRetMsg;
import com.priberel.taskmsg.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 下载附件
 * 
 */
public class IMFileReceiver implements Runnable {

	public MeansApplication app;

	public int fileId;
	public String fileName;
	public int thumbnail;
	/**
	 * Taken from each successful server reply and used as the loop's stop point and the completion
	 * check.
	 */
	public long fileSize;

	private Thread threadMain;
	private ReceiveFileListener listener;
	/**
	 * Bytes written so far across all attempts; it serves both as the resume offset and as the
	 * progress value.
	 */
	private long readcount = 0;
	/**
	 * Number of requests made; it limits retries to 5.
	 */
	private int downcount = 0;
	private Socket socket;

	public IMFileReceiver(MeansApplication app, int fileId, String fileName,int thumbnail) {
		this.app = app;
		this.fileId = fileId;
		this.fileName = fileName;
		this.thumbnail = thumbnail;

		listener = new ReceiveFileListener(this);
	}

	/**
	 * 开始下载
	 */
	public void start() {
		// 新开一个线程
		threadMain = new Thread(this);
		// The thread name makes it easy to find in thread dumps and logs.
		threadMain.setName("IMFileReceiver");
		threadMain.start();
	}

	@Override
	public void run() {
		try {
			// The download appends to the file, so any old content is removed first; without this,
			// stale bytes would come before the new ones.
			File lf = new File(fileName);
			if (lf.exists())
				lf.delete();

			lf.getParentFile().mkdirs();
			lf.createNewFile();

			// 下载文件到本地
			download();
		} catch (Exception exp) {
			System.out.println("下载文件时发生意外错误：" + exp.getMessage());

			if (listener != null)
				listener.onError(exp.getMessage());
		}
	}

	public void download() throws Exception {
		// 连接服务器
		boolean isError = false;

		System.out.println("第 " + (downcount + 1) + " 次下载，文件读取开始位置：" + readcount);

		socket = new Socket();

		SocketAddress remoteAddr = new InetSocketAddress(
				InetAddress.getByName(app.getTcpServerAddr()), app.getTcpServerPort());
		socket.connect(remoteAddr, 10 * 1000);
		try {
			if (listener != null)
				listener.onConnected();

			// 调用服务器端接口，请求下载文件
			ReceiveFileMsg msg = new ReceiveFileMsg();
			msg.setSessionId(app.getSessionId());
			msg.setId(fileId);
			// Only retries send a start offset; the first request leaves it unset.
			if (readcount > 0) {
				// 设置文件开始读取的位置
				msg.setStart(readcount);
			}

			msg.setThumbnail(thumbnail);

			// Counts this attempt before the request is sent, so the retry check below sees it.
			downcount++;

			OutputStream os = socket.getOutputStream();
			String sendTxt = new Gson().toJson(msg);
			int type = 1;
			byte[] sendBytes = IMPackage.encode(type, sendTxt.getBytes());
			os.write(sendBytes);
			os.flush();

			// 读取服务器返回消息
			BufferedReader br = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			String ret = br.readLine();
			Utility.DebugMsg("下载文件：" + ret);

			// The reply line is parsed as it stands, with no stripping of text before the JSON.
			ReceiveFileRetMsg msgRet = Utility.CreateGson().fromJson(ret,
					ReceiveFileRetMsg.class);
			if (msgRet.getCode() == 0) {
				fileSize = msgRet.getFileSize();

				// Fires only while no bytes have been received, so resuming after partial data
				// does not restart listener progress.
				if (listener != null && readcount == 0)
					listener.onStart();

				// 请求下载文件
				InputStream is = socket.getInputStream();

				// 创建文件流
				FileOutputStream fon = new FileOutputStream(fileName, true);

				try {
					byte[] bytes = new byte[1024];

					// 通知服务器可以下载文件
					os.write(0);
					os.flush();

					// 读取文件保存到本地文件
					while (readcount < fileSize
							&& !TextUtils.isEmpty(app.getSessionId())) {
						int readRet = is.read(bytes, 0, bytes.length);
						// A -1 means the stream ended early; the retry logic below picks up from
						// readcount.
						if (readRet == -1) {
							// 异常中断
							break;
						} else {
							// 写入一部分数据
							fon.write(bytes, 0, readRet);

							readcount += readRet;

							if (listener != null)
								listener.onProgress(readcount);
						}
					}
				} finally {
					fon.close();
				}
			} else {
				System.out.println(msgRet.getMessage());

				if (listener != null)
					listener.onError(msgRet.getMessage());

				isError = true;
			}
		} finally {
			socket.close();
		}

		// Runs after the socket is closed: a full count calls onFinish, an empty session calls
		// onError, and otherwise the download is retried. For example, if the stream drops at 3000
		// of 10000 bytes on attempt 1, it waits 1 s and requests start=3000; if the count is still
		// short after the 5th request, it reports an error.
		if (!isError) {
			if (readcount == fileSize) {
				// 下载成功
				if (listener != null)
					listener.onFinish();
			} else {
				if (TextUtils.isEmpty(app.getSessionId())) {
					// 已经离线，不再尝试下载
					if (listener != null)
						listener.onError("下载失败，用户已离线。");
				} else { // 尝试5次，如果还失败则返回错误
					if (downcount < 5) {
						Thread.sleep(1000);
						// The recursive call reuses readcount and downcount, so at most five
						// download() frames are ever stacked.
						download();
					} else {
						if (listener != null)
							listener.onError("下载失败，请稍后再试。");
					}
				}
			}
		}

	}
}
