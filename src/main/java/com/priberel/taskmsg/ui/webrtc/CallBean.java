/*
 * Carries the data of one call: the app code and data type, the creator, the room number, the
 * participants and a status, each held as a String with a getter and setter.
 */
package com.priberel.taskmsg.ui.webrtc;

import java.io.Serializable;

/**
 * Because it is Serializable and every field is a String, the whole object can pass through Java
 * serialization.
 */
public class CallBean implements Serializable {
    private String appCode;
    private String appDataType;
    //创建通话人员
    private String pub;
    //房间号
    private String room;
    //参与人员
    private String users;
    private String status;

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

    public String getPub() {
        return pub;
    }

    public void setPub(String pub) {
        this.pub = pub;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getUsers() {
        return users;
    }

    public void setUsers(String users) {
        this.users = users;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
