package com.priberel.taskmsg.ui.contact;

import java.io.Serializable;

/**
 * 通讯录列表项：分组标题、组织部门/人员、群组、外部联系人（外部联系人由Gson按字段名构造）
 */
public class ContactsElement implements Serializable {
    private int id;
    private String name;
    private Integer group_id;
    private String mobile;
    private String email;
    private int sex;
    private String address;
    private String company;
    private String tel_short;
    private String tel_work;
    private String tel_home;
    private String tel_other;

    private String type;// dep|user，或群组分类名（"系统群组"等）
    private String itemType;// 群组的groupType
    private int level;
    private int parendId;
    private boolean hasChildren;
    private boolean haveChildren = true;
    private boolean isExpanded;
    private boolean isChecked;
    private int headId;
    private int count;
    private boolean isMine;
    private int allowApplyJoin;
    private String description;
    private String leftInfo;
    private String rightInfo;
    private String bottomInfo;
    private String onlineStatus;// 0离线 1电脑 2手机 其它:都在线

    public ContactsElement() {
    }

    // 分组标题
    public ContactsElement(int id, String name, int level) {
        this.id = id;
        this.name = name;
        this.level = level;
    }

    // 组织部门或人员
    public ContactsElement(String type, String contentText, int level, int id, int parendId, boolean hasChildren, boolean isExpanded, int sex, int headId) {
        this.type = type;
        this.name = contentText;
        this.level = level;
        this.id = id;
        this.parendId = parendId;
        this.hasChildren = hasChildren;
        this.isExpanded = isExpanded;
        this.sex = sex;
        this.headId = headId;
    }

    // 群组
    public ContactsElement(int id, String name, int level, String type, String itemType, int group_id, int count, boolean isMine, int headId, int allowApplyJoin, String description) {
        this.id = id;
        this.name = name;
        this.level = level;
        this.type = type;
        this.itemType = itemType;
        this.group_id = group_id;
        this.count = count;
        this.isMine = isMine;
        this.headId = headId;
        this.allowApplyJoin = allowApplyJoin;
        this.description = description;
    }

    // 外部联系人
    public ContactsElement(int id, int level, int group_id, String name, String mobile, String email, int sex, String address, String company,
                           String tel_short, String tel_work, String tel_home, String tel_other) {
        this.id = id;
        this.level = level;
        this.group_id = group_id;
        this.name = name;
        this.mobile = mobile;
        this.email = email;
        this.sex = sex;
        this.address = address;
        this.company = company;
        this.tel_short = tel_short;
        this.tel_work = tel_work;
        this.tel_home = tel_home;
        this.tel_other = tel_other;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getContentText() { return name; }
    public String getType() { return type; }
    public String getItemType() { return itemType; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getParendId() { return parendId; }
    public boolean isHasChildren() { return hasChildren; }
    public boolean isHaveChildren() { return haveChildren; }
    public void setHaveChildren(boolean haveChildren) { this.haveChildren = haveChildren; }
    public boolean isExpanded() { return isExpanded; }
    public void setExpanded(boolean isExpanded) { this.isExpanded = isExpanded; }
    public boolean isChecked() { return isChecked; }
    public void setIsChecked(boolean isChecked) { this.isChecked = isChecked; }
    public int getSex() { return sex; }
    public int getHeadId() { return headId; }
    public int getCount() { return count; }
    public boolean isMine() { return isMine; }
    public int getAllowApplyJoin() { return allowApplyJoin; }
    public String getDescription() { return description; }
    public String getLeftInfo() { return leftInfo; }
    public void setLeftInfo(String leftInfo) { this.leftInfo = leftInfo; }
    public String getRightInfo() { return rightInfo; }
    public void setRightInfo(String rightInfo) { this.rightInfo = rightInfo; }
    public String getBottomInfo() { return bottomInfo; }
    public void setBottomInfo(String bottomInfo) { this.bottomInfo = bottomInfo; }
    public String getOnlineStatus() { return onlineStatus; }
    public void setOnlineStatus(String onlineStatus) { this.onlineStatus = onlineStatus; }
    public Integer getGroup_id() { return group_id; }
    public String getMobile() { return mobile; }
    public String getEmail() { return email; }
    public String getAddress() { return address; }
    public String getCompany() { return company; }
    public String getTel_short() { return tel_short; }
    public String getTel_work() { return tel_work; }
    public String getTel_home() { return tel_home; }
    public String getTel_other() { return tel_other; }
}
