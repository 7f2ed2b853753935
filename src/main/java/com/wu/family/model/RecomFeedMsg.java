/*
 * Builds the body of a shared feed item: eight setters fill the fields, and toString packs all
 * eight under type "feed" through Msg.toMsgJson.
 */
package com.wu.family.model;

/**
 * 推荐给家人的一条动态（照片、日记、活动）。
 */
public class RecomFeedMsg extends Msg {

	private String id = "";
	private String idtype = "";
	private String fid = "";
	private String uid = "";
	private String imgurl = "";
	private String subject = "";
	private String avatar = "";
	private String vipstatus = "";

	public void setId(String id) {
		this.id = id;
	}

	public void setIdtype(String idtype) {
		this.idtype = idtype;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setVipstatus(String vipstatus) {
		this.vipstatus = vipstatus;
	}

	@Override
	public String toString() {
		// Here imgurl carries the caller's value, whereas NoticeMsg always sends "". A null from
		// any setter is written as "" by toMsgJson.
		return toMsgJson("feed", "id", id, "idtype", idtype, "fid", fid, "uid", uid, "imgurl", imgurl,
				"subject", subject, "avatar", avatar, "vipstatus", vipstatus);
	}
}
