/*
 * Lazily created singleton AbsBitmapMgr for avatars. Both of its background methods hand the
 * runnable to the BitmapMgrImpl singleton instead of running the work themselves.
 */
package com.wu.family.utils.ze;

import com.wu.family.utils.img.AbsBitmapMgr;
import com.wu.family.utils.img.BitmapMgrImpl;

/**
 * 头像加载,即AbsBitmapMgr(与BitmapMgrImpl共用缓存和线程池)
 */
public class LoadAvatarBmpMgr extends AbsBitmapMgr {
	private static LoadAvatarBmpMgr instance = null;

	public static LoadAvatarBmpMgr getInstance() {
		if (null == instance) instance = new LoadAvatarBmpMgr();
		return instance;
	}

	private LoadAvatarBmpMgr() {
	}

	public void findLocalBackground(Runnable run) {
		BitmapMgrImpl.getInstance().findLocalBackground(run);
	}

	public void netLoadBackground(Runnable run) {
		BitmapMgrImpl.getInstance().netLoadBackground(run);
	}
}
