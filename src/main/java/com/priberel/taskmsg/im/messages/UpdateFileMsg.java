package com.priberel.taskmsg.im.messages;

/**
 * 网盘上传文件新版本请求（netdisk/personal/updateFile 或 netdisk/public/updateFile）
 */
public class UpdateFileMsg extends RequestMsg {
    private int fileId;

    private String fileName;

    private long fileSize;

    public UpdateFileMsg(String _service) {
        super("netdisk", _service);
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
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
}
