package com.priberel.taskmsg.ui.task;

import java.io.Serializable;
import java.util.Date;

/*
 * 任务反馈
 */
public class TaskDiscussElement implements Serializable {
    private Integer id;
    private Integer user_id;
    private String user_name;
    private String content;
    private Date submit_time;

    public Integer getId() { return id; }
    public Integer getUser_id() { return user_id; }
    public String getUser_name() { return user_name; }
    public String getContent() { return content; }
    public Date getSubmit_time() { return submit_time; }
}
