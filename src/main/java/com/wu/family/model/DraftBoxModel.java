/*
 * Holds a saved draft's text, image paths, act name and time, and audio-photo part as a
 * serializable value. Every field starts non-null. The getters return the stored list and
 * AudioPhoto themselves, so changes made through them change the draft.
 */
package com.wu.family.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 草稿箱里的一条草稿。
 */
public class DraftBoxModel implements Serializable {

	private String idType = "";
	/**
	 * Kept as an int, unlike the string fields around it.
	 */
	private int dateline;
	private String message = "";
	private ArrayList<String> imgList = new ArrayList<String>();
	private String actName = "";
	private String actTime = "";
	private AudioPhoto audioPhoto = new AudioPhoto();

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	public int getDateline() {
		return dateline;
	}

	public void setDateline(int dateline) {
		this.dateline = dateline;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ArrayList<String> getImgList() {
		return imgList;
	}

	public void setImgList(ArrayList<String> imgList) {
		this.imgList = imgList;
	}

	public String getActName() {
		return actName;
	}

	public void setActName(String actName) {
		this.actName = actName;
	}

	public String getActTime() {
		return actTime;
	}

	public void setActTime(String actTime) {
		this.actTime = actTime;
	}

	public AudioPhoto getAudioPhoto() {
		return audioPhoto;
	}

	public void setAudioPhoto(AudioPhoto audioPhoto) {
		this.audioPhoto = audioPhoto;
	}
}
