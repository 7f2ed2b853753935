// Stand-in for the QQ SDK's Tencent (sign-in with QQ): login signs in at once as the stand-in
// account, whose openid and nickname come from the system properties family.qq.openid (default
// QQOPENID0001) and family.qq.name (default QQ用户); request answers the user-info call from that
// account, with an avatar URL on a host that does not resolve. No QQ client or service is used.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

	private final String appId;
	private String openId;
	private String accessToken;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		openId = System.getProperty("family.qq.openid", "QQOPENID0001");
		accessToken = "qq-token-" + openId;
		try {
			JSONObject response = new JSONObject();
			response.put("ret", 0);
			response.put("openid", openId);
			response.put("access_token", accessToken);
			response.put("expires_in", "7776000");
			listener.onComplete(response);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
		}
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public void logout(Context context) {
		openId = null;
		accessToken = null;
	}

	/** login has already answered, so the activity result brings nothing more. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public JSONObject request(String graphPath, Bundle params, String httpMethod) throws JSONException {
		if (!graphPath.equals("user/get_simple_userinfo")) {
			throw new JSONException("no stand-in answer for " + graphPath);
		}
		String id = System.getProperty("family.qq.openid", "QQOPENID0001");
		JSONObject user = new JSONObject();
		user.put("ret", 0);
		user.put("nickname", System.getProperty("family.qq.name", "QQ用户"));
		user.put("figureurl_qq_2", "http://qq-avatar.example/" + id);
		return user;
	}
}
