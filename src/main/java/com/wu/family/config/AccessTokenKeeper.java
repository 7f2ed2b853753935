/*
 * Writes the Weibo uid and token to the user.config prefs that UserInfo also uses; commit() writes
 * synchronously.
 */
package com.wu.family.config;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存新浪微博授权，绑定界面从 "user.config" 的 sina_uid、sina_access_token 读取。
 */
public class AccessTokenKeeper {

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		context.getSharedPreferences("user.config", Context.MODE_PRIVATE).edit()
				.putString("sina_uid", token.getUid())
				.putString("sina_access_token", token.getToken())
				.commit();
	}
}
