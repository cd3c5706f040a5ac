package com.priberel.taskmsg.ui.netdisc;

import java.util.Date;

/**
 * 网盘文件的一个版本（listFileVersion 的行，也作为本地缓存 taskmsg_netdisk/文件id 的内容）
 */
public class NetDiskVersionInfo {
    private Integer id;
    private Integer file_id;
    private String version;
    private String name;
    private String code;
    private Long size;
    private Integer create_uid;
    private String creater_name;
    private Date create_time;
    private Integer head_id;
    private Integer sex;
    private Long lastModified;   // 本地文件的最后修改时间

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Integer getFile_id() { return file_id; }
    public void setFile_id(Integer file_id) { this.file_id = file_id; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public Long getSize() { return size; }
    public void setSize(Long size) { this.size = size; }
    public Integer getCreate_uid() { return create_uid; }
    public void setCreate_uid(Integer create_uid) { this.create_uid = create_uid; }
    public String getCreater_name() { return creater_name; }
    public void setCreater_name(String creater_name) { this.creater_name = creater_name; }
    public Date getCreate_time() { return create_time; }
    public void setCreate_time(Date create_time) { this.create_time = create_time; }
    public Integer getHead_id() { return head_id; }
    public void setHead_id(Integer head_id) { this.head_id = head_id; }
    public Integer getSex() { return sex; }
    public void setSex(Integer sex) { this.sex = sex; }
    public Long getLastModified() { return lastModified; }
    public void setLastModified(Long lastModified) { this.lastModified = lastModified; }
}
