/*
 * Singleton AbsBitmapMgr for general images, created on the first getInstance call.
 * findLocalBackground and netLoadBackground delegate to BitmapMgrImpl.getInstance(), so this class
 * schedules no work of its own.
 */
package com.wu.family.utils.ze;

import com.wu.family.utils.img.AbsBitmapMgr;
import com.wu.family.utils.img.BitmapMgrImpl;

/**
 * 网络图片加载,即AbsBitmapMgr(与BitmapMgrImpl共用缓存和线程池)
 */
public class LoadBitmapMgr extends AbsBitmapMgr {
	private static LoadBitmapMgr instance = null;

	public static LoadBitmapMgr getInstance() {
		if (null == instance) instance = new LoadBitmapMgr();
		return instance;
	}

	private LoadBitmapMgr() {
	}

	public void findLocalBackground(Runnable run) {
		BitmapMgrImpl.getInstance().findLocalBackground(run);
	}

	public void netLoadBackground(Runnable run) {
		BitmapMgrImpl.getInstance().netLoadBackground(run);
	}
}
