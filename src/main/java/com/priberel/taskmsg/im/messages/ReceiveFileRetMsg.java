package com.priberel.taskmsg.im.messages;

/**
 * 下载文件请求的返回，code 为 0 时 fileSize 为文件的总大小
 */
public class ReceiveFileRetMsg {
    private int code;

    private String message;

    private long fileSize;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
}
