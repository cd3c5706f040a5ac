/*
 * Holds one file's name, a long size and an input stream as a plain bean with an empty and a full
 * constructor; nothing here reads, closes or checks the stream against the size.
 */
package com.priberel.taskmsg.ui.mail;

import java.io.InputStream;
import java.io.Serializable;

public class Attachment implements Serializable{

	private String fileName;//文件名称
	private long fileSie;//文件大小
	/**
	 * The stream is kept exactly as passed in, so whoever supplies it stays responsible for it.
	 */
	private InputStream inputStream;//文件输入流
	public Attachment() {
		super();
	}
	public Attachment(String fileName, long fileSie, InputStream inputStream) {
		super();
		this.fileName = fileName;
		this.fileSie = fileSie;
		this.inputStream = inputStream;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public long getFileSie() {
		return fileSie;
	}
	public void setFileSie(long fileSie) {
		this.fileSie = fileSie;
	}
	public InputStream getInputStream() {
		return inputStream;
	}
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	
}
