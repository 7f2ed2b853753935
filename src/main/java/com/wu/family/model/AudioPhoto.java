/*
 * Model for one photo with a description and an attached audio clip, plus a flag for whether that
 * clip is playing. The audio path, URL and duration are not stored here but are forwarded to an
 * inner Audio object. The photo path and description start as empty strings rather than null.
 */
package com.wu.family.model;

public class AudioPhoto extends Entity
{
	private String photoPath="";

	private String photoDes="";

	/**
	 * Created with the object and never replaced, so every audio getter and setter goes through
	 * this same instance.
	 */
	private Audio adAudio = new Audio();

	/**
	 * This is plain state for callers to set and read; nothing in this class starts or stops
	 * playback.
	 */
	private boolean isPlaying = false;

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getPhotoDes() {
		return photoDes;
	}

	public void setPhotoDes(String photoDes) {
		this.photoDes = photoDes;
	}

	public String getAudioPath() {
		return adAudio.getAudioPath();
	}

	public void setAudioPath(String audioPath) {
		adAudio.setAudioPath(audioPath);
	}

	public String getAudioUrl() {
		return adAudio.getAudioUrl();
	}

	public void setAudioUrl(String audioUrl) {
		adAudio.setAudioUrl(audioUrl);
	}

	public float getAudioTime() {
		return adAudio.getAudioTime();
	}

	public void setAudioTime(float audioTime) {
		adAudio.setAudioTime(audioTime);
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
}
