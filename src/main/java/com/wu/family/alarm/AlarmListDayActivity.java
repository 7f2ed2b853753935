/*
 * Shows the alarms set for one day, fetched from the server rather than from the local Database.
 * The day comes from the "date" intent extra, or today's date when that extra is absent or empty,
 * and it is also used as the screen title. GetAlarmListTask shows a loading dialog and runs
 * getAlarmListDay on a worker thread to download and parse the list. Back on the UI thread it
 * fills mListItems, which AlarmListDayAdapter shares, or shows a toast for an empty day or a
 * failed load. The back button finishes the activity.
 */
package com.wu.family.alarm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.model.AlarmModel;
import com.wu.family.model.User;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmListDayActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout llLlTitle;
	private TextView tvTvTitle; 
	private ImageButton btnBack; 
	private ListView mListView; 	
	private List<AlarmModel> mListItems = new ArrayList<AlarmModel>(); 
	private AlarmListDayAdapter mAdapter; 
	private UserInfo userInfo;	
	private Context context;
	/**
	 * Day string sent in the request URL and shown in the title; it is set in onCreate before
	 * initView reads it.
	 */
	private String date;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 MobclickAgent.onError(this);
		 MobclickAgent.update(this);
		 MobclickAgent.setUpdateOnlyWifi(false);
		 setContentView(R.layout.alarm_list);
		 userInfo = UserInfo.getInstance(this);
		 context = this;
		 // 获取当前时间
         Calendar nowCalendar = Calendar.getInstance();
         int year = nowCalendar.get(Calendar.YEAR);
         // Calendar.MONTH is zero-based, so one is added. For MONTH 2 and day 5 the fallback
         // string ends in "-3-5", with no zero padding.
         int month = nowCalendar.get(Calendar.MONTH) + 1;
         int day = nowCalendar.get(Calendar.DAY_OF_MONTH); 
		 date = getIntent().getStringExtra("date"); 
		 date = (date!=null&&!date.equals(""))?date:year+"-"+month+"-"+day; 
		 
		 // Must come after date is resolved, since initView puts it in the title, and before
		 // executeTask, whose result needs mAdapter.
		 initView(); 
		 initEvent();
		 
		 executeTask(); 
	}
	
	private void executeTask(){
		new GetAlarmListTask().execute();
	}
	
	private void initView(){ 
		llLlTitle = (LinearLayout)findViewById(R.id.llTitle); 
		tvTvTitle = (TextView)findViewById(R.id.tvTitle); 
		mListView = (ListView)findViewById(R.id.listView);
		btnBack = (ImageButton)findViewById(R.id.btnBack); 
		tvTvTitle.setText(date);
		mAdapter = new AlarmListDayAdapter(this, mListItems); 
		mListView.setAdapter(mAdapter);
	}
	
	private void initEvent(){ 
		llLlTitle.setOnClickListener(this); 
		tvTvTitle.setOnClickListener(this); 
		btnBack.setOnClickListener(this); 
	}
	 
	@Override
	public void onClick(View v) { 
		if ( v == btnBack ){ 
			finish();
		} 
	} 
	
	/**
	 * Runs on the background thread. It returns null for an empty response or a nonzero "error",
	 * and an empty list when the day has no alarms. If parsing throws, it returns null.
	 */
	private List<AlarmModel> getAlarmListDay(){ 
		// The request URL is built from the resolved date string.
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getAlarmListDay(date));
		List<AlarmModel> data = new ArrayList<AlarmModel>();
		if ( jsonStr == null || jsonStr.equals("") ){
			data = null;
		}else{ 
			try {
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if ( error == 0 ){
					// The alarms sit under data.list. If either key is missing, getJSONObject or
					// getJSONArray throws and the catch turns the whole result into null.
					JSONObject dataObj = resultData.getJSONObject("data");
					JSONArray listArr = dataObj.getJSONArray("list");
					int num = listArr.length();
					for (int i = 0; i < num; i++){
						JSONObject temp = listArr.getJSONObject(i);
						AlarmModel alarm = new AlarmModel();
						// Every field is read with getString, so one alarm missing any key
						// discards the entire list, not just that entry.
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
						ArrayList<User> users = new ArrayList<User>();
						 
						// calendarto lists the recipients. Each one becomes a User attached to the
						// alarm, kept in the server's order.
						JSONArray calendarto = temp.getJSONArray("calendarto");
						int toNum = calendarto.length();
						for (int j = 0; j < toNum; j++){ 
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
				}else{
					data = null;
				} 
			} catch (Exception e) {
				e.printStackTrace(); 
				data = null;
			} 
		}  
		return data;
	}
	
	/**
	 *  读取当天提醒列表
	 */
	class GetAlarmListTask extends AsyncTask<Object, Object, String>{ 
		List<AlarmModel> tempList;
		@Override
		protected void onPreExecute() {
			// The dialog opened here is closed in onPostExecute before any result is handled, so
			// every outcome dismisses it.
			showLoadingDialog();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Object... params) { 
			tempList = getAlarmListDay();
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			//隐藏loading
			hideLoadingDialog(); 
			// There are three outcomes. A non-empty list replaces the rows, and an empty list
			// means the day has no alarms. null covers a blank response, a nonzero error and a
			// parse failure alike, and all three are shown with TipsUtil.showNetToast.
			if( tempList != null && tempList.size()>0 ){ 
				mListItems.clear();
				mListItems.addAll(tempList);
				mAdapter.notifyDataSetChanged();
			}else if( tempList != null ){
				ToastUtil.show(context, "此天没有设置提醒哦！");
			}else{
				//网络异常
				TipsUtil.showNetToast(context);
			} 
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
