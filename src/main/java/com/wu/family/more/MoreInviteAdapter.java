/*
 * Binds a list of contact maps (keys "avatarPath", "name", "username", "uid", "isfamilyUser") to
 * rows, and shows one action icon per row chosen by the "isfamilyUser" flag. Row, icon and
 * long-press clicks go to the optional OnClickInterface when one is set; otherwise the adapter
 * runs its own AsyncTask. Each task posts a form through NetHelper and shows the shared progress
 * dialog while it waits. When the JSON reply has error 0, the task rewrites the flag in the same
 * map and calls notifyDataSetChanged, so getView redraws the row with its new icon.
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

public class MoreInviteAdapter extends BaseAdapter {

	private LayoutInflater mInflater;	
	/**
	 * The constructor stores the caller's list by reference, so removals and flag rewrites made
	 * here are visible to whoever passed it in.
	 */
	List<Map<String,Object>> mListItems;
	/**
	 * When this is null, the invite and add actions fall back to the adapter's own dialogs and
	 * network tasks.
	 */
	private OnClickInterface onClickInterface;
	private Context ctxOfActivity;
	/**
	 * Created lazily and reused by all three task types, so any finishing task hides the dialog,
	 * even while another request is still running.
	 */
	private ProgressDialog pd;
	public List<Map<String,Object>> getmListItems(){
		return mListItems;
	}
	public void setOnClickInterface(OnClickInterface onClickInterface) {
		this.onClickInterface = onClickInterface;
	}
	public MoreInviteAdapter(Context context,List<Map<String,Object>> data){
		mInflater=LayoutInflater.from(context);
		ctxOfActivity=context;
		mListItems=data;
	}
	@Override
	public int getCount() {
		// A null list yields zero rows rather than an exception.
		return mListItems!=null?mListItems.size():0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they shift when a row is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder itemHolder;

		 // The map is read before the view is recycled or inflated, because every listener below
		 // captures this map and position.
		 final Map<String,Object> map=mListItems.get(position);
		if (convertView == null) {
			itemHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.more_invitecontacts_item, null);
			itemHolder.ivIvAvatar=(ImageView)convertView.findViewById(R.id.ivAvatar);
			itemHolder.ivVip=(ImageView)convertView.findViewById(R.id.ivVip);
			itemHolder.llLlUserInfo=(LinearLayout)convertView.findViewById(R.id.llUserInfo);
			itemHolder.tvTvUserName=(TextView)convertView.findViewById(R.id.tvUserName);
			itemHolder.tvTvNickName=(TextView)convertView.findViewById(R.id.tvNickName);
			itemHolder.tvTvMenberFeed=(TextView)convertView.findViewById(R.id.tvMenberFeed);
			itemHolder.ivInviting=(ImageView)convertView.findViewById(R.id.ivInviting);
			itemHolder.ivAdd=(ImageView)convertView.findViewById(R.id.ivAdd);
			itemHolder.ivCancel=(ImageView)convertView.findViewById(R.id.ivCancel);
			itemHolder.ivInvite=(ImageView)convertView.findViewById(R.id.ivInvite);
			

			// The holder is stored as the tag so a recycled row skips the findViewById lookups.
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ViewHolder) convertView.getTag();
		}
		
		Bitmap bmpAvatar=LoadAvatarBmpMgr.getInstance().loadBitmap((String)map.get("avatarPath"),  itemHolder.ivIvAvatar, null);
		itemHolder.ivIvAvatar.setImageBitmap(bmpAvatar);
		itemHolder.tvTvUserName.setText((String)map.get("name"));
		itemHolder.tvTvMenberFeed.setText((String)map.get("username"));
		
		// "1" shows the add button, "0" the invite button, anything else the inviting state
		if(((String)map.get("isfamilyUser")).equals("1")){
			itemHolder.ivInvite.setVisibility(View.GONE);
			itemHolder.ivAdd.setVisibility(View.VISIBLE);
			itemHolder.ivInviting.setVisibility(View.GONE);
			itemHolder.ivCancel.setVisibility(View.GONE);
		}
		else if(((String)map.get("isfamilyUser")).equals("0")){
			itemHolder.ivInvite.setVisibility(View.VISIBLE);
			itemHolder.ivAdd.setVisibility(View.GONE);
			itemHolder.ivInviting.setVisibility(View.GONE);
			itemHolder.ivCancel.setVisibility(View.GONE);
		}else{
			itemHolder.ivInvite.setVisibility(View.GONE);
			itemHolder.ivAdd.setVisibility(View.GONE);
			itemHolder.ivInviting.setVisibility(View.VISIBLE);
			itemHolder.ivCancel.setVisibility(View.GONE);
		}
		// Listeners are reassigned on every bind, so a recycled view always acts on the current
		// row's map and position, not a stale one.
		itemHolder.ivInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickInterface!=null) {
					onClickInterface.onInviteClick((String)map.get("username"),(String)map.get("name"),position);
				}else{
					// Without a listener, an SMS preview dialog appears; postInviteTask starts
					// only when the positive button is pressed, and the negative button just
					// closes the dialog.
					new android.app.AlertDialog.Builder(ctxOfActivity)
							.setTitle("短信预览")
							.setMessage((String)map.get("name") + "," + "邀请您加入family分享家人的幸福时光,"+"用手机号码登录,密码******,下载地址:\n www.homeshare.example/app")
							.setNegativeButton("取消", null)
							.setPositiveButton("发送",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int whichButton) {
											new postInviteTask((String)map.get("username"),(String)map.get("name"),position).execute();

										}
									}).show();
				}
			}
		});
		itemHolder.ivAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickInterface!=null) {
					// The listener receives the row's "uid" in the parameter named username.
					onClickInterface.onAddClick((String)map.get("uid"),position);
				}else{
					// A direct family apply is sent with an empty note.
					new postFamilyApplyTask((String)map.get("uid"),"",position).execute();
				}
			}
		});
		
		itemHolder.ivCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs the delete task straight away, with no confirmation dialog and no
				// delegation to the listener.
				new postDeleteFamilyTask((String)map.get("uid"),position).execute();
			}
		});
		
		// A final copy is needed so the anonymous listener below can read the holder.
		final ViewHolder tmpHolder=itemHolder;
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-empty uid opens the family card. With an empty uid, a tap acts as the
				// invite button only when that icon is on screen; otherwise the tap does nothing.
				if(!((String)map.get("uid")).equals("")){
					Intent intent=new Intent(ctxOfActivity,MoreFamilyCardActivity.class);
					intent.putExtra("uid", (String)map.get("uid"));
					ctxOfActivity.startActivity(intent);
				}else{
					// isShown checks the icon and its ancestors, so this is true only for rows
					// whose flag is "0".
					if (tmpHolder.ivInvite.isShown()) {
						if (onClickInterface!=null) {
							onClickInterface.onInviteClick((String)map.get("username"),(String)map.get("name"),position);
						}else{
							new android.app.AlertDialog.Builder(ctxOfActivity)
									.setTitle("短信预览")
									.setMessage((String)map.get("name") + "," + "邀请您加入family分享家人的幸福时光,"+"用手机号码登录,密码******,下载地址:\n www.homeshare.example/app")
									.setNegativeButton("取消", null)
									.setPositiveButton("发送",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog,
                                                                    int whichButton) {
                                                    new postInviteTask((String)map.get("username"),(String)map.get("name"),position).execute();

                                                }
                                            }).show();
						}
					}
				}
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(ctxOfActivity)
						.setItems(new String[] { "忽略此人" },
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes by the position captured at bind time, then
                                        // refreshes. The listener gets the remaining count:
                                        // removing index 2 from 5 rows reports num 4.
                                        mListItems.remove(position);
                                        notifyDataSetChanged();
                                        if (onClickInterface != null) {
                                            onClickInterface.onDeleteClick((String) map.get("username"), (String) map.get("name"), mListItems.size(), position);
                                        }
                                    }
                                }).create().show();
				// Returning true consumes the long press, so releasing the finger does not also
				// deliver the row click.
				return true;
			}
		});
		
		
		
		return convertView;
	}
	
	
	/**
	 * doInBackground returns null and leaves the reply in jsonStr, which onPostExecute then reads
	 * on the UI thread.
	 */
	class postInviteTask extends AsyncTask<Integer,Integer,String> {
		
		String username;
		String name;
		String jsonStr;
		int position;
		public postInviteTask(String username,String name,int position) {
			this.name = name;
			this.username = username;
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			
			// The blocking POST runs on the background thread.
			jsonStr = postInviteRegister(username,name);
			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			// A null or blank reply is treated as a network failure and shows the upload-fail
			// toast.
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					// If "error" or "msg" is missing, a JSONException is caught and only printed,
					// so the user sees no message.
					int error = jsonObject.getInt("error");
					if(error == 0){
						// "9" is neither "1" nor "0", so getView's last branch shows the inviting
						// icon for this row.
						mListItems.get(position).put("isfamilyUser", "9");
						notifyDataSetChanged();
						Toast.makeText(ctxOfActivity, "发送邀请成功！", Toast.LENGTH_LONG).show();
					}else {
						ToastUtil.show(ctxOfActivity, jsonObject.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}
		}
		
	};
	
	/**
	 * Same reply handling as postInviteTask; on success the row is returned to the invite state.
	 */
	class postDeleteFamilyTask extends AsyncTask<Integer,Integer,String> {
		
		String uid;
		String jsonStr;
		int position;
		public postDeleteFamilyTask(String uid,int position) {
			this.uid = uid;
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			
			jsonStr = postDeleteFamily(uid);
			
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					int error = jsonObject.getInt("error");
					if(error == 0){
						// "0" makes the invite icon visible again on the next bind.
						mListItems.get(position).put("isfamilyUser", "0");
						notifyDataSetChanged();
						Toast.makeText(ctxOfActivity, "删除成功！", Toast.LENGTH_SHORT).show();
					}else {
						ToastUtil.show(ctxOfActivity, jsonObject.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}
		}
		
	};
	/**
	 * Sends a family application for the given uid; on success the row switches to the inviting
	 * icon, as after an invite.
	 */
	class postFamilyApplyTask extends AsyncTask<Integer,Integer,String> {
		
		String applyuid;
		String note;
		String jsonStr;
		int position;
		public postFamilyApplyTask(String applyuid,String note,int position) {
			this.applyuid = applyuid;
			this.note = note;
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog();
		}
		
		@Override
		protected String doInBackground(Integer... params) {
			
			jsonStr = postFamilyApply(applyuid, note);
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					int error = jsonObject.getInt("error");
					if(error == 0){
						// Reuses "9", so a row that applied to join shows the same inviting icon
						// as an invited one.
						mListItems.get(position).put("isfamilyUser", "9");
						notifyDataSetChanged();
						Toast.makeText(ctxOfActivity, "申请添加家人成功，请等候对方通过申请！", Toast.LENGTH_SHORT).show();
					}else {
						ToastUtil.show(ctxOfActivity, jsonObject.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}
		}
		
	};
	/**
	 * The pairs are added in HashMap iteration order, not insertion order; this is harmless for
	 * form fields. M_AUTH is read from Urls at call time.
	 */
	private String postInviteRegister(String username,String name){
		Map<String,String> params = new HashMap<String,String>();
		params.put("username", username);
		params.put("name", name);
		params.put("smsinvite", "1");
		params.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		Set<String> keySet = params.keySet();
		for(String key : keySet){
			String value = params.get(key);
			requestParams.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getInviteRegister(), requestParams);
	}
	
	private String postDeleteFamily(String uid){
		Map<String,String> params = new HashMap<String,String>();
		params.put("uid", uid);
		params.put("friendsubmit", "1");
		params.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		Set<String> keySet = params.keySet();
		for(String key : keySet){
			String value = params.get(key);
			requestParams.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getDeleteFamily(), requestParams);
	}
	private String postFamilyApply(String applyuid,String note){
		Map<String,String> params = new HashMap<String,String>();
		// An empty uid and fixed gid and addsubmit values are sent alongside the applicant's uid
		// and note.
		params.put("uid", "");
		params.put("applyuid", applyuid);
		params.put("gid", "1");
		params.put("note", note);
		params.put("addsubmit", "1");
		params.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
		Set<String> keySet = params.keySet();
		for(String key : keySet){
			String value = params.get(key);
			requestParams.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getFamilyApply(), requestParams);
	}
	
	/**
	 * The dialog is made non-cancelable, so it stays up until a task's onPostExecute hides it.
	 */
	private void showLoadingDialog() {
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(ctxOfActivity);
			pd.setCancelable(false);
		}
		pd.show();
	}
	
	private void hideLoadingDialog() {
		// This check lets hide run safely when the dialog was never created or is already
		// dismissed.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
	
	public interface OnClickInterface {
		public void onInviteClick(String username,String name,int position);
        public void onAddClick(String username,int position);
		public void onDeleteClick(String username,String name,int num,int position);
	}
	
	/**
	 * Holds the row's views, found once at inflation and then reused through the view tag.
	 */
	public final class ViewHolder{   
	       private ImageView ivIvAvatar;   
	       private ImageView ivVip;   
	       private LinearLayout llLlUserInfo;   
	       private TextView tvTvUserName;   
	       private TextView tvTvNickName; 
	       private TextView tvTvMenberFeed; 
	       private ImageView ivInviting;   
	       private ImageView ivAdd;   
	       private ImageView ivCancel;   
	       private ImageView ivInvite;   
	} 

}
