/*
 * Asks the server to text a verification code to the phone number typed in, as the first step of
 * binding that number. The button click checks the field and starts getVerifyCodeTask, which posts
 * the request in the background. In onPostExecute the task then either reports the number as
 * already bound, moves on to MoreBindPhoneStepTwoActivity with the number, or shows the server's
 * message. The account field carries the number from the incoming intent into the edit box, and
 * from the click handler on to the next screen.
 */
package com.wu.family.more;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class MoreBindPhoneActivity extends Activity implements View.OnClickListener {

	private LinearLayout llLlTitle;
	private TextView tvTvTitle;
	private EditText etEtAccount;
	private Button btnVerifyCode;
	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack;

	private ProgressDialog pd;
	private Context context;
	/**
	 * Prefilled from the "account" intent extra and overwritten with the trimmed field text on
	 * each click; this is the value passed to step two.
	 */
	private String account;
	private String password;
	private SharedPreferences share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);

		setContentView(R.layout.more_bindphone);
		context = this;
		initView();
		initEvent();
	}

	private void initView() {
		llLlTitle = (LinearLayout) this.findViewById(R.id.llTitle);
		tvTvTitle = (TextView) this.findViewById(R.id.tvTitle);
		etEtAccount = (EditText) this.findViewById(R.id.etAccount);
		btnVerifyCode = (Button) this.findViewById(R.id.btnVerifyCode);
		llLlBottom = (LinearLayout) this.findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) this.findViewById(R.id.btnBack);

		share = getSharedPreferences("user.config",
				MODE_PRIVATE);

		// A null or empty extra leaves the field as laid out.
		account = getIntent().getStringExtra("account");
		if (account != null && !account.equals("")) {
			etEtAccount.setText(account);
		}
	}

	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		btnVerifyCode.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == ibBtnBack) {
			finish();
		} else if (v == btnVerifyCode) {
			account = etEtAccount.getText().toString().trim();
			// Only an empty trimmed field is rejected; no format check is made before the request
			// is sent.
			if (!account.equals("")) {
				new getVerifyCodeTask().execute();
			} else {
				Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs on the background thread. It builds the form fields op=getseccode, username,
	 * phonesubmit=1 and m_auth, and returns the raw response from NetHelper.post. Field order
	 * follows HashMap iteration, so it isn't fixed.
	 */
	private String getVerifyCode() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("op", "getseccode");
		// Reads the field again rather than using account; the two match unless the text was
		// edited after the click.
		map.put("username", etEtAccount.getText().toString().trim());
		map.put("phonesubmit", "1");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		return NetHelper.post(Urls.getBindPhone(), requestList);
	}

	private void showLoadingDialog() {
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(this);
			// Not cancelable, so the user can't act on the screen while the request is pending.
			pd.setCancelable(false);
		}
		pd.show();
	}

	private void hideLoadingDialog() {
		if (pd != null && pd.isShowing()) {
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
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/** 获取短信验证码请求 **/
	class getVerifyCodeTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Response body, set in doInBackground and parsed in onPostExecute; the task's own result
		 * value is always null.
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

		@Override
		protected void onPostExecute(String str) {
			hideLoadingDialog();
			// A null or blank response skips parsing and shows the upload-failure toast.
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(MoreBindPhoneActivity.this);
				return;
			}

			try {
				JSONObject result = new JSONObject(jsonStr);
				// Both keys are read before "error" is checked. If either is missing, the
				// exception is caught and the upload-failure toast is shown.
				String msgkey = result.getString("msgkey");
				String msg = result.getString("msg");

				// On success, "exits" equal to "1" means the number is already bound. A missing or
				// other value means the code was sent, and this screen is replaced by step two, so
				// back doesn't return here.
				if (result.getInt("error") == 0) {
					JSONObject data = result.getJSONObject("data");
					if (!data.isNull("exits")
							&& data.getString("exits").equals("1")) {
						ToastUtil.show(context, "该手机号码已经绑定过了，无须重复绑定！");
					} else {
						ToastUtil.show(context, "获取验证码请求已经发出，请注意查收信息！");
						Intent intent = new Intent(context,
								MoreBindPhoneStepTwoActivity.class);
						intent.putExtra("account", account);
						startActivity(intent);
						finish();
					}
				} else if (msgkey.contains("seccode_have_sended")) {
					new AlertDialog.Builder(context)
							.setMessage(msg)
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Intent intent = new Intent(
													context,
													MoreBindPhoneStepTwoActivity.class);
											intent.putExtra("account", account);
											startActivity(intent);
											finish();
										}
									}).show();
				} else {
					// Any other error shows the server's msg text unchanged.
					ToastUtil.show(context, result.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				TipsUtil.showUploadFailToast(MoreBindPhoneActivity.this);
			}
		}
	}
}
