package com.priberel.taskmsg.im.model;

import java.io.Serializable;

public class Group implements Serializable {
    private static final long serialVersionUID = 1L;

    // 群组ID
    public int id;
    // 群组名称
    public String name;
    // 群组类型：user 自定义群，temp 临时会话，dep 部门，role 角色
    public String type;
    // 创建人ID
    public int user_id;
    // 成员ID
    public int[] users;
    // 成员ID，用逗号分割
    public String membersId;
    // 成员数
    public int membersCount;
    // 应用群组（type 为 app）对应的应用数据ID
    public Integer app_data_id;

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public int getUser_id() {
        return user_id;
    }
    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }
    public int[] getUsers() {
        return users;
    }
    public void setUsers(int[] users) {
        this.users = users;
    }
    public String getMembersId() {
        return membersId;
    }
    public void setMembersId(String membersId) {
        this.membersId = membersId;
    }
    public int getMembersCount() {
        return membersCount;
    }
    public void setMembersCount(int membersCount) {
        this.membersCount = membersCount;
    }
    public Integer getApp_data_id() {
        return app_data_id;
    }
    public void setApp_data_id(Integer app_data_id) {
        this.app_data_id = app_data_id;
    }
}
