/*
 * Downloads a network-disk file over a raw TCP connection into a local path on a background
 * thread, and reports to a DownloadFileListener built around this object. download picks the
 * personal or public service by look, sends one JSON request and reads a one-line JSON reply. It
 * then streams the body into the file. readcount and downcount keep their values across attempts,
 * so an incomplete transfer can be retried up to four requests in all, each retry resuming at the
 * bytes already written.
 */
package com.priberel.taskmsg.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.im.IMPackage;
import com.priberel.taskmsg.im.messages.DownloadFileMsg;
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

public class DiskFileDownloader implements Runnable {
	public MeansApplication app;
	public int look, fileId, createUid;
	public String fileName;
	public long fileSize;
	private DownloadFileListener listener;
	
	private Thread threadMain;
	private Socket socket;
	/**
	 * Total bytes on disk across attempts; a non-zero value makes the request carry a start offset
	 * and opens the file in append mode.
	 */
	private long readcount = 0;
	/**
	 * Requests sent so far; no retry follows once it reaches 4.
	 */
	private int downcount = 0;

	public DiskFileDownloader(MeansApplication app, int look, int fileId, String fileName, int createUid) {
		this.app = app;
		this.look = look;
		this.fileId = fileId;
		this.fileName = fileName;
		this.createUid = createUid;
		
		listener = new DownloadFileListener(this);
	}
	public void start(){
		threadMain = new Thread(this);
		threadMain.start();
	}

	public void run() {
		try {
			File file = new File(fileName);
			// Creates missing folders and an empty file before the first attempt; failures here or
			// in download are printed and passed to onError.
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			download();
		} catch (Exception exp) {
			System.out.println("下载文件时发生意外错误：" + exp.getMessage());
			if (listener != null)
				listener.onError(exp.getMessage());
		}
	}

	public void download() throws Exception {
		boolean isError = false;
		
        socket = new Socket();
        socket.connect(new InetSocketAddress(InetAddress.getByName(app.getTcpServerAddr()), app.getTcpServerPort()), 10000);
        try {
	        if (listener != null)
	        	listener.onConnected();

	        String serviceName = "personal/downloadFile";
	        // A look of 1 selects the public service; any other value uses the personal one.
	        if (look == 1)
	        	serviceName = "public/downloadFile";
	        
			DownloadFileMsg msg = new DownloadFileMsg(serviceName);
	        msg.setSessionId(app.getSessionId());
	        msg.setFileId(fileId);
			// Zero means no creator id, so the field is left unset in the request.
			if (createUid != 0)
				msg.setCreateUid(createUid);

	        if(readcount > 0) msg.setStart(readcount);
	
	        downcount++;
        
	        OutputStream os = socket.getOutputStream();
	        os.write(IMPackage.encode(1, new Gson().toJson(msg).getBytes()));
	        os.flush();
	        
	        BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	        String ret = br.readLine();
	        // strip anything preceding the JSON body
	        if (ret.indexOf("{") != 0)
                ret = ret.substring(ret.indexOf("{"), ret.length());
            Utility.DebugMsg(ret);
	        ReceiveFileRetMsg msgRet = Utility.CreateGson().fromJson(ret, ReceiveFileRetMsg.class);
	        if (msgRet.getCode() == 0) {
	        	fileSize = msgRet.getFileSize();
	
                // onStart fires only on the first attempt; retries resume silently.
                if (listener != null && readcount == 0)
                	listener.onStart();
                
                InputStream is = socket.getInputStream();
	            FileOutputStream fon = new FileOutputStream(fileName, readcount > 0);
	            try {
		            byte[] bytes = new byte[1024];
		
		            // One zero byte tells the server to start sending the body.
		            os.write(0);
		            os.flush();
		
		            int readRet = 0;
		            
		            // Ends at fileSize, on a cleared session or at end of stream; read exceptions
		            // are printed, and the checks below decide the outcome.
		            while (readcount < fileSize) {
		            	if (TextUtils.isEmpty(app.getSessionId()))
		            		break;
		                readRet = is.read(bytes, 0, bytes.length);
		                if (readRet == -1)
		                	break;
		
		                fon.write(bytes,0,readRet);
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

    	// A server refusal ends without retry. Otherwise an exact byte count finishes, a cleared
    	// session reports offline, and a short transfer sleeps one second and recurses. E.g. with
    	// downcount 3 a fourth attempt runs, and if it also falls short, downcount 4 leads to the
    	// final failure message.
    	if (!isError) {
    		if (readcount == fileSize) {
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
}
