/*
 * Serializable profile record for one user. Every string field starts as "", so its getter returns
 * a non-null value unless a setter was given null.
 */
package com.wu.family.model;

import java.io.Serializable;

public class User implements Serializable {

	private String uid = "";
	private String name = "";
	private String username = "";
	private String avatar = "";
	private String vipstatus = "";
	private String note = "";
	private String birthday = "";
	/**
	 * Starts at 0. It is read back through isSubscribe, which returns the int as it is and not a
	 * boolean.
	 */
	private int subscribe;

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getVipstatus() {
		return vipstatus;
	}

	public void setVipstatus(String vipstatus) {
		this.vipstatus = vipstatus;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int isSubscribe() {
		return subscribe;
	}

	public void setSubscribe(int subscribe) {
		this.subscribe = subscribe;
	}
}
