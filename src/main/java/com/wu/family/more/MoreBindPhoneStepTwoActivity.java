/*
 * Second step of binding a phone number, where the user enters the account, the verification code
 * and a new password. Pressing OK starts postBindPhoneTask, which posts the bind request and then
 * the set-password request on a background thread. Each request is built from the current field
 * values plus Urls.M_AUTH. The bind response alone decides whether the screen closes, shows a
 * server message or shows the upload-fail toast. The back buttons reopen the first step and pass
 * the account along, and the eye icon switches the password between hidden and visible.
 */
package com.wu.family.more;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MoreBindPhoneStepTwoActivity extends Activity implements View.OnClickListener {
	/**
	 * account starts as the "account" intent extra and is replaced by the trimmed field text on
	 * each OK press; password holds the trimmed field text from the last OK press.
	 */
	private String account, password;
	private LinearLayout llLlTitle;
	private TextView tvTvTitle;
	private EditText etEtAccount, etInviteCode, etEtPassword;
	private ImageView ivShowPw;
	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack;
	private Button ibBtnOk;
	private SharedPreferences share;
	/**
	 * Created on first use by showLoadingDialog and reused by every later task run.
	 */
	private ProgressDialog pd;
	private Context context;
	private Button ibBtnBackTo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);

		this.setContentView(R.layout.more_bindphone_steptwo);
		// Kept so the task callbacks can show toasts against this activity.
		context = this;
		initView();
		initEvent();
	}

	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		etEtAccount = (EditText) findViewById(R.id.etAccount);
		etInviteCode = (EditText) findViewById(R.id.etInviteCode);
		etEtPassword = (EditText) findViewById(R.id.etPassword);
		ivShowPw = (ImageView) findViewById(R.id.ivShowPw);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnOk = (Button) findViewById(R.id.btnOk);
		ibBtnBackTo = (Button) findViewById(R.id.btnBackTo);
		share = getSharedPreferences("user.config", Context.MODE_PRIVATE);
		// The field is prefilled only when the extra is present and non-empty.
		account =getIntent().getStringExtra("account");
		if(account!=null&&!account.equals("")){
			etEtAccount.setText(account);
		}		
	}

	private void initEvent() {
		this.llLlTitle.setOnClickListener(this);
		this.tvTvTitle.setOnClickListener(this);
		this.ivShowPw.setOnClickListener(this);
		this.llLlBottom.setOnClickListener(this);
		this.ibBtnBack.setOnClickListener(this);
		this.ibBtnBackTo.setOnClickListener(this);
		this.ibBtnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both back buttons return to the first step with the current account value, which may be
		// null if none was passed in and OK was never pressed.
		if (v == ibBtnBack||v== ibBtnBackTo) {
			Intent intent = new Intent(MoreBindPhoneStepTwoActivity.this,
					MoreBindPhoneActivity.class);
			intent.putExtra("account", account);
			startActivity(intent);
			finish();

		} else if (v == ibBtnOk) {
			account = etEtAccount.getText().toString().trim();
			password = etEtPassword.getText().toString().trim();
			String verifyCode = etInviteCode.getText().toString().trim();

			// Nothing is sent unless all three fields are non-empty; a missing code is reported
			// before anything else.
			if(account.equals("")||verifyCode.equals("")||password.equals("")){
				if(verifyCode.equals("")){
					Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
				}else{
					ToastUtil.show(getApplicationContext(), "请输入密码！");
				}						
			}else{
				// The task reads the fields again itself when building its requests.
				new postBindPhoneTask().execute();
			}
		} else if (v == ivShowPw) {
			// The selected state of the icon is the visibility flag: selected means the password
			// is shown.
			ivShowPw.setSelected(ivShowPw.isSelected() ? false : true);
			if (ivShowPw.isSelected()) {
				etEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				etEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
	}
	/**
	 * Sends both requests one after the other on a background thread. The bind response decides
	 * what the user sees; a new binding counts as done only when the password was set too.
	 */
	class postBindPhoneTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Raw response bodies of the bind and set-password posts, written in doInBackground and
		 * read in onPostExecute.
		 */
		String jsonStr;
		String pwdStr;

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postBindPhone();
			// The password request is sent whatever the bind request returned, so both calls
			// finish before any result is shown.
			pwdStr = postSetPassword();
			// The return value is not used; onPostExecute reads jsonStr and pwdStr instead.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			// A null or blank bind response shows the upload-fail toast and keeps the screen open.
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {

					JSONObject jobj;
						jobj = new JSONObject(jsonStr);
						// getString and getInt throw when a key is missing, which lands in the
						// catch below and shows the upload-fail toast.
						String msgkey = jobj.getString("msgkey");
						String msg = jobj
								.getString("msg");
						int error = jobj.getInt("error");
						// error 0 means the bind call succeeded; any other value shows the
						// server's msg and leaves the screen open for another try.
						if (error == 0) {
							JSONObject dataObj = jobj.getJSONObject("data");

							// "exits" equal to "1" marks a number that is already bound; the
							// password response is then ignored and the screen closes.
							if(!dataObj.isNull("exits")&&dataObj.getString(
									"exits").equals("1")){
								//该手机号码已经绑定过了，无须重复绑定
								ToastUtil.show(context, "该手机号码已经绑定过了，无须重复绑定！");
								finish();
							}else{
								// A null or blank password response throws here and shows the
								// upload-fail toast.
								JSONObject pwdObj = new JSONObject(pwdStr);
								// A non-zero password error shows its msg and keeps the screen
								// open, even though the bind call itself succeeded.
								if (pwdObj.getInt("error") != 0) {
									ToastUtil.show(context, pwdObj.getString("msg"));
								} else {//绑定成功
									ToastUtil.show(context, "绑定成功！");
									Intent intent = new Intent(
											"setting_more_broadcast_action");
									sendBroadcast(intent);
									finish();
								}
							}


						} else {
							ToastUtil.show(context, jobj.getString("msg"));
						}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(context);
				}
			} else {
				TipsUtil.showUploadFailToast(context);
			}

		}
	}

	private String postBindPhone() {
		// A HashMap gives no fixed order, so the form fields can reach the server in any order.
		Map<String, String> map = new HashMap<String, String>();
		map.put("seccode", etInviteCode.getText().toString().trim());
		map.put("username", etEtAccount.getText().toString().trim());
		map.put("phonesubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		String jsonStr = null;
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		BasicNameValuePair nameValuePair;
		Set<String> keys = map.keySet();
		for (String key : keys) {
			String value = map.get(key);
			nameValuePair = new BasicNameValuePair(key, value);
			data.add(nameValuePair);
		}
		// The body is returned unchanged; null or blank responses are handled in onPostExecute.
		jsonStr = NetHelper.post(Urls.getBindPhone(), data);
		return jsonStr;
	}

	private String postSetPassword() {
		Map<String, String> map = new HashMap<String, String>();
		// The password is sent trimmed, so leading or trailing spaces typed by the user are
		// dropped.
		map.put("password", etEtPassword.getText().toString().trim());
		map.put("pwdsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		String jsonStr = null;
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		BasicNameValuePair nameValuePair;
		Set<String> keys = map.keySet();
		for (String key : keys) {
			String value = map.get(key);
			nameValuePair = new BasicNameValuePair(key, value);
			data.add(nameValuePair);
		}
		jsonStr = NetHelper.post(Urls.getSetPassword(), data);
		return jsonStr;
	}

	private void showLoadingDialog() {
		// The dialog is not cancelable, so the user cannot dismiss it while the two requests run.
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(this);
			pd.setCancelable(false);
		}
		pd.show();
	}

	private void hideLoadingDialog() {
		// The check lets this run when the dialog was never created or is already closed.
		if ((pd != null) && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking; onResume and onPause calls are paired.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
