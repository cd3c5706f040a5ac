package com.priberel.taskmsg.ui.renxin;

import java.io.Serializable;
import java.util.Date;

/*
 * 任讯回复
 */
public class Discuss implements Serializable {
    private Integer id;
    private Integer creater_id;
    private String creater_name;
    private Date createtime;
    private String content;
    private String type;//text,location,voice,photo,file,html
    private Double location_longitude;
    private Double location_latitude;
    private String location_address;
    private String file_code;
    private String file_name;
    private String file_path;
    private Long file_size;
    private Integer voice_seconds;
    private Integer head_id;
    private Integer sex;
    private String depCode;
    private String depName;
    private transient double progress;
    private transient boolean playing;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public Integer getCreater_id() { return creater_id; }
    public void setCreater_id(Integer creater_id) { this.creater_id = creater_id; }
    public String getCreater_name() { return creater_name; }
    public void setCreater_name(String creater_name) { this.creater_name = creater_name; }
    public Date getCreatetime() { return createtime; }
    public void setCreatetime(Date createtime) { this.createtime = createtime; }
    public String getContent() { return content; }
    public void setContent(String content) { this.content = content; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Double getLocation_longitude() { return location_longitude; }
    public void setLocation_longitude(Double location_longitude) { this.location_longitude = location_longitude; }
    public Double getLocation_latitude() { return location_latitude; }
    public void setLocation_latitude(Double location_latitude) { this.location_latitude = location_latitude; }
    public String getLocation_address() { return location_address; }
    public void setLocation_address(String location_address) { this.location_address = location_address; }
    public String getFile_code() { return file_code; }
    public void setFile_code(String file_code) { this.file_code = file_code; }
    public String getFile_name() { return file_name; }
    public void setFile_name(String file_name) { this.file_name = file_name; }
    public String getFile_path() { return file_path; }
    public void setFile_path(String file_path) { this.file_path = file_path; }
    public Long getFile_size() { return file_size; }
    public void setFile_size(Long file_size) { this.file_size = file_size; }
    public Integer getVoice_seconds() { return voice_seconds; }
    public void setVoice_seconds(Integer voice_seconds) { this.voice_seconds = voice_seconds; }
    public Integer getHead_id() { return head_id; }
    public Integer getSex() { return sex; }
    public String getDepCode() { return depCode; }
    public String getDepName() { return depName; }
    public double getProgress() { return progress; }
    public void setProgress(double progress) { this.progress = progress; }
    public boolean isPlaying() { return playing; }
    public void setPlaying(boolean playing) { this.playing = playing; }
}
