/*
 * Runs a camera screen with a preview, grid lines, flash cycling, camera switching and
 * tap-to-focus. A capture autofocuses first, writes the JPEG bytes to a timestamped file under
 * Pictures/FamilyCamera, then opens PhotoEditorActivity with that path and closes itself. The
 * inner CameraLoader owns the open Camera and the chosen camera id and flash mode: onResume opens
 * it through setUpCamera, onPause and onDestroy release it, and switching releases before opening
 * the next id. An accelerometer listener, registered in onResume and removed in onPause, turns the
 * top controls to follow the device, keeping the orientation and degrees state that
 * getRotateAnimation starts from.
 */
package com.wu.family.publish.photo;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.norrivex.view.TouchFocusView;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.publish.photo.utils.CameraHelper;
import com.wu.family.utils.BitmapTools;
import com.wu.family.utils.ToastUtil;
import com.wu.family.views.GridLineView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 简单相机，用于拍照
 * 
 * 支持前后摄像头切换，可调节闪光灯和网格
 */
public class CustomCameraNewActivity extends BaseActivity implements
		View.OnClickListener, SensorEventListener {
	/**
	 * getOutputMediaFile uses these to choose the file prefix and extension; takePicture passes
	 * MEDIA_TYPE_IMAGE.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	/**
	 * Camera实例
	 */
	private CameraLoader mCamera;

	// Indicates the current camera rotation
	private int orientation;

	/**
	 * Tap-to-focus overlay; its touch callback starts autofocus on the camera that is open at the
	 * time.
	 */
	private TouchFocusView touchFocusView;

	private Context context;
	private LinearLayout llLlTitle;
	private android.widget.RelativeLayout rlPreview;
	private android.widget.FrameLayout flFlPreview;
	private GridLineView glView;
	private LinearLayout llLlBottom2;
	private android.widget.ImageButton ibBtnCamera;
	private LinearLayout llLlBottom;
	private android.widget.ImageButton ibBtnClose;
	private android.widget.ImageButton ibBtnGridline;
	private android.widget.ImageButton ibBtnSwitch;

	private CameraHelper mCameraHelper;
	private CameraPreview mPreview;

	private android.widget.ImageButton ibBtnFlashing;

	private String tagname;

	private String topicid;

	private boolean fromTopic = false;// 是否在专题那边转过来的

	private SensorManager sensorManager = null;
	/**
	 * Angle the control buttons were last turned to, -1 before the first accelerometer reading, so
	 * the first animation runs from -1 to the target angle.
	 */
	private int degrees = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_camera_new);
		context = this;
		fromTopic = getIntent().getBooleanExtra("fromTopic", false);
		topicid = getIntent().getStringExtra("topicid");
		tagname = getIntent().getStringExtra("tagname");
		tagname = tagname == null ? "" : tagname;
		
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Both must exist before initView, which asks mCameraHelper about front and back cameras.
		mCameraHelper = new CameraHelper(this);
		mCamera = new CameraLoader();

		initView();
		initEvent();
		BitmapTools.recycleFeedOfBm(this);
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		rlPreview = (RelativeLayout) findViewById(R.id.rlPreview);
		flFlPreview = (FrameLayout) findViewById(R.id.flPreview);
		glView = (GridLineView) findViewById(R.id.glView);
		touchFocusView = (TouchFocusView) findViewById(R.id.tfView);
		llLlBottom2 = (LinearLayout) findViewById(R.id.llBottom2);
		ibBtnCamera = (ImageButton) findViewById(R.id.btnCamera);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnClose = (ImageButton) findViewById(R.id.btnClose);
		ibBtnGridline = (ImageButton) findViewById(R.id.btnGridline);
		ibBtnSwitch = (ImageButton) findViewById(R.id.btnSwitch);
		ibBtnFlashing = (ImageButton) findViewById(R.id.btnFlashing);

		// The preview container's height is set to screenWidth; the inner flPreview is resized in
		// setUpCamera to match the preview's aspect ratio.
		ViewGroup.LayoutParams lp = rlPreview.getLayoutParams();
		lp.height = screenWidth;
		rlPreview.setLayoutParams(lp);
		
		// Switching is offered only when the device reports both a front and a back camera.
		if (!mCameraHelper.hasFrontCamera() || !mCameraHelper.hasBackCamera()) {
			ibBtnSwitch.setVisibility(View.GONE);
		}

	}

	/**
	 * 初始化事件
	 */
	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		flFlPreview.setOnClickListener(this);
		llLlBottom2.setOnClickListener(this);
		ibBtnCamera.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnClose.setOnClickListener(this);
		ibBtnGridline.setOnClickListener(this);
		ibBtnSwitch.setOnClickListener(this);
		ibBtnFlashing.setOnClickListener(this);

		touchFocusView.setAutoDismiss(false);
		touchFocusView.setOnTouchInterface(new TouchFocusView.OnTouchInterface() {
			@Override
			public void OnTouch(float x, float y) {
				// The focus overlay does not dismiss itself (setAutoDismiss(false)), so its icon
				// is hidden here when autofocus ends, whether or not focusing succeeded.
				mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						// focus complete
						touchFocusView.setIconVisible(false);
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == ibBtnClose) {
			finish();
		} else if (v == ibBtnCamera) {
			// Capture needs mounted external storage and more than 20 MB free, as measured by
			// getSDFreeSize.
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				if ((int)getSDFreeSize() <= 20) {// 存储空间不超过20M就不能拍摄了
					ToastUtil.show(context, "存储空间不足，请先清理！");
					return;
				}
				// Controls stay disabled from the start of autofocus until onPictureTaken, so no
				// second capture, camera switch or flash change can happen mid-capture; the close
				// button stays enabled.
				setViewEnable(false);
				mCamera.mCameraInstance.autoFocus(new Camera.AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean success, Camera camera) {
						takePicture();// 对焦完成后才进行拍照
					}
				});
			} else {
				Toast.makeText(context, "please insert SD card.",
						Toast.LENGTH_SHORT).show();
			}

		} else if (v == ibBtnGridline) {
			// isShown is also false when a parent is hidden, so in that case this shows the grid.
			glView.setVisibility(glView.isShown() ? View.GONE : View.VISIBLE);
		} else if (v == ibBtnSwitch) {
			mCamera.switchCamera();
		} else if (v == ibBtnFlashing) {
			// The tag counts presses; tag mod 3 picks ON, AUTO, OFF in that order. No tag counts
			// as 0, so the first press turns flash ON (the loader starts at OFF); tag 2 selects
			// OFF and stores 3, which wraps to 0 and ON on the next press.
			Integer tag = (Integer) ibBtnFlashing.getTag();
			tag = (tag == null ? 0 : tag) % 3;
			if (tag==0) {
				mCamera.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
				ibBtnFlashing.setImageResource(R.drawable.flashing_on);
			} else if (tag==1) {
				mCamera.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				ibBtnFlashing.setImageResource(R.drawable.flashing_auto);
			} else {
				mCamera.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				ibBtnFlashing.setImageResource(R.drawable.flashing_off);
			}
			ibBtnFlashing.setTag(++tag);
		}
	}

	private void setViewEnable(boolean is) {
		ibBtnCamera.setEnabled(is);
		ibBtnGridline.setEnabled(is);
		ibBtnSwitch.setEnabled(is);
		ibBtnFlashing.setEnabled(is);
	}

	private void takePicture() {
		// Only the JPEG callback is given; its bytes are JPEG because setUpCamera sets the picture
		// format to JPEG.
		mCamera.mCameraInstance.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				setViewEnable(true);

				// A null file means the folder could not be created; the handler stops here
				// without opening the editor.
				File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
				if (pictureFile == null) {
					Log.d("ASDF","Error creating media file, check storage permissions");
					return;
				}
				try {
					FileOutputStream fos = new FileOutputStream(pictureFile);
					fos.write(data);
					fos.close();
				} catch (FileNotFoundException e) {
					Log.d("ASDF", "File not found: " + e.getMessage());
				} catch (IOException e) {
					Log.d("ASDF", "Error accessing file: " + e.getMessage());
				}
				// The editor receives the saved file's absolute path plus the ConfigInfo extra
				// forwarded from this screen's own intent; finish closes the camera screen so it
				// is not left behind the editor.
				Intent intent = new Intent(context,PhotoEditorActivity.class);
				intent.putExtra("path", pictureFile.getAbsolutePath());
				intent.putExtra("ConfigInfo", getIntent().getSerializableExtra("ConfigInfo"));
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * Free space is available blocks times block size, reduced to whole MB by integer division:
	 * 5120 blocks of 4096 bytes is 20,971,520 bytes, which becomes 20 MB and fails the caller's
	 * more-than-20 check.
	 */
	public long getSDFreeSize(){
		// 取得SD卡文件路径
		File path = Environment.getExternalStorageDirectory();
		StatFs sf = new StatFs(path.getPath());
		// 获取单个数据块的大小(Byte)
		long blockSize = sf.getBlockSize();
		// 空闲的数据块的数量
		long freeBlocks = sf.getAvailableBlocks();
		// 返回SD卡空闲大小
		return (freeBlocks * blockSize) / 1024 / 1024; // 单位MB
	}

	/**
	 * 创建照片或者录像文件
	 * 
	 * @param type
	 * @return
	 */
	private static File getOutputMediaFile(int type) {
		// The folder is created on demand. Null is returned if it cannot be made or the type is
		// unknown; otherwise the name is IMG_ or VID_ plus a timestamp to the second.
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"FamilyCamera");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = null;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "VID_" + timeStamp + ".mp4");
		} else {
			return null;
		}
		return mediaFile;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// releaseCamera does nothing once the camera is null, so releasing again after onPause is
		// harmless.
		mCamera.onPause();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The camera is released while the screen is paused, and onResume reopens it with the
		// remembered camera id.
		mCamera.onPause();
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamera.onResume();
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) { 
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Holds the open Camera plus the camera id and flash mode, which survive release and reopen,
	 * so resume and switching restore them.
	 */
	private class CameraLoader {
		/**
		 * 预览界面尺寸指标
		 */
		final private int expectWidth = 1024, expectHeight = 768;
		/**
		 * 当前camera id
		 */
		private int mCurrentCameraId = 0;
		/**
		 * Camera类的实例
		 */
		private Camera mCameraInstance;
		/**
		 * 当前闪光灯模式
		 */
		private String mFlashMode = Camera.Parameters.FLASH_MODE_OFF;

		private CameraLoader() {
		}

		public void onResume() {
			setUpCamera(mCurrentCameraId);
		}

		public void onPause() {
			releaseCamera();
		}

		/**
		 * 切换前置/后置摄像头
		 */
		public void switchCamera() {
			releaseCamera();
			// Cycles ids modulo the camera count: with two cameras 0 goes to 1 and 1 back to 0.
			// The old camera is released first so the next id can be opened.
			mCurrentCameraId = (mCurrentCameraId + 1)
					% mCameraHelper.getNumberOfCameras();
			setUpCamera(mCurrentCameraId);
		}

		/**
		 * 设置闪光灯模式
		 * 
		 * @param value
		 */
		public void setFlashMode(String value) {
			// Requires an open camera; mFlashMode is stored so setUpCamera reapplies it after a
			// switch or resume.
			Camera.Parameters parameters = mCameraInstance.getParameters();
			parameters.setFlashMode(value);
			mFlashMode = value;
			mCameraInstance.setParameters(parameters);
			mCameraInstance.startPreview();
		}

		private void setUpCamera(int id) {
			Camera.Size mPreviewSize = null;
			Camera.Size mPictureSize = null;

			// A null instance means opening failed; the screen shows a message and closes instead
			// of configuring anything.
			mCameraInstance = getCameraInstance(id);
			if (mCameraInstance == null) {
				ToastUtil.show(context, "相机无法使用");
				finish();
				return;
			}
			Camera.Parameters parameters = mCameraInstance.getParameters();
			List<Camera.Size> mSupportedPreviewSizes = parameters.getSupportedPreviewSizes();
			List<Camera.Size> mSupportedPictureSizes = parameters.getSupportedPictureSizes();
			if (mSupportedPreviewSizes != null)
				mPreviewSize = getOptimalPreviewSize2(mSupportedPreviewSizes);
			// If no size passes the preview filter, the camera's current preview size is kept; the
			// picture size falls back the same way.
			if (mPreviewSize == null)
				mPreviewSize = parameters.getPreviewSize();
			if (mSupportedPictureSizes != null)
				mPictureSize = getOptimalPictureSize(mSupportedPictureSizes,mPreviewSize);
			if (mPictureSize == null)
				mPictureSize = parameters.getPictureSize();
			
			System.out.println(new StringBuilder().append(mPreviewSize.width).append("x").append(mPreviewSize.height).append(";").append(mPictureSize.width).append("x").append(mPictureSize.height));
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
			
			parameters.setPictureFormat(ImageFormat.JPEG);
			// JPEG preview frames are requested only when the camera lists that format.
			if (parameters.getSupportedPreviewFormats().contains(
					ImageFormat.JPEG))
				parameters.setPreviewFormat(ImageFormat.JPEG);

			// 设置闪光灯模式：手动设置
			List<String> flashModes = parameters.getSupportedFlashModes();
			// The remembered flash mode is used only if this camera supports it; otherwise flash
			// is forced OFF, which also covers cameras with no flash list.
			parameters.setFlashMode(flashModes != null && flashModes.contains(mFlashMode)
					? mFlashMode : Camera.Parameters.FLASH_MODE_OFF);

			// Display orientation rotates the on-screen preview, while setRotation below sets the
			// rotation recorded for the saved picture.
			int rotation = mCameraHelper.getCameraDisplayOrientation(CustomCameraNewActivity.this,mCurrentCameraId);
			CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
			mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);

			// Update on-screen rotation
			mCameraInstance.setDisplayOrientation(rotation);

			// Let Cameras know about rotation
			int rotate = mCameraHelper.getCameraRotation(context,mCurrentCameraId);
			parameters.setRotation(rotate);

			mCameraInstance.setParameters(parameters);
			ViewGroup.LayoutParams lp = flFlPreview.getLayoutParams();
			// Height is screenWidth times preview width over preview height, since the preview is
			// shown upright: screenWidth 720 with a 1024x768 preview gives 720*1024/768 = 960.
			lp.height = screenWidth * mPreviewSize.width/ mPreviewSize.height;
			flFlPreview.setLayoutParams(lp);

			// Replace the old surface view
			mPreview = new CameraPreview(CustomCameraNewActivity.this, mCameraInstance);
			flFlPreview.removeAllViews();
			flFlPreview.addView(mPreview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		}

		/**
		 * 选择最优的预览尺寸：约4:3且比屏幕高宽比小0.2以上的尺寸中高度最大的
		 * 
		 * Camera.Parameters.getSupportedPreviewSizes()可以获得系统支持的尺寸参数
		 * 
		 * @param sizes
		 * @return
		 */
		private Camera.Size getOptimalPreviewSize2(List<Camera.Size> sizes) {
			// The target is the screen's height/width ratio. A size qualifies if width/height is
			// within 0.1 of 1.33 and at least 0.2 below the target, and among those the tallest
			// wins, the first on ties. On a 1280x720 screen (1.78), 1024x768 (1.333) qualifies but
			// 1280x720 does not. Null means nothing qualified.
			Camera.Size optimalSize = null;
			if (sizes != null) {
				double targetRatio = (double) screenHeight / screenWidth;
				// Try to find an size match aspect ratio and size
				for (int i=0;i<sizes.size();i++) {
					Camera.Size size = sizes.get(i);
					double ratio = (double) size.width / size.height;
					if (targetRatio-ratio>0.2 && Math.abs(ratio - 1.33)<0.1) {
						if (optimalSize==null) {
							optimalSize = size;
						} else {
							if (optimalSize.height<size.height) {
								optimalSize = size;
							}
						}
					}
				}
				return optimalSize;
			}
			return null;
		}

		/**
		 * 选择最优的拍照尺寸：与预览比例一致且高度最接近768的尺寸
		 * 
		 * @param picSizes
		 * @param preSize
		 * @return
		 */
		private Camera.Size getOptimalPictureSize(List<Camera.Size> picSizes,Camera.Size preSize) {
			// A size qualifies if its ratio is within 0.02 of the preview's, and the one whose
			// height is nearest 768 wins, the earlier on ties. For a 1024x768 preview, 1280x960
			// (off by 192) beats 640x480 (288) and 2048x1536 (768).
			Camera.Size optimalSize = null;
			if (picSizes != null && preSize != null) {
				int w = preSize.width;
				int h = preSize.height;
				double targetRatio = (double) w / h;
				// Try to find an size match aspect ratio and size
				for (Camera.Size size : picSizes) {
					double ratio = (double) size.width / size.height;
					if (Math.abs(targetRatio - ratio) <= 0.02) {
						if (optimalSize == null) {
							optimalSize = size;
						} else {
							if (Math.abs(optimalSize.height - expectHeight) > Math
									.abs(size.height - expectHeight)) {
								optimalSize = size;
							}
						}
					}
				}
			}
			return optimalSize;
		}

		/**
		 * 获取Camera实例
		 * 
		 * @return
		 */
		private Camera getCameraInstance(int id) {
			// Any exception while opening is swallowed and reported as null, which setUpCamera
			// treats as the camera being unusable.
			Camera c = null;
			try {
				c = mCameraHelper.openCamera(id);
			} catch (Exception e) {
				// Camera is not available (in use or does not exist)
				e.printStackTrace();
			}
			return c;
		}

		/**
		 * Stops the preview and clears its callback before release, then nulls the field so later
		 * calls do nothing.
		 */
		private void releaseCamera() {
			if (mCameraInstance != null) {
				mCameraInstance.stopPreview();
				mCameraInstance.setPreviewCallback(null);
				mCameraInstance.release();
				mCameraInstance = null;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Readings inside ±4 on both axes or beyond it on both change nothing. The ExifInterface
		// value and the button angle are paired on purpose: ROTATE_270 turns buttons to 90 degrees
		// and ROTATE_90 to 270.
		synchronized (this) {

			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				RotateAnimation animation = null;
				
				// values[0] near 0 means the device is roughly upright or upside down; otherwise
				// values[1] near 0 means it is on its side. Each branch is skipped when the
				// current orientation is already its own target. For example, while NORMAL the
				// portrait branch does not fire.
				if (event.values[0] < 4 && event.values[0] > -4) {
					if (event.values[1] > 0 && orientation != ExifInterface.ORIENTATION_NORMAL) {
						// portrait
						orientation = ExifInterface.ORIENTATION_NORMAL;
						animation = getRotateAnimation(0);
						degrees = 0;
					} else if (event.values[1] < 0 && orientation != ExifInterface.ORIENTATION_ROTATE_180) {
						// upside down
						orientation = ExifInterface.ORIENTATION_ROTATE_180;
						animation = getRotateAnimation(180);
						degrees = 180;
					}
				} else if (event.values[1] < 4 && event.values[1] > -4) {
					if (event.values[0] > 0
							&& orientation != ExifInterface.ORIENTATION_ROTATE_270) {
						// right side up
						orientation = ExifInterface.ORIENTATION_ROTATE_270;
						animation = getRotateAnimation(90);
						degrees = 90;
					} else if (event.values[0] < 0
							&& orientation != ExifInterface.ORIENTATION_ROTATE_90) {
						// left side up
						orientation = ExifInterface.ORIENTATION_ROTATE_90;
						animation = getRotateAnimation(270);
						degrees = 270;
					}
				}

				// One animation object drives all four top buttons so they turn together.
				if (animation != null) {
					ibBtnClose.startAnimation(animation);
					ibBtnGridline.startAnimation(animation);
					ibBtnSwitch.startAnimation(animation);
					ibBtnFlashing.startAnimation(animation);
				}
			}
		}
	}

	/**
	 * Runs from the current degrees, which callers update only after this returns. When the gap
	 * exceeds 180, 360 is taken off the end angle so the turn takes the short way, except a target
	 * of 0 ends at 360 instead: 270 to 0 animates 270→360, and 0 to 270 animates 0→-90. Pivot type
	 * 1 with 0.5f is relative to the view, so each button turns about its centre, and fill-after
	 * keeps the end angle.
	 */
	private RotateAnimation getRotateAnimation(float toDegrees) {
		float compensation = 0;
		if (Math.abs(degrees - toDegrees) > 180) {
			compensation = 360;
		}
		// no absolute zero degree anim
		if (toDegrees == 0) {
			compensation = -compensation;
		}
		
		RotateAnimation mirror = new RotateAnimation(degrees, toDegrees - compensation, 1, 0.5f, 1, 0.5f);
		mirror.setDuration(250);
		mirror.setFillAfter(true);
		return mirror;
	}
}
