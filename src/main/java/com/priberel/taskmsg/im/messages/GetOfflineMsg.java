/*
 * Field-less request with app "sys" and service "getOfflineMsg", set through the superclass
 * constructor.
 */
package com.priberel.taskmsg.im.messages;

public class GetOfflineMsg extends RequestMsg {
	public GetOfflineMsg() {
		super("sys", "getOfflineMsg");
	}
}
