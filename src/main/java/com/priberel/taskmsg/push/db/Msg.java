package com.priberel.taskmsg.push.db;

import java.util.Date;

public class Msg {

    private String id;
    private String content;
    private String type;
    private Date createtime;
    private Date sendtime;
    private Integer server_id;
    private Integer user_id;
    private Integer receive_status;
    private Integer view_status;
    private String group_type;
    private Integer group_id;
    private Integer sender_id;

    public Msg() {
    }

    public Msg(String id) {
        this.id = id;
    }

    public Msg(String id, String content, String type, Date createtime, Date sendtime, Integer server_id, Integer user_id, Integer receive_status, Integer view_status, String group_type, Integer group_id, Integer sender_id) {
        this.id = id;
        this.content = content;
        this.type = type;
        this.createtime = createtime;
        this.sendtime = sendtime;
        this.server_id = server_id;
        this.user_id = user_id;
        this.receive_status = receive_status;
        this.view_status = view_status;
        this.group_type = group_type;
        this.group_id = group_id;
        this.sender_id = sender_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getSendtime() {
        return sendtime;
    }

    public void setSendtime(Date sendtime) {
        this.sendtime = sendtime;
    }

    public Integer getServer_id() {
        return server_id;
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getReceive_status() {
        return receive_status;
    }

    public void setReceive_status(Integer receive_status) {
        this.receive_status = receive_status;
    }

    public Integer getView_status() {
        return view_status;
    }

    public void setView_status(Integer view_status) {
        this.view_status = view_status;
    }

    public String getGroup_type() {
        return group_type;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Integer group_id) {
        this.group_id = group_id;
    }

    public Integer getSender_id() {
        return sender_id;
    }

    public void setSender_id(Integer sender_id) {
        this.sender_id = sender_id;
    }

}
