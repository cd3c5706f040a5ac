/*
 * Plain holder for a mail attachment: a file path, a code string and a flag for whether it has
 * been uploaded, all set in the constructor and changeable through setters.
 */
package com.priberel.taskmsg.ui.mail;

public class MailFileElement {
	private String path;
	private String code;
	private boolean isHaveUpload;

	public MailFileElement(String path, String code, boolean isHaveUpload) {
		this.path = path;
		this.code = code;
		this.isHaveUpload = isHaveUpload;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isHaveUpload() {
		return isHaveUpload;
	}

	public void setHaveUpload(boolean isHaveUpload) {
		this.isHaveUpload = isHaveUpload;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}
