package com.priberel.taskmsg.ui.renxin;

/*
 * 列表选择项
 */
public class DataListBean {
    private String text;
    private String value;
    private boolean check;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public boolean isCheck() { return check; }
    public void setCheck(boolean check) { this.check = check; }
}
