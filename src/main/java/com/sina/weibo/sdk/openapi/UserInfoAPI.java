/*
 * Wraps the Weibo users/show endpoint for the stored token's user. Both methods send a GET with
 * uid and access_token from the token. getUserInfo answers through a listener; getUserInfoSync
 * returns the JSON text. An invalid session only logs an error.
 */
package com.sina.weibo.sdk.openapi;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.utils.LogUtil;

public class UserInfoAPI extends AbsOpenAPI{
    private static final String USERINFO_URL = "https://api.weibo.com/2/users/show.json";

    private static final String TAG = UserInfoAPI.class.getName();
	public UserInfoAPI(Oauth2AccessToken oauth2AccessToken) {
		super(oauth2AccessToken);
	}
	
	/**
	 * Needs a non-null, valid token and a listener; otherwise it logs and the listener is never
	 * called.
	 */
	public void getUserInfo(RequestListener listener) {
		if(mAccessToken != null && mAccessToken.isSessionValid() &&
		        listener != null) {
		    WeiboParameters params = new WeiboParameters();
		    params.add("uid", mAccessToken.getUid());
		    params.add("access_token", mAccessToken.getToken());
		    request(USERINFO_URL, params, "GET", listener);
		} else {
		    LogUtil.e(TAG, "UserInfo args error!");
		}
	}
	
	/**
	 * Waits for the response and returns its body, or an empty string when the token is missing or
	 * invalid.
	 */
	public String getUserInfoSync() {
	    String jsonStr = "";
        if(mAccessToken != null && mAccessToken.isSessionValid()) {
            WeiboParameters params = new WeiboParameters();
            params.add("uid", mAccessToken.getUid());
            params.add("access_token", mAccessToken.getToken());
            jsonStr = requestSync(USERINFO_URL, params, "GET");
        } else {
            LogUtil.e(TAG, "UserInfo args error!");
        }
        return jsonStr;
	}
}
