package com.priberel.taskmsg.ui.netdisc;

import java.util.Date;

/**
 * 网盘文件的一条操作日志（listFileLog 的行）
 */
public class NetDiskLogInfo {
    private Integer id;
    private Integer file_id;
    private Integer create_uid;
    private String creater_name;
    private String type;         // 操作类型
    private Date create_time;
    private String content;
    private String message;
    private Integer head_id;
    private Integer sex;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Integer getFile_id() { return file_id; }
    public void setFile_id(Integer file_id) { this.file_id = file_id; }
    public Integer getCreate_uid() { return create_uid; }
    public void setCreate_uid(Integer create_uid) { this.create_uid = create_uid; }
    public String getCreater_name() { return creater_name; }
    public void setCreater_name(String creater_name) { this.creater_name = creater_name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Date getCreate_time() { return create_time; }
    public void setCreate_time(Date create_time) { this.create_time = create_time; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public Integer getHead_id() { return head_id; }
    public void setHead_id(Integer head_id) { this.head_id = head_id; }
    public Integer getSex() { return sex; }
    public void setSex(Integer sex) { this.sex = sex; }
}
