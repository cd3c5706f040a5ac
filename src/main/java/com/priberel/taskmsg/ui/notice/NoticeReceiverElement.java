package com.priberel.taskmsg.ui.notice;

import java.io.Serializable;
import java.util.Date;

/*
 * 通知接收人
 */
public class NoticeReceiverElement implements Serializable {
    private Integer id;
    private Integer receiver_id;
    private String receiver_name;
    private Integer status;//0=未接收,1=未读,2=已读
    private Date receive_time;
    private Date open_time;

    public Integer getId() { return id; }
    public Integer getReceiver_id() { return receiver_id; }
    public String getReceiver_name() { return receiver_name; }
    public Integer getStatus() { return status; }
    public Date getReceive_time() { return receive_time; }
    public Date getOpen_time() { return open_time; }
}
