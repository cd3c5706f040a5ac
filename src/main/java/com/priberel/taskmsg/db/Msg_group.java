package com.priberel.taskmsg.db;

import java.util.Date;

public class Msg_group {

    private String id;
    private Integer org_id;
    private Integer user_id;
    private String type;
    private String app_code;
    private String app_data_type;
    private String group_type;
    private Integer group_id;
    private Integer other_id;
    private Integer record_id;
    private Integer templateId;
    private String name;
    private String content;
    private String content_type;
    private String directiond;
    private Integer sender_id;
    private String sender_name;
    private Integer sender_sex;
    private Integer sender_head_id;
    private Integer transfer_status;
    private Integer unread_count;
    private Integer at_status;
    private Integer top_flag;
    private Date create_time;
    private Date msg_time;
    private Date top_time;

    public Msg_group() {
    }

    public Msg_group(String id) {
        this.id = id;
    }

    public Msg_group(String id, Integer org_id, Integer user_id, String type, String app_code, String app_data_type, String group_type, Integer group_id, Integer other_id, Integer record_id, Integer templateId, String name, String content, String content_type, String directiond, Integer sender_id, String sender_name, Integer sender_sex, Integer sender_head_id, Integer transfer_status, Integer unread_count, Integer at_status, Integer top_flag, Date create_time, Date msg_time, Date top_time) {
        this.id = id;
        this.org_id = org_id;
        this.user_id = user_id;
        this.type = type;
        this.app_code = app_code;
        this.app_data_type = app_data_type;
        this.group_type = group_type;
        this.group_id = group_id;
        this.other_id = other_id;
        this.record_id = record_id;
        this.templateId = templateId;
        this.name = name;
        this.content = content;
        this.content_type = content_type;
        this.directiond = directiond;
        this.sender_id = sender_id;
        this.sender_name = sender_name;
        this.sender_sex = sender_sex;
        this.sender_head_id = sender_head_id;
        this.transfer_status = transfer_status;
        this.unread_count = unread_count;
        this.at_status = at_status;
        this.top_flag = top_flag;
        this.create_time = create_time;
        this.msg_time = msg_time;
        this.top_time = top_time;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getApp_code() {
        return app_code;
    }

    public void setApp_code(String app_code) {
        this.app_code = app_code;
    }

    public String getApp_data_type() {
        return app_data_type;
    }

    public void setApp_data_type(String app_data_type) {
        this.app_data_type = app_data_type;
    }

    public String getGroup_type() {
        return group_type;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public Integer getGroup_id() {
        return group_id;
    }

    public void setGroup_id(Integer group_id) {
        this.group_id = group_id;
    }

    public Integer getOther_id() {
        return other_id;
    }

    public void setOther_id(Integer other_id) {
        this.other_id = other_id;
    }

    public Integer getRecord_id() {
        return record_id;
    }

    public void setRecord_id(Integer record_id) {
        this.record_id = record_id;
    }

    public Integer getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Integer templateId) {
        this.templateId = templateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getDirectiond() {
        return directiond;
    }

    public void setDirectiond(String directiond) {
        this.directiond = directiond;
    }

    public Integer getSender_id() {
        return sender_id;
    }

    public void setSender_id(Integer sender_id) {
        this.sender_id = sender_id;
    }

    public String getSender_name() {
        return sender_name;
    }

    public void setSender_name(String sender_name) {
        this.sender_name = sender_name;
    }

    public Integer getSender_sex() {
        return sender_sex;
    }

    public void setSender_sex(Integer sender_sex) {
        this.sender_sex = sender_sex;
    }

    public Integer getSender_head_id() {
        return sender_head_id;
    }

    public void setSender_head_id(Integer sender_head_id) {
        this.sender_head_id = sender_head_id;
    }

    public Integer getTransfer_status() {
        return transfer_status;
    }

    public void setTransfer_status(Integer transfer_status) {
        this.transfer_status = transfer_status;
    }

    public Integer getUnread_count() {
        return unread_count;
    }

    public void setUnread_count(Integer unread_count) {
        this.unread_count = unread_count;
    }

    public Integer getAt_status() {
        return at_status;
    }

    public void setAt_status(Integer at_status) {
        this.at_status = at_status;
    }

    public Integer getTop_flag() {
        return top_flag;
    }

    public void setTop_flag(Integer top_flag) {
        this.top_flag = top_flag;
    }

    public Date getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Date create_time) {
        this.create_time = create_time;
    }

    public Date getMsg_time() {
        return msg_time;
    }

    public void setMsg_time(Date msg_time) {
        this.msg_time = msg_time;
    }

    public Date getTop_time() {
        return top_time;
    }

    public void setTop_time(Date top_time) {
        this.top_time = top_time;
    }

}
