/*
 * Field-less request whose app is set to "sys" and whose service is set to "beginReceive".
 */
package com.priberel.taskmsg.im.messages;

public class BeginReceiveMsg extends RequestMsg {
	public BeginReceiveMsg() {
		setApp("sys");
		setService("beginReceive");
	}
}
