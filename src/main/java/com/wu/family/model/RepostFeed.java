/*
 * Holds the item being reposted as a serializable value: who posted it, its text fields, media
 * addresses and an AudioPhoto. Every field starts non-null. getUser, getPhotoUrls and
 * getAudioPhoto return the stored objects, so changes made through them change this feed.
 */
package com.wu.family.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 被转发的动态。
 */
public class RepostFeed implements Serializable {

	private String id = "";
	private String idtype = "";
	/**
	 * Starts as an empty User so getUser has something to return before setUser is called. The
	 * whole User is serialized along with this object.
	 */
	private User user = new User();
	private String subject = "";
	private String message = "";
	private String title = "";
	private String location = "";
	/**
	 * starttime is kept as a string like the other text fields; no date parsing happens in this
	 * class.
	 */
	private String starttime = "";
	private String videourl = "";
	/**
	 * classid and detail are stored as given; no method here reads them.
	 */
	private String classid = "";
	private String detail = "";
	/**
	 * Ordered photo addresses. setPhotoUrls stores the given list itself, not a copy.
	 */
	private ArrayList<String> photoUrls = new ArrayList<String>();
	private AudioPhoto audioPhoto = new AudioPhoto();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIdtype() {
		return idtype;
	}

	public void setIdtype(String idtype) {
		this.idtype = idtype;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getStarttime() {
		return starttime;
	}

	public void setStarttime(String starttime) {
		this.starttime = starttime;
	}

	public String getVideourl() {
		return videourl;
	}

	public void setVideourl(String videourl) {
		this.videourl = videourl;
	}

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public ArrayList<String> getPhotoUrls() {
		return photoUrls;
	}

	public void setPhotoUrls(ArrayList<String> photoUrls) {
		this.photoUrls = photoUrls;
	}

	public AudioPhoto getAudioPhoto() {
		return audioPhoto;
	}

	public void setAudioPhoto(AudioPhoto audioPhoto) {
		this.audioPhoto = audioPhoto;
	}
}
