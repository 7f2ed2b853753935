/*
 * Compresses a bitmap to JPEG bytes in memory and can recycle it afterwards.
 */
package com.wu.family.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

	/**
	 * 图片压缩为JPEG字节(微信缩略图)
	 * @param quality 压缩质量0-100
	 * @param needRecycle 压缩后回收原图
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, int quality, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, output);
		// After this the caller must not use bmp. The bytes are already in output.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
