/*
 * Builds the body posted for a reminder notice: the setters fill the fields, and toString packs
 * them with Msg.toMsgJson under type "notice".
 */
package com.wu.family.model;

/**
 * 日历提醒通知，发给被提醒的家人。imgurl stays "", so the chat shows the notice icon.
 */
public class NoticeMsg extends Msg {

	private String id = "";
	private String uid = "";
	private String avatar = "";
	private String name = "";
	private String vipstatus = "";
	private String subject = "";

	public void setId(String id) {
		this.id = id;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVipstatus(String vipstatus) {
		this.vipstatus = vipstatus;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String toString() {
		// Fields left unset go out as "", and a null passed to a setter is also written as "" by
		// toMsgJson.
		return toMsgJson("notice", "id", id, "uid", uid, "imgurl", "", "subject", subject, "avatar", avatar,
				"name", name, "vipstatus", vipstatus);
	}
}
