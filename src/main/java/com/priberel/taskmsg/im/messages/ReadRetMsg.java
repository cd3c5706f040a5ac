/*
 * Broadcast message that adds the sender's name, sex and head id plus an app data id, each held in
 * its own field with a getter and setter.
 */
package com.priberel.taskmsg.im.messages;

public class ReadRetMsg extends BroadcastMsg {
    // 发送者姓名
    private String senderName;

    // 发送者性别
    private int senderSex;

    // 发送者头像
    private int senderHeadId;

    public int getAppDataId() {
        return appDataId;
    }

    public void setAppDataId(int appDataId) {
        this.appDataId = appDataId;
    }

    private int appDataId;

    /**
     * Overrides the BroadcastMsg accessor to return this class's own senderName field; the setter
     * below does not call the superclass one.
     */
    @Override
    public String getSenderName() {
        return senderName;
    }

    @Override
    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public int getSenderSex() {
        return senderSex;
    }

    public void setSenderSex(int senderSex) {
        this.senderSex = senderSex;
    }

    public int getSenderHeadId() {
        return senderHeadId;
    }

    public void setSenderHeadId(int senderHeadId) {
        this.senderHeadId = senderHeadId;
    }
}
