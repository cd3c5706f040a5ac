package com.priberel.taskmsg.db;

import java.util.Date;

public class Msg_read {

    private String id;
    private Integer msg_id;
    private Integer org_id;
    private Integer user_id;
    private Integer receiver_id;
    private String type;
    private String content_type;
    private Integer status;
    private Date read_time;

    public Msg_read() {
    }

    public Msg_read(String id) {
        this.id = id;
    }

    public Msg_read(String id, Integer msg_id, Integer org_id, Integer user_id, Integer receiver_id, String type, String content_type, Integer status, Date read_time) {
        this.id = id;
        this.msg_id = msg_id;
        this.org_id = org_id;
        this.user_id = user_id;
        this.receiver_id = receiver_id;
        this.type = type;
        this.content_type = content_type;
        this.status = status;
        this.read_time = read_time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getMsg_id() {
        return msg_id;
    }

    public void setMsg_id(Integer msg_id) {
        this.msg_id = msg_id;
    }

    public Integer getOrg_id() {
        return org_id;
    }

    public void setOrg_id(Integer org_id) {
        this.org_id = org_id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(Integer receiver_id) {
        this.receiver_id = receiver_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Date getRead_time() {
        return read_time;
    }

    public void setRead_time(Date read_time) {
        this.read_time = read_time;
    }

}
