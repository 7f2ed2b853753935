// Stand-in for the Sina Weibo SDK's WeiboAuth: holds the app's key, redirect URL and scope for
// SsoHandler. No Weibo service is contacted.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	private final String appKey;
	private final String redirectUrl;
	private final String scope;

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
		this.appKey = appKey;
		this.redirectUrl = redirectUrl;
		this.scope = scope;
	}
}
