package com.priberel.taskmsg.im.messages;

/**
 * 上传附件请求（sys/app/uploadAttach）
 */
public class UploadAttachMsg extends RequestMsg {
    private String appCode;

    private int appDataId;

    // 客户端生成的附件编码
    private String fileCode;

    private String fileName;

    private long fileSize;

    // 是否只保留一个附件（如头像）
    private boolean onlyOne;

    public UploadAttachMsg() {
        super("sys", "app/uploadAttach");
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

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isOnlyOne() {
        return onlyOne;
    }

    public void setOnlyOne(boolean onlyOne) {
        this.onlyOne = onlyOne;
    }
}
