/*
 * Response message carrying a file id, a version number, a file code and a creation time. The ints
 * default to 0, and the code and time default to null until set.
 */
package com.priberel.taskmsg.im.messages;

import java.util.Date;

public class NetdiskResponseMsg extends ResponseMsg {
	private int fileId;
	private int version;
	private String fileCode;
	private Date createtime;

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getFileCode() {
		return fileCode;
	}

	public void setFileCode(String fileCode) {
		this.fileCode = fileCode;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
}
