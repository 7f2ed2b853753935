/*
 * Shows a full-screen swipeable gallery of images with an optional voice clip. The images come
 * from paths passed in the launching intent or, when none are passed outside instagram mode, from
 * the list SDcardMediaUtil returns. onCreate reads the extras, then initView builds the adapter
 * and the audio button, initEvent wires clicks and the pinch handler, and the broadcast receiver
 * is registered; onDestroy removes that registration. A single tap toggles an animated bottom bar
 * with back and repost buttons. A two-finger pinch resizes the selected image by changing its
 * layout size.
 */
package com.wu.family.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.norrivex.view.ProgressAroundView;
import com.wu.family.R;
import com.wu.family.model.AudioPhoto;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.SDcardMediaUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.audio.SoundPlayer;
import com.wu.family.views.LocalBigImageLoader;
import com.wu.family.views.MyGallery;

import java.util.ArrayList;

public class FeedDetailImageLocalActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
	
	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack;
	private ImageButton ibBtnDownload;
	private ImageButton ibBtnRepost;
	private ProgressAroundView btnPlayOrPause;
	
	private Context context;
	
	private MyGallery gallery;
	
	private Animation upAnimation;
	private Animation dowmAnimation;
	private BaseAdapter mAdapter;
	private int showIndex;
	private ArrayList<String> photoUrls;
	
	AudioPhoto audioPhoto;
	
	/**
	 * Pinch state: isScale turns on once a second finger lands more than 5 px from the first,
	 * beforeLenght holds the finger spacing at the last applied step, and currentScale is the
	 * cumulative size factor of the selected image, starting at 1.
	 */
	private boolean isScale = false;
	
	private float beforeLenght = 0.0F;
	private float afterLenght = 0.0F;
	private float currentScale = 1.0F;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_detail_image);
		context = this;
		
		// The instagram flag must be read before initView, which picks the adapter from it. It
		// also decides whether a missing photoUrls extra falls back to the local image list.
		instagram=getIntent().getBooleanExtra("instagram", false);
		photoUrls=(ArrayList<String>) getIntent().getSerializableExtra("photoUrls");
		if (photoUrls==null&&!instagram) {
			photoUrls = SDcardMediaUtil.getImagesPathList(this);
		}
		// initView applies showIndex only when it is below the list size, so an out-of-range index
		// leaves the gallery on its default item.
		showIndex=getIntent().getIntExtra("showIndex", 0);
		audioPhoto = (AudioPhoto)getIntent().getSerializableExtra("AudioPhoto");
		
		initView();
		initEvent();
		
		registerBroadcastReceiver();
		
		if (photoUrls.size() == 0) {
			ToastUtil.show(context, "没有图片!");
		}
	}

	/**
	 * Listens for both sound actions, but only the stop action changes anything, resetting the
	 * play button. The matching unregister is in onDestroy.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("start_sound_broadcast_action");
		filter.addAction("stop_sound_broadcast_action");
		registerReceiver(mReciever, filter);
	}

	private void initView() {
		llLlBottom = ((LinearLayout) findViewById(R.id.llBottom));
		ibBtnBack = ((ImageButton) findViewById(R.id.btnBack));
		ibBtnRepost = ((ImageButton) findViewById(R.id.btnRepost));
		ibBtnDownload = ((ImageButton) findViewById(R.id.btnDownload));
		
		btnPlayOrPause = (ProgressAroundView)findViewById(R.id.btnPlayOrPause);
		
		ibBtnRepost.setVisibility(View.VISIBLE);
		ibBtnDownload.setVisibility(View.GONE);
		
		gallery = (MyGallery) findViewById(R.id.mygallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		
		if (instagram) {
			mAdapter = new GalleryInstagramAdapter(this, photoUrls);
		} else {
			mAdapter = new GalleryLocalAdapter(this, photoUrls);
		}
		gallery.setAdapter(mAdapter);
		if(showIndex<photoUrls.size())
			gallery.setSelection(showIndex);
		
		upAnimation = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_in300);
		dowmAnimation = AnimationUtils.loadAnimation(this,
				R.anim.push_bottom_out300);
		// Hiding waits for the end of the slide-out animation, so the bar stays visible while it
		// animates; showing sets VISIBLE at once, alongside the slide-in.
		dowmAnimation
				.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						llLlBottom.setVisibility(View.GONE);
					}
				});
		
		gallery.setOnSingleClickInterface(new MyGallery.OnSingleClickInterface() {
			
			public void onSingleClick(int position) {
				if (llLlBottom.getVisibility() == View.GONE) {
					llLlBottom.startAnimation(upAnimation);
					llLlBottom.setVisibility(View.VISIBLE);
				} else {
					llLlBottom.startAnimation(dowmAnimation);
				}
			}
		});
		
		// The audio button appears only for a photo with a non-empty audio path. If the clip is
		// already playing on entry, the button takes total time and current progress from the
		// shared SoundPlayer, so its ring continues instead of restarting.
		if (audioPhoto!=null&&!audioPhoto.getAudioPath().equals("")) {
			btnPlayOrPause.setVisibility(View.VISIBLE);
			
			if (audioPhoto.isPlaying()) {
				btnPlayOrPause.setImageResource(R.drawable.feed_btn_audiopause);
				btnPlayOrPause.setTotalTime(SoundPlayer.getInstance().getDuration());
				btnPlayOrPause.setProgressAndStartTiming(SoundPlayer.getInstance().getProgress());
			} else {
				btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
			}
			
			btnPlayOrPause.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping while playing stops playback and resets the ring. Otherwise the
					// start broadcast goes out before playMusic, and the callbacks below drive the
					// ring.
					if (audioPhoto.isPlaying()) {
						btnPlayOrPause.stopTiming();
						btnPlayOrPause.setProgress(0);
						SoundPlayer.getInstance().stop();
						audioPhoto.setPlaying(false);
						btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
					} else {
						
						audioPhoto.setPlaying(true);
						btnPlayOrPause.setImageResource(R.drawable.feed_btn_audiopause);
						Intent intent = new Intent("start_sound_broadcast_action");
						context.sendBroadcast(intent);
						
						SoundPlayer.getInstance().playMusic(audioPhoto.getAudioPath(),new SoundPlayer.OnCompleteItf() {
									public void OnComplete() {
										btnPlayOrPause.stopTiming();
										btnPlayOrPause.setProgress(0);
										btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
										audioPhoto.setPlaying(false);
									}

									public void OnPreStart(int duration) {
										// A reported duration of -1 falls back to the stored clip
										// length in seconds, so 12 becomes 12000 ms.
										btnPlayOrPause.setTotalTime(duration!=-1?duration:(audioPhoto.getAudioTime()*1000.0F));
										btnPlayOrPause.startTiming();
									}

									// Both completion paths restore the idle state: timer stopped,
									// progress 0, play icon, and playing flag cleared.
									public void OnUnComplete() {
										btnPlayOrPause.stopTiming();
										btnPlayOrPause.setProgress(0);
										btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
										audioPhoto.setPlaying(false);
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
		gallery.setOnTouchListener(this);
	}
	
	private class GalleryChangeListener  implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			currentScale = 1.0F;
			isScale = false;
			beforeLenght = 0.0F;
			afterLenght = 0.0F;
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	}

	public void onClick(View v) {
		if (v == ibBtnBack) {
			this.finish();
			overridePendingTransition(R.anim.alpha_low_up, R.anim.alpha_up_low);
		}  else if (v == ibBtnRepost){
			// A negative position means nothing is selected, so there is no photo to forward.
			if (gallery.getSelectedItemPosition() < 0) {
				return;
			}
			Intent intent=new Intent(this,PublishActivity.class);
			intent.putExtra("pidtype","photoid");
			// Only the currently selected path is forwarded, wrapped in a one-element list,
			// together with the instagram flag under insta.
			ArrayList<String> imgList=new ArrayList<String>();
			intent.putExtra("insta", instagram);
			imgList.add(photoUrls.get(gallery.getSelectedItemPosition()));
			intent.putStringArrayListExtra("photourls", imgList);
			startActivity(intent);
		}
	}

	
	/**
	 * Gives the Euclidean distance between the first two pointers. It is called only on
	 * pointer-down and on moves while scaling, when two fingers are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	public boolean onTouch(View v, MotionEvent event) {
		Log.i("lyc", "touched---------------");
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			
		case MotionEvent.ACTION_POINTER_DOWN:

			beforeLenght = spacing(event);
			
			// A second finger that lands within 5 px of the first does not start scaling.
			if (beforeLenght > 5F) {
				isScale = true;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (isScale) {
				afterLenght = spacing(event);
				if (afterLenght < 5F) {
					break;
				}
				// beforeLenght moves forward only when a step is applied, so small changes add up
				// until they pass 5 px. Example: spacing going from 200 to 285 gives a gap of 85
				// and a rate of 85/854 ≈ 0.0995, so currentScale goes from 1.0 to about 1.0995.
				float gapLenght = afterLenght - beforeLenght;
				if (gapLenght == 0) {
					break;
				}
				if (Math.abs(gapLenght) > 5F) {
					float scaleRate = gapLenght / 854.0F;
					
					ScaleAnimation myAnimation_Scale = new ScaleAnimation(this.currentScale, this.currentScale+scaleRate,
							this.currentScale, this.currentScale+scaleRate,
							Animation.RELATIVE_TO_SELF, 0.5F,
							Animation.RELATIVE_TO_SELF, 0.5F);		

					myAnimation_Scale.setDuration(100L);
					myAnimation_Scale.setFillAfter(true);
					myAnimation_Scale.setFillEnabled(true);

					this.currentScale += scaleRate;
					// The selected view is resized from a 480 by 854 base, so at scale 1.0995 it
					// becomes 527 by 938 after the int casts.
					gallery.getSelectedView().setLayoutParams(new Gallery.LayoutParams((int) (480.0F * this.currentScale),
						(int) (854.0F * this.currentScale)));


					
					beforeLenght = afterLenght;
				}
				// Consuming moves while scaling keeps the gallery from scrolling. Every other
				// event returns false and reaches the gallery's own handling.
				return true;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the pinch; currentScale keeps the scale reached for the next
			// pinch.
			isScale = false;
			break;

		default:
			break;
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		if(mReciever!=null){
			unregisterReceiver(mReciever);
		}
		// Releases the shared big-image loader after the receiver is removed.
		LocalBigImageLoader.getInstance().recycle();
		super.onDestroy();
	}
	
	
	BroadcastReceiver mReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Exceptions while handling a stop broadcast are only logged, for example when no
			// AudioPhoto was passed and audioPhoto is null.
			try{
				String action = intent.getAction();
				if (action.equals("stop_sound_broadcast_action")) {
					btnPlayOrPause.stopTiming();
					btnPlayOrPause.setProgress(0);
					audioPhoto.setPlaying(false);
					btnPlayOrPause.setImageResource(R.drawable.feed_btn_audioplay);
					
				} else if (action.equals("start_sound_broadcast_action")) {
				}
			}catch (Exception e) {
				Log.d("Output:", e.toString());
			}
		}
	};
	
	boolean instagram=false;
}
