/*
 * Plays one audio file at a time through a single shared MediaPlayer and reports the result to an
 * optional callback. playMusic calls stop first, so any earlier callback gets OnUnComplete before
 * the new one is installed. release clears both the player and the callback, which is why stop and
 * onCompletion copy the callback to a local before releasing. After prepare, OnPreStart receives
 * the duration and then playback starts; a failure anywhere during setup falls through to stop.
 */
package com.wu.family.utils.audio;

import android.media.MediaPlayer;

/**
 * 单例播放器,同一时间只播放一个音频
 */
public class SoundPlayer {

	private static SoundPlayer instance = null;
	private MediaPlayer mPlayer = null;
	private OnCompleteItf mOnCompleteItf = null;

	public interface OnCompleteItf {
		/**
		 * 即将开始播放
		 * @param duration 时长(毫秒),未知时为-1
		 */
		public void OnPreStart(int duration);

		/** 播放完成 */
		public void OnComplete();

		/** 被停止、被新的播放替换或播放失败 */
		public void OnUnComplete();
	}

	private SoundPlayer() {
	}

	public static SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	public void playMusic(String path) {
		playMusic(path, null);
	}

	/**
	 * 停止当前播放(其回调收到OnUnComplete),再播放path
	 */
	public void playMusic(String path, OnCompleteItf onCompleteItf) {
		stop();
		mOnCompleteItf = onCompleteItf;
		try {
			mPlayer = new MediaPlayer();
			mPlayer.setDataSource(path);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The listener is tied to one player; a completion event from any player other
					// than the current one is ignored.
					if (mp != mPlayer) {
						return;
					}
					// Copied before release, because release sets mOnCompleteItf to null.
					OnCompleteItf itf = mOnCompleteItf;
					release();
					if (itf != null) {
						itf.OnComplete();
					}
				}
			});
			// prepare is synchronous and blocks the calling thread until the source is ready; an
			// unreadable path throws here and lands in the catch.
			mPlayer.prepare();
			if (mOnCompleteItf != null) {
				mOnCompleteItf.OnPreStart(mPlayer.getDuration());
			}
			mPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Releases the half-built player and sends OnUnComplete, so the caller hears of the
			// failure.
			stop();
		}
	}

	public void stop() {
		OnCompleteItf itf = mOnCompleteItf;
		release();
		if (itf != null) {
			itf.OnUnComplete();
		}
	}

	private void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		// The callback is cleared even when no player exists, so a second stop notifies nobody.
		mOnCompleteItf = null;
	}

	/**
	 * 当前音频时长(毫秒),没有播放时为0
	 */
	public int getDuration() {
		return mPlayer != null ? mPlayer.getDuration() : 0;
	}

	/**
	 * 当前播放位置(毫秒),没有播放时为0
	 */
	public int getProgress() {
		return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
	}
}
