/*
 * Shows one audio comment as a duration label and a play/stop icon, and toggles its playback when
 * the view is tapped. A tap either stops the shared SoundPlayer, or asks SoundMgr for a local path
 * for the clip's URL and plays that file; the player callbacks switch the icon and the Audio's
 * playing flag together. setAudio binds the data and writes to the child views found in init.
 */
package com.wu.family.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.model.Audio;
import com.wu.family.utils.audio.SoundMgr;
import com.wu.family.utils.audio.SoundPlayer;

public class AudioCommentView extends FrameLayout {
	private static final String TAG = AudioCommentView.class.getSimpleName();

	private Context mContext;
	// 布局控件
	private LinearLayout llAudio;
	private TextView tvAudioTime;
	private ImageView ivAudioIcon;

	/**
	 * Starts as an empty Audio, so a tap before setAudio reaches the player path; setAudio(null)
	 * makes later taps do nothing.
	 */
	private Audio audio = new Audio();
	public AudioCommentView(Context context) {
		super(context);
		mContext = context;
		init();
	}
	public AudioCommentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		// Skipped in the layout editor, so the child views stay null there and setAudio must not
		// be called.
		if (!isInEditMode()) {
			LayoutInflater.from(mContext).inflate(
					R.layout.audio_comment, this, true);

			llAudio = (LinearLayout) findViewById(R.id.llAudio);
			tvAudioTime = (TextView) findViewById(R.id.tvAudioTime);
			ivAudioIcon = (ImageView) findViewById(R.id.ivAudioIcon);

			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(audio == null)
						return;
					// The Audio's own flag picks the branch, and it turns true only in OnPreStart,
					// not at tap time.
					if(audio.isPlaying()){
						// Stops the singleton player, which is shared by every instance of this
						// view, not only this clip.
						SoundPlayer.getInstance().stop();
						audio.setPlaying(false);
						ivAudioIcon.setImageResource(R.drawable.audio_btn_play);
					}else{
						SoundMgr.getInstance().getSoundPath(audio.getAudioUrl(), new SoundMgr.SoundCallBack() {
							@Override
							public void onFoundCachePath(String url, String path) {
								SoundPlayer.getInstance().playMusic(path, new SoundPlayer.OnCompleteItf() {
									@Override
									public void OnPreStart(int width) {
										audio.setPlaying(true);
										ivAudioIcon.setImageResource(R.drawable.audio_btn_stop);
									}
									@Override
									public void OnComplete() {
										ivAudioIcon.setImageResource(R.drawable.audio_btn_play);
										audio.setPlaying(false);
									}
									@Override
									public void OnUnComplete() {
										ivAudioIcon.setImageResource(R.drawable.audio_btn_play);
										audio.setPlaying(false);
									}
								});
							}
						});
					}
				}
			});
		}
	}
	
	public Audio getAudio() {
		return audio;
	}
	public void setAudio(Audio audio) {
		this.audio = audio;
		if(audio != null){
			// The clip length goes through a string resource format, and the icon mirrors the
			// stored flag, so binding an Audio that is already playing shows the stop icon.
			tvAudioTime.setText(String.format(getResources().getString(R.string.audio_time_format), audio.getAudioTime()));
			if(audio.isPlaying())
				ivAudioIcon.setImageResource(R.drawable.audio_btn_stop);
			else
				ivAudioIcon.setImageResource(R.drawable.audio_btn_play);
		}
	}



}
