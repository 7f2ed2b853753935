package com.example.localphotodemo.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The pictures picked in SelectPhotoActivity, handed back as the extra "list". */
public class PhotoSelectedSerializable implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<PhotoInfo> list = new ArrayList<PhotoInfo>();

	public List<PhotoInfo> getList() {
		return list;
	}

	public void setList(List<PhotoInfo> list) {
		this.list = list;
	}
}
