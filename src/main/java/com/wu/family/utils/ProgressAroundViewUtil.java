/*
 * Attaches a click handler to a ProgressAroundView that toggles playback of one AudioPhoto's
 * sound. A click while the photo is marked as playing stops the shared SoundPlayer, empties the
 * ring and restores the play icon. Otherwise it asks SoundMgr for a cached path and starts
 * playback, and the player's callbacks switch the icon, the playing flag and the ring timer. The
 * AudioPhoto's playing flag is the state that the click and the callbacks share.
 */
package com.wu.family.utils;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.norrivex.view.ProgressAroundView;
import com.wu.family.R;
import com.wu.family.model.AudioPhoto;
import com.wu.family.utils.audio.SoundMgr;
import com.wu.family.utils.audio.SoundPlayer;

public class ProgressAroundViewUtil {

	// 给环形按钮加点击事件
	public static void config(final Context context, final ProgressAroundView progArdView, final AudioPhoto audioPhoto, final int position) {
		progArdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag becomes true only in OnPreStart, so a second click before playback has
				// started takes the start branch again.
				if (audioPhoto.isPlaying()) {
					progArdView.stopTiming();
					progArdView.setProgress(0);
					SoundPlayer.getInstance().stop();
					audioPhoto.setPlaying(false);
					progArdView.setImageResource(R.drawable.feed_btn_audioplay);
				} else {
					// 获取声音path
					SoundMgr.getInstance().getSoundPath(audioPhoto.getAudioUrl(), new SoundMgr.SoundCallBack() {
						@Override
						public void onFoundCachePath(String url, String path) {
							SoundPlayer.getInstance().playMusic(path,
									new SoundPlayer.OnCompleteItf() {
										@Override
										public void OnPreStart(int duration) {
											audioPhoto.setPlaying(true);
											progArdView.setImageResource(R.drawable.feed_btn_audiopause);
											// Announces the start with the photo and its list
											// position, so that listeners know which item is
											// sounding.
											Intent intent = new Intent("start_sound_broadcast_action");
											intent.putExtra("AudioPhoto", audioPhoto);
											intent.putExtra("position", position);
											context.sendBroadcast(intent);
											// A duration of -1 means the player supplied none, so
											// the photo's own audio time is scaled by 1000
											// instead; for example, 5 gives 5000f.
											progArdView.setTotalTime(duration != -1? duration : audioPhoto.getAudioTime()*1000f);
											progArdView.startTiming();
										}

										@Override
										public void OnComplete() {
											progArdView.setProgress(0);
											progArdView.stopTiming();
											progArdView.setImageResource(R.drawable.feed_btn_audioplay);
											audioPhoto.setPlaying(false);
										}

										@Override
										public void OnUnComplete() {
											progArdView.setProgress(0);
											progArdView.stopTiming();
											progArdView.setImageResource(R.drawable.feed_btn_audioplay);
											audioPhoto.setPlaying(false);
										}
									});
						}
					});
				}
			}
		});
	};
	
}
