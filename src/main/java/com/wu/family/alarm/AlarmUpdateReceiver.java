/*
 * Each time it receives a broadcast, this receiver schedules another RTC_WAKEUP broadcast to
 * itself and starts AlarmUpdateService, so one delivery keeps a self-renewing chain going. A
 * throwaway AlarmModel with time "00:02" and repeatday "1" supplies the next trigger through
 * getAlarmTime. Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching
 * PendingIntent, so at most one is pending.
 */
package com.wu.family.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wu.family.model.AlarmModel;

public class AlarmUpdateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i(this.getClass().getSimpleName(), "onReceive()");
		AlarmModel alarm = new AlarmModel();
		alarm.setTime("00:02");alarm.setRepeatday("1");
		Intent mIntent = new Intent(context, AlarmUpdateReceiver.class);
		mIntent.putExtra("alarm", alarm);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
 
		alarmManager.set(AlarmManager.RTC_WAKEUP, alarm.getAlarmTime().getTimeInMillis(), pendingIntent); 
		
		Intent serviceIntent = new Intent(context, AlarmUpdateService.class);
		context.startService(serviceIntent); 
	}
	

}
