package com.priberel.taskmsg.ui.renxin;

import java.io.Serializable;

/*
 * 任讯文件夹权限
 */
public class RenXinAuthInfo implements Serializable {
    private Integer id;
    private String owner_type;//user 或 dep/role
    private Integer owner_id;
    private String owner_name;
    private Integer head_id;
    private Integer sex;
    private Integer full;
    private Integer write;
    private Integer read;

    public Integer getId() { return id; }
    public String getOwner_type() { return owner_type; }
    public Integer getOwner_id() { return owner_id; }
    public String getOwner_name() { return owner_name; }
    public Integer getHead_id() { return head_id; }
    public Integer getSex() { return sex; }
    public Integer getFull() { return full; }
    public Integer getWrite() { return write; }
    public Integer getRead() { return read; }
}
