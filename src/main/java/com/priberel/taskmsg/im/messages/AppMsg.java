package com.priberel.taskmsg.im.messages;

import java.util.HashMap;

/**
 * 应用消息（appMsg）
 */
public class AppMsg extends BroadcastMsg {
    private String senderName;

    // 应用编码
    private String appCode;

    // 应用数据类型
    private String appDataType;

    // 应用数据ID
    private int appDataId;

    // 消息内容
    private String content;

    // 通知文字
    private String message;

    // 接收人ID，用逗号分割
    private String receiversId;

    // 以下为 content 为对象时从其中取出的值
    private String appName;

    private String iconCode;

    private Integer appId;

    private Integer msgGroup;

    // 附加数据
    private HashMap<String, Object> other;

    @Override
    public String getSenderName() {
        return senderName;
    }

    @Override
    public void setSenderName(String senderName) {
        this.senderName = senderName;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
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

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIconCode() {
        return iconCode;
    }

    public void setIconCode(String iconCode) {
        this.iconCode = iconCode;
    }

    public Integer getAppId() {
        return appId;
    }

    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    public Integer getMsgGroup() {
        return msgGroup;
    }

    public void setMsgGroup(Integer msgGroup) {
        this.msgGroup = msgGroup;
    }

    public HashMap<String, Object> getOther() {
        return other;
    }

    public void setOther(HashMap<String, Object> other) {
        this.other = other;
    }
}
