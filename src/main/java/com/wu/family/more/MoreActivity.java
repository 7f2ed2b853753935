/*
 * Shows the signed-in user's profile and settings page and keeps it in sync with the server and
 * with local preferences. GetMoreInfoTask fetches the profile JSON in the background into the
 * shared moreInfoMap field and then draws it on the UI thread. mRunnable counts drafts and alarms
 * on a worker thread and posts the numbers back to the UI thread. onClick sends each tapped row to
 * another screen, flips a switch saved in the "user.config" preferences, or starts an AsyncTask
 * that posts a name, birthday, avatar or Weibo binding. A broadcast receiver registered in
 * initView and unregistered in onDestroy updates the apply count and the message badge.
 */
package com.wu.family.more;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.eldevan.instagram.InstagramEngine;
import com.eldevan.qrcode.MyQrcodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.mobclick.android.MobclickAgent;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.wu.family.BasePhotoActivity;
import com.wu.family.CheckIsUpdate;
import com.wu.family.R;
import com.wu.family.alarm.AlarmListActivity;
import com.wu.family.alarm.database.Database;
import com.wu.family.config.AccessTokenKeeper;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.dailytopic.DailyTopicWaterfallActivity;
import com.wu.family.dailytopic.SpaceWaterfallActivity;
import com.wu.family.feed.FeedPersonActivity;
import com.wu.family.login.LoginActivity;
import com.wu.family.message.MsgNoticeActivity;
import com.wu.family.model.DraftBoxList;
import com.wu.family.utils.DataUtil;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.StringUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.views.FixedDatePickerDialog;
import com.wu.family.views.RefreshableView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends BasePhotoActivity implements
		View.OnClickListener {
	/**
	 * Pull-to-refresh container. Its listener reruns executeTask and mRunnable, and
	 * GetMoreInfoTask.onPostExecute always calls finishRefresh on it to stop the indicator.
	 */
	private RefreshableView mRefreshableView;

	/**
	 * qrcard shows the bitmap built by initQRCard, qrcard_centerhead shows the avatar on top of
	 * it, and a tap on qrView opens the full-size QR screen.
	 */
	private ImageView qrcard;
	private ImageView qrcard_centerhead;
	private View qrView;

	private ScrollView scrollView;
	// title
	private LinearLayout llTitle;
	private TextView tvTitle;

	private ImageView ivLogo;
	private ImageView ivBoundary;

	private ImageView ivAvatar;
	private ImageView ivVip;
	private LinearLayout llName;
	private TextView tvName;
	private LinearLayout llTelePhone;
	private TextView tvTelePhone;
	private LinearLayout llBirthday;
	private TextView tvBirthday;
	private LinearLayout llMember;
	private TextView tvMemberNum;
	private LinearLayout llApply;
	private TextView tvApplyNum;
	private LinearLayout llInvite;
	private TextView tvInviteNum;
	private LinearLayout llChildName;
	private TextView tvChildName;
	private LinearLayout llChildsContainer;
	private LinearLayout llOtherChild;

	private LinearLayout llCoins;
	private TextView tvCoinsNum;
	private LinearLayout llAwardPerson;
	private TextView tvAwardPersonNum;
	private LinearLayout llPayingMem;

	private LinearLayout llTheme;
	private TextView tvApplyTheme;
	private ImageView ivThemeIcon;
	private LinearLayout llMsgPush;
	private ImageView ivPushOnOff;
	private LinearLayout llTodayTopic;
	private ImageView ivTopicOnOff;
	private LinearLayout llModifyPassword;
	private LinearLayout llSinaWeibo;
	private ImageView ivSinaOnOff;
	private LinearLayout llTencentWeibo;
	private ImageView ivTencentOnOff;
	private LinearLayout llWeixin;
	private ImageView ivWeixinOnOff;
	private LinearLayout llMyCollect;
	private TextView tvMyCollectNum;
	private LinearLayout llLookTodayTopic;
	private LinearLayout llGrade;
	private LinearLayout llHelp;
	private LinearLayout llAboutUs;		
	private LinearLayout llCubeIntroduce;
	private LinearLayout llCheckUpdate;
	private TextView tvCurrentVersion;
	private LinearLayout llMsgList;
	private TextView tvMsgListNum;	
	private LinearLayout llDraftBox;
	private TextView tvDraftBoxNum;	
	private LinearLayout llRemindList;
	private TextView tvRemindListNum;
	
	private ImageButton ibBtnQuit;
	private ImageButton btnBack;

	/**
	 * mWeiboAuth is built once in onCreate. mSsoHandler stays null until weiboLogin runs, so
	 * onActivityResult forwards results only after a login has started.
	 */
	private WeiboAuth mWeiboAuth;
	private SsoHandler mSsoHandler;
	private Context context;

	private UserInfo userInfo;
	/**
	 * Stays null until the first successful fetch. getMoreInfoMap writes it on a background
	 * thread, and the UI-thread code and click branches read it, so several of them check it for
	 * null first.
	 */
	private Map<String, Object> moreInfoMap;
	/**
	 * Pending family-apply count, parsed from "frequests" and lowered by one for each
	 * "more_broadcast_action" broadcast.
	 */
	private int famiyApplyNum;
	private SharedPreferences share;
	/**
	 * share and userInfo must be set before initView, because initView reads switch states from
	 * share under keys built from the uid. initView must run before initQRCard and initEvent,
	 * which use the views it looks up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.more);
		userInfo = UserInfo.getInstance(MoreActivity.this);		
		context = MoreActivity.this;
		share = getSharedPreferences("user.config", Context.MODE_PRIVATE);

		// Holds the app key, the redirect URL and the comma-separated permission scope that
		// weiboLogin passes to the SSO handler.
		mWeiboAuth = new WeiboAuth(this, "YOUR_WEIBO_APP_KEY",
				"http://www.app-host.example",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");

		initView();
		initQRCard();
		initEvent();
		executeTask();
	}

	/**
	 * Encodes a friend-card URL that carries the user's uid as a 300x300 QR matrix, then copies
	 * the matrix into an ARGB bitmap one pixel per module.
	 */
	public void initQRCard(){
		String qrContent = "http://www.app-host.example/dapi/space.php?do=friendcard&isqrcode=1&photo=1&photonum=3"
				+ "&fuid=" + userInfo.getUid();				
		try {
            MultiFormatWriter writer = new MultiFormatWriter();
            BitMatrix matrix = writer.encode(qrContent, BarcodeFormat.QR_CODE, 300, 300);            
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            // New int arrays start at zero, which is fully transparent in ARGB. Only the set
            // modules become opaque, and the view background shows through everywhere else.
            int []pixels = new int[width * height];            
            for(int y = 0; y < height; y++){
            	for(int x = 0; x < width; x++){
            		if(matrix.get(x, y)){
            			// Row-major index: a set module at x=5, y=2 in a 300-wide matrix goes to
            			// pixels[2*300+5] = pixels[605]. 0xff000000 is opaque black.
            			pixels[y * width + x] = 0xff000000;
            		}            		
            	}
            }                  
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals the width, so the whole array is copied row by row starting at the
            // bitmap's origin.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            // 生成二维码图片
            qrcard.setImageBitmap(bitmap);
        } catch (Exception e) {
            // If encoding fails, qrcard is left without an image.
            e.printStackTrace();
        }
	}	

	/**
	 * Each call builds a new task because an AsyncTask instance can be executed only once. Refresh
	 * therefore calls this method again rather than re-running an old task.
	 */
	private void executeTask() {
		new GetMoreInfoTask().execute();
	}

	/**
	 * 广播接收器
	 * 
	 */
	BroadcastReceiver mReciever = new BroadcastReceiver() {
		// Handles both registered actions. The apply count is redrawn from famiyApplyNum after it
		// is decremented. For example 3 becomes 2 and shows a red "2个". Any value at or below zero
		// shows a plain "0个".
		public void onReceive(Context context, Intent intent) {
			try {	
				String action = intent.getAction();
				if (action.equals("more_broadcast_action")) {
					famiyApplyNum--;
					if (famiyApplyNum > 0) {
						tvApplyNum.setText(Html
								.fromHtml("<font color=\"red\">" + famiyApplyNum
										+ "个</font>"));
					} else {
						tvApplyNum.setText("0个");
					}
				}
				// Turns on the "NEW" badge. Tapping llMsgList clears its text again.
				if (action.equals("notice_show_broadcast_action")) {
					//显示推送消息
					tvMsgListNum.setVisibility(View.VISIBLE);
					tvMsgListNum.setText("NEW");
				}
			} catch (Exception e) {
				// Failures here are only logged, so a bad broadcast leaves the labels as they
				// were.
				Log.d("Output:", e.toString());
			}			
		}
	};
	
	Runnable mRunnable = new Runnable() {			
	// Does file or database reads off the UI thread. It is started on a new Thread from initView,
	// from the refresh listener and from onResume, and only touches views through runOnUiThread.
	public void run() {
		//获取草稿箱内容	
		int draftCount = 0;
		DraftBoxList mList = DataUtil.getDraftBoxList(getApplicationContext(), userInfo.getUid(), 1, false);			
		// A null draft list counts as zero drafts.
		if(mList != null) {
			draftCount = mList.getDraftBoxList().size();
		}
		
		//获取提醒箱内容
		Database.init(context);
		// Database.init runs on every pass because onPause calls Database.deactivate, so the next
		// count needs a fresh init.
		final int alarmCount = Database.getAlarmCount();
		// The anonymous Runnable below can capture only final locals, so the draft count is copied
		// into one.
		final int i = draftCount;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Zero clears the label instead of showing "0条". For example 3 drafts shows "3条".
				tvDraftBoxNum.setText(i > 0? (i+"条") : "");
				tvRemindListNum.setText(alarmCount > 0? (alarmCount + "条") : "");
			}
			
		});
	};
};

	/**
	 * Called once from initView. onDestroy makes the matching unregisterReceiver call.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("more_broadcast_action");
		f.addAction("notice_show_broadcast_action");
		registerReceiver(mReciever, f);
	}

	/**
	 * Shows the loading dialog, fetches on a background thread and draws on the UI thread. The
	 * result parameter is unused, and the data passes through the moreInfoMap field instead.
	 */
	class GetMoreInfoTask extends AsyncTask<Object, Object, String> {
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		protected String doInBackground(Object... params) {
			getMoreInfoMap();
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideLoadingDialog();
			mRefreshableView.finishRefresh();
			// A null or empty map shows the network toast. Because getMoreInfoMap keeps the old
			// map when a later fetch fails, a failed refresh after an earlier success draws the
			// previous data again.
			if (moreInfoMap != null && moreInfoMap.size() > 0) {
				// The same avatar URL fills both the profile image and the QR centre image.
				LoadAvatarBmpMgr.getInstance().loadBitmap(
						(String) moreInfoMap.get("avatar"), ivAvatar, null);
				LoadAvatarBmpMgr.getInstance().loadBitmap(
						(String) moreInfoMap.get("avatar"), qrcard_centerhead, null);
				tvName.setText((String) moreInfoMap.get("name"));
				tvTelePhone.setText((String) moreInfoMap.get("phone"));
				tvBirthday.setText((String) moreInfoMap.get("birthday"));
				tvMemberNum.setText((String) moreInfoMap.get("fmembers") + "个");

				// An empty vipstatus hides the badge. Any other value shows it, and the badge is
				// selected only for "family".
				String vipstatus = (String) moreInfoMap.get("vipstatus");
				if (!vipstatus.equals("")) {
					ivVip.setVisibility(View.VISIBLE);
					ivVip.setSelected(vipstatus.equals("family") ? true : false);
				} else {
					ivVip.setVisibility(View.GONE);
				}
				// A phone that fails isMobileNO is redrawn in red. The same test decides in
				// onClick whether a tap opens the bind-phone screen.
				if (!StringUtil.isMobileNO((String) moreInfoMap.get("phone"))) {
					tvTelePhone.setText(Html.fromHtml("<font color=\"red\">"
							+ (String) moreInfoMap.get("phone") + "</font>"));
				}
				String frequests = (String) moreInfoMap.get("frequests");
				// "0" is shown plain. Any other value is shown in red and parsed into
				// famiyApplyNum for the receiver. For example "4" shows a red "4个" and sets the
				// count to 4.
				if (!frequests.equals("0")) {
					tvApplyNum.setText(Html.fromHtml("<font color=\"red\">"
							+ frequests + "个</font>"));
					famiyApplyNum = Integer.parseInt(frequests);
				} else {
					tvApplyNum.setText(frequests + "个");
				}
				tvCoinsNum.setText("剩余"+(String) moreInfoMap.get("credit"));
				tvAwardPersonNum.setText((String) moreInfoMap.get("tasknum"));
				// Clears the extra child rows before the loop below adds them again, so a refresh
				// does not duplicate them.
				llChildsContainer.removeAllViews();
				tvMyCollectNum.setText((String) moreInfoMap.get("lovenum") + "个");
				
				// Sets the Sina share switch. When an account is bound, the first view for that
				// sina_uid turns the switch on and saves a false flag under the sina_uid key.
				// Later views use the stored uid+"share_sina" value. An unbound account turns the
				// switch off. For example, uid "12" with sina_uid "987" on the first view saves
				// "987"=false and "12share_sina"=true.
				SharedPreferences.Editor editor = share.edit();
				String sina_uid = ((String) moreInfoMap.get("sina_uid")).toString();
				if(!sina_uid.equals("")){		
					//检测是否第一次进入到我的页面，如果是则自动将新浪分享开关打开，并置第一次登录标志
					boolean isFirst = share.getBoolean(sina_uid, true);
					if(isFirst){
						editor.putBoolean(sina_uid, false);
						ivSinaOnOff.setSelected(true);
					} else {
						boolean isShare = share.getBoolean(userInfo.getUid()+"share_sina", false);						
						ivSinaOnOff.setSelected(isShare);
					}
				} else {
					ivSinaOnOff.setSelected(false);
				}					
				// Every branch above ends by writing the switch's final state back, so the stored
				// preference matches the screen.
				editor.putBoolean(userInfo.getUid()+"share_sina", ivSinaOnOff.isSelected());
				editor.commit();				
				
				// getMoreInfoMap stores a list of string maps under "babylist", which is what this
				// cast assumes.
				final List<Map<String, String>> list = (List<Map<String, String>>) moreInfoMap
						.get("babylist");

				// The first child fills the fixed llChildName row. Each later child inflates a
				// more_add_otherchild row into llChildsContainer. With no children both are
				// hidden, and llOtherChild switches to the single-row background instead of the
				// bottom-row one.
				if (list != null && list.size() > 0) {
					llChildName.setVisibility(View.VISIBLE);
					llChildsContainer.setVisibility(View.VISIBLE);
					llOtherChild.setBackgroundResource(R.drawable.more_bg_list_bottom);
					int point = 0;
					// The loop variable is final so that each row's listener opens its own child's
					// space, passing its tagid and babyname.
					for(final Map<String,String> map:list){
						if (point == 0) {
							tvChildName.setText((String) map.get("babyname"));
							// Replaces the activity-wide listener set in initEvent for this row,
							// so taps on it go here instead of to onClick.
							llChildName.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, SpaceWaterfallActivity.class);
									intent.putExtra("uid", userInfo.getUid());
									intent.putExtra("tagid", map.get("tagid"));		
									intent.putExtra("tagname", map.get("babyname"));	
									startActivity(intent);
								}

							});
						} else {
							// 添加其他子女布局
							View view = LayoutInflater.from(MoreActivity.this).inflate(
									R.layout.more_add_otherchild, null);
							TextView tvChildName = (TextView) view.findViewById(R.id.tvChildName);
							LinearLayout llChildName = (LinearLayout) view.findViewById(R.id.llChildName);
							tvChildName.setText((String) map.get("babyname"));
							llChildsContainer.addView(view);
							llChildName.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context, SpaceWaterfallActivity.class);
									intent.putExtra("uid", userInfo.getUid());
									intent.putExtra("tagid", map.get("tagid"));		
									intent.putExtra("tagname", map.get("babyname"));	
									startActivity(intent);
								}

							});
						}
						point++;
					}
				} else {
					llChildName.setVisibility(View.GONE);
					llChildsContainer.setVisibility(View.GONE);
					llOtherChild.setBackgroundResource(R.drawable.more_bg_list_one);					
				}
			} else {
				TipsUtil.showNetToast(MoreActivity.this);
			}
		}
	}

	/**
	 * Runs on the GetMoreInfoTask background thread. An empty or null response, a nonzero "error",
	 * or any missing key leaves the field unchanged, and exceptions are only printed.
	 */
	private void getMoreInfoMap() {
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getMoreInfo(""));
		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if (error == 0) {
					JSONObject jsonObj = resultData.getJSONObject("data");
					// The map is filled in a local first and replaces the field only after every
					// field is read, so a JSONException partway through keeps the previous map.
					Map<String, Object> moreInfoMap = new HashMap<String, Object>();
					moreInfoMap.put("uid", jsonObj.getString("uid"));
					moreInfoMap.put("phone", jsonObj.getString("phone"));
					moreInfoMap.put("name", jsonObj.getString("name"));
					String avatar =  jsonObj.getString("avatar");
					// Swaps every "small" in the avatar URL for "big". For example
					// ".../x_small.jpg" becomes ".../x_big.jpg".
					if(avatar.contains("small")){
						avatar = avatar.replace("small", "big");
					}
					moreInfoMap.put("avatar", avatar);
					moreInfoMap.put("vipstatus", jsonObj.getString("vipstatus"));
					moreInfoMap.put("groupid", jsonObj.getString("groupid"));
					moreInfoMap.put("birthday", jsonObj.getString("birthday"));
					moreInfoMap.put("frequests", jsonObj.getString("frequests"));
					moreInfoMap.put("fmembers", jsonObj.getString("fmembers"));
					moreInfoMap.put("credit", jsonObj.getString("credit"));
					moreInfoMap.put("tasknum", jsonObj.getString("tasknum"));
					moreInfoMap.put("lovenum", jsonObj.getString("lovenum"));
					moreInfoMap.put("sina_uid", jsonObj.getString("sina_uid"));
					moreInfoMap.put("is_qq_bind", jsonObj.getString("is_qq_bind"));

					// org.json's getJSONArray throws when the key is absent, so a response without
					// "babylist" aborts the whole parse and keeps the previous map.
					JSONArray babyArr = jsonObj.getJSONArray("babylist");
					if (babyArr != null) {
						List<Map<String, String>> list = new ArrayList<Map<String, String>>();
						int len = babyArr.length();
						for (int i = 0; i < len; i++) {
							Map<String, String> item = new HashMap<String, String>();							
							JSONObject baby = babyArr.getJSONObject(i);
							item.put("babyid", baby.getString("babyid"));
							item.put("babyname", baby.getString("babyname"));
							item.put("babysex", baby.getString("babysex"));
							item.put("babybirthday",
									baby.getString("babybirthday"));
							item.put("babyavatar", baby.getString("babyavatar"));
							item.put("tagid", baby.getString("tagid"));
							list.add(item);
						}
						moreInfoMap.put("babylist", list);
					}
					this.moreInfoMap = moreInfoMap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up every view and then restores the switches from preferences. Push and today-topic
	 * default to on. Sina and Weixin default to off, and the Sina state is stored per uid. It then
	 * fills in the version label, starts the draft and alarm count, and registers the receiver.
	 */
	private void initView() {
		mRefreshableView = (RefreshableView) findViewById(R.id.refresh_root);
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		llTitle = (LinearLayout)findViewById(R.id.llTitle);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		ivLogo = (ImageView)findViewById(R.id.ivLogo);
		ivBoundary = (ImageView)findViewById(R.id.ivBoundary);
		ivAvatar = (ImageView)findViewById(R.id.ivAvatar);
		ivVip = (ImageView)findViewById(R.id.ivVip);
		llName = (LinearLayout)findViewById(R.id.llName);
		tvName = (TextView)findViewById(R.id.tvName);
		llTelePhone = (LinearLayout)findViewById(R.id.llTelePhone);
		tvTelePhone = (TextView)findViewById(R.id.tvTelePhone);
		llBirthday = (LinearLayout)findViewById(R.id.llBirthday);
		tvBirthday = (TextView)findViewById(R.id.tvBirthday);
		llMember = (LinearLayout)findViewById(R.id.llMember);
		tvMemberNum = (TextView)findViewById(R.id.tvMemberNum);
		llApply = (LinearLayout)findViewById(R.id.llApply);
		tvApplyNum = (TextView)findViewById(R.id.tvApplyNum);
		llInvite = (LinearLayout)findViewById(R.id.llInvite);
		tvInviteNum = (TextView)findViewById(R.id.tvInviteNum);
		llChildName = (LinearLayout)findViewById(R.id.llChildName);
		tvChildName = (TextView)findViewById(R.id.tvChildName);
		llChildsContainer = (LinearLayout)findViewById(R.id.llChildsContainer);
		llOtherChild = (LinearLayout)findViewById(R.id.llOtherChild);
		llCoins = (LinearLayout)findViewById(R.id.llCoins);
		tvCoinsNum = (TextView)findViewById(R.id.tvCoinsNum);
		llAwardPerson = (LinearLayout)findViewById(R.id.llAwardPerson);
		tvAwardPersonNum = (TextView)findViewById(R.id.tvAwardPersonNum);
		llPayingMem = (LinearLayout)findViewById(R.id.llPayingMem);
		llMyCollect = (LinearLayout)findViewById(R.id.llMyCollect);
		tvMyCollectNum = (TextView)findViewById(R.id.tvMyCollectNum);
		llLookTodayTopic = (LinearLayout)findViewById(R.id.llLookTodayTopic);
		llMsgList = (LinearLayout)findViewById(R.id.llMsgList);
		tvMsgListNum = (TextView)findViewById(R.id.tvMsgListNum);
		llDraftBox = (LinearLayout)findViewById(R.id.llDraftBox);
		tvDraftBoxNum = (TextView)findViewById(R.id.tvDraftBoxNum);
		llRemindList = (LinearLayout)findViewById(R.id.llRemindList);
		tvRemindListNum = (TextView)findViewById(R.id.tvRemindListNum);
		llTheme = (LinearLayout)findViewById(R.id.llTheme);
		tvApplyTheme = (TextView)findViewById(R.id.tvApplyTheme);
		ivThemeIcon = (ImageView)findViewById(R.id.ivThemeIcon);
		llMsgPush = (LinearLayout)findViewById(R.id.llMsgPush);
		ivPushOnOff = (ImageView)findViewById(R.id.ivPushOnOff);
		llTodayTopic = (LinearLayout)findViewById(R.id.llTodayTopic);
		ivTopicOnOff = (ImageView)findViewById(R.id.ivTopicOnOff);
		llModifyPassword = (LinearLayout)findViewById(R.id.llModifyPassword);
		llSinaWeibo = (LinearLayout)findViewById(R.id.llSinaWeibo);
		ivSinaOnOff = (ImageView)findViewById(R.id.ivSinaOnOff);
		llTencentWeibo = (LinearLayout)findViewById(R.id.llTencentWeibo);
		ivTencentOnOff = (ImageView) findViewById(R.id.ivTencentOnOff);
		llWeixin = (LinearLayout)findViewById(R.id.llWeixin);
		ivWeixinOnOff = (ImageView) findViewById(R.id.ivWeixinOnOff);
		llGrade = (LinearLayout)findViewById(R.id.llGrade);
		llHelp = (LinearLayout)findViewById(R.id.llHelp);
		llAboutUs = (LinearLayout)findViewById(R.id.llAboutUs);
		llCubeIntroduce = (LinearLayout)findViewById(R.id.llCubeIntroduce);
		llCheckUpdate = (LinearLayout)findViewById(R.id.llCheckUpdate);
		tvCurrentVersion = (TextView)findViewById(R.id.tvCurrentVersion);
		ibBtnQuit = (ImageButton)findViewById(R.id.btnQuit);
		qrView  = findViewById(R.id.more_qrcard);
		qrcard = (ImageView) findViewById(R.id.QRCard);
		qrcard_centerhead = (ImageView) findViewById(R.id.QRCard_centerhead);
		btnBack = (ImageButton) findViewById(R.id.btnBack);

		//消息推送状态
		ivPushOnOff.setSelected(share.getBoolean("pushable", true));
		//加入今日话题状态
		ivTopicOnOff.setSelected(share.getBoolean("join_today_topic", true));
		//新浪分享状态
		ivSinaOnOff.setSelected(share.getBoolean(userInfo.getUid()+"share_sina", false));
		//微信分享状态
		ivWeixinOnOff.setSelected(share.getBoolean("share_weixin", false));		
		//设置版本号
		String verName = "";
		// If the package lookup fails, the version label is formatted with an empty string.
		try {
			verName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		tvCurrentVersion.setText(getResources().getString(R.string.current_version, verName));	
		//请求我的界面草稿箱和提醒箱
		new Thread(mRunnable).start();	
		registerBroadcastReceiver();
	}

	/**
	 * A pull-to-refresh broadcasts a global tips refresh and then reloads both the profile and the
	 * counts. Every view below is routed to onClick. Views that match no branch there, such as
	 * llTitle, ivLogo and llGrade, do nothing on a tap.
	 */
	private void initEvent() {
		mRefreshableView.setRefreshListener(new RefreshableView.RefreshListener() {
			public void onRefresh(RefreshableView view) {
				//发送全局提示数据刷新广播
				Intent i = new Intent("grobal_tipsdata_refresh_broadcast_action");
				sendBroadcast(i);
				executeTask();
				new Thread(mRunnable).start();
			}
		});		
		scrollView.setOnTouchListener(new TouchListener());
		llTitle.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		ivLogo.setOnClickListener(this);
		ivBoundary.setOnClickListener(this);
		ivAvatar.setOnClickListener(this);
		llName.setOnClickListener(this);
		llTelePhone.setOnClickListener(this);
		llBirthday.setOnClickListener(this);
		llMember.setOnClickListener(this);
		llApply.setOnClickListener(this);
		llInvite.setOnClickListener(this);
		llChildName.setOnClickListener(this);
		llOtherChild.setOnClickListener(this);
		llCoins.setOnClickListener(this);
		llAwardPerson.setOnClickListener(this);
		llPayingMem.setOnClickListener(this);
		llMyCollect.setOnClickListener(this);
		llLookTodayTopic.setOnClickListener(this);
		llMsgList.setOnClickListener(this);
		llDraftBox.setOnClickListener(this);
		llRemindList.setOnClickListener(this);
		llTheme.setOnClickListener(this);
		tvApplyTheme.setOnClickListener(this);
		ivThemeIcon.setOnClickListener(this);
		llMsgPush.setOnClickListener(this);
		llTodayTopic.setOnClickListener(this);
		llModifyPassword.setOnClickListener(this);
		llSinaWeibo.setOnClickListener(this);
		llTencentWeibo.setOnClickListener(this);
		llWeixin.setOnClickListener(this);
		llGrade.setOnClickListener(this);
		llAboutUs.setOnClickListener(this);
		llHelp.setOnClickListener(this);
		llCubeIntroduce.setOnClickListener(this);
		llCheckUpdate.setOnClickListener(this);
		ibBtnQuit.setOnClickListener(this);
		btnBack.setOnClickListener(this);		
		qrView.setOnClickListener(this);
	}

	//定义控制器触摸状态类	
	class TouchListener implements View.OnTouchListener{
		/**
		 * Last y position seen. It is reset on ACTION_DOWN and updated after every move, so the
		 * direction is judged step by step.
		 */
		private int mMotionY;
		/**
		 * A finger moving down (y grows) broadcasts the menu-show action. A move of zero or upward
		 * broadcasts menu-dismiss. For example, down at 200 and a move to 210 shows the menu, and
		 * a following move to 205 dismisses it. Returning false lets the ScrollView still scroll.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			int y = (int) event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mMotionY=y;
				break;
			case MotionEvent.ACTION_MOVE:
				if(y - mMotionY > 0){
					//发送菜单栏显示广播
					Intent i = new Intent("menu_show_broadcast_action");
					sendBroadcast(i);
				} else {
					//发送菜单栏隐藏广播
					Intent i = new Intent("menu_dismiss_broadcast_action");
					sendBroadcast(i);
				}
				mMotionY=y;
				break;
			default:
				break;
			}
			return false;
		}
	}
		
	/**
	 * Dispatches on view identity. The first branch that matches wins, and branches that need the
	 * profile test moreInfoMap for null.
	 */
	public void onClick(View v) {
		if (v == llMember || v == tvMemberNum) {
			Intent intent = new Intent(MoreActivity.this,
					MoreFamilyListActivity.class);
			startActivity(intent);
		} else if (v == llApply || v == tvApplyNum) {
			Intent intent = new Intent(MoreActivity.this,
					MoreFamilyApplyActivity.class);
			startActivity(intent);
		} else if (v == llInvite || v == tvInviteNum) {
			Intent intent = new Intent(MoreActivity.this,
					MoreInviteActivity.class);
			startActivity(intent);
		} else if (v == llTheme || v == tvApplyTheme || v == ivThemeIcon) {
			Intent intent = new Intent(MoreActivity.this,
					MoreThemeActivity.class);
			startActivity(intent);
		} else if (v == llAwardPerson || v == tvAwardPersonNum) {
			Intent intent = new Intent(MoreActivity.this,
					MoreAwardTaskActivity.class);
			startActivity(intent);
		} else if (v == llOtherChild) {
			Intent intent = new Intent(MoreActivity.this, MoreAddChildAlbumActivity.class);
			startActivity(intent);
		} 
		else if (v == ivAvatar) {
			// The photo picker from BasePhotoActivity hands back a Bitmap, and setPicToView
			// uploads it.
			showSelPhotoDialog(new BasePhotoActivity.OnPhotoListener() {

				public void onDealPhoto(Bitmap bitmap) {
					setPicToView(bitmap);
				}

			});

			// 用户名
		} else if (v == llName || v == tvName) {
			// Prefills the current name. After trimming, an empty name shows the hint as a toast
			// and sends no request. The dialog closes either way.
			final EditText editText = new EditText(MoreActivity.this);
			editText.setHint(getResources().getString(
					R.string.dialog_hint_inputname));
			editText.setSingleLine();
			editText.setTextSize(16);
			editText.setText(tvName.getText());
			new AlertDialog.Builder(MoreActivity.this)
					.setTitle(
							getResources().getString(
									R.string.dialog_title_setname))
					.setView(editText)
					.setNegativeButton(
							getString(R.string.dialog_button_cancel), null)
					.setPositiveButton(
							getResources().getString(
									R.string.dialog_button_send),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String name = editText.getText().toString()
											.trim();
									if (!name.equals("")) {
										new postNameTask(name).execute();
									} else {
										Toast.makeText(MoreActivity.this,
												R.string.dialog_hint_inputname,
												Toast.LENGTH_SHORT).show();
									}
									dialog.dismiss();
								}
							}).create().show();

			// 手机号
		} else if (v == llTelePhone || v == tvTelePhone) {
			// Only a phone that fails isMobileNO opens the binding screen. Before the profile
			// loads, the tap does nothing.
			if (null != moreInfoMap
					&& !StringUtil.isMobileNO((String) moreInfoMap.get("phone"))) {
				Intent intent = new Intent(MoreActivity.this,
						MoreBindPhoneActivity.class);
				startActivity(intent);
			}
			
		} else if (v == llBirthday || v == tvBirthday) {
			final Calendar nowCalendar = Calendar.getInstance();
			DatePickerDialog setBirthDialog = null;
			// The picker starts at today unless the label contains "-". In that case it is split
			// as year-month-day, and the month is lowered by one because Calendar months start at
			// zero. For example "1990-5-20" gives 1990, 4, 20.
			int year = nowCalendar.get(Calendar.YEAR);
			int month = nowCalendar.get(Calendar.MONTH);
			int day = nowCalendar.get(Calendar.DAY_OF_MONTH);
			String birth = tvBirthday.getText().toString().trim();
			if (birth.contains("-")) {
				String[] birthInfoStr = birth.split("-");
				year = Integer.parseInt(birthInfoStr[0]);
				month = Integer.parseInt(birthInfoStr[1]) - 1;
				day = Integer.parseInt(birthInfoStr[2]);
			}
			if (null == setBirthDialog) {
				DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						// Cloning nowCalendar keeps the current time of day, so only the date
						// differs. Calendar.compareTo returns 1 when the chosen date is later, and
						// that case is refused.
						Calendar calendar = (Calendar) nowCalendar.clone();
						calendar.set(year, monthOfYear, dayOfMonth);
						if (calendar.compareTo(nowCalendar) == 1) {
							ToastUtil.show(getApplicationContext(),
									"亲！生日不能超过当前时间哦！");
						} else {
							// The date is sent without zero padding. For example (2000, 0, 5)
							// posts "2000-1-5".
							new postBirthdayTask(year + "-" + (monthOfYear + 1)
									+ "-" + dayOfMonth).execute();
						}
					}
				};
				//	实例化DatePickerDialog
				setBirthDialog = new FixedDatePickerDialog(MoreActivity.this,
						onDateSetListener, year, month, day);
			}
			setBirthDialog.show();

		} else if (v == ibBtnQuit) {
			new AlertDialog.Builder(this).setTitle("退出登录？")	
					.setPositiveButton("是的",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {																																									
									// Starts the server logout, signs out of Instagram when that
									// account is bound, clears remember_password, opens
									// LoginActivity marked fromLaunch, broadcasts the family
									// finish action and closes this screen.
									new logoutTask().execute();
									UserInfo userInfo = UserInfo.getInstance(MoreActivity.this);
									if(userInfo.getIsInstagramBind().equals("1")) {				
										InstagramEngine engine = InstagramEngine.getInstance();
										engine.loginOutInstagram(MoreActivity.this);
									}
									share.edit().putBoolean("remember_password",false).commit();
									Intent intent = new Intent(MoreActivity.this,
											LoginActivity.class);
									intent.putExtra("fromLaunch", true);
									startActivity(intent);
									Intent i = new Intent("family_finish_broadcast_action");
									sendBroadcast(i);
									finish();
								}
							}).setNegativeButton("不了", null).show();

		} else if (v == llMsgPush || v == ivPushOnOff) {						
			// Flips the switch, saves "pushable", then resumes or stops JPush so that the push
			// service matches the saved value.
			ivPushOnOff.setSelected(!ivPushOnOff.isSelected());
			SharedPreferences.Editor editor = share.edit();
			editor.putBoolean("pushable", ivPushOnOff.isSelected());			
			editor.commit();
			if(ivPushOnOff.isSelected()){
				JPushInterface.resumePush(getApplicationContext());
			} else {
				JPushInterface.stopPush(getApplicationContext());
			}
		} else if (v == llTodayTopic || v == ivTopicOnOff) {
			//加入话题
        	ivTopicOnOff.setSelected(!ivTopicOnOff.isSelected());           	              	
        	SharedPreferences.Editor editor = share.edit();
			editor.putBoolean("join_today_topic", ivTopicOnOff.isSelected());			
			editor.commit();
		} else if ((v == llSinaWeibo || v == ivSinaOnOff) && moreInfoMap != null) {
			// Waits for the profile, which tells whether a Weibo account is bound. With none, the
			// switch is forced off and SSO starts. It turns on only when postBindweiboTask gets a
			// success response.
			if (((String)moreInfoMap.get("sina_uid")).equals("")) {
				ivSinaOnOff.setSelected(false);
				weiboLogin();
			} else {
				ivSinaOnOff.setSelected(!ivSinaOnOff.isSelected());
				SharedPreferences.Editor editor = share.edit();
				editor.putBoolean(userInfo.getUid()+"share_sina", ivSinaOnOff.isSelected());			
				editor.commit();
			}
		} else if (v == llTencentWeibo || v == ivTencentOnOff) {
		    // Flips the Tencent switch and saves it under "share_tencent".
		    ivTencentOnOff.setSelected(!ivTencentOnOff.isSelected());
		    SharedPreferences.Editor editor = share.edit();
		    editor.putBoolean("share_tencent", ivTencentOnOff.isSelected());            
		    editor.commit();
		} else if (v == llWeixin || v == ivWeixinOnOff) {
			ivWeixinOnOff.setSelected(!ivWeixinOnOff.isSelected());
			SharedPreferences.Editor editor = share.edit();
			editor.putBoolean("share_weixin", ivWeixinOnOff.isSelected());			
			editor.commit();
		} else if (v == llCoins || v == tvCoinsNum) {
			// The points, help and cube rows all open MoreWebActivity with a WebsiteInfo holding a
			// title and a page URL.
			MoreWebActivity.WebsiteInfo info = new MoreWebActivity.WebsiteInfo();
			info.setTitle(getString(R.string.points));
			info.setUrl("http://www.app-host.example/weixin.php?ac=blog&blogid=5062");
			Intent intent = new Intent(MoreActivity.this, MoreWebActivity.class);
			intent.putExtra("WebsiteInfo", info);
			startActivity(intent);			
		} else if (v == llPayingMem) {
			// llPayingMem and llAboutUs open the same screen and differ only in the aboutWhat
			// extra.
			Intent intent = new Intent(MoreActivity.this, MoreAboutPosterActivity.class);
			intent.putExtra("aboutWhat", "about_vip");
			startActivity(intent);
		} else if (v == llAboutUs) {
			Intent intent = new Intent(MoreActivity.this, MoreAboutPosterActivity.class);
			intent.putExtra("aboutWhat", "about_family");
			startActivity(intent);
		} else if (v == llMyCollect || v == tvMyCollectNum) {
			// Opens the person feed in collection mode by passing a FeedConfig with isCollection
			// set.
			FeedPersonActivity.FeedConfig feedConfig = new FeedPersonActivity.FeedConfig();
			feedConfig.isCollection = true;
			Intent intent = new Intent(MoreActivity.this, FeedPersonActivity.class);
			intent.putExtra("FeedConfig", feedConfig);
			startActivity(intent);
		} else if(v == llLookTodayTopic) {
			Intent intent = new Intent(MoreActivity.this,DailyTopicWaterfallActivity.class);
			intent.putExtra("fromMore", true);
			startActivity(intent);
		} else if(v == llModifyPassword) {
			Intent intent = new Intent(MoreActivity.this, MoreModifyPasswordActivity.class);
			startActivity(intent);
		} else if (v == btnBack) {
			finish();
		} else if(v == llHelp) {
			MoreWebActivity.WebsiteInfo info = new MoreWebActivity.WebsiteInfo();
			info.setTitle(getString(R.string.help));
			info.setUrl("http://www.app-host.example/weixin.php?ac=blog&blogid=2760");
			Intent intent = new Intent(MoreActivity.this, MoreWebActivity.class);
			intent.putExtra("WebsiteInfo", info);
			startActivity(intent);
		} else if(v == llMsgList) {
			// Clears the NEW badge before opening the message list.
			tvMsgListNum.setText("");
			Intent intent = new Intent(MoreActivity.this, MsgNoticeActivity.class);
			startActivity(intent);
		} else if (v == llDraftBox) {
			Intent intent = new Intent(MoreActivity.this, MoreDraftBoxActivity.class);
			startActivity(intent);
		} else if (v == llRemindList) {
			Intent intent = new Intent(MoreActivity.this, AlarmListActivity.class);
			startActivity(intent);
		} else if(v == llCheckUpdate) {
			new CheckIsUpdate(context,true).execute();
		} else if(v == llCubeIntroduce) {
			MoreWebActivity.WebsiteInfo info = new MoreWebActivity.WebsiteInfo();
			info.setTitle(getString(R.string.familycube));
			info.setUrl("http://www.app-host.example/weixin.php?ac=blog&blogid=4922");
			Intent intent = new Intent(MoreActivity.this, MoreWebActivity.class);
			intent.putExtra("WebsiteInfo", info);
			startActivity(intent);
		} else if(v == qrView) {
			Intent qrintent = new Intent(this, MyQrcodeActivity.class);			
			String qrContent = "http://www.app-host.example/dapi/space.php?do=friendcard&isqrcode=1&photo=1&photonum=3"
					+ "&fuid=" + userInfo.getUid();			
			qrintent.putExtra("qrstring", qrContent);
			// Uses the same URL as initQRCard, plus the avatar URL from moreInfoMap (the stored
			// one while the profile has not loaded).
			qrintent.putExtra("head", moreInfoMap != null ? (String) moreInfoMap.get("avatar") : userInfo.getAvatarPath());
			startActivity(qrintent);
		}
	}

	/**
	 * A new SsoHandler is made for each login and kept in the field, so onActivityResult can pass
	 * the SSO result back to it. AuthListener receives the outcome.
	 */
	public void weiboLogin() {
		mSsoHandler = new SsoHandler(MoreActivity.this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
	}
		
	/**
	 * 微博登录回调
	 */
	class AuthListener implements WeiboAuthListener {

		/**
		 * A valid token is saved through AccessTokenKeeper and then sent to the server with the
		 * Weibo uid by postBindweiboTask. An invalid token shows "Auth fail", plus the returned
		 * "code" when there is one.
		 */
		public void onComplete(Bundle values) {
			Oauth2AccessToken mAccessToken = Oauth2AccessToken
					.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(context, mAccessToken);				
				Log.d("Weibo_ACCESS", "expires_in:" + mAccessToken.getExpiresTime()
						+ " uid:" + mAccessToken.getUid());

				new postBindweiboTask(mAccessToken.getUid(), mAccessToken
						.getToken()).execute();

			} else {
				String code = values.getString("code");
				String message = "Auth fail";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				ToastUtil.show(context, message);
			}
		}

		public void onCancel() {
			ToastUtil.show(context, "cancel");
		}

		public void onWeiboException(WeiboException e) {
			ToastUtil.show(context, "Error:" + e.getMessage());
			Log.d("onError:", "code:" + "NULL" + ", msg:" + e.getMessage());
		}

	}

	/**
	 * On error 0 it turns the switch on and records the Weibo uid in moreInfoMap, so later taps
	 * toggle the switch instead of logging in again. It also marks userInfo as Sina-bound. Any
	 * other reply turns the switch off.
	 */
	class postBindweiboTask extends AsyncTask<Integer, Integer, String> {
		String weiboUid, accessToken;
		String jsonStr;

		public postBindweiboTask(String weiboUid, String accessToken) {
			this.weiboUid = weiboUid;
			this.accessToken = accessToken;

		}

		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		protected String doInBackground(Integer... arg0) {
			jsonStr = postBindweibo(weiboUid, accessToken);
			return null;
		}

		protected void onPostExecute(String text) {
			hideLoadingDialog();

			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0) {
						ivSinaOnOff.setSelected(true);
						moreInfoMap.put("sina_uid", weiboUid);
						UserInfo userInfo = UserInfo.getInstance(MoreActivity.this);                                                           
						userInfo.setIsSinaBind("1");
						ToastUtil.show(MoreActivity.this, "绑定微博成功");						
					} else {
						ivSinaOnOff.setSelected(false);
						ToastUtil.show(MoreActivity.this, result.getString("msg"));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				ivSinaOnOff.setSelected(false);
				TipsUtil.showUploadFailToast(MoreActivity.this);
			}
			// Saves the switch state in every path, including a JSON parse failure, where the
			// switch keeps its earlier state.
			SharedPreferences.Editor editor = share.edit();
			editor.putBoolean(userInfo.getUid()+"share_sina", ivSinaOnOff.isSelected());			
			editor.commit();
		}
	}

	/**
	 * Copies the map into form pairs. HashMap order is unspecified, so the field order can vary,
	 * which does not matter to a form post. postName and postBirthday build their requests the
	 * same way.
	 */
	private String postBindweibo(String weiboUid, String accessToken) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "sina");
		map.put("id", weiboUid);
		map.put("token", accessToken);
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		String result = NetHelper.post(Urls.getBindweibo(), requestList);
		return result;
	}

	
	/**
	 * On success it updates the name label and the cached UserInfo name. A server error shows the
	 * server's msg. A null or blank reply shows the upload-fail toast, and a parse failure is only
	 * printed.
	 */
	class postNameTask extends AsyncTask<Integer, Integer, String> {
		String name;
		String jsonStr;

		public postNameTask(String name) {
			this.name = name;

		}

		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		protected String doInBackground(Integer... arg0) {
			jsonStr = postName(name);
			return null;
		}

		protected void onPostExecute(String text) {
			hideLoadingDialog();

			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0) {
						TipsUtil.showUploadSucToast(MoreActivity.this);
						tvName.setText(name);
						UserInfo userInfo = UserInfo.getInstance(getApplicationContext());
						userInfo.setName(name);
					} else {
						ToastUtil.show(MoreActivity.this, result.getString("msg"));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}				
			} else {
				TipsUtil.showUploadFailToast(MoreActivity.this);
			}
		}
	}

	private String postName(String name) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		map.put("namesubmit", "1");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		String result = NetHelper.post(Urls.getNameSetting(), requestList);
		return result;
	}

	// 上传头像任务
	class UploadAvatarTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		Drawable avatar;

		public UploadAvatarTask(Drawable avatar) {
			this.avatar = avatar;
		}

		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		protected String doInBackground(Integer... arg0) {
			if (avatar != null){				
				jsonStr = uploadAvatar(avatar);
			}
			return null;
		}

		protected void onPostExecute(String text) {
			hideLoadingDialog();

			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0) {
						TipsUtil.showUploadSucToast(MoreActivity.this);
						ivAvatar.setImageDrawable(avatar);
						// setPicToView, the only place here that creates this task, passes a
						// BitmapDrawable, so this cast holds. The bitmap is cached under the
						// avatar path with "small" replaced by "middle".
						Bitmap bitmap = ((BitmapDrawable)avatar).getBitmap();
						LoadAvatarBmpMgr.getInstance().addImageCache(bitmap, userInfo.getAvatarPath().replace("small", "middle"));
						//发送个人设置状态改变广播
						Intent i = new Intent("setting_more_broadcast_action");
						sendBroadcast(i);
					} else {
						ToastUtil.show(MoreActivity.this, result.getString("msg"));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				TipsUtil.showUploadFailToast(MoreActivity.this);
			}

		}

	}

	private String uploadAvatar(Drawable avatar) {
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		requestList.add(new BasicNameValuePair("avatarsubmit", "1"));
		requestList.add(new BasicNameValuePair("m_auth", Urls.M_AUTH));

		String result = NetHelper.postWithDrawable(Urls.getAvatarSetting(),
				requestList, "Filedata", avatar);
		return result;

	}

	// 修改生日请求
	class postBirthdayTask extends AsyncTask<Integer, Integer, String> {
		String birthday;
		String jsonStr;

		public postBirthdayTask(String birthday) {
			this.birthday = birthday;
		}

		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		protected String doInBackground(Integer... arg0) {
			jsonStr = postBirthday(birthday);
			return null;
		}

		protected void onPostExecute(String text) {
			hideLoadingDialog();

			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0) {
						TipsUtil.showUploadSucToast(MoreActivity.this);
						tvBirthday.setText(birthday);
					} else {
						ToastUtil.show(MoreActivity.this, result.getString("msg"));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				TipsUtil.showUploadFailToast(MoreActivity.this);
			}

		}

	}

	private String postBirthday(String birthday) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("birth", birthday);
		map.put("birthsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		String result = NetHelper.post(Urls.getModifyBirth(), requestList);
		return result;
	}

	/**
	 * The SSO result is forwarded before super so that AuthListener receives the authorization
	 * when the login screen returns.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// SSO 授权回调
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}		
		super.onActivityResult(requestCode, resultCode, data);		
}
	// 上传裁剪后的头像
	private void setPicToView(Bitmap photo) {
		// A null photo is ignored, and no upload starts.
		if (photo != null) {
			new UploadAvatarTask(new BitmapDrawable(photo)).execute();			
		}
	}

	/**
	 * Sends the logout GET with no dialog. The reply is parsed and data.return is read, but no
	 * view or state changes follow from it.
	 */
	class logoutTask extends AsyncTask<Object, Object, String> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(Object... params) {
			String jsonStr = NetHelper.getDateByHttpClient(Urls.getLogout());
			return jsonStr;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null && !result.equals("")) {
				try {
					JSONObject resultData = new JSONObject(result);
					int error = resultData.getInt("error");
					if (error == 0) {
						JSONObject jsonObj = resultData.getJSONObject("data");
						jsonObj.getInt("return");
					}
				} catch (JSONException e) {
					e.printStackTrace();

				}
			}
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		return super.onKeyDown(keyCode, event);
	}

	protected void onDestroy() {
		// Pairs with registerBroadcastReceiver in initView.
		if(mReciever != null) unregisterReceiver(mReciever);
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Recounts drafts and alarms on every return, so changes made in those screens show up. On
		// first launch this runs alongside the count started in initView.
		new Thread(mRunnable).start();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the alarm database while the screen is paused. mRunnable calls Database.init
		// again on its next run.
		Database.deactivate();
		MobclickAgent.onPause(this);
	}
}
