/*
 * Plain bean for one mail account record, holding server-side fields plus a UI selection flag.
 * AddMailUserActivity fills a list of these from server rows through Gson,
 * EmailServiceEnity.getHOST reads the send and receive servers and ports from them, and
 * saveMailInfo stores them inside a MailBean.
 */
package com.priberel.taskmsg.ui.mail;

import java.util.Date;

//邮箱账号
public class MailAccount {

	private Integer id;
	private Integer org_id;
	private Integer user_id;          //用户id
	private String provider;     //服务商
	private String account;      //账号
	private String password;     //密码
	private String receive_protocol; //接收协议：imap、pop3
	private String receive_server;   //接收服务器
	/**
	 * Ports are strings and are passed into the mail properties unchanged.
	 */
	private String receive_port;     //接收端口
	private Integer receive_ssl;        //接收端口启用ssl
	private String send_server;      //发送服务器
	private String send_port;        //发送端口
	private Integer send_auth;        //发送认证
	private int is_default;      //是否默认
	private Date createtime;     //创建时间
	//是否被选中
	private boolean isChecked;

	/**
	 * Empty form used when Gson builds records; the two-argument form leaves every field except
	 * account and password null, zero or false.
	 */
	public MailAccount() {
	}

	public MailAccount(String account, String password) {
		this.account = account;
		this.password = password;
	}
	
	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getOrg_id() {
		return org_id;
	}
	public void setOrg_id(Integer org_id) {
		this.org_id = org_id;
	}
	public Integer getUser_id() {
		return user_id;
	}
	public void setUser_id(Integer user_id) {
		this.user_id = user_id;
	}
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getReceive_protocol() {
		return receive_protocol;
	}
	public void setReceive_protocol(String receive_protocol) {
		this.receive_protocol = receive_protocol;
	}
	public String getReceive_server() {
		return receive_server;
	}
	public void setReceive_server(String receive_server) {
		this.receive_server = receive_server;
	}
	public String getReceive_port() {
		return receive_port;
	}
	public void setReceive_port(String receive_port) {
		this.receive_port = receive_port;
	}
	public Integer getReceive_ssl() {
		return receive_ssl;
	}
	public void setReceive_ssl(Integer receive_ssl) {
		this.receive_ssl = receive_ssl;
	}
	public String getSend_server() {
		return send_server;
	}
	public void setSend_server(String send_server) {
		this.send_server = send_server;
	}
	public String getSend_port() {
		return send_port;
	}
	public void setSend_port(String send_port) {
		this.send_port = send_port;
	}
	
	public Integer getSend_auth() {
		return send_auth;
	}
	/**
	 * Takes an int that is boxed into the Integer field, so this setter cannot store null.
	 */
	public void setSend_auth(int send_auth) {
		this.send_auth = send_auth;
	}
	public int getIs_default() {
		return is_default;
	}
	/**
	 * Takes an Integer but stores an int, so passing null throws NullPointerException on unboxing.
	 */
	public void setIs_default(Integer is_default) {
		this.is_default = is_default;
	}
	public Date getCreatetime() {
		return createtime;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	
	
}
