/*
 * Shows the signed-in user's pending family applications from the server together with recommended
 * contacts, and lets the user agree, apply, invite by SMS or ignore an entry. executeTask clears
 * the list, then starts GetFamilyApplyListTask and RecommendFamilyTask.getDataList; both feed the
 * shared mListItems list, which backs the adapter. A row click stores the chosen row in selectItem
 * and opens FamilyRelationshipActivity for a result. onActivityResult then reads the returned
 * Relation and starts one of three post tasks, which update the row on success. Applied and
 * ignored usernames are kept in SharedPreferences as "|"-separated strings, keyed by uid plus a
 * suffix, and are passed to the recommendation fetch.
 */
package com.wu.family.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseSendSMSActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.family.FamilyRelationshipActivity;
import com.wu.family.family.RecommendFamilyTask;
import com.wu.family.more.MoreFamilyApplyAdapter.ApplyChild;
import com.wu.family.more.MoreFamilyApplyAdapter.OnClickInterface;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.StringUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.views.FooterView;
import com.wu.family.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on context, share, userInfo, the loading dialog helpers and sendToSMS from
 * BaseSendSMSActivity.
 */
public class MoreFamilyApplyActivity extends BaseSendSMSActivity implements
		View.OnClickListener {
	/**
	 * The adapter is built on this same list object, so every change here must be followed by
	 * notifyDataSetChanged to reach the screen.
	 */
	private List<ApplyChild> mListItems = new ArrayList<ApplyChild>();
	private LinearLayout llLlTitle;
	private ImageView ivIvAvatar;
	private LinearLayout llLlUserInfo;
	private TextView tvTvUserName;
	private TextView tvTvNickName;
	private TextView tvTvFamilyNum;
	private TextView tvTitle;
	private PinnedHeaderListView lvListView;
	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack;
	private FooterView footerView;
	/**
	 * Only incremented, by GetFamilyApplyListTask on loads after the first; getListData's request
	 * does not read it.
	 */
	private int page = 1;
	private MoreFamilyApplyAdapter mAdapter;
	private int flag = 0; // 刚开始是0，加载后是1
	/**
	 * Key suffix: the full preference key is the current uid followed by this string, e.g.
	 * "42APPLYED_NAMES".
	 */
	public static final String APPLYED_NAMES = "APPLYED_NAMES";
	private boolean isLoading = false;
	/**
	 * name and fmembers are written by getListData on the background thread and read in
	 * GetFamilyApplyListTask.onPostExecute once that thread finishes.
	 */
	private String name;
	private String fmembers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);// 设置不只在连接Wifi的情况下检查更新
		setContentView(R.layout.more_familyapply);
		UserInfo.getInstance(this);
		initView();
		initEvent();
		executeTask();
	}

	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		ivIvAvatar = (ImageView) findViewById(R.id.ivAvatar);
		llLlUserInfo = (LinearLayout) findViewById(R.id.llUserInfo);
		tvTvUserName = (TextView) findViewById(R.id.tvUserName);
		tvTvNickName = (TextView) findViewById(R.id.tvNickName);
		tvTvFamilyNum = (TextView) findViewById(R.id.tvFamilyNum);
		tvTitle = (TextView) findViewById(R.id.title);
		lvListView = (PinnedHeaderListView) findViewById(R.id.listView);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		footerView = new FooterView(this);

		// 详细结果列表
		mAdapter = new MoreFamilyApplyAdapter(this, mListItems);
		// The adapter receives mListItems itself, not a copy of it.
		lvListView.setAdapter(mAdapter);

		// 设置固定上hearderview
		View header = getLayoutInflater().inflate(
				R.layout.listview_section_head, lvListView, false);
		lvListView.setPinnedHeaderView(header);
		lvListView.setOnScrollListener(new ScrollListener());
		// Pull-to-refresh reruns executeTask, which clears every row and reloads both the
		// applications and the recommendations.
		lvListView
				.setonRefreshListener(new PinnedHeaderListView.OnRefreshListener() {

					public void onRefresh() {
						executeTask();
					}
				});

		mAdapter.setOnClickInterface(new OnClickInterface() {

			// Agreeing uses request code 12345678; onActivityResult later reads the uid from
			// mListItems at the stored position.
			@Override
			public void onAgreeClick(String agreeUid, int position) {
				selectItem.position = position;
				selectItem.isInvite = false;
				Intent i = new Intent(context,
						FamilyRelationshipActivity.class);
				startActivityForResult(i, 12345678);
			}

			// 邀请按钮
			@Override
			public void onInviteClick(String username, String name, int position) {
				selectItem.inviteName = name;
				selectItem.phoneNum = username;
				selectItem.position = position;
				selectItem.isInvite = true;
				Intent i = new Intent(context,
						FamilyRelationshipActivity.class);
				startActivityForResult(i, 87654321);
			}

			// 系统推荐
			@Override
			public void onAddClick(String applyuid, String username,
					int position) {
				selectItem.applyuid = applyuid;
				selectItem.phoneNum = username;
				selectItem.position = position;
				selectItem.isInvite = false;
				Intent i = new Intent(context,
						FamilyRelationshipActivity.class);
				startActivityForResult(i, 87654321);
			}

			@Override
			public void onDeleteClick(String username, String name,
					int dataCount, int position) {

				// The row is dropped from the screen at once, before the ignored username is
				// recorded.
				mListItems.remove(position);
				mAdapter.notifyDataSetChanged();
				Intent i = new Intent("ignore_phone_broadcast_action");
				sendBroadcast(i);
				// 删除名单
				String delNames = share.getString(
						userInfo.getUid() + "DELETE_NAMES", "");
				// Builds a "|"-separated list without a leading separator, e.g. "" becomes "111",
				// then "111|222".
				delNames = delNames
						+ (delNames.equals("") ? username : "|" + username);
				share.edit()
						.putString(userInfo.getUid() + "DELETE_NAMES",
								delNames).commit();
			}
		});

		// Shows the user's own name until the first successful load replaces it with the family
		// name.
		tvTvUserName.setText(UserInfo.getInstance(this).getName());
		LoadAvatarBmpMgr.getInstance().loadBitmap(
				UserInfo.getInstance(this).getAvatarPath(), ivIvAvatar, null);
	}

	/**
	 * Every view gets this listener, but onClick only acts on the back button.
	 */
	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		ivIvAvatar.setOnClickListener(this);
		llLlUserInfo.setOnClickListener(this);
		tvTvUserName.setOnClickListener(this);
		tvTvNickName.setOnClickListener(this);
		tvTvFamilyNum.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == ibBtnBack) {
			finish();
		}
	}

	/**
	 * Clears the list first so a refresh does not duplicate rows, then starts both loads; they
	 * finish in either order.
	 */
	private void executeTask() {
		mListItems.clear();
		mAdapter.notifyDataSetChanged();
		new GetFamilyApplyListTask().execute();

		String ig = share.getString(userInfo.getUid() + "DELETE_NAMES", "");
		// The current user's own username is always appended, so with no ignored names ig is "|"
		// followed by the username.
		ig += ("|" + userInfo.getUserName());
		String applyed = share.getString(userInfo.getUid() + APPLYED_NAMES, "");
		RecommendFamilyTask.getDataList(context, ig, applyed,
				new RecommendFamilyTask.OnTaskListener() {
					@Override
					public void onPre() {
					}

					@Override
					public void onPost(List<ApplyChild> result) {
						// Recommendations are appended to the end; a null or empty result leaves
						// the list unchanged.
						if (result != null && !result.isEmpty()) {
							mListItems.addAll(result);
							mAdapter.notifyDataSetChanged();
						}
					}
				});
	}

	/**
	 * 得到列表数据
	 * 
	 * @return
	 */
	private List<ApplyChild> getListData() {
		// 往服务器取json
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getFamilyApply(""));
		// Result values: null means the response was null or empty; an empty list means an error
		// code or a parse failure before any row.
		List<ApplyChild> data = new ArrayList<ApplyChild>();
		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if (error == 0) {
					JSONObject jsonObj = resultData.getJSONObject("data");
					// These set fields, not locals, so the header can be filled once onPostExecute
					// runs on the UI thread.
					name = jsonObj.getString("name");// 家族名称
					fmembers = jsonObj.getString("fmembers");// 家人总数

					JSONArray fmemberlist = jsonObj
							.getJSONArray("requestlist");// 家人列表
					int num = fmemberlist.length();// 家人的数量
					for (int i = 0; i < num; i++) {
						JSONObject temp = fmemberlist.getJSONObject(i);// 单个家人信息
						ApplyChild child = new ApplyChild();
						child.getUser().setUid(temp.getString("uid"));
						child.getUser().setName(temp.getString("name"));
						child.getUser().setUsername(temp.getString("phone"));
						child.getUser().setVipstatus(temp.getString("vipstatus"));
						// Rewrites the avatar URL from the "small" size to "middle", e.g.
						// ".../small/a.jpg" becomes ".../middle/a.jpg".
						child.getUser().setAvatar(
								temp.getString("avatar").replace("small",
										"middle"));
						child.setDateline(temp.getLong("dateline"));
						data.add((child));
					}
				}
			} catch (Exception e) {
				// A parse failure partway keeps the rows already added, so the caller may get a
				// partial list.
				e.printStackTrace();
			}
		} else {// 网络异常
			data = null;
		}
		return data;
	}

	/**
	 * 家庭确认
	 * 
	 * @param uid
	 * @param notename
	 * @return
	 */
	private String postFamilyAgree(String uid, String notename) {
		// gid is always "1"; the server's answer is returned as a raw string, or as whatever
		// NetHelper.post gives on failure.
		Map<String, String> map = new HashMap<String, String>();
		map.put("applyuid", uid);
		map.put("gid", "1");
		map.put("notename", notename);
		map.put("agreesubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		// The map is a HashMap, so the order of the form fields is not fixed; only the names and
		// values matter.
		for (Iterator<String> iterator = map.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			String value = map.get(key);
			requestList.add((new BasicNameValuePair(key, value)));
		}
		return NetHelper.post(Urls.getFamilyAgree(), requestList);
	}

	private String postInviteRegister(String username, String name,
			String notename) {
		Map<String, String> map = new HashMap<String, String>();
		// Removes spaces from the phone username unless StringUtil.isEmpty rejects it, e.g. "12
		// 34" becomes "1234".
		map.put("username",
				StringUtil.isEmpty(username) ? username : username.replace(" ",
						""));
		map.put("name", name);
		map.put("notename", notename);
		map.put("smsinvite", "1");
		map.put("smsfromphone", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		for (Iterator<String> iterator = map.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			String value = map.get(key);
			requestList.add((new BasicNameValuePair(key, value)));
		}
		return NetHelper.post(Urls.getInviteRegister(), requestList);
	}

	/**
	 * Sends the chosen relation both as note and as notename, with an empty uid.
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
		for (Iterator<String> iterator = map.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			String value = map.get(key);
			requestList.add((new BasicNameValuePair(key, value)));
		}
		return NetHelper.post(Urls.getFamilyApply(), requestList);
	}

	// 滑动监听
	private class ScrollListener implements AbsListView.OnScrollListener {

		private int listViewLastItem = 0;// ListView最下端那条item的索引值
		private boolean isOver = false;// 接口数据是否获取完毕

		/**
		 * 状态改变事件
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		/**
		 * 滚动时更新固定的headerview
		 * 
		 * @param view
		 * @param firstVisibleItem
		 * @param visibleCount
		 * @param totalCount
		 */
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleCount, int totalCount) {

			// Repositions the pinned section header on every scroll event, using the first visible
			// row.
			if (view instanceof PinnedHeaderListView)
				((PinnedHeaderListView) view)
						.configureHeaderView(firstVisibleItem);

		}
	}

	/**
	 * 得到列表
	 */
	class GetFamilyApplyListTask extends AsyncTask<Object, Object, String> {
		/**
		 * Filled in doInBackground and read in onPostExecute, since doInBackground always returns
		 * null.
		 */
		List<ApplyChild> tempList;

		@Override
		protected void onPreExecute() {

			// flag 0 is the first load: it shows the loading dialog, and onPostExecute fills the
			// header and sets flag to 1. Later loads (pull-to-refresh) increment page instead.
			if (flag == 0) {
				showLoadingDialog();
			} else {
				page++;
			}
			isLoading = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			tempList = getListData();
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			isLoading = false;

			lvListView.onRefreshComplete();
			hideLoadingDialog();

			// If the first load returns nothing, flag stays 0, so the next refresh shows the
			// loading dialog again.
			if (tempList != null && tempList.size() > 0) {
				if (flag == 0) {
					tvTvUserName.setText(name!=null ? name : "");
					tvTvFamilyNum.setText("共"+fmembers+"人");
					// Inserted at index 0 so applications come before any recommendations that
					// arrived first.
					mListItems.addAll(0, tempList);
					mAdapter.notifyDataSetChanged();
					flag = 1;
				} else {
					// On later loads the rows go to the end, so recommendations that finished
					// first stay ahead of them.
					mListItems.addAll(tempList);
					mAdapter.notifyDataSetChanged();
				}

			}
		}
	}

	/**
	 * Sends the agree request for one application row and removes that row when the server reports
	 * error 0.
	 */
	class postFamilyAgreeTask extends AsyncTask<Integer, Integer, String> {
		int position;
		String uid;
		String jsonStr;
		String notename;

		public postFamilyAgreeTask(String uid, String notename, int position) {
			this.uid = uid;
			this.position = position;
			this.notename = notename;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postFamilyAgree(uid, notename);
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			hideLoadingDialog();
			// A null or blank response is treated as a network failure; any non-zero error shows
			// the server's msg text.
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0) {
						mListItems.remove(position);
						mAdapter.notifyDataSetChanged();
						Toast.makeText(context, "添加家人成功！", Toast.LENGTH_SHORT)
								.show();
						// Broadcasts "more_broadcast_action" after a successful agree.
						Intent i = new Intent(
								"more_broadcast_action");
						context.sendBroadcast(i);
					} else {
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// 当网络异常时
				TipsUtil.showUploadFailToast(context);
			}
		}
	}

	/**
	 * Registers an invited contact on the server and can then send the invite SMS; the analytics
	 * event fires when the task is built, not when it runs.
	 */
	class postInviteTask extends AsyncTask<Integer, Integer, String> {
		int position;
		String name;
		String username;
		String jsonStr;
		String notename;
		boolean sendSMS;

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
		protected void onPostExecute(String response) {
			hideLoadingDialog();
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0) {
						JSONObject datas = result.getJSONObject("data");
						// The server returns the new account's password, which is placed into the
						// SMS text.
						String psw = datas.getString("password");
						ToastUtil.show(context, "发送邀请信息");
						// Marks the row as invited rather than removing it, so it stays visible
						// with its new state.
						mListItems.get(position).setInvited(true);
						mAdapter.notifyDataSetChanged();

						// Records the username so later recommendation loads receive it in the
						// applyed string.
						String key = userInfo.getUid() + APPLYED_NAMES;
						String applyed = share.getString(key, "");
						applyed = applyed
								+ (applyed.equals("") ? username : "|"
										+ username);
						share.edit().putString(key, applyed).commit();

						String msg = getResources().getString(
								R.string.invite_send_msg_towx);
						// The template gets four values: invitee name, phone username, password
						// and the sender's username.
						msg = String.format(msg, name, username, psw, userInfo.getUserName());
						if (sendSMS) {
							sendToSMS(username, msg);
						}
					} else {
						ToastUtil.show(context, result.getString("msg"));
						// When the error message contains "存在", the returned data uid is opened in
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

			} else {
				// 当网络异常时
				TipsUtil.showUploadFailToast(context);
			}
		}
	}

	/**
	 * Sends an add-family request for a recommended user, marks the row invited and records the
	 * username, just as postInviteTask does on success.
	 */
	class postFamilyApplyTask extends AsyncTask<Integer, Integer, String> {
		int position;
		String applyuid;
		String note;
		String username;
		String jsonStr;

		public postFamilyApplyTask(String applyuid, String username,
				String note, int position) {
			MobclickAgent.onEvent(context, "apply");
			this.applyuid = applyuid;
			this.username = username;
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
		protected void onPostExecute(String response) {
			hideLoadingDialog();
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0) {
						mListItems.get(position).setInvited(true);
						mAdapter.notifyDataSetChanged();

						String key = userInfo.getUid() + APPLYED_NAMES;
						String applyed = share.getString(key, "");
						applyed = applyed
								+ (applyed.equals("") ? username : "|"
										+ username);
						share.edit().putString(key, applyed).commit();

						Toast.makeText(context, "申请添加家人成功，请等候对方通过申请！",
								Toast.LENGTH_SHORT).show();

					} else {
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				// 当网络异常时
				TipsUtil.showUploadFailToast(context);
			}
		}
	}

	/**
	 * Holds the row chosen before FamilyRelationshipActivity opens, because onActivityResult only
	 * receives the Relation extra.
	 */
	SelectItem selectItem = new SelectItem();

	/**
	 * position is an index into mListItems taken at click time; isInvite defaults to true until a
	 * click sets it.
	 */
	class SelectItem {
		boolean isInvite = true;
		String applyuid;
		int position;
		String inviteName;
		String phoneNum;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; a non-null intent with a non-empty Relation extra is what
		// starts a request.
		if (requestCode == 12345678) {
			if (data != null) {
				String Relation = data.getStringExtra("Relation");
				// Only this path checks position >= 0 before reading mListItems.get(position).
				if (Relation != null && !Relation.equals("")
						&& selectItem.position >= 0) {
					new postFamilyAgreeTask(mListItems
							.get(selectItem.position).getUser().getUid(),
							Relation, selectItem.position).execute();
				}
			}
		} else if (requestCode == 87654321) {
			if (data != null) {
				final String Relation = data.getStringExtra("Relation");
				if (Relation != null && !Relation.equals("")) {
					if (selectItem.isInvite) {

						String msg = getResources().getString(
								R.string.invite_send_msg_towx);
						// The preview leaves the phone blank and shows "******" in the password
						// slot; postInviteTask fills in the real values after the server replies.
						msg = String.format(msg, selectItem.inviteName, "",
								"******", userInfo.getUserName());
						new AlertDialog.Builder(context).setTitle("短信预览")
								.setMessage(msg)
								.setNegativeButton("取消", null)
								.setPositiveButton("发送", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										new postInviteTask(selectItem.phoneNum,
												selectItem.inviteName,
												Relation, selectItem.position,
												true).execute();
									}
								}).show();

					} else {
						// The add path sends the request at once, without a confirmation dialog.
						new postFamilyApplyTask(selectItem.applyuid,
								selectItem.phoneNum, Relation,
								selectItem.position).execute();
					}
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause in onPause so the analytics session follows the
		// screen's visible time.
		MobclickAgent.onResume(this);
	}


	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
