package com.wu.family.publish.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.model.AudioPhoto;
import com.wu.family.publish.IConfigInfo;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.FilesTool;

import java.util.ArrayList;

/**
 * Shows the photo to post with its note, then goes on to PublishActivity. The photo is the extra
 * "path", the intent data (a file Uri), or the photo of the extra "AudioPhoto" (back from
 * PublishActivity). The extras "ConfigInfo" and "AudioPhoto" are passed on. It stays open under
 * PublishActivity, whose finish() sends "PhotoEditor_finish_action" to close it.
 */
public class PhotoEditorActivity extends BaseActivity implements View.OnClickListener {

	private ImageView imageView;
	private EditText etDescription;
	private Bitmap bitmap;
	private String path;
	private AudioPhoto audioPhoto;
	private IConfigInfo configInfo;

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
		audioPhoto = audioPhoto != null ? audioPhoto : new AudioPhoto();
		configInfo = (IConfigInfo) getIntent().getSerializableExtra("ConfigInfo");
		path = getIntent().getStringExtra("path");
		if (path == null && getIntent().getData() != null)
			path = getIntent().getData().getPath();
		if (path == null)
			path = audioPhoto.getPhotoPath();
		audioPhoto.setPhotoPath(path);

		imageView = (ImageView) findViewById(R.id.imageView);
		etDescription = (EditText) findViewById(R.id.etDescription);
		bitmap = FilesTool.scaleImage(path);
		imageView.setImageBitmap(bitmap);
		etDescription.setText(audioPhoto.getPhotoDes());
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);

		registerReceiver(mReciever, new IntentFilter("PhotoEditor_finish_action"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnNext) {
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
		imageView.setImageBitmap(null);
		if (bitmap != null)
			bitmap.recycle();
		super.onDestroy();
	}
}
