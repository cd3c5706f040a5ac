package com.priberel.taskmsg.im.messages;

import java.util.HashMap;

/**
 * 内容（content）为对象的应用消息，解析后再转换为 AppMsg
 */
public class AppMsgCustom extends BroadcastMsg {
    private String senderName;

    private String appCode;

    private String appDataType;

    private int appDataId;

    private String message;

    private String receiversId;

    // 消息内容（对象）：content、appName、iconCode、appId、msgGroup、title、templateId...
    private HashMap<String, Object> content;

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getAppDataType() {
        return appDataType;
    }

    public void setAppDataType(String appDataType) {
        this.appDataType = appDataType;
    }

    public int getAppDataId() {
        return appDataId;
    }

    public void setAppDataId(int appDataId) {
        this.appDataId = appDataId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getReceiversId() {
        return receiversId;
    }

    public void setReceiversId(String receiversId) {
        this.receiversId = receiversId;
    }

    public HashMap<String, Object> getContent() {
        return content;
    }

    public void setContent(HashMap<String, Object> content) {
        this.content = content;
    }
    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }
}
