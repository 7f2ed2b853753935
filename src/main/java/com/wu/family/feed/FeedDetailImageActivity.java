/*
 * Shows a feed post's images full-screen in a swipeable gallery, with a bottom toolbar for going
 * back, reposting and saving the current image, plus an optional play/stop control for audio
 * attached to the post. onCreate reads the launch extras, then initView builds the gallery and
 * audio control, initEvent wires the toolbar buttons, and a broadcast receiver is registered that
 * onDestroy later unregisters. The AudioPhoto's playing flag is the state shared by the play
 * button, the SoundPlayer callbacks and the stop broadcast. Repost either opens a two-choice
 * dialog or goes straight to PublishActivity, depending on an intent flag.
 */
package com.wu.family.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.norrivex.view.ProgressAroundView;
import com.wu.family.R;
import com.wu.family.config.UserInfo;
import com.wu.family.model.AudioPhoto;
import com.wu.family.model.Msg;
import com.wu.family.model.RepostFeed;
import com.wu.family.more.MoreFamilyListSelectActivity;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.audio.SoundMgr;
import com.wu.family.utils.audio.SoundPlayer;
import com.wu.family.utils.ze.LoadBitmapMgr;
import com.wu.family.views.MyGallery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FeedDetailImageActivity extends Activity implements View.OnClickListener,View.OnTouchListener {
	private MyGallery gallery;
	
	private ImageButton ibBtnBack;			//返回
	private ImageButton ibBtnRepost;		//转采(转发)
	private ImageButton ibBtnDownload;		//下载
	private ProgressAroundView btnPlayOrPause;
	private LinearLayout llLlBottom;
	
	private GalleryAdapter mAdapter; 
	
	private Animation upAnimation;
	private Animation dowmAnimation;
	
	private String uid;//发帖人uid，用于判断是否为自己的帖子
	private Context context;
	private boolean isFromDialog = false;//是否弹出对话框供用户选择：转发到家人，转发到动态，否则直接转发到动态
	
	private String idType;
	private String photoid;             //动态图片id，提供给发布器
	private String message;
	private ArrayList<String> photoUrls;
	/**
	 * Position to open on. It defaults to 0 when the extra is absent and is applied in initView
	 * only when it is below the URL count.
	 */
	private int showIndex;
	
	/**
	 * Null when the launching intent carries no AudioPhoto. Its playing flag decides whether a tap
	 * on the play control stops or starts audio.
	 */
	AudioPhoto audioPhoto = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_detail_image);
		
		uid = getIntent().getStringExtra("uid");
		// An absent extra becomes an empty string, so uid is never null when it is compared in
		// onClick or copied into a RepostFeed.
		uid = uid != null ? uid : "";

		context = this;	
		isFromDialog = getIntent().getBooleanExtra("isFromDialog", false);
		
		idType = getIntent().getStringExtra("idtype");
		
		photoid = getIntent().getStringExtra("photoid");
		message = getIntent().getStringExtra("message");
		photoUrls = getIntent().getStringArrayListExtra("photoUrls");
		showIndex = getIntent().getIntExtra("showIndex", 0);
		audioPhoto = (AudioPhoto)getIntent().getSerializableExtra("AudioPhoto");
		
		// initView runs first because initEvent attaches listeners to the views it looks up, and
		// the receiver, registered last, updates btnPlayOrPause.
		initView();
		initEvent();
		registerBroadcastReceiver();
	}
	
	private void registerBroadcastReceiver(){
		IntentFilter f = new IntentFilter();
		f.addAction("start_sound_broadcast_action");
		f.addAction("stop_sound_broadcast_action");
		this.registerReceiver(mReciever, f);
	}
	
	/**
	 * On a stop broadcast it resets the ring to zero, shows the play icon and clears the playing
	 * flag. Any exception, for example from a screen without audio, is caught and logged.
	 */
	BroadcastReceiver mReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if(action.equals("stop_sound_broadcast_action")){
					btnPlayOrPause.stopTiming();
					btnPlayOrPause.setProgress(0);
					audioPhoto.setPlaying(false);
					btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
				}
				if(action.equals("start_sound_broadcast_action")){
					
				}
			} catch (Exception e) {
				Log.d("Output:",e.toString());
			}
		}
	};

	private void initView() {
		llLlBottom = (LinearLayout)findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton)findViewById(R.id.btnBack);
		ibBtnRepost = (ImageButton)findViewById(R.id.btnRepost);
		ibBtnDownload = (ImageButton)findViewById(R.id.btnDownload);
		btnPlayOrPause = (ProgressAroundView)findViewById(R.id.btnPlayOrPause);
		gallery = (MyGallery) findViewById(R.id.mygallery);
		//关闭gallery的渐变边缘
	    gallery.setVerticalFadingEdgeEnabled(false);
	    gallery.setHorizontalFadingEdgeEnabled(false);
	    
	    mAdapter = new GalleryAdapter(this, photoUrls);
		gallery.setAdapter(mAdapter);
		
		// A showIndex past the end, for example 5 with three URLs, is ignored and the gallery
		// keeps its default selection.
		if(showIndex < photoUrls.size()){
			gallery.setSelection(showIndex);
		}
				
		upAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_in300);
		dowmAnimation = AnimationUtils.loadAnimation(this, R.anim.push_bottom_out300);
		// The hide animation sets the toolbar to GONE only when it ends, so the bar stays visible
		// while it slides out.
		dowmAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				llLlBottom.setVisibility(View.GONE);
			}
		});
		
		gallery.setOnSingleClickInterface(new MyGallery.OnSingleClickInterface() {
			
			@Override
			public void onSingleClick(int postion) {
				// A single tap toggles the toolbar: slide in and show it when it is gone,
				// otherwise start the slide-out that hides it at its end.
				if(llLlBottom.getVisibility() == View.GONE) {
					llLlBottom.startAnimation(upAnimation);		
					llLlBottom.setVisibility(View.VISIBLE);
				}else {
					llLlBottom.startAnimation(dowmAnimation);
				}
			}
		});
		
		// The play control keeps its layout visibility unless an AudioPhoto with a non-empty audio
		// URL was passed.
		if(audioPhoto == null || audioPhoto.getAudioUrl().equals("")){
			
		}
		else{
			btnPlayOrPause.setVisibility(View.VISIBLE);
			// If the audio is already playing when the screen opens, the ring resumes from the
			// player's current progress against its duration.
			if(audioPhoto.isPlaying())
			{
				btnPlayOrPause.setImageResource(R.drawable.feed_btn_audiopause);
				btnPlayOrPause.setTotalTime(SoundPlayer.getInstance().getDuration());
				btnPlayOrPause.setProgressAndStartTiming(SoundPlayer.getInstance().getProgress());
			}
			else{
				btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
			}
			btnPlayOrPause.setOnClickListener(new View.OnClickListener() 
			{	
				@Override
				public void onClick(View v) 
				{
					// A tap while playing stops the player at once and resets the ring and icon
					// without waiting for a player callback.
					if(audioPhoto.isPlaying())
					{
						btnPlayOrPause.stopTiming();
						btnPlayOrPause.setProgress(0);
						SoundPlayer.getInstance().stop();
						audioPhoto.setPlaying(false);
						btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
					}
					else
					{
						// Playback starts only after SoundMgr yields a local path for the URL. The
						// flag and icon are set and the start broadcast is sent before playMusic
						// is called.
						SoundMgr.getInstance().getSoundPath(audioPhoto.getAudioUrl(), new SoundMgr.SoundCallBack() {
							@Override
							public void onFoundCachePath(String url, String path) {
								audioPhoto.setPlaying(true);
								btnPlayOrPause.setImageResource(R.drawable.feed_btn_audiopause);
								Intent intent = new Intent("start_sound_broadcast_action");
								context.sendBroadcast(intent);		
								SoundPlayer.getInstance().playMusic(path, new SoundPlayer.OnCompleteItf() {
									
									@Override
									public void OnComplete() {
										btnPlayOrPause.stopTiming();
										btnPlayOrPause.setProgress(0);
										btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
										audioPhoto.setPlaying(false);
									}
									
									@Override
									public void OnUnComplete() {
										btnPlayOrPause.stopTiming();
										btnPlayOrPause.setProgress(0);
										btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
										audioPhoto.setPlaying(false);
									}
									
									@Override
									public void OnPreStart(int duration) {
										// A duration of -1 falls back to the stored audio time
										// scaled by 1000, so 12 becomes 12000.0. Any other value
										// is used as given.
										btnPlayOrPause.setTotalTime(duration == -1 ? audioPhoto.getAudioTime() * 1000.0F : duration);
										btnPlayOrPause.startTiming();
									}
								});
							}
						});
					}
				}
			});
		}
	}
	
	private void initEvent() {
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnRepost.setOnClickListener(this);
		ibBtnDownload.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if( v == ibBtnBack ) {
			finish();
			overridePendingTransition(R.anim.alpha_low_up, R.anim.alpha_up_low);
		}else if( v == ibBtnRepost ) {
			// With the dialog, item 0 forwards the message entity to family members and item 1
			// republishes the current image through PublishActivity.
			if( isFromDialog ) {
				new AlertDialog.Builder(context)
				.setItems(new String[]{"转发给家人","转发到动态"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if( which == 0) {
							// The message entity comes from the launching intent, not from this
							// screen's own fields.
							Msg msgEntity = (Msg) getIntent().getSerializableExtra("MsgEntity");
							Intent intent1 = new Intent(context, MoreFamilyListSelectActivity.class);
							intent1.putExtra("MsgEntity", msgEntity);
							startActivity(intent1);
						}else {
							ImageView iv2 = new ImageView(context);
							// The bitmap for the selected gallery position is fetched through
							// LoadBitmapMgr with a temporary ImageView. When it returns null,
							// nothing is published.
							Bitmap bitmap4 = LoadBitmapMgr.getInstance().loadBitmap(photoUrls.get(gallery.getSelectedItemPosition()), iv2, null);
							if( bitmap4 != null ) {
								// The bitmap is written to a cache file so that PublishActivity
								// receives a file path rather than a remote URL.
								String imgPath = FilesTool.cacheBMP(bitmap4);
								
								Intent intent1 = new Intent(context, PublishActivity.class);
								intent1.putExtra("pidtype", "photoid");
								ArrayList<String> imgList = new ArrayList<String>();
								imgList.add(imgPath);
								intent1.putStringArrayListExtra("photourls", imgList);
								startActivity(intent1);
							}
						}
					}
				}).create().show();
			}else {
				// Without the dialog, reposting is refused for the user's own post and for any
				// idtype containing "eventid". Otherwise the post's id, text, images and audio go
				// to PublishActivity in a RepostFeed.
				if( UserInfo.getInstance(this).getUid().equals(uid) ) {
					ToastUtil.show(this, "亲！不能转采自己的帖子哦！");
				}else if( idType.contains("eventid") ){
					ToastUtil.show(this, "亲！活动不能转采哦！");
				}else{
					Intent intent = new Intent(this, PublishActivity.class);
					intent.putExtra("idtype", idType);
					// PublishActivity reads the post to repost from a RepostFeed.
					RepostFeed repostFeed = new RepostFeed();
					repostFeed.setIdtype(idType);
					repostFeed.setId(photoid);
					repostFeed.getUser().setUid(uid);
					repostFeed.setMessage(message);
					repostFeed.setPhotoUrls(photoUrls);
					repostFeed.setAudioPhoto(audioPhoto);
					intent.putExtra("RepostFeed", repostFeed);
					startActivity(intent);
				}
			}
		}else if( v == ibBtnDownload ) {
			
			int i = gallery.getSelectedItemPosition();
			ImageView iv = new ImageView(this);
			// As with reposting, saving happens only when LoadBitmapMgr returns a bitmap for the
			// selected item.
			Bitmap bitmap = LoadBitmapMgr.getInstance().loadBitmap(photoUrls.get(i), iv, null);
			if( bitmap != null ) {
				// The file name embeds the current time as 14 digits, from year to second, under
				// the Image folder of FilesTool.ROOT_PATH.
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				String date = format.format(new Date(System.currentTimeMillis()));
				String fileName = FilesTool.ROOT_PATH + "Image/" +"img"+ date+".jpg";
				FilesTool.cacheBMP(bitmap, fileName);
				// A duration of 0 is Toast.LENGTH_SHORT.
				Toast.makeText(FeedDetailImageActivity.this, "已经下载到sdcard/family/Image/文件夹", 0).show();
			}
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.i("lyc", "touched---------------");
		return false;
	}

	@Override
	protected void onDestroy() {
		// This pairs with the registration in onCreate, so the receiver is released with the
		// activity.
		if(mReciever != null){
			unregisterReceiver(mReciever);
		}
		super.onDestroy();
	}
}
