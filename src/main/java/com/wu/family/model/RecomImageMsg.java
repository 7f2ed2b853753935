/*
 * Builds an image message body from its single imgurl field, under type "image".
 */
package com.wu.family.model;

/**
 * 私信图片。
 */
public class RecomImageMsg extends Msg {

	private String imgurl = "";

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	@Override
	public String toString() {
		return toMsgJson("image", "imgurl", imgurl);
	}
}
