/*
 * Adapter for the one-day alarm list: each row shows an alarm's time description and subject, and
 * tapping a row opens AlarmDialogActivity with that alarm. A long press offers a single delete
 * action, but only when the logged-in uid equals the alarm's uid. Choosing it removes the alarm
 * from the local Database, broadcasts to AlarmBootReceiver, asks the server to delete it and drops
 * the row from the shared list. Rows are recycled through a ViewHolder kept as the view tag.
 * postDeleteAlarm builds the server request, and postDeleteAlarmTask runs it and reports the
 * outcome in a toast.
 */
package com.wu.family.alarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.alarm.database.Database;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.model.AlarmModel;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AlarmListDayAdapter extends BaseAdapter {
	private LayoutInflater mInflater; 
	List<AlarmModel> mListItems; 
	private Context ctxOfActivity;

	public AlarmListDayAdapter(Context context, List<AlarmModel> data){ 
		this.mInflater = LayoutInflater.from(context); 
		this.ctxOfActivity = context;
		this.mListItems = data; 
	}
	
	@Override
	public int getCount() { 
		// A null list is shown as zero rows.
		return mListItems != null ? mListItems.size() : 0;
	} 

	@Override
	public Object getItem(int position) { 
		return null;
	}

	@Override
	public long getItemId(int position) { 
		return position;
	}

	public final class ViewHolder{ 
		private LinearLayout llLlUserInfo; 
		private ImageView ivIvAvatar;
		private TextView tvTvUserName;
		private TextView tvTvTime;
		private TextView tvTvContent; 
		private TextView tvComment;
		private ImageView ivComtPhoto;
	} 

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null; 
		final AlarmModel alarm = mListItems.get(position); 
		if(convertView == null) {  
			holder = new ViewHolder(); 
			convertView = mInflater.inflate(R.layout.alarm_list_item, null);   
			holder.ivIvAvatar = (ImageView)convertView.findViewById(R.id.ivAvatar);
			holder.llLlUserInfo = (LinearLayout)convertView.findViewById(R.id.llUserInfo);
			holder.tvTvUserName = (TextView)convertView.findViewById(R.id.tvUserName);
			holder.tvTvTime = (TextView)convertView.findViewById(R.id.tvTime);
			holder.tvTvContent = (TextView)convertView.findViewById(R.id.tvContent); 
			holder.tvComment = (TextView)convertView.findViewById(R.id.tvComment);
			holder.ivComtPhoto = (ImageView)convertView.findViewById(R.id.ivComtPhoto);
			convertView.setTag(holder); 
		}else {  
			holder = (ViewHolder)convertView.getTag(); 
		}  
		//赋值 
		holder.ivComtPhoto.setVisibility(View.GONE);
		// The photo view is hidden and both texts are reset on every bind, so a recycled row shows
		// nothing stale. The content view holds the time description and the comment view holds
		// the subject.
		holder.tvTvContent.setText( alarm.getTimeDescription() ); 
		holder.tvComment.setText(alarm.getSubject());
		
		//监听
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the alarm extra is sent; no "type" extra is added here.
				Intent intent = new Intent(ctxOfActivity, AlarmDialogActivity.class);
				intent.putExtra("alarm", alarm);
				ctxOfActivity.startActivity(intent); 
			}
		}); 
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The delete menu appears only for the alarm's creator, matched by String.equals
				// on the two uids.
				if ( UserInfo.getInstance(ctxOfActivity).getUid().equals(alarm.getUid()) ){ 
					
					final String[] items = { "删除此提醒" }; 
					new AlertDialog.Builder(ctxOfActivity).setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									//本地删除
									Database.init(ctxOfActivity);
									Database.deleteEntryByAlarmid(alarm.getAlarmid());
									// Sent after the local delete, so the receiver runs against
									// the updated Database. A null permission means no receiver
									// permission is required.
									Intent serviceIntent = new Intent(ctxOfActivity, AlarmBootReceiver.class); 
									ctxOfActivity.sendBroadcast(serviceIntent,null);
									//服务器端提醒删除
									new postDeleteAlarmTask(alarm.getAlarmid()).execute();
									//刷新listview
									mListItems.remove(position);
									// position was captured when the row was bound.
									// notifyDataSetChanged rebinds the remaining rows with fresh
									// positions.
									notifyDataSetChanged();
								}
							}).create().show();
					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
		            
				} 
				// Non-owners get no menu, and the long press is left unconsumed.
				return false;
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
			// The pairs are posted in HashMap iteration order, which is unspecified.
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
				// Shows a short toast on the UI thread before the request starts.
				ToastUtil.show(ctxOfActivity, "删除");
				super.onPreExecute();
			}
			
			@Override
			protected String doInBackground(Integer... params) { 
				jsonStr = postDeleteAlarm(this.id);
				return null;
			} 
			
			@Override
			protected void onPostExecute(String response) {  
				// A null or blank body gets the upload-failure toast. Otherwise error 0 shows a
				// success toast and any other value shows the server's msg. A JSON failure is only
				// printed, with no toast.
				if ( jsonStr != null && !"".equals(jsonStr.trim()) ){
					try {  
						
						JSONObject resultObj = new JSONObject(jsonStr);
						int status = resultObj.getInt("error");
						if ( status == 0 ){
							//删除成功
							ToastUtil.show(ctxOfActivity, "删除提醒成功！"); 
						}else{
							String msgString = resultObj.getString("msg");
							ToastUtil.show(ctxOfActivity, msgString); 
						}
					} catch (Exception e) {
						e.printStackTrace(); 
					} 
				}else{
					TipsUtil.showUploadFailToast(ctxOfActivity);
				} 
			}
	    }
}
