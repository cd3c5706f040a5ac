package com.priberel.taskmsg.db;

import java.util.Date;

public class Group_record {

    private String id;
    private Integer org_id;
    private Integer user_id;
    private Integer group_id;
    private Integer create_id;
    private Integer number;
    private String type;
    private String name;
    private String members_id;
    private Date create_time;
    private Date last_update_time;

    public Group_record() {
    }

    public Group_record(String id) {
        this.id = id;
    }

    public Group_record(String id, Integer org_id, Integer user_id, Integer group_id, Integer create_id, Integer number, String type, String name, String members_id, Date create_time, Date last_update_time) {
        this.id = id;
        this.org_id = org_id;
        this.user_id = user_id;
        this.group_id = group_id;
        this.create_id = create_id;
        this.number = number;
        this.type = type;
        this.name = name;
        this.members_id = members_id;
        this.create_time = create_time;
        this.last_update_time = last_update_time;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getOrg_id() {
        return org_id;
    }

    public void setOrg_id(Integer org_id) {
        this.org_id = org_id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Integer group_id) {
        this.group_id = group_id;
    }

    public Integer getCreate_id() {
        return create_id;
    }

    public void setCreate_id(Integer create_id) {
        this.create_id = create_id;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMembers_id() {
        return members_id;
    }

    public void setMembers_id(String members_id) {
        this.members_id = members_id;
    }

    public Date getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Date create_time) {
        this.create_time = create_time;
    }

    public Date getLast_update_time() {
        return last_update_time;
    }

    public void setLast_update_time(Date last_update_time) {
        this.last_update_time = last_update_time;
    }

}
