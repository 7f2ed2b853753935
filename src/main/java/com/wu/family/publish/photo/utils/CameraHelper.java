/*
 * Thin wrapper over the Camera API. It counts and opens cameras, finds whether a front or back
 * camera exists, and works out rotation angles. Both angle methods combine the sensor orientation
 * from getCameraInfo with the screen rotation from getDisplayDegrees, and they differ only in how
 * a front camera is handled.
 */
package com.wu.family.publish.photo.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

/**
 * 摄像头信息与打开：前后摄像头是否存在、个数、预览的显示角度和照片的旋转角度。
 */
public class CameraHelper {
	public CameraHelper(Context context) {
	}

	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	public Camera openCamera(int id) {
		return Camera.open(id);
	}

	public boolean hasFrontCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	public boolean hasBackCamera() {
		return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	private boolean hasCamera(int facing) {
		CameraInfo2 info = new CameraInfo2();
		// Each index is read into the same CameraInfo2. The loop returns at the first camera
		// facing the requested way and gives false when there are no cameras.
		for (int i = 0; i < getNumberOfCameras(); i++) {
			getCameraInfo(i, info);
			if (info.facing == facing)
				return true;
		}
		return false;
	}

	public void getCameraInfo(int cameraId, CameraInfo2 cameraInfo) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		cameraInfo.facing = info.facing;
		cameraInfo.orientation = info.orientation;
	}

	/** 预览要转的角度（给 Camera.setDisplayOrientation） */
	public int getCameraDisplayOrientation(Activity activity, int cameraId) {
		int degrees = getDisplayDegrees(activity);
		CameraInfo2 info = new CameraInfo2();
		getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// 前置摄像头的预览是镜像的
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// For example, a back sensor at 90 with the screen at 270 gives (90-270+360)%360 = 180.
		// Adding 360 keeps the result from going negative.
		return (info.orientation - degrees + 360) % 360;
	}

	/** 照片要转的角度（给 Camera.Parameters.setRotation）；屏幕逆时针转 d 度即设备顺时针转 360-d 度 */
	public int getCameraRotation(Context context, int cameraId) {
		int degrees = getDisplayDegrees(context);
		CameraInfo2 info = new CameraInfo2();
		getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			return (info.orientation + degrees) % 360;
		return (info.orientation - degrees + 360) % 360;
	}

	private int getDisplayDegrees(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		switch (wm.getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			// ROTATION_0 and any other value count as 0 degrees.
			return 0;
		}
	}

	/**
	 * Holds just facing and orientation, copied from Camera.CameraInfo by getCameraInfo.
	 */
	public static class CameraInfo2 {
		public int facing;
		public int orientation;
	}
}
