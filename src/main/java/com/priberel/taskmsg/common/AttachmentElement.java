package com.priberel.taskmsg.common;

import java.util.Date;

/**
 * 附件列表中的一个附件（sys/app/getAttachList、task/getAttachList 返回的 attachList）
 */
public class AttachmentElement {
    private Long id;
    // 附件编码
    private String code;
    // 文件名
    private String name;
    // 文件大小
    private Long size;
    // 文件类型
    private String type;
    // 上传时间
    private Date upload_time;
    // 上传人
    private Integer uploader_id;
    private String uploader_name;

    public Long getId() {
        return id;
    }
    public void setId(Long id) {
        this.id = id;
    }
    public String getCode() {
        return code;
    }
    public void setCode(String code) {
        this.code = code;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public Long getSize() {
        return size;
    }
    public void setSize(Long size) {
        this.size = size;
    }
    public String getType() {
        return type;
    }
    public void setType(String type) {
        this.type = type;
    }
    public Date getUpload_time() {
        return upload_time;
    }
    public void setUpload_time(Date upload_time) {
        this.upload_time = upload_time;
    }
    public Integer getUploader_id() {
        return uploader_id;
    }
    public void setUploader_id(Integer uploader_id) {
        this.uploader_id = uploader_id;
    }
    public String getUploader_name() {
        return uploader_name;
    }
    public void setUploader_name(String uploader_name) {
        this.uploader_name = uploader_name;
    }
}
