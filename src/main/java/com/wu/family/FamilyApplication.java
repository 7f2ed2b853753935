/*
 * Application subclass that runs startup work: it publishes itself in a static field, loads user
 * info, initialises JPush with a notification style, triggers the reminder alarm, and cleans and
 * renames image caches. It also holds state shared across screens: the publishModel being posted,
 * a space detail list and the busyPublish flag. getTempMap turns publishModel and the user info
 * into a map laid out like a feed entry, with zeroed counters and isPublish set. destroy evicts
 * the cached image of every URL collected by setPublishModel.
 */
package com.wu.family;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.wu.family.alarm.AlarmUpdateReceiver;
import com.wu.family.config.UserInfo;
import com.wu.family.model.PublishModel;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.img.BitmapMgrImpl;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FamilyApplication extends Application {
	
	private static final String TAG = "FamilyApplication";
	
	/** The running application: NetHelper, which has no Context, sends the auth-failure broadcast with it. */
	public static FamilyApplication instance;
	
	private PublishModel publishModel;
	private UserInfo userInfo;
	/**
	 * Collects image URLs from every setPublishModel call. Nothing here clears it, and the same
	 * URL set twice is listed twice.
	 */
	private List<String> tempCacheUrlList = new ArrayList<String>();
	
	private List<Map<String, Object>> spaceDetailList;
	
	/**
	 * Public flag that other screens can set while a post is being published; nothing in this
	 * class reads it.
	 */
	public boolean busyPublish = false;
	
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
		// Set first, so the rest of startup and any code reaching the application through instance
		// see it.
		instance = this;
		
		userInfo = UserInfo.getInstance(this.getApplicationContext());
		
		JPushInterface.init(this);
		setStyleBasic();
		// Starts the daily reminder sync (AlarmUpdateReceiver re-arms itself for 00:02 each day).
		sendBroadcast(new Intent(this, AlarmUpdateReceiver.class));
		
		LoadAvatarBmpMgr.getInstance().deleteSDcardBugCache();
		// The cache rename runs on a plain background thread so it does not delay startup.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				BitmapMgrImpl.getInstance().renameAllCache();
			}
		}).start();
		
	}

	 private void setStyleBasic() {
			BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(this);
			builder.statusBarDrawable = R.drawable.family_icon;
			builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  			//设置为自动消失
			builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;  //设置为铃声、震动、呼吸灯闪烁都要
			JPushInterface.setDefaultPushNotificationBuilder(builder);
	}
	 
	public List<Map<String, Object>> getSpaceDetailList() {
		return spaceDetailList;
	}

	public void setSpaceDetailList(List<Map<String, Object>> detailList) {
		this.spaceDetailList = detailList;
	}
	
	public PublishModel getPublishModel() {
		return publishModel;
	}

	/**
	 * publishModel must be non-null, because its image list is read right away. Its URLs are added
	 * to tempCacheUrlList so destroy can evict them later.
	 */
	public void setPublishModel(PublishModel publishModel) {
		this.publishModel = publishModel;
		
		List<String> imageList = publishModel.getImageList();
		if (imageList != null) {
			for (String string : imageList) {
				tempCacheUrlList.add(string);
			}
		}
		
	}
	
	/**
	 * Returns null when nothing is being published. Otherwise it builds a new map on each call,
	 * using the current time in seconds for date and dateline.
	 */
	public Map<String, Object> getTempMap() {
		if (publishModel == null)
			return null;
		
		Map<String, Object> itemMap = new HashMap<String, Object>();
		itemMap.put("publishModel", publishModel);
		itemMap.put("date", TimeUtil.transDateline2((int) (new Date().getTime() / 1000)));
		itemMap.put("uid", userInfo.getUid());
		itemMap.put("username", userInfo.getUserName());
		itemMap.put("vipstatus", userInfo.getVipstatus());
		int dateline = (int)(new Date().getTime() / 1000); 
		itemMap.put("dateline", dateline);
		itemMap.put("issubscribe", "0");
		itemMap.put("isPublish", "publish");
		
		int picnum = 0;
		List<String> imageList = publishModel.getImageList();
		// Fills image_1 onward in list order and pads the rest up to image_9 with empty strings.
		// For example, 3 images give image_1..3 as URLs, image_4..9 as "" and a picnum of 3. With
		// more than 9 images, image_10 and up are also added and no padding happens.
		if (imageList != null && imageList.size() > 0) {
			for (String imageUrl : imageList) {
				picnum ++;
				itemMap.put("image_" + picnum, imageUrl);
			}
		}

		for (int i = picnum; i < 9; i++) {
			itemMap.put("image_" + (i + 1), "");
		}
		
		itemMap.put("id", publishModel.getId());
		itemMap.put("idtype", publishModel.getIdtype());
		itemMap.put("fid", publishModel.getFid());
		itemMap.put("fuid", publishModel.getFuid());
		
		itemMap.put("fusername", "");
		itemMap.put("subject", publishModel.getSubject());
		itemMap.put("message", publishModel.getMessage());
		itemMap.put("title", publishModel.getSubject());
		itemMap.put("replynum", "0");
		itemMap.put("reblognum", "0");
		itemMap.put("love", "0");
		itemMap.put("lat", publishModel.getLat());
		itemMap.put("lng", publishModel.getLng());
		itemMap.put("name", userInfo.getName());
		itemMap.put("location", publishModel.getLocation());
		itemMap.put("come", "android");
		itemMap.put("picnum", picnum);
		itemMap.put("note", "");
		itemMap.put("fname", publishModel.getFname());
		itemMap.put("mylove", "0");
		itemMap.put("cuid", "");
		itemMap.put("cname", "");
		itemMap.put("cavatar", "");
		itemMap.put("cvipstatus", "");
		itemMap.put("fsubject", publishModel.getFsubject());
		itemMap.put("fmessage", publishModel.getFmessage());
		itemMap.put("avatar", null);

		// Uses the middle-size avatar by replacing "small" in the path; getAvatarPath must not
		// return null.
		itemMap.put("avatarPath", userInfo.getAvatarPath().replace("small", "middle"));
		itemMap.put("tagid", publishModel.getTagid());
		itemMap.put("tagname", publishModel.getTagname());

		itemMap.put("commentnum", 0);
		itemMap.put("calendarnum", "0");
		itemMap.put("soundfile", "");
		itemMap.put("soundtime", "");
		itemMap.put("soundurl", "");
		itemMap.put("isplaying", false);

		itemMap.put("AudioPhoto", publishModel.getAudioPhoto());
		
		return itemMap;
	}
	
	
	/**
	 * Evicts the cached image of every URL collected so far; the list itself is kept.
	 */
	public void destroy() {
		if (tempCacheUrlList != null) {
			for (final String url : tempCacheUrlList) {
				BitmapMgrImpl.getInstance().removeImageCache(url);
			}
		}
	}
	
	
}
