package com.priberel.taskmsg.ui.renxin;

import java.io.Serializable;

/*
 * 任讯模板或模板分类
 */
public class TemplateInfo implements Serializable {
    private Integer id;
    private String name;
    private Integer category_id;
    private String message;
    private int type_id;//列表分组ID
    private String type;//列表分组名称
    private Integer allow_reply;
    private Integer allow_forward;
    private Integer confirm_finish;
    private Integer allow_circulate;
    private Integer allow_assign;
    private Integer allow_tag;
    private Integer allow_archive;
    private Integer allow_remind;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getCategory_id() { return category_id; }
    public void setCategory_id(Integer category_id) { this.category_id = category_id; }
    public String getMessage() { return message; }
    public int getType_id() { return type_id; }
    public void setType_id(int type_id) { this.type_id = type_id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Integer getAllow_reply() { return allow_reply; }
    public Integer getAllow_forward() { return allow_forward; }
    public Integer getConfirm_finish() { return confirm_finish; }
    public Integer getAllow_circulate() { return allow_circulate; }
    public Integer getAllow_assign() { return allow_assign; }
    public Integer getAllow_tag() { return allow_tag; }
    public Integer getAllow_archive() { return allow_archive; }
    public Integer getAllow_remind() { return allow_remind; }
}
