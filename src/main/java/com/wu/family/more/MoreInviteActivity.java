/*
 * Provides the screen for inviting relatives and adding them as family. The list has a header with
 * a search box and entries for SMS, WeChat and QR-scan invites, and a footer form for a name and
 * phone number. Tapping invite saves the form values in fields, marks the invite as coming from
 * the form with a negative position, and opens a relationship picker. When the picker returns,
 * onActivityResult asks whether to use SMS or WeChat and starts postInviteTask. That task posts
 * the invite on a background thread, builds the message from the returned password, and hands it
 * to sendToSMS or shareToWx.
 */
package com.wu.family.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.eldevan.qrcode.MipcaActivityCapture;
import com.eldevan.qrcode.QrContextShowActivity;
import com.mobclick.android.MobclickAgent;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.wu.family.BaseSendSMSActivity;
import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.family.FamilyRelationshipActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.StringUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MoreInviteActivity extends BaseSendSMSActivity implements
		View.OnClickListener {
	/**
	 * Request code for the contact picker. The other request codes are literals: 12345678 is the
	 * relationship picker for an invite, 87654321 the relationship picker for a family apply, and
	 * 1235 the QR scanner.
	 */
	private static int PICK_CONTACT = 1234;
	private UserInfo userInfo;
	private Context context;
	/**
	 * Shared between onClick and onActivityResult. A negative value (-100) means the invite came
	 * from the footer form; a non-negative value indexes a row in mAdapter's item list.
	 */
	private int position;
	/**
	 * nameStr and phoneNumStr hold the trimmed form values taken when invite was tapped, so the
	 * later callbacks use those values even if the fields change meanwhile.
	 */
	private String nameStr;
	private String phoneNumStr;
	/**
	 * Passed to postFamilyApplyTask when the relationship picker returns under request 87654321.
	 */
	private String applyuid;
	private SharedPreferences share;
	private View headerView;
	private View tailView;
	private LinearLayout llLlTitle;
	private ImageView ivIvAvatar;
	private LinearLayout llLlUserInfo;
	private TextView tvTvUserName;
	private TextView tvTvNickName;
	private TextView tvTvFamilyNum;
	private TextView tvTitle;
	private ListView lvListView;
	private EditText etSearch;
	private ImageButton btnSearch;
	private LinearLayout llSMSInvite;
	private LinearLayout llWeixinInvite;
	private LinearLayout llScanInvite;
	private TextView tvFamilyTips;
	private EditText etEtName;
	private EditText etEtPhoneNum;
	private ImageButton ibBtnAdd;
	private EditText etEtDescription;
	private ImageButton ibBtnInvite;
	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack;
	/**
	 * Rows are maps; after a successful invite or apply, the row's "isfamilyUser" entry is set to
	 * "9" and the list is refreshed.
	 */
	private MoreInviteAdapter mAdapter;

	private String WXAPP_ID = "YOUR_WX_APP_ID";

	/**
	 * Created in regToWx during onCreate; shareToWx dereferences it without a null check, so
	 * sharing depends on onCreate having run.
	 */
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.more_invite_new);
		context = this;
		userInfo = UserInfo.getInstance(this);
		share = this.getSharedPreferences("user.config", 0);
		// The header and tail are inflated with no parent because initView looks up their child
		// views and attaches them to the ListView itself.
		headerView = LayoutInflater.from(this).inflate(
				R.layout.more_invite_header, null);
		tailView = LayoutInflater.from(this).inflate(R.layout.more_invite_tail,
				null);
		// The WeChat API is registered before the views and listeners exist, so no click can reach
		// shareToWx before api is set.
		regToWx();
		initView();
		initEvent();
	}

	private void regToWx() {

		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		api = WXAPIFactory.createWXAPI(this, WXAPP_ID, true);

		// 将该app注册到微信
		api.registerApp(WXAPP_ID);

	}

	/**
	 * Only a plain-text message is sent. type 0 selects scene 0 and any other value selects scene
	 * 1. The transaction id is "text" followed by the current milliseconds, so each request gets
	 * its own id. When WeChat is missing or too old, a toast is shown instead.
	 */
	private void shareToWx(int type, String title, String content) {
		if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
			try {

				// 初始化一个WXTextObject对象
				WXTextObject textObj = new WXTextObject();
				textObj.text = content;
				// 用WXTextObject对象初始化一个WXMediaMessage对象
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;
				msg.description = content;

				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = "text"
						+ String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = type == 0 ? 0 : 1;// 用req.scene来判断朋友圈还是好友。
				api.sendReq(req);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			Toast.makeText(
					getApplicationContext(),
					"亲！你的手机还没有安装微信哦！赶紧去安装微信试下吧！^_^",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Views come from three sources: the activity layout, the inflated header, and the inflated
	 * tail. Each one is looked up in the layout that owns it.
	 */
	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		ivIvAvatar = (ImageView) findViewById(R.id.ivAvatar);
		llLlUserInfo = (LinearLayout) findViewById(R.id.llUserInfo);
		tvTvUserName = (TextView) findViewById(R.id.tvUserName);
		tvTvNickName = (TextView) findViewById(R.id.tvNickName);
		tvTvFamilyNum = (TextView) findViewById(R.id.tvFamilyNum);
		tvTitle = (TextView) findViewById(R.id.title);
		lvListView = (ListView) findViewById(R.id.listView);
		etSearch = (EditText) headerView.findViewById(R.id.etSearch);
		btnSearch = (ImageButton) headerView.findViewById(R.id.btnSearch);
		llSMSInvite = (LinearLayout) headerView.findViewById(R.id.llSMSInvite);
		llWeixinInvite = (LinearLayout) headerView
				.findViewById(R.id.llWeixinInvite);
		llScanInvite = (LinearLayout) headerView.findViewById(R.id.llScanInvite);
		tvFamilyTips = (TextView) headerView.findViewById(R.id.tvFamilyTips);
		etEtName = (EditText) tailView.findViewById(R.id.etName);
		etEtPhoneNum = (EditText) tailView.findViewById(R.id.etPhoneNum);
		ibBtnAdd = (ImageButton) tailView.findViewById(R.id.btnAdd);
		etEtDescription = (EditText) tailView.findViewById(R.id.etDescription);
		ibBtnInvite = (ImageButton) tailView.findViewById(R.id.btnInvite);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		// The family tip in the header starts hidden.
		tvFamilyTips.setVisibility(View.GONE);
		// The header and footer must be added before setAdapter; on older Android versions adding
		// them afterwards throws.
		lvListView.addHeaderView(headerView);
		// The typed (or contact-picked) invite sits below the list.
		lvListView.addFooterView(tailView);
		mAdapter = new MoreInviteAdapter(this, null);
		lvListView.setAdapter(mAdapter);
		// Shows the signed-in user's name and avatar. loadBitmap is given the ImageView along with
		// the avatar path.
		tvTvUserName.setText(UserInfo.getInstance(this).getName());
		ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap(
				UserInfo.getInstance(this).getAvatarPath(), ivIvAvatar, null));
	}

	/**
	 * Every view is routed to onClick. Only back, add, invite, search, SMS, WeChat and scan have
	 * branches there; clicks on the other views do nothing.
	 */
	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		ivIvAvatar.setOnClickListener(this);
		llLlUserInfo.setOnClickListener(this);
		tvTvUserName.setOnClickListener(this);
		tvTvNickName.setOnClickListener(this);
		tvTvFamilyNum.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		etSearch.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		llSMSInvite.setOnClickListener(this);
		llWeixinInvite.setOnClickListener(this);
		llScanInvite.setOnClickListener(this);
		etEtName.setOnClickListener(this);
		etEtPhoneNum.setOnClickListener(this);
		ibBtnAdd.setOnClickListener(this);
		etEtDescription.setOnClickListener(this);
		ibBtnInvite.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only IME_ACTION_UNSPECIFIED opens the search, just as btnSearch does. For other
				// actions it returns false, so the keyboard's default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
					Intent intent = new Intent(MoreInviteActivity.this,
							MoreInviteSearchActivity.class);
					intent.putExtra("keyWord", etSearch.getText().toString()
							.trim());
					startActivity(intent);
					handled = true;
				}
				return handled;
			}
		});
		
		this.etEtName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String content = getResources().getString(R.string.invite_send_msg_towx);
				content =  String.format(content, s,"", "******", userInfo.getName());
				etEtDescription.setText(content);
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		// Branches are chosen by view identity, not by id.
		if (v == this.ibBtnBack) {
			finish();
		} else if (v == this.ibBtnAdd) {
			// The picked contact URI comes back to onActivityResult under PICK_CONTACT, which
			// fills the name and phone fields.
			Intent intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(intent, PICK_CONTACT);
		} else if (v == this.ibBtnInvite) {
			String name = etEtName.getText().toString().trim();
			String phoneNum = etEtPhoneNum.getText().toString().trim();
			// When both fields are empty, only the missing-name toast is shown.
			if (name.equals("") || phoneNum.equals("")) {
				if (name.equals("")) {
					Toast.makeText(this, "请输入姓名！", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "请输入手机号！", Toast.LENGTH_SHORT).show();
				}
			} else {
				nameStr = name;
				phoneNumStr = phoneNum;
				// -100 makes postInviteTask clear the form on success instead of updating a list
				// row.
				position = -100;
				Intent intent = new Intent(this, FamilyRelationshipActivity.class);
				// The chosen relationship comes back as the "Relation" extra under request
				// 12345678.
				startActivityForResult(intent, 12345678);
			}
		} else if (v == this.btnSearch) {
			Intent intent = new Intent(this, MoreInviteSearchActivity.class);
			intent.putExtra("keyWord", etSearch.getText().toString().trim());
			startActivity(intent);
		} else if (v == this.llSMSInvite) {
			// Both entries open MoreInviteWXSMSActivity; the "isInviteFromWX" flag chooses SMS
			// (false) or WeChat (true).
			Intent intent = new Intent(this, MoreInviteWXSMSActivity.class);
			intent.putExtra("isInviteFromWX", false);
			startActivity(intent);
		} else if (v == this.llWeixinInvite) {
			Intent intent = new Intent(this, MoreInviteWXSMSActivity.class);
			intent.putExtra("isInviteFromWX", true);
			startActivity(intent);
		} else if (v == this.llScanInvite) {

			Intent intent = new Intent();
			intent.setClass(MoreInviteActivity.this, MipcaActivityCapture.class);

			// The scanned text comes back under 1235 in the "result" extra.
			startActivityForResult(intent, 1235);
		}

	}

	/**
	 * Wraps the invite request in a loading dialog. doInBackground stores the response in jsonStr
	 * and returns null, so onPostExecute reads jsonStr rather than its parameter. The "invite"
	 * analytics event is logged when the task is constructed, not when it runs.
	 */
	class postInviteTask extends AsyncTask<Integer, Integer, String> {
		boolean sendSMS;
		String name;
		String username;
		String notename;
		int position;
		String jsonStr;

		public postInviteTask(String username, String name, String notename,
				int position, boolean sendSMS) {
			MobclickAgent.onEvent(context, "invite");
			this.name = name;
			this.username = username;
			this.notename = notename;
			this.position = position;
			this.sendSMS = sendSMS;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postInviteRegister(username, name, notename);
			return null;
		}

		@Override
		protected void onPostExecute(String value) {
			hideLoadingDialog();
			// A null or blank response counts as a failed upload.
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(MoreInviteActivity.this);
			} else {

				try {
					JSONObject result = new JSONObject(jsonStr);
					// error 0 means success; data.password is required, and if it is missing the
					// exception skips the message entirely.
					if (result.getInt("error") == 0) {
						String psw = result.getJSONObject("data").getString(
								"password");
						Toast.makeText(MoreInviteActivity.this, "发送邀请信息", 1)
								.show();
						// A negative position resets the form. Otherwise the adapter row at that
						// index is marked "9".
						if (position < 0) {
							etEtName.setText("");
							etEtPhoneNum.setText("");
						} else {
							((Map) mAdapter.getmListItems()
									.get(position)).put("isfamilyUser", "9");
							mAdapter.notifyDataSetChanged();
						}
						
						String content = getResources().getString(R.string.invite_send_msg_towx);
						// The message is filled with the invitee's name, the phone used as
						// username, the server password and the inviter's account name. SMS goes
						// to that phone; otherwise it is shared to WeChat scene 0.
						content =  String.format(content, name,username, psw,userInfo.getUserName());
						if (sendSMS) {
							sendToSMS(username, content);
						} else {
							shareToWx(0, "", content);
						}
					} else { // 失败

						ToastUtil.show(MoreInviteActivity.this,
								result.getString("msg"));
						// When the error message contains 存在, the response's data.uid is opened in
						// MoreFamilyCardActivity.
						if (result.getString("msg").contains("存在")) {
							JSONObject data = result.getJSONObject("data");
							Intent intent = new Intent(context,
									MoreFamilyCardActivity.class);
							intent.putExtra("uid", data.getString("uid"));
							context.startActivity(intent);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Runs a blocking POST and returns the raw response, so it must be called off the UI thread,
	 * as doInBackground does. All spaces are removed from the phone, so "138 0000 0000" is sent as
	 * "13800000000". Parameters come from a HashMap, so their order in the request is not fixed.
	 */
	private String postInviteRegister(String username, String name,
			String notename) {
		Map<String, String> map = new HashMap<String, String>();
		// The isEmpty check keeps replace from being called on an empty or null username.
		if (!StringUtil.isEmpty(username)) {
			username = username.replace(" ", "");
		}
		map.put("username", username);
		map.put("name", name);
		map.put("notename", notename);
		map.put("smsinvite", "1");
		map.put("smsfromphone", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getInviteRegister(), requestList);
	}

	/**
	 * Same dialog and jsonStr pattern as postInviteTask. On success it writes to the adapter row
	 * at position, so position must be a valid index into the list.
	 */
	class postFamilyApplyTask extends AsyncTask<Integer, Integer, String> {
		String applyuid;
		String note;
		int position;
		String jsonStr;

		public postFamilyApplyTask(String applyuid, String note, int position) {
			MobclickAgent.onEvent(context, "apply");
			this.applyuid = applyuid;
			this.note = note;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postFamilyApply(applyuid, note);
			return null;
		}

		@Override
		protected void onPostExecute(String value) {
			hideLoadingDialog();
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(context);
			} else {
				try {
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0) {
						((Map) mAdapter.getmListItems().get(
								position)).put("isfamilyUser", "9");
						mAdapter.notifyDataSetChanged();
						Toast.makeText(context, "申请添加家人成功，请等候对方通过申请！",
								Toast.LENGTH_SHORT).show();
					} else {
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The relationship note is sent as both "note" and "notename"; "uid" is sent empty and "gid"
	 * fixed at "1".
	 */
	private String postFamilyApply(String applyuid, String note) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("uid", "");
		map.put("applyuid", applyuid);
		map.put("gid", "1");
		map.put("note", note);
		map.put("notename", note);
		map.put("addsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getFamilyApply(), requestList);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// managedQuery ties the cursor to the activity's lifecycle. The name is read with the
		// PhoneLookup column constant, and the number comes from a second query in
		// getContactPhone.
		if (requestCode == PICK_CONTACT && resultCode == RESULT_OK) {
			System.out.println("PICK_CONTACT");
			Uri contactData = data.getData();
			@SuppressWarnings("deprecation")
			Cursor c = managedQuery(contactData, null, null, null, null);
			if (c.moveToFirst()) {
				System.out.println("PICK_CONTACT2");
				String conName = c.getString(c
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

				String phoneNo = getContactPhone(c);
				etEtName.setText(conName);
				etEtPhoneNum.setText(phoneNo);
			}
		} else if (requestCode == 12345678) {
			if (data != null) {
				final String relation = data.getStringExtra("Relation");
				if (relation != null && !relation.equals("")) {
					// Item 0 is SMS and item 1 is WeChat.
					new AlertDialog.Builder(context)
							.setItems(new String[] { "短信邀请", "微信邀请" },
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											if( which==0){
												// A form invite sends at once. A list-row invite
												// first shows a preview with a masked password and
												// sends only when the positive button is pressed.
												if (position < 0) {
													new postInviteTask(
															phoneNumStr,
															nameStr, relation,
															position, true)
															.execute();
												} else {
													String content = getResources().getString(R.string.invite_send_msg_towx);
													content =  String.format(content, nameStr, "", "******",userInfo.getUserName());
													new AlertDialog.Builder(context)
															.setTitle("短信预览")
															.setMessage(content)
															.setNegativeButton(
																	"取消", null)
															.setPositiveButton(
																	"发送",
																	new DialogInterface.OnClickListener() {

																		@Override
																		public void onClick(
																				DialogInterface dialog,
																				int whichButton) {
																			new postInviteTask(
																					phoneNumStr,
																					nameStr,
																					relation,
																					position,
																					true)
																					.execute();
																		}
																	}).show();
												}
											}else{
												// sendSMS false makes the task share the message to
												// WeChat after the server succeeds.
												new postInviteTask(
														phoneNumStr,
														nameStr, relation,
														position, false)
														.execute();
											}

											
										}
									}).create().show();
				}
			}
		} else if (requestCode == 87654321) {
			if (data != null) {
				final String relation = data.getStringExtra("Relation");
				if (relation != null && !relation.equals("")) {
					// A family apply is only made for a list row, never for the form's negative
					// position.
					if (position >= 0) {
						new postFamilyApplyTask(applyuid, relation, position)
								.execute();
					}
				}
			}
		} else if (requestCode == 1235) {
			if (resultCode == RESULT_OK) {// 扫描二维码回传
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				// For a family QR code, the uid is everything after "fuid=". For example,
				// "...?fuid=42" gives "42", which opens that member's family card.
				if (MainGroupActivity.isFamilyQRCode(result)) {
					int pos = result.indexOf("fuid=");
					String uid = result.substring(pos + 5);
					Intent intent = new Intent(context,
							MoreFamilyCardActivity.class);
					intent.putExtra("uid", uid);
					startActivity(intent);
				} else if (result.startsWith("http://")) {
					Intent intent = new Intent(context,
							QrContextShowActivity.class);
					intent.putExtra("qrcontext", result);
					startActivity(intent);
				} else {
					ToastUtil.show(this, bundle.getString("result"));
				}

			}
		}
		// Called after every branch, so the base class also sees each result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * 获得联系人电话
	 */
	private String getContactPhone(Cursor cursor) {
		int phoneCount = cursor
				.getInt(cursor
						.getColumnIndex(ContactsContract.PhoneLookup.HAS_PHONE_NUMBER));
		String phoneResult = "";
		if (phoneCount > 0) {
			System.out.println("PICK_CONTACT3");
			// 获取联系人ID
			String contactId = cursor.getString(cursor
					.getColumnIndex(ContactsContract.PhoneLookup._ID));
			// 获取联系人电话号码
			Cursor phone = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] { contactId }, null);
			if (phone.moveToFirst()) {
				for (; !phone.isAfterLast(); phone.moveToNext()) {
					int index = phone
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					int typeindex = phone
							.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
					@SuppressWarnings("unused")
					int phone_type = phone.getInt(typeindex);
					String phoneNumber = phone.getString(index);
					if (!phoneNumber.equals("")) {
						phoneResult = phoneNumber;
					}
					System.out.println("PICK_CONTACT4");
				}
				if (!phone.isClosed()) {
					phone.close();
				}
			}
		}
		return phoneResult;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// MobclickAgent.onResume is paired with onPause below to time this screen's analytics
		// session.
		super.onResume();
		MobclickAgent.onResume(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
