// Stand-in for the JPush SDK's JPushInterface (cn.jpush.android.api): no push service is
// contacted; the calls only set the state below. A pushed message reaches the app as a broadcast
// with ACTION_MESSAGE_RECEIVED carrying EXTRA_MESSAGE and EXTRA_EXTRA (a JSON string), sent to the
// app's receiver (by a test, in place of the push service).
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	/** State the calls leave, for tests to read. */
	public static boolean initialized;
	public static boolean stopped;
	public static BasicPushNotificationBuilder notificationBuilder;

	public static void init(Context context) {
		initialized = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void setDefaultPushNotificationBuilder(BasicPushNotificationBuilder builder) {
		notificationBuilder = builder;
	}
}
