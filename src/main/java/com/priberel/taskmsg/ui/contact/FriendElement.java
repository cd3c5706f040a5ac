package com.priberel.taskmsg.ui.contact;

import java.util.Date;

/**
 * 查找用户结果、好友/角色申请列表项
 */
public class FriendElement {
    private String name;
    private int id;
    private int sex;
    private int head_id;
    private String head_code;
    private String content;
    private Date applyTime;

    public FriendElement(String name, int id, int sex, int head_id, String head_code) {
        this.name = name;
        this.id = id;
        this.sex = sex;
        this.head_id = head_id;
        this.head_code = head_code;
    }

    public FriendElement(String name, int id, int sex, int head_id, String head_code, String content, Date applyTime) {
        this(name, id, sex, head_id, head_code);
        this.content = content;
        this.applyTime = applyTime;
    }

    public String getName() { return name; }
    public int getId() { return id; }
    public int getSex() { return sex; }
    public int getHead_id() { return head_id; }
    public String getHead_code() { return head_code; }
    public String getContent() { return content; }
    public Date getApplyTime() { return applyTime; }
}
