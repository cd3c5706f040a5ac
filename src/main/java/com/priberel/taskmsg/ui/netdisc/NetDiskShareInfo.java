package com.priberel.taskmsg.ui.netdisc;

import java.util.Date;

/**
 * 网盘共享：共享给我的人（personal/listSharePerson 的行），
 * 或一条共享授权（personal/fileAuthList | folderAuthList 的行）
 */
public class NetDiskShareInfo {
    private Integer id;
    private int create_uid;      // 共享人
    private String create_name;
    private Integer create_head_id;
    private Integer create_sex;
    private String owner_type;   // 被共享对象：user | dep | group
    private Integer owner_id;
    private String owner_name;
    private Integer head_id;
    private Integer sex;
    private int down;            // 允许下载
    private int read;            // 允许阅读
    private Date create_time;
    private Date end_time;       // 共享截止时间
    private boolean isChecked;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public int getCreate_uid() { return create_uid; }
    public void setCreate_uid(int create_uid) { this.create_uid = create_uid; }
    public String getCreate_name() { return create_name; }
    public void setCreate_name(String create_name) { this.create_name = create_name; }
    public Integer getCreate_head_id() { return create_head_id; }
    public void setCreate_head_id(Integer create_head_id) { this.create_head_id = create_head_id; }
    public Integer getCreate_sex() { return create_sex; }
    public void setCreate_sex(Integer create_sex) { this.create_sex = create_sex; }
    public String getOwner_type() { return owner_type; }
    public void setOwner_type(String owner_type) { this.owner_type = owner_type; }
    public Integer getOwner_id() { return owner_id; }
    public void setOwner_id(Integer owner_id) { this.owner_id = owner_id; }
    public String getOwner_name() { return owner_name; }
    public void setOwner_name(String owner_name) { this.owner_name = owner_name; }
    public Integer getHead_id() { return head_id; }
    public void setHead_id(Integer head_id) { this.head_id = head_id; }
    public Integer getSex() { return sex; }
    public void setSex(Integer sex) { this.sex = sex; }
    public int getDown() { return down; }
    public void setDown(int down) { this.down = down; }
    public int getRead() { return read; }
    public void setRead(int read) { this.read = read; }
    public Date getCreate_time() { return create_time; }
    public void setCreate_time(Date create_time) { this.create_time = create_time; }
    public Date getEnd_time() { return end_time; }
    public void setEnd_time(Date end_time) { this.end_time = end_time; }
    public boolean isChecked() { return isChecked; }
    public void setChecked(boolean isChecked) { this.isChecked = isChecked; }
}
