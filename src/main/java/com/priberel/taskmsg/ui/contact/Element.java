package com.priberel.taskmsg.ui.contact;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 组织树节点（部门/人员）及群组成员网格项（btnAdd/btnDel）
 */
public class Element implements Serializable {
    private int id;
    private String type;// user|dep|btnAdd|btnDel
    private String contentText;
    private int level;
    private int parendId;
    private boolean hasChildren;
    private boolean isExpanded;
    private boolean isChecked;
    private int sex;
    private int headId;
    private String code;
    private String depCode;
    private String depName;
    private String leftInfo;
    private String rightInfo;
    private String bottomInfo;

    public Element() {
    }

    public Element(int id, String contentText, String type) {
        this.id = id;
        this.contentText = contentText;
        this.type = type;
    }

    public Element(String type, String contentText, int level, int id, int parendId, boolean hasChildren, boolean isExpanded, int sex, int headId) {
        this.type = type;
        this.contentText = contentText;
        this.level = level;
        this.id = id;
        this.parendId = parendId;
        this.hasChildren = hasChildren;
        this.isExpanded = isExpanded;
        this.sex = sex;
        this.headId = headId;
    }

    // 服务端人员元组 [id, code, name, head_id, sex, dep_code, dep_name]
    public Element(String type, int id, String code, String contentText, int headId, int sex, String depCode, String depName) {
        this.type = type;
        this.id = id;
        this.code = code;
        this.contentText = contentText;
        this.headId = headId;
        this.sex = sex;
        this.depCode = depCode;
        this.depName = depName;
    }

    /**
     * 部门下（含子部门）所有人员id，格式 ",id,id..."，没有时返回""
     */
    public static String getDepUsers(int depId, ArrayList<Element> data) {
        StringBuilder sb = new StringBuilder();
        for (Element e : data) {
            if (e.getParendId() != depId) continue;
            if ("user".equals(e.getType())) {
                sb.append(",").append(e.getId());
            } else if ("dep".equals(e.getType()) && e.getId() != depId) {
                sb.append(getDepUsers(e.getId(), data));
            }
        }
        return sb.toString();
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getContentText() { return contentText; }
    public void setContentText(String contentText) { this.contentText = contentText; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getParendId() { return parendId; }
    public boolean isHasChildren() { return hasChildren; }
    public void setHasChildren(boolean hasChildren) { this.hasChildren = hasChildren; }
    public boolean isExpanded() { return isExpanded; }
    public void setExpanded(boolean isExpanded) { this.isExpanded = isExpanded; }
    public boolean isChecked() { return isChecked; }
    public void setIsChecked(boolean isChecked) { this.isChecked = isChecked; }
    public int getSex() { return sex; }
    public void setSex(int sex) { this.sex = sex; }
    public int getHeadId() { return headId; }
    public void setHeadId(int headId) { this.headId = headId; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getDepCode() { return depCode; }
    public void setDepCode(String depCode) { this.depCode = depCode; }
    public String getDepName() { return depName; }
    public void setDepName(String depName) { this.depName = depName; }
    public String getLeftInfo() { return leftInfo; }
    public String getRightInfo() { return rightInfo; }
    public String getBottomInfo() { return bottomInfo; }
}
