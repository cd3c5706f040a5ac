/*
 * Uploads a local file to the network disk over a raw TCP socket on a background thread, and
 * reports each stage to an UploadFileListener. start() runs upload() on a new thread. upload()
 * connects, sends a JSON UploadFileMsg framed by IMPackage.encode, and reads one reply line. Only
 * on the reply "ok" does it stream the file in 1 KB chunks, then read a second JSON line into nrm.
 * cancel() sets a flag that the send loop checks before each chunk. A cancel or an error reply
 * from the server ends the upload without onFinish, and exceptions reach onError through run().
 */
package com.priberel.taskmsg.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.im.IMPackage;
import com.priberel.taskmsg.im.messages.NetdiskResponseMsg;
import com.priberel.taskmsg.im.messages.ResponseMsg;
import com.priberel.taskmsg.im.messages.UploadFileMsg;
import com.priberel.taskmsg.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;

/**
 * 网络磁盘文件上传
 * 
 */
public class DiskFileUploader implements Runnable {

	/**
	 * Supplies the server address and port, and the session id that is sent in the header and
	 * polled during the send loop.
	 */
	public MeansApplication app;

	public String fileName;
	public String fileCode;
	public long fileSize;
	public int id;
	/**
	 * The value 1 selects the public upload service; any other value selects the personal one.
	 */
	public int look;

	/**
	 * Set only when the final server reply has code 0, so it stays null after an error reply or
	 * before the upload completes.
	 */
	public NetdiskResponseMsg nrm;

	private Thread threadMain;
	private UploadFileListener listener;
	private Socket socket;
	/**
	 * Set by cancel() from another thread and checked before each chunk; once it is true, upload()
	 * returns without calling onFinish.
	 */
	private boolean isCancel = false;

	public DiskFileUploader(MeansApplication app,int look, String fileName, String fileCode, int id) {
		this.app = app;
		this.fileName = fileName;
		this.fileCode = fileCode;
		this.id = id;
		this.look = look;

		listener = new UploadFileListener(this);
	}
	
	/**
	 * 开始上传
	 */
	public void start() {
		// upload() blocks on connect, on reads and on sleeps, so it runs off the caller's thread.
		threadMain = new Thread(this);
		threadMain.start();
	}

	/**
	 * 取消
	 */
	public void cancel(){
		isCancel = true;
		if(threadMain != null){
			// The interrupt ends a pending Thread.sleep in the send loop with
			// InterruptedException, which run() passes to onError; between chunks the flag set
			// above stops the loop.
			threadMain.interrupt();
			threadMain = null;
		}
	}
	
	@Override
	public void run() {
		// 上传文件到服务器
		try {
			upload();
		} catch (Exception exp) {
			System.out.println("上传文件时发生意外错误：" + exp.getMessage());

			if (listener != null)
				listener.onError(exp.getMessage());
		}
	}

	public void upload() throws Exception {
		// 连接服务器
		boolean isError = false;
		socket = new Socket();
		SocketAddress remoteAddr = new InetSocketAddress(
				InetAddress.getByName(app.getTcpServerAddr()),
				app.getTcpServerPort());
		// Waits at most 10 * 1000 ms = 10 seconds; on failure the exception goes up to run().
		socket.connect(remoteAddr, 10 * 1000);
		try {
			if (listener != null)
				listener.onConnected();

			// 调用服务器端接口，look 为 1 时上传到公共目录
			String serviceName = "personal/uploadFile";
			if (look == 1)
				serviceName = "public/uploadFile";

			UploadFileMsg msg = new UploadFileMsg(serviceName);
			msg.setSessionId(app.getSessionId());
			msg.setFolderId(id);

			File file = new File(fileName);
			msg.setFileName(file.getName());
			// The length is read here and serves both as the size sent in the header and as the
			// stop point of the send loop; a missing file has length 0, so the loop then sends
			// nothing.
			fileSize = file.length();
			msg.setFileSize(fileSize);
			msg.setFileCode(fileCode);

			OutputStream os = socket.getOutputStream();
			String sendTxt = new Gson().toJson(msg);
			int type = 1;
			// The header is flushed so that it leaves before the thread blocks on the reply line.
			byte[] sendBytes = IMPackage.encode(type, sendTxt.getBytes());
			os.write(sendBytes);
			os.flush();

			// 读取服务器返回消息
			BufferedReader br = new BufferedReader(new InputStreamReader(
					socket.getInputStream()));
			String ret = br.readLine();
			Utility.DebugMsg(ret);

			ResponseMsg mRet = null;
			// The reply is either plain "ok" or a line holding JSON, which may have other text in
			// front of it; that text is cut off so Gson can parse, e.g. "x{...}" becomes "{...}".
			if (ret.contains("{")) {
				// 过滤掉非json的内容
				if (ret.indexOf("{") != 0)
					ret = ret.substring(ret.indexOf("{"), ret.length());

				mRet = Utility.CreateGson().fromJson(ret, ResponseMsg.class);
			}

			// Only an exact "ok" starts sending data; any other reply reports mRet's message, or
			// the raw line when it held no JSON.
			if (ret.equals("ok")) {
				if (listener != null)
					listener.onStart();

				// 请求上传文件
				FileInputStream fin = new FileInputStream(fileName);
				long readcount = 0;
				try {
					byte[] bytes = new byte[1024];

					Date lastReadDate = new Date();
					// 读取本地文件发送到服务器
					while (true) {

						// The loop stops once fileSize bytes are sent, when the session id becomes
						// empty, or when the upload is cancelled.
						if (readcount >= fileSize
								|| TextUtils.isEmpty(app.getSessionId())
								|| isCancel)
							break;

						int readRet = fin.read(bytes, 0, bytes.length);
						// A -1 before fileSize bytes are sent means the file shrank after its
						// length was read; the loop polls every 50 ms and gives up after 30 s
						// without data. For example, with a 2048-byte file cut to 1500 bytes, it
						// sends 1500 and then fails 30000 ms after the last chunk.
						if (readRet == -1) {
							if (readcount == fileSize) {
								Thread.sleep(50);
							} else {
								System.out.println("已上传文件大小与文件实际大小不一致。");

								// 如果长时间没有读取数据，则视为上传失败
								Date nowDate = new Date();
								if (nowDate.getTime() - lastReadDate.getTime() > 30000) {
									if (listener != null)
										listener.onError("上传失败，读取数据超时。");
									break;
								} else {
									Thread.sleep(50);
								}
							}
						} else {
							// Each successful read restarts the 30-second timeout clock.
							lastReadDate = new Date();

							// 写入一部分数据
							os.write(bytes, 0, readRet);

							readcount += readRet;

							if (listener != null) {
								// Reports the total bytes sent so far, not a percentage.
								listener.onProgress(readcount);
							}
						}
					}
				} finally {
					fin.close();
				}

				// 接收服务器返回内容
				BufferedReader brResult = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
				String result = brResult.readLine();
				Utility.DebugMsg(result);
				if (result.indexOf("{") != 0)
					result = result.substring(result.indexOf("{"),
							result.length());

				// The second line arrives after the data and has any text before "{" removed in
				// the same way; code 0 means success.
				NetdiskResponseMsg msgRet = Utility.CreateGson().fromJson(
						result, NetdiskResponseMsg.class);
				if (msgRet.getCode() != 0) {
					Utility.DebugMsg(msgRet.getMessage());

					if (listener != null)
						listener.onError(msgRet.getMessage());

					// Marking the error keeps onFinish from running after the socket is closed.
					isError = true;
				} else {
					nrm = msgRet;
				}
			} else {
				String err = ret;
				if (mRet != null)
					err = mRet.getMessage();

				Utility.DebugMsg(err);

				if (listener != null)
					listener.onError(err);

				isError = true;
			}

		} finally {
			// Closes the socket on every path after connect succeeds, including exceptions.
			socket.close();
		}

		// onFinish runs only when no error reply came and the upload was not cancelled.
		if (isError || isCancel) {
			Utility.DebugMsg("--------上传失败/取消---------");
			return;
		}

		if (listener != null)
			listener.onFinish();

	}

}
