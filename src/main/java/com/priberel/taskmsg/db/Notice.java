package com.priberel.taskmsg.db;

public class Notice {

    private String id;

    public Notice() {
    }

    public Notice(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
