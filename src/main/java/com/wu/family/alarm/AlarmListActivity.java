/*
 * Shows the locally stored alarms in a list and lets the user open one or go to the publishing
 * screen to create a new one. onCreate inflates the layout, binds views and listeners, opens the
 * local Database and then loads every stored alarm on a background thread. The loaded models are
 * appended to mListItems. AlarmListAdapter holds that same list object, so notifyDataSetChanged is
 * enough to show them. Tapping a row opens AlarmDialogActivity with that model, and onDestroy
 * deactivates the Database opened in onCreate.
 */
package com.wu.family.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.alarm.database.Database;
import com.wu.family.config.UserInfo;
import com.wu.family.model.AlarmModel;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class AlarmListActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout llLlTitle;
	private TextView tvTvTitle; 
	private ImageButton btnBack; 
	private Button btnPubAlarm;
	private ListView mListView; 	
	/**
	 * Shared by reference with mAdapter. Change it only on the UI thread, and follow each change
	 * with notifyDataSetChanged so the ListView stays in step.
	 */
	private List<AlarmModel> mListItems = new ArrayList<AlarmModel>(); 
	private AlarmListAdapter mAdapter; 
	private UserInfo userInfo;	
	private Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 MobclickAgent.onError(this);
		 MobclickAgent.update(this);
		 MobclickAgent.setUpdateOnlyWifi(false);
		 setContentView(R.layout.alarm_list);
		 userInfo = UserInfo.getInstance(this);
		 context = this;
		 initView(); 
		 initEvent();
		 // Database is initialised before executeTask because the task's background thread reads
		 // from it. initView has already created mAdapter, which onPostExecute needs.
		 Database.init(getApplicationContext());
		 executeTask(); 
	}
	
	private void executeTask(){
		new AsyncTask<Object, Object, String>(){ 
			List<AlarmModel> tempAlarmModels;
			@Override
			protected String doInBackground(Object... params) {
				// Reads on the worker thread and hands the result over through the field, which
				// onPostExecute reads on the UI thread.
				tempAlarmModels = Database.getAll(); 
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				// Appends to the list without clearing it first.
				if(tempAlarmModels.size() != 0 ){ 
					mListItems.addAll(tempAlarmModels);
				}
				if ( mListItems.size() > 0 ){ 
					mAdapter.notifyDataSetChanged(); 
				} 
			} 
		}.execute("");
	}
	
	private void initView(){ 
		llLlTitle = (LinearLayout)findViewById(R.id.llTitle); 
		tvTvTitle = (TextView)findViewById(R.id.tvTitle); 
		mListView = (ListView)findViewById(R.id.listView);
		btnBack = (ImageButton)findViewById(R.id.btnBack); 
		btnPubAlarm = (Button)findViewById(R.id.btnPubAlarm); 
		mAdapter = new AlarmListAdapter(this, mListItems); 
		mListView.setAdapter(mAdapter);
		//监听
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes mListItems directly, which matches the adapter's rows because
				// both share the same list.
				AlarmModel object = (AlarmModel)mListItems.get(position);
				Intent intent = new Intent(context, AlarmDialogActivity.class);
				// The row's AlarmModel travels as an extra, so it must be a type that
				// Intent.putExtra accepts.
				intent.putExtra("type", "birthday");
				intent.putExtra("alarm", object);
				context.startActivity(intent);
			}
		});
	}
	
	private void initEvent(){ 
		llLlTitle.setOnClickListener(this); 
		tvTvTitle.setOnClickListener(this); 
		btnBack.setOnClickListener(this); 
		btnPubAlarm.setOnClickListener(this); 
	}
	 
	@Override
	public void onClick(View v) { 
		if ( v == btnBack ){ 
			finish();
		}else if ( v == btnPubAlarm ){
			//新建提醒
			Intent intent = new Intent(this, PublishActivity.class);
			intent.putExtra("pidtype", "calendar");
			startActivity(intent);
			 //设置过渡动画
			this.overridePendingTransition(R.anim.push_bottom_in, R.anim.alpha_keep);
			finish(); 
		}
	}
	  
	@Override
	protected void onDestroy() {  
		// Pairs with Database.init in onCreate and runs before super.onDestroy.
		Database.deactivate();
		super.onDestroy();
	}
	
	/**
	 *  读取设置提醒列表
	 */
	class GetAlarmListTask extends AsyncTask<Object, Object, String>{ 
		List<AlarmModel> tempList;
		@Override
		protected void onPreExecute() { 
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Object... params) { 
			Database.init(context);
			// Unlike executeTask, this replaces the list contents and shows a toast when nothing
			// is stored.
			tempList = Database.getAll();
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if( tempList != null && tempList.size()>0 ){ 
				mListItems.clear();
				mListItems.addAll(tempList);
				mAdapter.notifyDataSetChanged();
			}else{
				ToastUtil.show(context, "您还没有设置提醒呢！"); 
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
