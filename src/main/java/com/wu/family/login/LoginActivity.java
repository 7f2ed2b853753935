/*
 * Drives the sign-in screen: it restores a remembered account and password from the "user.config"
 * preferences, then lets the user log in with account and password, or through Weibo, QQ or
 * Instagram. Each server login runs in an AsyncTask that posts form pairs through NetHelper, keeps
 * the raw JSON in a field, and parses it on the UI thread. When the data.return value in the
 * response is 1, the task fills the UserInfo singleton, updates preferences, opens
 * MainGroupActivity (plus the daily topic dialog when enabled) and finishes. Weibo and QQ results
 * come back through onActivityResult, which forwards them to both SDK handlers.
 */
package com.wu.family.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevan.instagram.InstagramLoginActivity;
import com.mobclick.android.MobclickAgent;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.openapi.UserInfoAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.wu.family.DailyTopicDialogActivity;
import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.config.AccessTokenKeeper;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.guid.GuidActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.views.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the one click listener for every view in initEvent; onClick tells the
 * sources apart by comparing references.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	private LinearLayout llTitle;
	private TextView tvTitle;

	private LinearLayout llMiddle;
	private EditText etAccount;
	private EditText etPassword;
	private TextView tvAutoLogin;
	private ImageButton btnSelect;
	private Button btnLogin;
	private LinearLayout llSina;
	private LinearLayout llTencent;
	private LinearLayout llInstagram;
	private LinearLayout llFindPw;
	private ImageView ivFindPwTip;
	private TextView tvFindPw;

	private LinearLayout llBottom;
	private Button btnHelp;
	private Button btnSignin;

	private Context context;
	/**
	 * Opened in initView; holds account, password, remember_password and join_today_topic, plus
	 * the Weibo name and avatar written after a Weibo login.
	 */
	private SharedPreferences share;
	/**
	 * Trimmed values taken when the login button is tapped; postLoginTask writes them to
	 * preferences only after a successful login.
	 */
	private String account;
	private String password;
	/**
	 * Built lazily by showLoadingDialog and reused by every task.
	 */
	private Dialog pd;
	private Tencent mTencent;

	/**
	 * Replaced on each weiboLogin and null until the first one, so onActivityResult skips the
	 * Weibo callback before any Weibo attempt.
	 */
	private SsoHandler mSsoHandler;

	/**
	 * Read from join_today_topic; when true, each successful login also opens
	 * DailyTopicDialogActivity above the main screen.
	 */
	private boolean isJoinTodayTopic = true;
	/**
	 * Counts failed password logins for the activity's lifetime and is not reset in this class, so
	 * after one failure every later parsed login response flashes the find-password tip.
	 */
	private int pwErrCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Analytics error reporting plus an update check that is allowed on any network, not only
		// Wi-Fi.
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.login);
		context = this;
		// Both SDK clients are built before the views are wired, so they exist before any login
		// control can be tapped.
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID",
				getApplicationContext());
		// The Weibo client gets the app key, the redirect URL and the comma-separated permission
		// scopes requested at authorization.
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"http://www.family-app.example",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

		// initView must run first because initEvent attaches listeners to the views it looks up.
		initView();
		initEvent();
	}

	private void initView() {
		llTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		llMiddle = (LinearLayout) findViewById(R.id.llMiddle);
		etAccount = (EditText) findViewById(R.id.etAccount);
		etPassword = (EditText) findViewById(R.id.etPassword);
		tvAutoLogin = (TextView) findViewById(R.id.tvAutoLogin);
		btnSelect = (ImageButton) findViewById(R.id.btnSelect);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		llSina = (LinearLayout) findViewById(R.id.llSina);
		llTencent = (LinearLayout) findViewById(R.id.llTencent);
		llInstagram = (LinearLayout) findViewById(R.id.llInstagram);
		llFindPw = (LinearLayout) findViewById(R.id.llFindPw);
		ivFindPwTip = (ImageView) findViewById(R.id.ivFindPwTip);
		tvFindPw = (TextView) findViewById(R.id.tvFindPw);
		llBottom = (LinearLayout) findViewById(R.id.llBottom);
		btnHelp = (Button) findViewById(R.id.btnHelp);
		btnSignin = (Button) findViewById(R.id.btnSignin);

		share = getSharedPreferences("user.config", Context.MODE_PRIVATE);
		// These locals shadow the account and password fields, which are only set on a login tap.
		String account = share.getString("account", "");
		String password = share.getString("password", "");
		// remember_password defaults to true, so on first launch the checkbox starts selected and
		// the empty stored password is filled in.
		boolean isRemember = share.getBoolean("remember_password", true);
		isJoinTodayTopic = share.getBoolean("join_today_topic", true);

		etAccount.setText(account);
		// Puts the cursor after the restored text; for "abc" the selection lands at index 3.
		if (!account.equals("")) {
			etAccount.setSelection(account.length());
		}
		etAccount.addTextChangedListener(new TextWatcher() {
			String account = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				account = s + "";
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean isChange = account.equals(s + "");
			}
		});
		if (isRemember) {
			etPassword.setText(password);
			btnSelect.setSelected(true);
		} else {
			btnSelect.setSelected(false);
		}
	}

	/**
	 * Every view shares this activity as listener; views without a branch in onClick simply do
	 * nothing.
	 */
	private void initEvent() {
		llTitle.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		llMiddle.setOnClickListener(this);
		etAccount.setOnClickListener(this);
		etPassword.setOnClickListener(this);
		tvAutoLogin.setOnClickListener(this);
		btnSelect.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		llSina.setOnClickListener(this);
		llTencent.setOnClickListener(this);
		llInstagram.setOnClickListener(this);
		llFindPw.setOnClickListener(this);
		tvFindPw.setOnClickListener(this);
		llBottom.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		btnSignin.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnLogin) {
			account = etAccount.getText().toString().trim();
			password = etPassword.getText().toString().trim();
			// An empty account is reported before an empty password, so with both empty only the
			// account prompt appears.
			if(account.equals("") || password.equals("")) {
				if (account.equals("")) {
					Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
				}
			} else {
				// The task reads the account and password again from the views itself; the fields
				// set above are kept only for saving on success.
				new postLoginTask().execute();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(etAccount.getWindowToken(), 0);
				}
			}
		} else if (v == btnHelp) {
			Intent intent = new Intent(this, GuidActivity.class);
			intent.putExtra("type", 1);
			startActivity(intent);
		} else if (v == btnSignin) {
			Intent intent = new Intent(this, SignInActivity.class);
			startActivity(intent);
			// Finishing here takes the login screen off the back stack while sign-up is open.
			finish();
		} else if (v == tvAutoLogin || v == btnSelect) {
			// Toggles the remember box; its state decides iscookie in the request and whether the
			// password is stored after login.
			boolean selected = !btnSelect.isSelected();
			btnSelect.setSelected(selected);
		} else if (v == llSina) {
			weiboLogin();
		} else if (v == llFindPw || v == tvFindPw) {
			// Passes whatever account text is present to the find-password flow and hides the tip
			// it was showing.
			String account = etAccount.getText().toString().trim();
			Intent intent = new Intent(this, FindPwStepOneActivity.class);
			intent.putExtra("account", account);
			startActivity(intent);
			ivFindPwTip.setVisibility(View.GONE);
		} else if (v == llMiddle) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(llMiddle.getWindowToken(), 0);
			}
		} else if (v == llTencent) {
			tencentLogin();
		} else if (v == llInstagram) {
			InstagramLogin();
		}
	}

	/**
	 * Runs on the background thread of postLoginTask and returns the raw body from NetHelper.post;
	 * onPostExecute treats null or blank as a failed request.
	 */
	private String postLoginData() {
		String serviceUrl = Urls.getLogin();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", etAccount.getText().toString().trim());
		map.put("password", etPassword.getText().toString().trim());
		// With the remember box ticked the server receives iscookie=1, otherwise 0.
		map.put("iscookie", btnSelect.isSelected() ? "1" : "0");
		map.put("isenglish", "0");
		// HashMap iteration order is unspecified, so the form fields go out in no fixed order.
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		String jsonStr = NetHelper.post(serviceUrl, requestList);
		return jsonStr;
	}

	/**
	 * The response travels through the jsonStr field instead of the AsyncTask result:
	 * doInBackground returns null and onPostExecute ignores its argument.
	 */
	class postLoginTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postLoginData();
			return null;
		}

		@Override
		protected void onPostExecute(String taskResult) {
			hideLoadingDialog();
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(LoginActivity.this);
			} else {
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					// getInt and getString throw JSONException on a missing key; any throw lands
					// in the catch below and shows the failure toast, even if preferences and
					// UserInfo were already partly written.
					int errorCode = jsonObject.getInt("error");
					if (errorCode == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						// Only 1 counts as success; any other return value is reported as a wrong
						// account or password.
						if (data.getInt("return") == 1) {
							SharedPreferences.Editor editor = share.edit();
							editor.putString("account", account);
							// The password is stored only when remembering is on; otherwise it is
							// removed, so the next initView shows an empty password field.
							if (btnSelect.isSelected()) {
								editor.putString("password", password);
								editor.putBoolean("remember_password", true);
							} else {
								editor.remove("password");
								editor.putBoolean("remember_password", false);
							}
							// commit writes synchronously, so the preferences are saved before the
							// activity finishes.
							editor.commit();

							Toast.makeText(LoginActivity.this, "登录成功！",
									Toast.LENGTH_SHORT).show();

							String m_auth = data.getString("m_auth");
							UserInfo userInfo = UserInfo
									.getInstance(LoginActivity.this);
							userInfo.setUid(data.getString("uid"));
							userInfo.setUserName(data.getString("username"));
							userInfo.setName(data.getString("name"));
							userInfo.setAvatarPath(data.getString("avatar"));
							userInfo.setVipstatus(data.getString("vipstatus"));
							userInfo.setIsSinaBind(data
									.getString("is_sina_bind"));
							userInfo.setIsQQbind(data.getString("is_qq_bind"));
							userInfo.setIsInstagramBind(data
									.getString("is_instagram_bind"));
							userInfo.setM_auth(m_auth);

							// 登录成功有积分
							if (data.getString("credit") != null
									&& !data.getString("credit").equals("null")
									&& !data.getString("credit").equals("0")) {
								ToastUtil.show(
										LoginActivity.this,
										"增加" + data.getString("credit")
												+ "金币值;" + "增加"
												+ data.getString("experience")
												+ "经验值！");
							}

							// The topic dialog starts after the main screen so it sits on top;
							// finish then drops the login screen from the back stack.
							Intent intent = new Intent(LoginActivity.this,
									MainGroupActivity.class);
							startActivity(intent);
							if (isJoinTodayTopic)
								startActivity(new Intent(LoginActivity.this, DailyTopicDialogActivity.class));
							finish();
						} else {
							pwErrCount++;
							Toast.makeText(LoginActivity.this, "用户名或者密码错误！",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						pwErrCount++;
						ToastUtil.show(LoginActivity.this,
								jsonObject.getString("msg"));
					}

					// The Handler is created on the UI thread here, so the tip is hidden on that
					// thread 3000 ms later.
					if (pwErrCount > 0) {
						ivFindPwTip.setVisibility(View.VISIBLE);
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								ivFindPwTip.setVisibility(View.GONE);
							}
						}, 3000);
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(LoginActivity.this);
				}
			}
		}
	}

	/**
	 * Sends the Weibo uid and the access token, the token under both token and sina_token, with
	 * the profile name and avatar collected by postSinaLoginTask.
	 */
	private String postSinaLogin(String weiboUid, String mAccessToken,
			String name, String avatar) {
		String serviceUrl = Urls.getThirdPartyLogin();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("logintype", "weibo");
		map.put("name", name);
		map.put("sina_uid", weiboUid);
		map.put("token", mAccessToken);
		map.put("sina_token", mAccessToken);
		map.put("avatar", avatar);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		String jsonStr = NetHelper.post(serviceUrl, requestList);
		return jsonStr;
	}

	/**
	 * Started by AuthListener once a valid token arrives; it fetches the Weibo profile
	 * synchronously, then posts the third-party login.
	 */
	class postSinaLoginTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		UserInfoAPI userInfoAPI;
		String name = "";
		String avatarPath = "";
		Oauth2AccessToken mAccessToken;

		public postSinaLoginTask(Oauth2AccessToken mAccessToken) {
			this.mAccessToken = mAccessToken;
		}

		@Override
		protected void onPreExecute() {

			MobclickAgent.onEvent(context, "weibo_login");

			showLoadingDialog();
			// The profile client is built on the UI thread and used on the background thread.
			userInfoAPI = new UserInfoAPI(mAccessToken);
		}

		@Override
		protected String doInBackground(Integer... params) {
			// If the profile fetch or parse fails, name and avatarPath keep their empty defaults
			// and the login is still posted.
			try {
				String resp = userInfoAPI.getUserInfoSync();
				JSONObject userObject = new JSONObject(resp);
				name = userObject.getString("name");
				String description = userObject.getString("description");
				String screen_name = userObject.getString("screen_name");
				// The large avatar URL gets ".jpg" appended; for example ".../abc" becomes
				// ".../abc.jpg".
				avatarPath = userObject.getString("avatar_large") + ".jpg";
				Log.i("INFO", " : " + name + " : " + avatarPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			jsonStr = postSinaLogin(mAccessToken.getUid(),
					mAccessToken.getToken(), name, avatarPath);
			return null;
		}

		@Override
		protected void onPostExecute(String taskResult) {
			hideLoadingDialog();

			// The Weibo name and avatar are saved before the response is checked, so they are
			// stored even when the login fails.
			SharedPreferences.Editor editor = share.edit();
			editor.putString("sina_name", name);
			editor.putString("sina_avatar", avatarPath);
			editor.commit();

			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(LoginActivity.this);
			} else {
				Log.d("jsonStr", jsonStr);
				try {

					JSONObject jsonObject = new JSONObject(jsonStr);
					int errorCode = jsonObject.getInt("error");
					if (errorCode == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						if (data.getInt("return") == 1) {

							// Reuses the editor from above; with remember_password true, the next
							// initView fills the password field from whatever password is still
							// stored.
							editor.putBoolean("remember_password", true);
							editor.commit();

							Toast.makeText(LoginActivity.this, "登录成功！",
									Toast.LENGTH_SHORT).show();

							String m_auth = data.getString("m_auth");
							UserInfo userInfo = UserInfo
									.getInstance(LoginActivity.this);
							userInfo.setUid(data.getString("uid"));
							userInfo.setUserName(data.getString("username"));
							userInfo.setName(data.getString("name"));
							userInfo.setAvatarPath(data.getString("avatar"));
							userInfo.setVipstatus(data.getString("vipstatus"));
							userInfo.setIsSinaBind(data
									.getString("is_sina_bind"));
							userInfo.setIsQQbind(data.getString("is_qq_bind"));
							userInfo.setIsInstagramBind(data
									.getString("is_instagram_bind"));
							userInfo.setM_auth(m_auth);

							// 登录成功有积分
							if (data.getString("credit") != null
									&& !data.getString("credit").equals("null")
									&& !data.getString("credit").equals("0")) {
								ToastUtil.show(
										LoginActivity.this,
										"增加" + data.getString("credit")
												+ "金币值;" + "增加"
												+ data.getString("experience")
												+ "经验值！");
							}

							Intent intent = new Intent(LoginActivity.this,
									MainGroupActivity.class);
							startActivity(intent);
							if (isJoinTodayTopic)
								startActivity(new Intent(LoginActivity.this, DailyTopicDialogActivity.class));
							finish();
						} else {
							// A return of -2 sends the user to BindingWeiboActivity and closes
							// this screen.
							if (data.getInt("return") == -2) {// 需要绑定注册
								Intent intent = new Intent(LoginActivity.this,
										BindingWeiboActivity.class);
								intent.putExtra("BindingSina", true);
								startActivity(intent);
								finish();
							} else {
								ToastUtil.show(LoginActivity.this,
										jsonObject.getString("msg"));
							}

						}
					} else {
						// On a nonzero error the message is shown, then data.return is checked for
						// -2; a missing data object throws and is only printed.
						ToastUtil.show(LoginActivity.this,
								jsonObject.getString("msg"));

						JSONObject data = jsonObject.getJSONObject("data");
						if (data.getInt("return") == -2) {
							Intent intent = new Intent(LoginActivity.this,
									BindingWeiboActivity.class);
							intent.putExtra("BindingSina", true);
							startActivity(intent);
							finish();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same request shape as postSinaLogin, but keyed by logintype qq with the QQ openid and token.
	 */
	private String postTencentLogin(String name, String avatar,
			String qq_openid, String qq_token) {
		String serviceUrl = Urls.getThirdPartyLogin();

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("logintype", "qq");
		map.put("name", name);
		map.put("qq_openid", qq_openid);
		map.put("qq_token", qq_token);
		map.put("avatar", avatar);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		String jsonStr = NetHelper.post(serviceUrl, requestList);
		return jsonStr;
	}

	/**
	 * Started by tencentLogin with an openid and token; doInBackground fetches the QQ nickname and
	 * avatar itself.
	 */
	class postTencentLoginTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		String name;
		String avatar;
		String qq_openid;
		String qq_token;

		public postTencentLoginTask(String name, String avatar,
				String qq_openid, String qq_token) {
			this.name = name;
			this.avatar = avatar;
			this.qq_openid = qq_openid;
			this.qq_token = qq_token;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				// A synchronous SDK request on the background thread; if it or the key lookups
				// throw, the login is posted with empty name and avatar.
				JSONObject object = mTencent.request("user/get_simple_userinfo",
						null, "GET");
				jsonStr = postTencentLogin(object.getString("nickname"),
						object.getString("figureurl_qq_2"), qq_openid, qq_token);
			} catch (Exception e) {
				e.printStackTrace();
				jsonStr = postTencentLogin("", "", qq_openid, qq_token);
			}

			return null;
		}

		@Override
		protected void onPostExecute(String taskResult) {
			hideLoadingDialog();
			// Logging out after every attempt leaves no valid session, so the next QQ tap starts a
			// fresh login instead of taking the logout branch in tencentLogin.
			mTencent.logout(context);
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(LoginActivity.this);
			} else {
				Log.d("jsonStr", jsonStr);
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					int errorCode = jsonObject.getInt("error");
					if (errorCode == 0) {
						JSONObject data = jsonObject.getJSONObject("data");
						if (data.getInt("return") == 1) {

							SharedPreferences.Editor editor = share.edit();
							editor.putBoolean("remember_password", true);
							editor.commit();

							Toast.makeText(LoginActivity.this, "QQ登录成功！",
									Toast.LENGTH_SHORT).show();

							String m_auth = data.getString("m_auth");
							UserInfo userInfo = UserInfo
									.getInstance(LoginActivity.this);
							userInfo.setUid(data.getString("uid"));
							userInfo.setUserName(data.getString("username"));
							userInfo.setName(data.getString("name"));
							userInfo.setAvatarPath(data.getString("avatar"));
							System.out.println("avatar:"
									+ data.getString("avatar"));
							userInfo.setVipstatus(data.getString("vipstatus"));
							userInfo.setIsSinaBind(data
									.getString("is_sina_bind"));
							userInfo.setIsQQbind(data.getString("is_qq_bind"));
							userInfo.setIsInstagramBind(data
									.getString("is_instagram_bind"));
							userInfo.setM_auth(m_auth);

							// 登录成功有积分
							if (data.getString("credit") != null
									&& !data.getString("credit").equals("null")
									&& !data.getString("credit").equals("0")) {
								ToastUtil.show(
										LoginActivity.this,
										"增加" + data.getString("credit")
												+ "金币值;" + "增加"
												+ data.getString("experience")
												+ "经验值！");
							}

							Intent intent = new Intent(LoginActivity.this,
									MainGroupActivity.class);
							startActivity(intent);
							if (isJoinTodayTopic)
								startActivity(new Intent(LoginActivity.this, DailyTopicDialogActivity.class));
							finish();
						} else {
							// A return of -2 opens BindingWeiboActivity with the BindingSina extra
							// and closes this screen.
							if (data.getInt("return") == -2) {// 需要绑定注册
								Intent intent = new Intent(LoginActivity.this,
										BindingWeiboActivity.class);
								intent.putExtra("BindingSina", true);
								startActivity(intent);
								finish();
							} else {
								ToastUtil.show(LoginActivity.this,
										jsonObject.getString("msg"));
							}

						}
					} else {
						ToastUtil.show(LoginActivity.this,
								jsonObject.getString("msg"));

						JSONObject data = jsonObject.getJSONObject("data");
						if (data.getInt("return") == -2) {
							Intent intent = new Intent(LoginActivity.this,
									BindingWeiboActivity.class);
							intent.putExtra("BindingSina", true);
							startActivity(intent);
							finish();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * QQ results go to mTencent first; the Weibo AuthListener is triggered through
	 * authorizeCallBack here, as its own doc describes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mTencent.onActivityResult(requestCode, resultCode, data);

		/** 微博登录认证 */
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/**
	 * onComplete hands the response to doComplete, an empty hook that tencentLogin overrides;
	 * errors and cancellation only show a toast.
	 */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject response) {

		}

		@Override
		public void onError(UiError e) {
			ToastUtil.show(context, "Error:" + e.errorCode + e.errorMessage);
			Log.d("onError:", "code:" + e.errorCode + ", msg:" + e.errorMessage
					+ ", detail:" + e.errorDetail);
		}

		@Override
		public void onCancel() {
			ToastUtil.show(context, "cancel");
		}
	}

	/**
	 * With no valid QQ session a tap starts login with scope "all"; with a valid session a tap
	 * only logs out, and a second tap is needed to log in.
	 */
	public void tencentLogin() {
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, "all", new BaseUiListener() {

				@Override
				protected void doComplete(JSONObject response) {
					// A null response posts nothing; a missing openid or access_token throws
					// JSONException, which is printed, and no task starts.
					if (null != response) {
						try {
							String openid = response.getString("openid");
							String access_token = response
									.getString("access_token");

							new postTencentLoginTask("", "", openid,
									access_token).execute();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					super.doComplete(response);
				}
			});
		} else
			mTencent.logout(this);
	}

	/**
	 * Only opens InstagramLoginActivity without finishing this screen; no server call is made
	 * here.
	 */
	public void InstagramLogin() {
		Intent intent = new Intent();
		intent.setClass(this, InstagramLoginActivity.class);
		startActivity(intent);
	}

	/**
	 * Built in onCreate with the app key, redirect URL and scopes; each weiboLogin wraps it in a
	 * new SsoHandler.
	 */
	private WeiboAuth mWeiboAuth;

	public void weiboLogin() {
		// A new handler per tap replaces the previous one, so onActivityResult routes to the
		// latest authorization.
		mSsoHandler = new SsoHandler(this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
	}

	/**
	 * 微博认证授权回调类。SSO 授权时，由 {@link #onActivityResult} 中调用的
	 * {@link SsoHandler#authorizeCallBack} 触发。
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// Parses the token from the returned bundle; a valid one is saved with
			// AccessTokenKeeper, then the server login starts.
			Oauth2AccessToken mAccessToken = Oauth2AccessToken
					.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				// 保存 Token
				AccessTokenKeeper.writeAccessToken(context, mAccessToken);
				Log.d("Weibo_ACCESS", "expires_in:" + mAccessToken.getExpiresTime()
						+ " uid:" + mAccessToken.getUid());

				new postSinaLoginTask(mAccessToken).execute();
			} else {
				// On an invalid token, the toast reads "Auth fail" and also includes the returned
				// code when one is present.
				String code = values.getString("code");
				String message = "Auth fail";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				ToastUtil.show(context, message);
			}
		}

		@Override
		public void onCancel() {
			ToastUtil.show(context, "cancel");
		}

		@Override
		public void onWeiboException(WeiboException e) {
			ToastUtil.show(context, "Error:" + e.getMessage());
			Log.d("onError:", "code:NULL, msg:" + e.getMessage());
		}
	}

	/**
	 * The dialog is created once and reused; touches outside it do not dismiss it.
	 */
	private void showLoadingDialog() {
		if (pd == null) {
			pd = new LoadingDialog.Builder(this).create();
			pd.setCanceledOnTouchOutside(false);
		}
		pd.show();
	}

	/**
	 * Does nothing if the dialog was never created or is already hidden, so every task can call it
	 * unconditionally.
	 */
	private void hideLoadingDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Paired with onPause so the analytics agent can track how long the screen stays in front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
