/*
 * First step of password recovery: takes a phone number, which may be prefilled from the "account"
 * intent extra, and posts it with lostpwsubmit set to "1" through an AsyncTask. The task shows a
 * progress dialog, keeps the raw reply in its jsonStr field, and parses it on the UI thread. On
 * error 0 it reads uid from data and opens FindPwStepTwoActivity with that uid. A blank reply, bad
 * JSON or a missing key shows the generic failure toast, and any other error code shows the
 * server's msg text.
 */
package com.wu.family.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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

/**
 * 
 * 描述：找回密码的第一步
 */
public class FindPwStepOneActivity extends Activity implements View.OnClickListener {
	private LinearLayout llLlTitle;
	private TextView tvTvTitle;
	private EditText etAccount;//用户账号
	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack;
	private ImageButton ibBtnOk;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.findpassword_stepone);
		initView();
		initEvent();
	}

	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		etAccount = (EditText) findViewById(R.id.etAccount);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnOk = (ImageButton) findViewById(R.id.btnOk);
		
		String account = getIntent().getStringExtra("account");//传入的账号
		// The field is prefilled only when the caller supplied an account; otherwise it keeps
		// whatever the layout gives it.
		if(account!=null){//对页面的数据进行回显处理
			etAccount.setText(account);
		}
	}

	private void initEvent() {
		// Only the back and OK buttons match a branch in onClick; clicks on the title and bottom
		// layouts do nothing.
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == ibBtnBack) {
			// Back just finishes, returning to whichever screen started this one.
			finish();
		} else if (v == ibBtnOk) {
			String account = etAccount.getText().toString().trim();
			// This check uses the trimmed text, so input made only of spaces is rejected as empty.
			if(!account.equals("")){
				new postFindPasswordTask().execute();
			}else{
				Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 描述：找回密码的第一步
	 */
	private String postFindPasswordData() {
		// Runs on the background thread and rereads the account field rather than receiving it as
		// a parameter.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("username", etAccount.getText().toString().trim());//用户账号
		params.put("lostpwsubmit", "1");
		List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
		Set<String> keys = params.keySet();
		for (String key : keys) {
			String value = params.get(key);
			valuePairs.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getFindPassword(), valuePairs);
	}

	/**
	 * Created once and reused; it cannot be cancelled, so it stays up until the task finishes.
	 */
	private void showLoadingDialog() {
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(this);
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

	//发送找回密码第一步请求的异步请求操作
	class postFindPasswordTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Holds the reply string; doInBackground returns null and onPostExecute reads this field
		 * instead.
		 */
		String jsonStr;
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postFindPasswordData();
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			// A null or blank reply gets the generic failure toast, not a server message.
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(FindPwStepOneActivity.this);
				return;
			} else {
				try {
					JSONObject jo = new JSONObject(jsonStr);
					// Error 0 moves on to step two; if data or uid is missing, the catch block
					// shows the failure toast and no screen opens.
					if (jo.getInt("error") == 0) {
						ToastUtil.show(FindPwStepOneActivity.this,"取回密码的方法，已经通过短信发送到您的手机，请等待接收并完成下一步设置！");
						JSONObject data = jo.getJSONObject("data");
						String uid = data.getString("uid");
						Intent intent = new Intent(FindPwStepOneActivity.this,FindPwStepTwoActivity.class);
						intent.putExtra("uid",uid);//用来传递当前对应的用户的uid
						FindPwStepOneActivity.this.startActivity(intent);
						// This screen finishes, so going back from step two does not return here.
						FindPwStepOneActivity.this.finish();
					} else {//请求失败
						ToastUtil.show(FindPwStepOneActivity.this,jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(FindPwStepOneActivity.this);
				} 
			}
		}
	}

}
