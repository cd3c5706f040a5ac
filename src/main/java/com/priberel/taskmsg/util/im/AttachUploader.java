/*
 * Uploads a local file as an attachment over a raw TCP connection on a background thread, and
 * reports stages to an UploadAttachListener built around this object. upload sends a JSON request
 * that describes the file, then waits for a plain "ok" line. It streams the file in 1024-byte
 * chunks and reads a one-line JSON result whose code decides between onError and onFinish. Any
 * exception thrown along the way reaches run, which prints it and passes its message to onError.
 */
package com.priberel.taskmsg.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.im.IMPackage;
import com.priberel.taskmsg.im.messages.ResponseMsg;
import com.priberel.taskmsg.im.messages.UploadAttachMsg;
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

public class AttachUploader implements Runnable {
	public MeansApplication app;
	public String fileName, appCode, fileCode;
	public long fileSize;
	public int appDataId;
	public boolean onlyOne;
	private UploadAttachListener listener;

	private Thread threadMain;
	private Socket socket;

	public AttachUploader(MeansApplication app, String appCode, String fileName, String fileCode, int appDataId, boolean onlyOne) {
		this.app = app;
		this.fileName = fileName;
		this.appCode = appCode;
		this.appDataId = appDataId;
		this.fileCode = fileCode;
		this.onlyOne = onlyOne;
		
		listener = new UploadAttachListener(this);
	}
	public void start() {
		threadMain = new Thread(this);
		threadMain.start();
	}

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
        socket = new Socket();
        // Connect gives up after 10000 ms; a failure propagates to run.
        socket.connect(new InetSocketAddress(InetAddress.getByName(app.getTcpServerAddr()), app.getTcpServerPort()), 10000);
        try {
	        if (listener != null)
	        	listener.onConnected();
	
	        UploadAttachMsg msg = new UploadAttachMsg();
	        msg.setAppCode(appCode);
	        msg.setSessionId(app.getSessionId());
	        File file = new File(fileName);
	        // Only the file's name is sent, not its path; the size is read from disk here and also
	        // bounds the send loop below.
	        msg.setFileName(file.getName());
	        msg.setFileCode(fileCode);
	        fileSize = file.length();
	        msg.setFileSize(fileSize);
	        msg.setAppDataId(appDataId);
	        msg.setOnlyOne(onlyOne);
	        OutputStream os = socket.getOutputStream();
	        os.write(IMPackage.encode(1, new Gson().toJson(msg).getBytes()));
	        os.flush();
	
	        BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	        String ret = br.readLine();
	        Utility.DebugMsg(ret);
	        // Any reply other than exactly "ok" is treated as a refusal, and the raw line itself
	        // becomes the error message.
	        if (ret.equals("ok")) {
                if (listener != null)
                	listener.onStart();

                FileInputStream fin = new FileInputStream(fileName);
	            long readcount = 0;
	            try {
		            byte[] bytes = new byte[1024];
		
		            int readRet = 0;
		            // Time of the last read that returned data, used to give up when the file
		            // stops yielding bytes.
		            Date lastReadDate = new Date();
		            
		            // Stops when all bytes are sent, when the session is cleared, or on the read
		            // timeout.
		            while (readcount < fileSize) {
		                if (TextUtils.isEmpty(app.getSessionId()))
		                	break;
		                readRet = fin.read(bytes, 0, bytes.length);
		                // End of file before fileSize bytes means the file may still be growing,
		                // so the loop waits 50 ms and reads again. It gives up after 30 s without
		                // new data. E.g. an announced size of 3000 with only 2048 bytes on disk
		                // keeps polling until the timeout.
		                if (readRet == -1) {
		                	if(readcount != fileSize){
			                	System.out.println("已上传文件大小与文件实际大小不一致。");
			                	if (new Date().getTime() - lastReadDate.getTime() > 30000) {
				                    if (listener != null)
				                    	listener.onError("上传失败，读取数据超时。");
				                    
				                    break;
			                	}
		                	}
		                	Thread.sleep(50);
		                	continue;
		                }
		                lastReadDate = new Date();
		                os.write(bytes, 0, readRet);
		                readcount += readRet;
		
		                if (listener != null)
		                	listener.onProgress(readcount);
		            }

	                // The server answers with one JSON line after receiving the body; a non-zero
	                // code reports its message and returns early, which skips onFinish.
	                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	                String result = reader.readLine();
	                Utility.DebugMsg(result);
	                ResponseMsg msgRet = Utility.CreateGson().fromJson(result, ResponseMsg.class);
	                if (msgRet.getCode() != 0) {
	                    Utility.DebugMsg(msgRet.getMessage());
	                    if (listener != null)
	                    	listener.onError(msgRet.getMessage());
	                    return;
	                }
	            } finally {
	            	fin.close();
	            }
	        }else {
	        	if (listener != null)
	        		listener.onError(ret);
	        	return;
	        }
        } finally {
        	socket.close();
        }
        
        // Reached only after a zero result code; the file and socket are already closed by the
        // finally blocks.
        if (listener != null)
        	listener.onFinish();
	}
}
