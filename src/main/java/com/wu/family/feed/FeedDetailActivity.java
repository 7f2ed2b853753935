/*
 * Shows the detail of one feed item (photo, blog, video or event) chosen by the "id", "idtype" and
 * "uid" extras, with a paged comment list under it. onCreate normalizes idtype, builds the views
 * and wires the listeners, then executeTask starts two AsyncTasks. One fills feedContentMap and
 * builds a header view that depends on idtype. The other loads comment pages into mTempList, which
 * backs FeedDetailListAdapter. The bottom bar posts text or voice comments, toggles the star,
 * reposts, shares or deletes; the comment, collect, attend and delete tasks POST name-value pairs
 * with Urls.M_AUTH and read an "error" code from the JSON reply. page, flag and isLoading are
 * shared by the comment loader, the scroll listener and the posting tasks.
 */
package com.wu.family.feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrivex.view.ProgressAroundView;
import com.media.voice_rcd.AudioRecordView;
import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseShareActivity;
import com.wu.family.R;
import com.wu.family.amap.MapActLocationActivity;
import com.wu.family.config.HttpService;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.model.AudioPhoto;
import com.wu.family.model.RecomFeedMsg;
import com.wu.family.model.RepostFeed;
import com.wu.family.model.User;
import com.wu.family.model.UserComment;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.more.MoreFamilyListSelectActivity;
import com.wu.family.publish.IConfigInfo;
import com.wu.family.publish.PublishActivity;
import com.wu.family.space.SpaceDetailActivity;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.WebViewUtil;
import com.wu.family.utils.audio.SoundMgr;
import com.wu.family.utils.audio.SoundPlayer;
import com.wu.family.utils.audio.SoundRecorder;
import com.wu.family.utils.img.AbsBitmapMgr;
import com.wu.family.utils.json.MapBean;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.utils.ze.LoadBitmapMgr;
import com.wu.family.views.CustomDialog;
import com.wu.family.views.FooterView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 详情
 */
public class FeedDetailActivity extends BaseShareActivity implements OnClickListener {
	/**
	 * Static, so the most recently created detail screen sets it for every instance; onCreate
	 * turns it on only when the effective uid equals "42".
	 */
	public static boolean isBbs=false;

	private static final int THUMB_SIZE = 150;

	private Context context;

	private AudioRecordView recordView;

	private PopupWindow mPopupWindow;

	private ListView lvComments;
	private ListView lvListView;
	private FeedDetailListAdapter mAdapter;

	private LinearLayout llHeader;
	private LinearLayout llLlTitle;

	private TextView tvTitle;

	private ImageView ivIvAvatar;
	private ImageView ivVip;

	private LinearLayout llLlUserInfo;

	private TextView tvTvUserName;
	private TextView tvTvNickName;
	private TextView tvTvAlbumName;
	private ImageView ivLocation;
	private TextView tvTvTime;

	private RelativeLayout rlTips;

	private LinearLayout llMiddle;

	private LinearLayout llLlBottom;
	private LinearLayout llLlBbsBottom;

	private WebView curWebView;
	private View ibBbsBtnBack, ibBbsBtnRefresh, ibBbsBtnGoback, ibBbsBtnForward;
	private ImageButton ibBtnBack, ibBtnRepost, ibBtnStar, ibBtnComment, ibBtnFace;

	private LinearLayout llRecord;
	private EditText etComment;
	private ImageButton btnInputSwitch;
	private Button btnSend;

	private SharedPreferences share; // config share file

	/**
	 * id and idtype identify the item in every request; uid is the item owner from the intent, or
	 * the logged-in user when the extra is missing.
	 */
	private String id, idtype, uid;

	/**
	 * Assigned on a background thread by GetFeedContentTask; null or empty means "not loaded yet",
	 * and onClick and changeViewByOrientation refuse to act in that state. Besides server fields
	 * it holds local state: the unsent comment draft under "lastcmsg" and the "loveuser" list
	 * edited by the star button.
	 */
	private Map<String, Object> feedContentMap;
	
	/**
	 * Filled by changeViewByOrientation from "piclist" for photo items; it goes to the image
	 * viewer and to reposts, and stays null for other types.
	 */
	private ArrayList<String> photoUrls;

	private Animation upAnimation, dowmAnimation, rightInAnimation, rightOutAnimation;

	/**
	 * page is the 1-based comment page to fetch next; GetFeedCommentListTask increments it before
	 * every load except the first.
	 */
	private FooterView footerView;
	private int page = 1;
	/**
	 * 0 means the next comment load replaces the list and reinstalls its listeners; 1 means it
	 * appends. Posting tasks reset it to 0 together with page = 1.
	 */
	private int flag = 0;
	/**
	 * Set while a comment page is in flight, so ScrollListener does not start a second load for
	 * the same page.
	 */
	private boolean isLoading = false;
	private boolean isFromComment = false;

	private long lastTime;

	/**
	 * Comments plus love users. It is recomputed after each comment load and after the content
	 * load, raised by a successful comment or attend, and moved up or down by the star toggle.
	 */
	private int interactNum;
	
	private String wxPicUrl;

	/**
	 * The list the adapter was built on; it is cleared and refilled in place, never replaced, so
	 * notifyDataSetChanged sees every change.
	 */
	List<UserComment> mTempList = new ArrayList<UserComment>();

	/**
	 * After the first page arrives this points at the same object as mTempList, so later pages
	 * appended here show up in the adapter.
	 */
	private List<UserComment> mListItems;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);

		setContentView(R.layout.feed_detail);

		context = this;

		id = getIntent().getStringExtra("id");
		idtype = getIntent().getStringExtra("idtype");
		uid = getIntent().getStringExtra("uid");
		// A missing uid extra falls back to the logged-in user, so the owner checks in
		// showSharePopupWindow and the repost dialog then treat the item as the user's own.
		uid = uid != null ? uid : UserInfo.getInstance(this).getUid();
		if(uid.equals("42")){
			isBbs=true;
		}else{
			isBbs=false;
		}
		isFromComment = getIntent().getBooleanExtra("fromComment", false);

		// idtype is normalized so the later contains() checks match. null or "" becomes "photoid";
		// "blog" becomes "blogid"; "reblog" becomes "reblogid" and then "blogid", because replace
		// removes every "re".
		if ((idtype == null) || idtype.equals("")) {
			idtype = "photoid";
		} else {
			if(!idtype.contains("id")){
				idtype=idtype+"id";
			}
			idtype = idtype.replace("re", "");
		}

		share = getSharedPreferences("user.config", 0);

		// initView must run first because initEvent attaches listeners to the views it finds;
		// executeTask runs last so the tasks' onPostExecute code finds every view ready.
		initView();
		initEvent();
		executeTask();
	}
	
	/**
	 * Swaps the normal title and bottom bar for the BBS bar. llLlBottom is made INVISIBLE rather
	 * than GONE, so it keeps its layout space.
	 */
	public void changeBbsView(boolean isBbs){
		if(isBbs){
			llLlTitle.setVisibility(View.GONE);
			llLlBottom.setVisibility(View.INVISIBLE);
			llLlBbsBottom.setVisibility(View.VISIBLE);
		}else{
			llLlTitle.setVisibility(View.VISIBLE);
			llLlBottom.setVisibility(View.VISIBLE);
			llLlBbsBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up every view, builds the list with its header and footer, and loads the four slide
	 * animations. idtype must already be normalized, because the event check below reads it.
	 */
	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		ivIvAvatar = (ImageView) findViewById(R.id.ivAvatar);
		ivVip = (ImageView) findViewById(R.id.ivVip);
		llLlUserInfo = (LinearLayout) findViewById(R.id.llUserInfo);
		tvTvUserName = (TextView) findViewById(R.id.tvUserName);
		tvTvNickName = (TextView) findViewById(R.id.tvNickName);
		tvTvAlbumName = (TextView) findViewById(R.id.tvAlbumName);
		ivLocation = (ImageView) findViewById(R.id.ivLocation);
		tvTvTime = (TextView) findViewById(R.id.tvTime);

		llMiddle = (LinearLayout) findViewById(R.id.llMiddle);
		lvListView = (ListView) findViewById(R.id.lvComments);

		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		llLlBbsBottom = (LinearLayout) findViewById(R.id.llBbsBottom);

		ibBbsBtnBack = (View) findViewById(R.id.btnBbsBack);
		ibBbsBtnRefresh = (View) findViewById(R.id.btnBbsRefresh);
		ibBbsBtnGoback = (View) findViewById(R.id.btnBbsGoBack);
		ibBbsBtnForward = (View) findViewById(R.id.btnBbsForward);

		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnRepost = (ImageButton) findViewById(R.id.btnRepost);
		ibBtnStar = (ImageButton) findViewById(R.id.btnStar);
		ibBtnComment = (ImageButton) findViewById(R.id.btnComment);
		ibBtnFace = (ImageButton) findViewById(R.id.btnFace);

		rlTips = (RelativeLayout) findViewById(R.id.rlTips);

		llRecord = (LinearLayout) findViewById(R.id.llRecord);
		etComment = (EditText) findViewById(R.id.etComment);
		btnInputSwitch = (ImageButton) findViewById(R.id.btnInputSwitch);
		btnSend = (Button) findViewById(R.id.btnSend);
		recordView = (AudioRecordView) findViewById(R.id.rcView);
		recordView.setRcdBtn(llRecord);
		// For events the comment button becomes a "join" button; onClick makes the same idtype
		// test and opens the join dialog instead of the comment editor.
		if (idtype.contains("eventid")) {
			ibBtnComment.setImageResource(R.drawable.menu2_btn_join);
		}

		// The footer stays hidden until ScrollListener asks it to show loading, or the comment
		// task reports no data.
		footerView = new FooterView(this);
		footerView.hideAll();

		mAdapter = new FeedDetailListAdapter(this, mTempList);

		// The footer and header are added before setAdapter, which older ListView versions
		// require. llHeader is the container that GetFeedContentTask and changeViewByOrientation
		// later fill with the view for each item type.
		lvListView.addFooterView(footerView.getFooter());
		View view = getLayoutInflater().inflate(R.layout.feed_detail_header_2, null);
		llHeader = (LinearLayout) view.findViewById(R.id.llHeader);
		lvListView.addHeaderView(view);
		lvListView.setAdapter(mAdapter);

		// Applies the landscape or portrait width to the bottom bar for the orientation at
		// start-up; onConfigurationChanged repeats this after each rotation.
		changeDrawerByOrientation();

		upAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in300);
		dowmAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out300);
		rightInAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_in300);
		rightOutAnimation = AnimationUtils.loadAnimation(this, R.anim.push_right_out300);

		// A single listener is shared by the slide-down and slide-right-out animations; whichever
		// finishes hides the bottom bar with GONE.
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
		rightOutAnimation.setAnimationListener(animationListener);

	}

	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		ivIvAvatar.setOnClickListener(this);
		tvTvUserName.setOnClickListener(this);
		llMiddle.setOnClickListener(this);

		ibBbsBtnBack.setOnClickListener(this);
		ibBbsBtnRefresh.setOnClickListener(this);
		ibBbsBtnGoback.setOnClickListener(this);
		ibBbsBtnForward.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnRepost.setOnClickListener(this);
		ibBtnStar.setOnClickListener(this);
		ibBtnComment.setOnClickListener(this);
		ibBtnFace.setOnClickListener(this);

		btnInputSwitch.setOnClickListener(this);
		btnSend.setOnClickListener(this);

		tvTvAlbumName.setOnClickListener(this);

		// The recorder callbacks keep fileName, startVoiceT and audioPhoto between calls, so
		// onStart must run before onStop, onCancel or onTimeShort. Short and cancelled recordings
		// delete their file; a finished one is posted as a voice comment.
		recordView.setAudioRecordInterface(new AudioRecordView.AudioRecordInterface() {

			SoundRecorder mRecorder = new SoundRecorder();
			long startVoiceT;
			private String fileName = "";

			AudioPhoto audioPhoto = new AudioPhoto();

			/** 录音超短 */
			@Override
			public void onTimeShort() {
				mRecorder.stop();
				mRecorder.delete(fileName);
			}

			/** 取消录音 */
			@Override
			public void onCancel() {
				mRecorder.stop();
				mRecorder.delete(fileName);
			}

			/** 录音结束 */
			@Override
			public void onStop() {
				mRecorder.stop();
				audioPhoto.setAudioPath(mRecorder.getCachePath() + fileName);
				// Length in seconds from the wall-clock start; started at 10,000 ms and stopped at
				// 13,500 ms gives 3.5.
				audioPhoto.setAudioTime((float) (System.currentTimeMillis() - startVoiceT) / 1000);
				System.out.println("sound" + (float) (System.currentTimeMillis() - startVoiceT) / 1000);
				String message = "";
				// The hint is prepended only when it is non-null and matches the reply form
				// "回复<name>: " set by onCommentClick. A voice reply then carries the text
				// "回复<name>: ", while a plain voice comment carries "".
				if (!((etComment.getHint() == null) || !etComment.getHint().toString().matches("回复.*: .*"))) {
					message = etComment.getHint() + message;
				}
				
				// The postCommentTask constructor clears etComment and resets its hint, so the
				// hint has to be read before this line.
				new postCommentTask(message, audioPhoto.getAudioTime(), audioPhoto.getAudioPath()).execute();
			}

			/** 录音停顿 */
			@Override
			public void onPause() {
			}

			/** 录音开始 */
			@Override
			public void onStart() {
				// The file name is a 14-digit timestamp accurate to the second plus ".amr", so two
				// recordings started in the same second get the same name.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				fileName = (sdf.format(new Date(System.currentTimeMillis())) + ".amr");
				mRecorder.start(fileName);
				startVoiceT = System.currentTimeMillis();
			}

			/** 录音时 */
			@Override
			public double getAmplitude() {
				return mRecorder.getAmplitude();
			}

		});
		
		// Shifts each touch from llRecord's own coordinates by half the horizontal margin and by
		// the space above the bottom bar before forwarding it to recordView. With screenWidth 720
		// and an llRecord width of 600 the x shift is 60. Returning true keeps the whole gesture
		// on llRecord.
		OnTouchListener touchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("onTouch", "llRecord onTouch" + event);
				event.offsetLocation(((float) screenWidth - (float) llRecord.getWidth()) / 2, (float) screenHeight - (float) llLlBottom.getHeight());

				recordView.onTouchEvent(event);
				return true;
			}
		};
		llRecord.setOnTouchListener(touchListener);
		// Empty text shows the voice/keyboard switch; any text swaps it for the send button, so
		// btnSend is only reachable with something typed.
		etComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.i("onTouch", "context onTouchEvent");
		return super.onTouchEvent(event);
	}

	/**
	 * Back is handled before the load check, so the screen can be left while data is still
	 * loading. The web navigation buttons act only when a blog WebView exists, and then fall
	 * through to the check below.
	 */
	@Override
	public void onClick(View v) {
		if (v == ibBtnBack || v==ibBbsBtnBack) {
			finish();
		} else {
			if (curWebView != null) {
				if(v == ibBbsBtnRefresh){
					curWebView.reload();
				}else if(v == ibBbsBtnGoback){
					curWebView.goBack();
				}else if(v == ibBbsBtnForward){
					curWebView.goForward();
				}
			}
			// Every remaining action reads feedContentMap, so until the content task has filled it
			// they only show a toast.
			if (feedContentMap == null || feedContentMap.size() <= 0) {
				String tips = "亲，还未加载到详情数据呢！等会吧！";
				ToastUtil.show(this, tips);
				return;
			}
			// The selected state flips first, because postCollectFeedTask reads isSelected both to
			// edit the local love list and to choose the request's "type".
			if (v == ibBtnStar) {
				ibBtnStar.setSelected(!ibBtnStar.isSelected());
				new postCollectFeedTask().execute();
			} else if (v == ibBtnComment) {
				// For events the button confirms joining and posts through postAttendActTask
				// instead of opening a comment editor.
				if (idtype.contains("eventid")) {
					AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.dialog_title_jionevent))
							.setNegativeButton(getString(R.string.dialog_button_cancel), null)
							.setPositiveButton(getResources().getString(R.string.dialog_button_jion), new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									new postAttendActTask("").execute();
								}
							}).create();
					dialog.show();
				} else {
					// The draft lives in feedContentMap under "lastcmsg". The negative button and
					// cancelling store the trimmed text, and the next open restores it; a
					// successful send clears it.
					String lastcmsg = (String) feedContentMap.get("lastcmsg");
					final EditText editText = new EditText(this);
					editText.setHint(getResources().getString(R.string.dialog_hint_comment));
					editText.setGravity(Gravity.TOP);
					editText.setHeight(DisplayUtil.dip2px(this, 188));
					editText.setBackgroundColor(Color.parseColor("#00000000"));
					editText.setLayoutParams(new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					editText.setTextSize(16);
					editText.setText(lastcmsg != null ? lastcmsg : "");
					CustomDialog dialog = new CustomDialog.Builder(this).setView(editText)
							.setNegativeButton("", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									String lastcmsg = editText.getText().toString().trim();
									feedContentMap.put("lastcmsg", lastcmsg);
								}
							}).setPositiveButton("", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Blank text after trimming only shows the hint toast, so
									// nothing is posted and the draft is kept.
									String message = editText.getText().toString().trim();
									if (!message.equals("")) {
										feedContentMap.put("lastcmsg", "");
										new postCommentTask(message).execute();
									} else {
										ToastUtil.show(FeedDetailActivity.this, R.string.dialog_hint_comment);
									}

								}
							}).create();
					
					// The soft keyboard is requested once the dialog is on screen; the flag 1 is
					// InputMethodManager.SHOW_IMPLICIT.
					dialog.setOnShowListener(new OnShowListener() {

						@Override
						public void onShow(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null) {
								imm.showSoftInput(editText, 1);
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
				// The second choice, repost to the feed, is removed for the user's own items and
				// for events, so which == 1 only occurs for other users' non-event items.
				String items[] = { "转载给家人", "转载到动态" };
				if (UserInfo.getInstance(context).getUid().equals(feedContentMap.get("uid"))) {
					items = new String[] { "转载给家人" };
				} else if (idtype.contains("eventid")) {
					items = new String[] { "转载给家人" };
				}
				new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Sends the item to family members: the summary fields go in a
						// RecomFeedMsg to MoreFamilyListSelectActivity.
						if (which == 0) {
							RecomFeedMsg model = new RecomFeedMsg();
							model.setId(id);
							model.setIdtype(idtype);
							model.setFid((String) feedContentMap.get("fid"));
							model.setUid((String) feedContentMap.get("uid"));
							model.setImgurl((String) feedContentMap.get("pic"));
							model.setSubject((String) feedContentMap.get("subject"));
							model.setAvatar((String) feedContentMap.get("avatar"));
							model.setVipstatus((String) feedContentMap.get("vipstatus"));
							Intent intent = new Intent(context, MoreFamilyListSelectActivity.class);
							intent.putExtra("RecomFeedModel", model);
							startActivity(intent);
						} else if (which == 1) {
							// Reposts into the user's own feed through PublishActivity. Photo
							// items also carry their AudioPhoto; blog items use the subject as the
							// message and the single "pic" cover as the photo list.
							RepostFeed repostFeed = new RepostFeed();
							repostFeed.setIdtype(idtype);
							repostFeed.setId((String) feedContentMap.get("id"));
							User user = new User();
							user.setUid((String) feedContentMap.get("uid"));
							user.setName((String) feedContentMap.get("name"));
							repostFeed.setUser(user);
							repostFeed.setSubject((String) feedContentMap.get("subject"));
							repostFeed.setMessage((String) feedContentMap.get("message"));
							repostFeed.setTitle((String) feedContentMap.get("title"));
							repostFeed.setLocation((String) feedContentMap.get("location"));
							repostFeed.setClassid((String) feedContentMap.get("classid"));
							repostFeed.setDetail((String) feedContentMap.get("detail"));
							repostFeed.setVideourl((String) feedContentMap.get("videourl"));
							repostFeed.setStarttime((String) feedContentMap.get("starttime"));
							
							repostFeed.setPhotoUrls(photoUrls);
							if(idtype.contains("photoid")){
								repostFeed.setAudioPhoto((AudioPhoto) feedContentMap.get("AudioPhoto"));
							}else if(idtype.contains("blogid")){
								repostFeed.setMessage((String) feedContentMap.get("subject"));
								ArrayList<String> photoUrls=new ArrayList<String>();
								photoUrls.add((String)feedContentMap.get("pic"));
								repostFeed.setPhotoUrls(photoUrls);
							}
							Intent intent = new Intent(context, PublishActivity.class);
							intent.putExtra("idtype", idtype);
							intent.putExtra("RepostFeed", repostFeed);
							startActivity(intent);
						}
					}
				}).create().show();
			} else if (v == tvTvAlbumName) {
				// Opens the album (tag) page with the activity-level uid, which is the intent's
				// owner or the logged-in user.
				Intent intent = new Intent(this, SpaceDetailActivity.class);
				intent.putExtra("uid", uid);
				intent.putExtra("tagid", (String) feedContentMap.get("tagid"));
				startActivity(intent);
			} else if (v == ivIvAvatar || v == tvTvUserName) {
				Intent intent = new Intent(this, MoreFamilyCardActivity.class);
				intent.putExtra("uid", uid);
				startActivity(intent);
			} else if (v == btnInputSwitch) {
				if (llRecord.isShown()) {
					llRecord.setVisibility(View.GONE);
					etComment.setVisibility(View.VISIBLE);
					btnInputSwitch.setImageResource(R.drawable.editor_btn_microphone_detail);
				} else {
					llRecord.setVisibility(View.VISIBLE);
					etComment.setVisibility(View.GONE);
					btnInputSwitch.setImageResource(R.drawable.editor_btn_keyboard_detail);
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					if (llRecord.isShown()) {
						imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
					} else {
						etComment.requestFocus();
						etComment.setSelection(etComment.getText().toString().length()); // 将光标移至文字末尾
						imm.showSoftInput(etComment, InputMethodManager.SHOW_IMPLICIT);
					}
				}

			} else if (v == btnSend) {
				String message = etComment.getText().toString().trim();
				if (!message.equals("")) {
					// Same reply-prefix rule as voice comments: with hint "回复<name>: " and text
					// "ok" the posted message is "回复<name>: ok".
					if (!((etComment.getHint() == null) || !etComment.getHint().toString().matches("回复.*: .*"))) {
						message = etComment.getHint() + message;
					}
					new postCommentTask(message).execute();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
				} else {
					ToastUtil.show(this, R.string.dialog_hint_comment);
				}
			}
		}
	}

	private void changeView() {
	}

	/**
	 * The popup is built once and reused. Because of that, the owner-only delete button is decided
	 * at first show by comparing uid with the logged-in user.
	 */
	public void showSharePopupWindow() {
		if (mPopupWindow == null) {
			View popupView = LayoutInflater.from(FeedDetailActivity.this).inflate(R.layout.popup_win_share, null); // 加载布局文件
			mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); // 创建一个popwindow,设置相关的参数
			mPopupWindow.setAnimationStyle(R.style.AnimationPreview); // 设置一个动画
			mPopupWindow.setFocusable(true);
			mPopupWindow.setOutsideTouchable(true); // 可被点击
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable()); // 设置背景

			Button btnBtnDelete = (Button) popupView.findViewById(R.id.btnDelete);
			Button btnBtnSinaWB = (Button) popupView.findViewById(R.id.btnSinaWB);
			Button btnBtnWXFriend = (Button) popupView.findViewById(R.id.btnWXFriend);
			Button btnBtnWXFriendCircle = (Button) popupView.findViewById(R.id.btnWXFriendCircle);
			Button btnBtnCancle = (Button) popupView.findViewById(R.id.btnCancle);

			if (uid.equals(UserInfo.getInstance(this).getUid())) {
				btnBtnDelete.setVisibility(View.VISIBLE);
				btnBtnDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mPopupWindow.dismiss();
						new postDeleteDetailTask().execute();
					}
				});
			}

			// 设置按钮监听
			btnBtnSinaWB.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context, "sharetoweibo");
					// 获取详情分享地址
					String webpageUrl = Urls.getShareWXWB(id, uid, idtype);
					// The share title is the subject, with "无标题" for an empty one; the description
					// is the message, except for blogs, where it is the title because the message
					// is HTML.
					String title = (String) feedContentMap.get("subject");
					title = title.equals("") ? "无标题" : title;
					String description = (String) feedContentMap.get("message");
					if(idtype.contains("blogid")){
						description = title;
					}
					shareToWeibo(title, description, wxPicUrl, null, webpageUrl);
					mPopupWindow.dismiss();
				}
			});
			btnBtnWXFriend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context, "sharetowx_f");
					String webpageUrl = Urls.getShareWXWB(id, uid, idtype);
					String title = (String) feedContentMap.get("subject");
					title = title.equals("") ? "无标题" : title;
					String description = (String) feedContentMap.get("message");
					if(idtype.contains("blogid")){
						description = title;
					}
					shareToWx(WxShareType.FRIEND, title, description, wxPicUrl, null, webpageUrl);
					mPopupWindow.dismiss();
				}
			});

			btnBtnWXFriendCircle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context, "sharetowx_g");
					String webpageUrl = Urls.getShareWXWB(id, uid, idtype);
					String title = (String) feedContentMap.get("subject");
					title = title.equals("") ? "无标题" : title;
					String description = (String) feedContentMap.get("message");
					if(idtype.contains("blogid")){
						description = title;
					}
					shareToWx(WxShareType.FRIENDCIRCLE, title, description, wxPicUrl, null, webpageUrl);
					mPopupWindow.dismiss();
				}
			});

			btnBtnCancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			});
		}
		// Shown at the bottom of the window that holds llMiddle each time it is opened.
		mPopupWindow.showAtLocation(llMiddle, Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	/**
	 * Both tasks start immediately and neither waits for the other. Each one's onPostExecute
	 * checks whether the other's result (feedContentMap or mListItems) is already present when it
	 * adds up interactNum.
	 */
	private void executeTask() {
		new GetFeedCommentListTask().execute();
		new GetFeedContentTask().execute();
	}

	/**
	 * Loads one page of comments through FeedDetailDataUtil. The first load replaces the list and
	 * installs the item and scroll listeners; later loads append.
	 */
	class GetFeedCommentListTask extends AsyncTask<Object, Object, String> {

		List<UserComment> tempList;

		@Override
		protected void onPreExecute() {
			// With flag 0 page is used as is, so the first call and a reload after posting fetch
			// page 1; after that, calls fetch 2, 3 and so on.
			if (flag != 0) {
				page++;
			}
			isLoading = true;

			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			tempList = FeedDetailDataUtil.getCommentList(id, idtype, page);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			isLoading = false;

			// A non-empty result is merged; an empty list shows "no data" in the footer; null,
			// which the loader returns on failure, just hides the footer.
			if ((tempList != null) && (tempList.size() > 0)) {
				// First page or a reload after posting: the list is refilled in place. A fresh
				// ScrollListener is set each time, which resets its end-of-list state.
				if (flag == 0) {
					mTempList.clear();
					mTempList.addAll(tempList);
					mAdapter.notifyDataSetChanged();
					mAdapter.setOnItemClickInterface(new FeedDetailListAdapter.OnItemClickInterface() {
						private UserComment userComment;

						@Override
						public void onCommentClick(UserComment userCmt) {
							String newHint = "评论";
							if (userComment == null || etComment.getHint() == null
									|| !etComment.getHint().toString().matches("回复.*: .*")
									|| !userComment.getUser().getUid().equals(userCmt.getUser().getUid())) {
								newHint = "回复" + userCmt.getUser().getName() + ": ";
								etComment.requestFocus();
								etComment.setText("");
							} else if (userComment.getUser().getUid().equals(userCmt.getUser().getUid())
									&& !etComment.getText().toString().equals("")) {
								newHint = "回复" + userCmt.getUser().getName() + ": ";
							}
							etComment.setSelection(etComment.getText().toString().length()); // 将光标移至文字末尾
							etComment.setHint(newHint);
							userComment = userCmt;

						}

						@Override
						public void onComment(String message) {
							new postCommentTask(message).execute();
						}

					});
					lvListView.setOnScrollListener(new ScrollListener());
					mListItems = mTempList;
					flag = 1;
				} else {
					mListItems.addAll(tempList);
					mAdapter.notifyDataSetChanged();
				}

				// Comments in the list plus users in "loveuser" if the content has already loaded;
				// e.g. 12 comments and 3 love users give 15.
				interactNum = mListItems.size();
				if (feedContentMap != null) {
					List<MapBean> loveuserMap = (List<MapBean>) feedContentMap.get("loveuser");
					if (loveuserMap != null && loveuserMap.size() > 0) {
						interactNum += loveuserMap.size();
					}
				}
			} else if(tempList!=null){
				footerView.showNoData();
			}else{
				footerView.hideAll();
			}
		}
	}
	
	/**
	 * Tells taps from drags on the item's web views. A move of 10 px or more from the last
	 * reference point marks a drag; an up event within 10 px of the down point with no drag counts
	 * as a tap. It keeps its own flag, separate from the activity's paging flag, and returns false
	 * so the WebView still scrolls.
	 */
	private OnTouchListener onTouchlistener = new OnTouchListener() {
		float mLastY = 0;
		float mCurrentY = 0;
		float mMoveY = 0;
		boolean flag = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = event.getY();
				mMoveY = event.getY();
				flag = false;
				break;
			case MotionEvent.ACTION_UP:
				mCurrentY = event.getY();
				if (Math.abs(mLastY - mCurrentY) < 10 && !flag) {
					changeView();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				mCurrentY = event.getY();
				if (Math.abs(mCurrentY - mMoveY) >= 10) {
					mMoveY = mCurrentY;
					if (!flag) {
						flag = true;
					}
				}
				break;
			}
			return false;
		}

	};

	/**
	 * Every link the blog page tries to open goes to FeedDeitailBBSActivity with its URL;
	 * returning true stops the WebView from loading it in place.
	 */
	private WebViewClient webViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent(FeedDetailActivity.this, FeedDeitailBBSActivity.class);
			intent.putExtra("url", url);
			FeedDetailActivity.this.startActivity(intent);
			return true;
		}
		
		@Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            
            // Except on pages whose URL contains "weixin.php", two scripts run after loading:
            // images are capped at 80% width with automatic height, and each anchor's onclick
            // passes its href to the "jsInterface" bridge registered for blogs.
            if(!url.contains("weixin.php")){
	            String js = "javascript:(function(){" +
	                   "var objs = document.getElementsByTagName(\"img\"); " +
	                   "for(var i=0;i<objs.length;i++)  " +
	                   "{    objs[i].setAttribute('style','max-width:80%;height:auto')" +
	                   "}" +
	                   "})()";
				view.loadUrl(js);
				String dealUrlJs = "javascript:(function(){var objs = document.getElementsByTagName(\"a\"); for(var i=0;i<objs.length;i++)  {    objs[i].onclick=function()      {          window.jsInterface.dealForward(this.href);      }  }})()";
				view.loadUrl(dealUrlJs);
			}
        }
	};

	/**
	 * Loads the item's fields under a loading dialog. dataInfo collects the server's error code
	 * and message, so a failure can be told apart from a network problem.
	 */
	class GetFeedContentTask extends AsyncTask<Object, Object, String> {

		Urls.DataInfo dataInfo;

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			dataInfo = new Urls.DataInfo();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {

			feedContentMap = FeedDetailDataUtil.getDataMap(idtype, uid, id, dataInfo);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			hideLoadingDialog();
			// About 500 ms after the content arrives, changeView runs unless the screen was opened
			// from a comment.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (!isFromComment) {
						changeView();
					}
				}
			}, 500);

			if (feedContentMap != null && feedContentMap.size() > 0) {
				LoadAvatarBmpMgr.getInstance().loadBitmap((String) feedContentMap.get("avatar"), ivIvAvatar, null);

				tvTvUserName.setText((String) feedContentMap.get("name"));
				String vipstatus = (String) feedContentMap.get("vipstatus");
				// An empty vipstatus hides the badge; otherwise it is shown, in its selected look
				// only for "family".
				if (!vipstatus.equals("")) {
					ivVip.setVisibility(View.VISIBLE);
					ivVip.setSelected(vipstatus.equals("family"));
				} else {
					ivVip.setVisibility(View.GONE);
				}
				String note = (String) feedContentMap.get("note");
				tvTvNickName.setText((note != null && !note.equals("")) ? "(" + note + ")" : "");

				tvTvTime.setText((String) feedContentMap.get("dateline"));

				String title = (String) feedContentMap.get("subject");
				tvTitle.setText(!title.equals("") ? title : "无标题");
				String repeatnum = (String) feedContentMap.get("repeatnum");
				String replynum = (String) feedContentMap.get("replynum");
				String love = (String) feedContentMap.get("love");

				tvTvAlbumName.setText((String) feedContentMap.get("tagname"));
				String loveuserNames = "";
				// interactNum is recomputed from the love users plus any comments that already
				// arrived, whichever task finished first.
				List<MapBean> loveuserMap = (List<MapBean>) feedContentMap.get("loveuser");
				if (loveuserMap != null && loveuserMap.size() > 0) {
					interactNum = loveuserMap.size();
					if (mListItems != null) {
						interactNum += mListItems.size();
					}
					for (int i = 0; i < loveuserMap.size(); i++) {
						MapBean mapBean = loveuserMap.get(i);
						loveuserNames += mapBean.get("name") + (i != loveuserMap.size() - 1 ? "," : "");
					}
				}
				// The star starts selected only when "mylove" is "1".
				String mylove = (String) feedContentMap.get("mylove");
				ibBtnStar.setSelected(mylove.equals("1"));

				// The header layout is chosen by idtype. Photo items hide the title bar and build
				// their view in changeViewByOrientation, which can run again on rotation.
				if (idtype.contains("photoid")) {
					llLlTitle.setVisibility(View.GONE);
					String message = (String) feedContentMap.get("message");

					changeViewByOrientation();
				} else if (idtype.contains("blogid")) {
					// A blog's "message" is HTML shown in a WebView, with JavaScript on, file
					// access off, and the bridge that the injected link script calls. curWebView
					// is kept so the BBS refresh, back and forward buttons can drive it.
					llLlTitle.setVisibility(View.VISIBLE);
					View view = LayoutInflater.from(FeedDetailActivity.this).inflate(R.layout.feed_detail_act, null);
					WebView webView = (WebView) view.findViewById(R.id.webView);
					curWebView = webView;
					webView.setWebViewClient(webViewClient);
					WebSettings webSettings = webView.getSettings();

					webSettings.setJavaScriptEnabled(true);
					webSettings.setAllowFileAccess(false);

					webSettings.setDefaultTextEncodingName("utf-8");
					webSettings.setBuiltInZoomControls(false);
					
					// 与js交互
					webView.addJavascriptInterface(new WebViewUtil.JavascriptInterface(context), "jsInterface");

					webView.setVisibility(View.VISIBLE);
					webView.loadDataWithBaseURL(null, (String) feedContentMap.get("message"), "text/html", "UTF-8", "about:blank");

					webView.setOnTouchListener(onTouchlistener);
					llHeader.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				} else if (idtype.contains("videoid")) {
					llLlTitle.setVisibility(View.VISIBLE);
					View view = LayoutInflater.from(FeedDetailActivity.this).inflate(R.layout.feed_detail_item_pic_one, null);
					TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
					ImageView ivPic = (ImageView) view.findViewById(R.id.pic);
					tvContent.setText((String) feedContentMap.get("message"));
					if (((String) feedContentMap.get("pic")).startsWith("http://")) {
						wxPicUrl = (String) feedContentMap.get("pic");
						ivPic.setImageBitmap(LoadBitmapMgr.getInstance().loadBitmap((String) feedContentMap.get("pic"), ivPic, null));
						final String videourl = (String) feedContentMap.get("videourl");
						ivPic.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent it = new Intent();
								it.setAction(Intent.ACTION_VIEW);
								Uri CONTENT_URI_BROWSERS = Uri.parse(videourl.contains("http://") ? videourl : "http://www.baidu.com");
								it.setData(CONTENT_URI_BROWSERS);
								startActivity(it);
							}
						});
					} else {
						ivPic.setImageDrawable(null);
						ivPic.setVisibility(View.GONE);
					}
					llHeader.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				} else if (idtype.contains("eventid")) {
					llLlTitle.setVisibility(View.VISIBLE);
					ivLocation.setVisibility(View.VISIBLE);
					// Events put the start time and location under the subject in the title, and
					// show the location pin.
					tvTitle.setText(!title.equals("") ? title+"\n时间："
							+ (String) feedContentMap.get("starttime")+"\n地点：" + (String) feedContentMap.get("location") : "无标题");
					View view = LayoutInflater.from(FeedDetailActivity.this).inflate(R.layout.feed_detail_act, null);
					WebView webView = (WebView) view.findViewById(R.id.webView);

					// The event detail page shows the loading dialog between page start and page
					// finish.
					WebViewUtil.config(context, webView, new WebViewUtil.OnWebLoadLintener() {
						
						@Override
						public void onReceivedTitle(String webTitle) {
						}
						
						@Override
						public void onProgressChanged(int newProgress) {
						}
						
						@Override
						public void onPageStarted(String url) {
							showLoadingDialog();
						}
						
						@Override
						public void onPageFinished(String url) {
							hideLoadingDialog();
						}

						@Override
						public boolean onAppForwordUrl(String url) {
							boolean isApp = false;
							// A URL that ends in "todaytopic_family" (matches needs the whole
							// string) opens photo publishing for this item's "topicid"; the return
							// value reports whether the URL was taken over here.
							if (url.matches(".*todaytopic_family")) {
								isApp = true;
								IConfigInfo iConfig = new IConfigInfo();
								iConfig.setIdtype("photoid");
								iConfig.setTopicid((String) feedContentMap.get("topicid"));
								iConfig.setJoinTopic(true);
								showSelPhotoDialogToPub(iConfig, null, true);
							}
							return isApp;
						}
					});

					webView.setVisibility(View.VISIBLE);
					webView.loadDataWithBaseURL(null, (String) feedContentMap.get("detail"), "text/html", "UTF-8", "about:blank");
					webView.setOnTouchListener(onTouchlistener);
					llHeader.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					// The event poster becomes the share image only when it is an http URL.
					if (((String) feedContentMap.get("poster")).startsWith("http://")) {
						wxPicUrl=(String) feedContentMap.get("poster");
					}
					// Opens the map with the "lat" and "lng" strings as they arrived from the
					// server.
					ivLocation.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent(FeedDetailActivity.this, MapActLocationActivity.class);
							intent.putExtra("latitude", (String) feedContentMap.get("lat"));
							intent.putExtra("longitude", (String) feedContentMap.get("lng"));
							intent.putExtra("locationName", (String) feedContentMap.get("location"));
							startActivity(intent);
						}
					});
				}
			} else if (dataInfo.error != 0) {
				// A non-zero server error shows the server's message; an empty map with error 0 is
				// treated as a network failure.
				ToastUtil.show(getApplicationContext(), dataInfo.msg);
			} else {
				TipsUtil.showNetToast(FeedDetailActivity.this);
			}

		}
	}

	/**
	 * Infinite scroll for comments, assuming pages of 10. Once isOver is set it stays set for this
	 * listener instance; a reload after posting installs a new one.
	 */
	private class ScrollListener implements OnScrollListener {
		private int listViewLastItem = 0;
		private boolean isOver = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// A count that is not a multiple of 10, or zero, means the last page has arrived: 23
			// gives 23 % 10 = 3, so no more loads; 20 can still load page 3.
			if (mAdapter.getCount() % 10 > 0 || mAdapter.getCount() == 0) {
				footerView.hideAll();
				isOver = true;
			}
			// ListView positions include the header view, so this index is one ahead of the
			// adapter index.
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (!isOver) {
				if (!isLoading) {
					// Loads the next page when scrolling stops with the last visible position
					// within 5 of the adapter count; with 20 items, position 15 or later triggers
					// it.
					if (listViewLastItem >= mAdapter.getCount() - 5 && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						footerView.showLoading();
						new GetFeedCommentListTask().execute();
					}
				}
			}
		}
	}

	/**
	 * Posts a comment with an optional voice clip. Construction runs on the UI thread and clears
	 * the input field and its hint at once, before the request is sent.
	 */
	class postCommentTask extends AsyncTask<Integer, Integer, String> {

		String jsonStr;
		String message;
		String soundpath;
		float soundtime;

		/**
		 * Text-only comments pass a length of 0 and an empty path, so doInBackground skips the
		 * voice upload.
		 */
		public postCommentTask(String message) {
			this(message, 0, "");
		}

		public postCommentTask(String message, float soundtime, String soundpath) {
			this.message = message;
			this.soundtime = soundtime;
			this.soundpath = soundpath;
			etComment.setText("");
			etComment.setHint("评论");
		}

		@Override
		protected void onPreExecute() {
			ToastUtil.show(FeedDetailActivity.this, "发送中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// The clip is uploaded first and its soundid attached to the comment. If the upload
			// yields no positive id, jsonStr is nulled, the comment is not posted, and
			// onPostExecute shows the upload-failure toast.
			int soundid = -1;
			if (!(soundpath == null || soundpath.equals(""))) {
				jsonStr = HttpService.uploadSound(soundtime, soundpath);
				soundid = getSoundid(jsonStr);
				if (soundid <= 0) {
					jsonStr = null;
					return null;
				}
			}
			jsonStr = postComment(message, soundid);

			return null;
		}

		/**
		 * Returns -1 for a null or empty reply, a non-zero "error", or unparsable JSON; otherwise
		 * data.soundid.
		 */
		private int getSoundid(String jsonStr) {
			System.out.println(jsonStr);
			int soundid = -1;
			try {
				if (jsonStr != null && !jsonStr.equals("")) {
					JSONObject resultData = new JSONObject(jsonStr);
					int error = resultData.getInt("error");
					if (error == 0) {
						soundid = resultData.getJSONObject("data").getInt("soundid");
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return soundid;
		}

		private String postComment(String message, int soundid) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", id);
			map.put("idtype", idtype);
			map.put("message", message);
			// Without a clip the "soundid" field is sent as an empty string rather than -1.
			map.put("soundid", soundid<=0 ? "" : String.valueOf(soundid));
			map.put("m_auth", Urls.M_AUTH);

			List<NameValuePair> requestList = new ArrayList<NameValuePair>();

			Set<String> keySet = map.keySet();
			for (String key : keySet) {
				String value = map.get(key);
				requestList.add(new BasicNameValuePair(key, value));
			}

			String jsonResult = NetHelper.post(Urls.getComment(), requestList);
			return jsonResult;
		}

		@Override
		protected void onPostExecute(String str) {
			// A null or blank reply means the upload or the post failed. On success page, flag and
			// isLoading are reset so the reload fetches page 1 and replaces the list; a server
			// error shows its "msg"; parse errors are only printed.
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(FeedDetailActivity.this);
			} else {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int code = result.getInt("error");
					if (code == 0) {
						interactNum++;
						ToastUtil.show(FeedDetailActivity.this, "评论成功！");
						page = 1;
						flag = 0;
						isLoading = false;
						new GetFeedCommentListTask().execute();
					} else {
						ToastUtil.show(FeedDetailActivity.this, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Updates the love list in onPreExecute, from the star state set in onClick, before the
	 * request goes out.
	 */
	class postCollectFeedTask extends AsyncTask<Integer, Integer, String> {

		String jsonStr;

		@Override
		protected void onPreExecute() {
			List<MapBean> loveuserMap = (List<MapBean>) feedContentMap.get("loveuser");

			// Selected: the user's own entry is appended, and "loveuser" is created if it was
			// absent. Unselected: the first entry with the user's uid is removed, and interactNum
			// drops only if one was found.
			if (ibBtnStar.isSelected()) {
				interactNum++;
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
				if (loveuserMap != null && loveuserMap.size() > 0) {
					for (int i = 0; i < loveuserMap.size(); i++) {
						if (loveuserMap.get(i).get("uid").equals(UserInfo.getInstance(context).getUid())) {
							loveuserMap.remove(i);
							interactNum--;
							break;
						}
					}
				}
			}

			String loveuserNames = "";
			List<MapBean> loveuserMap_ = (List<MapBean>) feedContentMap.get("loveuser");
			if (loveuserMap_ != null && loveuserMap_.size() > 0) {
				for (int i = 0; i < loveuserMap_.size(); i++) {
					MapBean mapBean = loveuserMap_.get(i);
					loveuserNames += mapBean.get("name") + (i != loveuserMap_.size() - 1 ? "," : "");
				}
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postCollectFeed();
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			// Success shows nothing, because the star and love list were already updated; only
			// failures produce a toast.
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(FeedDetailActivity.this);
			} else {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int code = result.getInt("error");
					if (code != 0) {
						ToastUtil.show(FeedDetailActivity.this, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * "type" is 1 to collect and 0 to uncollect. It is read from the star when doInBackground
	 * runs, so it follows the star's state at send time.
	 */
	private String postCollectFeed() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("idtype", idtype);
		map.put("type", ibBtnStar.isSelected() ? "1" : "0");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		String jsonResult = NetHelper.post(Urls.getCollectFeed(), requestList);
		return jsonResult;
	}

	/**
	 * Joins an event; on success it counts the interaction and reloads the comments from page 1,
	 * like a posted comment.
	 */
	class postAttendActTask extends AsyncTask<Integer, Integer, String> {

		String jsonStr;
		String message;

		public postAttendActTask(String message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			ToastUtil.show(FeedDetailActivity.this, "发送中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postAttendAct(message);
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(FeedDetailActivity.this);
			} else {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int code = result.getInt("error");
					if (code == 0) {
						interactNum++;
						ToastUtil.show(FeedDetailActivity.this, "参加成功！");
						page = 1;
						flag = 0;
						isLoading = false;
						new GetFeedCommentListTask().execute();
					} else {
						ToastUtil.show(FeedDetailActivity.this, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private String postAttendAct(String message) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		// The idtype and message are fixed values here, whatever the item's own idtype.
		map.put("idtype", "eventid");
		map.put("message", "参与了活动");
		map.put("come", "android");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		String jsonResult = NetHelper.post(Urls.getAttendAct(), requestList);
		return jsonResult;
	}

	/**
	 * On success it returns RESULT_OK with the launching intent and closes the screen.
	 */
	class postDeleteDetailTask extends AsyncTask<Integer, Integer, String> {

		String jsonStr;

		@Override
		protected void onPreExecute() {
			ToastUtil.show(FeedDetailActivity.this, "删除中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postDeleteDetail();
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(FeedDetailActivity.this);
			} else {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int code = result.getInt("error");
					if (code == 0) {
						ToastUtil.show(FeedDetailActivity.this, "删除帖子成功！");
						Intent intent = getIntent();
						setResult(RESULT_OK, intent);
						finish();
					} else {
						ToastUtil.show(FeedDetailActivity.this, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	private String postDeleteDetail() {
		// Derives the type name: "photoid" becomes "photo", so the id is sent as "photoid" to the
		// URL built for "photo"; "reblogid" first loses "re" and then "id", giving "blog".
		String acType = idtype.replace("re", "").replaceAll("id$", "");
		Map<String, String> map = new HashMap<String, String>();
		map.put(acType + "id", id);
		map.put("deletesubmit", "1");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		String jsonResult = NetHelper.post(Urls.getDeleteDetail(acType), requestList);
		return jsonResult;
	}

	/**
	 * On rotation the bottom bar width is reapplied, and a photo header is built again for the new
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		changeDrawerByOrientation();

		changeViewByOrientation();

		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Landscape fixes the bottom bar at 320 dp; portrait makes it full width; other orientation
	 * values leave it unchanged.
	 */
	private void changeDrawerByOrientation() {
		int ori = getResources().getConfiguration().orientation; // 获取屏幕方向
		if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			ViewGroup.LayoutParams lParams = llLlBottom.getLayoutParams();
			lParams.width = DisplayUtil.dip2px(context, 320);
			llLlBottom.setLayoutParams(lParams);
		} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
			ViewGroup.LayoutParams lParams = llLlBottom.getLayoutParams();
			lParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			llLlBottom.setLayoutParams(lParams);
		}
	}

	/**
	 * Photo items only: builds photoUrls from every "piclist" entry and a header view from the
	 * first picture.
	 */
	private void changeViewByOrientation() {
		if (feedContentMap == null || feedContentMap.size() <= 0) {
			return;
		}
		if (idtype.contains("photoid")) {
			List<Map<String, String>> picList = (List<Map<String, String>>) feedContentMap.get("piclist");
			photoUrls = new ArrayList<String>();
			if (picList != null && picList.size() > 0) {
				// 照片组
				for (int i = 0; i < picList.size(); i++) {
					Map<String, String> picMap = picList.get(i);
					photoUrls.add(picMap.get("pic"));
					// Pictures after the first are loaded into throwaway ImageViews only to warm
					// the loader; the first goes straight into ivPic.
					if (i > 0) {
						LoadBitmapMgr.getInstance().loadBitmap(picMap.get("pic"), new ImageView(context), null);
					}

					if (i == 0) {
						View view = null;
						wxPicUrl=picMap.get("pic");
						// The aspect ratio is width / (height + 0.5), so a height of 0 cannot
						// divide by zero.
						float width = Float.parseFloat(picMap.get("width"));
						float height = Float.parseFloat(picMap.get("height"));
						int ori = context.getResources().getConfiguration().orientation; // 获取屏幕方向
						if (ori == Configuration.ORIENTATION_LANDSCAPE) {
							// Landscape: a ratio under 1.33 uses the land2 layout. 600x800 gives
							// 0.75, so land2; 800x600 gives about 1.332, so the port layout.
							if ((width / (0.5f + height)) < 1.33f) {
								view = LayoutInflater.from(this).inflate(R.layout.feed_detail_pic_land2, null);
							} else {
								view = LayoutInflater.from(this).inflate(R.layout.feed_detail_pic_port, null);
							}
						} else if (ori == Configuration.ORIENTATION_PORTRAIT) {
							// Portrait: a ratio over 0.8 uses port2 with the picture block as tall
							// as the screen is wide; 1000x1000 gives about 0.9995, so port2, while
							// 600x1000 gives about 0.6, so port.
							if ((width / (0.5f + height)) > 0.8f) {
								view = LayoutInflater.from(this).inflate(R.layout.feed_detail_pic_port2, null);
								RelativeLayout rlPic = (RelativeLayout) view.findViewById(R.id.rlPic);
								ImageView ivPic = (ImageView) view.findViewById(R.id.pic);
								ViewGroup.LayoutParams ivParams = ivPic.getLayoutParams();
								ivParams.height = screenWidth;
								ivPic.setLayoutParams(ivParams);

								ViewGroup.LayoutParams rlParams = rlPic.getLayoutParams();
								rlParams.height = screenWidth;
								rlPic.setLayoutParams(rlParams);
							} else {
								view = LayoutInflater.from(this).inflate(R.layout.feed_detail_pic_port, null);
							}
						}

						final int showIndex = i;
						TextView tvContent = (TextView) view.findViewById(R.id.tvContent);
						ImageView ivPic = (ImageView) view.findViewById(R.id.pic);
						ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
						ImageView ivVip = (ImageView) view.findViewById(R.id.ivVip);
						TextView tvUserName = (TextView) view.findViewById(R.id.tvUserName);
						TextView tvNickName = (TextView) view.findViewById(R.id.tvNickName);
						TextView tvTime = (TextView) view.findViewById(R.id.tvTime);

						ImageView ivShowAll = (ImageView) view.findViewById(R.id.ivShowAll);
						TextView tvPicNum = (TextView) view.findViewById(R.id.tvPicNum);
						LinearLayout llPicNum = (LinearLayout) view.findViewById(R.id.llPicNum);
						final ProgressAroundView btnPlayOrPause = (ProgressAroundView) view.findViewById(R.id.btnPlayOrPause);
						btnPlayOrPause.setShowPercentage(false);

						// With a single photo the count badge is hidden, which also removes it as
						// a way into the image viewer.
						if (picList.size() == 1) {
							llPicNum.setVisibility(View.GONE);
						}
						tvPicNum.setText(picList.size() + "");

						ivAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap((String) feedContentMap.get("avatar"), ivAvatar, null));
						tvUserName.setText((String) feedContentMap.get("name"));
						String vipstatus = (String) feedContentMap.get("vipstatus");
						if (!vipstatus.equals("")) {
							ivVip.setVisibility(View.VISIBLE);
							ivVip.setSelected(vipstatus.equals("family"));
						} else {
							ivVip.setVisibility(View.GONE);
						}
						String note = (String) feedContentMap.get("note");
						tvNickName.setText((note != null && !note.equals("")) ? "(" + note + ")" : "");
						tvTime.setText((String) feedContentMap.get("dateline"));
						String subject = (String) feedContentMap.get("subject");
						if (subject.equals("")) {
							subject = "无标题";
						}
						tvContent.setText(subject);

						LoadBitmapMgr.getInstance().loadBitmap(picMap.get("pic"), ivPic, new AbsBitmapMgr.ImageCallBack() {
							@Override
							public void setImage(Bitmap bitmap, String url, ImageView imageView) {
								// The bitmap is applied only while the view's tag still equals the
								// loaded URL, so a late result cannot replace a newer image.
								if (url.equals((String) imageView.getTag())) {
									imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
									imageView.setImageBitmap(bitmap);
								}
							}
						});

						llHeader.addView(view, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

						// The show-all icon and the count badge open the image viewer at index 0
						// with every URL and the item's audio.
						OnClickListener onClickListener = new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(FeedDetailActivity.this, FeedDetailImageActivity.class);
								intent.putExtra("uid", (String) feedContentMap.get("uid"));
								intent.putExtra("idtype", idtype);
								intent.putExtra("showIndex", showIndex);
								intent.putExtra("photoid", (String) feedContentMap.get("photoid"));
								intent.putExtra("message", (String) feedContentMap.get("message"));
								intent.putStringArrayListExtra("photoUrls", photoUrls);
								intent.putExtra("AudioPhoto", (AudioPhoto) feedContentMap.get("AudioPhoto"));
								startActivity(intent);
							}
						};
						ivShowAll.setOnClickListener(onClickListener);
						llPicNum.setOnClickListener(onClickListener);
						ivAvatar.setOnClickListener(new AvatarClickListener((String) feedContentMap.get("uid")));
						tvUserName.setOnClickListener(new AvatarClickListener((String) feedContentMap.get("uid")));
						// The play button appears only when the item has an AudioPhoto with a
						// non-empty URL. If the clip is already playing, for example when the
						// header is rebuilt after rotation, the pause icon and the progress are
						// restored from SoundPlayer.
						final AudioPhoto audioPhoto = (AudioPhoto) feedContentMap.get("AudioPhoto");
						if ((audioPhoto == null || audioPhoto.getAudioUrl().equals(""))) {
							btnPlayOrPause.setVisibility(View.GONE);
						} else {
							btnPlayOrPause.setVisibility(View.VISIBLE);

							if (audioPhoto.isPlaying()) {
								btnPlayOrPause.setImageResource(R.drawable.feed_btn_audiopause);
								btnPlayOrPause.setTotalTime(SoundPlayer.getInstance().getDuration());
								btnPlayOrPause.setProgressAndStartTiming(SoundPlayer.getInstance().getProgress());
							} else {
								btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
							}

							btnPlayOrPause.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									// A tap stops a playing clip and resets the ring; otherwise
									// the clip's cached path is looked up through SoundMgr and
									// played.
									if (audioPhoto.isPlaying()) {
										btnPlayOrPause.stopTiming();
										btnPlayOrPause.setProgress(0);
										SoundPlayer.getInstance().stop();
										audioPhoto.setPlaying(false);
										btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
									} else {
										SoundMgr.getInstance().getSoundPath(audioPhoto.getAudioUrl(), new SoundMgr.SoundCallBack() {

											@Override
											public void onFoundCachePath(final String url, String cachePath) {
												SoundPlayer.getInstance().playMusic(cachePath, new SoundPlayer.OnCompleteItf() {

													@Override
													public void OnUnComplete() {
														btnPlayOrPause.setProgress(0);
														btnPlayOrPause.stopTiming();
														btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
														audioPhoto.setPlaying(false);
													}

													@Override
													public void OnPreStart(int duration) {
														audioPhoto.setPlaying(true);
														btnPlayOrPause.setImageResource(R.drawable.feed_btn_audiopause);
														Intent intent = new Intent("start_sound_broadcast_action");
														sendBroadcast(intent);
														// Total time is the player's duration, or the stored
														// length in seconds × 1000 when the duration is -1:
														// 3.5 s gives 3500 ms.
														btnPlayOrPause.setTotalTime(duration != -1 ? duration : audioPhoto.getAudioTime() * 1000);
														btnPlayOrPause.startTiming();
													}

													@Override
													public void OnComplete() {
														btnPlayOrPause.setProgress(0);
														btnPlayOrPause.stopTiming();
														btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
														audioPhoto.setPlaying(false);
													}
												});
											}
										});
									}

								}
							});

						}

						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								changeView();
							}

						});
					}
				}
			} else {
				llLlTitle.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Opens the family card for the uid given at construction, which here is the item's "uid" from
	 * the server, not the activity-level uid.
	 */
	class AvatarClickListener implements OnClickListener {
		String uid;

		public AvatarClickListener(String uid) {
			this.uid = uid;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, MoreFamilyCardActivity.class);
			intent.putExtra("uid", uid);
			context.startActivity(intent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The comment list is passed to clearList and the adapter dropped before the superclass
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		clearList(mListItems);
		mAdapter = null;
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
