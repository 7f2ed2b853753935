/*
 * Keeps one process-wide wake lock in a static field. acquire does nothing while a lock is held,
 * so repeated calls need only one release. release clears the field, so the next acquire builds a
 * new lock.
 */
package com.wu.family.space.screensaver;

import android.content.Context;
import android.os.PowerManager;

/**
 * 闹钟提醒时点亮屏幕的静态WakeLock
 */
public class AlarmAlertWakeLock {
	private static PowerManager.WakeLock sWakeLock = null;

	/**
	 * 点亮屏幕并保持,直到release
	 */
	public static void acquire(Context context) {
		if (sWakeLock != null) {
			return;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		sWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "family:AlarmAlertWakeLock");
		sWakeLock.acquire();
	}

	public static void release() {
		if (sWakeLock != null) {
			sWakeLock.release();
			sWakeLock = null;
		}
	}
}
