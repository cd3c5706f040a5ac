package com.priberel.taskmsg.im.messages;

/**
 * 接收聊天文件请求（sys/receiveFile）
 */
public class ReceiveFileMsg extends RequestMsg {
    // 文件消息ID
    private int id;

    // 断点续传的开始位置
    private long start;

    // 是否只取缩略图：1 是，0 否
    private int thumbnail;

    public ReceiveFileMsg() {
        super("sys", "receiveFile");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public int getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(int thumbnail) {
        this.thumbnail = thumbnail;
    }
}
