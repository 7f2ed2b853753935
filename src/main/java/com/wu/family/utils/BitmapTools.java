/*
 * Static helpers for local images. They read the EXIF turn, pick a power-of-two sample size from
 * the bounds alone, decode with it, rotate, and recycle. Callers use getRotateDegress, getSize,
 * decode and rotateBm in that order.
 */
package com.wu.family.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * 本地图片解码、旋转与回收
 */
public class BitmapTools {

	public static void recycleBm(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * 通知动态列表(FeedActivity)释放图片
	 */
	public static void recycleFeedOfBm(Context context) {
		context.sendBroadcast(new Intent("recycle_bitmap_of_feed"));
	}

	/**
	 * 照片EXIF里记录的旋转角度:0、90、180或270
	 */
	public static int getRotateDegress(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// A missing tag reads as normal. Mirrored and other orientations fall through the
			// switch to 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			// An unreadable file is treated as not rotated.
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 上传用的采样率:目标640x960,图片要转90/270度时(notTurned为false)宽高对调
	 */
	public static int getSize(String path, boolean notTurned) {
		return notTurned ? getSize(path, 640, 960) : getSize(path, 960, 640);
	}

	/**
	 * 采样率(2的幂),解出的图片宽不小于w、高不小于h
	 */
	public static int getSize(String path, int w, int h) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int size = 1;
		// For example, a 3000x2000 image with w=640 and h=960: at 2 the sides are 1500 and 1000,
		// both large enough, so size becomes 2. At 4 the height would be 500 < 960, so 2 is
		// returned. When the bounds cannot be read the loop never runs and 1 is returned.
		while (options.outWidth / (size * 2) >= w && options.outHeight / (size * 2) >= h) {
			size *= 2;
		}
		return size;
	}

	/**
	 * 按采样率解码,失败返回null
	 */
	public static Bitmap decode(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		// RGB_565 takes two bytes per pixel and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable = true;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 旋转图片,原图被回收
	 */
	public static Bitmap rotateBm(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may return the source itself, for example at 0 degrees. The source is
		// recycled only when a new bitmap was made, so the returned bitmap is always usable.
		if (rotated != bitmap) {
			bitmap.recycle();
		}
		return rotated;
	}
}
