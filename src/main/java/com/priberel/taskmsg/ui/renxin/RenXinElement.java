/*
 * Holds one item as a serializable record: identifiers, sender and recipient names, times, status
 * codes, attachment counts and image resource names, plus the isDir and parent_id pair that places
 * it in a tree. Every field is reached only through its getter and setter, and nothing is derived
 * or checked. The no-argument constructor leaves everything at its default. The seven-argument
 * constructor fills the id, parent, sender, title, directory flag, type and send time in one step.
 */
package com.priberel.taskmsg.ui.renxin;

import java.io.Serializable;
import java.util.Date;

/**
 办件类
 */
public class RenXinElement implements Serializable {
    //任信标识
    private Integer id;
    //收文ID
    private Integer org_id;
    //办件模版ID
    private Integer template_id;
    //自己ID
    private Integer self_id;
    //对方ID
    private String other_id;
    //发件人
    private String sender_name;
    //收件人
    private String other_name;
    //发送时间
    private Date sendtime;
    //标题
    private String title;
    //发送状态
    private Integer send_status;
    //接收状态
    private Integer receive_status;
    //类型
    private Integer type;
    //允许流转
    private Integer allow_flow;
    //最后更新
    private Date last_update;
    /**
     * These three fields have no comment and no logic here; they are stored and returned as given.
     */
    private Integer tag_id;
    private String last_summary;
    private String tag_color;
    //讨论
    private Integer discuss_count;
    //照片
    private Integer photo_count;
    //附件
    private Integer attch_count;
    //语音
    private Integer voice_seconds;
    //收件人数
    private Integer receivers_count;

    private String headName;//头像资源
    private String draftName;//底图资源
    /**
     * By the field's own comment, 0 marks a directory and 1 a non-directory, so an object built
     * with the no-argument constructor counts as a non-directory until setIsDir changes it.
     */
    private int isDir=1;//是否是目录,0:是；1：否；
    /**
     * Being a primitive int, parent_id defaults to 0 rather than null, so callers cannot tell an
     * unset parent from a parent whose id is 0.
     */
    private int parent_id;//父节点
    //蔓延式用户头像
    private Integer head_id;
    private Integer sex;
    /**
     * Defaults to false; the accessors are isCheck and setCheck, so bean-style tools see this as a
     * boolean property named check.
     */
    private boolean isCheck;//是否打开

	public boolean isCheck() {
		return isCheck;
	}
	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
	/**
	 * All Integer getters return null for a field that was never set; unboxing such a value into
	 * an int throws NullPointerException.
	 */
	public void setId(Integer id) { this.id = id; }
    public Integer getId() {return id;}
    public Integer getOrg_id() {return org_id;}
    public void setOrg_id(Integer org_id) { this.org_id = org_id; }
    public Integer getTemplate_id() {return template_id;}
    public void setTemplate_id(Integer template_id) { this.template_id = template_id; }
    public Integer getSelf_id() { return self_id; }
    public void setSelf_id(Integer self_id) {this.self_id = self_id;}
    public String getOther_id() { return other_id; }
    public void setOther_id(String other_id) { this.other_id = other_id;}
    public String getSender_name() {return sender_name;}
    public void setSender_name(String sender_name) {this.sender_name = sender_name;}
    public String getOther_name() {return other_name;}
    public void setOther_name(String other_name) { this.other_name = other_name; }
    /**
     * Date values are stored and returned by reference, so a caller that later mutates the Date it
     * passed in also changes this record.
     */
    public Date getSendtime() {return sendtime;}
    public void setSendtime(Date sendtime) { this.sendtime = sendtime;}
    public String getTitle() {return title;}
    public void setTitle(String title) {this.title = title;}
    public Integer getSend_status() {return send_status;}
    public void setSend_status(Integer send_status) {this.send_status = send_status;}
    public Integer getReceive_status() { return receive_status;}
    public void setReceive_status(Integer receive_status) {this.receive_status = receive_status;}
    public Integer getType() {return type;}
    public void setType(Integer type) {this.type = type;}
    public Integer getAllow_flow() {return allow_flow;}
    public void setAllow_flow(Integer allow_flow) {this.allow_flow = allow_flow;}
    public Date getLast_update() {return last_update;}
    public void setLast_update(Date last_update) { this.last_update = last_update;}
    public Integer getTag_id() { return tag_id;}
    public void setTag_id(Integer tag_id) { this.tag_id = tag_id;}
    public String getLast_summary() {return last_summary;}
    public void setLast_summary(String last_summary) {this.last_summary = last_summary;}
    public String getTag_color() {return tag_color;}
    public void setTag_color(String tag_color) {this.tag_color = tag_color;}
    public Integer getDiscuss_count() { return discuss_count;}
    public void setDiscuss_count(Integer discuss_count) { this.discuss_count = discuss_count;}
    public Integer getPhoto_count() { return photo_count; }
    public void setPhoto_count(Integer photo_count) { this.photo_count = photo_count;}
    public Integer getAttch_count() {return attch_count;}
    public void setAttch_count(Integer attch_count) { this.attch_count = attch_count;}
    public Integer getVoice_seconds() { return voice_seconds;}
    public void setVoice_seconds(Integer voice_seconds) { this.voice_seconds = voice_seconds;}
    public Integer getReceivers_count() {return receivers_count;}
    public void setReceivers_count(Integer receivers_count) { this.receivers_count = receivers_count;}
    public String getHeadName() {
        return headName;
    }
    public void setHeadName(String headName) {
        this.headName = headName;
    }
    public String getDraftName() {
        return draftName;
    }
    public void setDraftName(String draftName) {
        this.draftName = draftName;
    }

    public RenXinElement() {
    }
    /**
     * id and type arrive as primitive ints and are autoboxed into their Integer fields. Every
     * field not passed here stays null, or 0 for parent_id.
     */
    public RenXinElement(int id, int parent_id, String sender_name, String title, int isDir, int type, Date sendtime) {
            this.id = id;
            this.parent_id = parent_id;
            this.sender_name = sender_name;
            this.title = title;
            this.isDir=isDir;
            this.type=type;
            this.sendtime=sendtime;
        }

    public int getIsDir() {
        return isDir;
    }

    public void setIsDir(int isDir) {
        this.isDir = isDir;
    }

    public int getParent_id() {
        return parent_id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }
	public Integer getHead_id() {
		return head_id;
	}
	public void setHead_id(Integer head_id) {
		this.head_id = head_id;
	}
	public Integer getSex() {
		return sex;
	}
	public void setSex(Integer sex) {
		this.sex = sex;
	}
}
