/*
 * Shows the family feed as a paged list under a profile header and a theme background image, and
 * handles commenting, sharing, floating sound controls and bitmap release around it. Loading
 * always starts with a request for the count of new entries, whose task then starts
 * GetFeedListTask. That task fills mListItems, which backs FeedListAdapter. ScrollListener asks
 * for the next page near the list end, and pull-to-refresh restarts from page 1. The paging state
 * (page, flag, isLoading, isOver, isRefresh) is read and written across these tasks and listeners.
 * A receiver registered in onCreate and unregistered in onDestroy lets other screens insert
 * entries, redraw, scroll to top, show unread counts, drive the floating play button and move
 * items out and back while bitmaps are recycled.
 */
package com.wu.family.feed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrivex.view.ProgressAroundView;
import com.mobclick.android.MobclickAgent;
import com.wu.family.BasePhotoActivity;
import com.wu.family.BaseShareActivity;
import com.wu.family.FamilyApplication;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.message.MsgNoticeActivity;
import com.wu.family.model.Audio;
import com.wu.family.model.AudioPhoto;
import com.wu.family.model.PublishModel;
import com.wu.family.model.RecomFeedMsg;
import com.wu.family.model.RepostFeed;
import com.wu.family.model.UserComment;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.audio.SoundPlayer;
import com.wu.family.utils.gesture.ScreenUtil;
import com.wu.family.utils.img.BitmapMgrImpl2;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.utils.ze.LoadBitmapMgr;
import com.wu.family.views.FooterView;
import com.wu.family.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FeedActivity extends BaseShareActivity implements android.view.View.OnClickListener{
	
	/**
	 * Suffix of the preference key that stores the uploaded theme URL per user, so uid "12" reads
	 * and writes "12ThemePicUrl".
	 */
	private static final String THEMEPIC_URL = "ThemePicUrl";
	/**
	 * Page size that each fetched page is compared against; a page of any other size, for example
	 * 7 against 10, sets isOver.
	 */
	private static int PERPAGE = 10; // 控制每次远程获取的条目数
	private CommentBarView commentBarView;
	private PinnedHeaderListView lvListView;
	private RelativeLayout rlThemePic;
	private ImageView ivThemePic;
	private ImageView ivIvAvatar;
	private ImageView ivVip;
	private TextView ivTvUserName;
	private RelativeLayout rlTips;
	private TextView tvTips;
	private TextView tvNoteNum;
	private LinearLayout llSpaceCover;
	private LinearLayout llLlTitle;
	private TextView ivTvTitle;
	private LinearLayout llLlBottom;
	private ImageButton ivBtnBack;
	private View headerView;
	private View blankView;
	private FeedListAdapter mAdapter;
	/**
	 * List passed to the adapter; every change to it here is followed by notifyDataSetChanged.
	 */
	private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();
	/**
	 * Holds the feed items while they are taken out of mListItems during bitmap recycling, and is
	 * emptied once they are put back.
	 */
	private List<Map<String, Object>> tempListItems = new ArrayList<Map<String, Object>>(); // 用户模拟所有数据，比如滑动起来的时候 
	private FooterView footerView;
	/**
	 * Next page number to request; starts at 1, is reset to 1 by pull-to-refresh and grows in the
	 * background after each non-null result.
	 */
	private int page = 1;
	/**
	 * Stays 0 until the first non-empty page arrives; while 0 each load shows the loading dialog
	 * and the first result takes the first-load branch, after which it becomes 1.
	 */
	private int flag = 0;
	/**
	 * True from onPreExecute to onPostExecute of GetFeedListTask, so the scroll listener does not
	 * start a second load meanwhile.
	 */
	private boolean isLoading = false; // 是否在获取数据
	private boolean isOver = false; // 是否已经把所有数据加载完成
	/**
	 * Set by pull-to-refresh so the next page replaces the list instead of being appended.
	 */
	private boolean isRefresh = false; // 是否点击刷新
	/**
	 * Read from the intent extra; it picks the title and bottom bar, lets the back button finish
	 * and lets the back key reach the base class.
	 */
	private boolean lookMyCollect = false; // 是否查看我的收藏
	/**
	 * New-entry count from GetFeedNewNumTask, handed to the adapter when a first or refreshed page
	 * is shown; 0 when the count request fails.
	 */
	private int newFeedNum;
	
	private SharedPreferences share;
	private UserInfo userInfo;
	
	private String uid;
	
	private ProgressAroundView btnPlayOrPause;
	
	/**
	 * When true and tempListItems is non-empty, the new-entry and reload broadcasts put the held
	 * items back into mListItems and clear this flag.
	 */
	private boolean reloadFeed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Analytics agent setup: error reporting, update check, and updates allowed on any
		// network.
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.feed);
		userInfo = UserInfo.getInstance(this);
		share = getSharedPreferences("user.config", MODE_PRIVATE);
		// Header layouts are inflated before initView because initView looks up the avatar, name,
		// cover and notice views inside headerView.
		headerView = LayoutInflater.from(this).inflate(R.layout.feed_list_header,
				null);
		blankView = LayoutInflater.from(this).inflate(R.layout.feed_blank_header,
				null);
		
		lookMyCollect = getIntent().getBooleanExtra("lookMyCollect", false);
		initView();        // 初始化界面
		initEvent();       // 初始化监听器
		registerBroadcastReceiver(); // 注册广播接收器
		// Runs after initView because the tasks' results go to mAdapter, lvListView and
		// footerView, which initView creates.
		executeTask();   // 开始加载数据
		//初始化主题背景
		new GetThemePicTask().execute();
	}

	/**
	 * 初始化界面
	 */
	private void initView(){
		llLlTitle = (LinearLayout)findViewById(R.id.llTitle);
		ivTvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTips = (TextView)findViewById(R.id.tvTips);
		lvListView = (PinnedHeaderListView)findViewById(R.id.listView);
		btnPlayOrPause = (ProgressAroundView)findViewById(R.id.btnPlayOrPause);
		llLlBottom = (LinearLayout)findViewById(R.id.llBottom);
		ivBtnBack = (ImageButton)findViewById(R.id.btnBack);
		rlThemePic = (RelativeLayout)findViewById(R.id.rlThemePic);
		ivThemePic = (ImageView)findViewById(R.id.ivThemePic);
		llSpaceCover = (LinearLayout)headerView.findViewById(R.id.llSpaceCover);
		ivIvAvatar = (ImageView)headerView.findViewById(R.id.ivAvatar);
		ivVip = (ImageView) headerView.findViewById(R.id.ivVip);
		ivTvUserName = (TextView)headerView.findViewById(R.id.tvUserName);
		tvNoteNum = (TextView)headerView.findViewById(R.id.tvNoteNum);
		
		commentBarView = (CommentBarView) findViewById(R.id.commentBarView);
		// Both send callbacks use the feed item map that onComment or onReplyComment stored as the
		// bar's tag; with no tagged item, nothing is sent.
		commentBarView.setOnOperateInterface(new CommentBarView.OnOperateInterface() {
			@Override
			public void onSendMsg(String message) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> map = (Map<String, Object>) commentBarView.getTag();
				if(mAdapter != null && map != null)
					mAdapter.sendComment(map, message, null);
			}
			@Override
			public void onSendAudio(String message, Audio audio) {
				@SuppressWarnings("unchecked")
				final Map<String, Object> map = (Map<String, Object>) commentBarView.getTag();
				if(mAdapter != null && map != null)
					mAdapter.sendComment(map, message, audio);
			}
		});
		
		rlTips = (RelativeLayout)findViewById(R.id.rlTips);
		
		// The default true makes this branch run on the first entry only, since the false value is
		// committed right away.
		if(share.getBoolean("is_first_in_feed", true)){
			// 第一次进入显示提示信息
			rlTips.setVisibility(View.INVISIBLE);
			share.edit().putBoolean("is_first_in_feed", false).commit();
		}else{
			rlTips.setVisibility(View.GONE);
		}
		
		if(lookMyCollect){
			ivTvTitle.setText(getResources().getString(R.string.my_collect));
			llLlBottom.setVisibility(View.VISIBLE);
		}else{
			ivThemePic.setVisibility(View.VISIBLE);
			rlThemePic.setVisibility(View.VISIBLE);
			llLlBottom.setVisibility(View.GONE);
		}
		
		footerView = new FooterView(this);
		footerView.hideAll();
		// Profile header first, then a blank placeholder row that GetFeedListTask removes once the
		// first non-empty page arrives.
		lvListView.addHeaderView(headerView);
		lvListView.addHeaderView(blankView);
		mAdapter = new FeedListAdapter(this, mListItems);
		
		// The three share callbacks build the same data: a page URL from the entry id, author uid
		// and idtype; a fixed title when the subject is empty; and the first photo URL, or an
		// empty string with no photos. Recommend and repost do nothing here.
		mAdapter.setOnRepostMenuClick(new FeedListAdapter.OnRepostMenuClick() {
			@Override
			public void onShareToWeibo(RepostFeed repostFeed) {
				String webpageUrl = Urls.getShareWXWB(repostFeed.getId(), repostFeed.getUser().getUid(), repostFeed.getIdtype());
				String title = repostFeed.getSubject();
				title = title.equals("") ? "无标题" : title;
				String imgUrl = repostFeed.getPhotoUrls().size() > 0 ? repostFeed.getPhotoUrls().get(0) : "";
				shareToWeibo(title, repostFeed.getMessage(), imgUrl, null, webpageUrl);
			}
			@Override
			public void onShareToWXFriend(RepostFeed repostFeed) {
				String webpageUrl = Urls.getShareWXWB(repostFeed.getId(), repostFeed.getUser().getUid(), repostFeed.getIdtype());
				String title = repostFeed.getSubject();
				title = title.equals("") ? "无标题" : title;
				String imgUrl = repostFeed.getPhotoUrls().size() > 0 ? repostFeed.getPhotoUrls().get(0) : "";
				shareToWx(WxShareType.FRIEND, title, repostFeed.getMessage(), imgUrl, null, webpageUrl);
			}
			@Override
			public void onShareToWXFriCircle(RepostFeed repostFeed) {
				String webpageUrl = Urls.getShareWXWB(repostFeed.getId(), repostFeed.getUser().getUid(), repostFeed.getIdtype());
				String title = repostFeed.getSubject();
				title = title.equals("") ? "无标题" : title;
				String imgUrl = repostFeed.getPhotoUrls().size() > 0 ? repostFeed.getPhotoUrls().get(0) : "";
				shareToWx(WxShareType.FRIENDCIRCLE, title, repostFeed.getMessage(), imgUrl, null, webpageUrl);
			}
			@Override
			public void onRecmdToFamily(RecomFeedMsg recomFeedMsg) {
			}
			@Override
			public void onRepostToFeed(RepostFeed repostFeed) {
			}
		});
		
		// Both callbacks tag the comment bar with the item map, restore its cached text and hint,
		// show it and broadcast that it is shown; TouchListener hides it on the next list touch.
		mAdapter.setOnCommentInterface(new FeedListAdapter.OnCommentInterface() {
			@Override
			public void onReplyComment(Map<String, Object> map, UserComment cmt, String hint, String cacheCmt) {
				commentBarView.setTag(map);
				commentBarView.setCommentAndHint(cacheCmt, hint);
				commentBarView.setVisibility(View.VISIBLE);
				
				Intent i = new Intent("comment_bar_show_broadcast_action");
				sendBroadcast(i);
			}
			
			@Override
			public void onComment(Map<String, Object> map, String hint, String cacheCmt) {
				commentBarView.setTag(map);
				commentBarView.setCommentAndHint(cacheCmt, hint);
				commentBarView.setVisibility(View.VISIBLE);
				
				Intent i = new Intent("comment_bar_show_broadcast_action");
				sendBroadcast(i);
			}
		});
		
		lvListView.setAdapter(mAdapter);
		lvListView.setPinnedHeaderView(getLayoutInflater().inflate(
				R.layout.listview_section_head2, lvListView, false));
		// Pull-to-refresh reloads the avatar in the "big" size, where "a_small.jpg" becomes
		// "a_big.jpg", resets paging to page 1 and marks isRefresh, then reruns the count and list
		// tasks.
		lvListView.setonRefreshListener(new PinnedHeaderListView.OnRefreshListener() {
			public void onRefresh() {
				String avatarUrl = userInfo.getAvatarPath().replace("small", "big");
				ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance()
						.loadBitmap(avatarUrl, ivIvAvatar, null));
				ivTvUserName.setText(userInfo.getName());
				page = 1;
				isOver = false;
				isLoading = false;
				isRefresh = true;
				executeTask();
			}
		});
		lvListView.setOnTouchListener(new TouchListener());
		// The initial avatar uses the "middle" size, so "a_small.jpg" becomes "a_middle.jpg".
		String avatarUrl = userInfo.getAvatarPath().replace("small", "middle");
		ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr
				.getInstance().loadBitmap(avatarUrl, ivIvAvatar, null));
		ivTvUserName.setText(userInfo.getName());
		
		// A non-empty VIP status shows the badge, selected only for "family"; an empty status
		// hides it.
		String vipst = userInfo.getVipstatus();
		if(!vipst.equals("")) {
			ivVip.setVisibility(View.VISIBLE);
			ivVip.setSelected(vipst.equals("family"));
		}
		else {
			ivVip.setVisibility(View.GONE);
		}
		//设置家族主题背景
		String themepicUrl = share.getString(userInfo.getUid() + THEMEPIC_URL, "");
		LoadBitmapMgr.getInstance().loadBitmap(themepicUrl, ivThemePic, null);
	}
	
	/**
	 * 初始化监听器
	 */
	private void initEvent(){
		llLlTitle.setOnClickListener(this);
		ivTvTitle.setOnClickListener(this);
		tvTips.setOnClickListener(this);
		btnPlayOrPause.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ivBtnBack.setOnClickListener(this);
		ivThemePic.setOnClickListener(this);
		llSpaceCover.setOnClickListener(this);
		tvNoteNum.setOnClickListener(this);
		ivIvAvatar.setOnClickListener(this);
		ivTvUserName.setOnClickListener(this);
		rlTips.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Picking a photo from the dialog passes the bitmap to setPicToView, which shows it and
		// uploads it.
		if(v == ivThemePic || v == llSpaceCover){
			showSelPhotoDialog(new BasePhotoActivity.OnPhotoListener() {
				@Override
				public void onDealPhoto(Bitmap bmp) {
					setPicToView(bmp);
				}
			});
		}else if(v == ivBtnBack && lookMyCollect){
			finish();
		}else if(v == tvNoteNum){
			// Opening the notices also hides the unread-count line until the next notice
			// broadcast.
			Intent intent = new Intent(this, MsgNoticeActivity.class);
			startActivity(intent);
			tvNoteNum.setVisibility(View.GONE);
		}else if(v == ivIvAvatar || v == ivTvUserName){
			Intent intent = new Intent(this, MoreFamilyCardActivity.class);
			intent.putExtra("uid", UserInfo.getInstance(this).getUid());
			startActivity(intent);
		}else if(v == rlTips){
			rlTips.setVisibility(View.GONE);
		}else if(v == btnPlayOrPause){
			if(audioPhoto != null) {
				audioPhoto.setPlaying(false);
				mAdapter.notifyDataSetChanged();
			}
			
			SoundPlayer.getInstance().stop();
			btnPlayOrPause.setVisibility(View.GONE);
			btnPlayOrPause.stopTiming();
			btnPlayOrPause.setProgress(0);
		}
	}

	/**
	 * Every action listed here is handled in mReciever; the receiver is unregistered in onDestroy.
	 */
	private void registerBroadcastReceiver(){
		IntentFilter f = new IntentFilter();
		f.addAction("greate_feed_broadcast_action");
		f.addAction("feed_datachange_broadcast_action");
		f.addAction("notice_show_broadcast_action");
		f.addAction("feed_press_again_broadcast_action");
		f.addAction("start_sound_broadcast_action");
		f.addAction("stop_sound_broadcast_action");
		//以下回收bitmap
		f.addAction("recycle_bitmap_of_feed");
		f.addAction("reload_bitmap_of_feed");
		registerReceiver(mReciever, f);
	}
	
	/**
	 * Each action is checked in its own if, so only the matching block runs; any exception is
	 * logged and ends handling of that intent.
	 */
	BroadcastReceiver mReciever = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// New entry: the map comes from the application's temp slot and is put at the top,
				// then the list scrolls to the first row and the tips line is hidden.
				if (action.equals("greate_feed_broadcast_action")) {
					if (mListItems != null) {
						Map<String, Object> map = ((FamilyApplication) getApplication())
								.getTempMap();
						// A null map or idtype throws here and is caught by the outer catch, so
						// nothing is inserted.
						String idtype = (String) map.get("idtype");
						//更新相关数据
						if(idtype.contains("calendar")) {
							// This reads calendarnum from the current first item as a decimal
							// string and stores it plus one on the new item, e.g. "3" becomes "4".
							// With an empty list or a non-numeric value, the new item keeps its own
							// calendarnum and is still inserted by add(0, map).
							try {
								String calNum = (String) mListItems.get(0).get("calendarnum");
								int num = Integer.parseInt(calNum);
								map.put("calendarnum", String.valueOf(num + 1));
							} catch (Exception e) {
								Log.d("Output:", e.toString());
							}
						}
						mListItems.add(0, map);
						
						// Items held during bitmap recycling are appended after the new entry when
						// a reload is pending.
						if(reloadFeed && tempListItems.size() > 0) {
							reloadFeed = false;
							mListItems.addAll(tempListItems);
							tempListItems.clear();
						}
						
						//虽然在这里是不用再notifyDataSetChanged，但在reloadFeed那里必须，所以这里也要需要下，不过可以让其直接滚到首
						mAdapter.notifyDataSetChanged();
						lvListView.setSelection(0);
						lvListView.smoothScrollToPosition(0);
					}
					tvTips.setVisibility(View.GONE);
				}
				if (action.equals("feed_datachange_broadcast_action")) {
					if (mListItems != null)
						mAdapter.notifyDataSetChanged();
				}
				// Pressing the feed tab again jumps the list to the first row.
				if (action.equals("feed_press_again_broadcast_action")) {
					if (mListItems != null)
						lvListView.setSelection(0);
				}
				if (action.equals("notice_show_broadcast_action")) {
					// A missing noteNum extra shows 0 unread messages.
					tvNoteNum.setVisibility(View.VISIBLE);
					tvNoteNum.setText("您有" + intent.getIntExtra("noteNum", 0)
							+ "条未读消息");
				}
				// Stop: hide and reset the floating button, forget the playing item and its row
				// (-1 means none) and redraw the rows.
				if (action.equals("stop_sound_broadcast_action")) {
					btnPlayOrPause.setVisibility(View.GONE);
					btnPlayOrPause.stopTiming();
					btnPlayOrPause.setProgress(0);
					audioPhoto = null;
					position = -1;
					mAdapter.notifyDataSetChanged();
				}
				if (action.equals("start_sound_broadcast_action")) {
					// Without an AudioPhoto extra the sound has no list row, so the floating
					// button shows at once with the player's duration and progress; with one, the
					// row index is kept and the button stays hidden until ScrollListener sees that
					// row scroll away.
					AudioPhoto extraPhoto = (AudioPhoto) intent.getSerializableExtra("AudioPhoto");
					if(extraPhoto == null) {
						btnPlayOrPause.setVisibility(View.VISIBLE);
						audioPhoto = null;
						position = -1;
						btnPlayOrPause.setTotalTime(SoundPlayer.getInstance().getDuration());
						btnPlayOrPause.setProgressAndStartTiming(SoundPlayer.getInstance().getProgress());
					}
					else {
						audioPhoto = (AudioPhoto) intent.getSerializableExtra("AudioPhoto");
						position = intent.getIntExtra("position", -1);
						btnPlayOrPause.setVisibility(View.GONE);
						btnPlayOrPause.stopTiming();
						btnPlayOrPause.setProgress(0);
					}
				}
				
				// Items move out to tempListItems and the list redraws empty before BitmapMgrImpl2
				// recycles; the items are then restored and the list redraws again.
				if(action.equals("recycle_bitmap_of_feed") && mListItems.size() > 0) {
					tempListItems.addAll(mListItems);
					mListItems.clear();
					
					mAdapter.notifyDataSetChanged();
					BitmapMgrImpl2.getInstance().recycle();
					
					mListItems.addAll(tempListItems);
					tempListItems.clear();
					mAdapter.notifyDataSetChanged();
				}
				
				// Restores the held items only if a reload is pending and there is something to
				// restore.
				if(action.equals("reload_bitmap_of_feed") && reloadFeed && tempListItems.size() > 0) {
					reloadFeed = false;
					
					mListItems.addAll(tempListItems);
					tempListItems.clear();
					
					mAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				Log.d("Output:", e.toString());
			}
		}

	};

	/**
	 * The list load waits for the new-count request, because GetFeedListTask is started from that
	 * task's onPostExecute.
	 */
	private void executeTask() {
		//获取是否有最新动态
		new GetFeedNewNumTask().execute();
	}

	/**
	 * 获取最新动态数，完成后加载Feed列表
	 */
	class GetFeedNewNumTask extends AsyncTask<Object, Object, String> {
		
		/**
		 * Filled in the background and read in onPostExecute on the UI thread.
		 */
		Map<String, Object> tempMap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			tempMap = getFeedNewNum();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// getFeedNewNum gives null on no response or a non-zero error, and an empty map on a
			// parse failure; both give 0 and no broadcast.
			if (tempMap != null && tempMap.size()>0) {
				newFeedNum = (Integer) tempMap.get("newfeednum");
				
				Intent intent = new Intent("newfeed_broadcast_action");
				intent.putExtra("newfeednum", newFeedNum);
				sendBroadcast(intent);
			}else{
				newFeedNum = 0;
			}
			
			//执行获取数据
			new GetFeedListTask().execute();
		}
	}
	
	/**
	 * Fetches the server's theme path and loads it into ivThemePic; on failure the cached image
	 * from initView stays.
	 */
	class GetThemePicTask extends AsyncTask<Object, Object, String> {
		
		Map<String, Object> tempMap;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			tempMap = getThemePic();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (tempMap != null && tempMap.size()>0) {
				String themePic = (String) tempMap.get("filepath");
				
				LoadBitmapMgr.getInstance().loadBitmap(themePic, ivThemePic,null);
			}
		}
	}

	/**
	 * 获取Feed列表数据
	 */
	class GetFeedListTask extends AsyncTask<Object, Object, String> {
		
		/**
		 * Set in doInBackground and read in onPostExecute; null means the request failed.
		 */
		List<Map<String, Object>> tempList;
		
		@Override
		protected void onPreExecute() {
			// Only loads before the first non-empty page show the dialog; later loads use the
			// footer's loading state.
			if(flag == 0)
				showLoadingDialog();
			isLoading = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			tempList = FeedDataUtil.getListData2(FeedDataUtil.DataType.ALL, "", page, "", "");
			// A null result leaves page unchanged so the same page is asked for again, while an
			// empty page still advances it.
			if(tempList != null) // page不断递增
				page += 1;
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isLoading = false;		
			if(flag == 0)
				hideLoadingDialog();
			// Ends the pull-to-refresh header whatever the outcome.
			lvListView.onRefreshComplete();
			if (tempList != null && tempList.size()>0) {
				// With PERPAGE 10, a full page of 10 leaves more to load; 7 marks the end.
				if(tempList.size() != PERPAGE){
					// 没有更多动态了
					isOver = true;
				}
				// First load: drop the placeholder row, replace the list, add the footer once,
				// pass the new count and install the scroll listener, then set flag so these steps
				// are not repeated.
				if(flag == 0){
					// 首次加载数据
					lvListView.removeHeaderView(blankView);
					mListItems.clear();
					mListItems.addAll(tempList);
					mAdapter.notifyDataSetChanged();
					lvListView.addFooterView(footerView.getFooter());
					mAdapter.setNewFeedNum(newFeedNum);
					lvListView.setOnScrollListener(new ScrollListener());
					flag = 1;
				}else{
					// A refresh replaces the list and installs a fresh ScrollListener, whose own
					// isOver and last-item index start over; plain paging appends.
					if(isRefresh){
						// 主动刷新加载数据
						isRefresh = false;
						mListItems.clear();
						mListItems.addAll(tempList);
						mAdapter.notifyDataSetChanged();
						mAdapter.setNewFeedNum(newFeedNum);
						lvListView.setOnScrollListener(new ScrollListener());
					}else{
						mListItems.addAll(tempList);
						mAdapter.notifyDataSetChanged();
					}
				}
			}else if(tempList != null){
				footerView.showNoData();
			}else{
				footerView.hideAll();
				TipsUtil.showNetToast(FeedActivity.this);
			}
		}

	}

	/**
	 * Watches raw touches on the list; onTouch returns false so the list still scrolls and handles
	 * clicks.
	 */
	class TouchListener implements View.OnTouchListener {
		ScreenUtil.Screen screen = ScreenUtil.getScreenPix(getApplicationContext());
		
		private int mMotionX;
		private int mMotionY;
		private int moveY;
		private boolean hasUp = true;

		public TouchListener() {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch on the list hides an open comment bar and broadcasts that it was
			// dismissed.
			if(commentBarView.isShown()) {
				commentBarView.setVisibility(View.GONE);
				
				Intent i = new Intent("comment_bar_dismiss_broadcast_action");
				sendBroadcast(i);
			}
			
			int x = (int) event.getX();
			int y = (int) event.getY();
			Log.i("List onTouch", "Action" + event.getAction() + "x:"+x+"y:"+y);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mMotionX = x;
				mMotionY = y;
				moveY = mMotionY;
				hasUp = false;
				
				break;
			// Each move event is compared with the previous one: y growing broadcasts showing the
			// menu, otherwise hiding it, so one broadcast goes out per move.
			case MotionEvent.ACTION_MOVE:
				// 向下滑动显示菜单，向上滑动隐藏菜单
				if (y-moveY>0) {
					Intent menuIntent = new Intent("menu_show_broadcast_action");
					sendBroadcast(menuIntent);
				}
				else {
					Intent menuIntent = new Intent("menu_dismiss_broadcast_action");
					sendBroadcast(menuIntent);
				}
				moveY = y;
				// hasUp still true means no ACTION_DOWN came since the last ACTION_UP, so the
				// first move becomes the gesture start.
				if (hasUp) {
					mMotionX = x;
					mMotionY = y;
					hasUp = false;
				}
				
				break;
			case MotionEvent.ACTION_UP:
				float xMovement = x - mMotionX;
				float yMovement = y - mMotionY;
				if (Math.abs(xMovement) > Math.abs(yMovement)) {
					int xDistLimit = screen.widthPixels/ 5;
				}
				// Marks the gesture finished so the next move without a down records a new start.
				hasUp = true;
				
				break;
			default:
				break;
			}
			return false;
		}
	}

	/**
	 * Installed on first load and on each refresh; it shows the load-more footer, starts the next
	 * page and drives the floating play button.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {

		private int listViewLastItem = 0; // 最后一条显示的索引
		/**
		 * Separate from the activity's isOver; once set, this listener starts no more page loads.
		 */
		private boolean isOver = false;	// 数据都加载完成了
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
			}

			// Copies the activity's end state into this listener's flag, and also stops paging
			// when the adapter is empty.
			if(FeedActivity.this.isOver || mAdapter.getCount() == 0){
				footerView.hideAll();
				isOver = true;
			}
			
			// Last visible position, for example first 20 and 6 visible give 25.
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
			
			// 正在播放的条目滚出可见范围时显示悬浮播放按钮
			if(audioPhoto != null) {
				// With first 20 and last 25, a playing row at 17 or 24 counts as off screen and
				// shows the floating button once; rows 18 to 23 hide and reset it.
				if(position >= 0 && (position < firstVisibleItem - 2 || position > listViewLastItem - 2)) {
					if(!btnPlayOrPause.isShown()) {
						btnPlayOrPause.setVisibility(View.VISIBLE);
						btnPlayOrPause.setTotalTime(SoundPlayer.getInstance().getDuration());
						btnPlayOrPause.setProgressAndStartTiming(SoundPlayer.getInstance().getProgress());
					}
				}
				else {
					btnPlayOrPause.setVisibility(View.GONE);
					btnPlayOrPause.stopTiming();
					btnPlayOrPause.setProgress(0);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page when the list stops with the last visible position within 5 of
			// the adapter count; with 30 items that is 25 or more.
			if (!isOver && !isLoading && listViewLastItem >= mAdapter.getCount() - 5 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				footerView.showLoading();
				new GetFeedListTask().execute();
			}
			
			// Image loading is marked off while the list is dragged or flung and back on when it
			// is idle.
			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
				loadImgFlag = false;
			}
			else {
				loadImgFlag = true;
			}
		}
	}

	/**
	 * Static, so one value is shared by every FeedActivity instance.
	 */
	private static boolean loadImgFlag = true;
	
	/**
	 * Returns null for an empty response or a non-zero error, a map holding newfeednum on success,
	 * and an empty map if parsing throws.
	 */
	private Map<String, Object> getFeedNewNum() {
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getFeedNewNum());
		Map<String, Object> dataMap = new HashMap<String, Object>();
		if (jsonStr == null || jsonStr.equals("")){
			return null;
		}else{
			try {
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if(error == 0){
					JSONObject dataObj = resultData.getJSONObject("data");
					dataMap.put("newfeednum", dataObj.getInt("newfeednum"));
				}else{
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataMap;
	}
	
	/**
	 * 获取家族主题背景图
	 */
	private Map<String, Object> getThemePic(){
		// Same result rules as getFeedNewNum, with the theme path under "filepath".
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getThemePic("", "", ""));
		Map<String, Object> dataMap = new HashMap<String, Object>();
		if (jsonStr == null || jsonStr.equals("")){
			return null;
		}else{
			try {
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if(error == 0){
					JSONObject dataObj = resultData.getJSONObject("data");
					dataMap.put("filepath", JsonParse.getString("filepath", dataObj));
				}else{
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataMap;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for request code 654321 carries an index into mListItems; that row is removed,
		// and an index out of range is ignored.
		if(requestCode == 654321 && resultCode == RESULT_OK){
			final int position = data.getIntExtra("position", -1);
			if(mListItems != null && position >= 0 && position < mListItems.size()){
				mListItems.remove(position);
				mAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 保存图片
	 * @param bmp
	 */
	private void setPicToView(Bitmap bmp) {
		if (bmp != null) {
			//上传图片
			new UploadThemePicTask(bmp).execute();
			ivThemePic.setImageBitmap(bmp);
		}
	}
	
	/**
	 * Uploads the chosen theme in the background; on success the returned URL is cached and saved
	 * for this uid so later starts show it from initView.
	 */
	class UploadThemePicTask extends AsyncTask<Integer, Integer, String> {
		Bitmap themepic;
		String jsonStr;
		
		public UploadThemePicTask(Bitmap themepic){
			this.themepic = themepic;
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			if (themepic != null) {
				jsonStr = uploadThemePic(themepic);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A null or blank response shows the upload-failure toast.
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(context);
			}else{
				try {
					JSONObject resultJson = new JSONObject(jsonStr);
					int error = resultJson.getInt("error");
					// The bitmap is cached under the returned picurl, and the same URL is saved
					// under the uid key.
					if (error == 0) { // 成功
						JSONObject data = resultJson.getJSONObject("data");
						//加入缓存
						LoadBitmapMgr.getInstance()
								.addImageCache(themepic, data.getString("picurl"));
						//保存到本地
						share.edit().putString(userInfo.getUid() + THEMEPIC_URL, data.getString("picurl")).commit();
					} else {
						// A non-zero error shows the server's msg text.
						ToastUtil.show(FeedActivity.this.context, resultJson.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 上传用户背景图
	 * @param themePic
	 */
	private String uploadThemePic(Bitmap themePic){
		// Multipart post with op=savepic, the auth value from Urls and the bitmap in the
		// "Filedata" field; the raw response is returned for UploadThemePicTask to parse.
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		requestList.add(new BasicNameValuePair("op", "savepic"));
		requestList.add(new BasicNameValuePair("m_auth", Urls.M_AUTH));
		return NetHelper.postWithBitmap(Urls.getUploadThemePic(), requestList, "Filedata", themePic);
	}
	
	/**
	 * 回收位图空间
	 * @param listItems
	 */
	public void destroyBitmaps(List<Map<String, Object>> listItems) {
		Log.i("WuActivity", "destroyBitmaps!");
		List<Map<String, Object>> datas = listItems;
		if (datas != null) {
			for (Map<String, Object> data : datas) {
				//将图片回收
				PublishModel publishModel = (PublishModel) data.get("publishModel");
				// An item's avatar is recycled only when the item has no publishModel.
				if (publishModel == null && (Bitmap)data.get("avatar") != null){
					((Bitmap)data.get("avatar")).recycle();
				}
				if ((Bitmap)data.get("image1") != null){
					((Bitmap)data.get("image1")).recycle();
				}
				if ((Bitmap)data.get("image2") != null){
					((Bitmap)data.get("image2")).recycle();
				}
				if ((Bitmap)data.get("image3") != null){
					((Bitmap)data.get("image3")).recycle();
				}
			}
			// Empties the caller's list; from onDestroy that is mListItems itself.
			datas.clear();
		}
		System.gc();
	}
	
	/**
	 * Set from the start-sound broadcast and cleared by stop; position -1 means no list row is
	 * playing.
	 */
	AudioPhoto audioPhoto;
	int position = -1;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Outside collection mode the back key is reported as unhandled and never reaches the base
	    // class.
	    if (keyCode == KeyEvent.KEYCODE_BACK && !lookMyCollect) {
	        return false;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Bitmaps are released and the list is cleared before the receiver is unregistered.
		destroyBitmaps(mListItems);
		if(mReciever != null)
			unregisterReceiver(mReciever);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking is paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
