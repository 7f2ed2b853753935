/*
 * Keeps a camera preview alive only while the surface exists: surfaceCreated opens the camera and
 * binds it to the holder, surfaceChanged applies the orientation and starts the preview, and
 * surfaceDestroyed stops and releases it. The camera field is the only shared state. It is null
 * whenever opening failed or the surface is gone, and each method that uses it checks for null
 * first. A capture runs autoFocus, then takePicture, and the JPEG callback saves the bytes and
 * reports the file path to the listener.
 */
package com.wu.family.views;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.wu.family.utils.FilesTool;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 拍照预览：表面建好时打开后置摄像头并预览，表面销毁时释放。
 * autoFocus() 对焦后拍照，JPEG 存到 FilesTool.ROOT_PATH 下，再回调 onPictureToken(路径)。
 * 竖屏时预览转 90 度，照片也按 90 度旋转保存。
 */
public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private Camera camera;
	private int orientation;
	private OnPictureTokenInterface onPictureTokenInterface;

	public interface OnPictureTokenInterface {
		void onPictureToken(String picPath);
	}

	public MySurfaceView(Context context, int orientation) {
		super(context);
		this.orientation = orientation;
		// Registering this view as the holder's callback is what drives opening, previewing and
		// releasing the camera; without it the camera is never opened.
		getHolder().addCallback(this);
	}

	public void setOnPictureTokenInterface(OnPictureTokenInterface onPictureTokenInterface) {
		this.onPictureTokenInterface = onPictureTokenInterface;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
			// A camera that opened but failed setPreviewDisplay is released here, and camera is
			// set to null so surfaceChanged and autoFocus do nothing.
			if (camera != null)
				camera.release();
			camera = null;
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null)
			return;
		Camera.Parameters parameters = camera.getParameters();
		// Only portrait changes the rotation; in any other orientation the display and picture
		// rotation keep the camera's defaults.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			camera.setDisplayOrientation(90);
			parameters.setRotation(90);
		}
		camera.setParameters(parameters);
		camera.startPreview();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void autoFocus() {
		if (camera == null)
			return;
		camera.autoFocus(new Camera.AutoFocusCallback() {
			public void onAutoFocus(boolean success, Camera camera) {
				// 对焦成功与否都拍
				camera.takePicture(null, null, jpegCallback);
			}
		});
	}

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			// takePicture stops the preview, so it is restarted here to keep live frames showing
			// for the next shot.
			camera.startPreview();
			// The name uses the millisecond clock, so two pictures saved within the same
			// millisecond would share one file.
			File file = new File(FilesTool.ROOT_PATH, "camera_" + System.currentTimeMillis() + ".jpg");
			try {
				file.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(data);
				} finally {
					out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// If the write fails, the listener is not called for this picture.
				return;
			}
			if (onPictureTokenInterface != null)
				onPictureTokenInterface.onPictureToken(file.getAbsolutePath());
		}
	};
}
