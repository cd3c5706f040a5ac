package com.priberel.taskmsg.ui.netdisc;

/**
 * 网盘文件/文件夹的一条权限记录（listFileAuth / listFolderAuth 的行）
 */
public class NetDiskAuthInfo {
    private int id;
    private Integer folder_id;
    private Integer file_id;
    private String owner_type;   // user | dep | group
    private Integer owner_id;
    private String owner_name;
    private Integer head_id;
    private Integer sex;
    private int full;            // 完全控制
    private int write;           // 写入
    private int modify;          // 修改
    private int down;            // 下载
    private int read;            // 阅读
    private int list;            // 列表

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public Integer getFolder_id() { return folder_id; }
    public void setFolder_id(Integer folder_id) { this.folder_id = folder_id; }
    public Integer getFile_id() { return file_id; }
    public void setFile_id(Integer file_id) { this.file_id = file_id; }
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
    public int getFull() { return full; }
    public void setFull(int full) { this.full = full; }
    public int getWrite() { return write; }
    public void setWrite(int write) { this.write = write; }
    public int getModify() { return modify; }
    public void setModify(int modify) { this.modify = modify; }
    public int getDown() { return down; }
    public void setDown(int down) { this.down = down; }
    public int getRead() { return read; }
    public void setRead(int read) { this.read = read; }
    public int getList() { return list; }
    public void setList(int list) { this.list = list; }
}
