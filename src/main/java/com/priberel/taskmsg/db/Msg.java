/*
 * Holds one message record as a mutable, serializable bean with 45 fields, each a wrapper or
 * reference type exposed through a plain getter and setter. Callers fill it either through the
 * 41-argument constructor or field by field through setters; the class itself checks nothing and
 * derives nothing. Accessor names keep the field underscores, such as getServer_id, so bean
 * introspection reports property names like "server_id" and "sender_dep_code", which must match
 * whatever maps these properties by name. Fields group_name, location_addr, receiver_sex and
 * receiver_head_id stay null until their setters run, because no constructor sets them.
 */
package com.priberel.taskmsg.db;

import java.io.Serializable;
import java.util.Date;

/**
 * Implements Serializable without declaring serialVersionUID, so the JVM computes one from the
 * class shape; adding, removing or retyping a field changes that value, and instances serialized
 * before the change then fail to deserialize with InvalidClassException. No equals or hashCode
 * override exists, so two instances with the same id are still different keys in a HashSet or
 * HashMap.
 */
public class Msg implements Serializable {

    /**
     * The only field the one-argument constructor sets; as a String it is compared by callers, not
     * by this class.
     */
    private String id;
    /**
     * Numeric fields use Integer and Long rather than int and long so that null can mean "not
     * set"; unboxing an unset one, as in int s = msg.getServer_id(), throws NullPointerException.
     */
    private Integer server_id;
    private Integer org_id;
    private Integer user_id;
    private String directiond;
    private Integer sender_id;
    private Integer receiver_id;
    /**
     * The two Date fields are mutable objects stored and returned by reference, so changing a Date
     * after passing it to a setter, or changing the one a getter returned, changes this record
     * too.
     */
    private Date msg_time;
    private Date create_time;
    private String type;
    private String content_type;
    private String content;
    private String file_path;
    /**
     * Nothing here relates file_size to file_transferred_size or thumbnail_size to
     * thumbnail_transferred_size; a caller deriving a ratio such as 512 of 2048 giving 25 percent
     * must itself handle null and a zero size.
     */
    private Long file_size;
    private Long file_transferred_size;
    private Integer thumbnail;
    private String thumbnail_path;
    private Long thumbnail_size;
    private Long thumbnail_transferred_size;
    private Integer seconds;
    private Integer transfer_status;
    private Integer thumbnail_transfer_status;
    private Integer retry_times;
    private Integer view_status;
    private String app_code;
    private Integer record_id;
    private String app_data_type;
    private String sender_name;
    private Integer sender_sex;
    private Integer sender_head_id;
    private String group_type;
    private Integer group_id;
    private Integer play_status;
    /**
     * The one camelCase field; its accessors getTemplateId and setTemplateId yield the bean
     * property "templateId", unlike the underscored names around it.
     */
    private Integer templateId;
    private Integer width;
    private Integer height;
    private Integer receivers_count;
    private String receivers;
    private String sender_dep_code;
    private String sender_dep_name;
    /**
     * Last field the full constructor assigns; everything declared below it is reachable only
     * through setters.
     */
    private String alarm_users;

    /**
     * This field and the three after it are left out of the full constructor, so a record built
     * that way has them null.
     */
    private String group_name;
    
    private String location_addr;
    
    private Integer receiver_sex;
    
    private Integer receiver_head_id;

    /**
     * Leaves every field null, so any getter returns null until the matching setter has run.
     */
    public Msg() {
    }

    /**
     * Sets only id; all 44 other fields stay null, which suits building a record that is
     * identified now and filled later.
     */
    public Msg(String id) {
        this.id = id;
    }

    /**
     * Parameters follow the field declaration order from id to alarm_users and are copied one to
     * one. Because many neighbouring parameters share a type, such as sender_id and receiver_id
     * both Integer, passing them in swapped order compiles and silently stores each value in the
     * other field.
     */
    public Msg(String id, Integer server_id, Integer org_id, Integer user_id, String directiond, Integer sender_id, Integer receiver_id, Date msg_time, Date create_time, String type, String content_type, String content, String file_path, Long file_size, Long file_transferred_size, Integer thumbnail, String thumbnail_path, Long thumbnail_size, Long thumbnail_transferred_size, Integer seconds, Integer transfer_status, Integer thumbnail_transfer_status, Integer retry_times, Integer view_status, String app_code, Integer record_id, String app_data_type, String sender_name, Integer sender_sex, Integer sender_head_id, String group_type, Integer group_id, Integer play_status, Integer templateId, Integer width, Integer height, Integer receivers_count, String receivers, String sender_dep_code, String sender_dep_name, String alarm_users) {
        this.id = id;
        this.server_id = server_id;
        this.org_id = org_id;
        this.user_id = user_id;
        this.directiond = directiond;
        this.sender_id = sender_id;
        this.receiver_id = receiver_id;
        this.msg_time = msg_time;
        this.create_time = create_time;
        this.type = type;
        this.content_type = content_type;
        this.content = content;
        this.file_path = file_path;
        this.file_size = file_size;
        this.file_transferred_size = file_transferred_size;
        this.thumbnail = thumbnail;
        this.thumbnail_path = thumbnail_path;
        this.thumbnail_size = thumbnail_size;
        this.thumbnail_transferred_size = thumbnail_transferred_size;
        this.seconds = seconds;
        this.transfer_status = transfer_status;
        this.thumbnail_transfer_status = thumbnail_transfer_status;
        this.retry_times = retry_times;
        this.view_status = view_status;
        this.app_code = app_code;
        this.record_id = record_id;
        this.app_data_type = app_data_type;
        this.sender_name = sender_name;
        this.sender_sex = sender_sex;
        this.sender_head_id = sender_head_id;
        this.group_type = group_type;
        this.group_id = group_id;
        this.play_status = play_status;
        this.templateId = templateId;
        this.width = width;
        this.height = height;
        this.receivers_count = receivers_count;
        this.receivers = receivers;
        this.sender_dep_code = sender_dep_code;
        this.sender_dep_name = sender_dep_name;
        this.alarm_users = alarm_users;
    }

    /**
     * Like every accessor in this class, this one stores or returns the reference unchanged, with
     * no null check or range check.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getServer_id() {
        return server_id;
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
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

    /**
     * Bean introspection names this property "directiond", spelled as the field is.
     */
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

    public Integer getReceiver_id() {
        return receiver_id;
    }

    public void setReceiver_id(Integer receiver_id) {
        this.receiver_id = receiver_id;
    }

    /**
     * Returns the stored Date instance itself, not a copy.
     */
    public Date getMsg_time() {
        return msg_time;
    }

    /**
     * Keeps the caller's Date instance, so later changes to it show up here.
     */
    public void setMsg_time(Date msg_time) {
        this.msg_time = msg_time;
    }

    public Date getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Date create_time) {
        this.create_time = create_time;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent_type() {
        return content_type;
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    /**
     * Returns null when no size was set, which differs from a size of 0L.
     */
    public Long getFile_size() {
        return file_size;
    }

    public void setFile_size(Long file_size) {
        this.file_size = file_size;
    }

    public Long getFile_transferred_size() {
        return file_transferred_size;
    }

    public void setFile_transferred_size(Long file_transferred_size) {
        this.file_transferred_size = file_transferred_size;
    }

    public Integer getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Integer thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail_path() {
        return thumbnail_path;
    }

    public void setThumbnail_path(String thumbnail_path) {
        this.thumbnail_path = thumbnail_path;
    }

    public Long getThumbnail_size() {
        return thumbnail_size;
    }

    public void setThumbnail_size(Long thumbnail_size) {
        this.thumbnail_size = thumbnail_size;
    }

    public Long getThumbnail_transferred_size() {
        return thumbnail_transferred_size;
    }

    public void setThumbnail_transferred_size(Long thumbnail_transferred_size) {
        this.thumbnail_transferred_size = thumbnail_transferred_size;
    }

    public Integer getSeconds() {
        return seconds;
    }

    public void setSeconds(Integer seconds) {
        this.seconds = seconds;
    }

    /**
     * Status and count fields are plain Integer values; no allowed range is enforced, so any value
     * including null or a negative number is kept.
     */
    public Integer getTransfer_status() {
        return transfer_status;
    }

    public void setTransfer_status(Integer transfer_status) {
        this.transfer_status = transfer_status;
    }

    public Integer getThumbnail_transfer_status() {
        return thumbnail_transfer_status;
    }

    public void setThumbnail_transfer_status(Integer thumbnail_transfer_status) {
        this.thumbnail_transfer_status = thumbnail_transfer_status;
    }

    public Integer getRetry_times() {
        return retry_times;
    }

    /**
     * Accepts any Integer; the class does not count retries itself.
     */
    public void setRetry_times(Integer retry_times) {
        this.retry_times = retry_times;
    }

    public Integer getView_status() {
        return view_status;
    }

    public void setView_status(Integer view_status) {
        this.view_status = view_status;
    }

    public String getApp_code() {
        return app_code;
    }

    public void setApp_code(String app_code) {
        this.app_code = app_code;
    }

    public Integer getRecord_id() {
        return record_id;
    }

    public void setRecord_id(Integer record_id) {
        this.record_id = record_id;
    }

    public String getApp_data_type() {
        return app_data_type;
    }

    public void setApp_data_type(String app_data_type) {
        this.app_data_type = app_data_type;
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

    public Integer getPlay_status() {
        return play_status;
    }

    public void setPlay_status(Integer play_status) {
        this.play_status = play_status;
    }

    /**
     * Returns templateId, the one property here without an underscore in its accessor name.
     */
    public Integer getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Integer templateId) {
        this.templateId = templateId;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getReceivers_count() {
        return receivers_count;
    }

    public void setReceivers_count(Integer receivers_count) {
        this.receivers_count = receivers_count;
    }

    /**
     * Holds the receivers as one String; this class neither splits it nor keeps it in step with
     * receivers_count.
     */
    public String getReceivers() {
        return receivers;
    }

    public void setReceivers(String receivers) {
        this.receivers = receivers;
    }

    public String getSender_dep_code() {
        return sender_dep_code;
    }

    public void setSender_dep_code(String sender_dep_code) {
        this.sender_dep_code = sender_dep_code;
    }

    public String getSender_dep_name() {
        return sender_dep_name;
    }

    public void setSender_dep_name(String sender_dep_name) {
        this.sender_dep_name = sender_dep_name;
    }

    public String getAlarm_users() {
        return alarm_users;
    }

    public void setAlarm_users(String alarm_users) {
        this.alarm_users = alarm_users;
    }

    /**
     * Only way to give group_name a value, because no constructor takes it.
     */
    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    /**
     * location_addr, like group_name, is set only through this setter pair.
     */
    public String getLocation_addr() {
        return location_addr;
    }

    public void setLocation_addr(String location_addr) {
        this.location_addr = location_addr;
    }

    /**
     * receiver_sex mirrors sender_sex in type but is outside the full constructor, so it stays
     * null unless set here.
     */
    public Integer getReceiver_sex() {
        return receiver_sex;
    }

    public void setReceiver_sex(Integer receiver_sex) {
        this.receiver_sex = receiver_sex;
    }

    public Integer getReceiver_head_id() {
        return receiver_head_id;
    }

    /**
     * Last of the four fields that only setters can fill.
     */
    public void setReceiver_head_id(Integer receiver_head_id) {
        this.receiver_head_id = receiver_head_id;
    }
    
}
