/*
 * Forwards any broadcast it receives to AlarmBootService, which finds the next active alarm and
 * schedules it, or cancels the pending alert when none remains.
 */
package com.wu.family.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, AlarmBootService.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(i);
    }
}
