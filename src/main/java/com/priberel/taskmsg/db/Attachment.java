package com.priberel.taskmsg.db;

public class Attachment {

    private String id;
    private Integer server_id;
    private Integer file_size;
    private Integer file_transferred_size;
    private Integer transfer_status;

    public Attachment() {
    }

    public Attachment(String id) {
        this.id = id;
    }

    public Attachment(String id, Integer server_id, Integer file_size, Integer file_transferred_size, Integer transfer_status) {
        this.id = id;
        this.server_id = server_id;
        this.file_size = file_size;
        this.file_transferred_size = file_transferred_size;
        this.transfer_status = transfer_status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getServer_id() {
        return server_id;
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
    }

    public Integer getFile_size() {
        return file_size;
    }

    public void setFile_size(Integer file_size) {
        this.file_size = file_size;
    }

    public Integer getFile_transferred_size() {
        return file_transferred_size;
    }

    public void setFile_transferred_size(Integer file_transferred_size) {
        this.file_transferred_size = file_transferred_size;
    }

    public Integer getTransfer_status() {
        return transfer_status;
    }

    public void setTransfer_status(Integer transfer_status) {
        this.transfer_status = transfer_status;
    }

}
