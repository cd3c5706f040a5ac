/*
 * Plain bean that Gson fills from each attachList entry of the getAttachList response, matching
 * JSON keys to these field names.
 */
package com.priberel.taskmsg.ui.workcircle;

import java.util.Date;

public class WorkcircleAttachs {
    /**
     * The display name, and also the cache file name once .jpg is swapped for .timg.
     */
    private String name;
    /**
     * Boxed, so an entry without an id leaves it null.
     */
    private Integer id;
    /**
     * Names the cache subdirectory of the file and is the value that download broadcasts are
     * matched on.
     */
    private String code;
    private long size;
    /**
     * Parsed by the Gson instance that Utility.CreateGson returns.
     */
    private Date upload_time;
    private String type;
    private Integer uploader_id;
    private String uploader_name;

    public void setName(String name) {
        this.name = name;
    }
    public String getName(){
        return this.name;
    }

    public void setId(Integer id) {
        this.id = id;
    }
    public Integer getId(){
        return this.id;
    }

    public void setCode(String code) {
        this.code = code;
    }
    public String getCode(){
        return this.code;
    }

    public void setSize(long size) {
        this.size = size;
    }
    public long getSize(){
        return this.size;
    }

    public void setUpload_time(Date upload_time) {
        this.upload_time = upload_time;
    }
    public Date getUpload_time(){
        return this.upload_time;
    }

    public void setType(String type) {
        this.type = type;
    }
    public String getType(){
        return this.type;
    }

    public void setUploader_id(Integer uploader_id) {
        this.uploader_id = uploader_id;
    }
    public Integer getUploader_id(){
        return this.uploader_id;
    }

    public void setUploader_name(String uploader_name) {
        this.uploader_name = uploader_name;
    }
    public String getUploader_name(){
        return this.uploader_name;
    }
}
