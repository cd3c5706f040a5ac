package com.priberel.taskmsg.ui.contact;

import com.google.gson.annotations.SerializedName;

/**
 * sys:dep/getSubDepAndUsers 返回的部门/人员（Gson构造）
 */
public class ContactBean {
    private Integer id;
    private String name;
    private String code;
    private String category;// "dep" 或 null（人员）
    private boolean check;
    private Integer head_id;
    private Integer sex;
    private String onlineStatus;
    @SerializedName(value = "leftInfo", alternate = {"left"})
    private String leftInfo;
    @SerializedName(value = "rightInfo", alternate = {"right"})
    private String rightInfo;
    @SerializedName(value = "bottomInfo", alternate = {"bottom"})
    private String bottomInfo;

    public ContactBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public ContactBean(int id, String name, String code, String category) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.category = category;
    }

    public Integer getId() { return id; }
    public String getName() { return name; }
    public String getCode() { return code; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public boolean getCheck() { return check; }
    public void setCheck(boolean check) { this.check = check; }
    public Integer getHead_id() { return head_id; }
    public void setHead_id(Integer head_id) { this.head_id = head_id; }
    public Integer getSex() { return sex; }
    public void setSex(Integer sex) { this.sex = sex; }
    public String getOnlineStatus() { return onlineStatus; }
    public void setOnlineStatus(String onlineStatus) { this.onlineStatus = onlineStatus; }
    public String getLeftInfo() { return leftInfo; }
    public String getRightInfo() { return rightInfo; }
    public String getBottomInfo() { return bottomInfo; }
}
