package com.priberel.taskmsg.im.messages;

/**
 * 客户端发往服务器的请求消息基类，app/service 指定服务器端的处理接口
 */
public class RequestMsg {
    private String app;

    private String service;

    private String sessionId;

    public RequestMsg() {
    }

    public RequestMsg(String app, String service) {
        this.app = app;
        this.service = service;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
