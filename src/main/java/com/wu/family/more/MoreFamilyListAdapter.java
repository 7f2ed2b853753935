/*
 * Binds each parsed family-member row map to a list item and handles taps on it. getView reuses
 * item views through ViewHolder and fills the avatar, name, note, birthday, counts and VIP badge
 * from map keys. It attaches a click that opens MoreFamilyCardActivity for the row's uid and a
 * long press that offers deletion. Deletion runs postDeleteFamilyTask, which posts the request off
 * the UI thread behind a non-cancelable progress dialog. On an error code of 0 it removes the row
 * from the list this adapter was given and refreshes.
 */
package com.wu.family.more;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 更多-家人列表适配器
 */
public class MoreFamilyListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	//上下文
	private Context ctxOfActivity;
	//列表
	List<Map<String, Object>> mListItems;
	
	/**
	 * Keeps the caller's list itself, so changes made here are seen by the activity and the
	 * reverse; null data is allowed and counts as zero rows.
	 */
	public MoreFamilyListAdapter(Context context, List<Map<String, Object>> data) {
		mInflater = LayoutInflater.from(context);
		this.ctxOfActivity = context;
		this.mListItems = data;
	}

	@Override
	public int getCount() {
		return (mListItems != null) ? mListItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Row data is read by position inside getView instead of through this method.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	  public final class ViewHolder {
		  private ImageView ivIvAvatar;
		  private ImageView ivVip ;
		  private LinearLayout llLlUserInfo ;
		  private TextView tvTvUserName ;
		  private TextView tvTvNickName ;
		  private TextView tvTvBirthday;
		  private TextView tvTvMenberFeed ;
	  }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// mListItems is non-null here because getCount returns 0 for null, so no view is requested
		// then.
		final Map<String, Object> map = mListItems.get(position);
		ViewHolder holder;
		// Inflates and caches child lookups once per new view; a reused view has every field
		// overwritten below.
		if (convertView == null) {
		 holder = new ViewHolder();
		convertView = mInflater.inflate(R.layout.more_familylist_item, null);
		holder.ivIvAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
		holder.ivVip = (ImageView) convertView.findViewById(R.id.ivVip);
		holder.llLlUserInfo = (LinearLayout) convertView.findViewById(R.id.llUserInfo);
		holder.tvTvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
		holder.tvTvNickName = (TextView) convertView.findViewById(R.id.tvNickName);
		holder.tvTvBirthday = (TextView) convertView.findViewById(R.id.tvBirthday);
		holder.tvTvMenberFeed = (TextView) convertView.findViewById(R.id.tvMenberFeed);
		convertView.setTag(holder); 
		  }else{  
			  holder = (ViewHolder) convertView.getTag(); } 
		//头像
		LoadAvatarBmpMgr mgr = LoadAvatarBmpMgr.getInstance();
		Bitmap bm = mgr.loadBitmap((String) map.get("avatarPath"), holder.ivIvAvatar, null);
		holder.ivIvAvatar.setImageBitmap(bm);
		holder.tvTvUserName.setText((String) map.get("name"));
		
		String note = (String)map.get("note"); 		
		// getString turns JSON null into the text "null", so that and empty give no note;
		// otherwise it is wrapped, e.g. Mom becomes (Mom).
		note = (!note.equals("null") && !note.equals("")) ? "("+note+")" : "";
		holder.tvTvNickName.setText(note); 		
		//生日
		holder.tvTvBirthday.setText((String)map.get("birthday"));
		// E.g. fmembers 3 and feeds 12 show as 3个家人  12条动态.
		holder.tvTvMenberFeed.setText((String)map.get("fmembers")+"个家人  "+map.get("feeds")+"条动态");
		String vipstatus = (String) map.get("vipstatus"); 
			// Any non-empty status shows the badge; only "family" selects it, and other values
			// leave it unselected.
			if (!vipstatus.equals("")) {
				holder.ivVip.setVisibility(View.VISIBLE); 	
				holder.ivVip.setSelected(vipstatus.equals("family")?true:false); 		
			}else{
				 holder.ivVip.setVisibility(View.GONE); 
				} 
			//家人名片
			convertView.setOnClickListener(new View.OnClickListener() {
				   public void onClick(View view) {
					   	Intent intent = new Intent(ctxOfActivity, MoreFamilyCardActivity.class);
						intent.putExtra("uid", (String) map.get("uid")); 
						ctxOfActivity.startActivity(intent); 
					    
				   }
			});
			//长按弹出删除家人
			convertView.setOnLongClickListener(new View.OnLongClickListener() { 
				//删除家人
					@Override
					public boolean onLongClick(View view) { 
						new AlertDialog.Builder(ctxOfActivity).setTitle("选择操作").setItems(new String[] { "删除家人" },
								new DialogInterface.OnClickListener() {
							 @Override
							 public void onClick(DialogInterface dialog, int which) {  
								// Passes the position bound when the row was drawn; the task
								// removes that index on success.
								new postDeleteFamilyTask((String)map.get("uid"),position).execute();
								 }
							 }).create().show();
							  // true consumes the long press, so the view does not also
							  // handle it as a click.
							  return true; 
						
						} 
					} ); 
			
		return convertView;
	}
	
	/**
	 * Deletes one member on the server and, on success, drops the row at the stored position.
	 */
	class postDeleteFamilyTask extends AsyncTask<Integer, Integer, String> {

	  String pmid;
	  String jsonStr;
	  int position;
	  
	  public postDeleteFamilyTask(String pmid,int position) {
		  this.pmid = pmid;
		  this.position = position;
		}

        @Override
        protected void onPreExecute() {
        	showLoadingDialog();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
        	
        	// Runs off the UI thread; only the raw response is kept here, and it is parsed on the
        	// UI thread.
        	jsonStr = postDeleteFamily(this.pmid);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	hideLoadingDialog();
            // A null or blank response shows the upload-failure toast and leaves the list
            // unchanged.
            if(jsonStr == null || "".equals(jsonStr.trim())){
        		TipsUtil.showUploadFailToast(ctxOfActivity);
        	}else{
        		try {
					  JSONObject resultJson = new JSONObject(jsonStr);
					  if(resultJson.getInt("error") == 0){
						  //删除
						  mListItems.remove(position);
						  notifyDataSetChanged();
						  Toast.makeText(ctxOfActivity, "删除成功！", Toast.LENGTH_SHORT).show(); 
					  }else{ 
						  // A server-side refusal shows its msg text.
						  ToastUtil.show(ctxOfActivity,resultJson.getString("msg")); 
					  } 
				} catch (Exception e) {
					// A malformed response or a missing key is only logged, and no toast appears.
					e.printStackTrace();
				}
        	}

        }
    }
	
	/**
	 * 删除家人
	 * @param uid
	 * @return
	 */
	private String postDeleteFamily(String uid){ 

		 // Form fields are the target uid, the submit marker 1 and the auth token; HashMap
		 // iteration means their order in the body is not fixed.
		 HashMap<String, String>  map = new HashMap<String, String>();
		 map.put("uid", uid);
		 map.put("friendsubmit", "1");
		 map.put("m_auth", Urls.M_AUTH);
		 
		 List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		 Set<String> keySet = map.keySet();
		 for (String key : keySet) {
			   String value = map.get(key);
			   requestList.add(new BasicNameValuePair(key, value));
		 }
		 String jsonStr = null;

		 // onPostExecute treats a null or blank result as failure.
		 jsonStr = NetHelper.post(Urls.getDeleteFamily(), requestList);
		 
		return jsonStr;
	}
	
	/**
	 * 提示框
	 */
	private ProgressDialog pd;
	/**
	 * One dialog per adapter is created lazily and reused; being non-cancelable it stays up until
	 * hideLoadingDialog.
	 */
	private void showLoadingDialog() {
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(ctxOfActivity);
			pd.setCancelable(false);
		}
		pd.show();
	}

	/**
	 * Guarded so a call with no dialog showing does nothing.
	 */
	private void hideLoadingDialog() {
		if (pd != null && pd.isShowing()){
			pd.dismiss();
		}
	}

}
