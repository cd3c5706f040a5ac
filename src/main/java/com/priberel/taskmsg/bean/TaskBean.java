/*
 * Holds one task's detail for passing around: the sending task record plus arrays of its
 * discussion entries and receive entries. Each is exposed by a plain getter and setter pair, with
 * no copying or validation.
 */
package com.priberel.taskmsg.bean;

import com.priberel.taskmsg.db.Task;
import com.priberel.taskmsg.db.Task_discuss;
import com.priberel.taskmsg.db.Task_receive;

/**
 * 任务明细类
 * 
 */

public class TaskBean {

	private Task_discuss[] discussInfoList;
	private Task sendInfo;
	private Task_receive[] receiveInfoList;

	public Task_discuss[] getDiscussInfoList() {
		return discussInfoList;
	}

	public void setDiscussInfoList(Task_discuss[] discussInfoList) {
		this.discussInfoList = discussInfoList;
	}

	public Task getSendInfo() {
		return sendInfo;
	}

	public void setSendInfo(Task sendInfo) {
		this.sendInfo = sendInfo;
	}

	public Task_receive[] getReceiveInfoList() {
		return receiveInfoList;
	}

	public void setReceiveInfoList(Task_receive[] receiveInfoList) {
		this.receiveInfoList = receiveInfoList;
	}
}
