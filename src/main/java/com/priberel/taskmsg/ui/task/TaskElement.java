package com.priberel.taskmsg.ui.task;

import java.io.Serializable;
import java.util.Date;

/*
 * 任务列表项
 */
public class TaskElement implements Serializable {
    private Integer id;
    private String name;
    private String receivers_id;//逗号分隔
    private String receivers_name;
    private Integer sender_id;
    private String sender_name;
    private Date send_time;
    private Integer status;//0=未确认,1=已完成,2=已取消

    public Integer getId() { return id; }
    public String getName() { return name; }
    public String getReceivers_id() { return receivers_id; }
    public String getReceivers_name() { return receivers_name; }
    public Integer getSender_id() { return sender_id; }
    public String getSender_name() { return sender_name; }
    public Date getSend_time() { return send_time; }
    public Integer getStatus() { return status; }
}
