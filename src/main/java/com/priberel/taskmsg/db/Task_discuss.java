package com.priberel.taskmsg.db;

public class Task_discuss {

    private String id;

    public Task_discuss() {
    }

    public Task_discuss(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

}
