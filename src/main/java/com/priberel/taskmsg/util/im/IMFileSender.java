/*
 * Uploads one local file to the chat server over a TCP socket on its own thread and reports each
 * stage to a SendFileListener created in the constructor. upload sends a JSON SendFileMsg framed
 * by IMPackage.encode, waits for an "ok" line, streams the raw file bytes, then reads a JSON
 * ResponseMsg line. It stores fileSize before onStart, and serverId and receiversCount before
 * onFinish, because the listener reads these public fields back. Exceptions thrown from upload
 * reach the listener through onError in run.
 */
package com.priberel.taskmsg.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.im.IMPackage;
import com.priberel.taskmsg.im.messages.ResponseMsg;
import com.priberel.taskmsg.im.messages.SendFileMsg;
import com.priberel.taskmsg.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

public class IMFileSender implements Runnable {

	public MeansApplication app;
	public String fileName;
	public String fileType;
	public int receiverId;
	public String msgId;
	public int seconds = 0;
	public String groupType;
	public int groupId;
	
	public long fileSize;
	public int receiversCount;
	public int serverId;
	private SendFileListener listener;
	
	private Socket socket;
	private Thread threadMain;

	public IMFileSender(MeansApplication app, int receiverId, String fileName, 
			String fileType, String msgId, int seconds, String groupType, int groupId) {
		this.app = app;
		this.fileName = fileName;
		this.fileType = fileType;
		this.receiverId = receiverId;
		this.msgId = msgId;
		this.seconds = seconds;
		this.groupType = groupType;
		this.groupId = groupId;
		
		// The listener reads msgId and app from this object in its own constructor, so both must
		// already be assigned at this point.
		listener = new SendFileListener(this);	
	}

	public void start() {
		// Each call starts a new thread; the fields are shared with the listener without any
		// locking.
		threadMain = new Thread(this);
		threadMain.setName("IMFileSender");
		threadMain.start();
	}

	@Override
	public void run() {
		try {
			upload();
		} catch (Exception exp) {
			System.out.println("上传文件时发生意外错误：" + exp.getMessage());
			if (listener != null)
				listener.onError(exp.getMessage());
		}
	}

	public void upload() throws Exception {
		boolean isOk = false;
		// An empty session id is treated as offline, and the check runs before any socket is
		// opened.
		if(TextUtils.isEmpty(app.getSessionId()))
		    throw new Exception("客户端处于离线状态，请稍后再试");
		socket = new Socket();
		// The connect timeout is 10000 ms; no read timeout is set, so the later readLine calls can
		// block indefinitely.
		socket.connect(new InetSocketAddress(
						InetAddress.getByName(app.getTcpServerAddr()),
						app.getTcpServerPort()), 10000);
		
		try {
			if (listener != null)
				listener.onConnected();
	
			SendFileMsg msg = new SendFileMsg();
			msg.setReceiverId(receiverId);
			msg.setSessionId(app.getSessionId());
			File file = new File(fileName);
			msg.setFileName(file.getName());
			// File.length returns 0 for a missing file, so a size of 0 can be announced, and the
			// send loop then writes nothing.
			fileSize = file.length();
			msg.setFileSize(fileSize);
			msg.setFileType(fileType);
			msg.setSeconds(seconds);
			if(groupType != null)
				msg.setGroupType(groupType);
			// A groupId of 0 is treated as "no group" and is left out of the request.
			if(groupId != 0)
				msg.setGroupId(groupId);
			msg.setFileCode(msgId);
	
			Utility.DebugMsg("文件上传消息" + Utility.CreateGson().toJson(msg));
			OutputStream os = socket.getOutputStream();
			// Only this header is framed, with type byte 1; the file bytes that follow are
			// unframed, so the server has to rely on the announced size.
			os.write(IMPackage.encode((byte) 1, new Gson().toJson(msg).getBytes()));
			os.flush();
	
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			// readLine returns null if the server closes the connection, and ret.equals then
			// throws, which ends up in run's catch.
			String ret = br.readLine();
			Utility.DebugMsg(ret);
			if (ret.equals("ok")) {
				if (listener != null)
					listener.onStart();
	
				FileInputStream fin = new FileInputStream(fileName);
				long readcount = 0;
				try {
					byte[] bytes = new byte[1024];
					int read = 0;
					Date lastReadDate = new Date();
					// The loop stops once fileSize bytes are sent or the session id is cleared
					// mid-transfer; in both cases it still goes on to read the server reply.
					while (readcount < fileSize && !TextUtils.isEmpty(app.getSessionId())) {
						read = fin.read(bytes, 0, bytes.length);
						// End of stream before fileSize bytes are read is polled every 50 ms for
						// more data. Example: with 5000 bytes announced and 4096 readable, it
						// keeps polling until 30000 ms pass with no new bytes, then reports an
						// error and breaks.
						if (read == -1) {
							if (readcount != fileSize) {
								System.out.println("已上传文件大小与文件实际大小不一致。");
								if (new Date().getTime()
										- lastReadDate.getTime() > 30000L) {
									if (listener != null)
										listener.onError("上传失败，读取数据超时。");
									break;
								}
							}
							Thread.sleep(50);
							continue;
						}
						lastReadDate = new Date();
						os.write(bytes, 0, read);
						readcount += read;
						if (listener != null)
							listener.onProgress(readcount);
					}
	
					// 获取服务器回应
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String result = reader.readLine();
					Utility.DebugMsg(result);
					ResponseMsg msgRet = Utility.CreateGson().fromJson(result, ResponseMsg.class);
					// A code of 0 means success; any other code hands the server's message to
					// onError.
					if (msgRet.getCode() == 0) {
						isOk = true;
						serverId = msgRet.getMsgId();
						receiversCount = msgRet.getReceiversCount();
					} else {
						Utility.DebugMsg(msgRet.getMessage());
						if(listener != null)
							listener.onError(msgRet.getMessage());
					}
				} finally {
					fin.close();
				}
			} else {
				if(listener != null)
					listener.onError(ret);
			}
		} finally {
			// The socket is closed on every path after the connect, and onFinish runs only after
			// the close and only when the reply code was 0.
			socket.close();
		}
		if (listener != null && isOk) {
			listener.onFinish();
		}
	}
}
