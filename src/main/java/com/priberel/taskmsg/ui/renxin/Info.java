package com.priberel.taskmsg.ui.renxin;

import java.io.Serializable;

/*
 * 附件/图片信息(网盘文件另带来源、权限、上传者和时间)
 */
public class Info implements Serializable {
    private String name;
    private String code;
    private long size;
    private String source;//"netdisk"
    private String look;//"personal"|"public"
    private Integer create_uid;
    private String time;//yyyy-MM-dd HH:mm:ss

    public Info() {
    }

    public Info(String name, String code, long size) {
        this.name = name;
        this.code = code;
        this.size = size;
    }

    public Info(String name, String code, long size, String source, String look, Integer create_uid, String time) {
        this(name, code, size);
        this.source = source;
        this.look = look;
        this.create_uid = create_uid;
        this.time = time;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public String getSource() { return source; }
    public String getLook() { return look; }
    public Integer getCreate_uid() { return create_uid; }
    public String getTime() { return time; }
}
