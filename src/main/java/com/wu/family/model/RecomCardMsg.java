/*
 * Builds the body of a shared contact card: five setters fill the fields, and toString packs them
 * under type "card" through Msg.toMsgJson.
 */
package com.wu.family.model;

/**
 * 推荐名片。
 */
public class RecomCardMsg extends Msg {

	private String uid = "";
	private String avatar = "";
	private String name = "";
	private String username = "";
	private String vipstatus = "";

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setVipstatus(String vipstatus) {
		this.vipstatus = vipstatus;
	}

	@Override
	public String toString() {
		// Unlike NoticeMsg and RecomFeedMsg, no imgurl key is written; a null field is sent as "".
		return toMsgJson("card", "uid", uid, "avatar", avatar, "name", name, "username", username,
				"vipstatus", vipstatus);
	}
}
