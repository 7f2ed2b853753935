/*
 * Keeps bitmaps by string key in a process-wide map with no size limit, and entries leave only
 * through removeKey or recycle. Every map access is synchronized on the single instance.
 */
package com.wu.family.utils.img;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * 强引用的图片缓存,图片一直保留到recycle()
 */
public class LocalBitmapMgr {

	private static LocalBitmapMgr instance = null;
	private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	private LocalBitmapMgr() {
	}

	public static LocalBitmapMgr getInstance() {
		if (instance == null) {
			instance = new LocalBitmapMgr();
		}
		return instance;
	}

	public synchronized Bitmap getBitmap(String key) {
		return bitmapCache.get(key);
	}

	public synchronized void addBitmap(String key, Bitmap bitmap) {
		bitmapCache.put(key, bitmap);
	}

	public synchronized void removeKey(String key) {
		// Drops the entry without recycling the bitmap, so the caller still owns it.
		bitmapCache.remove(key);
	}

	/**
	 * 回收全部图片并清空缓存
	 */
	public synchronized void recycle() {
		// Skips null and already recycled bitmaps; after this, any bitmap handed out earlier can
		// no longer be drawn.
		for (Bitmap bitmap : bitmapCache.values()) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		bitmapCache.clear();
	}
}
