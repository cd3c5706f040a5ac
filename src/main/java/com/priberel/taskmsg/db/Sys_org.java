package com.priberel.taskmsg.db;

public class Sys_org {

    private String id;

    public Sys_org() {
    }

    public Sys_org(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
