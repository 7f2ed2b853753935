package com.wu.family.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.wu.family.alarm.database.Database;
import com.wu.family.model.AlarmModel;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Schedules the earliest active alarm. If no alarm is active, it cancels any pending alert
 * broadcast instead.
 */
public class AlarmBootService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		Log.d(getClass().getSimpleName(), "onCreate()");
		super.onCreate();
	}

	/**
	 * Returns the earliest active alarm still to come, or null when there is none.
	 */
	private AlarmModel getNext()
	{
		Set<AlarmModel> alarmQueue = new TreeSet<AlarmModel>(new Comparator<AlarmModel>() {
			@Override
			public int compare(AlarmModel lhs, AlarmModel rhs)
			{
				// Uses the sign of the long difference, so the result never overflows an int. Two
				// alarms with equal times compare as 0, so the TreeSet keeps only one of them.
				int result = 0;

				long diff = lhs.getAlarmTime().getTimeInMillis() - rhs.getAlarmTime().getTimeInMillis();

				if(diff > 0)
					result = 1;
				else if(diff < 0)
					result = -1;

				return result;
			}
		});

		Database.init(getApplicationContext());
		List<AlarmModel> alarms = Database.getAll();

		// A one-off alarm whose time has passed is left out: it sorts first, and schedule() would
		// skip it, leaving the later alarms unscheduled.
		for(AlarmModel alarm : alarms)
		{
			if(alarm.getActive() && !alarm.getOutdated())
				alarmQueue.add(alarm);
		}

		return alarmQueue.iterator().hasNext() ? alarmQueue.iterator().next() : null;
	}

	@Override
	public void onDestroy()
	{
		// Closes the database that getNext opened.
		Database.deactivate();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.i(getClass().getSimpleName(), "onStartCommand()");

		AlarmModel alarm = getNext();

		if(alarm != null) {
			Log.d(getClass().getSimpleName(), "alarm not null");
			alarm.schedule(getApplicationContext());
			Log.d(getClass().getSimpleName(), alarm.getTimeUntilNextAlarmMessage());
		}
		else {
			Log.d(getClass().getSimpleName(), "alarm null");
			//Create Intent for Alarm Receiver
			Intent mIntent = new Intent(getApplicationContext(), AlarmAlertReceiver.class);
			mIntent.putExtra("alarm", new AlarmModel());

			// Create Pending Intents.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			// Cancel pending intents
			AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
		}
		// All the work is done inside this call, so there is nothing to restart if the process is
		// killed.
		return Service.START_NOT_STICKY;
	}
}
