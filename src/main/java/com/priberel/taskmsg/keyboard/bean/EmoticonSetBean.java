package com.priberel.taskmsg.keyboard.bean;

import java.util.ArrayList;

/**
 * 一组表情：每页 line 行 row 列，可带删除键
 */
public class EmoticonSetBean {
    private String name;
    private int line;
    private int row;
    private String iconUri;
    private boolean showDelBtn;
    private ArrayList<EmoticonBean> emoticonList;

    public EmoticonSetBean(String name, int line, int row, String iconUri, boolean showDelBtn, ArrayList<EmoticonBean> emoticonList) {
        this.name = name;
        this.line = line;
        this.row = row;
        this.iconUri = iconUri;
        this.showDelBtn = showDelBtn;
        this.emoticonList = emoticonList;
    }

    public String getName() { return name; }
    public int getLine() { return line; }
    public int getRow() { return row; }
    public String getIconUri() { return iconUri; }
    public boolean isShowDelBtn() { return showDelBtn; }
    public ArrayList<EmoticonBean> getEmoticonList() { return emoticonList; }

    /** 每页可放的表情数（不含删除键） */
    public int getPageSize() {
        return Math.max(1, line * row - (showDelBtn ? 1 : 0));
    }

    public int getPageCount() {
        return Math.max(1, (emoticonList.size() + getPageSize() - 1) / getPageSize());
    }
}
