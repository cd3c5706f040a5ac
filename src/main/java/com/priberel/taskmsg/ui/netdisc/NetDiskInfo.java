/*
 * Holds one net-disk entry as a serializable bean. It carries metadata fields (ids, parent, path,
 * creator and last-update details, lock and password-lock details, the current user's permission
 * string) and client-side state for transfers and selection. The three constructors fill only a
 * few fields, and callers set the rest through setters, so any field can be null or zero until
 * assigned. No serialVersionUID is declared, so Java serialization derives one from the class's
 * shape, and adding or removing members changes it.
 */
package com.priberel.taskmsg.ui.netdisc;

import java.io.Serializable;
import java.util.Date;

public class NetDiskInfo implements Serializable {
	 private Integer id;
	 private String name;
	 private Integer parent_id;
	 private String path;
	 /**
	  * Kept as a free-form String; nothing in the class checks its value.
	  */
	 private String type;
	 private Integer create_uid;
	 private String creater_name;
	 private Date create_time;
	 private Integer last_update_uid;
	 private String last_updater_name;
	 private Date last_update_time;
	 private Long last_size;
	 private String last_version;
	 private String last_code;
	 private String category;
	 private Integer folder_id;
	 private Integer look;
	 /**
	  * Stored exactly as given; the setter enforces no range, and the value starts at 0.0.
	  */
	 private double progress; // 进度
	 /**
	  * An int rather than a boolean; it starts at 0 and the setter accepts any value.
	  */
	 private int transferring; // 正在传输
	 /**
	  * Exposed through getChecked/setChecked rather than isChecked-style accessors; defaults to
	  * false.
	  */
	 private boolean isChecked; // 选中标记
	 /**
	  * Kept apart from the Date-typed last_update_time; it stays null until setLastModified is
	  * called.
	  */
	 private Long lastModified;
	 private int status;
	 private Date auth_create_time;// 权限创建时间
	 /**
	  * Primitive, so it reads 0 by default, while lock_time and lock_people below stay null until
	  * set.
	  */
	 private int lock_status;// 锁定状态
	 private Date lock_time;// 锁定时间
	 private Integer lock_people;// 锁定人
	 private Date pwd_time;// 密码锁定时间
	 private Integer pwd_people;// 密码锁定人
	 private String auth;//当前登录用户的权限
	 /**
	  * Leaves every object field null and every primitive at 0, 0.0 or false.
	  */
	 public NetDiskInfo() {
		 super();
	}
	 
	 /**
	  * Sets only id and category; look, names and dates remain null.
	  */
	 public NetDiskInfo(Integer id, String category) {
	  super();
	  this.id = id;
	  this.category=category;
	 }
	 
	 /**
	  * Fills the identity and display fields; path, update, lock and transfer fields keep their
	  * defaults.
	  */
	 public NetDiskInfo(Integer id, String category, String name,
	   Integer look, String creater_name,
	   Date create_time) {
	  super();
	  this.id = id;
	  this.category=category;
	  this.name = name;
	  this.look = look;
	  this.creater_name = creater_name;
	  this.create_time = create_time;
	 }
	 
	 public Integer getId() {
	  return id;
	 }

	 public void setId(Integer id) {
	  this.id = id;
	 }

	 public String getName() {
	  return name;
	 }

	 public void setName(String name) {
	  this.name = name;
	 }

	 public Integer getCreate_uid() {
	  return create_uid;
	 }

	 public void setCreate_uid(Integer create_uid) {
	  this.create_uid = create_uid;
	 }

	 public String getCreater_name() {
	  return creater_name;
	 }

	 public void setCreater_name(String creater_name) {
	  this.creater_name = creater_name;
	 }

	 public Date getCreate_time() {
	  return create_time;
	 }

	 public void setCreate_time(Date create_time) {
	  this.create_time = create_time;
	 }

	 public String getCategory() {
	  return category;
	 }

	 public void setCategory(String category) {
	  this.category = category;
	 }

	 public Integer getParent_id() {
	  return parent_id;
	 }

	 public void setParent_id(Integer parent_id) {
	  this.parent_id = parent_id;
	 }

	 public String getPath() {
	  return path;
	 }

	 public void setPath(String path) {
	  this.path = path;
	 }

	 public Integer getFolder_id() {
	  return folder_id;
	 }

	 public void setFolder_id(Integer folder_id) {
	  this.folder_id = folder_id;
	 }

	 public String getType() {
	  return type;
	 }

	 public void setType(String type) {
	  this.type = type;
	 }

	 public Integer getLast_update_uid() {
	  return last_update_uid;
	 }

	 public void setLast_update_uid(Integer last_update_uid) {
	  this.last_update_uid = last_update_uid;
	 }

	 public String getLast_updater_name() {
	  return last_updater_name;
	 }

	 public void setLast_updater_name(String last_updater_name) {
	  this.last_updater_name = last_updater_name;
	 }

	 public Date getLast_update_time() {
	  return last_update_time;
	 }

	 public void setLast_update_time(Date last_update_time) {
	  this.last_update_time = last_update_time;
	 }

	 public Long getLast_size() {
	  return last_size;
	 }

	 public void setLast_size(Long last_size) {
	  this.last_size = last_size;
	 }

	 public String getLast_version() {
	  return last_version;
	 }

	 public void setLast_version(String last_version) {
	  this.last_version = last_version;
	 }

	 public String getLast_code() {
	  return last_code;
	 }

	 public void setLast_code(String last_code) {
	  this.last_code = last_code;
	 }

	 public double getProgress() {
	  return progress;
	 }

	 public void setProgress(double progress) {
	  this.progress = progress;
	 }

	 public int getTransferring() {
	  return transferring;
	 }

	 public void setTransferring(int transferring) {
	  this.transferring = transferring;
	 }

	 /**
	  * Returns the primitive flag, so an entry that was never marked reads false rather than null.
	  */
	 public boolean getChecked() {
	  return isChecked;
	 }

	 public void setChecked(boolean isChecked) {
	  this.isChecked = isChecked;
	 }

	 public Integer getLook() {
	  return look;
	 }

	 public void setLook(Integer look) {
	  this.look = look;
	 }

	 public Long getLastModified() {
	  return lastModified;
	 }

	 public void setLastModified(Long lastModified) {
	  this.lastModified = lastModified;
	 }

	 public int getStatus() {
	  return status;
	 }

	 public void setStatus(int status) {
	  this.status = status;
	 }

	public Date getAuth_create_time() {
		return auth_create_time;
	}

	public void setAuth_create_time(Date auth_create_time) {
		this.auth_create_time = auth_create_time;
	}

	public int getLock_status() {
		return lock_status;
	}

	public void setLock_status(int lock_status) {
		this.lock_status = lock_status;
	}

	public Date getLock_time() {
		return lock_time;
	}

	public void setLock_time(Date lock_time) {
		this.lock_time = lock_time;
	}

	public Integer getLock_people() {
		return lock_people;
	}

	public void setLock_people(Integer lock_people) {
		this.lock_people = lock_people;
	}

	public Date getPwd_time() {
		return pwd_time;
	}

	public void setPwd_time(Date pwd_time) {
		this.pwd_time = pwd_time;
	}

	public Integer getPwd_people() {
		return pwd_people;
	}

	public void setPwd_people(Integer pwd_people) {
		this.pwd_people = pwd_people;
	}

	/**
	 * Returns the permission string as last set; nothing here parses or checks its content, and it
	 * is null until setAuth runs.
	 */
	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}
	 
}
