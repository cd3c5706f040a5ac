package com.priberel.taskmsg.im.messages;

/**
 * 服务器返回消息基类，code 为 0 表示成功
 */
public class ResponseMsg {
    private String type;

    private int code;

    private String message;

    // 服务器端生成的消息ID
    private int msgId;

    // 接收人数
    private int receiversCount;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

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

    public int getMsgId() {
        return msgId;
    }

    public void setMsgId(int msgId) {
        this.msgId = msgId;
    }

    public int getReceiversCount() {
        return receiversCount;
    }

    public void setReceiversCount(int receiversCount) {
        this.receiversCount = receiversCount;
    }
}
