/*
 * Reads the device's external images from MediaStore, keeping only the JPEG MIME type, with the
 * most recently modified first. getImageInfoList turns each row into a map of id, name, size in
 * KB, path and modification time, while getImagesPathList returns only the file paths. Both
 * methods use managedQuery, so the activity owns the cursor, and they close it themselves only
 * below API 14. Any exception is printed, and the rows copied so far are returned.
 */
package com.wu.family.utils;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 本地媒体获取
 */
public class SDcardMediaUtil {
	/**
	 * This value is bound to the "=?" placeholder in each method's selection.
	 */
	private static final String IMAGE_TYPE = "image/jpeg";

	public static ArrayList<Map<String, Object>> getImageInfoList(Activity activity) {
		ArrayList<Map<String, Object>> imageList = new ArrayList<Map<String, Object>>();
		Cursor mCursor = null;
		ArrayList<String> filePath = new ArrayList<String>();
		Uri mImageUri = Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { Media._ID,
				Media.DISPLAY_NAME, Media.DATA,
				Media.SIZE, Media.DATE_MODIFIED };
		String selection = Media.MIME_TYPE + "=?";
		String[] selectionAgrs = { IMAGE_TYPE };
		String sortOrder = Media.DATE_MODIFIED + " desc";
		
		// managedQuery ties the cursor to the activity's lifecycle instead of leaving the caller
		// to manage it.
		mCursor = activity.managedQuery(mImageUri, projection, 
				selection, selectionAgrs, sortOrder);
		imageList.clear();
		try {
			if (null != mCursor) {
				mCursor.moveToFirst();
				// The loop ends when the position equals the count, which is where moveToNext
				// leaves the cursor after the last row.
				while (mCursor.getPosition() != mCursor.getCount()
						&& !mCursor.isClosed()) {
					Map<String, Object> imap = new HashMap<String, Object>();
					imap.put("imageID", mCursor.getString(mCursor.getColumnIndex(Media._ID)));
					imap.put("imageName", mCursor.getString(mCursor.getColumnIndex(Media.DISPLAY_NAME)));
					// Integer division truncates the size to whole kilobytes; for example, 2560
					// bytes gives "2KB".
					imap.put("imageInfo", mCursor.getLong(mCursor.getColumnIndex(Media.SIZE))/1024 + "KB"); 
					imap.put("imagePath", mCursor.getString(mCursor.getColumnIndex(Media.DATA)));
					// The modification time is stored as a string of its raw numeric value.
					imap.put("imageDate", mCursor.getLong(mCursor.getColumnIndex(Media.DATE_MODIFIED)) + "");
					imageList.add(imap);
					filePath.add(mCursor.getString(mCursor.getColumnIndex(Media.DATA)));
					mCursor.moveToNext();
				}
				//需要高版本删除，否则API 14的版本将会报错 	
				if(Integer.parseInt(Build.VERSION.SDK)<14) {
					mCursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageList; 
	}
	
	/**
	 * Runs the same filtered, newest-first query without the date column and returns only the DATA
	 * path of each row, in cursor order.
	 */
	public static ArrayList<String> getImagesPathList(Activity activity) {
		ArrayList<String> filePath = new ArrayList<String>();
		String IMG_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/";
		Cursor mCursor = null;
		Uri mImageUri = Media.EXTERNAL_CONTENT_URI;
		String[] projection = new String[] { Media._ID,
				Media.DISPLAY_NAME, Media.DATA,
				Media.SIZE};
		String selection = Media.MIME_TYPE + "=?";
		String[] selectionAgrs = { IMAGE_TYPE };
		String sortOrder = Media.DATE_MODIFIED + " desc";
		
		mCursor = activity.managedQuery(mImageUri, projection, 
				selection, selectionAgrs, sortOrder);
		filePath.clear();
		try {
			if (null != mCursor) {
				mCursor.moveToFirst();
				while (mCursor.getPosition() != mCursor.getCount()
						&& !mCursor.isClosed()) {
					filePath.add(mCursor.getString(mCursor.getColumnIndex(Media.DATA)));
					mCursor.moveToNext();
				}
				//需要高版本删除，否则API 14的版本将会报错 	
				if(Integer.parseInt(Build.VERSION.SDK)<14) {
					mCursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return filePath; 
	}
}
