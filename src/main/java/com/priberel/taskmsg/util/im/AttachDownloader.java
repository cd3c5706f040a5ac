/*
 * Downloads one attachment over a raw TCP connection into a local file on a background thread, and
 * reports each stage to a DownloadAttachListener built around this object. run prepares the target
 * file and then calls download. download sends one JSON request, reads a one-line JSON reply, then
 * streams the body into the file. readcount and downcount keep their values across attempts, so a
 * short transfer is retried from where it stopped and appends to the file instead of overwriting
 * it.
 */
package com.priberel.taskmsg.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.im.IMPackage;
import com.priberel.taskmsg.im.messages.DownloadAttachMsg;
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

public class AttachDownloader implements Runnable {
	public MeansApplication app;
	public int fileId;
	public String fileCode, fileName, appCode;
	public long fileSize;
	public int  appDataId;
	private DownloadAttachListener listener;
	
	private Thread threadMain;
	private Socket socket;
	/**
	 * Set by cancel from another thread; the receive loop checks it only after each read returns.
	 */
	private boolean isCancel = false;
	/**
	 * Bytes written so far across every attempt; a non-zero value makes the next request ask the
	 * server to start at that offset.
	 */
	private long readcount = 0;
	/**
	 * Number of requests sent; no retry follows once it reaches 4, so at most four attempts are
	 * made.
	 */
	private int downcount = 0;

	public AttachDownloader(MeansApplication app, int fileId, String fileCode, String fileName, String appCode, int appDataId) {
		this.app = app;
		this.fileId = fileId;
		this.fileCode = fileCode;
		this.fileName = fileName;
		this.appCode = appCode;
		this.appDataId = appDataId;
		
		listener = new DownloadAttachListener(this);
	}
	public void start() {
		threadMain = new Thread(this);
		threadMain.start();
	}
	/**
	 * Only stops the receive loop; the socket is still closed by the finally block in download as
	 * it unwinds.
	 */
	public void cancel() {
		isCancel = true;
		if (threadMain != null) {
			threadMain.interrupt();
			threadMain = null;
		}
	}

	public void run() {
		try {
			File file = new File(fileName);
			// Creates missing parent folders and an empty file before the first attempt; any
			// exception here or in download goes to onError with its message.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			download();
		} catch (Exception exp) {
			if (listener != null)
				listener.onError(exp.getMessage());
		}
	}

	public void download() throws Exception {
		boolean isError = false;

        socket = new Socket();
        // Connect gives up after 10000 ms and throws up to run.
        socket.connect(new InetSocketAddress(InetAddress.getByName(app.getTcpServerAddr()), app.getTcpServerPort()), 10000);
        try {
	        if (listener != null)
	        	listener.onConnected();
	
	        DownloadAttachMsg msg = new DownloadAttachMsg();
	        msg.setSessionId(app.getSessionId());
	        msg.setFileId(fileId);
	        msg.setFileCode(fileCode);
	        msg.setAppCode(appCode);
	        msg.setAppDataId(appDataId);
	        // On a retry, asks the server to resume at the byte offset already on disk, e.g. 2048
	        // after two full 1024-byte chunks.
	        if(readcount > 0) msg.setStart(readcount);
	
	        downcount++;
        
	        OutputStream os = socket.getOutputStream();
	        os.write(IMPackage.encode(1, new Gson().toJson(msg).getBytes()));
	        os.flush();
	        
	        BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	        String ret = br.readLine();
	        Utility.DebugMsg(ret);
	        ReceiveFileRetMsg msgRet = Utility.CreateGson().fromJson(ret, ReceiveFileRetMsg.class);
	        // Code 0 means the server will send the file; any other code is reported with the
	        // server's message and marks the attempt as an error, so no retry happens.
	        if (msgRet.getCode() == 0) {
	        	fileSize = msgRet.getFileSize();
	
                // onStart fires only on the first attempt; retries continue without it.
                if (listener != null && readcount == 0)
                	listener.onStart();

                InputStream is = socket.getInputStream();
	            // Appends when resuming so earlier bytes are kept; truncates on a fresh download.
	            FileOutputStream fon = new FileOutputStream(fileName, readcount > 0);
	            try {
		            byte[] bytes = new byte[1024];
		
		            // A single zero byte tells the server to begin sending the body.
		            os.write(0);
		            os.flush();
		
		            int readRet = 0;
		            
		            // Stops when the expected size is reached, the session is cleared, the stream
		            // ends or cancel was requested; read exceptions are only printed, and the
		            // outcome is decided below.
		            while (readcount < fileSize) {
		            	if (TextUtils.isEmpty(app.getSessionId()))
		            		break;
		                readRet = is.read(bytes, 0, bytes.length);
		                if (readRet == -1 || isCancel)
		                	break;
		
		                fon.write(bytes, 0,  readRet);
		                readcount += readRet;

                        if (listener != null)
                        	listener.onProgress(readcount);
		            }
	            } catch(Exception ex) {
	            	ex.printStackTrace();
	            } finally {
	            	fon.close();
	            }
	        }else{
	            if (listener != null)
	            	listener.onError(msgRet.getMessage());
	            
	            isError = true;
	        }
        } finally {
        	socket.close();
        }

    	// Runs after the socket is closed. An error or cancel ends quietly and an exact byte count
    	// finishes. A cleared session reports offline. Otherwise it sleeps one second and recurses
    	// for another attempt until downcount reaches 4. E.g. a 2500-byte file cut off at 2048
    	// bytes retries with start 2048.
    	if (isError || isCancel) {
    		Utility.DebugMsg("--------下载失败/取消---------");
    	} else if (readcount == fileSize) {
            if (listener != null)
            	listener.onFinish();
    	} else if (TextUtils.isEmpty(app.getSessionId())) {
            if (listener != null)
            	listener.onError("下载失败，用户已离线。");
    	} else if (downcount < 4) {
    		Thread.sleep(1000);
    		download();
    	} else {
            if (listener != null)
            	listener.onError("下载失败，请稍后再试。");
    	}
	}
}
