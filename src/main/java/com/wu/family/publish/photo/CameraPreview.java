/*
 * SurfaceView that shows a camera handed in by the caller. The preview is bound and started when
 * the surface is created, and it is stopped and restarted on the new surface after each change.
 * surfaceDestroyed leaves the camera untouched.
 */
package com.wu.family.publish.photo;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 摄像头预览面：把宿主打开并设好参数的 Camera 显示出来。打开与释放都由宿主负责。
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Camera mCamera;

	public CameraPreview(Context context, Camera camera) {
		super(context);
		mCamera = camera;
		// Registering itself as the holder's callback is what starts the preview; without it the
		// camera is never attached to this surface.
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// There is no surface to bind to yet, so the camera is left as it is.
		if (holder.getSurface() == null)
			return;
		// 表面变了：先停预览，再在新表面上重新开始
		try {
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
