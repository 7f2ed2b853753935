/*
 * A registration form that collects an account, a password, an optional nickname and a code, posts
 * them in postSignInTask and, when the server answers with return 1, saves the account, fills the
 * UserInfo singleton and opens InviteFriendsActivity. When the BindingSina extra is set, the Sina
 * uid and token saved in "user.config" are sent along with the form. Both back buttons and the
 * hardware back key go through goBack. goBack picks the next screen from whether btnBackTo is
 * shown and from the isFromTopic extra, and then finishes this activity.
 */
package com.wu.family.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.dailytopic.DailyTopicWaterfallActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 注册<br>
 * 填写注册信息
 */
public class SignInActivity extends Activity implements View.OnClickListener {
	/** 标题栏布局 **/
	private LinearLayout llLlTitle;
	/** 标题栏显示文字 **/
	private TextView tvTvTitle;
	/** 加载等待框 **/
	private ProgressDialog pd;

	/** 账号、密码等输入框 **/
	private EditText etEtAccount, etEtPassword, etEtName, etInviteCode;
	/** 显示密码 **/
	private ImageView ivShowPw;

	/** 底部父布局 **/
	private LinearLayout llLlBottom;

	/** 返回按钮 **/
	private ImageButton ibBtnBack;
	/** 继续按钮 **/
	private Button ibBtnOk;
	/** 返回发送验证码界面 **/
	private Button ibBtnBackTo;

	/** 账号 **/
	private String account;
	/** 密码 **/
	private String password;

	/** SharedPreferences **/
	private SharedPreferences share;
	/** 是否是新浪微博登录 **/
	private boolean isBindingSina;
	/** 新浪用户uid **/
	private String sina_uid;
	/** 新浪用户token **/
	private String sina_token;

	/** 是否是从每日一贴启动页启动的 **/
	private boolean isFromTopic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same MobclickAgent setup as the other login screens: error reporting, plus update checks
		// on any network.
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.register);
		initView();
		initEvent();
	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		etEtAccount = (EditText) findViewById(R.id.etAccount);
		etEtPassword = (EditText) findViewById(R.id.etPassword);
		etEtName = (EditText) findViewById(R.id.etName);
		etInviteCode = (EditText) findViewById(R.id.etInviteCode);
		ivShowPw = (ImageView) findViewById(R.id.ivShowPw);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnOk = (Button) findViewById(R.id.btnOk);
		ibBtnBackTo = (Button) findViewById(R.id.btnBackTo);

		// This is the same "user.config" file SettingMeActivity uses. The Sina uid and token are
		// read from it, and the account is written to it after a successful registration.
		share = getSharedPreferences("user.config", Context.MODE_PRIVATE);

		// 是否是新浪微博登录
		isBindingSina = getIntent().getBooleanExtra("BindingSina", false);
		isFromTopic = getIntent().getBooleanExtra("isFromTopic", false);
		// The Sina credentials are loaded only when binding, and default to "" if the keys are
		// missing; postSignInData sends them only in this case.
		if (isBindingSina) {
			sina_uid = share.getString("sina_uid", "");
			sina_token = share.getString("sina_access_token", "");
		}

		// 账号
		account = getIntent().getStringExtra("account");
		// A non-empty account extra pre-fills the account field. A null or empty value leaves the
		// field as it is in the layout.
		if (account != null && !account.equals("")) {
			etEtAccount.setText(account);
		}
	}

	/**
	 * 添加监听
	 */
	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		ivShowPw.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnBackTo.setOnClickListener(this);
		ibBtnOk.setOnClickListener(this);

	}

	/**
	 * 组件事件
	 */
	@Override
	public void onClick(View v) {
		if (v == ibBtnBack || v == ibBtnBackTo) {// 返回

			goBack();

		} else if (v == ibBtnOk) { // 注册

			// account is stored at click time; onPostExecute later saves this value, not what the
			// field holds then.
			account = etEtAccount.getText().toString().trim();
			password = etEtPassword.getText().toString().trim();
			etInviteCode.getText().toString().trim();
			// Only account and password are required, so the code and nickname fields may be
			// empty. The account is checked first, so when both are empty the phone-number message
			// is the one shown.
			if (!account.equals("") && !password.equals("")) {
				new postSignInTask().execute();
			} else {
				if (account.equals("")) {
					Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
				} else if (password.equals("")) {
					Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
			}

		} else if (v == ivShowPw) { // 显示密码控制
			// Each tap flips the selected state and switches the field between visible text and
			// masked password input.
			ivShowPw.setSelected(!ivShowPw.isSelected());
			if (ivShowPw.isSelected()) {
				etEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				etEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
	}

	/**
	 * 提交注册数据：<br>
	 * ①手机号码<br>
	 * ②登录密码<br>
	 * ③邀请码
	 */
	private String postSignInData() {
		// The form is built in a map and then copied into the parameter list, so keys are unique
		// and the parameters are sent in HashMap order.
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("username", etEtAccount.getText().toString().trim());
		map.put("password", etEtPassword.getText().toString().trim());
		map.put("seccode", etInviteCode.getText().toString().trim());
		// 昵称
		String name = etEtAccount.getText().toString().trim();
		String nameTemp = etEtName.getText().toString().trim();
		if (StringUtil.isMobileNO(name)) {
			name = name.substring(0, 3) + "****" + name.substring(7);
		}
		if (!nameTemp.equals("")) {
			name = nameTemp;
		}
		map.put("name", name);

		map.put("canclecode", "1");
		// 新浪id和token
		if (isBindingSina) {
			map.put("sina_uid", sina_uid);
			map.put("sina_token", sina_token);
		}

		List<org.apache.http.NameValuePair> listParams = new ArrayList<org.apache.http.NameValuePair>();

		Set<String> set = map.keySet();
		for (String key : set) {
			String value = map.get(key);
			listParams.add(new BasicNameValuePair(key, value));
		}

		// Called from doInBackground, so the network request runs off the UI thread and the
		// response string is returned as is.
		return NetHelper.post(Urls.getRegister(), listParams);
	}

	/**
	 * 获取验证码
	 */
	private String getVerifyCode() {
		// Sends only the trimmed account as username to Urls.getSecCode and returns the raw
		// response.
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("username", etEtAccount.getText().toString().trim());

		List<org.apache.http.NameValuePair> listParams = new ArrayList<org.apache.http.NameValuePair>();

		Set<String> set = map.keySet();
		for (String key : set) {
			String value = map.get(key);
			listParams.add(new BasicNameValuePair(key, value));
		}

		return NetHelper.post(Urls.getSecCode(), listParams);
	}

	/**
	 * 返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key goes to goBack and is reported as consumed, so the default back handling
		// does not also run; every other key goes to super.
		boolean consumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			consumed = true;
		} else
			consumed = super.onKeyDown(keyCode, event);
		return consumed;
	}

	/**
	 * 返回处理
	 */
	private void goBack() {
		// If btnBackTo is visible, the user is sent to SignInStepOneActivity with the current
		// account. Otherwise a start from the daily topic returns to DailyTopicWaterfallActivity
		// with fromLaunch, and every other case opens LoginActivity. All three then finish this
		// activity.
		if (ibBtnBackTo.isShown()) {
			Intent intent = new Intent(SignInActivity.this, SignInStepOneActivity.class);
			intent.putExtra("account", etEtAccount.getText().toString().trim());
			startActivity(intent);
		} else if (isFromTopic) { // 从每日一贴启动
			Intent intent = new Intent(this, DailyTopicWaterfallActivity.class);
			intent.putExtra("fromLaunch", true);
			startActivity(intent);
		} else {
			Intent intent = new Intent(SignInActivity.this, LoginActivity.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * 提交注册数据
	 */
	class postSignInTask extends AsyncTask<Integer, Integer, String> {
		/** 返回的字符串 **/
		String jsonStr;

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// As in the other tasks, the response goes through the jsonStr field and the returned
			// null is ignored.
			jsonStr = postSignInData();
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			hideLoadingDialog();
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(SignInActivity.this);
			} else {
				try {
					JSONObject jobj = new JSONObject(jsonStr);

					// 请求成功
					if (jobj.getInt("error") == 0) {
						JSONObject data = jobj.getJSONObject("data");
						int _return = data.getInt("return");
						if (_return == 1) {
							Toast.makeText(SignInActivity.this, "注册成功！", 0).show();
							SharedPreferences.Editor editor = share.edit();
							editor.putString("account", account);
							editor.commit();

							// Every UserInfo field is filled with getString, so a missing key
							// throws into the catch below. By then the success toast has appeared
							// and the account is already saved, but no screen change happens.
							UserInfo userInfo = UserInfo.getInstance(SignInActivity.this);

							// 返回数据json
							userInfo.setUid(data.getString("uid"));
							userInfo.setUserName(data.getString("username"));
							userInfo.setName(data.getString("name"));
							userInfo.setAvatarPath(data.getString("avatar"));
							userInfo.setVipstatus(data.getString("vipstatus"));
							userInfo.setIsSinaBind(data.getString("is_sina_bind"));
							userInfo.setIsQQbind(data.getString("is_qq_bind"));
							userInfo.setM_auth(data.getString("m_auth"));
							// 跳转：邀请好友
							Intent intent = new Intent(SignInActivity.this, InviteFriendsActivity.class);
							// The Sina flag is passed on so the invite screen knows whether this
							// registration came from a Sina binding.
							intent.putExtra("BindingSina", isBindingSina);
							startActivity(intent);
							finish();
						} else {
							String msg = jobj.getString("msg");
							ToastUtil.show(SignInActivity.this, msg);
						}
					} else {
						String msg = jobj.getString("msg");
						ToastUtil.show(SignInActivity.this, msg);
					}

				} catch (Exception e) {
					// A parse failure is only logged: the dialog is already hidden and no message
					// is shown.
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 发送验证码
	 */
	class getVerifyCodeTask extends AsyncTask<Integer, Integer, String> {
		/** 返回的字符串 **/
		String jsonStr;

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Same pattern as postSignInTask, but it calls getVerifyCode, so only the account is
			// sent.
			jsonStr = getVerifyCode();
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			hideLoadingDialog();
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(SignInActivity.this);
			} else {
				try {
					JSONObject jobj = new JSONObject(jsonStr);

					// 请求成功
					if (jobj.getInt("error") == 0) {
						JSONObject data = jobj.getJSONObject("data");
						Toast.makeText(SignInActivity.this, "获取验证码请求已经发出，请注意查收信息！", 0).show();
						// seccode is read from data only. If it is missing, getString throws into
						// the catch block after the toast has already been shown.
						data.getString("seccode");

					} else {
						String msg = jobj.getString("msg");
						ToastUtil.show(SignInActivity.this, msg);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 显示等待对话框
	 */
	private void showLoadingDialog() {
		// A single non-cancelable dialog is shared by both tasks and created on first use.
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(this);
			pd.setCancelable(false);
		}
		pd.show();
	}

	/**
	 * 隐藏等待对话框
	 */
	private void hideLoadingDialog() {
		// Dismisses only a dialog that exists and is showing, so calling it an extra time does
		// nothing.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * onResume
	 */
	@Override
	public void onResume() {
		// MobclickAgent session tracking, paired with the onPause call below.
		super.onResume();
		// 友盟
		MobclickAgent.onResume(this);
	}

	/**
	 * onPause
	 */
	@Override
	public void onPause() {
		super.onPause();
		// 友盟
		MobclickAgent.onPause(this);
	}
}
