/*
 * Reads the push socket in a loop and reassembles length-prefixed packets that may be split
 * across, or packed together in, reads of up to 1024 bytes. init must run before run: it clears
 * the parse state and opens the stream from the service's socket. Each chunk feeds a head/body
 * state machine that fills a per-packet buffer and, when a packet completes, dispatches it by type
 * to the service. Failures go to service.onError with codes 201 to 203.
 */
package com.priberel.taskmsg.push;

import com.priberel.taskmsg.im.IMPackage;
import com.priberel.taskmsg.util.Utility;

import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class PushReader implements Runnable {

    private static int STATUS_READ_HEAD = 1;
    private static int STATUS_READ_BODY = 2;
    private static int STATUS_READ_CLOSED = 3;

    private static int HEAD_SIZE = 4;

    private DataInputStream dis = null;
    private byte[] headBuffer = new byte[HEAD_SIZE];
    private int headOffset = 0;
    private int packageOffset = 0;
    private int packageSize = 0;
    /**
     * Sized to header plus body once the header is complete; packageOffset counts the bytes filled
     * so far.
     */
    private byte[] packageBuffer = null;
    private int status = STATUS_READ_HEAD;

    /**
     * When true, failures only report the error and leave the service status unchanged.
     */
    public boolean isReConnect = false;

    private CoreService service;

    public PushReader(CoreService service) {
        this.service = service;
    }

    //初始化DataInputStream
    public void init()
    {
        reset();
        try {
            if (dis != null) {
                dis = null;
            }
            dis = new DataInputStream(service.getSocket().getInputStream());
        } catch (Exception exp) {
            if (!isReConnect) {
                service.setStatus(CoreService.STATUS_NOTLOGIN);
            }
            service.onError(201, "获得网络连接的输入流时发生意外错误：" + exp.getMessage());
        }
    }

    @Override
    public void run() {
        try {
            read();
        } catch (Exception exp) {
            if (!isReConnect) {
                service.setStatus(CoreService.STATUS_NOTLOGIN);
            }
            service.onError(202, "读取数据时发生意外错误：" + exp.getMessage());
        }
    }
    
    private void read() throws Exception {
        byte[] bytes = new byte[1024];
        while (service.getStatus() == CoreService.STATUS_LOGINING || service.getStatus() == CoreService.STATUS_ONLINE) {
            int readLength = dis.read(bytes, 0, bytes.length);
            if (readLength == -1) {
                throw new Exception("读取到的数据长度有误，为-1。");
            }
            // Copied to exactly readLength bytes because the parser takes data.length as the chunk
            // end.
            byte[] data = Arrays.copyOfRange(bytes, 0, readLength);
            bytes = new byte[1024];
            try {
                parse(data);
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
                status = STATUS_READ_CLOSED;
                if (!isReConnect) {
                    service.setStatus(CoreService.STATUS_NOTLOGIN);
                }
                service.onError(203, "解析数据包时发生意外错误：" + exp.getMessage());
                break;
            }
        }
    }

    private void parse(byte[] data) throws Exception {
        int offset = 0;
        int end = data.length;
        // Only a chunk that starts a new packet has its first byte checked as the type; packets
        // that begin mid-chunk are not checked here.
        if (status == STATUS_READ_HEAD &&
                headOffset == 0 &&
                packageBuffer == null &&
                !checkPackageType(data[0])) {
            throw new Exception("无效的数据包类型：" + data[0]);
        }

        while (offset < end && (service.getStatus() == CoreService.STATUS_LOGINING || service.getStatus() == CoreService.STATUS_ONLINE)) {
            if (status == STATUS_READ_HEAD) {
                offset = readHead(data, offset);
            }

            // Not an else: a header completed in this pass moves straight to the body, so a
            // zero-length body is dispatched even when the header ended the chunk.
            if (status == STATUS_READ_BODY) {
                offset = readBody(data, offset);
            }
        }
    }

    private int readHead(byte[] data, int offset) throws Exception {
        int hlen = HEAD_SIZE - headOffset;
        int dlen = data.length - offset;

        int len = Math.min(hlen, dlen);
        int dend = offset + len;

        // Example: with 1 header byte held and a 10-byte chunk at offset 0, hlen is 3, len is 3
        // and dend is 3, so data[0..3) fills headBuffer[1..4).
        copyArray(headBuffer, headOffset, data, offset, dend);

        headOffset += len;
        if (headOffset == HEAD_SIZE) {
            int size = getBodySize(headBuffer);
            if (size < 0) {
                throw new Exception("无效的数据包长度：" + size);
            }

            packageSize = HEAD_SIZE + size;
            packageBuffer = new byte[packageSize];
            copyArray(packageBuffer, 0, headBuffer, 0, HEAD_SIZE);
            packageOffset = HEAD_SIZE;
            status = STATUS_READ_BODY;
        }

        return dend;
    }

    private int readBody(byte[] data, int offset) throws UnsupportedEncodingException {
        int blen = packageSize - packageOffset;
        int dlen = data.length - offset;

        int len = Math.min(blen, dlen);
        int dend = offset + len;

        copyArray(packageBuffer, packageOffset, data, offset, dend);

        packageOffset += len;
        // Example: packageSize 262 and packageOffset 4 with 300 bytes left take 258, dispatch the
        // packet, and leave 42 bytes for the next header.
        if (packageOffset == packageSize) {
            IMPackage.Package pack = IMPackage.decode(packageBuffer);
            if (pack.getType() == (byte)1) { // 消息
                service.onMessage(new String(pack.getBody(), "utf8"));
            } else if (pack.getType() == (byte)2) { // heart beat
                Utility.DebugMsg("收到服务器心跳消息");
                service.alarmHeartBeat();
            } else if (pack.getType() == (byte)3) { // 强制退出
                Utility.DebugMsg("收到服务器强制退出消息");
                // With status closed, neither branch of parse runs again, whatever offset is
                // returned.
                status = STATUS_READ_CLOSED;
                service.quit();
                return 0;
            }
            // Types other than 3, including unknown ones, clear the state for the next packet.
            reset();
        }
        return dend;
    }

    private void reset() {
        headOffset = 0;
        packageOffset = 0;
        packageSize = 0;
        packageBuffer = null;
        status = STATUS_READ_HEAD;
    }

    private void copyArray(byte[] desArr, int desOffset, byte[] srcArr, int srcOffset, int srcLength) {
        int offsetDes = desOffset, offsetSrc = srcOffset;
        // srcLength is treated as the exclusive end index in srcArr, so srcLength - srcOffset
        // bytes are copied; callers pass dend.
        for (int i = 0; i < srcLength - srcOffset; i++) {
            desArr[offsetDes++] = srcArr[offsetSrc++];
        }
    }

    // 包头第1~3字节为包体长度（大端序）
    private int getBodySize(byte[] buffer)
    {
        int index = 1;
        byte v1 = buffer[index++];
        byte v2 = buffer[index++];
        byte v3 = buffer[index++];
        // Example: bytes 1 to 3 of 0x00 0x01 0x02 give 258; results range from 0 to 16777215.
        int v = 
                (v1 & 0xff) << 16 |
                (v2 & 0xff) << 8 |
                (v3 >>>  0) & 0xff;
        return v;
    }

    private boolean checkPackageType(byte type) {
        return type == (byte)1 || type == (byte)2 || type == (byte)3;
    }
}
