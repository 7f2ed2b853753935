/*
 * Holds its own static instance; the protected base constructor gives it a separate LruCache,
 * sized the same way.
 */
package com.wu.family.views;

/**
 * 本地大图（看图页）的内存缓存：与 LocalImageLoader 相同，只是另一份，
 * 这样看图页销毁时只回收大图，不动瀑布流的缩略图。
 */
public class LocalBigImageLoader extends LocalImageLoader {
	private static LocalBigImageLoader instance;

	public static synchronized LocalBigImageLoader getInstance() {
		if (instance == null)
			instance = new LocalBigImageLoader();
		return instance;
	}
}
