// Stand-in for the Sina Weibo SDK's AbsOpenAPI (requests to the Weibo open API): no network is
// used. The one API the app calls, users/show, is answered from the stand-in account: the uid
// asked for, the name from the system property family.weibo.name (default 微博用户), and an
// avatar URL on a host that does not resolve.
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsOpenAPI {

	protected Oauth2AccessToken mAccessToken;

	public AbsOpenAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	protected void request(final String url, final WeiboParameters params, final String httpMethod,
			final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					listener.onComplete(requestSync(url, params, httpMethod));
				} catch (WeiboException e) {
					listener.onWeiboException(e);
				}
			}
		}).start();
	}

	protected String requestSync(String url, WeiboParameters params, String httpMethod) {
		if (!url.endsWith("/users/show.json")) {
			throw new WeiboException("no stand-in answer for " + url);
		}
		String uid = params.getValue("uid");
		String name = System.getProperty("family.weibo.name", "微博用户");
		try {
			JSONObject user = new JSONObject();
			user.put("id", uid);
			user.put("screen_name", name);
			user.put("name", name);
			user.put("description", "");
			user.put("avatar_large", "http://weibo-avatar.example/" + uid);
			return user.toString();
		} catch (JSONException e) {
			throw new WeiboException(e.getMessage());
		}
	}
}
