/*
 * Holds everything about one post while it is being published, as a serializable value of strings
 * plus an image list and an AudioPhoto. Every field starts non-null, so the getters return "" or
 * an empty list unless a setter has stored something else.
 */
package com.wu.family.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 正在发布的内容（FamilyApplication 用它在列表里先显示一条）。
 */
public class PublishModel implements Serializable {

	private String id = "";
	private String idtype = "";
	/**
	 * fid, fuid, fname, fsubject and fmessage are a separate set of fields next to subject and
	 * message; this class only stores them.
	 */
	private String fid = "";
	private String fuid = "";
	private String fname = "";
	private String fsubject = "";
	private String fmessage = "";
	private String subject = "";
	private String message = "";
	/**
	 * Coordinates are kept as strings like every other field, so callers must parse them when they
	 * need numbers.
	 */
	private String lat = "";
	private String lng = "";
	private String location = "";
	private String tagid = "";
	private String tagname = "";
	/**
	 * getImageList hands out this list itself, so adding to it adds to the post. setImageList
	 * stores whatever list it is given, without copying it.
	 */
	private List<String> imageList = new ArrayList<String>();
	/**
	 * Shared the same way as the image list: getAudioPhoto returns the stored object.
	 */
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

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFuid() {
		return fuid;
	}

	public void setFuid(String fuid) {
		this.fuid = fuid;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getFsubject() {
		return fsubject;
	}

	public void setFsubject(String fsubject) {
		this.fsubject = fsubject;
	}

	public String getFmessage() {
		return fmessage;
	}

	public void setFmessage(String fmessage) {
		this.fmessage = fmessage;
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

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getTagid() {
		return tagid;
	}

	public void setTagid(String tagid) {
		this.tagid = tagid;
	}

	public String getTagname() {
		return tagname;
	}

	public void setTagname(String tagname) {
		this.tagname = tagname;
	}

	public List<String> getImageList() {
		return imageList;
	}

	public void setImageList(List<String> imageList) {
		this.imageList = imageList;
	}

	public AudioPhoto getAudioPhoto() {
		return audioPhoto;
	}

	public void setAudioPhoto(AudioPhoto audioPhoto) {
		this.audioPhoto = audioPhoto;
	}
}
