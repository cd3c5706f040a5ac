package com.priberel.taskmsg.ui.netdisc;

import java.util.Date;

/**
 * 旧版网盘（minva netdisc/*）的文件或文件夹
 */
public class NetdiscElement {
    private Integer id;
    private String type;          // folder | file
    private String name;          // 文件夹名称
    private String file_name;
    private String file_code;
    private Long file_size;
    private Integer creator_id;
    private String creator_name;
    private Date createtime;
    private Integer look_auth;    // 0 个人 1 公共
    private double progress;      // 传输进度
    private int transferring;     // 1 正在传输

    public Integer getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFile_name() { return file_name; }
    public void setFile_name(String file_name) { this.file_name = file_name; }
    public String getFile_code() { return file_code; }
    public void setFile_code(String file_code) { this.file_code = file_code; }
    public Long getFile_size() { return file_size; }
    public void setFile_size(long file_size) { this.file_size = file_size; }
    public Integer getCreator_id() { return creator_id; }
    public void setCreator_id(Integer creator_id) { this.creator_id = creator_id; }
    public String getCreator_name() { return creator_name; }
    public void setCreator_name(String creator_name) { this.creator_name = creator_name; }
    public Date getCreatetime() { return createtime; }
    public void setCreatetime(Date createtime) { this.createtime = createtime; }
    public Integer getLook_auth() { return look_auth; }
    public void setLook_auth(Integer look_auth) { this.look_auth = look_auth; }
    public double getProgress() { return progress; }
    public void setProgress(double progress) { this.progress = progress; }
    public int getTransferring() { return transferring; }
    public void setTransferring(int transferring) { this.transferring = transferring; }
}
