/*
 * Turns touches on an externally supplied record button into voice recording with an on-screen
 * hint popup. Pressing inside the button starts a recording. Sliding above the button swaps the
 * volume hint for a cancel hint. Releasing over the cancel area discards the recording; releasing
 * elsewhere keeps it, or discards it as too short if under one second. While recording, mPollTask
 * reads the amplitude every 200 ms and picks a volume image. The actual recording goes through
 * AudioRecordInterface, and touches are ignored until setRcdBtn supplies the button.
 */
package com.media.voice_rcd;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.wu.family.R;
import com.wu.family.utils.audio.SoundRecorder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioRecordView extends LinearLayout {
	/**
	 * 录音时间过短的提示正在显示
	 */
	private boolean isShort = false;

	private static final String TAG = AudioRecordView.class.getSimpleName();
	
	private Context mContext;	
	/**
	 * Millisecond timestamps whose difference, in whole seconds, decides whether a release counts
	 * as too short.
	 */
	private long startVoiceT, endVoiceT;	
	private String voiceName;	
	View mRcdBtn = null;
	View rcd_popup = null;	
	private LinearLayout voice_rcd_hint_loading, voice_rcd_hint_rcding,
			voice_rcd_hint_tooshort, voice_rcd_hint_cancel, voice_rcd_hint_volume;
	private ImageView ivVolume, ivCancel;
	/**
	 * Gesture state: 1 is idle and 2 is recording; a press is handled only at 1, and a release or
	 * cancel only at 2, so a repeated press during recording is ignored.
	 */
	private int flag = 1;	
	
	private static final int POLL_INTERVAL = 200;
	private Handler mHandler = new Handler();
	private Runnable mSleepTask = new Runnable() {

		@Override
		public void run() {
			stop();

		}
	};
	/**
	 * Reposts itself after every run, so polling continues until restoreState removes it.
	 */
	private Runnable mPollTask = new Runnable() {
		@Override
		public void run() {
			double amp = defaultAudioRecordInterface.getAmplitude();
			updateDisplay(amp);
			mHandler.postDelayed(mPollTask, POLL_INTERVAL);
		}
	};
	
	/**
	 * Default recorder, replaced by setAudioRecordInterface; onStop keeps the file, while onCancel
	 * and onTimeShort stop and then delete it.
	 */
	AudioRecordInterface defaultAudioRecordInterface = new AudioRecordInterface() {
		SoundRecorder mRecorder = new SoundRecorder();
		// Remembers the name made in onStart, so a later delete targets the same file.
		private String fileName = "";
		@Override
		public void onTimeShort() {
			mRecorder.stop();
			mRecorder.delete(fileName);
		}

		@Override
		public void onStop() {
			mRecorder.stop();

		}

		@Override
		public void onStart() {
			SimpleDateFormat nameFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			fileName=nameFormat.format(new Date(System.currentTimeMillis()))+".amr";
			mRecorder.start(fileName);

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
	};

	/**
	 * Calls init() like the attribute constructor, so the hint views are prepared.
	 */
	public AudioRecordView(Context context) {
		super(context);
		mContext = context;		
		init();
	}

	public AudioRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	/**
	 * In the layout editor nothing is inflated; with attachToRoot true, inflate returns this view
	 * itself, so rcd_popup's visibility shows or hides the whole widget.
	 */
	private void init(){
		if (!isInEditMode()) {
            rcd_popup = LayoutInflater.from(mContext).inflate(
                    R.layout.voice_rcd_hint_window, this, true);
			rcd_popup.setVisibility(View.GONE);

			ivVolume = (ImageView) findViewById(R.id.ivVolume);
			ivCancel = (ImageView) findViewById(R.id.ivCancel);

			voice_rcd_hint_volume = (LinearLayout) findViewById(R.id.voice_rcd_hint_volume);
			voice_rcd_hint_cancel = (LinearLayout) findViewById(R.id.voice_rcd_hint_cancel);
			voice_rcd_hint_rcding = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
			voice_rcd_hint_loading = (LinearLayout) findViewById(R.id.voice_rcd_hint_loading);
			voice_rcd_hint_tooshort = (LinearLayout) findViewById(R.id.voice_rcd_hint_tooshort);
        }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Checked on every event; without external storage the event is consumed by nobody and no
		// recording logic runs.
		if (!Environment.getExternalStorageDirectory().exists())
		{
			Toast.makeText(mContext, "No SDCard", Toast.LENGTH_SHORT).show();
			result = false;
			return result;
		}
		// Until setRcdBtn is called, every event goes straight to the superclass.
		if(mRcdBtn!=null) {
			Log.i(TAG, "onTouchEvent begin");

			// Both bounds are re-read on each event, so they stay current if the layout moves.
			int[] location = new int[2];
			mRcdBtn.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
			int record_Y = location[1];
			int record_X = location[0];

			int[] del_location = new int[2];
			voice_rcd_hint_cancel.getLocationInWindow(del_location); // 获取在当前窗口内的绝对坐标
			int del_Y = del_location[1];
			int del_x = del_location[0];

			// A press must fall inside the button rectangle, e.g. a button at y=1000 with height
			// 100 accepts y from 1000 to 1100.
			if (event.getAction() == MotionEvent.ACTION_DOWN && flag == 1) {
				Log.i(TAG, "onTouchEvent ACTION_DOWN");
				// 判断是否按在mBtnRcd上
				if (event.getY() >= record_Y
						&& event.getX() >= record_X
						&& event.getY() <= record_Y + mRcdBtn.getHeight()
						&& event.getX() <= record_X + mRcdBtn.getWidth()) {
					Log.i(TAG, "onTouchEvent inside RcdBtn");
					mRcdBtn.setSelected(true); // 按下图式
					ivCancel.setSelected(false);
					rcd_popup.setVisibility(View.VISIBLE);

					voice_rcd_hint_rcding.setVisibility(View.GONE);
					voice_rcd_hint_loading.setVisibility(View.VISIBLE);
					voice_rcd_hint_tooshort.setVisibility(View.GONE);
                   // After 300 ms the loading hint gives way to the recording hint, unless a
                   // too-short release has happened meanwhile.
                   mHandler.postDelayed(new Runnable() {
                            public void run() {
                                if(!isShort){
                                    voice_rcd_hint_loading.setVisibility(View.GONE);
                                    voice_rcd_hint_rcding.setVisibility(View.VISIBLE);
                                }
                            }
                        }, 300);
					voice_rcd_hint_volume.setVisibility(View.VISIBLE);
					voice_rcd_hint_cancel.setVisibility(View.GONE);

					// Start time kept for the duration check on release.
					startVoiceT = System.currentTimeMillis();
					voiceName = startVoiceT + ".amr";

					start(voiceName);
					flag = 2;
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP && flag == 2) {
				Log.i(TAG, "onTouchEvent ACTION_UP");
				mRcdBtn.setSelected(false); // 松开，恢复图式
				// Release inside the cancel area's rectangle discards the recording.
				if (event.getY() >= del_Y //在删除区域内
						&& event.getY() <= del_Y
								+ voice_rcd_hint_cancel.getHeight()
						&& event.getX() >= del_x
						&& event.getX() <= del_x
								+ voice_rcd_hint_cancel.getWidth()) {
					Log.i(TAG, "onTouchEvent inside CancelBtn");
					rcd_popup.setVisibility(View.GONE);

					voice_rcd_hint_volume.setVisibility(View.VISIBLE);// 回到原来样子
					voice_rcd_hint_cancel.setVisibility(View.GONE);
					cancel();// 删除录音
					flag = 1;
				} else {
					Log.i(TAG, "onTouchEvent outside CancelBtn");

					voice_rcd_hint_volume.setVisibility(View.VISIBLE);
					voice_rcd_hint_rcding.setVisibility(View.GONE);// 回到原来样子

					flag = 1;
					int time = 0;
					endVoiceT = System.currentTimeMillis();
					// Integer division truncates, so 999 ms gives 0 and is too short, while 1500
					// ms gives 1 and is kept.
					time = (int) ((endVoiceT - startVoiceT) / 1000);
					if (time < 1) {
						// Stops polling and deletes the file, then shows the too-short hint for
						// 500 ms before hiding the popup; the early return skips the superclass
						// call.
						timeShort();
						isShort = true;
						voice_rcd_hint_loading.setVisibility(View.GONE);
						voice_rcd_hint_rcding.setVisibility(View.GONE);
						voice_rcd_hint_tooshort
								.setVisibility(View.VISIBLE);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								voice_rcd_hint_tooshort
										.setVisibility(View.GONE);
								rcd_popup.setVisibility(View.GONE);
								isShort = false;
							}
						}, 500);
						return false;
					}

					stop();
					rcd_popup.setVisibility(View.GONE);

				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL && flag == 2) {
				mRcdBtn.setSelected(false);
				voice_rcd_hint_volume.setVisibility(View.VISIBLE);
				voice_rcd_hint_cancel.setVisibility(View.GONE);
				rcd_popup.setVisibility(View.GONE);
				cancel();
				flag = 1;
			}

			// Runs after every action, including press and release: a finger above the button's
			// top edge shows the cancel hint, and one inside the cancel area also selects and
			// animates the cancel icon.
			if (event.getY() < record_Y) {
				// 滑动到mBtnRcd之外的时候
				Log.i(TAG, "onTouchEvent outside RcdBtn" + event.getY() + "<"
						+ record_Y);
				Animation mLitteAnimation = AnimationUtils.loadAnimation(
						mContext, R.anim.cancel_rc);
				Animation mBigAnimation = AnimationUtils.loadAnimation(
						mContext, R.anim.cancel_rc2);
				voice_rcd_hint_volume.setVisibility(View.GONE);
				voice_rcd_hint_cancel.setVisibility(View.VISIBLE);
				ivCancel.setSelected(false);
				if (event.getY() >= del_Y
						&& event.getY() <= del_Y
								+ voice_rcd_hint_cancel.getHeight()
						&& event.getX() >= del_x
						&& event.getX() <= del_x
								+ voice_rcd_hint_cancel.getWidth()) {
					// 滑动到指定区域
					ivCancel.startAnimation(mLitteAnimation);
					ivCancel.startAnimation(mBigAnimation);// 闪烁
					ivCancel.setSelected(true);
				}
			} else {
				voice_rcd_hint_volume.setVisibility(View.VISIBLE);
				voice_rcd_hint_cancel.setVisibility(View.GONE);
			}

		}
		Log.i("TAG","onTouchEvent Event:"+event);
		result = super.onTouchEvent(event);
		return result;

	}
	/**
	 * Starts the recorder, then schedules the first amplitude poll one interval later.
	 */
	private void start(String name) {

		defaultAudioRecordInterface.onStart();
		mHandler.postDelayed(mPollTask, POLL_INTERVAL);

	}

	private void stop() {
		restoreState();
		defaultAudioRecordInterface.onStop();
	}

	private void cancel() {
		restoreState();
		defaultAudioRecordInterface.onCancel();
	}
	private void timeShort(){
		restoreState();
		defaultAudioRecordInterface.onTimeShort();
	}

	/**
	 * Removing both tasks ends image updates before the recorder is stopped or the file deleted.
	 */
	private void restoreState() {
		mHandler.removeCallbacks(mSleepTask);
		mHandler.removeCallbacks(mPollTask);
		ivVolume.setImageResource(R.drawable.record_animate_00);
	}

	/**
	 * The amplitude is truncated to int: 0–1 maps to image 01, 2–3 to 02, 4–5 to 03, 6–7 to 04,
	 * 8–9 to 05, 10 to 06, 11 to 07, and anything else, negatives included, to 08; e.g. 5.7
	 * becomes 5 and shows 03.
	 */
	private void updateDisplay(double signalEMA) {

		switch ((int) signalEMA) {
		case 0:
		case 1:
			ivVolume.setImageResource(R.drawable.record_animate_01);
			break;
		case 2:
		case 3:
			ivVolume.setImageResource(R.drawable.record_animate_02);
			break;

		case 4:
		case 5:
			ivVolume.setImageResource(R.drawable.record_animate_03);
			break;
		case 6:
		case 7:
			ivVolume.setImageResource(R.drawable.record_animate_04);
			break;
		case 8:
		case 9:
			ivVolume.setImageResource(R.drawable.record_animate_05);
			break;
		case 10:
			ivVolume.setImageResource(R.drawable.record_animate_06);
			break;
		case 11:
			ivVolume.setImageResource(R.drawable.record_animate_07);
			break;
		default:
			ivVolume.setImageResource(R.drawable.record_animate_08);
			break;
		}
	}

	public View getRcdBtn() {
		return mRcdBtn;
	}

	public void setRcdBtn(View mRcdBtn) {
		this.mRcdBtn = mRcdBtn;
	}
	/**
	 * Should be set before a press, so that start, amplitude polling and the final stop or cancel
	 * all reach the same object.
	 */
	public void setAudioRecordInterface(AudioRecordInterface audioRecordInterface) {
		defaultAudioRecordInterface = audioRecordInterface;
	}

	/**
	 * Per gesture, onStart is called on press and getAmplitude every poll, followed by one of
	 * onStop, onCancel or onTimeShort.
	 */
	public interface AudioRecordInterface {
		void onTimeShort();

		void onStop();

		void onStart();

		void onPause();

		double getAmplitude();

		void onCancel();
	}
}
