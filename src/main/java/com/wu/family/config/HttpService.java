/*
 * Each upload posts op and m_auth plus a Filedata part through NetHelper. Photos go to the picture
 * URL; a sound adds soundtime and goes to the sound URL.
 */
package com.wu.family.config;

import android.graphics.Bitmap;

import com.wu.family.utils.NetHelper;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传图片和语音，返回服务器的 JSON（data.picid / data.soundid），失败返回 null。
 */
public class HttpService {

	public static String uploadBitmap(Bitmap bitmap) {
		return NetHelper.postWithBitmap(Urls.getUploadPic(), getParams("uploadphoto"), "Filedata", bitmap);
	}

	/**
	 * The file is sent as it is, under its own name.
	 */
	public static String uploadPhoto(String path) {
		return NetHelper.postWithFile(Urls.getUploadPic(), getParams("uploadphoto"), "Filedata", new File(path), "image/jpeg");
	}

	/**
	 * @param seconds 录音时长（秒），作为 soundtime 发送
	 */
	public static String uploadSound(float seconds, String path) {
		List<NameValuePair> params = getParams("uploadsound");
		// The float is appended as text, e.g. 3.5f sends "3.5" and 3f sends "3.0".
		params.add(new BasicNameValuePair("soundtime", seconds + ""));
		return NetHelper.postWithFile(Urls.getUploadSound(), params, "Filedata", new File(path), "audio/amr");
	}

	private static List<NameValuePair> getParams(String op) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("op", op));
		// Read at each call, so an upload uses whatever Urls.M_AUTH holds at that moment.
		params.add(new BasicNameValuePair("m_auth", Urls.M_AUTH));
		return params;
	}
}
