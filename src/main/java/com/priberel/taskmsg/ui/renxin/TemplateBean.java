package com.priberel.taskmsg.ui.renxin;

import java.io.Serializable;

/*
 * 模板字段
 */
public class TemplateBean implements Serializable {
    private Integer id;
    private Integer index;
    private String name;
    private String type;//text,textarea,switch,number,money,password,email,mobile,tel,postCode,idCard,user,dep,location,barcode,date,time,datetime,list,voice,file,photo,camera
    private Integer multi;
    private Integer not_null;
    private Integer show_icon;
    private Integer show_label;
    private String texts;//逗号分隔
    private String values;//逗号分隔
    private Integer top_spacing;
    private Integer bottom_spacing;

    public Integer getId() { return id; }
    public Integer getIndex() { return index; }
    public String getName() { return name; }
    public String getType() { return type; }
    public Integer getMulti() { return multi; }
    public Integer getNot_null() { return not_null; }
    public Integer getShow_icon() { return show_icon; }
    public Integer getShow_label() { return show_label; }
    public String getTexts() { return texts; }
    public String getValues() { return values; }
    public Integer getTop_spacing() { return top_spacing; }
    public Integer getBottom_spacing() { return bottom_spacing; }
}
