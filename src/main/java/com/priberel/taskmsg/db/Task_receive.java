package com.priberel.taskmsg.db;

import java.util.Date;

public class Task_receive {

    private String id;
    private Integer user_id;
    private Integer task_id;
    private Integer server_id;
    private Integer receiver_id;
    private Integer status;
    private Date receive_time;
    private Date open_time;
    private Date feedback_time;
    private Date finish_time;
    private Date confirm_time;

    public Task_receive() {
    }

    public Task_receive(String id) {
        this.id = id;
    }

    public Task_receive(String id, Integer user_id, Integer task_id, Integer server_id, Integer receiver_id, Integer status, Date receive_time, Date open_time, Date feedback_time, Date finish_time, Date confirm_time) {
        this.id = id;
        this.user_id = user_id;
        this.task_id = task_id;
        this.server_id = server_id;
        this.receiver_id = receiver_id;
        this.status = status;
        this.receive_time = receive_time;
        this.open_time = open_time;
        this.feedback_time = feedback_time;
        this.finish_time = finish_time;
        this.confirm_time = confirm_time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getTask_id() {
        return task_id;
    }

    public void setTask_id(Integer task_id) {
        this.task_id = task_id;
    }

    public Integer getServer_id() {
        return server_id;
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
    }

    public Integer getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(Integer receiver_id) {
        this.receiver_id = receiver_id;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Date getReceive_time() {
        return receive_time;
    }

    public void setReceive_time(Date receive_time) {
        this.receive_time = receive_time;
    }

    public Date getOpen_time() {
        return open_time;
    }

    public void setOpen_time(Date open_time) {
        this.open_time = open_time;
    }

    public Date getFeedback_time() {
        return feedback_time;
    }

    public void setFeedback_time(Date feedback_time) {
        this.feedback_time = feedback_time;
    }

    public Date getFinish_time() {
        return finish_time;
    }

    public void setFinish_time(Date finish_time) {
        this.finish_time = finish_time;
    }

    public Date getConfirm_time() {
        return confirm_time;
    }

    public void setConfirm_time(Date confirm_time) {
        this.confirm_time = confirm_time;
    }

}
