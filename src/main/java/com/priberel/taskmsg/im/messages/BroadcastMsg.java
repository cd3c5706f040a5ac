package com.priberel.taskmsg.im.messages;

import java.util.Date;

/**
 * 服务器推送给客户端的消息基类（chatMsg、fileMsg、appMsg、已读回执等）
 * 发送者姓名由各子类自行声明（ReadRetMsg 等子类有自己的 senderName 字段，基类再声明会与 Gson 字段重名）
 */
public abstract class BroadcastMsg {
    // 消息类型
    private String type;

    // 服务器端消息ID
    private int id;

    // 发送者ID
    private int senderId;

    // 发送时间
    private Date sendtime;

    // 发送者已读的最后消息ID（客户端补充）
    private int lastReadId;

    // PC端是否在线（客户端补充）
    private String pcOnline;

    // 发送端类型
    private String clientType;

    public abstract String getSenderName();

    public abstract void setSenderName(String senderName);

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSenderId() {
        return senderId;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public Date getSendtime() {
        return sendtime;
    }

    public void setSendtime(Date sendtime) {
        this.sendtime = sendtime;
    }

    public int getLastReadId() {
        return lastReadId;
    }

    public void setLastReadId(int lastReadId) {
        this.lastReadId = lastReadId;
    }

    public String getPcOnline() {
        return pcOnline;
    }

    public void setPcOnline(String pcOnline) {
        this.pcOnline = pcOnline;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }
}
