// Stand-in for the Sina Weibo SDK's LogUtil: writes to the android log.
package com.sina.weibo.sdk.utils;

import android.util.Log;

public class LogUtil {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
