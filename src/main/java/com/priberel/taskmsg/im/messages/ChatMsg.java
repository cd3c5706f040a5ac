package com.priberel.taskmsg.im.messages;

/**
 * 即时消息（chatMsg）
 */
public class ChatMsg extends BroadcastMsg {
    private String senderName;

    // 消息内容
    private String content;

    // 内容类型：text、location、call、quit、camera、switch、busy、notice...
    private String contentType;

    // 群组类型，个人消息时为空
    private String groupType;

    private int groupId;

    private String groupName;

    // @的用户ID
    private int[] atUserIds;

    @Override
    public String getSenderName() {
        return senderName;
    }

    @Override
    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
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

    public int[] getAtUserIds() {
        return atUserIds;
    }

    public void setAtUserIds(int[] atUserIds) {
        this.atUserIds = atUserIds;
    }
}
