package com.priberel.taskmsg.ui.workReport;

import com.priberel.taskmsg.ui.workcircle.WorkcircleDiscuss;
import com.priberel.taskmsg.ui.workcircle.WorkcirclePraises;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * 工作汇报
 */
public class ReportElement implements Serializable {
    private Integer id;
    private Integer user_id;
    private String user_name;
    private String content;
    private Date createtime;
    private String location;
    private Integer type;//1=日报,2=周报,3=月报
    private String begin_date;
    private String end_date;
    private Integer nid;//下一篇
    private Integer pid;//上一篇
    private List<String> images;
    private List<WorkcirclePraises> praises;
    private List<WorkcircleDiscuss> discusses;

    public Integer getId() { return id; }
    public Integer getUser_id() { return user_id; }
    public String getUser_name() { return user_name; }
    public String getContent() { return content; }
    public Date getCreatetime() { return createtime; }
    public String getLocation() { return location; }
    public Integer getType() { return type; }
    public String getBegin_date() { return begin_date; }
    public String getEnd_date() { return end_date; }
    public Integer getNid() { return nid; }
    public Integer getPid() { return pid; }

    public List<String> getImages() {
        if (images == null) images = new ArrayList<String>();
        return images;
    }

    public List<WorkcirclePraises> getPraises() {
        if (praises == null) praises = new ArrayList<WorkcirclePraises>();
        return praises;
    }

    public List<WorkcircleDiscuss> getDiscusses() {
        if (discusses == null) discusses = new ArrayList<WorkcircleDiscuss>();
        return discusses;
    }
}
