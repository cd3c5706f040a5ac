/*
 * Request message for app "sys" and service "app/downloadAttach". It carries a file code and file
 * id, an app code and app data id, and a long start value. Numeric fields stay 0 and strings stay
 * null until set.
 */
package com.priberel.taskmsg.im.messages;

public class DownloadAttachMsg extends RequestMsg {
    private String fileCode;

    private int fileId;

    private String appCode;

    private int appDataId;

    /**
     * Held as a long, unlike the int ids, so it can go beyond the int range.
     */
    private long start;

    public DownloadAttachMsg() {
        super("sys", "app/downloadAttach");
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public int getAppDataId() {
        return appDataId;
    }

    public void setAppDataId(int appDataId) {
        this.appDataId = appDataId;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }
}
