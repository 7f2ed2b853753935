/*
 * Shows a space as a swipeable pager of feed items, optionally filtered by tagid. The user can
 * like, comment on by text or voice, join, repost, share or delete the item in view. Items come
 * from a list handed over through the application object and from paged server requests run by
 * GetSpaceDetailListTask, which appends to spaceDetailList. A page-change listener prefetches the
 * next batch near the end. The fields id, idtype and currentPage describe the selected item and
 * are read by the post helpers, so they must be current before a task runs. A broadcast receiver
 * switches the bottom input bar into reply mode when a comment is clicked.
 */
package com.wu.family.space;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.media.voice_rcd.AudioRecordView;
import com.media.voice_rcd.AudioRecordView.AudioRecordInterface;
import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseShareActivity;
import com.wu.family.FamilyApplication;
import com.wu.family.R;
import com.wu.family.config.HttpService;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.model.AudioPhoto;
import com.wu.family.model.RecomFeedMsg;
import com.wu.family.model.RepostFeed;
import com.wu.family.model.User;
import com.wu.family.model.UserComment;
import com.wu.family.more.MoreFamilyListSelectActivity;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.audio.SoundRecorder;
import com.wu.family.utils.json.MapBean;
import com.wu.family.views.CustomDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpaceDetailActivity extends BaseShareActivity implements
		OnClickListener {

	/**
	 * Values an item's idtype can hold. The re-prefixed ones below mark reposted items; the code
	 * strips "re" from idtype before use, so those are handled like the plain type (rephotoid
	 * becomes photoid).
	 */
	public static final String DETAIL_PIC = "photoid";

	public static final String DETAIL_BLOG = "blogid";

	public static final String DETAIL_EVNET = "eventid";

	public static final String DETAIL_REPIC = "rephotoid";

	public static final String DETAIL_REBLOG = "reblogid";

	public static final String DETAIL_REEVNET = "reeventid";

	private static final int THUMB_SIZE = 150;

	private Context context;

	private RelativeLayout rlTips;

	private ImageButton ibBtnBack;

	private ImageButton ibBtnRepost;

	private ImageButton ibBtnStar;

	private ImageButton ibBtnComment;

	private ImageButton ibBtnFace;

	private Animation upAnimation;

	private Animation dowmAnimation;

	private LinearLayout llMiddle;

	private LinearLayout llLlBottom;

	private ViewPager mViewPager;

	/**
	 * Holds the items in pager order, shared with the adapter and mutated in place by loads and
	 * deletes. Each entry is a map with keys such as id, idtype and uid. The feedContentMap entry
	 * read by the buttons may be absent, so every read checks it for null.
	 */
	private List<Map<String, Object>> spaceDetailList = new ArrayList<Map<String, Object>>();

	private SpaceViewPagerAdapter mviewAdapter;

	private String uid;

	private String tagid;

	/**
	 * Next server page to request. It starts from the intent's page extra and is advanced only
	 * after a response parses completely.
	 */
	private int page = 1;

	/**
	 * Stays 0 until some list data is present. While it is 0, a load shows a blocking loading
	 * dialog, and an empty result shows the empty-space toast. A handed-over list sets it to 1 up
	 * front.
	 */
	private int flag = 0;

	/**
	 * Set for the life of a GetSpaceDetailListTask so the page listener does not start a second
	 * fetch on top of a running one.
	 */
	private boolean isLoading = false;

	/**
	 * Counts items deleted here. The prefetch test adds it back, so the loaded count still lines
	 * up with the server's 10-item batches after a delete.
	 */
	private int deletedCount = 0;

	/**
	 * The id and the re-stripped idtype of the selected item. They are set on page change, in
	 * onClick and after the first load, and postCollectFeed, postComment, postAttendAct and
	 * postDeleteDetail send them.
	 */
	private String id = "";

	private String idtype = "";

	private Map<String, Map<String, String>> attitudeMap;

	private PopupWindow mPopupWindow;

	/**
	 * Index of the selected pager item. It starts from the intent's index extra and also picks
	 * which item the buttons act on.
	 */
	private int currentPage = 0;

	private LinearLayout llRecord;

	private AudioRecordView recordView;

	private EditText etComment;

	private Button btnSend;

	private ImageButton btnInputSwitch;

	/**
	 * Listens for comment clicks so the bottom input becomes a reply to that comment's author. The
	 * drawer show and hide actions are registered but do nothing here.
	 */
	BroadcastReceiver mReciever = new BroadcastReceiver() {
		// The comment clicked last, kept between broadcasts so a second click on the same author
		// can be told apart.
		UserComment userComment;

		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equals("show_drawer_broadcast_action")
						|| action.equals("hide_drawer_broadcast_action")) {

				} else if (action
						.equals("space_comment_click_broadcast_action")) {
					UserComment userCmt = (UserComment) intent
							.getSerializableExtra("UserComment");
					Log.i("SPACE_COMMENT_CLICK", "" + userCmt);
					if (userCmt != null) {
						String hint = "评论";
						// Case where the bar is already replying to this same author. With an
						// empty input the hint stays plain "comment", so the repeat click leaves
						// reply mode. With text typed, the reply hint and the text are kept. Any
						// other click sets a new reply hint, focuses the input and clears it.
						if (userComment != null
								&& etComment.getHint() != null
								&& etComment.getHint().toString()
										.matches("回复.*: .*")
								&& userComment.getUser().getUid()
										.equals(userCmt.getUser().getUid())) {
							if (userComment.getUser().getUid()
									.equals(userCmt.getUser().getUid())
									&& !etComment.getText().toString()
											.equals("")) {
								hint = "回复" + userCmt.getUser().getName() + ": ";
							}
						} else {
							hint = "回复" + userCmt.getUser().getName() + ": ";
							etComment.requestFocus();
							etComment.setText("");
						}
						// Puts the cursor after any kept text so typing continues at the end.
						etComment.setSelection(etComment.getText().toString()
								.length());
						etComment.setHint(hint);
						userComment = userCmt;
					}
				}
			} catch (Exception e) {
				Log.d("Output:", e.toString());
			}
		}
	};

	private SharedPreferences share;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化友盟更新
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false); // 非Wi-Fi网络下也提醒更新
		setContentView(R.layout.space_detail);
		context = this;
		uid = getIntent().getStringExtra("uid");
		tagid = getIntent().getStringExtra("tagid");
		// Without a uid extra, the space shown is the logged-in user's own.
		uid = uid != null ? uid : UserInfo.getInstance(this).getUid();
		page = getIntent().getIntExtra("page", 1);
		// Index of the item to open first, within the handed-over list.
		currentPage = getIntent().getIntExtra("index", 0);
		FamilyApplication application = (FamilyApplication) this
				.getApplication();
		// The list handed over by the caller is copied into spaceDetailList. Setting flag to 1
		// suppresses the loading dialog and the empty-space toast for the first fetch.
		List<Map<String, Object>> tempList = application.getSpaceDetailList();
		if (tempList != null) {
			flag = 1;
			spaceDetailList.addAll(tempList);
			// The waterfall hands its list over for this opening only; a later opening with just
			// uid and tagid (FeedDetailActivity) must not show it again.
			application.setSpaceDetailList(null);
		}
		share = getSharedPreferences("user.config", Context.MODE_PRIVATE);
		initView();
		initEvent();
		registerBroadcastReceiver();
		// Fetches starting at the page extra even when a list was handed over. The result is
		// appended after the existing items.
		executeTask();
	}

	/**
	 * Registered here and unregistered in onDestroy, so the receiver lives as long as the
	 * activity.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("show_drawer_broadcast_action");
		f.addAction("hide_drawer_broadcast_action");
		f.addAction("space_comment_click_broadcast_action");
		registerReceiver(mReciever, f);
	}

	private void initView() {
		llMiddle = (LinearLayout) findViewById(R.id.llMiddle);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnRepost = (ImageButton) findViewById(R.id.btnRepost);
		ibBtnStar = (ImageButton) findViewById(R.id.btnStar);
		ibBtnComment = (ImageButton) findViewById(R.id.btnComment);
		ibBtnFace = (ImageButton) findViewById(R.id.btnFace);
		mViewPager = (ViewPager) findViewById(R.id.picViewPager);
		rlTips = (RelativeLayout) findViewById(R.id.rlTips);
		llRecord = (LinearLayout) findViewById(R.id.llRecord);
		etComment = (EditText) findViewById(R.id.etComment);
		btnInputSwitch = (ImageButton) findViewById(R.id.btnInputSwitch);
		btnSend = (Button) findViewById(R.id.btnSend);
		recordView = (AudioRecordView) findViewById(R.id.rcView);
		// Gives the record view the strip it treats as its record button.
		recordView.setRcdBtn(llRecord);
		// The flag is written on the first showing, so the tips overlay appears only once per
		// install data.
		if (share.getBoolean("is_first_in_space", true)) {
			rlTips.setVisibility(View.VISIBLE);
			share.edit().putBoolean("is_first_in_space", false).commit();
		} else {
			rlTips.setVisibility(View.GONE);
		}

		ibBtnStar.setTag("0");
		mviewAdapter = new SpaceViewPagerAdapter(this, spaceDetailList);
		mViewPager.setAdapter(mviewAdapter);
		// On each swipe the input is reset to a plain comment, so a reply hint or draft does not
		// carry over to another item.
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			public void onPageSelected(int position) {
				etComment.setHint("评论");
				etComment.setText("");
				// Prefetch rule: fire when the selected item is within the last 4 and the item
				// count plus deleted items is a whole number of 10-item batches. With 20 items, selecting position 16
				// loads more. With 23 items it never fires, because a short batch ends the list.
				// isLoading prevents a second request while one is running.
				if (position >= mviewAdapter.getCount() - 4 && !isLoading
						&& (mviewAdapter.getCount() + deletedCount) % 10 <= 0) {
					new GetSpaceDetailListTask().execute();
					Log.v("test", "Task:" + position);
				}
				currentPage = position;
				if (spaceDetailList != null) {
					// Refreshes id and idtype for the newly selected item, as the post helpers
					// expect.
					id = (String) spaceDetailList.get(currentPage).get("id");
					idtype = (String) spaceDetailList.get(currentPage).get(
							"idtype");
					idtype = idtype.replace("re", "");
					if (spaceDetailList.get(currentPage).get("feedContentMap") != null) {
						String mylove = (String) ((Map<String, Object>) spaceDetailList
								.get(currentPage).get("feedContentMap"))
								.get("mylove");
						// The star is selected when the item's mylove value is "1".
						ibBtnStar.setSelected(mylove.equals("1"));
					}
				}
				// Event items get a join icon in the comment slot. onClick opens the join dialog
				// for them instead of a comment box.
				if (idtype.contains(DETAIL_EVNET)) {
					ibBtnComment.setImageResource(R.drawable.menu2_btn_join);
				} else {
					ibBtnComment.setImageResource(R.drawable.menu2_btn_comment);
				}
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
		// Opens at the index from the intent. This matters only when a list was handed over, since
		// otherwise the pager is still empty here.
		mViewPager.setCurrentItem(currentPage, true);
		// Maps each emotion name to a code, keyed by the item type (photo, blog, video, event).
		// The same emotion has a different code for each type.
		attitudeMap = new HashMap<String, Map<String, String>>();
		Map<String, String> photoMap = new HashMap<String, String>();
		photoMap.put("smile", "9");
		photoMap.put("blink", "6");
		photoMap.put("surprise", "10");
		photoMap.put("sad", "32");
		photoMap.put("good", "7");
		attitudeMap.put(DETAIL_PIC, photoMap);

		Map<String, String> blogMap = new HashMap<String, String>();
		blogMap.put("smile", "4");
		blogMap.put("blink", "1");
		blogMap.put("surprise", "5");
		blogMap.put("sad", "29");
		blogMap.put("good", "2");
		attitudeMap.put(DETAIL_BLOG, blogMap);

		Map<String, String> videoMap = new HashMap<String, String>();
		videoMap.put("smile", "19");
		videoMap.put("blink", "16");
		videoMap.put("surprise", "20");
		videoMap.put("sad", "33");
		videoMap.put("good", "17");
		attitudeMap.put("videoid", videoMap);

		Map<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("smile", "14");
		eventMap.put("blink", "11");
		eventMap.put("surprise", "15");
		eventMap.put("sad", "13");
		eventMap.put("good", "12");
		attitudeMap.put(DETAIL_EVNET, eventMap);

		upAnimation = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_in300);
		dowmAnimation = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_out300);
		// Hides the bottom bar once the slide-out animation ends, so it stays hidden after the
		// animation finishes.
		AnimationListener animationListener = new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				llLlBottom.setVisibility(View.GONE);
			}
		};
		dowmAnimation.setAnimationListener(animationListener);
	}

	private void initEvent() {
		ibBtnBack.setOnClickListener(this);
		ibBtnStar.setOnClickListener(this);
		ibBtnRepost.setOnClickListener(this);
		ibBtnComment.setOnClickListener(this);
		ibBtnFace.setOnClickListener(this);
		rlTips.setOnClickListener(this);
		btnInputSwitch.setOnClickListener(this);
		btnSend.setOnClickListener(this);

		// The anonymous recorder interface keeps fileName, the start time and the AudioPhoto
		// across calls. That only works if onStart runs before onStop, onCancel or onTimeShort for
		// the same take.
		recordView.setAudioRecordInterface(new AudioRecordInterface() {
			long startVoiceT;
			SoundRecorder mRecorder = new SoundRecorder();

			private String fileName = "";
			AudioPhoto audioPhoto = new AudioPhoto();
			@Override
			public void onStop() {
				mRecorder.stop();
				audioPhoto.setAudioPath(mRecorder.getCachePath() + fileName);
				audioPhoto.setAudioTime((System.currentTimeMillis() - startVoiceT) / 1000f);
				System.out.println("sound"+(System.currentTimeMillis() - startVoiceT) / 1000f);
				String message = "";
				// A voice comment has no typed text. If the bar is in reply mode, the reply hint
				// alone becomes the message; otherwise it stays empty.
				if (etComment.getHint() != null
						&& etComment.getHint().toString()
								.matches("回复.*: .*")) {
					message = etComment.getHint() + message;
			}
			new postCommentTask(message, currentPage,audioPhoto.getAudioTime(),audioPhoto.getAudioPath()).execute();
			}

			@Override
			public void onStart() {
				// Names the take after the current time with an .amr suffix. onStop, onCancel and
				// onTimeShort all address the file by this name.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				fileName = format.format(new Date(System.currentTimeMillis())) + ".amr";
				mRecorder.start(fileName);
				startVoiceT = System.currentTimeMillis();
				
			}

			@Override
			public void onPause() {

			}

			@Override
			public double getAmplitude() {
				return mRecorder.getAmplitude();
			}

			@Override
			public void onCancel() {
				
				mRecorder.stop();
				mRecorder.delete(fileName);
			}

			@Override
			public void onTimeShort() {
				
				mRecorder.stop();
				mRecorder.delete(fileName);
			}
		});
		OnTouchListener touchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("onTouch", "llRecord onTouch" + event);
				// Shifts the touch by half the width left over beside the record strip and by
				// screenHeight minus the bottom bar's height. The result is passed on to the
				// record view, which expects these shifted coordinates.
				event.offsetLocation((screenWidth - llRecord.getWidth()) / 2.0f,screenHeight-llLlBottom.getHeight());
				recordView.onTouchEvent(event);
				return true;
			}
		};
		
		llRecord.setOnTouchListener(touchListener);
		// An empty input shows the voice/keyboard switch; any text swaps it for the send button.
		etComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.toString().equals("")) {
					btnInputSwitch.setVisibility(View.VISIBLE);
					btnSend.setVisibility(View.GONE);
				} else {
					btnInputSwitch.setVisibility(View.GONE);
					btnSend.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Starts the first list fetch; later fetches come from the page listener.
	 */
	private void executeTask() {
		new GetSpaceDetailListTask().execute();
	}

	/**
	 * Handles every button of the screen. Back returns before any list check. A tap on the tips
	 * overlay hides it and then falls through to the empty-list checks like the other buttons.
	 */
	public void onClick(View v) {
		if (v == ibBtnBack) {
			finish();
			return;
		} else if (v == rlTips) {
			rlTips.setVisibility(View.GONE);
		}
		// With no items there is nothing to act on, so a toast is shown. It suggests posting when
		// the space is the viewer's own and reminding the owner otherwise.
		if (spaceDetailList != null && spaceDetailList.size() == 0) {
			String tips = "此空间还没有发表任何照片哦！";
			if (uid.equals(UserInfo.getInstance(SpaceDetailActivity.this)
					.getUid())) {
				tips += "赶紧去发表几张照片分享给家人朋友吧！";
			} else {
				tips += "赶紧提醒本空间主人去发表几张照片分享给家人朋友吧！";
			}
			ToastUtil.show(this, tips);
			return;
		} else if (spaceDetailList == null) {
			ToastUtil.show(this, "亲，还未加载到此空间详情数据呢！等会吧");
			return;
		}

		// Reads the selected item again so the actions below always use currentPage, even if no
		// page change has fired yet.
		id = (String) spaceDetailList.get(currentPage).get("id");
		idtype = (String) spaceDetailList.get(currentPage).get("idtype");
		idtype = idtype.replace("re", "");
		final Map<String, Object> feedContentMap = (Map<String, Object>) spaceDetailList
				.get(currentPage).get("feedContentMap");
		// The star flips at once from the current mylove value. postCollectFeedTask then updates
		// the data and the server, and undoes the change on failure.
		if (v == ibBtnStar) {
			if (feedContentMap != null) {
				String mylove = (String) feedContentMap.get("mylove");
				ibBtnStar.setSelected(!mylove.equals("1"));
				v2_3makeLove(feedContentMap);
			}

		} else if (v == ibBtnComment) {
			// For events, confirming the dialog sends a join request instead of a comment.
			if (idtype.contains(DETAIL_EVNET)) {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(
								getResources().getString(
										R.string.dialog_title_jionevent))
						.setNegativeButton(getString(R.string.dialog_button_cancel),
								null)
						.setPositiveButton(
								getResources().getString(
										R.string.dialog_button_send),
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog, int which) {
										new postAttendActTask("").execute();
									}
								}).create();
				dialog.show();
			} else if (feedContentMap != null) {
				// The comment box starts with the draft saved in lastcmsg, or empty if there is
				// none.
				String lastcmsg = (String) feedContentMap.get("lastcmsg");
				final EditText editText = new EditText(this);
				editText.setHint(getResources().getString(
						R.string.dialog_hint_comment));
				editText.setGravity(Gravity.TOP);
				editText.setHeight(DisplayUtil.dip2px(SpaceDetailActivity.this,
						188));
				editText.setBackgroundColor(Color.parseColor("#00000000"));
				editText.setLayoutParams(new RelativeLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT));
				editText.setTextSize(16);
				if (lastcmsg == null) {
					lastcmsg = "";
				}
				editText.setText(lastcmsg);
				CustomDialog dialog = new CustomDialog.Builder(this)
						.setView(editText)
						.setNegativeButton("",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										String lastcmsg = editText.getText()
												.toString().trim();
										// Closing with the negative button or cancelling keeps the
										// trimmed text as a draft for the next opening.
										feedContentMap.put("lastcmsg", lastcmsg);
									}
								})
						.setPositiveButton("",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										String message = editText.getText()
												.toString().trim();
										// A non-empty message clears the draft and posts. An empty
										// one only shows the hint toast, leaving the draft as it
										// was.
										if (!message.equals("")) {
											feedContentMap.put("lastcmsg", "");
											new postCommentTask(message,
													currentPage).execute();
										} else {
											ToastUtil.show(
													SpaceDetailActivity.this,
													R.string.dialog_hint_comment);
										}
									}
								}).create();
				// Asks for the soft keyboard once the dialog is on screen, since the EditText can
				// only take input focus after the dialog is shown.
				dialog.setOnShowListener(new OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						InputMethodManager imm = (InputMethodManager) SpaceDetailActivity.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.showSoftInput(editText,
									InputMethodManager.SHOW_IMPLICIT);
						}
					}
				});
				dialog.setOnCancelListener(new OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						String lastcmsg = editText.getText().toString().trim();
						feedContentMap.put("lastcmsg", lastcmsg);
					}
				});
				dialog.show();
			}
		} else if (v == ibBtnFace) {
			showSharePopupWindow();
		} else if (v == ibBtnRepost) {
			v2_3repost(feedContentMap);
		} else if (v == btnInputSwitch) {
			if (llRecord.isShown()) {
				llRecord.setVisibility(View.GONE);// 切换到写评论
				etComment.setVisibility(View.VISIBLE);
				btnInputSwitch
						.setImageResource(R.drawable.editor_btn_microphone_detail);// 切换到录音按钮
			} else {
				llRecord.setVisibility(View.VISIBLE);// 切换到录音
				etComment.setVisibility(View.GONE);
				btnInputSwitch
						.setImageResource(R.drawable.editor_btn_keyboard_detail);// 切换到键盘按钮
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			// llRecord.isShown() is read after the swap. In voice mode the keyboard is hidden; in
			// text mode the input is focused with the cursor at the end and the keyboard is shown.
			if (imm != null) {
				if (llRecord.isShown()) {
					// 隐藏键盘
					imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
				} else {
					etComment.requestFocus();
					etComment.setSelection(etComment.getText().toString()
							.length());
					imm.showSoftInput(etComment, 1);
				}
			}
		} else if (v == btnSend) {
			String message = etComment.getText().toString().trim();
			if (!message.equals("")) {
				if (etComment.getHint() != null
						&& etComment.getHint().toString()
								.matches("回复.*: .*")) {
					message = etComment.getHint() + message;
				}
				new postCommentTask(message, this.currentPage).execute();
			} else {
				ToastUtil.show(context, R.string.dialog_hint_comment);
			}
		}
	}

	/**
	 * Delegates to postCollectFeedTask, which toggles the like on the given item.
	 */
	public void v2_3makeLove(final Map<String, Object> feedContentMap) {
		new postCollectFeedTask(feedContentMap).execute();
	}

	/**
	 * Offers two repost targets: family members, or the user's own feed. The own posts and events
	 * of the viewer offer only the first, so "which" 1 can come only from another person's
	 * non-event item.
	 */
	public void v2_3repost(final Map<String, Object> tmpMap) {
		String[] items = new String[] { "转载给家人", "转载到动态" };
		if (spaceDetailList != null
				&& UserInfo.getInstance(SpaceDetailActivity.this)
						.getUid()
						.equals(spaceDetailList.get(currentPage).get("uid"))) {
			items = new String[] { "转载给家人" };
		} else if (idtype.contains(DETAIL_EVNET)) {
			items = new String[] { "转载给家人" };
		}
		new AlertDialog.Builder(this).setItems(items,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Builds a recommendation model from the current item and opens the family
						// picker with it.
						if (which == 0) {
							RecomFeedMsg model = new RecomFeedMsg();
							model.setId(id);
							model.setIdtype(idtype);
							model.setFid((String) tmpMap.get("fid"));
							model.setUid((String) tmpMap.get("uid"));
							model.setImgurl((String) tmpMap.get("pic"));
							model.setSubject((String) tmpMap.get("subject"));
							model.setAvatar((String) tmpMap.get("avatar"));
							model.setVipstatus((String) tmpMap.get("vipstatus"));
							
							final Intent intent = new Intent(SpaceDetailActivity.this.context, MoreFamilyListSelectActivity.class);
							intent.putExtra("RecomFeedModel", model);
							startActivity(intent);
						} else if (which == 1) {
							if (spaceDetailList == null || tmpMap == null) {
								ToastUtil.show(context,"未加载到数据，无法转发！");
								return;
							}
							RepostFeed repostFeed = new RepostFeed();
							repostFeed.setIdtype(idtype);
							repostFeed.setId((String) tmpMap.get("id"));
							User user = new User();
							user.setUid((String) tmpMap.get("uid"));
							user.setName((String) tmpMap.get("name"));
							repostFeed.setUser(user);
							repostFeed.setSubject((String) tmpMap.get("subject"));
							repostFeed.setMessage((String) tmpMap.get("message"));
							repostFeed.setTitle((String) tmpMap.get("title"));
							repostFeed.setLocation((String) tmpMap.get("location"));
							repostFeed.setClassid((String) tmpMap.get("classid"));
							repostFeed.setDetail((String) tmpMap.get("detail"));
							repostFeed.setVideourl((String) tmpMap.get("videourl"));
							repostFeed.setStarttime((String) tmpMap.get("starttime"));
							
							// Photo URLs default to an empty list so the publisher never gets
							// null.
							repostFeed.setPhotoUrls(tmpMap.get("photoUrls")!=null?(ArrayList<String>)tmpMap.get("photoUrls"):new ArrayList<String>());
							// Photo items carry their voice clip along. Blog items use the subject
							// as the message and the single pic as the only photo.
							if(idtype.contains(DETAIL_PIC)){
								repostFeed.setAudioPhoto((AudioPhoto)tmpMap.get("AudioPhoto"));
							}else if(idtype.contains(DETAIL_BLOG)){
								repostFeed.setMessage((String)tmpMap.get("subject"));
								ArrayList<String> photoUrls = new ArrayList<String>();
								photoUrls.add((String)tmpMap.get("pic"));
								repostFeed.setPhotoUrls(photoUrls);
							}
							final Intent intent = new Intent(SpaceDetailActivity.this.context, PublishActivity.class);
							intent.putExtra("idtype",idtype);
							intent.putExtra("RepostFeed", repostFeed);
							startActivity(intent);
						}
					}
				}).create().show();
	}

	/**
	 * Shows the bottom share sheet with the delete, share and cancel buttons.
	 */
	public void showSharePopupWindow() {
		// The popup and its listeners are built once and reused. The owner check for the delete
		// button therefore runs only on the first opening.
		if (mPopupWindow == null) {
			View popupView = LayoutInflater.from(this).inflate(
					R.layout.popup_win_share, null);
			mPopupWindow = new PopupWindow(popupView,
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mPopupWindow.setAnimationStyle(R.style.AnimationPreview);
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());

			Button btnBtnDelete = (Button) popupView
					.findViewById(R.id.btnDelete);
			Button btnBtnSinaWB = (Button) popupView
					.findViewById(R.id.btnSinaWB);
			Button btnBtnWXFriend = (Button) popupView
					.findViewById(R.id.btnWXFriend);
			Button btnBtnWXFriendCircle = (Button) popupView
					.findViewById(R.id.btnWXFriendCircle);
			Button btnBtnCancle = (Button) popupView
					.findViewById(R.id.btnCancle);
			// Delete is offered only when the space belongs to the logged-in user.
			if (uid.equals(UserInfo.getInstance(SpaceDetailActivity.this)
					.getUid())) {
				btnBtnDelete.setVisibility(View.VISIBLE);
				btnBtnDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						new postDeleteDetailTask().execute();
					}
				});
			}
			// Each share button reads the current item, falls back to a placeholder title when the
			// subject is empty, and uses the subject as the message for blogs. It then calls the
			// base class share helper with a link built from id, uid and idtype.
			btnBtnSinaWB.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context, "sharetoweibo");
					if (spaceDetailList != null
							&& spaceDetailList.get(currentPage).get(
									"feedContentMap") != null) {
						Map<String, Object> feedContentMap = (Map<String, Object>) spaceDetailList
								.get(currentPage).get("feedContentMap");
						String wxPicUrl = (String) feedContentMap
								.get("wxPicUrl");
						String webpageUrl = Urls.getShareWXWB(id, uid, idtype);
						String subject = (String) feedContentMap.get("subject");
						if (subject.equals("")) {
							subject = "无标题";
						}
						String message = (String) feedContentMap
								.get("message");
						if (idtype.contains(DETAIL_BLOG)) {
							message = subject;
						}
						shareToWeibo(subject, message, wxPicUrl, null,
								webpageUrl);
						mPopupWindow.dismiss();
					}
				}
			});
			btnBtnWXFriend.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context, "sharetowx_f");
					if (spaceDetailList != null
							&& spaceDetailList.get(currentPage).get(
									"feedContentMap") != null) {
						Map<String, Object> feedContentMap = (Map<String, Object>) spaceDetailList
								.get(currentPage).get("feedContentMap");
						String wxPicUrl = (String) feedContentMap
								.get("wxPicUrl");
						String webpageUrl = Urls.getShareWXWB(id, uid, idtype);
						String subject = (String) feedContentMap.get("subject");
						if (subject.equals("")) {
							subject = "无标题";
						}
						String message = (String) feedContentMap
								.get("message");
						if (idtype.contains(DETAIL_BLOG)) {
							message = subject;
						}
						shareToWx(WxShareType.FRIEND, subject, message, wxPicUrl,
								null, webpageUrl);
						mPopupWindow.dismiss();
					}
				}
			});
			btnBtnWXFriendCircle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context, "sharetowx_g");
					if (spaceDetailList != null
							&& spaceDetailList.get(currentPage).get(
									"feedContentMap") != null) {
						Map<String, Object> feedContentMap = (Map<String, Object>) spaceDetailList
								.get(currentPage).get("feedContentMap");
						String wxPicUrl = (String) feedContentMap
								.get("wxPicUrl");
						String webpageUrl = Urls.getShareWXWB(id, uid, idtype);
						String subject = (String) feedContentMap.get("subject");
						if (subject.equals("")) {
							subject = "无标题";
						}
						String message = (String) feedContentMap
								.get("message");
						if (idtype.contains(DETAIL_BLOG)) {
							message = subject;
						}
						shareToWx(WxShareType.FRIENDCIRCLE, subject, message,
								wxPicUrl, null, webpageUrl);
						mPopupWindow.dismiss();
					}
				}
			});
			btnBtnCancle.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			});
		}
		// 第一个参数是为popwindow找一个父容器
		// 第3、4个参数是x、y的偏移量
		mPopupWindow.showAtLocation(llMiddle, Gravity.BOTTOM, 0, 0);
	}

	// 获得空间详情数据
	private List<Map<String, Object>> getSpaceDetailList() {
		String jsonStr = NetHelper.getDateByHttpClient(Urls
				.getSpaceContentList(uid, tagid, page, ""));
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// A missing or empty response returns null, which the task reports as a network failure. A
		// non-zero error field also returns null.
		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(jsonStr);

				int error = resultData.getInt("error");
				if (error == 0) {
					JSONObject dataObj = resultData.getJSONObject("data");
					data = new ArrayList<Map<String, Object>>();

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

						// A null or missing commentlist gives the item an empty list, so readers
						// of "commentlist" never get null.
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
						data.add(item);
					}
					// Advanced only after every item parsed. If parsing throws, the items parsed
					// so far are returned and the same page is requested next time.
					page++;
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			data = null;
		}
		return data;
	}

	/**
	 * Loads the next page and appends it to the shared list. It reports an empty space or a
	 * network failure, and fills id and idtype for the first item shown.
	 */
	class GetSpaceDetailListTask extends AsyncTask<Object, Object, String> {
		List<Map<String, Object>> tempList;

		@Override
		protected void onPreExecute() {
			// The blocking dialog appears only while no data is present, so a prefetch while
			// browsing does not interrupt the user.
			if (flag == 0) {
				showLoadingDialog();
			}
			isLoading = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			tempList = getSpaceDetailList();
			return null;
		}

		@Override
		protected void onPostExecute(String output) {
			super.onPostExecute(output);
			isLoading = false;
			if (flag == 0) {
				hideLoadingDialog();
			}
			// Three outcomes: items are appended and the adapter refreshed; an empty page shows
			// the empty-space toast only if nothing was loaded before; null shows the network
			// toast.
			if (tempList != null && tempList.size() > 0) {
				flag = 1;
				spaceDetailList.addAll(tempList);
				mviewAdapter.notifyDataSetChanged();
			} else if (tempList != null) {
				if (flag == 0) {
					String tips = "此空间还没有发表任何照片哦！";
					if (uid.equals(UserInfo
							.getInstance(SpaceDetailActivity.this).getUid())) {
						tips += "赶紧去发表几张照片分享给家人朋友吧！";
					} else {
						tips += "赶紧提醒本空间主人去发表几张照片分享给家人朋友吧！";
					}
					ToastUtil.show(SpaceDetailActivity.this, tips);
				}
			} else {
				TipsUtil.showNetToast(SpaceDetailActivity.this);
			}
			// No page-selected event fires for the item first shown, so its id and idtype are set
			// here for the page's own buttons (like, repost, share), which do not pass onClick.
			if (id.equals("") && spaceDetailList.size() > currentPage) {
				id = (String) spaceDetailList.get(currentPage).get("id");
				idtype = ((String) spaceDetailList.get(currentPage).get("idtype")).replace("re", "");
			}
		}
	}

	/**
	 * Sends a like change for the current item: type "1" adds a like and "0" removes it.
	 * Parameters are added in HashMap iteration order, not the order they were put.
	 */
	private String postCollectFeed(String type) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("idtype", idtype);
		map.put("type", type);
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getCollectFeed(), requestList);
	}

	/**
	 * Toggles the like optimistically in onPreExecute, sends it in the background, and undoes it
	 * if the server refuses or does not answer.
	 */
	class postCollectFeedTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		String type = "1";
		Map<String, Object> feedContentMap;

		public postCollectFeedTask(Map<String, Object> feedContentMap) {
			this.feedContentMap = feedContentMap;
		}

		@Override
		protected void onPreExecute() {
			// Flips mylove and adds or removes the current user in the loveuser list before the
			// request goes out.
			if (feedContentMap != null) {
				List<MapBean> loveuserMap = (List<MapBean>) feedContentMap
						.get("loveuser");
				String mylove = (String) feedContentMap.get("mylove");
				// Chooses the request type from the state before the flip, so an item with mylove
				// "1" sends "0".
				type = mylove.equals("1") ? "0" : "1";
				if (!mylove.equals("1")) {
					feedContentMap.put("mylove", "1");
					UserInfo userInfo = UserInfo.getInstance(context);
					MapBean mapBean = new MapBean();
					mapBean.put("uid", userInfo.getUid());
					mapBean.put("name", userInfo.getName());
					mapBean.put("avatar", userInfo.getAvatarPath());
					mapBean.put("vipstatus", userInfo.getVipstatus());
					if (loveuserMap != null) {
						loveuserMap.add(mapBean);
					} else {
						loveuserMap = new ArrayList<MapBean>();
						loveuserMap.add(mapBean);
						feedContentMap.put("loveuser", loveuserMap);
					}
				} else {
					feedContentMap.put("mylove", "0");
					if (loveuserMap != null && loveuserMap.size() > 0) {
						for (int i = 0; i < loveuserMap.size(); i++) {
							if (loveuserMap.get(i).get("uid")
									.equals(UserInfo.getInstance(context)
											.getUid())) {
								loveuserMap.remove(i);
								break;
							}
						}
					}
				}
				// Rebuilds the comma-joined liker names shown on the item, for example "A,B" for
				// two likers. The view is hidden when nobody likes the item.
				String loveuserNames = "";
				loveuserMap = (List<MapBean>) feedContentMap.get("loveuser");
				TextView tvLoveUsers = (TextView) feedContentMap
						.get("tvLoveUsers");
				if (loveuserMap != null && loveuserMap.size() > 0
						&& tvLoveUsers != null) {
					for (int i = 0; i < loveuserMap.size(); i++) {
						MapBean mapBean = loveuserMap.get(i);
						loveuserNames += mapBean.get("name")
								+ (i != loveuserMap.size() - 1 ? "," : "");
					}
					tvLoveUsers.setVisibility(View.VISIBLE);
					tvLoveUsers.setText(loveuserNames);
				} else {
					if (tvLoveUsers != null) {
						tvLoveUsers.setVisibility(View.GONE);
					}
				}
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postCollectFeed(type);
			return null;
		}

		@Override
		protected void onPostExecute(String output) {
			// A parse failure is only logged; the optimistic change then stays in place.
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") != 0) {
						// The optimistic change is undone on a refusal or a missing response.
						revert();
						ToastUtil.show(SpaceDetailActivity.this,
								result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				revert();
				TipsUtil.showUploadFailToast(SpaceDetailActivity.this);
			}
		}

		/**
		 * Undoes the change by running the toggle in onPreExecute again, which flips mylove and
		 * the liker list back.
		 */
		private void revert() {
			onPreExecute();
			// The star is updated only if the same item is still selected, so a change on another
			// page is not shown on the star.
			if (spaceDetailList.size() > currentPage
					&& spaceDetailList.get(currentPage).get("feedContentMap") == feedContentMap) {
				ibBtnStar.setSelected("1".equals(feedContentMap.get("mylove")));
			}
		}
	}

	/**
	 * Posts a join for the current id with the event idtype and a fixed message.
	 */
	private String postAttendAct(String message) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("idtype", DETAIL_EVNET);
		map.put("message", "参与了活动");
		map.put("come", "android");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getAttendAct(), requestList);
	}

	/**
	 * Shows a sending toast, posts the join in the background, then shows success or the server's
	 * msg.
	 */
	class postAttendActTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		String message;

		public postAttendActTask(String message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			ToastUtil.show(SpaceDetailActivity.this, "发送中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postAttendAct(message);
			return null;
		}

		@Override
		protected void onPostExecute(String output) {
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0) {
						Toast.makeText(SpaceDetailActivity.this, "参加成功！", 0).show();
					} else {
						ToastUtil.show(SpaceDetailActivity.this,
								result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				TipsUtil.showUploadFailToast(SpaceDetailActivity.this);
			}
		}
	}

	/**
	 * Builds the delete request from the item type: blogid gives acType "blog", and so the id is
	 * posted under "blogid" to that type's delete address.
	 */
	private String postDeleteDetail() {
		String acType = idtype.replace("re", "").replaceAll("id$", "");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(acType + "id", id);
		map.put("deletesubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getDeleteDetail(acType), requestList);
	}

	/**
	 * Deletes the selected item. index is captured before the request, so a swipe while it runs
	 * does not change which entry is removed.
	 */
	class postDeleteDetailTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		int index;

		@Override
		protected void onPreExecute() {
			index = currentPage;
			ToastUtil.show(context, "删除中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postDeleteDetail();
			return null;
		}

		@Override
		protected void onPostExecute(String output) {
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0) {
						ToastUtil.show(context, "删除帖子成功！");
						// After the server confirms, the entry is removed, counted in
						// deletedCount, and the pager gets a new adapter so the removed view is
						// not reused.
						spaceDetailList.remove(index);
						deletedCount++;
						mviewAdapter = new SpaceViewPagerAdapter(context,
								spaceDetailList);
						mViewPager.setAdapter(mviewAdapter);

						// Keeps the selection on the same index, or steps back one if the last
						// item was deleted. With 5 items left after deleting index 5, currentPage
						// becomes 4. When the list is empty, currentPage is left as it was.
						int size = spaceDetailList.size();
						if (size > 0) {
							currentPage = index == size ? index - 1 : index;
						}
						mViewPager.setCurrentItem(currentPage, true);
					} else {
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				TipsUtil.showUploadFailToast(context);
			}
		}
	}

	private AlertDialog commentDialog;
	private EditText commentEditText;
	private DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:

				break;
			case DialogInterface.BUTTON_NEGATIVE:
				commentDialog.hide();
				break;
			}
		}
	};

	/**
	 * Posts a comment on the current item. A soundid of zero or below is sent as an empty value,
	 * meaning no voice clip.
	 */
	private String postComment(String message,int soundid) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("idtype", idtype);
		map.put("message", message);
		map.put("soundid", soundid<=0?"":soundid+"");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getComment(), requestList);
	}

	/**
	 * Sends a text or voice comment for a given page and reloads that page's comments on success.
	 */
	class postCommentTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		String message;
		int pagePos;
		float soundtime;
		String soundpath;
		/**
		 * A text-only comment has no duration and an empty path, so no upload happens.
		 */
		public postCommentTask(String message, int pagePos) {
			this(message,pagePos,0f,"");
		}
		
		public postCommentTask(String message, int pagePos,float soundtime,String soundpath) {
			this.message = message;
			this.pagePos = pagePos;
			this.soundtime=soundtime;
			this.soundpath=soundpath;
			// The constructor clears the input and resets the hint on the caller's thread. Callers
			// read the message before constructing.
			etComment.setText("");
			etComment.setHint("评论");
		}

		@Override
		protected void onPreExecute() {
			ToastUtil.show(SpaceDetailActivity.this, "发送中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// A voice clip is uploaded first and its soundid attached to the comment. A failed
			// upload leaves soundid at -1, so the comment is still posted without audio. jsonStr
			// ends up holding the comment response.
			int soundid=-1;
			if(soundpath!=null&&!soundpath.equals("")){
				jsonStr = HttpService.uploadSound(soundtime, soundpath);
				soundid=getSoundid(jsonStr);
			}
			jsonStr = postComment(message,soundid);
			return null;
		}

		/**
		 * Returns data.soundid from an upload response whose error is 0, and -1 for anything else.
		 */
		private int getSoundid(String jsonStr) {
			System.out.println(jsonStr);
			int soundid=-1;
			if (jsonStr != null && !jsonStr.equals("")) {
				try {
					JSONObject resultData = new JSONObject(jsonStr);
					int error = resultData.getInt("error");
					if (error == 0) {
						JSONObject data = resultData.getJSONObject("data");
						soundid=data.getInt("soundid");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return soundid;
		}

		@Override
		protected void onPostExecute(String output) {
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0) {
						Toast.makeText(SpaceDetailActivity.this, "评论成功！", 0).show();
						// Refreshes the comments of the page the comment was posted from, which
						// may no longer be the page in view.
						SpaceViewPager2 view = (SpaceViewPager2) mviewAdapter.getView(pagePos);
						if (view != null) {
							view.reloadComments();
						}
					} else {
						ToastUtil.show(SpaceDetailActivity.this,
								result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				TipsUtil.showUploadFailToast(SpaceDetailActivity.this);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ViewGroup.LayoutParams lParams = llLlBottom.getLayoutParams();
			lParams.width = DisplayUtil.dip2px(context, 320);
			llLlBottom.setLayoutParams(lParams);
		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			ViewGroup.LayoutParams lParams = llLlBottom.getLayoutParams();
			lParams.width = LayoutParams.MATCH_PARENT;
			llLlBottom.setLayoutParams(lParams);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Recycles any bitmaps stored under the avatar and image keys of each item, then empties the
	 * list and asks for a garbage collection.
	 */
	public void destroyBitmaps(List<Map<String, Object>> listItems) {
		Log.i("WuActivity", "destroyBitmaps!");
		List<Map<String, Object>> datas = listItems;
		if (datas != null) {
			for (Map<String, Object> data : datas) {
				if ((Bitmap) data.get("avatar") != null) {
					((Bitmap) data.get("avatar")).recycle();
				}
				if ((Bitmap) data.get("image1") != null) {
					((Bitmap) data.get("image1")).recycle();
				}
				if ((Bitmap) data.get("image2") != null) {
					((Bitmap) data.get("image2")).recycle();
				}
				if ((Bitmap) data.get("image3") != null) {
					((Bitmap) data.get("image3")).recycle();
				}
			}
			datas.clear();
		}
		System.gc();
	}

	@Override
	protected void onDestroy() {
		// Frees the item bitmaps and the shared list before unregistering the receiver.
		destroyBitmaps(spaceDetailList);
		if (mReciever != null) {
			unregisterReceiver(mReciever);
		}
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
