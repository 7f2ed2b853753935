/*
 * Shows a live camera preview beside a strip of the device's images, and reaches a publish screen
 * in three ways: taking a shot, ticking images in the strip, or picking one image through the
 * system picker. A shot from MySurfaceView opens in PhotoEditorActivity, while ticked or picked
 * images go to PublishActivity as a list of paths under "photourls". The orientation read in
 * onCreate decides whether the strip is a horizontal Gallery or, in landscape, a ListView. The
 * adapter's selection callback flips the selected state of the shutter and done buttons, and
 * onClick reads that state to decide whether a press counts. Each route that starts the next
 * screen also finishes this one.
 */
package com.wu.family.publish.photo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.wu.family.R;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.SDcardMediaUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.views.MySurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 相机拍照
 * 
 */
public class CustomCameraActivity extends Activity {
	/**
	 * Set by the caller; when true, the topic id and the "idtype" and "fromTopic" extras are
	 * forwarded along with ticked images.
	 */
	private boolean fromTopic = false;
	private String topicid;
	private String tagname; // 发布标签

	private FrameLayout camareView;
	private MySurfaceView camareSurfaceView;

	private ImageButton btnMorePic;
	private ImageButton btnBack;
	private ImageButton btnCamera;
	private ImageButton btnOk;// 完成选择跳转

	private Gallery gallery;
	private ListView listView;// 横屏时使用，因为gallery控件不支持设置方向
	private MediaImagesAdapter imageAdapter;
	private int orientation;

	private static int ALBUM = 4321;
	private boolean isClicked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_camera);
		fromTopic = this.getIntent().getBooleanExtra("fromTopic", false);
		topicid = this.getIntent().getStringExtra("topicid");
		tagname = this.getIntent().getStringExtra("tagname");
		// Normalised to an empty string so the "tagname" extra sent on is never null.
		tagname = tagname == null ? "" : tagname;
		// Configuration.ORIENTATION_LANDSCAPE is 2 and ORIENTATION_PORTRAIT is 1; the value is
		// read once here and also handed to MySurfaceView.
		orientation = getResources().getConfiguration().orientation;
		if (orientation == 2) {
			System.out.println("onCreateActivity当前手机处于横屏");
		} else if (orientation == 1) {
			System.out.println("onCreateActivity当前手机处于竖屏");
		}

		initView();
		initEvent();
	}

	private void initView() {
		camareSurfaceView = new MySurfaceView(this, orientation);
		camareView = (FrameLayout) findViewById(R.id.takepicView);
		camareView.addView(camareSurfaceView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		btnMorePic = (ImageButton) findViewById(R.id.btnMorePic);
		gallery = (Gallery) findViewById(R.id.publish_img_layout);
		listView = (ListView) findViewById(R.id.listView);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnCamera = (ImageButton) findViewById(R.id.btnCamera);
		btnOk = (ImageButton) findViewById(R.id.btnOk);
		// Selected here means inactive: onClick ignores a selected shutter or done button, so at
		// start the shutter works and the done button does not.
		btnCamera.setSelected(false);
		btnOk.setSelected(true);
		camareSurfaceView
				.setOnPictureTokenInterface(new MySurfaceView.OnPictureTokenInterface() {

					@Override
					public void onPictureToken(String picPath) {
						Intent intent = new Intent(CustomCameraActivity.this,
								PhotoEditorActivity.class);
						intent.setData(Uri.fromFile(new File(picPath)));
						startActivity(intent);
						// Ends this activity once the shot's path has been handed to the editor.
						finish();
					}
				});

		final ArrayList<String> filePaths = SDcardMediaUtil
				.getImagesPathList(this);

		// Landscape uses the ListView because Gallery only scrolls horizontally; both branches
		// attach the same adapter item click listener for selection.
		if (orientation == 2) {// 如果是横屏
			imageAdapter = new MediaImagesAdapter(this, filePaths, false);
			listView.setAdapter(imageAdapter);
			listView.setOnItemClickListener(imageAdapter.onItemClickListener);
		} else if (orientation == 1) {
			imageAdapter = new MediaImagesAdapter(this, filePaths, true);
			gallery.setAdapter(imageAdapter);
			gallery.setOnItemClickListener(imageAdapter.onItemClickListener);
		}
		imageAdapter
				.setOnItemSelectInterface(new MediaImagesAdapter.OnItemSelectInterface() {

					// Once anything is ticked the shutter is blocked and the done button goes
					// live; when the selection empties the two states swap back.
					@Override
					public void onHaveSelect() {
						btnCamera.setSelected(true);
						btnOk.setSelected(false);
					}

					@Override
					public void onHaveNotSelect() {
						btnCamera.setSelected(false);
						btnOk.setSelected(true);
					}
				});
	}

	private void initEvent() {
		btnMorePic.setOnClickListener(listener);
		btnBack.setOnClickListener(listener);
		btnCamera.setOnClickListener(listener);
		btnOk.setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Marking the shutter selected before autoFocus blocks further presses while the shot
			// is in progress; without mounted external storage the press only shows a toast.
			if (v == btnCamera && !btnCamera.isSelected()) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					btnCamera.setSelected(true);
					camareSurfaceView.autoFocus();
				} else {
					Toast.makeText(CustomCameraActivity.this,
							"please insert SD card...", Toast.LENGTH_SHORT)
							.show();
				}
			} else if (v == btnBack) {
				finish();
			} else if (v == btnMorePic) {
				// Opens the system picker over external images; the result returns to
				// onActivityResult under request code ALBUM.
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				startActivityForResult(intent, ALBUM);
			} else if (v == btnOk && !btnOk.isSelected()) {
				ArrayList<String> photoUrls = imageAdapter.getSelectList();
				if (photoUrls.size() > 0) {
					Intent intent = new Intent(getApplicationContext(),
							PublishActivity.class);
					intent.putExtra("pidtype", "photoid");
					intent.putExtra("tagname", tagname);
					intent.putStringArrayListExtra("photourls", photoUrls);
					// Topic extras are added only when the activity was opened from a topic.
					if (fromTopic) {
						intent.putExtra("idtype", "photoid");
						intent.putExtra("topicid", topicid);
						intent.putExtra("fromTopic", true);
					}
					startActivity(intent);
					finish();
				} else {
					ToastUtil.show(getApplicationContext(), "还没选择相片呢！");
				}

			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only logs the new orientation; the orientation field and the strip built in onCreate
		// stay as they were.
		int t = getResources().getConfiguration().orientation;
		if (t == 2) {
			Log.d("33333", "Activity当前手机处于横屏");
			System.out.println("Activity当前手机处于横屏");
		} else if (t == 1) {
			Log.d("33333", "Activity当前手机处于竖屏");
			System.out.println("Activity当前手机处于竖屏");
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ALBUM) {
			// A cancelled pick normally returns no data, which skips the whole branch.
			if (data != null && data.getData() != null) {
				ContentResolver resolver = getContentResolver();
				Uri originalUri = data.getData(); // 获得图片的uri

				if (originalUri != null) {
					InputStream is = null;
					try {
						// 先得到bitmap图片
						is = resolver.openInputStream(originalUri);

						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						// 设置压缩比率
						options.inSampleSize = 2; // width，hight设为原来的二分之一
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inPurgeable = true;
						options.inInputShareable = true;
						Bitmap temp = BitmapFactory.decodeStream(is, null,
								options);
						System.gc();
						// decodeStream returns null when the stream is not a decodable image; the
						// finally block still closes the stream on this early return.
						if (temp == null) {
							ToastUtil.show(getApplicationContext(), "图片读取失败");
							return;
						}

						// The path returned by FilesTool.cacheBMP is sent as a single-item list,
						// the same extra shape used for ticked images.
						String path = FilesTool.cacheBMP(temp);
						ArrayList<String> photoUrls = new ArrayList<String>();
						photoUrls.add(path);
						Intent intent = new Intent(this, PublishActivity.class);
						intent.putExtra("pidtype", "photoid");
						intent.putStringArrayListExtra("photourls", photoUrls);
						startActivity(intent);
						finish();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						ToastUtil.show(getApplicationContext(), "图片读取失败");
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						ToastUtil.show(getApplicationContext(), "图片读取失败");
					} catch (IOException e) {
						e.printStackTrace();
						ToastUtil.show(getApplicationContext(), "图片读取失败");
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtil.show(getApplicationContext(), "图片读取失败");
					} finally {
						FilesTool.closeQuietly(is);
					}
				}
			}
		}
	}

}
