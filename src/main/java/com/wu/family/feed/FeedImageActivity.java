/*
 * Shows a post's photos in a full-screen swipeable gallery, with a bottom bar for going back,
 * reposting and saving the selected image, and a play/pause ring when the post carries audio.
 * onCreate copies the post's fields from the launching Intent and puts a mode marker ("publish" or
 * "nopublish") ahead of the photo list. FeedImageAdapter then removes that marker from the same
 * list object, so from then on indexes in photoUrls match gallery positions. Tapping a photo
 * toggles the bottom bar through a delayed Runnable. A receiver listens for sound start/stop
 * broadcasts, and onDestroy unregisters it and releases the adapter's bitmaps.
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
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.senab.photoview.gallery.CustomGallery;

public class FeedImageActivity extends Activity implements View.OnClickListener{

	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack,ibBtnRepost,ibBtnDownload;
	private ProgressAroundView btnPlayOrPause;
	private CustomGallery mGallery;
	/**
	 * Shared with FeedImageAdapter. It holds the marker at index 0 only until the adapter
	 * constructor removes it; after that, get(mGallery.getSelectedItemPosition()) gives the photo
	 * on screen.
	 */
	private ArrayList<String> photoUrls = new ArrayList<String>();

	private FeedImageAdapter mAdapter;
	/**
	 * Gallery position to open at. initView applies it only when it is below the photo count.
	 */
	private int showIndex;
	private Animation upAnimation,dowmAnimation;
	
	/**
	 * Chooses which repost flow the repost button runs: a two-item menu, or a RepostFeed handed to
	 * PublishActivity.
	 */
	private boolean isFromDialog = false;
	/**
	 * Copied from the Intent to build the RepostFeed. uid falls back to "" when the extra is
	 * absent.
	 */
	private String idType,photoid,message,uid;
	private Context context;
	/**
	 * May be null. Its playing flag is the state shared by the play button, the player callbacks
	 * and the broadcast receiver.
	 */
	AudioPhoto audioPhoto;
	/**
	 * Main-thread handler used only to delay and debounce the bottom-bar toggle.
	 */
	Handler mHandler = new Handler();
	
	@Override
	public void onClick(View v) {
		
		if(v == ibBtnBack){
			finish();
			// Called after finish() so that the fade pair replaces the default exit transition.
			this.overridePendingTransition(R.anim.alpha_low_up, R.anim.alpha_up_low);
		}else if(v == ibBtnRepost){
			
			// The first menu item forwards the Msg from the Intent to the family picker. The
			// second writes the selected photo's bitmap to a cache file and opens PublishActivity
			// with that single path.
			if(isFromDialog){
				new AlertDialog.Builder(context).setItems(new String[]{"转发给家人","转发到动态"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int which) {
						if(which ==0 ){
							Msg msgEntity = (Msg) getIntent().getSerializableExtra("MsgEntity");
							Intent intent = new Intent(context, MoreFamilyListSelectActivity.class);
							intent.putExtra("MsgEntity", msgEntity);
							startActivity(intent);
						}else{
							ImageView image = new ImageView(context);
							Bitmap bitmap = LoadBitmapMgr.getInstance().loadBitmap(photoUrls.get(mGallery.getSelectedItemPosition()),image, null);
							// If the loader gives back no bitmap, the menu choice does nothing.
							if(bitmap !=null ){
								String path = FilesTool.cacheBMP(bitmap);
								
								Intent intent = new Intent(context, PublishActivity.class);
								intent.putExtra("pidtype", "photoid");
								ArrayList<String> photoList = new ArrayList<String>();
								photoList.add(path);
								intent.putStringArrayListExtra("photourls", photoList);
								startActivity(intent);
							}
							
						}
					}
				}).create().show();
			}else{
			
				// Reposting your own post is refused with a toast, judged by comparing the
				// logged-in uid with the post's uid.
				if(UserInfo.getInstance(this).getUid().equals(uid)){
					ToastUtil.show(this, "亲！不能转采自己的帖子哦！");
					return;
				}
				
				// Id types containing "eventid" (events) are refused. idType comes straight from
				// the Intent here.
				if(idType.contains("eventid")){
					ToastUtil.show(this, "亲！活动不能转采哦！");
					return;
				}
					
				Intent intent = new Intent(this,PublishActivity.class);
				intent.putExtra("idtype", idType);
				// PublishActivity reads the post to repost from a RepostFeed.
				RepostFeed repostFeed = new RepostFeed();
				repostFeed.setIdtype(idType);
				repostFeed.setId(photoid);
				repostFeed.getUser().setUid(uid);
				repostFeed.setMessage(message);
				// By this point the list holds only photo entries, because the adapter has already
				// removed the marker.
				repostFeed.setPhotoUrls(photoUrls);
				repostFeed.setAudioPhoto(audioPhoto);
				intent.putExtra("RepostFeed", repostFeed);
				startActivity(intent);
			}
		}else if(v == ibBtnDownload){
			
			// Saves the selected photo under ROOT_PATH + "Image/" with a name of "img" plus a
			// 14-digit yyyyMMddHHmmss stamp plus ".jpg". Nothing is saved and no toast is shown if
			// the bitmap is null.
			int p = mGallery.getSelectedItemPosition();
			ImageView image = new ImageView(this);
			Bitmap bitmap = LoadBitmapMgr.getInstance().loadBitmap(photoUrls.get(p),image, null);
			
			if(bitmap!=null){
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				String filePath = FilesTool.ROOT_PATH+"Image/";
				String fileName = "img"+format.format(new Date(System.currentTimeMillis()))+".jpg";
				String fileCache = filePath+fileName;
				FilesTool.cacheBMP(bitmap, fileCache);
				Toast.makeText(this, "已经下载到sdcard/family/Image/文件夹",Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_image);
		String isPublish = getIntent().getStringExtra("isPublish");
		// The marker is added first and read by FeedImageAdapter's constructor, which picks
		// decoding mode from it.
		if(isPublish!=null&&isPublish.equals("publish")){
			photoUrls.add("publish");
		}else{
			photoUrls.add("nopublish");
		}
		uid = getIntent().getStringExtra("uid");
		if(uid ==null) uid = "";
		context = this;
		isFromDialog = getIntent().getBooleanExtra("isFromDialog", false);
		idType = getIntent().getStringExtra("idtype");
		photoid = getIntent().getStringExtra("photoid");
		message = getIntent().getStringExtra("message");
		// The "photoUrls" extra is required, because addAll on a null list throws.
		photoUrls.addAll(getIntent().getStringArrayListExtra("photoUrls"));
		showIndex = getIntent().getIntExtra("showIndex", 0);
		audioPhoto = (AudioPhoto) getIntent().getSerializableExtra("AudioPhoto");
		
		// Order matters: initEvent attaches listeners to views found in initView, and the receiver
		// touches btnPlayOrPause, so it is registered only after the views exist.
		initView();
		initEvent();
		registerBroadcastReceiver();
	}
	
	/**
	 * Both actions are registered, but the receiver acts only on the stop action.
	 */
	private void registerBroadcastReceiver(){
		IntentFilter filter = new IntentFilter();
    	filter.addAction("start_sound_broadcast_action");
    	filter.addAction("stop_sound_broadcast_action");
    	registerReceiver(mReciever, filter);
	}
	
	private void initView(){
		llLlBottom = (LinearLayout) this.findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) this.findViewById(R.id.btnBack);
		ibBtnRepost = (ImageButton) this.findViewById(R.id.btnRepost);
		ibBtnDownload = (ImageButton) this.findViewById(R.id.btnDownload);
		btnPlayOrPause = (ProgressAroundView) this.findViewById(R.id.btnPlayOrPause);

		mGallery = (CustomGallery) this.findViewById( R.id.gallery );
		mGallery.setVerticalFadingEdgeEnabled(false);
		mGallery.setHorizontalFadingEdgeEnabled(false);
		mAdapter = new FeedImageAdapter( this,photoUrls );
		mGallery.setAdapter(mAdapter);
		// The adapter has already removed the marker, so the size here is the photo count. With 3
		// photos and showIndex 3, no selection is made and the gallery stays at 0.
		if(showIndex<photoUrls.size())
		mGallery.setSelection(showIndex);
		
		upAnimation = AnimationUtils.loadAnimation( this, R.anim.push_bottom_in300 );
		dowmAnimation = AnimationUtils.loadAnimation( this, R.anim.push_bottom_out300 );
		// The slide-out hides the bar only when its animation ends, so it stays visible while
		// sliding. The slide-in path in runnable sets VISIBLE at once.
		dowmAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				llLlBottom.setVisibility(LinearLayout.GONE);
			}
		});
		
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Cancelling before reposting means several taps within 200 ms cause a single
				// toggle. For example, taps at 0 and 150 ms give one toggle at 350 ms.
				mHandler.removeCallbacks(runnable);
				mHandler.postDelayed(runnable, 200);
			}
		});
		
		// The audio button appears only when the audio URL is non-empty. getAudioUrl() must not
		// return null here.
		if(audioPhoto != null && !audioPhoto.getAudioUrl().equals("")){
			btnPlayOrPause.setVisibility(View.VISIBLE);
			// If the clip was already playing when this screen opened, the ring resumes from the
			// shared SoundPlayer's duration and current progress.
			if(audioPhoto.isPlaying()){
				btnPlayOrPause.setImageResource(R.drawable.feed_btn_audiopause);
				btnPlayOrPause.setTotalTime(SoundPlayer.getInstance().getDuration());
	        	btnPlayOrPause.setProgressAndStartTiming(SoundPlayer.getInstance().getProgress());
			}else{
				btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
			}
			btnPlayOrPause.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stop path: reset the ring, stop the shared player, clear the flag and show
					// the play icon.
					if(audioPhoto.isPlaying()){
			        	btnPlayOrPause.stopTiming();
			        	btnPlayOrPause.setProgress(0);
			        	SoundPlayer.getInstance().stop();
			        	audioPhoto.setPlaying(false);
			        	btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
					}else{
						// SoundMgr resolves the URL to a local path. Playback starts only in the
						// callback, after the start broadcast has been sent.
						SoundMgr.getInstance().getSoundPath(audioPhoto.getAudioUrl(), new SoundMgr.SoundCallBack() {
							@Override
							public void onFoundCachePath(String url, String path) {
								audioPhoto.setPlaying(true);
								btnPlayOrPause.setImageResource(R.drawable.feed_btn_audiopause);
								 Intent intent = new Intent("start_sound_broadcast_action");
						     	context.sendBroadcast(intent);
								SoundPlayer.getInstance().playMusic(path,new SoundPlayer.OnCompleteItf() {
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
										// A duration of -1 falls back to getAudioTime() * 1000.
										// For example, 12 becomes 12000, on the same scale as a
										// reported duration.
										btnPlayOrPause.setTotalTime(duration==-1?(audioPhoto.getAudioTime() * 1000f) : duration);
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
	
	private void initEvent(){
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnRepost.setOnClickListener(this);
		ibBtnDownload.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		if(mReciever != null)
		unregisterReceiver(mReciever);
		// Frees decoded bitmaps and LoadBitmapMgr entries for these photos before the Activity
		// goes away.
		mAdapter.recycle();
		super.onDestroy();
	}
	
	/**
	 * Toggles the bottom bar: if it is GONE, slide it in and show it; otherwise slide it out and
	 * let dowmAnimation's listener hide it.
	 */
	Runnable runnable=new Runnable(){
	    @Override  
	    public void run() {  
	    	if(llLlBottom.getVisibility() == LinearLayout.GONE){
	    		llLlBottom.startAnimation(upAnimation);
	    		llLlBottom.setVisibility(LinearLayout.VISIBLE);
	    	}else{
	    		llLlBottom.startAnimation(dowmAnimation);
	    	}
	    }
	};  
	
	/**
	 * On the stop action it resets the ring, the flag and the icon. Any exception, such as
	 * audioPhoto being null when the post has no audio, is caught and logged.
	 */
	BroadcastReceiver mReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	         
			try{
		        String intentAction = intent.getAction();//得到Intent_Action属性值
		          if(intentAction.equals("stop_sound_broadcast_action")) {
		        	  btnPlayOrPause.stopTiming();
		        	btnPlayOrPause.setProgress(0);
		        	audioPhoto.setPlaying(false);
					btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
		          }
		          else if(intentAction.equals("start_sound_broadcast_action")) {
		          }
			}catch(Exception e){
				Log.d("Output:",e.toString());
			}
		}
    };
}
