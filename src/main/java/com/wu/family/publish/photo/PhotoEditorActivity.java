/*
 * Photo step of posting. onCreate finds the photo path and decodes a scaled preview. It restores
 * the note and any voice clip from the AudioPhoto and wires the hold-to-record view. btnNext
 * copies the trimmed note into the AudioPhoto and starts PublishActivity with it. onDestroy
 * unregisters the finish receiver and frees the preview bitmap.
 */
package com.wu.family.publish.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.media.voice_rcd.AudioRecordView;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.model.AudioPhoto;
import com.wu.family.publish.IConfigInfo;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.audio.SoundRecorder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Shows the photo to post with its note, then goes on to PublishActivity. The photo is the extra
 * "path", the intent data (a file Uri), or the photo of the extra "AudioPhoto" (back from
 * PublishActivity). Holding llRecord records the voice note into the AudioPhoto. The extras
 * "ConfigInfo" and "AudioPhoto" are passed on. It stays open under PublishActivity, whose finish()
 * sends "PhotoEditor_finish_action" to close it.
 */
public class PhotoEditorActivity extends BaseActivity implements View.OnClickListener {

	private ImageView imageView;
	private EditText etDescription;
	private TextView tvRecord;
	private AudioRecordView recordView;
	private Bitmap bitmap;
	private String path;
	private AudioPhoto audioPhoto;
	private IConfigInfo configInfo;

	/**
	 * Registered in onCreate and unregistered in onDestroy. The two calls must stay paired, or
	 * unregisterReceiver throws or the receiver leaks.
	 */
	private BroadcastReceiver mReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_photo_editor);

		audioPhoto = (AudioPhoto) getIntent().getSerializableExtra("AudioPhoto");
		// With no extra, a fresh AudioPhoto is used, so the code below and the record callbacks
		// never check for null.
		audioPhoto = audioPhoto != null ? audioPhoto : new AudioPhoto();
		configInfo = (IConfigInfo) getIntent().getSerializableExtra("ConfigInfo");
		path = getIntent().getStringExtra("path");
		// The path is chosen in order: the "path" extra, then the file path of the intent data,
		// then the path already in the AudioPhoto. A return with only the AudioPhoto extra takes
		// the third.
		if (path == null && getIntent().getData() != null)
			path = getIntent().getData().getPath();
		if (path == null)
			path = audioPhoto.getPhotoPath();
		// Written back so that the AudioPhoto passed onward always names the photo shown here.
		audioPhoto.setPhotoPath(path);

		imageView = (ImageView) findViewById(R.id.imageView);
		etDescription = (EditText) findViewById(R.id.etDescription);
		// Decoded at about 600px through FilesTool.scaleImage. The result is null when decoding
		// fails, which is why onDestroy checks it.
		bitmap = FilesTool.scaleImage(path);
		imageView.setImageBitmap(bitmap);
		etDescription.setText(audioPhoto.getPhotoDes());
		tvRecord = (TextView) findViewById(R.id.tvRecord);
		// Must run after tvRecord is found: a clip that came back in the AudioPhoto relabels the
		// button with its length.
		showRecord();
		initRecord();
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);

		registerReceiver(mReciever, new IntentFilter("PhotoEditor_finish_action"));
	}

	private void showRecord() {
		// An empty audio path means there is no clip yet, and the layout's label stays. The
		// seconds are truncated, so a 3.7 s clip shows as 3.
		if (!audioPhoto.getAudioPath().equals(""))
			tvRecord.setText("按住 重录 (" + (int) audioPhoto.getAudioTime() + "\")");
	}

	private void initRecord() {
		final View llRecord = findViewById(R.id.llRecord);
		recordView = (AudioRecordView) findViewById(R.id.rcView);
		recordView.setRcdBtn(llRecord);
		recordView.setAudioRecordInterface(new AudioRecordView.AudioRecordInterface() {
			// Recorder, start time and file name live in this callback and are shared by its
			// methods for one press. onStart opens the file, then exactly one of onStop,
			// onTimeShort or onCancel ends the recording.
			SoundRecorder mRecorder = new SoundRecorder();
			long startVoiceT;
			private String fileName = "";

			@Override
			public void onTimeShort() {
				// A short or cancelled recording is stopped and its file deleted, and the
				// AudioPhoto keeps any earlier clip.
				mRecorder.stop();
				mRecorder.delete(fileName);
			}

			@Override
			public void onStop() {
				mRecorder.stop();
				// The stored path is the recorder's cache directory plus the file name. The length
				// is in seconds as a float, for example 4500 ms gives 4.5.
				audioPhoto.setAudioPath(mRecorder.getCachePath() + fileName);
				audioPhoto.setAudioTime((System.currentTimeMillis() - startVoiceT) / 1000f);
				showRecord();
			}

			@Override
			public void onStart() {
				// The name has one-second resolution, so two recordings started in the same second
				// get the same file name.
				fileName = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".amr";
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
		// The record view compares window positions, so the touch is moved into the window's
		// coordinates before it is handed over.
		llRecord.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int[] location = new int[2];
				v.getLocationInWindow(location);
				event.offsetLocation(location[0], location[1]);
				recordView.onTouchEvent(event);
				// Returning true consumes the down event, so the following move and up events keep
				// coming to this listener.
				return true;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnNext) {
			// Set before the intent is built, so the serialized AudioPhoto carries the note.
			audioPhoto.setPhotoDes(etDescription.getText().toString().trim());
			ArrayList<String> photoUrls = new ArrayList<String>();
			photoUrls.add(path);
			Intent intent = new Intent(context, PublishActivity.class);
			intent.putExtra("pidtype", "photoid");
			intent.putStringArrayListExtra("photourls", photoUrls);
			intent.putExtra("AudioPhoto", audioPhoto);
			intent.putExtra("ConfigInfo", configInfo);
			startActivity(intent);
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReciever);
		// The view lets go of the bitmap before it is recycled, so it never draws a recycled
		// bitmap.
		imageView.setImageBitmap(null);
		if (bitmap != null)
			bitmap.recycle();
		super.onDestroy();
	}
}
