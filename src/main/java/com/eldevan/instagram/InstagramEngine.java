// Stand-in for the Instagram service behind the maker's Instagram library (OAuth sign-in and the
// signed-in user's recent photos). login signs in at once as the stand-in account, whose id and
// user name come from the system properties family.instagram.id (default INSTAGRAM0001) and
// family.instagram.name (default instagram_user); the session is kept in the prefs file
// "instagram.config". The account's photos are the image URLs listed in the system property
// family.instagram.media, separated by "|" (default: none). No Instagram service is called.
package com.eldevan.instagram;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InstagramEngine {

	private static InstagramEngine instance;

	private InstagramEngine() {
	}

	public static InstagramEngine getInstance() {
		if (instance == null)
			instance = new InstagramEngine();
		return instance;
	}

	private SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("instagram.config", Context.MODE_PRIVATE);
	}

	/** Signs in the stand-in account and keeps its session. */
	public void login(Context context) {
		String id = System.getProperty("family.instagram.id", "INSTAGRAM0001");
		prefs(context).edit().putString("instagram_uid", id)
				.putString("instagram_name", System.getProperty("family.instagram.name", "instagram_user"))
				.putString("instagram_token", "instagram-token-" + id).commit();
	}

	public String getUid(Context context) {
		return prefs(context).getString("instagram_uid", "");
	}

	public String getUserName(Context context) {
		return prefs(context).getString("instagram_name", "");
	}

	public String getAccessToken(Context context) {
		return prefs(context).getString("instagram_token", "");
	}

	/** Signs out: the session is dropped. */
	public void loginOutInstagram(Context context) {
		prefs(context).edit().clear().commit();
	}

	/**
	 * The signed-in user's recent photos (none when signed out): maps with "username", "caption",
	 * "image_1" (the picture for lists) and "imgUrl_standard" (the full-size picture).
	 */
	public List<Map<String, Object>> getRecentMedia(Context context) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (getAccessToken(context).equals(""))
			return list;
		for (String url : System.getProperty("family.instagram.media", "").split("\\|")) {
			if (url.equals(""))
				continue;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("username", getUserName(context));
			map.put("caption", "");
			map.put("image_1", url);
			map.put("imgUrl_standard", url);
			list.add(map);
		}
		return list;
	}
}
