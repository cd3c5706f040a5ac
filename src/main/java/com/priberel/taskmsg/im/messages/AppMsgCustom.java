package com.priberel.taskmsg.im.messages;

import java.util.Date;
import java.util.HashMap;

/**
 * 内容（content）为对象的应用消息，解析后再转换为 AppMsg
 */
public class AppMsgCustom {
    private String type;

    private int id;

    private int senderId;

    private Date sendtime;

    private int lastReadId;

    private String pcOnline;

    private String clientType;

    private String appCode;

    private String appDataType;

    private int appDataId;

    private String message;

    private String receiversId;

    // 消息内容（对象）：content、appName、iconCode、appId、msgGroup、title、templateId...
    private HashMap<String, Object> content;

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
}
