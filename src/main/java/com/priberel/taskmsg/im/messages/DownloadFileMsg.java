/*
 * Request message fixed to app "netdisk", with the service name supplied by the caller. It carries
 * a file id, a long start value and a creator uid, each 0 until set.
 */
package com.priberel.taskmsg.im.messages;

public class DownloadFileMsg extends RequestMsg {
	private int fileId;
	private long start;
	private int createUid;

	public DownloadFileMsg(String _service) {
		super("netdisk", _service);
	}

	public int getFileId() {
		return fileId;
	}

	public void setFileId(int fileId) {
		this.fileId = fileId;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public int getCreateUid() {
		return createUid;
	}

	public void setCreateUid(int createUid) {
		this.createUid = createUid;
	}
}
