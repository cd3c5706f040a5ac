package com.priberel.taskmsg.ui.workcircle;

import java.io.Serializable;
import java.util.Date;

/**
 * 工作圈的一条评论（to_user_id 不为空时是对某人的回复）
 */
public class WorkcircleDiscuss implements Serializable {
    private Integer id;
    private Integer msg_id;
    private Integer creater_id;
    private String creater_name;
    private Integer to_user_id;
    private String content;
    private Date createtime;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Integer getMsg_id() { return msg_id; }
    public void setMsg_id(Integer msg_id) { this.msg_id = msg_id; }
    public Integer getCreater_id() { return creater_id; }
    public void setCreater_id(Integer creater_id) { this.creater_id = creater_id; }
    public String getCreater_name() { return creater_name; }
    public void setCreater_name(String creater_name) { this.creater_name = creater_name; }
    public Integer getTo_user_id() { return to_user_id; }
    public void setTo_user_id(Integer to_user_id) { this.to_user_id = to_user_id; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public Date getCreatetime() { return createtime; }
    public void setCreatetime(Date createtime) { this.createtime = createtime; }
}
