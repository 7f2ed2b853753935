// Stand-in for the Sina Weibo SDK's SsoHandler (sign-in through the Weibo client): authorize signs
// in at once as the stand-in account, whose uid comes from the system property family.weibo.uid
// (default 1000000001). No Weibo client or service is used.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

	private final Activity activity;
	private final WeiboAuth weiboAuth;

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
		this.activity = activity;
		this.weiboAuth = weiboAuth;
	}

	public void authorize(WeiboAuthListener listener) {
		String uid = System.getProperty("family.weibo.uid", "1000000001");
		Bundle values = new Bundle();
		values.putString("uid", uid);
		values.putString("access_token", "weibo-token-" + uid);
		values.putString("expires_in", "2592000");
		listener.onComplete(values);
	}

	/** authorize has already answered, so the activity result brings nothing more. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
