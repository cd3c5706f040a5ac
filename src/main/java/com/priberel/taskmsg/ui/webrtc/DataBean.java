package com.priberel.taskmsg.ui.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * 信令消息的数据部分
 */
public class DataBean {
    //房间号
    private String room;
    //创建通话人员
    private String pub;
    //客户端类型（android）
    private String clientType;
    //发送方、接收方用户id
    private String fuid;
    private String tuid;
    private SessionDescription sdp;
    private IceCandidate candidate;
    //join_ok：房间中已有的用户（逗号分隔）
    private String users;
    //quit：退出的用户及房间剩余人数
    private String id;
    private int liveCount;

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getPub() {
        return pub;
    }

    public void setPub(String pub) {
        this.pub = pub;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public String getFuid() {
        return fuid;
    }

    public void setFuid(String fuid) {
        this.fuid = fuid;
    }

    public String getTuid() {
        return tuid;
    }

    public void setTuid(String tuid) {
        this.tuid = tuid;
    }

    public SessionDescription getSdp() {
        return sdp;
    }

    public void setSdp(SessionDescription sdp) {
        this.sdp = sdp;
    }

    public IceCandidate getCandidate() {
        return candidate;
    }

    public void setCandidate(IceCandidate candidate) {
        this.candidate = candidate;
    }

    public String getUsers() {
        return users;
    }

    public String getId() {
        return id;
    }

    public int getLiveCount() {
        return liveCount;
    }
}
