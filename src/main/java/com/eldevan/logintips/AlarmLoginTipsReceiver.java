/*
 * Broadcast receiver whose onReceive ignores every intent, so delivering one has no effect.
 */
package com.eldevan.logintips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmLoginTipsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
