/*
 * Holds one schedule entry for display: its times, all-day flag, text, voice clip and image list,
 * plus a playing flag that the adapter sets and clears to track which voice row is playing.
 */
package com.priberel.taskmsg.ui.schedule;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ScheduleElement implements Serializable {
	/**
	 * Ids and counts are stored as int, so the Integer getters box them and the Integer setters
	 * unbox their argument; passing null throws a NullPointerException.
	 */
	private int id;//日程安排ID
	private int org_id;//机构ID
	private int user_id;//用户ID
	private Date begin_time;//开始时间
	private Date end_time;//结束时间
	/**
	 * A value of 1 makes the adapter show 全天 in place of the start time.
	 */
	private int all_day;//是否全天(1=全天)
	/**
	 * The adapter shows a voice bar only when this code is non-empty and voice_second is above 0.
	 * The code also names the cached .amr file.
	 */
	private String voice_code;//语音编码
	private int voice_second;//语音持续时长
	private String voice_path;//语音地址
	private String content;//文字内容
	private String remind_type;//提醒类型
	private int remind_value;//提醒值
	private int look_auth;//能否被他人查看
	private Date createtime;//创建时间

    /**
     * Null or empty hides the image grid. Its size picks the grid's column count.
     */
    private List<String> images;
    /**
     * Not marked transient, so it is serialized along with the entry data.
     */
    private boolean playing;
	
    
    /**
     * The adapter compares ids through intValue to find the other elements whose flags it clears.
     */
    public Integer getId() {
        return id;
    }
    public void setId(Integer value) {
        this.id = value;
    }
    
    public Integer getOrg_Id() {
        return org_id;
    }
    public void setOrg_Id(Integer value) {
        this.org_id = value;
    }

    public Integer getUser_Id() {
        return user_id;
    }
    public void setUser_Id(Integer value) {
        this.user_id = value;
    }

    public void setVoice_Path(String value) {
        this.voice_path = value;
    }
    public String getVoice_Path() {
        return voice_path;
    }

    public Date getBegin_Time() {
        return begin_time;
    }
    public void setBegin_Time(Date value) {
        this.begin_time = value;
    }

    public Date getEnd_Time() {
        return end_time;
    }
    public void setEnd_Time(Date value) {
        this.end_time = value;
    }

    public Integer getAll_Day() {
        return all_day;
    }
    public void setAll_Day(Integer value) {
        this.all_day = value;
    }

    public String getContent() {
        return content;
    }
    public void setContent(String value) {
        this.content = value;
    }

    public String getVoice_Code() {
        return voice_code;
    }
    public void setVoice_Code(String value) {
        this.voice_code = value;
    }

    public int getVoice_Second() {
        return voice_second;
    }
    public void setVoice_Second(int value) {
        this.voice_second = value;
    }
    
    public String getRemind_Type() {
        return remind_type;
    }
    public void setRemind_Type(String value) {
        this.remind_type = value;
    }
    
    public int getRemind_Value() {
        return remind_value;
    }
    public void setRemind_Value(int value) {
        this.remind_value = value;
    }
    
    public int getLook_Auth() {
        return look_auth;
    }
    public void setLook_Auth(int value) {
        this.look_auth = value;
    }

    public Date getCreatetime() {
        return createtime;
    }
    public void setcCreatetime(Date value) {
        this.createtime = value;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
    
}
