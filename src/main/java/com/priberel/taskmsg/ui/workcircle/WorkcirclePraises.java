package com.priberel.taskmsg.ui.workcircle;

import java.io.Serializable;
import java.util.Date;

/**
 * 工作圈的一个赞
 */
public class WorkcirclePraises implements Serializable {
    private Integer id;
    private Integer msg_id;
    private Integer praiser_id;
    private String praiser_name;
    private Date createtime;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Integer getMsg_id() { return msg_id; }
    public void setMsg_id(Integer msg_id) { this.msg_id = msg_id; }
    public Integer getPraiser_id() { return praiser_id; }
    public void setPraiser_id(Integer praiser_id) { this.praiser_id = praiser_id; }
    public String getPraiser_name() { return praiser_name; }
    public void setPraiser_name(String praiser_name) { this.praiser_name = praiser_name; }
    public Date getCreatetime() { return createtime; }
    public void setCreatetime(Date createtime) { this.createtime = createtime; }
}
