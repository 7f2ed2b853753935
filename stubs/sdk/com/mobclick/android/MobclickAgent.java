// Stand-in for the Umeng analytics SDK's MobclickAgent (com.mobclick.android): the calls are
// recorded in memory and nothing is sent. Only the members the app calls.
package com.mobclick.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobclickAgent {

	/** Every call, in order, as "name argument" (e.g. "onEvent weibo_login", "onResume LoginActivity"). */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static void onResume(Context context) {
		calls.add("onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		calls.add("onPause " + context.getClass().getSimpleName());
	}

	public static void onError(Context context) {
		calls.add("onError " + context.getClass().getSimpleName());
	}

	public static void update(Context context) {
		calls.add("update " + context.getClass().getSimpleName());
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		calls.add("setUpdateOnlyWifi " + onlyWifi);
	}

	public static void onEvent(Context context, String eventId) {
		calls.add("onEvent " + eventId);
	}
}
