package com.priberel.taskmsg.ui.renxin;

import java.io.Serializable;

/*
 * 任讯标签/文件夹(邮件文件夹也用此类)
 */
public class RenXinFolderElement implements Serializable {
    private Integer id;
    private String name;
    private String color;//#rrggbb, #rgb 或 rgb(r,g,b)
    private int unread_num;
    private Integer category_id;
    private boolean head;//分组标题
    private boolean checked;
    private boolean clickable;

    public RenXinFolderElement() {
    }

    public RenXinFolderElement(String name, int unread_num) {
        this.name = name;
        this.unread_num = unread_num;
    }

    public RenXinFolderElement(String name, int id, String color) {
        this.name = name;
        this.id = id;
        this.color = color;
    }

    public RenXinFolderElement(boolean head, String name) {
        this.head = head;
        this.name = name;
    }

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public int getUnread_num() { return unread_num; }
    public void setUnread_num(int unread_num) { this.unread_num = unread_num; }
    public Integer getCategory_id() { return category_id; }
    public void setCategory_id(Integer category_id) { this.category_id = category_id; }
    public boolean isHead() { return head; }
    public boolean isChecked() { return checked; }
    public void setIsChecked(boolean checked) { this.checked = checked; }
    public boolean isClickable() { return clickable; }
    public void setClickable(boolean clickable) { this.clickable = clickable; }
}
