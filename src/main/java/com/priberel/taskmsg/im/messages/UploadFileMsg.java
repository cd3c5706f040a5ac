package com.priberel.taskmsg.im.messages;

/**
 * 网盘上传文件请求（netdisk/personal/uploadFile 或 netdisk/public/uploadFile）
 */
public class UploadFileMsg extends RequestMsg {
    private String fileCode;

    private String fileName;

    private long fileSize;

    // 上传到的文件夹ID
    private int folderId;

    public UploadFileMsg(String _service) {
        super("netdisk", _service);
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

    public int getFolderId() {
        return folderId;
    }

    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }
}
