/*
 * Adapter that renders each AlarmModel in the list it is given as a row showing the subject, and
 * opens AlarmDialogActivity when that text is tapped. It keeps the caller's list rather than a
 * copy, so the owning activity fills that list and calls notifyDataSetChanged. Rows are recycled
 * through a ViewHolder stored as the view tag. It also holds a helper that posts a delete request
 * with the alarm id and auth token, and an AsyncTask that runs that helper off the UI thread.
 */
package com.wu.family.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.model.AlarmModel;
import com.wu.family.utils.NetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AlarmListAdapter extends BaseAdapter {
	private LayoutInflater mInflater; 
	List<AlarmModel> mListItems; 
	private Context ctxOfActivity;

	public AlarmListAdapter(Context context, List<AlarmModel> data){ 
		this.mInflater = LayoutInflater.from(context); 
		this.ctxOfActivity = context;
		this.mListItems = data; 
	}
	
	@Override
	public int getCount() { 
		// A null list counts as empty, so the ListView shows zero rows instead of failing.
		return mListItems != null ? mListItems.size() : 0;
	} 

	@Override
	public Object getItem(int position) { 
		return null;
	}

	@Override
	public long getItemId(int position) { 
		// Row ids are plain positions, so an item's id changes when items before it are added or
		// removed.
		return position;
	}

	public final class ViewHolder{ 
		private TextView tvTvContent; 
		private ImageView ivAlarmPic;  
	} 

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null; 
		final AlarmModel alarm = mListItems.get(position); 
		if(convertView == null) {  
			holder = new ViewHolder(); 
			// Inflated with no parent, so the row root's layout parameters are not resolved
			// against the ListView.
			convertView = mInflater.inflate(R.layout.alarm_list_item, null);   
			holder.tvTvContent = (TextView)convertView.findViewById(R.id.tvContent);  
			holder.ivAlarmPic = (ImageView)convertView.findViewById(R.id.ivAlarmPic);
			convertView.setTag(holder); 
		}else {  
			holder = (ViewHolder)convertView.getTag(); 
		} 
		 
		//赋值
		holder.tvTvContent.setText( alarm.getSubject() );  
		//监听
		holder.tvTvContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new listener is set on every bind, so a recycled row always opens the model at
				// its current position.
				AlarmModel object = (AlarmModel)mListItems.get(position);
				Intent intent = new Intent(ctxOfActivity, AlarmDialogActivity.class);
				intent.putExtra("type", "birthday");
				intent.putExtra("alarm", object);
				ctxOfActivity.startActivity(intent); 
			}
		});
		
		holder.ivAlarmPic.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) { 
			}
		});
		return convertView; 
	}  
	
	/**
	 * 发送删除提醒请求接口 
	 */
	 private String postDeleteAlarm(String id){
			HashMap<String, String> map = new HashMap<String, String>(); 
			map.put("id", id);   
			map.put("m_auth", Urls.M_AUTH);
			List<NameValuePair> requestList = new ArrayList<NameValuePair>();  
			Set<String> keySet = map.keySet();
			// HashMap iteration order is unspecified, so the id and m_auth pairs may be posted in
			// either order.
			for(String key : keySet)
			{
				String value = map.get(key);  
				requestList.add(new BasicNameValuePair(key, value));
			}   
			String jsonStr = NetHelper.post( Urls.getDeleteAlarm(), requestList); 
			return jsonStr;
		} 
	    
	    /**
	     * 执行删除提醒请求
	     */
	    class postDeleteAlarmTask extends AsyncTask<Integer, Integer, String>{ 
	    	String jsonStr;
	    	String id;
	    	public postDeleteAlarmTask(String id){ 
	    		this.id = id;
	    	}
	    	
			@Override
			protected void onPreExecute() {  
				super.onPreExecute();
			}
			
			@Override
			protected String doInBackground(Integer... params) { 
				// Network call on the worker thread; the raw body is kept in the field for
				// onPostExecute.
				jsonStr = postDeleteAlarm(this.id);
				return null;
			} 
			
			@Override
			protected void onPostExecute(String response) {  
				// A null or blank body is ignored. Otherwise the integer error field is read
				// without acting on its value, and any JSON failure is caught and printed.
				if ( jsonStr != null && !"".equals(jsonStr.trim()) ){
					try {  
						JSONObject resultObj = new JSONObject(jsonStr);
						resultObj.getInt("error");
					} catch (Exception e) {
						e.printStackTrace(); 
					} 
				}  
			}
	    }
}
