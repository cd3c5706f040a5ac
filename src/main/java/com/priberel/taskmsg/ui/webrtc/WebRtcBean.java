package com.priberel.taskmsg.ui.webrtc;

/**
 * 信令消息：在信令WebSocket上收发的JSON（event + data）
 */
public class WebRtcBean {
    //事件：call/join/offer/answer/_ice_candidate/quit，及服务端的call_ok/join_ok/error
    private String event;
    private DataBean data;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }
}
