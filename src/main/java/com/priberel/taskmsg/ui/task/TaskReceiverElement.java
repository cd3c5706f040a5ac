package com.priberel.taskmsg.ui.task;

import java.io.Serializable;
import java.util.Date;

/*
 * 任务接收人
 */
public class TaskReceiverElement implements Serializable {
    private Integer id;
    private Integer receiver_id;
    private String receiver_name;
    private Integer status;//0~5, <4 未完成
    private Date receive_time;
    private Date open_time;
    private Date feedback_time;
    private Date confirm_time;

    public Integer getId() { return id; }
    public Integer getReceiver_id() { return receiver_id; }
    public String getReceiver_name() { return receiver_name; }
    public Integer getStatus() { return status; }
    public Date getReceive_time() { return receive_time; }
    public Date getOpen_time() { return open_time; }
    public Date getFeedback_time() { return feedback_time; }
    public Date getConfirm_time() { return confirm_time; }
}
