/*
 * Bottom bar for writing a comment either as text or as a voice recording, with one button
 * switching between the text field and the record area. Text is sent through the send button, and
 * recordings finish through the AudioRecordView callbacks. Both routes hand the result to
 * OnOperateInterface, then share the same wrap-up. That wrap-up clears the box, hides the bar and
 * broadcasts "comment_bar_dismiss_broadcast_action". When the hint has the reply form set by
 * setCommentAndHint, the hint text is put in front of the outgoing message.
 */
package com.wu.family.feed;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.media.voice_rcd.AudioRecordView;
import com.wu.family.R;
import com.wu.family.model.Audio;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.audio.SoundRecorder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommentBarView extends FrameLayout implements View.OnClickListener {
	private static final String TAG = CommentBarView.class.getSimpleName();

	private Context mContext;
	// 布局控件
	private LinearLayout llBottom;
	private LinearLayout llRecord;
	private EditText etComment;
	private ImageButton btnInputSwitch;
	private AudioRecordView recordView;
	private Button btnSend;

	private Audio audio = new Audio();
	public CommentBarView(Context context) {
        super(context);
        mContext = context;
        init();
    }
	public CommentBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	private void init() {
		if (!isInEditMode()) {
			LayoutInflater.from(mContext).inflate(
                    R.layout.comment_bar, this, true);

			llBottom = (LinearLayout) findViewById(R.id.llBottom);
			llRecord = (LinearLayout) findViewById(R.id.llRecord);
			etComment = (EditText) findViewById(R.id.etComment);
			btnInputSwitch = (ImageButton) findViewById(R.id.btnInputSwitch);
			btnSend = (Button) findViewById(R.id.btnSend);
			recordView = (AudioRecordView) findViewById(R.id.rcView);
			// Gives the record view the area that acts as its record button; touches on that area
			// are forwarded to it further down.
			recordView.setRcdBtn(llRecord);

			btnInputSwitch.setOnClickListener(this);
			btnSend.setOnClickListener(this);

			recordView.setAudioRecordInterface(new AudioRecordView.AudioRecordInterface() {
				// Recording start time in milliseconds, set in onStart and read in onStop to
				// derive the duration.
				long startVoiceT;
				SoundRecorder mRecorder = new SoundRecorder();
				// Name of the current recording file, set by each onStart and reused by the stop,
				// delete and path calls.
				private String fileName = "";
				// A single Audio created with this listener, separate from the outer field; every
				// finished recording updates this same instance and passes it on.
				Audio audio = new Audio();
				@Override
				public void onTimeShort() {
					// A recording that is too short is stopped and its file removed, so nothing is
					// sent.
					mRecorder.stop();
					mRecorder.delete(fileName);
				}
				@Override
				public void onStop() {
					mRecorder.stop();
					audio.setAudioPath(mRecorder.getCachePath() + fileName);
					// Duration in seconds as a float: a recording held for 3500 ms gives 3.5.
					audio.setAudioTime((System.currentTimeMillis() - startVoiceT)/1000.0F);
					System.out.println("sound" + (System.currentTimeMillis() - startVoiceT)/1000.0F);
					
					// A voice comment carries no typed text. The message is the hint when the hint
					// has the reply form, and empty otherwise.
					String message = "";
					if (etComment.getHint() != null
							&& etComment.getHint().toString().matches("回复.*: .*")) {
						message = etComment.getHint()
								+ message;
					}
					if (onOperateInterface != null)
						onOperateInterface.onSendAudio(message, audio);

					// Same wrap-up as a text send: clear the box, hide the bar (setVisibility also
					// closes the keyboard), then broadcast the dismiss action to any registered
					// receiver.
					resetCommentBox();
					setVisibility(View.GONE);
					Intent intent = new Intent();
					intent.setAction("comment_bar_dismiss_broadcast_action");
					mContext.sendBroadcast(intent);
				}
				@Override
				public void onStart() {
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyyMMddHHmmss");
					// File name is the current local time to the second plus .amr, so two starts
					// within the same second reuse one name.
					fileName = dateFormat.format(new Date(System
							.currentTimeMillis())) + ".amr";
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
			});
			// 将录音按钮上的触摸事件平移后转交给录音视图
			OnTouchListener touchListener = new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Log.i("onTouch", "llRecord onTouch" + event);
					// Shifts each point into the record view's frame. With a bar 720 by 480 px and
					// a record area 200 by 100 px, a touch moves by 260 in x and 430 in y.
					// Returning true keeps the rest of the gesture coming to this listener.
					event.offsetLocation((getWidth() - llRecord.getWidth())/2.0F, 
							getHeight() - llRecord.getHeight()/2);
					recordView.onTouchEvent(event);
					return true;
				}
			};
			llRecord.setOnTouchListener(touchListener);

			etComment.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start,
                                int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s,
                                int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Empty text shows the mode switch and any text shows the send button
                            // instead, so these two buttons swap as the user types.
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

	}

	@Override
	public void onClick(View v) {
		if (v == btnInputSwitch) {
			// The branch is picked from the record area's current visibility.
			if (llRecord.isShown()) {
				llRecord.setVisibility(View.GONE);
				etComment.setVisibility(View.VISIBLE);
				btnInputSwitch.setImageResource(R.drawable.editor_btn_microphone);
			} else {
				llRecord.setVisibility(View.VISIBLE);
				etComment.setVisibility(View.GONE);
				btnInputSwitch.setImageResource(R.drawable.editor_btn_keyboard);
			}

			InputMethodManager inputMethodManager = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				// Read after the toggle above, so it reflects the new mode. Record mode hides the
				// keyboard. Text mode focuses the field, moves the cursor to the end and asks for
				// the keyboard.
				if (llRecord.isShown()) {
					inputMethodManager.hideSoftInputFromWindow(
							getWindowToken(), 0);
				} else {
					etComment.requestFocus();
					etComment
							.setSelection(etComment.getText().toString().length());
					inputMethodManager.showSoftInput(etComment,
							InputMethodManager.SHOW_IMPLICIT);
				}
			}
		} else if (v == btnSend) {
			// Trimmed, so input of only spaces counts as empty and shows the toast instead of
			// sending.
			String message = etComment.getText().toString().trim();
			if (!message.equals("")) {
				// A hint such as "回复X: " is put in front of the text, so typing hi sends "回复X:
				// hi". The default hint from resetCommentBox does not match, so nothing is added.
				if (etComment.getHint() != null
						&& etComment.getHint().toString().matches("回复.*: .*")) {
					message = etComment.getHint()
							+ message;
				}
				// Without a listener the text is dropped, but the bar still resets, hides and
				// broadcasts.
				if (onOperateInterface != null)
					onOperateInterface.onSendMsg(message);

				resetCommentBox();
				setVisibility(View.GONE);

				Intent intent = new Intent();
				intent.setAction("comment_bar_dismiss_broadcast_action");
				mContext.sendBroadcast(intent);
			} else {
				ToastUtil.show(mContext, R.string.dialog_hint_comment);
			}
		}

	}
    /*
     * 设置评论内容和Hint
     */
	public void setCommentAndHint(String comment,String hint){
		// Forces text mode and opens the keyboard. The hint set here is what later sends and
		// recordings test for the reply prefix.
		etComment.setText(comment);
		etComment
				.setSelection(etComment.getText().toString().length());
		etComment.setHint(hint);
		llRecord.setVisibility(View.GONE);
		etComment.setVisibility(View.VISIBLE);
		btnInputSwitch.setImageResource(R.drawable.editor_btn_microphone);
		InputMethodManager inputMethodManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
				etComment.requestFocus();
				etComment
						.setSelection(etComment.getText().toString().length());
				inputMethodManager.showSoftInput(etComment,
						InputMethodManager.SHOW_IMPLICIT);
		}
		
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Every hide, including the ones from the send paths, also closes the soft keyboard for
		// this window.
		if (visibility == View.GONE) {
			InputMethodManager inputMethodManager = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	/**
	 * 重置输入框的状态 默认显示评论，Hint显示为评论
	 * */
	public void resetCommentBox() {
		etComment.setText("");
		// This hint does not match the reply pattern, so messages sent after a reset carry no
		// prefix.
		etComment.setHint("评论");
	}

	/**
	 * 发送评论的回调接口
	 */
	public interface OnOperateInterface {
		public void onSendMsg(String message);
		public void onSendAudio(String message, Audio audio);
	}
	/**
	 * Stays null until setOnOperateInterface is called; both send paths check it before use.
	 */
	OnOperateInterface onOperateInterface = null;

	public void setOnOperateInterface(OnOperateInterface onOperateInterface) {
		this.onOperateInterface = onOperateInterface;

	}
}
