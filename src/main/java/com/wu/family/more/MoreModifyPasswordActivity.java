/*
 * Lets the signed-in user change their password. Three fields are checked on the UI thread, then a
 * background task posts the old and new passwords to the modify-password endpoint. On a zero
 * "error" reply, the new password is written to the "user.config" preferences. A second task then
 * posts the stored account and new password to the login endpoint and copies the returned profile
 * fields into the UserInfo singleton. onClick fills passwordOld and password before either task
 * starts, and both tasks read those fields later, so that order must hold. A toggle switches the
 * two new-password fields between hidden and visible text.
 */
package com.wu.family.more;

import android.content.Context;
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
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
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

/**
 * 修改密码
 *
 */
public class MoreModifyPasswordActivity extends BaseActivity implements View.OnClickListener
{
	private LinearLayout			llLlTitle;
	private TextView				tvTvTitle;
	private EditText				etEtPasswordOld;
	private EditText				etEtPassword;
	private EditText				etEtPassword2;
	private ImageButton				ibBtnShowPwSelect;
	private TextView				tvTvShowPw;
	private LinearLayout			llLlBottom;
	private ImageButton				ibBtnBack;
	private Button					ibBtnOk;
	private SharedPreferences		share;
	/**
	 * Read once in initView with a default of "", so re-login sends an empty username if no
	 * account was ever stored.
	 */
	private String					account;
	/**
	 * Both are set by onClick just before the change task starts; password is later saved to
	 * preferences and sent again by postLoginData.
	 */
	private String					passwordOld;
	private String					password;
	private Context					context;

	@Override
	protected void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		MobclickAgent.onError(this);
		//启动自动更新功能
		MobclickAgent.update(this);
		//设置更新方式
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.more_modify_password);
		context = this;
		initView();
		initEvent();
	}

	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		etEtPasswordOld = (EditText) findViewById(R.id.etPasswordOld);
		etEtPassword = (EditText) findViewById(R.id.etPassword);
		etEtPassword2 = (EditText) findViewById(R.id.etPassword2);
		ibBtnShowPwSelect = (ImageButton) findViewById(R.id.btnShowPwSelect);
		tvTvShowPw = (TextView) findViewById(R.id.tvShowPw);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnOk = (Button) findViewById(R.id.btnOk);

		// Mode 0 is Context.MODE_PRIVATE; the same preferences object is reused to save the new
		// password after success.
		share = getSharedPreferences("user.config", 0);
		account = share.getString("account", "");
	}

	private void initEvent()
	{
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		ibBtnShowPwSelect.setOnClickListener(this);
		tvTvShowPw.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{

		if (v == ibBtnBack)
		{
			finish();
		}
		else if (v == ibBtnOk)
		{
			String password2;

			// Trimming makes whitespace-only input count as empty, e.g. "   " becomes "" and fails
			// the check below.
			passwordOld = etEtPasswordOld.getText().toString().trim();
			password = etEtPassword.getText().toString().trim();
			password2 = etEtPassword2.getText().toString().trim();

			// All three must be non-empty before the two new entries are compared; otherwise
			// exactly one toast is chosen below.
			if (!(passwordOld.equals(""))
					&& !(password.equals(""))
					&& !(password2.equals("")))
			{
				if (password.equals(password2))
				{
					new postModifyPasswordTask().execute();
				}
				else
				{
					Toast.makeText(this, "两个密码不相同！", Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				// A missing current password wins over a missing new one, so only that toast
				// appears when several fields are blank.
				if (passwordOld.equals(""))
				{
					Toast.makeText(this, "请输入当前密码！", Toast.LENGTH_SHORT).show();
				}
				else if (password.equals("") || password2.equals(""))
				{
					Toast.makeText(this, "请输入新密码！", Toast.LENGTH_SHORT).show();
				}
			}

		}
		else if (v == ibBtnShowPwSelect || v == tvTvShowPw)
		{
			// The button's selected state is the only record of the toggle; the label and the
			// button both flip it, and the current-password field is never changed.
			ibBtnShowPwSelect.setSelected(!ibBtnShowPwSelect.isSelected());
			if (ibBtnShowPwSelect.isSelected())
			{
				etEtPassword.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				etEtPassword2.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			else
			{
				etEtPassword.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				etEtPassword2.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
		}
	}

	/**
	 * 修改密码
	 */
	class postModifyPasswordTask extends AsyncTask<Integer, Integer, String>
	{
		/**
		 * Holds the raw reply; doInBackground returns null, so onPostExecute reads this field
		 * rather than its argument.
		 */
		String	jsonStr;

		protected void onPreExecute()
		{
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params)
		{

			jsonStr = postModifyPasswordData();

			return null;

		}

		@Override
		protected void onPostExecute(String resultStr)
		{
			hideLoadingDialog();
			// A null or blank reply is treated as a failed request.
			if (jsonStr == null || "".equals(jsonStr.trim()))
			{
				TipsUtil.showUploadFailToast(MoreModifyPasswordActivity.this);

			}
			else
			{

				try
				{
					JSONObject result = new JSONObject(jsonStr);
					// getInt throws when "error" is absent or not numeric; the catch below then
					// shows the same failure toast.
					if (result.getInt("error") == 0)
					{
						Toast.makeText(MoreModifyPasswordActivity.this, "修改密码成功！", Toast.LENGTH_SHORT)
								.show();

						// 修改成功后，保存配置
						SharedPreferences.Editor editor = share.edit();
						// commit writes synchronously, so the saved password is in place before
						// the login task is started.
						editor.putString("password", password);
						editor.commit();
						// 自动请求登录接口获取UserInfo信息
						new postLoginTask().execute();
						// The activity closes right away; the login task keeps running and updates
						// UserInfo through the stored context.
						finish();
					}
					else
					{
						ToastUtil.show(MoreModifyPasswordActivity.this, result.getString("msg"));
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					TipsUtil.showUploadFailToast(MoreModifyPasswordActivity.this);
				}
			}
		}

	}

	/**
	 * 提交修改密码接口的参数
	 */
	private String postModifyPasswordData()
	{
		Map<String, String> data = new HashMap<String, String>();
		// Fields are read again and trimmed exactly as in onClick, so the values match what passed
		// validation.
		data.put("password", etEtPasswordOld.getText().toString().trim());
		data.put("newpasswd1", etEtPassword.getText().toString().trim());
		data.put("newpasswd2", etEtPassword2.getText().toString().trim());
		data.put("pwdsubmit", "1");
		data.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		// HashMap iteration order is unspecified, so parameters may be posted in any order; only
		// names and values matter.
		Set<String> keys = data.keySet();
		for (String key : keys)
		{
			String value = data.get(key);
			BasicNameValuePair p = new BasicNameValuePair(key, value);
			requestList.add(p);

		}
		// Returns the raw response body, which the task stores in jsonStr.
		return NetHelper.post(Urls.getModifyPassword(), requestList);
	}

	/**
	 * 修改密码后自动登录的接口获取json数据
	 */
	private String postLoginData()
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("username", account);
		data.put("password", password);
		data.put("iscookie", "1");

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		Set<String> keys = data.keySet();
		for (String key : keys)
		{
			String value = data.get(key);
			BasicNameValuePair p = new BasicNameValuePair(key, value);
			requestList.add(p);

		}
		return NetHelper.post(Urls.getLogin(), requestList);
	}

	// 修改密码后自动登录的接口
	class postLoginTask extends AsyncTask<Integer, Integer, String>
	{
		String	jsonStr;

		protected void onPreExecute()
		{

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0)
		{
			jsonStr = postLoginData();
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// An empty reply is ignored without a toast, since the screen has already closed.
			if (jsonStr == null || "".equals(jsonStr.trim()))
			{

			}

			else
			{
				try
				{
					JSONObject resultData = new JSONObject(jsonStr);
					int error = resultData.getInt("error");
					if (error == 0)
					{
						JSONObject data = resultData.getJSONObject("data");
						// UserInfo is updated only when "error" is 0 and data.return is 1; any
						// other value leaves it unchanged.
						int loginreturn = data.getInt("return");
						if (loginreturn == 1)
						{
							UserInfo userInfo = UserInfo.getInstance(context);
							userInfo.setUid(data.getString("uid"));
							userInfo.setUserName(data.getString("username"));
							userInfo.setName(data.getString("name"));
							userInfo.setAvatarPath(data.getString("avatar"));
							userInfo.setVipstatus(data.getString("vipstatus"));
							userInfo.setIsSinaBind(data.getString("is_sina_bind"));
							userInfo.setIsQQbind(data.getString("is_qq_bind"));
							// Stores the m_auth value from this login reply; the change request
							// itself sent Urls.M_AUTH.
							userInfo.setM_auth(data.getString("m_auth"));

						}
					}
				}
				catch (Exception e)
				{
					// Parse errors are only logged, so a failed refresh leaves the previous
					// UserInfo values.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Paired with MobclickAgent.onPause below so analytics sees each visible period of the
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
