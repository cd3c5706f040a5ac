package com.priberel.taskmsg.im.messages;

/**
 * 发送聊天文件请求（sys/sendFile），之后通过同一连接上传文件内容
 */
public class SendFileMsg extends RequestMsg {
    // 接收人ID（群组消息时为0）
    private int receiverId;

    private String fileName;

    private long fileSize;

    // 文件类型：voice、image、file、video
    private String fileType;

    // 语音、视频的时长（秒）
    private int seconds;

    private String groupType;

    private int groupId;

    // 客户端消息ID
    private String fileCode;

    public SendFileMsg() {
        super("sys", "sendFile");
    }

    public int getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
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

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getFileCode() {
        return fileCode;
    }

    public void setFileCode(String fileCode) {
        this.fileCode = fileCode;
    }
}
