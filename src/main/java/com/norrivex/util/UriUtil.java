/*
 * Resolves a Uri to a local file path through one static helper that keeps no state.
 */
package com.norrivex.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Uri 转文件路径：file:// 取路径本身，content:// 查媒体库的 _data 列；查不到或其他 scheme 返回 null。
 */
public class UriUtil {

	public static String getPathFromUri(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
				// Any query failure is printed and falls through to null; the cursor is closed in
				// every case.
				if (cursor != null && cursor.moveToFirst())
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return null;
	}
}
