package com.priberel.taskmsg.im.messages;

/**
 * 文件消息（fileMsg），id 同时是接收文件时的文件ID
 */
public class FileMsg extends BroadcastMsg {
    private String senderName;

    // 文件类型：voice、image、file、video
    private String fileType;

    private String fileName;

    private long fileSize;

    // 语音、视频时长（秒）
    private int seconds;

    // 群组类型，个人消息时为空
    private String groupType;

    private int groupId;

    private String groupName;

    @Override
    public String getSenderName() {
        return senderName;
    }

    @Override
    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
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

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
