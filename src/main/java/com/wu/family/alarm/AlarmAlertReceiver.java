package com.wu.family.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wu.family.model.AlarmModel;
import com.wu.family.space.screensaver.AlarmAlertWakeLock;

/**
 * Runs when a scheduled alarm fires. It queues the next alarm, wakes the device and opens the
 * dialog.
 */
public class AlarmAlertReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent)
    {
        // Start the next alarm
        Intent serviceIntent = new Intent(context, AlarmBootReceiver.class);
        // AlarmBootReceiver starts AlarmBootService, which schedules the earliest active alarm.
        context.sendBroadcast(serviceIntent, null);

        Log.d(getClass().getSimpleName(), "start dialog");

        // We're going to show the alarm dialog, we need to wake up first!
        AlarmAlertWakeLock.acquire(context);

        // Disable the lock screen since we're waking up
        StaticKeyguardLock.disabledKeyguard(context);

        AlarmModel alarm = (AlarmModel) intent.getExtras().getSerializable("alarm");
        Intent mIntent = new Intent(context, AlarmDialogActivity.class);
        mIntent.putExtra("alarm", alarm);
        // isTime marks a real firing, so the dialog rings and vibrates.
        mIntent.putExtra("isTime", true);
        // A receiver context has no task to start an activity in.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mIntent);
    }
}
