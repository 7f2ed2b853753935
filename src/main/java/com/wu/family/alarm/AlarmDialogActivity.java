/*
 * Shows a reminder over the lock screen and, when launched with "isTime" true and an "alarm"
 * extra, loops the default alarm ringtone and vibrates until the screen is destroyed. Its content
 * comes from a "calendarinfo" map extra, else from an "alarm" extra, else from a server fetch by
 * "id" in GetAlarmTask. Two setViewData overloads fill the same views from either source. The "not
 * remind me" row and the delete row post to the server in background tasks and finish on success.
 * Deleting also removes the local database entry and broadcasts to AlarmBootReceiver so the next
 * alarm gets scheduled. onPause gives back the wake lock and keyguard that AlarmAlertReceiver
 * takes, and onDestroy stops sound, vibration and the call listener.
 */
package com.wu.family.alarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.alarm.database.Database;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.model.AlarmModel;
import com.wu.family.model.User;
import com.wu.family.space.screensaver.AlarmAlertWakeLock;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.utils.json.MapBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AlarmDialogActivity extends Activity implements View.OnClickListener{

	private LinearLayout llLlContent, llPerson, llLlBelow,llBelow2;
	private TextView tvTime, tvPerson, tvTvSubject;
	private Button btnBtClose;
	private MediaPlayer mediaPlayer;
	private Vibrator vibrator;
	private PhoneStateListener phoneStateListener;
	private ProgressBar progressBar;
	private SharedPreferences share;
	private Context context;
	private UserInfo userInfo;
	/**
	 * id names the entry for the fetch, opt-out and delete requests; it comes from the "id" extra
	 * and is replaced by the alarm's own id when an "alarm" extra is present. uid falls back to
	 * the signed-in user.
	 */
	private String id, uid;
	/**
	 * Set from the intent or built by GetAlarmTask from the server reply; every value is read back
	 * as a string key.
	 */
	private MapBean calendarinfo;
	private AlarmModel alarm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		// With false, the update check is not limited to Wi-Fi and may also run on mobile data.
		MobclickAgent.setUpdateOnlyWifi(false);
		Window window = getWindow();
		// These flags let the dialog appear over the lock screen, switch the screen on and keep it
		// on while the alarm rings.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_dialog);
		
		context = this;
		userInfo = UserInfo.getInstance(this);
		
		id = getIntent().getStringExtra("id");
		uid = getIntent().getStringExtra("uid");
		uid = uid != null ? uid : userInfo.getUid();
		// Order matters: initView reads the "alarm" extra that startAlarm checks, and initEvent
		// needs the views that initView found.
		initView();
		initEvent();
		startAlarm();
	}

	private void initEvent() {
		tvTime.setOnClickListener(this);
		llLlContent.setOnClickListener(this);
		tvTvSubject.setOnClickListener(this);
		llLlBelow.setOnClickListener(this);
		llBelow2.setOnClickListener(this);
		btnBtClose.setOnClickListener(this);
		
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    // Pauses the ringtone while a call rings and resumes it when the line goes idle; the
	    // off-hook state is not handled, so playback stays paused during a call.
	    phoneStateListener = new PhoneStateListener()
	    {
	        @Override
	        public void onCallStateChanged(int state, String incomingNumber)
	        {
	            switch (state)
	            {
	                case TelephonyManager.CALL_STATE_IDLE:
	                	Log.d(getClass().getSimpleName(), "Call State Idle");
	                	// If prepare failed, the player was already released, so start throws
	                	// IllegalStateException and is ignored here.
	                	try
	                    {
	                        // Continue playing the alarm
	                        if(mediaPlayer != null)
	                            mediaPlayer.start();
	                    }
	                    catch(IllegalStateException e)
	                    {
	                        // It might happen. Simply do nothing
	                    }
	                    break;

	                case TelephonyManager.CALL_STATE_RINGING:
	                	Log.d(getClass().getSimpleName(), "Incoming call: "+ incomingNumber);
	                	try
	                    {
	                        // Pause the playback while receiving the phoneCall
	                        if(mediaPlayer != null && mediaPlayer.isPlaying())
	                            mediaPlayer.pause();
	                    }
	                    catch(IllegalStateException e)
	                    {
	                        // It might happen. Simply do nothing
	                    }
	                    break;
	            }

	            super.onCallStateChanged(state, incomingNumber);
	        }
	    };
	    // Unregistered in onDestroy with LISTEN_NONE.
	    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void initView() {
		tvTime = (TextView) findViewById(R.id.tvTime);
		llLlContent = (LinearLayout) findViewById(R.id.llContent);
		llPerson = (LinearLayout) findViewById(R.id.llPerson);
		tvPerson = (TextView) findViewById(R.id.tvPerson);
		tvTvSubject = (TextView) findViewById(R.id.tvSubject);
		llLlBelow = (LinearLayout) findViewById(R.id.llBelow);
		llBelow2 = (LinearLayout) findViewById(R.id.llBelow2);
		btnBtClose = (Button) findViewById(R.id.btClose);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		share = getSharedPreferences("user.config", Context.MODE_PRIVATE);
		
		// calendarinfo wins over alarm; with neither extra, the entry is fetched from the server
		// using the id taken from the intent.
		calendarinfo = (MapBean) getIntent().getSerializableExtra("calendarinfo");
		alarm = (AlarmModel) getIntent().getSerializableExtra("alarm");
		if(calendarinfo != null){
			setViewData(calendarinfo);
		}else if(alarm != null){
			this.id = alarm.getAlarmid();
			setViewData(alarm);
		}else{
			new GetAlarmTask().execute();
		}
	}

	private void startAlarm()
	{
		String ringtonePath =RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
		boolean isTime = getIntent().getBooleanExtra("isTime", false);
		// Rings only for a timed launch, as AlarmAlertReceiver sends with isTime true; opening the
		// same screen without that flag shows the details silently.
		if(alarm != null && !ringtonePath.equals("")&& isTime)
		{
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Pattern: wait 1000 ms, vibrate 200, pause 200, vibrate 200; repeat index 0 loops the
			// whole pattern until cancel() in onDestroy.
			vibrator.vibrate(new long[] { 1000, 200, 200, 200 }, 0);    
			mediaPlayer = new MediaPlayer();
	        try {      	     
	        	mediaPlayer.setVolume(1.0f, 1.0f);
	            // Media player data source is the default alarm ringtone.
	        	mediaPlayer.setDataSource(this, Uri.parse(ringtonePath));  
	            // Set the stream
        	    mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        	    mediaPlayer.setLooping(true);
        	    // prepare is synchronous; any failure in this block releases the player, but the
        	    // field keeps the released object, so later calls on it throw and are swallowed.
        	    mediaPlayer.prepare(); 
        	    mediaPlayer.start();  
	        } catch (Exception e) {  
	        	mediaPlayer.release();
	        }  
		}

	}
	
	/**
	 * calendarto is a JSON list of recipients with name and uid; the opt-out row appears when the
	 * signed-in user is a recipient, and the delete row when that user is the creator.
	 */
	private void setViewData(MapBean calendarinfo){
		if(calendarinfo != null){
			tvTime.setText(calendarinfo.get("time"));
			tvTvSubject.setText(calendarinfo.get("subject"));
			
			String calendarto = calendarinfo.get("calendarto");
			// An empty string or "[]" means no recipients, so the person row stays hidden.
			if(!calendarto.equals("") && !calendarto.equals("[]")){
				String names = "";
				List<MapBean> calendartoMap = JsonParse.parseToListMap(calendarto);
				if(calendartoMap != null && calendartoMap.size() > 0){
					int size = calendartoMap.size();
					int i = 0;
					for (MapBean mapBean : calendartoMap) {
						// The comma goes after every name except the last: for names A, B, C with
						// size 3, indices 0 and 1 get a comma, giving "A,B,C".
						names += mapBean.get("name")+(i != size - 1 ? "," : "");
						if(userInfo.getUid().equals(mapBean.get("uid"))){
							llLlBelow.setVisibility(View.VISIBLE);
						}
						i++;
					}
					llPerson.setVisibility(View.VISIBLE);
					tvPerson.setText(names);
				}
			}
			
			if(userInfo.getUid().equals(calendarinfo.get("uid"))){
				llBelow2.setVisibility(View.VISIBLE);
			}
			
			String year = calendarinfo.get("year");
			String month = calendarinfo.get("month");
			String day = calendarinfo.get("day");
			int wday = calendarinfo.getInt("wday");
			String time = calendarinfo.get("time");
			String[] dayOfWeeks = getResources().getStringArray(R.array.dayofweek);
			
			String repeatday = calendarinfo.get("repeatday");
			// repeatday picks the label: 0 shows the full date, 1 every day, 2 every weekday taken
			// from the dayofweek array at index wday, 3 a day of each month, 4 a date each year.
			// For example, repeatday "3", day "15" and time "08:00" give "每月15日08:00". Any other
			// value keeps the plain time set earlier.
			if(repeatday.equals("0")){
				tvTime.setText(year+"-"+month+"-"+day+" "+time);
			}else if(repeatday.equals("1")){
				tvTime.setText("每天"+time);
			}else if(repeatday.equals("2")){
				tvTime.setText("每"+dayOfWeeks[wday]+time);
			}else if(repeatday.equals("3")){
				tvTime.setText("每月"+day+"日"+time);
			}else if(repeatday.equals("4")){
				tvTime.setText("每年"+month+"月"+day+"日"+time);
			}
		}

		// When an "alarm" extra is also present, its subject replaces the one from the map, in
		// grey if the alarm is outdated.
		if(alarm != null && alarm.getOutdated()){
			tvTvSubject.setText(alarm.getSubject());
			tvTvSubject.setTextColor(Color.parseColor("#C4C4C4"));
		}else{
            if (alarm != null) {
                tvTvSubject.setText(alarm.getSubject());
            }
        }
	}

    /**
     * Fills the same views from an AlarmModel; the time set first is replaced by the time
     * description at the end.
     */
    private void setViewData(AlarmModel alarm) {
        if (alarm != null) {
            tvTime.setText(alarm.getTime());
            if (alarm.getOutdated()) {
                tvTvSubject.setText(alarm.getSubject());
                tvTvSubject.setTextColor(Color.parseColor("#C4C4C4"));
            } else {
                tvTvSubject.setText(alarm.getSubject());
            }

			ArrayList<User> userList = alarm.getUserList();
			if (userList != null && userList.size() > 0) {
				String names = "";
				int size = userList.size();
				int i = 0;
				for (User user : userList) {
					names += user.getName() + (i != size - 1 ? "," : "");
					if (userInfo.getUid().equals(user.getUid())) {
						llLlBelow.setVisibility(View.VISIBLE);
					}
					i++;
				}
				llPerson.setVisibility(View.VISIBLE);
				tvPerson.setText(names);
			}

			if (userInfo.getUid().equals(alarm.getUid())) {
                llBelow2.setVisibility(View.VISIBLE);
            }
            tvTime.setText(alarm.getTimeDescription());
        }
    }

	@Override
	public void onClick(View v) {
		// Views are matched by identity; clicks on the time, content and subject views fall
		// through with no action except the transition.
		if(v == btnBtClose){
			finish();
		}else if(v == llLlBelow){
			new postAlarmNotRemindMeTask(id).execute();
		}else if(v == llBelow2){
			// The local entry is removed and rescheduling is triggered before the server delete
			// finishes, so the next alarm is chosen without this one even if the request fails.
			Database.init(getApplicationContext());
			Database.deleteEntryByAlarmid(id);
			Intent serviceIntent = new Intent(getApplicationContext(), AlarmBootReceiver.class);
			sendBroadcast(serviceIntent, null);
			new postDeleteAlarmTask(id).execute();
			}
		// Runs on every click, even when the activity is not finishing.
		overridePendingTransition(R.anim.zoom_enter,R.anim.zoomout_exit);
	}

	/**
	 * Loads the entry by id. Results pass through fields, not the return value. Every value in
	 * data is read as a string, and "&nbsp;" in the subject becomes a space.
	 */
	class GetAlarmTask extends AsyncTask<String, Void, String>
	{
		/**
		 * resultStr and tempMap pass the result to onPostExecute instead of the return value.
		 */
		String resultStr;
		HashMap<String, String> tempMap;
		
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {		
			// Runs off the UI thread; views are only touched in onPostExecute.
			resultStr = NetHelper.getDateByHttpClient(Urls.getAlarmDetail(id));
			if(resultStr != null && !"".equals(resultStr.trim())){
				JSONObject resultData;
				try {
					resultData = new JSONObject(resultStr);
					int error = resultData.getInt("error");
					// tempMap is built only when error is 0 and every field is present; a missing
					// field throws, is caught, and leaves tempMap either null or partly filled.
					if(error == 0) {
						JSONObject data = resultData.getJSONObject("data");
						tempMap = new HashMap<String, String>();
						
						tempMap.put("id", data.getString("id"));
						tempMap.put("subject", data.getString("subject").replaceAll("&nbsp;", " "));
						tempMap.put("time", data.getString("time"));
						tempMap.put("year", data.getString("year"));
						tempMap.put("month", data.getString("month"));
						tempMap.put("day", data.getString("day"));
						// Stored as a string; setViewData reads it back with getInt to index the
						// weekday names.
						tempMap.put("wday", data.getString("wday"));
						tempMap.put("uid", data.getString("uid"));
						tempMap.put("repeatday", data.getString("repeatday"));
						tempMap.put("idtype", data.getString("idtype"));
						tempMap.put("calendarto", data.getString("calendarto"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			hideLoadingDialog();
			// A non-empty reply that yields no fields shows the "deleted" message; a null or blank
			// reply leaves the views unchanged.
			if(tempMap != null && tempMap.size() > 0){
				calendarinfo = new MapBean();
				calendarinfo.setMap(tempMap);
				setViewData(calendarinfo);
			}else if(resultStr != null && !"".equals(resultStr.trim())){
				tvTime.setText("此提醒已经被删除了");
			}
		}
	}
	
	/**
	 * Builds a form body holding the id and the auth token; HashMap gives no fixed field order.
	 * postAlarmNotRemindMe builds the same body for a different URL.
	 */
	private String postDeleteAlarm(String id){
		HashMap<String , String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key:keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		return NetHelper.post(Urls.getDeleteAlarm(), requestList);
	}
	
	private String postAlarmNotRemindMe(String id){
		HashMap<String , String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key:keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		return NetHelper.post(Urls.getAlarmNotRemindMe(), requestList);
	}
	
	/**
	 * On the UI thread, a reply with error 0 shows success and closes the dialog; any other code
	 * shows the server's msg; a null or blank reply shows the upload-failure toast.
	 */
	class postAlarmNotRemindMeTask extends AsyncTask<Integer, Integer, String> {
		String id, jsonStr;
		
		public postAlarmNotRemindMeTask(String id){
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			ToastUtil.show(context, "设置..");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postAlarmNotRemindMe(id);
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject result = new JSONObject(jsonStr);
					if(result.getInt("error") == 0){
						ToastUtil.show(context, "设置不提醒成功！");
						finish();
					}else {
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(context);
			}
		}
	}
	
	/**
	 * Same flow as postAlarmNotRemindMeTask, against the delete URL.
	 */
	class postDeleteAlarmTask extends AsyncTask<Integer, Integer, String> {
		String id, jsonStr;
		
		public postDeleteAlarmTask(String id){
			this.id = id;
		}

		@Override
		protected void onPreExecute() {
			ToastUtil.show(context, "删除");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postDeleteAlarm(id);
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject result = new JSONObject(jsonStr);
					if(result.getInt("error") == 0){
						ToastUtil.show(context, "删除提醒成功！");
						finish();
					}else {
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(context);
			}
		}
	}
	private void showLoadingDialog() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideLoadingDialog() {
		// isShown is also false when an ancestor is hidden, and the bar is then left as it is.
		if (progressBar != null && progressBar.isShown()) {
			progressBar.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onDestroy() {
		// Unregistering stops call-state callbacks from reaching a player that is about to be
		// released.
		if(phoneStateListener != null)
		{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			phoneStateListener = null;
		}
		try
        {
            if(vibrator != null)
                vibrator.cancel();
        }
        catch(Exception e) 
		{

        }
        
		// stop and release can throw on a player released after a failed prepare; the exception is
		// swallowed so super.onDestroy still runs.
		try
        {
            if(mediaPlayer != null)
            {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }
        catch(Exception e)
        {

        }
		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	/**
	 * Runs on every pause, even when the dialog was not opened by AlarmAlertReceiver; the window
	 * flags alone keep it shown over the lock screen.
	 */
	@Override
	public void onPause() {
		super.onPause();

        MobclickAgent.onPause(this);

        // Disable wake up incase it was enabled
        AlarmAlertWakeLock.release();

        // Re-enable the keyguard if it was disabled
        StaticKeyguardLock.enabledKeyguard();
    }

	/**
	 * Any touch not consumed by a child view closes the dialog with the zoom transition.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		overridePendingTransition(R.anim.zoom_enter,R.anim.zoomout_exit);
		return false;
	}

	
}
