package com.priberel.taskmsg.ui.workcircle;

/**
 * 工作圈/汇报的标签
 */
public class WorkcircleTag {
    private Integer id;
    private String name;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
