/*
 * Fetches today's alarms each time the service is started, saves the ones not yet stored locally,
 * and then starts AlarmBootService. onStartCommand builds a year-month-day string and passes it to
 * request. request runs getAlarmListDay (network fetch and JSON parsing) and Database.createAll on
 * a new thread. Only when createAll reports a new row does that thread post MSG_ON_COMPLETE to
 * mHandler, which starts AlarmBootService. onDestroy releases the shared Database state, and
 * GetAlarmListTask repeats the same fetch-and-store steps as an AsyncTask.
 */
package com.wu.family.alarm;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.wu.family.alarm.database.Database;
import com.wu.family.config.Urls;
import com.wu.family.model.AlarmModel;
import com.wu.family.model.User;
import com.wu.family.utils.NetHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmUpdateService extends Service {
    private static final int MSG_ON_COMPLETE = 1;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the service; the worker thread in request posts here rather than starting
     * AlarmBootService itself.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ON_COMPLETE: {
                Intent i = new Intent(getApplicationContext(), AlarmBootService.class);
                startService(i);
            }
                break;
            default:
                break;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        String className = getClass().getSimpleName();
        Log.d(className, "onCreate()");
        super.onCreate();
    }
    
    /**
     * Network I/O and the insert run off the calling thread. A null or empty list, or a false
     * result from createAll, ends the thread without any signal. Exceptions are logged with the
     * date and never reach the caller.
     */
    public void request(final String date) {
        new Thread() {
            public void run() {
                try {
                    List<AlarmModel> tempList = getAlarmListDay(date);
                    if (tempList != null && tempList.size() > 0) {
                        // init only does work when no instance exists yet, so repeated requests
                        // reuse the already chosen per-user table.
                        Database.init(getApplicationContext());
                        boolean hasAdd = Database.createAll(tempList);
                        if (hasAdd) {
                            // The Integer payload is never read; handleMessage switches on what
                            // alone.
                            mHandler.obtainMessage(MSG_ON_COMPLETE, Integer.valueOf(1)).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    Log.e(AlarmUpdateService.class.getSimpleName(), "request(" + date + ") failed", e);
                    
                }
            }
        }.start();
    }

    /**
     * 日期当天的闹钟列表
     */
    private List<AlarmModel> getAlarmListDay(String date) {
        // Returns null when the response is null or empty, or when its error field is non-zero;
        // otherwise returns one AlarmModel per entry of data.list. A missing key or malformed JSON
        // throws inside the try, and the list built so far is returned, so it may be partial or
        // empty.
        String jsonStr = NetHelper.getDateByHttpClient(Urls.getAlarmListDay(date));
        List<AlarmModel> data = new ArrayList<AlarmModel>();
        if (jsonStr == null || jsonStr.equals("")) {
            data = null;
        } else {
            try {
                JSONObject resultData = new JSONObject(jsonStr);
                // Expected shape is {"error":0,"data":{"list":[...]}}; getInt, getString and
                // getJSONArray throw when a key is absent.
                int error = resultData.getInt("error");
                if (error == 0) {
                    JSONObject dataObj = resultData.getJSONObject("data");
                    JSONArray listArr = dataObj.getJSONArray("list");
                    int num = listArr.length();
                    for (int i = 0; i < num; i++) {
                        JSONObject temp = listArr.getJSONObject(i);
                        AlarmModel alarm = new AlarmModel();
                        alarm.setAlarmid(temp.getString("id"));
                        alarm.setSubject(temp.getString("subject"));
                        alarm.setYear(temp.getString("year"));
                        alarm.setMonth(temp.getString("month"));
                        alarm.setDay(temp.getString("day"));
                        alarm.setWday(temp.getString("wday"));
                        alarm.setTime(temp.getString("time"));
                        alarm.setUid(temp.getString("uid"));
                        alarm.setTouids(temp.getString("touids"));
                        alarm.setRepeatday(temp.getString("repeatday"));
                        alarm.setIdtype(temp.getString("idtype"));
                        // 闹钟接收人
                        ArrayList<User> users = new ArrayList<User>();
                        JSONArray calendarto = temp.getJSONArray("calendarto");
                        int toNum = calendarto.length();
                        for (int j = 0; j < toNum; j++) {
                            JSONObject userObj = calendarto.getJSONObject(j);
                            User user = new User();
                            user.setUid(userObj.getString("uid"));
                            user.setUsername(userObj.getString("username"));
                            user.setName(userObj.getString("name"));
                            user.setAvatar(userObj.getString("avatar"));
                            user.setVipstatus(userObj.getString("vipstatus"));
                            users.add(user);
                        }
                        alarm.setUserList(users);
                        data.add(alarm);
                    }
                } else {
                    data = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    @Override
    public void onDestroy() {
        // Closing and clearing the singleton makes the next init read the current uid again, which
        // may select a different table.
        Database.deactivate();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String className = getClass().getSimpleName();
        Log.i(className, "onStartCommand()");
        Calendar nowCalendar = Calendar.getInstance();
        int year = nowCalendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added; nothing is zero-padded, so the ninth day
        // of the third month of year Y gives "Y-3-9".
        int month = nowCalendar.get(Calendar.MONTH) + 1;
        int day = nowCalendar.get(Calendar.DAY_OF_MONTH);
        String date = new StringBuilder().append(year).append("-").append(month)
                .append("-").append(day).toString();
        // Update the alarm list from the server for today.
        request(date);
        // With START_NOT_STICKY the system does not restart a killed service until another start
        // intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Same fetch and insert as request: doInBackground records whether rows were added, and
     * onPostExecute starts AlarmBootService on the main thread only in that case.
     */
    class GetAlarmListTask extends AsyncTask<Object, Object, String> {
        boolean hasAdd = false;
        List<AlarmModel> tempList;
        String date;

        public GetAlarmListTask(String date) {
            this.date = date;
        }

        @Override
        protected String doInBackground(Object... params) {
            tempList = getAlarmListDay(date);
            if (tempList != null && tempList.size() > 0) {
                Database.init(getApplicationContext());
                hasAdd = Database.createAll(tempList);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (hasAdd) {
                Intent i = new Intent(getApplicationContext(), AlarmBootService.class);
                startService(i);
            }
        }
    };
}
