package com.wu.family.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 当前登录用户，保存在 "user.config" 中。m_auth 也写在这里（LaunchActivity 读 "m_auth"），并同步到 Urls.M_AUTH。
 * Getters never return null: a missing value reads as "".
 */
public class UserInfo {

	private static UserInfo instance;
	private SharedPreferences share;

	private UserInfo() {
	}

	/**
	 * Binds to the given context's prefs each time (tests start new applications) and sets
	 * Urls.M_AUTH from the saved m_auth.
	 */
	public static synchronized UserInfo getInstance(Context context) {
		if (instance == null) {
			instance = new UserInfo();
		}
		instance.share = context.getApplicationContext().getSharedPreferences("user.config", Context.MODE_PRIVATE);
		Urls.setM_AUTH(instance.get("m_auth"));
		return instance;
	}

	private String get(String key) {
		return share.getString(key, "");
	}

	/** A null value removes the key, so it reads as "" again. */
	private void set(String key, String value) {
		share.edit().putString(key, value).commit();
	}

	public String getUid() {
		return get("uid");
	}

	public void setUid(String uid) {
		set("uid", uid);
	}

	public String getUserName() {
		return get("username");
	}

	public void setUserName(String userName) {
		set("username", userName);
	}

	public String getName() {
		return get("name");
	}

	public void setName(String name) {
		set("name", name);
	}

	public String getAvatarPath() {
		return get("avatar");
	}

	public void setAvatarPath(String avatarPath) {
		set("avatar", avatarPath);
	}

	public String getVipstatus() {
		return get("vipstatus");
	}

	public void setVipstatus(String vipstatus) {
		set("vipstatus", vipstatus);
	}

	public String getIsSinaBind() {
		return get("is_sina_bind");
	}

	public void setIsSinaBind(String isSinaBind) {
		set("is_sina_bind", isSinaBind);
	}

	public void setIsQQbind(String isQQbind) {
		set("is_qq_bind", isQQbind);
	}

	public String getIsInstagramBind() {
		return get("is_instagram_bind");
	}

	public void setIsInstagramBind(String isInstagramBind) {
		set("is_instagram_bind", isInstagramBind);
	}

	public void setM_auth(String m_auth) {
		set("m_auth", m_auth);
		Urls.setM_AUTH(get("m_auth"));
	}
}
