package com.priberel.taskmsg.ui.renxin;

import java.io.Serializable;

/*
 * 任讯接收人信息(含接收状态)
 */
public class ReceiverInfo implements Serializable {
    private Integer receiver_id;
    private String receiver_name;
    private Integer receiver_type;//0=接收人,1=抄送人,2=密送人
    private Integer status;//0=未接收,1=未读,2=已读,3=已回复,4=已办,5=搁置
    private Integer head_id;
    private Integer sex;
    private String dep;
    private String depCode;
    private String depName;

    public Integer getReceiver_id() { return receiver_id; }
    public void setReceiver_id(Integer receiver_id) { this.receiver_id = receiver_id; }
    public String getReceiver_name() { return receiver_name; }
    public void setReceiver_name(String receiver_name) { this.receiver_name = receiver_name; }
    public Integer getReceiver_type() { return receiver_type; }
    public void setReceiver_type(Integer receiver_type) { this.receiver_type = receiver_type; }
    public Integer getStatus() { return status; }
    public void setStatus(Integer status) { this.status = status; }
    public Integer getHead_id() { return head_id; }
    public void setHead_id(Integer head_id) { this.head_id = head_id; }
    public Integer getSex() { return sex; }
    public void setSex(Integer sex) { this.sex = sex; }
    public String getDep() { return dep; }
    public void setDep(String dep) { this.dep = dep; }
    public String getDepCode() { return depCode; }
    public void setDepCode(String depCode) { this.depCode = depCode; }
    public String getDepName() { return depName; }
    public void setDepName(String depName) { this.depName = depName; }
}
