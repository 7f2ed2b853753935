/*
 * Collects a phone number and asks the server to send a sign-in verification code, then opens
 * SignInActivity with that account. The button handler checks that the field is not blank and
 * starts getVerifyCodeTask. The task posts the number in the background and reads the JSON reply
 * on the UI thread, with a non-cancelable progress dialog shown in between. The on-screen back
 * arrow and the hardware back key do the same thing: open the daily-topic waterfall or
 * LoginActivity, chosen by the isFromTopic extra, then finish this screen.
 */
package com.wu.family.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.dailytopic.DailyTopicWaterfallActivity;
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

public class SignInStepOneActivity extends Activity implements View.OnClickListener {
	private LinearLayout llLlTitle;
	private TextView tvTvTitle;
	private EditText etEtAccount;
	private Button btnVerifyCode;
	private LinearLayout llLlBottom;
	private Context context;
	/**
	 * Read from the launching intent and defaulting to false; it decides which screen back
	 * navigation opens.
	 */
	private boolean isFromTopic;
	private boolean isBindingSina;

	private ProgressDialog pd;
	/**
	 * account starts as the "account" intent extra, is replaced by the trimmed field text on each
	 * button press, and is the value forwarded to SignInActivity.
	 */
	String account, password;
	
	String sina_uid;
	String sina_token;
	private ImageButton ibBtnBack;

	private SharedPreferences share;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.register_stepone);
		context = this;
		
		initView();
		initEvent();
	}
	
	private void initView(){
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		etEtAccount = (EditText) findViewById(R.id.etAccount);
		btnVerifyCode = (Button) findViewById(R.id.btnVerifyCode);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		share = getSharedPreferences("user.config",Context.MODE_PRIVATE);

		isBindingSina = getIntent().getBooleanExtra("BindingSina", false);
		isFromTopic = getIntent().getBooleanExtra("isFromTopic", false);
		// The Sina values are loaded from the "user.config" preferences only when the BindingSina
		// extra is true; otherwise both fields stay null.
		if (isBindingSina) {
			sina_uid = share.getString("sina_uid", "");
			sina_token = share.getString("sina_access_token", "");
		}
		account = getIntent().getStringExtra("account");
		// Only a non-null, non-empty extra pre-fills the field; a missing extra leaves it as the
		// layout defines it.
		if (account != null && !account.equals("")) {
			etEtAccount.setText(account);
		}
	}
	private void initEvent(){
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		btnVerifyCode.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
	}
	/*
	 * OnClick Listener
	 */

	@Override
	public void onClick(View v) {
		if (v == ibBtnBack) {

			// Coming from a topic opens the waterfall with fromLaunch set to true; any other entry
			// returns to LoginActivity.
			if (isFromTopic) {
				Intent intent = new Intent(this,DailyTopicWaterfallActivity.class);
				intent.putExtra("fromLaunch", true);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this,LoginActivity.class);
				startActivity(intent);
			}
			// Finishing keeps this screen from staying under the one just started.
			this.finish();
			
		} else if (v == btnVerifyCode) {
			// The text is trimmed first, so a field holding only spaces counts as empty and gets
			// the toast instead of a request.
			account = etEtAccount.getText().toString().trim();
			if (!account.equals("")) {
				new getVerifyCodeTask().execute();
			}else {
				Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sends one form field, "username", taken from the field's current trimmed text rather than
	 * from account, and returns the raw response body from NetHelper.post.
	 */
	private String getVerifyCode() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", etEtAccount.getText().toString().trim());
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String keyValue = map.get(key);
			requestList.add(new BasicNameValuePair(key, keyValue));
		}
		return NetHelper.post(Urls.getSecCode(), requestList);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back is consumed here and returns true, so the default back handling never runs; all
		// other keys go to the superclass.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (isFromTopic) {
				Intent intent = new Intent(this,DailyTopicWaterfallActivity.class);
				intent.putExtra("fromLaunch", true);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this,LoginActivity.class);
				startActivity(intent);
			}
			
			finish();
			
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	class getVerifyCodeTask extends AsyncTask<Integer, Integer, String> {

		String jsonStr;

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {

			// The reply is kept in jsonStr instead of being returned, so onPostExecute reads the
			// field and ignores its output argument.
			jsonStr = getVerifyCode();
			return null;
		}

		@Override
		protected void onPostExecute(String output) {
			hideLoadingDialog();
			// A null or blank reply is treated as a failed request and only shows the generic
			// failure toast.
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				JSONObject result;
				try {
					result = new JSONObject(jsonStr);
					// msgkey and msg are read before the error check; if either key is missing,
					// getString throws, the catch below only prints the trace, and the user sees
					// nothing.
					String msgkey = result.getString("msgkey");
					String msg = result.getString("msg");
					// On error 0 the "sent" toast always appears, but the screen moves on only
					// when data.seccode is non-empty; an empty seccode leaves the user here.
					if (result.getInt("error") == 0) {
						JSONObject data = result.getJSONObject("data");
						ToastUtil.show(context, "获取验证码请求已经发出，请注意查收信息！");
						if (!data.getString("seccode").equals("")) {
							Intent intent = new Intent(context,SignInActivity.class);
							intent.putExtra("account", account);
							startActivity(intent);
							finish();
						}
					}else {
						// If the code was already sent, the server's message is shown, and
						// pressing OK still continues to SignInActivity with the same account.
						if (msgkey.contains("seccode_have_sended")) {
							new AlertDialog.Builder(context).setMessage(msg)
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent intent = new Intent(context,SignInActivity.class);
									intent.putExtra("account", account);
									startActivity(intent);
									finish();
								}
							}).show();
						}else {
							ToastUtil.show(context, result.getString("msg"));
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				TipsUtil.showUploadFailToast(SignInStepOneActivity.this);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The dialog is built once and reused on later presses, and it is non-cancelable, so the user
	 * cannot dismiss it while a request runs.
	 */
	private void showLoadingDialog() {
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(this);
			pd.setCancelable(false);
		}
		pd.show();
	}

	/**
	 * The guard makes this a no-op when the dialog was never created or is already hidden.
	 */
	private void hideLoadingDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	
	
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
