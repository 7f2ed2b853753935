/*
 * Carries one voice clip as a serializable value: its local and server locations, its length and
 * whether it is playing now. Every string field starts as "" rather than null.
 */
package com.wu.family.model;

import java.io.Serializable;

/**
 * 一段语音：本地路径、服务器地址和时长（秒）。
 */
public class Audio implements Serializable {

	private String audioId = "";
	private String audioPath = "";
	private String audioUrl = "";
	/**
	 * Stored as a float, so fractional seconds are kept.
	 */
	private float audioTime;
	private boolean isPlaying = false;

	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}

	public String getAudioPath() {
		return audioPath;
	}

	public void setAudioPath(String audioPath) {
		this.audioPath = audioPath;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public float getAudioTime() {
		return audioTime;
	}

	public void setAudioTime(float audioTime) {
		this.audioTime = audioTime;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
}
