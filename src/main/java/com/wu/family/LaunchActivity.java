/*
 * Runs the splash screen that shows a launch image, refreshes it from the network and then routes
 * the user onward. onCreate reads flags, saved credentials and the cached image id from the
 * "user.config" preferences, shows any image cached on disk, and starts GetLaunchImgTask. That
 * task fetches the first feed entry, downloads and caches its image when needed, and only in
 * onPostExecute posts missonTask with the miliTime delay. toNext then opens the guide on first
 * run, checks the stored m_auth token when the password is remembered, or opens the cover or login
 * screen. Each task finishes this activity once it has started the next one.
 */
package com.wu.family;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.guid.GuidActivity;
import com.wu.family.login.LoginActivity;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LaunchActivity extends Activity {

	/**
	 * Preference key holding the id of the feed entry whose image is cached on disk;
	 * GetLaunchImgTask compares it with the newest entry's id to decide whether to download again.
	 */
	public static final String LAUNCH_IMG_ID = "launch_img_id";

	/**
	 * onCreate sets this to 2500 in both branches before the delay is posted, so the splash waits
	 * 2.5 s after the feed fetch completes, not 2.5 s after launch.
	 */
	private int miliTime = 15000;
	/**
	 * Defaults (true, false, true) apply when the preference has never been written, so a fresh
	 * install takes the guide branch in toNext.
	 */
	private boolean isFirstLoad = true;
	private boolean isRemember = false;
	private boolean isJoinTodayTopic = true;
	private String account,password;
	private SharedPreferences share;
	
	private String launchImgId = "";
	/**
	 * Set only when the backup image file exists at startup; when false, GetLaunchImgTask
	 * downloads again even if the stored id matches.
	 */
	private boolean existLaunchImg = false;

	private RelativeLayout rlLaunch,loadContainer;
	private ImageView ivLoadingLogo,ivLaunch;
	private Animation anim;

	AlarmManager aManager;

	/**
	 * Posted by GetLaunchImgTask.onPostExecute and removed in onDestroy, so an activity closed
	 * during the delay does not start another screen.
	 */
	private Runnable missonTask = new Runnable() {

		@Override
		public void run() {
			toNext();
		}
	};

	/**
	 * Created when the activity is constructed on the main thread, so the delayed toNext call runs
	 * on the UI thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);

		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏

		setContentView(R.layout.launch);
		share = getSharedPreferences("user.config", Context.MODE_PRIVATE);
		isFirstLoad = share.getBoolean("is_first", true);
		isJoinTodayTopic = share.getBoolean("join_today_topic", true);
		isRemember = share.getBoolean("remember_password", false);
		account = share.getString("account", "");
		password = share.getString("password", "");
		launchImgId = share.getString(LAUNCH_IMG_ID, "");

		initView();

		if (isRemember) {
			miliTime = 2500;
		} else {
			miliTime = 2500;
		}

		// Navigation waits on this task: the delay is posted only after the network request and
		// any download return, so a slow network lengthens the splash.
		new GetLaunchImgTask().execute();
	}

	private void initView() {
		rlLaunch = (RelativeLayout) findViewById(R.id.rlLaunch);
		loadContainer = (RelativeLayout) findViewById(R.id.loadContainer);
		ivLaunch = (ImageView) findViewById(R.id.ivLaunch);

		// 加载读取图标
		ivLoadingLogo = new ImageView(this);
		ivLoadingLogo.setImageResource(R.drawable.loading_circle);
		anim = AnimationUtils.loadAnimation(this, R.anim.anim_circle_rotate);
		anim.setRepeatCount(Animation.INFINITE);
		RelativeLayout.LayoutParams lpLoading = new RelativeLayout.LayoutParams(
				DisplayUtil.dip2px(this, 35), DisplayUtil.dip2px(this, 35));
		lpLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lpLoading.addRule(RelativeLayout.CENTER_VERTICAL);
		ivLoadingLogo.setLayoutParams(lpLoading);

		// The empty listener consumes taps on the root layout, so touching the splash does
		// nothing.
		rlLaunch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		
		// Image cached by an earlier run's GetLaunchImgTask, shown at once while the network check
		// runs.
		File file = new File(FilesTool.ROOT_PATH,
				"familylaunch_img.jpg.backup");
		if(file.exists()){
			existLaunchImg = true;
			Bitmap temp = FilesTool.scaleImage(FilesTool.ROOT_PATH+"familylaunch_img.jpg.backup");
			if(temp != null){
				// Scales to a width of 400 px and keeps the aspect ratio with integer maths, e.g.
				// 800x1200 gives 400 x (1200*400/800) = 400x600.
				Bitmap bmp = Bitmap.createScaledBitmap(temp, 400, temp.getHeight() * 400
						/ temp.getWidth(), true);
				ivLaunch.setImageDrawable(new BitmapDrawable(bmp));
				// The tag keeps a reference to the displayed bitmap so onDestroy can recycle it.
				ivLaunch.setTag(bmp);
			}
		}
		
		showLoadingDialog();
	}

	private void toNext() {
		if (isFirstLoad) {
			Intent intent = new Intent(this, GuidActivity.class);
			startActivity(intent);
			finish();
		} else {
			if (isRemember) {
				// Navigation for the remembered-password case is left to
				// postVerifyM_AuthTask.onPostExecute; this activity stays open until the server
				// replies.
				new postVerifyM_AuthTask().execute();
			} else {
				Intent intent = new Intent(LaunchActivity.this,
						isJoinTodayTopic ? CoverActivity.class : LoginActivity.class);
				intent.putExtra("fromLaunch", true);
				startActivity(intent);
				finish();
			}
		}
		// Runs on every branch, including the remembered-password one where no activity has
		// started yet.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	/**
	 * 登陆
	 */
	private String postLoginData() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("username", account);
		map.put("password", password);
		map.put("iscookie", isRemember ? "1" : "0");

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			NameValuePair temp = new BasicNameValuePair(key, value);
			requestList.add(temp);
		}

		String jsonStr = NetHelper.post(Urls.getLogin(), requestList);
		return jsonStr;
	}
	/**
	 * 获取家庭空间内容
	 */
	private List<Map<String, Object>> getSpaceDetailList() {
		List<Map<String, Object>> list = null;
	    
		// The request uses fixed arguments and does not depend on the logged-in account.
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getSpaceContentList2("25",
				"19040", 1));

		// A null or empty response returns null, and an error code other than 0 also returns null.
		// If parsing throws, the list built so far is returned, e.g. an exception on the third
		// entry yields a list of two items.
		if (jsonStr != null && !jsonStr.equals("")) {
			list = new ArrayList<Map<String, Object>>();

			try {
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if (error == 0) {
					JSONObject dataObj = resultData.getJSONObject("data");
					list = new ArrayList<Map<String, Object>>();
					JSONArray feedArr = dataObj.getJSONArray("feedlist");
					int num = feedArr.length();
					for (int i = 0; i < num; i++) {
						JSONObject temp = feedArr.getJSONObject(i);

						Map<String, Object> item = new HashMap<String, Object>();
						item.put("image_1", temp.getString("image_1"));
						item.put("idtype", temp.getString("idtype"));
						item.put("id", temp.getString("id"));
						item.put("uid", temp.getString("uid"));
						item.put("name", temp.getString("name"));
						item.put("subject", temp.getString("subject"));
						item.put("message", temp.getString("message"));

						List<Map<String, Object>> commentlist = new ArrayList<Map<String, Object>>();
						// A missing or null commentlist is stored as an empty list, so each item
						// always carries a list under "commentlist".
						if (!temp.isNull("commentlist")) {
							JSONArray commentArr = temp
									.getJSONArray("commentlist");
							if (commentArr != null) {
								int len = commentArr.length();
								for (int ii = 0; ii < len; ii++) {
									Map<String, Object> mapItem = new HashMap<String, Object>();
									JSONObject comment = commentArr
											.getJSONObject(ii);
									mapItem.put("authorid",
											comment.getString("authorid"));
									mapItem.put("author",
											comment.getString("author"));
									mapItem.put("message",
											comment.getString("message"));
									commentlist.add(mapItem);
								}
							}
						}
						item.put("commentlist", commentlist);
						list.add(item);
					}
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	/**
	 * Runs getSpaceDetailList in the background and returns a new launch bitmap, or null when the
	 * cached one is kept. onPostExecute shows any new image and then starts the navigation delay.
	 */
	class GetLaunchImgTask extends AsyncTask<Object, Object, Bitmap> {
		List<Map<String, Object>> tempList;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Object... params) {

			tempList = getSpaceDetailList();
			if (tempList != null && tempList.size() > 0) {
				Map<String, Object> item = tempList.get(0);
				String idtype = (String) item.get("idtype");
				String id = (String) item.get("id");
				// Only blog entries are used, and their message field is treated as the image URL.
				if(idtype.contains("blogid")){
					// Download when the newest entry differs from the cached one or the cached
					// file is gone. For example, a stored id equal to the entry id with the file
					// present skips the network fetch.
					if(!launchImgId.equals(id) || !existLaunchImg){
						String url = (String) item.get("message");
						Bitmap bitmapByUrlNoCache = NetHelper
								.getBitmapByUrlNoCache(LaunchActivity.this, url);
						if (bitmapByUrlNoCache != null) {
							File file = new File(FilesTool.ROOT_PATH
									+ "familylaunch_img.jpg.backup");
							// The old file is deleted before the new bitmap is written to the same
							// path.
							file.delete();
							FilesTool.cacheBMP(bitmapByUrlNoCache,
									FilesTool.ROOT_PATH+"familylaunch_img.jpg.backup");
							// The id is saved only once the new image has been cached.
							share.edit().putString(LAUNCH_IMG_ID, id).commit();
							return bitmapByUrlNoCache;
						}
					}
				}
			}

			// Null means there is nothing to show: the list was empty or null, the entry was not a
			// blog, the image was unchanged, or the download failed.
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (tempList!=null) {
				tempList.size();
			}
			if(result != null){
				Bitmap bmp = Bitmap.createScaledBitmap(result, 400, result.getHeight() * 400
						/ result.getWidth(), true);
				ivLaunch.setImageDrawable(new BitmapDrawable(bmp));
				ivLaunch.setTag(bmp);
			}
			// Posted whether or not a new image arrived, so navigation always follows the task's
			// completion.
			mHandler.postDelayed(missonTask, miliTime);
		}
	}
	/**
	 * Posts the saved credentials through postLoginData. On return value 1 it fills the UserInfo
	 * singleton from the response and opens MainGroupActivity; other responses open LoginActivity.
	 */
	class postLoginTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postLoginData();
			// The response is passed through the jsonStr field instead of the return value.
			// onPostExecute reads it on the UI thread after doInBackground has finished.
			return null;
		}

		@Override
		protected void onPostExecute(String text) {
			removeLoadingDialog();
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0) {
						JSONObject data = result.getJSONObject("data");
						int returns = data.getInt("return");
						if (returns == 1) {// 登陆成功
							Toast.makeText(LaunchActivity.this, "登录成功！",
									Toast.LENGTH_SHORT).show();
							UserInfo userInfo = UserInfo
									.getInstance(LaunchActivity.this);
							userInfo.setUid(data.getString("uid"));
							userInfo.setUserName(data.getString("username"));
							userInfo.setName(data.getString("name"));
							userInfo.setAvatarPath(data.getString("avatar"));
							userInfo.setVipstatus(data.getString("vipstatus"));
							userInfo.setIsSinaBind(data
									.getString("is_sina_bind"));
							userInfo.setIsQQbind(data.getString("is_qq_bind"));
							userInfo.setM_auth(data.getString("m_auth"));
							// The reward toast appears only when credit is present and is neither
							// the text "null" nor "0".
							if (data.getString("credit") != null
									&& !data.getString("credit").equals("null")
									&& !data.getString("credit").equals("0")) {
								ToastUtil.show(
										LaunchActivity.this,
										"增加" + data.getString("credit") + "金币值"
												+ ";增加"
												+ data.getString("experience")
												+ "经验值！");
							}
							Intent intent = new Intent(LaunchActivity.this,
									MainGroupActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.zoom_enter,
									R.anim.zoom_exit);
						} else {
							// 登陆失败
							Toast.makeText(LaunchActivity.this, "登录失败！！",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(LaunchActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.zoom_enter,
									R.anim.zoom_exit);
						}
					} else {
						Toast.makeText(LaunchActivity.this, "登录失败！",
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(LaunchActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.zoom_enter,
								R.anim.zoom_exit);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				TipsUtil.showUploadFailToast(LaunchActivity.this);
				Intent intent = new Intent(LaunchActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.zoom_enter,
						R.anim.zoom_exit);
			}

		}
	}

	/**
	 * Checks the stored m_auth token with the server instead of sending the password. It opens the
	 * cover or main screen on success, and LoginActivity on any failure, empty response or parse
	 * error.
	 */
	class postVerifyM_AuthTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		String m_auth;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Read in onPreExecute on the UI thread, so the value is fixed before the background
			// request is built.
			m_auth = share.getString("m_auth", "");
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = NetHelper.getDateByHttpClient(Urls.getVerifyM_Auth(m_auth));
			return null;
		}

		@Override
		protected void onPostExecute(String text) {
			removeLoadingDialog();
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0) {
						JSONObject data = result.getJSONObject("data");
						int returns = data.getInt("return");
						if (returns == 1) {// 登陆成功
							Toast.makeText(LaunchActivity.this, "登录成功！",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(LaunchActivity.this,
									isJoinTodayTopic ? CoverActivity.class : MainGroupActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.zoom_enter,
									R.anim.zoom_exit);
						} else {
							// 登陆失败
							Toast.makeText(LaunchActivity.this, "登录失败！！",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(LaunchActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(R.anim.zoom_enter,
									R.anim.zoom_exit);
						}
					} else {
						Toast.makeText(LaunchActivity.this, "登录失败！",
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(LaunchActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.zoom_enter,
								R.anim.zoom_exit);
					}
				} catch (Exception e) {
					// A malformed response also goes to the login screen, so the user is never
					// left on the splash.
					e.printStackTrace();
					Intent intent = new Intent(LaunchActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.zoom_enter,
							R.anim.zoom_exit);
				}
			} else {
				TipsUtil.showUploadFailToast(LaunchActivity.this);
				Intent intent = new Intent(LaunchActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.zoom_enter,
						R.anim.zoom_exit);
			}

		}
	}
	/**
	 * Adds the spinner to loadContainer and starts its endlessly repeating rotation; the isShown
	 * check skips this while it is already visible.
	 */
	private void showLoadingDialog() {
		if (ivLoadingLogo.isShown() == false) {
			loadContainer.addView(ivLoadingLogo);
			ivLoadingLogo.setVisibility(View.VISIBLE);
			ivLoadingLogo.startAnimation(anim);
		}
	}

	/**
	 * Hides the spinner and stops its animation, but keeps it attached to loadContainer.
	 */
	private void removeLoadingDialog() {
		if (ivLoadingLogo.getParent() != null
				&& ivLoadingLogo.getVisibility() != View.GONE) {
			removeLoading();
		}
	}

	private void removeLoading() {
		ivLoadingLogo.clearAnimation();
		ivLoadingLogo.setVisibility(View.GONE);
		ivLoadingLogo.invalidate();
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending runnable stops toNext from starting a screen after this activity is
        // gone.
        mHandler.removeCallbacks(missonTask);
        // Recycles only the bitmap currently in the tag: the one from onPostExecute if a new image
        // arrived, otherwise the cached one.
        if(ivLaunch.getTag()!=null){
            Bitmap rececleBm = (Bitmap) ivLaunch.getTag();
            rececleBm.recycle();
            System.out.println("bitmap回收！");
        }
        System.gc();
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
