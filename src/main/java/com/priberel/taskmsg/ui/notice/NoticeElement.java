package com.priberel.taskmsg.ui.notice;

import java.io.Serializable;
import java.util.Date;

/*
 * 通知列表项
 */
public class NoticeElement implements Serializable {
    private Integer id;
    private String title;
    private Integer sender_id;
    private String sender_name;
    private Date send_time;
    private Integer receive_status;//2=已读

    public Integer getId() { return id; }
    public String getTitle() { return title; }
    public Integer getSender_id() { return sender_id; }
    public String getSender_name() { return sender_name; }
    public Date getSend_time() { return send_time; }
    public Integer getReceive_status() { return receive_status; }
}
