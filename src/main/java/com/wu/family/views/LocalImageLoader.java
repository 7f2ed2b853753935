/*
 * An LruCache keyed by string whose capacity is counted in bytes. getInstance lazily creates the
 * shared instance under a class lock.
 */
package com.wu.family.views;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;

/**
 * 本地图片的内存缓存（单例，占可用内存的 1/8），按文件路径存取。recycle() 清空并回收全部位图，
 * 只在显示它们的界面销毁时调用。MyScrollView 用它存缩略图。
 */
public class LocalImageLoader {
	private static LocalImageLoader instance;
	private LruCache<String, Bitmap> mMemoryCache;

	protected LocalImageLoader() {
		// Example: with a 256 MB heap limit, the cache holds up to 32 MB of pixel data.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Counting in bytes matches the unit of maxMemory, so eviction tracks real pixel
				// memory.
				return bitmap.getByteCount();
			}
		};
	}

	public static synchronized LocalImageLoader getInstance() {
		if (instance == null)
			instance = new LocalImageLoader();
		return instance;
	}

	public Bitmap getBitmapFromMemoryCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// The first bitmap stored for a key wins; a later one for the same key is ignored and does
		// not replace it.
		if (key != null && bitmap != null && mMemoryCache.get(key) == null)
			mMemoryCache.put(key, bitmap);
	}

	public void recycle() {
		// The values are copied out first because evictAll drops every reference the cache holds;
		// the copies are then recycled.
		ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>(mMemoryCache.snapshot().values());
		mMemoryCache.evictAll();
		for (Bitmap bitmap : bitmaps) {
			if (!bitmap.isRecycled())
				bitmap.recycle();
		}
	}
}
