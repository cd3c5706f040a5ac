package com.priberel.taskmsg.ui.album;

import java.util.Date;

/**
 * 相册项：文件夹（folders）或照片（photos/file），含上传下载进度
 */
public class AlbumElement {
    private Integer id;
    private int org_id;
    private Integer parent_id;
    private String name;
    private int look_auth;
    private int creator_id;
    private String creator_name;
    private Date createtime;
    private String type;
    private String conver_code;
    private String file_code;
    private Integer folder_id;
    private String file_name;
    private long file_size;
    private double progress;
    private int transferring;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public int getOrg_id() { return org_id; }
    public void setOrg_id(int org_id) { this.org_id = org_id; }
    public Integer getParent_id() { return parent_id; }
    public void setParent_id(Integer parent_id) { this.parent_id = parent_id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getLook_auth() { return look_auth; }
    public void setLook_auth(int look_auth) { this.look_auth = look_auth; }
    public int getCreator_id() { return creator_id; }
    public void setCreator_id(int creator_id) { this.creator_id = creator_id; }
    public String getCreator_name() { return creator_name; }
    public void setCreator_name(String creator_name) { this.creator_name = creator_name; }
    public Date getCreatetime() { return createtime; }
    public void setCreatetime(Date createtime) { this.createtime = createtime; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getConver_code() { return conver_code; }
    public void setConver_code(String conver_code) { this.conver_code = conver_code; }
    public String getFile_code() { return file_code; }
    public void setFile_code(String file_code) { this.file_code = file_code; }
    public Integer getFolder_id() { return folder_id; }
    public void setFolder_id(Integer folder_id) { this.folder_id = folder_id; }
    public String getFile_name() { return file_name; }
    public void setFile_name(String file_name) { this.file_name = file_name; }
    public long getFile_size() { return file_size; }
    public void setFile_size(long file_size) { this.file_size = file_size; }
    public double getProgress() { return progress; }
    public void setProgress(double progress) { this.progress = progress; }
    public int getTransferring() { return transferring; }
    public void setTransferring(int transferring) { this.transferring = transferring; }
}
