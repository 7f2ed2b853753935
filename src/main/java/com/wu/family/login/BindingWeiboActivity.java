/*
 * Registers a new account or logs in to an existing one, and attaches the Sina Weibo uid and token
 * from the "user.config" preferences when the launching intent sets BindingSina. onClick checks
 * the input fields and starts one of three AsyncTasks: request a verification code, log in, or
 * register. Each task shows the shared progress dialog, posts form pairs through NetHelper off the
 * UI thread, and keeps the raw reply in its own jsonStr field. It then parses the JSON in
 * onPostExecute on the UI thread. A successful login fills the UserInfo singleton and opens
 * MainGroupActivity; a successful registration does the same but opens SettingMeActivity.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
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
 * 
 * 描述：用来表示绑定到微博的页面
 */
public class BindingWeiboActivity extends Activity implements View.OnClickListener {
	private LinearLayout llLlTitle;
	private TextView tvTvTitle;
	private ImageButton ibBtnImNewSelect;//是否是新用户
	private TextView tvTvImNew;//是否是新用户
	private ImageButton ibBtnImOldSelect;//是否是老用户
	private TextView tvTvImOld;//是否是老用户
	private TextView tvTvImNewTips;//新用户提示
	private TextView tvTvImOldTips;//老用户提示
	private EditText etEtAccount;//用户账号
	private EditText etEtPassword;//用户密码
	private ImageButton ibBtnShowPwSelect;//是否显示密码
	private TextView tvTvShowPw;//是否显示密码
	private LinearLayout llInviteCode;//验证码的布局
	private EditText etEtInviteCode;//验证码
	private Button ibBtnVerifyCode;//验证码的按钮
	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack;
	private ImageButton ibBtnOk;
	private ProgressDialog pd;
	private SharedPreferences share;
	/**
	 * Set from the trimmed field text each time the OK or verification-code button is tapped, and
	 * written to preferences after a successful reply.
	 */
	private String account;//账号
	private String password;//密码
	private String sina_uid;
	private String sina_token;
	/**
	 * Read once in initView; sina_uid and sina_token are loaded and sent only while this is true.
	 */
	private boolean isBindingSina;//是否是绑定到新浪微博
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.bindingweibo);
		initView();
		initEvent();
	}

	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		ibBtnImNewSelect = (ImageButton) findViewById(R.id.btnImNewSelect);
		tvTvImNew = (TextView) findViewById(R.id.tvImNew);
		ibBtnImOldSelect = (ImageButton) findViewById(R.id.btnImOldSelect);
		tvTvImOld = (TextView) findViewById(R.id.tvImOld);
		tvTvImNewTips = (TextView) findViewById(R.id.tvImNewTips);
		tvTvImOldTips = (TextView) findViewById(R.id.tvImOldTips);
		etEtAccount = (EditText) findViewById(R.id.etAccount);
		etEtPassword = (EditText) findViewById(R.id.etPassword);
		ibBtnShowPwSelect = (ImageButton) findViewById(R.id.btnShowPwSelect);
		tvTvShowPw = (TextView) findViewById(R.id.tvShowPw);
		llInviteCode = (LinearLayout) findViewById(R.id.llInviteCode);
		etEtInviteCode = (EditText) findViewById(R.id.etInviteCode);
		ibBtnVerifyCode = (Button) findViewById(R.id.btnVerifyCode);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnOk = (ImageButton) findViewById(R.id.btnOk);
		//默认选中新用户
		ibBtnImNewSelect.setSelected(true);
		// The same preference file supplies the Weibo credentials here and receives the saved
		// account and password after success.
		share = getSharedPreferences("user.config", Context.MODE_PRIVATE);
		// Defaults to false when the extra is absent, so a plain launch sends no Weibo fields at
		// all.
		isBindingSina = getIntent().getBooleanExtra("BindingSina",false);
		if(isBindingSina){
			// A missing key yields an empty string, which is then posted as an empty sina_uid
			// value.
			sina_uid = share.getString("sina_uid","");
			sina_token  = share.getString("sina_access_token","");
		}
	}

	/**
	 * The title and bottom layouts match no branch in onClick, but their clicks still run the
	 * visibility sync at the end of onClick.
	 */
	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		ibBtnImNewSelect.setOnClickListener(this);
		tvTvImNew.setOnClickListener(this);
		ibBtnImOldSelect.setOnClickListener(this);
		tvTvImOld.setOnClickListener(this);
		tvTvImNewTips.setOnClickListener(this);
		tvTvImOldTips.setOnClickListener(this);
		ibBtnShowPwSelect.setOnClickListener(this);
		tvTvShowPw.setOnClickListener(this);
		etEtInviteCode.setOnClickListener(this);
		ibBtnVerifyCode.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Goes explicitly to LoginActivity and finishes, rather than relying on the back stack.
		if (v == ibBtnBack) {//返回按钮的处理
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			finish();
		}else if (v == ibBtnOk) {//提交按钮的操作
			// Which request is sent depends only on the new-user button's selected state, not on
			// the old-user button.
			if(this.ibBtnImNewSelect.isSelected()){//如果是新用户
				account = etEtAccount.getText().toString().trim();
				password  = etEtPassword.getText().toString().trim();
				String inviteCode = etEtInviteCode.getText().toString().trim();
				// Only the first missing field is reported, in the order account, password, code;
				// with account and password both empty, only the phone-number prompt appears.
				if(account.equals("")||password.equals("")||inviteCode.equals("")){
					if(account.equals("")){
						Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
					}else if(password.equals("")){
						Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
					}
				}else{
					new postSignInTask().execute();
				}
			}else{//老用户
				// Old users need no verification code, so the invite-code field is ignored here
				// even if filled.
				account = etEtAccount.getText().toString().trim();
				password  = etEtPassword.getText().toString().trim();
				if(account.equals("")||password.equals("")){
					if(account.equals("")){
						Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(this, "请输入密码！", Toast.LENGTH_SHORT).show();
					}
				}else{
					new postLoginTask().execute();
				}
			}
		}else if (v == ibBtnVerifyCode) {//获取验证码
			// A code request needs only the account, so the password may still be empty at this
			// point.
			account = etEtAccount.getText().toString().trim();
			if(account.equals("")){
				Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
			}else{
				// Moves the cursor to the code field while the request runs.
				etEtInviteCode.requestFocus();
				etEtInviteCode.setFocusableInTouchMode(true);
				new getVerifyCodeTask().execute();
			}
		}	else if (v == ibBtnImNewSelect || v == tvTvImNew) {//是否是新用户
			// The second line always sets the other option to the opposite state, so tapping the
			// already selected "new" option flips to old (new false, old true) instead of leaving
			// both unselected.
			ibBtnImNewSelect.setSelected(!ibBtnImNewSelect.isSelected());
			ibBtnImOldSelect.setSelected(ibBtnImNewSelect.isSelected() ? false :true);
		}else if (v == ibBtnImOldSelect || v == tvTvImOld) {
			ibBtnImOldSelect.setSelected(!ibBtnImOldSelect.isSelected());
			ibBtnImNewSelect.setSelected(ibBtnImOldSelect.isSelected() ? false :true);
		}else if (v == ibBtnShowPwSelect || v == tvTvShowPw) {//是否显示密码
			// Flipping the input type between the visible and hidden password variations shows or
			// hides the typed text without clearing it.
			ibBtnShowPwSelect.setSelected(ibBtnShowPwSelect.isSelected() ? false :true);
			if(ibBtnShowPwSelect.isSelected()){
				etEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}else{
				etEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}

		//两个按钮联动
		if(ibBtnImNewSelect.isSelected()){
			// This runs after every click, so the tips and the invite-code row always follow the
			// new-user state.
			tvTvImNewTips.setVisibility(View.VISIBLE);
			tvTvImOldTips.setVisibility(View.GONE);
			llInviteCode.setVisibility(View.VISIBLE);
		}else{
			tvTvImNewTips.setVisibility(View.GONE);
			tvTvImOldTips.setVisibility(View.VISIBLE);
			llInviteCode.setVisibility(View.GONE);
		}
	}

	/**
	 * 描述：用户登录
	 */
	private String postLoginData(){
		// Called from doInBackground; the map is turned into name/value pairs in HashMap iteration
		// order, so the order of the posted fields is unspecified.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", etEtAccount.getText().toString().trim());//用户账号
		params.put("password", etEtPassword.getText().toString().trim());//用户密码
		// Sent as "1" on every login request; registration sends no such field.
		params.put("iscookie", "1");//是否记住登录
		if(isBindingSina){
			params.put("sina_uid",sina_uid);//sina_uid
			params.put("sina_token",sina_token);//sina_token
		}
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			String value = params.get(key);
			valuePairs.add(new BasicNameValuePair(key, value));
		}
		// Returns the raw reply string; each task treats a null or blank reply as a failure.
		return NetHelper.post(Urls.getLogin(), valuePairs);
	}

	/**
	 * 描述：用户注册
	 */
	private String postSignInData() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", etEtAccount.getText().toString().trim());//用户账号
		params.put("password", etEtPassword.getText().toString().trim());// 用户密码
		// The verification code typed by the user goes to the server under the key seccode.
		params.put("seccode", etEtInviteCode.getText().toString().trim());//验证码
		if(isBindingSina){
			params.put("sina_uid",sina_uid);//sina_uid
			params.put("sina_token",sina_token);//sina_token
		}
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			String value = params.get(key);
			valuePairs.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getRegister(), valuePairs);
	}

	/**
	 * 描述：获取验证码
	 */
	private String getVerifyCode() {
		// The code request carries just the account, so the server is told only which phone number
		// to message.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", etEtAccount.getText().toString().trim());//用户账号
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			String value = params.get(key);
			valuePairs.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getSecCode(), valuePairs);
	}

	/**
	 * The dialog is created once and reused by all three tasks; it cannot be cancelled, so it
	 * stays up until onPostExecute hides it.
	 */
	private void showLoadingDialog() {
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(this);
			pd.setCancelable(false);
		}
		pd.show();
	}

	/**
	 * The guard makes this safe to call when the dialog was never created or is already hidden.
	 */
	private void hideLoadingDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing before the window goes away keeps the dialog from outliving the activity.
		hideLoadingDialog();
		super.onDestroy();
	}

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

	//获取验证码的异步请求操作
	class getVerifyCodeTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * The reply is kept in this field instead of the task's result; doInBackground returns
		 * null and onPostExecute reads jsonStr.
		 */
		String jsonStr;
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = getVerifyCode();
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			// A null or blank reply gets the generic failure toast, not the server's message.
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(BindingWeiboActivity.this);
				return;
			} else {
				try {
					JSONObject jo = new JSONObject(jsonStr);
					// An error value of 0 means the request was accepted; any other value shows
					// the server's msg text.
					if (jo.getInt("error") == 0) {
						JSONObject data = jo.getJSONObject("data");
						//获取验证码
						Toast.makeText(BindingWeiboActivity.this, "获取验证码请求已经发出，请注意查收信息！", Toast.LENGTH_SHORT).show();
						data.getString("seccode").equals("");
					} else {//获取失败
						ToastUtil.show(BindingWeiboActivity.this,jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(BindingWeiboActivity.this);
				} 
			}
		}
	}
	
	//发送用户登陆请求的异步请求操作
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

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(BindingWeiboActivity.this);
				return;
			} else {
				try {
					JSONObject jo = new JSONObject(jsonStr);
					if (jo.getInt("error") == 0) {
						JSONObject data = jo.getJSONObject("data");
						// Success needs both error 0 and data.return 1; any other return value is
						// reported as a wrong username or password.
						if (data.getInt("return") == 1) {//为成功

							//记住用户名和密码
							SharedPreferences.Editor editor = share.edit();
							// These are the values captured in onClick, not the current field
							// text.
							editor.putString("account", account);
							editor.putString("password", password);
							editor.putBoolean("remember_password", true);
							editor.commit();
							
							Toast.makeText(BindingWeiboActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
							String auth = data.getString("m_auth");//m_auth这里表示唯一的一个标志信息
							UserInfo userInfo = UserInfo.getInstance(BindingWeiboActivity.this);
							userInfo.setUid(data.getString("uid"));
							userInfo.setUserName(data.getString("username"));
							userInfo.setName(data.getString("name"));
							userInfo.setAvatarPath(data.getString("avatar"));
							userInfo.setVipstatus(data.getString("vipstatus"));
							userInfo.setIsSinaBind(data.getString("is_sina_bind"));
							userInfo.setIsQQbind(data.getString("is_qq_bind"));
							userInfo.setM_auth(auth);

							// The reward toast appears only when credit is present and is neither
							// the text "null" nor "0"; with credit "5" and experience "10" it
							// reads 增加5金币值;增加10经验值！.
							if(data.getString("credit")!=null&&!data.getString("credit").equals("null")&&!data.getString("credit").equals("0")){
								ToastUtil.show(BindingWeiboActivity.this,"增加"+data.getString("credit")+"金币值;增加"+data.getString("experience")+"经验值！");
							}
							
							// Finishing this screen after starting the main screen keeps back
							// navigation from returning to it.
							Intent intent = new Intent(BindingWeiboActivity.this, MainGroupActivity.class);
							BindingWeiboActivity.this.startActivity(intent);
							BindingWeiboActivity.this.finish();
						} else {
							Toast.makeText(BindingWeiboActivity.this, "用户名或者密码错误！", Toast.LENGTH_SHORT).show();
						}
					} else {//登录失败
						ToastUtil.show(BindingWeiboActivity.this,jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(BindingWeiboActivity.this);
				} 
			}
		}
	}

	//发送用户注册请求的异步请求操作
	class postSignInTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postSignInData();
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(BindingWeiboActivity.this);
				return;
			} else {
				try {
					JSONObject jo = new JSONObject(jsonStr);
					if (jo.getInt("error") == 0) {
						JSONObject data = jo.getJSONObject("data");
						// Same reply shape as login: error 0 plus data.return 1.
						if (data.getInt("return") == 1) {//为成功
							Toast.makeText(BindingWeiboActivity.this,"注册成功！", Toast.LENGTH_SHORT).show();

							//记住用户名和密码
							SharedPreferences.Editor editor = share.edit();
							editor.putString("account", account);
							editor.putString("password", password);
							editor.putBoolean("remember_password", true);
							editor.commit();
							
							UserInfo userInfo = UserInfo.getInstance(BindingWeiboActivity.this);
							userInfo.setUid(data.getString("uid"));
							userInfo.setUserName(data.getString("username"));
							userInfo.setName(data.getString("name"));
							userInfo.setAvatarPath(data.getString("avatar"));
							userInfo.setVipstatus(data.getString("vipstatus"));
							userInfo.setIsSinaBind(data.getString("is_sina_bind"));
							userInfo.setIsQQbind(data.getString("is_qq_bind"));
							// Unlike login, the m_auth value is stored directly without a local
							// variable.
							userInfo.setM_auth(data.getString("m_auth"));
							
							// The BindingSina flag received at launch is passed on, so the next
							// screen gets the same Weibo mode.
							Intent intent = new Intent(BindingWeiboActivity.this, SettingMeActivity.class);
							intent.putExtra("BindingSina", isBindingSina);//是否可以进行微博的绑定
							BindingWeiboActivity.this.startActivity(intent);
							BindingWeiboActivity.this.finish();
						} else {
							// Any other return value is reported with the same wrong-credentials
							// message that login uses.
							Toast.makeText(BindingWeiboActivity.this, "用户名或者密码错误！", Toast.LENGTH_SHORT).show();
						}
					} else {//注册失败
						ToastUtil.show(BindingWeiboActivity.this,jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(BindingWeiboActivity.this);
				} 
			}
		}
	}
	
}
