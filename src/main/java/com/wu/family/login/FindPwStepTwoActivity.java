/*
 * Drives the second step of password recovery: the user enters the verification code and a new
 * password twice, the input is checked on the UI thread, and postFindPasswordTask then posts it in
 * the background and reports the server's answer. The uid comes from the launching intent and is
 * sent with the form. A shared ProgressDialog blocks the screen during the request, and a
 * successful reset closes the activity.
 */
package com.wu.family.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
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

public class FindPwStepTwoActivity extends Activity implements View.OnClickListener {

	private LinearLayout llLlTitle, llLlBottom;
	private TextView tvTvTitle, tvTvShowPw;
	private EditText etInviteCode, etEtPassword, etEtPassword2;
	private ImageButton ibBtnShowPwSelect, ibBtnBack, ibBtnOk;
	
	/**
	 * verifyCode and password hold the trimmed input captured when OK is tapped; the request
	 * itself re-reads the text fields.
	 */
	private String uid,verifyCode,password;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.findpassword_steptwo);
		
		// Read once at creation; if the extra is absent uid stays null and is still put into the
		// request map.
		uid = getIntent().getStringExtra("uid");
		
		initView();
		initEvent();
	}

	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		etInviteCode = (EditText) findViewById(R.id.etInviteCode);

		etEtPassword = (EditText) findViewById(R.id.etPassword);
		etEtPassword2 = (EditText) findViewById(R.id.etPassword2);
		ibBtnShowPwSelect = (ImageButton) findViewById(R.id.btnShowPwSelect);
		tvTvShowPw = (TextView) findViewById(R.id.tvShowPw);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnOk = (ImageButton) findViewById(R.id.btnOk);

	}

	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);

		ibBtnShowPwSelect.setOnClickListener(this);
		tvTvShowPw.setOnClickListener(this);

		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Back reopens the first step explicitly instead of only finishing, then closes this
		// screen.
		if(v == ibBtnBack){
			Intent intent = new Intent(this,FindPwStepOneActivity.class);
			startActivity(intent);
			this.finish();
		}else if(v == ibBtnOk){
			verifyCode = etInviteCode.getText().toString().trim();
			password = etEtPassword.getText().toString().trim();
			String password2=etEtPassword2.getText().toString().trim();
			// Checks run in order: an empty code is reported first, then an empty password field,
			// and the equality check runs only when all three are filled, so at most one toast
			// appears per tap.
			if (verifyCode.equals("") || password.equals("") || password2.equals("")){//没有填写		
				if(verifyCode.equals("")){
					Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
				}else if (password.equals("")||password2.equals("")) {
					Toast.makeText(this, "请输入新密码！", Toast.LENGTH_SHORT).show();
				}
			}else{
				if(password.equals(password2)){
					new postFindPasswordTask().execute();
				}else{
					Toast.makeText(this, "两次密码不一致，请修改", Toast.LENGTH_SHORT).show();
				}
			}	
		}else if(v == ibBtnShowPwSelect||v == tvTvShowPw){
			// The button's selected state is the single toggle for both password fields, so
			// tapping either the label or the button flips visibility on both together.
			ibBtnShowPwSelect.setSelected(!ibBtnShowPwSelect.isSelected());
			if(ibBtnShowPwSelect.isSelected()){
				etEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				etEtPassword2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				
			}else{
				etEtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				etEtPassword2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
	}
	
	/**
	 * The response is kept in jsonStr rather than returned, because doInBackground always returns
	 * null; onPostExecute reads only the field.
	 */
	class postFindPasswordTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;

		public postFindPasswordTask() {
		
		}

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

		@Override
		protected void onPostExecute(String response) {
			
			hideLoadingDialog();
			// A null or blank body counts as a failed upload; a body that is not valid JSON or
			// lacks "error" is only logged, with no toast.
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					//解析JSON对象并处理
					JSONObject result = new JSONObject(jsonStr);
					// error 0 means the new password was accepted, so the screen closes; any other
					// code shows the server's msg text.
					if (result.getInt("error") == 0) {
						ToastUtil.show(FindPwStepTwoActivity.this, "设置新密码成功！");
						finish();
					}else {
						ToastUtil.show(FindPwStepTwoActivity.this, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{//上传数据出现异常	
				TipsUtil.showUploadFailToast(FindPwStepTwoActivity.this);
			}
		}
	}

	private String postFindPasswordData() {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("newpasswd1", etEtPassword.getText().toString().trim());
		map.put("newpasswd2", etEtPassword.getText().toString().trim());
		map.put("code", etInviteCode.getText().toString().trim());
		// resetsubmit is fixed at "1" on every request.
		map.put("resetsubmit", "1"); 
		
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		// HashMap iteration order is unspecified, so the posted parameters come out in no fixed
		// order.
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		return NetHelper.post(Urls.getFindPassword(), requestList);
	}

	private void showLoadingDialog() {
		// The dialog is built once, made non-cancelable so the back key cannot dismiss it
		// mid-request, and reused on later submits.
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(this);
			pd.setCancelable(false);
		}
		pd.show();
	}

	private void hideLoadingDialog() {
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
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
}
