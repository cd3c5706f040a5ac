/*
 * Replaces the contents of an existing network-disk file, identified by id, with a local file over
 * a raw TCP connection on a background thread. It reports to an UpdateFileListener built around
 * this object. upload picks the personal or public service by look, sends a JSON request with the
 * new name and size, and waits for "ok". It then streams the file and reads a JSON result. A
 * successful result is kept in nrm before onFinish is called, and isError stops onFinish after an
 * error reported by either reply.
 */
package com.priberel.taskmsg.util.im;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.priberel.taskmsg.MeansApplication;
import com.priberel.taskmsg.im.IMPackage;
import com.priberel.taskmsg.im.messages.NetdiskResponseMsg;
import com.priberel.taskmsg.im.messages.ResponseMsg;
import com.priberel.taskmsg.im.messages.UpdateFileMsg;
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

public class DiskFileUpdateLoader implements Runnable {
    public MeansApplication app;
    public String fileName, fileCode;
    public int look, id;
    public long fileSize;
    /**
     * Set only from a zero-code server result; otherwise it keeps its previous value, null on a
     * new loader.
     */
    public NetdiskResponseMsg nrm;

    private UpdateFileListener listener;

    private Thread threadMain;
    private Socket socket;

    public DiskFileUpdateLoader(MeansApplication app, int look, String fileName, String fileCode, int fileId) {
        this.app = app;
        this.fileName = fileName;
        this.fileCode = fileCode;
        this.id = fileId;
        this.look = look;

        listener = new UpdateFileListener(this);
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
        boolean isError = false;

        socket = new Socket();
        // Connect times out after 10000 ms; exceptions go to run, which prints them and calls
        // onError.
        socket.connect(new InetSocketAddress(InetAddress.getByName(app.getTcpServerAddr()), app.getTcpServerPort()), 10000);
        try {
            if (listener != null)
                listener.onConnected();

            String serviceName = "personal/updateFile";
            // A look of 1 means the public service; any other value means the personal one.
            if (look == 1)
                serviceName = "public/updateFile";

            UpdateFileMsg msg = new UpdateFileMsg(serviceName);
            msg.setSessionId(app.getSessionId());
            msg.setFileId(id);

            File file = new File(fileName);
            msg.setFileName(file.getName());
            // Size is taken from disk, announced to the server and used to stop the send loop.
            fileSize = file.length();
            msg.setFileSize(fileSize);

            OutputStream os = socket.getOutputStream();
            os.write(IMPackage.encode(1, new Gson().toJson(msg).getBytes()));
            os.flush();

            BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String ret = br.readLine();
            Utility.DebugMsg(ret);
            ResponseMsg msgRet=null;
            // A refusal may come back as JSON, possibly after a prefix. It is parsed here so the
            // else branch can report the server's message instead of the raw line. A plain "ok"
            // has no brace and skips parsing.
            if(ret.contains("{")){
                if (ret.indexOf("{") != 0)
                    ret = ret.substring(ret.indexOf("{"), ret.length());
                msgRet = Utility.CreateGson().fromJson(ret, ResponseMsg.class);
            }

            // Only a reply of exactly "ok" starts the transfer; a reply containing JSON always
            // takes the error path.
            if (ret.equals("ok")) {
                if (listener != null)
                    listener.onStart();

                FileInputStream fin = new FileInputStream(fileName);
                long readcount = 0;
                try {
                    byte[] bytes = new byte[1024];

                    int readRet = 0;
                    // Tracks the last read that returned data, for the 30-second stall limit.
                    Date lastReadDate = new Date();

                    while (readcount < fileSize) {
                        if (TextUtils.isEmpty(app.getSessionId()))
                            break;
                        readRet = fin.read(bytes, 0, bytes.length);
                        // Hitting end of file before fileSize bytes waits 50 ms and reads again,
                        // in case the file is still being written. After 30000 ms without data it
                        // reports a timeout and leaves the loop.
                        if (readRet == -1) {
                            if (readcount != fileSize) {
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

                    // The server's one-line result follows the body and decides the outcome.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    String result = reader.readLine();
                    Utility.DebugMsg(result);
                    // Drops any prefix before the brace, e.g. x{"code":0} becomes {"code":0}.
                    if (result.indexOf("{") != 0)
                        result = result.substring(result.indexOf("{"), result.length());
                    NetdiskResponseMsg diskRet = Utility.CreateGson().fromJson(result, NetdiskResponseMsg.class);
                    // A non-zero code reports the server message; zero stores the parsed result in
                    // the public nrm field, where the listener, which holds this object, can reach
                    // it.
                    if (diskRet.getCode() != 0) {
                        Utility.DebugMsg(diskRet.getMessage());
                        if (listener != null)
                            listener.onError(diskRet.getMessage());

                        isError = true;
                    } else {
                        nrm = diskRet;
                    }
                } finally {
                    fin.close();
                }
            } else {
                // Falls back to the raw reply line when it held no JSON.
                String err = ret;
                if (msgRet != null) {
                    err = msgRet.getMessage();
                }
                Utility.DebugMsg(err);
                if (listener != null)
                    listener.onError(err);

                isError = true;
            }
        } finally {
            socket.close();
        }

        // onFinish runs only when neither the first reply nor the final result reported an error;
        // the file and socket are already closed.
        if (!isError && listener != null)
            listener.onFinish();
    }
}
