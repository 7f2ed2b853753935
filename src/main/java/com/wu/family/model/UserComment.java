/*
 * Serializable record for one comment on a post. The author, post owner, audio clip and address
 * objects are created together with the comment and have no setters, so they are filled in place
 * through their getters. The strings start as "" and dateline starts at 0.
 */
package com.wu.family.model;

import java.io.Serializable;

/**
 * 一条评论。user is the author (authorid), postUser the owner of the commented post (uid).
 */
public class UserComment implements Serializable {

	private String cid = "";
	/**
	 * Both users exist from construction, so getUser().setName(...) works on a new comment without
	 * a null check.
	 */
	private User user = new User();
	private User postUser = new User();
	private String message = "";
	private long dateline;
	/**
	 * Created eagerly like the two users. Callers fill the clip and the place through getAudio()
	 * and getAddress().
	 */
	private Audio audio = new Audio();
	private Address address = new Address();
	private String replyCacheMsg = "";
	private boolean candel;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public User getUser() {
		return user;
	}

	public User getPostUser() {
		return postUser;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getDateline() {
		return dateline;
	}

	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public Audio getAudio() {
		return audio;
	}

	public Address getAddress() {
		return address;
	}

	public String getReplyCacheMsg() {
		return replyCacheMsg;
	}

	public void setReplyCacheMsg(String replyCacheMsg) {
		this.replyCacheMsg = replyCacheMsg;
	}

	public void setCandel(boolean candel) {
		this.candel = candel;
	}

	/** 评论的位置 */
	public static class Address implements Serializable {

		/**
		 * Coordinates are kept as text, as they were given; they are not parsed into numbers here.
		 */
		private String lng = "";
		private String lat = "";
		private String addressName = "";

		public void setLng(String lng) {
			this.lng = lng;
		}

		public void setLat(String lat) {
			this.lat = lat;
		}

		public void setAddressName(String addressName) {
			this.addressName = addressName;
		}
	}
}
