package com.priberel.taskmsg.ui.chat;

/**
 * 聊天“+”面板中的功能项；icon 为 drawable 资源名
 */
public class AppBean {
    private int id;
    private String icon;
    private String funcName;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getFuncName() { return funcName; }
    public void setFuncName(String funcName) { this.funcName = funcName; }
}
