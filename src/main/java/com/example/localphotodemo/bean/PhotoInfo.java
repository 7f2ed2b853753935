/*
 * Serializable value holding one picture's MediaStore id and file path, passed between screens.
 */
package com.example.localphotodemo.bean;

import java.io.Serializable;

/** One picture of the device, by its file path. */
public class PhotoInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * MediaStore image id, used to fetch the picture's thumbnail.
	 */
	private int image_id;
	private String path_absolute = "";

	public int getImage_id() {
		return image_id;
	}

	public void setImage_id(int image_id) {
		this.image_id = image_id;
	}

	public String getPath_absolute() {
		return path_absolute;
	}

	public void setPath_absolute(String path_absolute) {
		this.path_absolute = path_absolute;
	}
}
