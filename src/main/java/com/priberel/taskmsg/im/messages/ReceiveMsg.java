/*
 * Request message with app "sys" and service "receiveMsg", carrying one msgId that stays 0 until
 * set.
 */
package com.priberel.taskmsg.im.messages;

public class ReceiveMsg extends RequestMsg {
	private int msgId;

	public ReceiveMsg() {
		setApp("sys");
		setService("receiveMsg");
	}

	public int getMsgId() {
		return msgId;
	}

	public void setMsgId(int msgId) {
		this.msgId = msgId;
	}
    
}
