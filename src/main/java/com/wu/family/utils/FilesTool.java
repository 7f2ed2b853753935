/*
 * Local file helpers. They hold the external storage folders, write bitmaps as JPEG, decode at
 * preview or thumbnail size through BitmapTools, crop a photo to a centred square in place, and
 * save key-value pairs as a private Properties file.
 */
package com.wu.family.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

/**
 * 本地文件工具
 */
public class FilesTool {

	/** 应用根目录 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "/family/";
	/** 临时图片目录(拍照、剪切、草稿的图片) */
	public static final String TEMP_CACHE_PATH = ROOT_PATH + "image/";
	/** 二维码保存目录 */
	public static final String QR_PATH = ROOT_PATH + "我家/";

	/**
	 * 关闭流,关闭失败只打印异常;null不处理
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 存到临时目录,返回文件路径
	 */
	public static String cacheBMP(Bitmap bitmap) {
		// Named by the current millisecond, so two calls in the same millisecond write to the same
		// file.
		return cacheBMP(bitmap, TEMP_CACHE_PATH + System.currentTimeMillis() + ".jpg");
	}

	/**
	 * 以JPEG存到指定路径,返回该路径
	 */
	public static String cacheBMP(Bitmap bitmap, String path) {
		File file = new File(path);
		// Creates any missing folders before writing.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			// The path is returned even when writing failed.
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * 按显示大小(约600px)解码本地图片
	 */
	public static Bitmap scaleImage(String path) {
		return BitmapTools.decode(path, BitmapTools.getSize(path, 600, 600));
	}

	/**
	 * 按缩略图大小(约150px)解码本地图片
	 */
	public static Bitmap scaleImageThumb(String path) {
		return BitmapTools.decode(path, BitmapTools.getSize(path, 150, 150));
	}

	/**
	 * 把图片剪成居中的正方形(头像),写回原文件;EXIF方向先转正,因为重写的文件不再带EXIF
	 */
	public static void cropImage(String path) {
		int degrees = BitmapTools.getRotateDegress(path);
		Bitmap bitmap = BitmapTools.decode(path, BitmapTools.getSize(path, 400, 400));
		// If decoding fails, the file on disk is left as it was.
		if (bitmap == null) {
			return;
		}
		if (degrees != 0) {
			bitmap = BitmapTools.rotateBm(bitmap, degrees);
		}
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// For example, 400x300 gives size 300 and a left edge of (400-300)/2 = 50, with a top of
		// 0.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
		cacheBMP(square, path);
		// When the image is already square, createBitmap can return the same object. recycleBm
		// skips a bitmap that is already recycled, so the second call is harmless.
		BitmapTools.recycleBm(bitmap);
		BitmapTools.recycleBm(square);
	}

	/**
	 * 键值对存入应用私有文件(Properties格式)
	 */
	public static void saveData(Context context, Map<String, String> data, String fileName) {
		Properties properties = new Properties();
		// Properties is a Hashtable, so a null key or value throws NullPointerException here,
		// before any file is opened.
		properties.putAll(data);
		try {
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			properties.store(out, null);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
