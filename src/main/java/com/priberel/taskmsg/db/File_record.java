package com.priberel.taskmsg.db;

import java.util.Date;

public class File_record {

    private String id;
    private Integer org_id;
    private Integer user_id;
    private Integer group_id;
    private Integer other_id;
    private String type;
    private String category;
    private String group_type;
    private String group_name;
    private String file_name;
    private String file_path;
    private Long file_size;
    private Date create_time;

    private boolean checked;

    public File_record() {
    }

    public File_record(String id) {
        this.id = id;
    }

    public File_record(String id, Integer org_id, Integer user_id, Integer group_id, Integer other_id, String type, String category, String group_type, String group_name, String file_name, String file_path, Long file_size, Date create_time) {
        this.id = id;
        this.org_id = org_id;
        this.user_id = user_id;
        this.group_id = group_id;
        this.other_id = other_id;
        this.type = type;
        this.category = category;
        this.group_type = group_type;
        this.group_name = group_name;
        this.file_name = file_name;
        this.file_path = file_path;
        this.file_size = file_size;
        this.create_time = create_time;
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

    public Integer getOther_id() {
        return other_id;
    }

    public void setOther_id(Integer other_id) {
        this.other_id = other_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGroup_type() {
        return group_type;
    }

    public void setGroup_type(String group_type) {
        this.group_type = group_type;
    }

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public Long getFile_size() {
        return file_size;
    }

    public void setFile_size(Long file_size) {
        this.file_size = file_size;
    }

    public Date getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Date create_time) {
        this.create_time = create_time;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
