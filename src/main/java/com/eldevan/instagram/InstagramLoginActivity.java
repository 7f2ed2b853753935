// Stand-in for the Instagram library's sign-in page (the Instagram OAuth web page): a button
// signs in the stand-in account of InstagramEngine.
package com.eldevan.instagram;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sign-in with Instagram, opened from the login screen. The Instagram account is signed in
 * through InstagramEngine, then the app logs in with it (logintype=instagram, like the QQ and
 * Weibo logins) and opens the main screen, the account marked as Instagram-bound.
 */
public class InstagramLoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Progress dialog shown while the login request runs; created in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instagramlogin);
		findViewById(R.id.instagram_back).setOnClickListener(this);
		findViewById(R.id.btnLogin).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// login commits the Instagram session synchronously, so the values postInstagramLogin
		// reads on the background thread are already stored when the task starts; any other view,
		// the back button included, just closes the screen.
		if (v.getId() == R.id.btnLogin) {
			InstagramEngine.getInstance().login(this);
			new postInstagramLoginTask().execute();
		} else {
			finish();
		}
	}

	/**
	 * Builds the third-party login form from the InstagramEngine session (user name, uid, token
	 * and an empty avatar) and posts it; it blocks on the network, so it is only called from
	 * doInBackground. The HashMap leaves the field order unspecified.
	 */
	private String postInstagramLogin() {
		InstagramEngine engine = InstagramEngine.getInstance();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("logintype", "instagram");
		map.put("name", engine.getUserName(this));
		map.put("instagram_uid", engine.getUid(this));
		map.put("instagram_token", engine.getAccessToken(this));
		map.put("avatar", "");
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			requestList.add(new BasicNameValuePair(key, map.get(key)));
		}
		return NetHelper.post(Urls.getThirdPartyLogin(), requestList);
	}

	/**
	 * Posts the login off the UI thread and acts on the JSON reply on it; the reply travels
	 * through the jsonStr field, not through the task result.
	 */
	class postInstagramLoginTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;

		@Override
		protected void onPreExecute() {
			pd = TipsUtil.getProgressDialog(InstagramLoginActivity.this);
			pd.show();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postInstagramLogin();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			pd.dismiss();
			// A null or blank reply gets the generic failure toast and leaves the screen open.
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(InstagramLoginActivity.this);
				return;
			}
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				JSONObject data = jsonObject.optJSONObject("data");
				// Success needs both error 0 at the top level and return 1 inside data; a reply
				// without data throws here and ends in the catch with the failure toast.
				if (jsonObject.getInt("error") == 0 && data.getInt("return") == 1) {
					getSharedPreferences("user.config", 0).edit().putBoolean("remember_password", true).commit();
					UserInfo userInfo = UserInfo.getInstance(InstagramLoginActivity.this);
					userInfo.setUid(data.getString("uid"));
					userInfo.setUserName(data.getString("username"));
					userInfo.setName(data.getString("name"));
					userInfo.setAvatarPath(data.getString("avatar"));
					userInfo.setVipstatus(data.getString("vipstatus"));
					userInfo.setIsSinaBind(data.getString("is_sina_bind"));
					userInfo.setIsQQbind(data.getString("is_qq_bind"));
					userInfo.setIsInstagramBind("1");
					userInfo.setM_auth(data.getString("m_auth"));
					ToastUtil.show(InstagramLoginActivity.this, "Instagram登录成功！");
					// The login screen below is closed along with this one.
					Intent intent = new Intent(InstagramLoginActivity.this, MainGroupActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				} else if (data != null && data.optInt("return") == -2) {
					ToastUtil.show(InstagramLoginActivity.this, "该Instagram账号还没有绑定我家账号");
				} else {
					ToastUtil.show(InstagramLoginActivity.this, jsonObject.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				TipsUtil.showUploadFailToast(InstagramLoginActivity.this);
			}
		}
	}
}
