/*
 * Fills a list of message conversations, one row per map of string values keyed by server field
 * names. getView binds each row through a ViewHolder and attaches three handlers. A row tap clears
 * the unread mark and opens the conversation. A tap on the avatar or name opens the user's family
 * card. A long press offers deletion. Deletion posts in the background through
 * postDeleteDialogTask, and on success it removes the entry from the caller's list and refreshes.
 * The rows share one progress dialog field, which is shown during each delete request.
 */
package com.wu.family.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import android.widget.Toast;

import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.json.JsonUtils;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MsgDialogueAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private Context ctxOfActivity;
	/**
	 * This is the caller's list itself: the adapter writes "new" back into its maps and removes
	 * deleted entries from it.
	 */
	List<Map<String, Object>> mListItems;
	private ProgressDialog pd;
	
	public MsgDialogueAdapter(Context context,List<Map<String, Object>> data) 
	{
		mInflater = LayoutInflater.from(context);
		ctxOfActivity = context;		
		mListItems = data;
	}
 
	@Override
	public int getCount() {
		// A null list shows zero rows instead of throwing.
		return mListItems !=null ? mListItems.size() : 0; 
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so callers must read mListItems to get a row's data.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position; 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every value is cast to String. "note", "new" and "vipstatus" must be present and
		// non-null, because equals is called on them below.
		final Map<String, Object> map = mListItems.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			
			holder = new ViewHolder();  
			convertView = mInflater.inflate(R.layout.msg_dialog_item,null);
			holder.ivIvAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			holder.ivVip = (ImageView) convertView.findViewById(R.id.ivVip);
			holder.llLlUserInfo = (LinearLayout) convertView.findViewById(R.id.llUserInfo);
			holder.tvTvUserName = (TextView)convertView.findViewById(R.id.tvUserName);
			holder.tvTvNickName = (TextView)convertView.findViewById(R.id.tvNickName);
			holder.tvTvTime = (TextView)convertView.findViewById(R.id.tvTime);
			holder.tvTvContent = (TextView)convertView.findViewById(R.id.tvContent);
			holder.tvTvLoction = (TextView)convertView.findViewById(R.id.tvLoction);
			holder.tvTvNewNum = (TextView)convertView.findViewById(R.id.tvNewNum);
			
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		holder.ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance()
				.loadBitmap((String)map.get("avatarPath"), holder.ivIvAvatar, null));
		holder.tvTvUserName.setText((String)map.get("msgtoname"));
		String nick = (String)map.get("note");
		// A note of "" or the literal text "null" shows nothing; a note "Mom" shows "(Mom)".
		holder.tvTvNickName.setText(nick.equals("null") || nick.equals("") ? "" : ("("+nick+")"));
		
		holder.tvTvTime.setText((String)map.get("lastdateline"));
		holder.tvTvContent.setText(JsonUtils.replaceJson((String)map.get("lastsummary")));
		holder.tvTvLoction.setText((String)map.get("address"));
		
		// Any value other than "0" shows the badge; INVISIBLE keeps its space so the row layout
		// does not shift.
		if (!((String)map.get("new")).equals("0")) {
			holder.tvTvNewNum.setVisibility(View.VISIBLE);
		}else {
			holder.tvTvNewNum.setVisibility(View.INVISIBLE);
		}
		
		// Listeners are set again on every bind, because a recycled view still holds the handlers
		// of the row it showed before.
		holder.ivIvAvatar.setOnClickListener(new AvatarClickListener((String)map.get("touid")));
		holder.tvTvUserName.setOnClickListener(new AvatarClickListener((String)map.get("touid")));

		String vipstatus = (String)map.get("vipstatus");
		// Any non-empty status shows the icon, and it is selected only when the status is exactly
		// "family".
		if (!vipstatus.equals("")) {
			holder.ivVip.setVisibility(View.VISIBLE);
			holder.ivVip.setSelected(vipstatus.equals("family"));
		}else {
			holder.ivVip.setVisibility(View.GONE);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The broadcast is sent only when the row was unread; the flag is then reset to
				// "0" and the list redrawn before the detail screen opens.
				if (!((String)map.get("new")).equals("0")) {
					Intent i = new Intent("dialog_broadcast_action");
					ctxOfActivity.sendBroadcast(i);  
				}
				
				map.put("new","0");
				notifyDataSetChanged();
				
				Intent intent = new Intent(ctxOfActivity,MsgDialogueDetailActivity.class);
				intent.putExtra("touid", (String)map.get("touid"));
				intent.putExtra("name", (String)map.get("msgtoname"));
				ctxOfActivity.startActivity(intent);			
			}
		});
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(ctxOfActivity)
				.setTitle("选择操作")
				.setItems(new String[]{"删除信息"},
						new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passes the row index captured when this view was bound, which the task
						// later uses to remove the entry.
						new postDeleteDialogTask((String)map.get("pmid"),position).execute();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		});
		return convertView;
	}

	class AvatarClickListener implements View.OnClickListener{

		String uid;
		public AvatarClickListener(String uid) {
			super();
			this.uid = uid;
		}
		@Override
		public void onClick(View v) {

			Intent intent = new Intent(ctxOfActivity,MoreFamilyCardActivity.class);
			intent.putExtra("uid", uid);
			ctxOfActivity.startActivity(intent);	
		}
		
	}
	
	public final class ViewHolder {

		private ImageView ivIvAvatar;
		private LinearLayout llLlUserInfo;
		private TextView tvTvUserName;
		private TextView tvTvNickName;
		private TextView tvTvTime;
		private TextView tvTvContent;
		private TextView tvTvLoction;
		private TextView tvTvNewNum;
		private ImageView ivVip;
	}
	
	/**
	 * Posts pmid, deletesubmit=1 and the shared Urls.M_AUTH token as form fields, and returns the
	 * raw response body.
	 */
	private String postDeleteDialog(String pmid) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pmid", pmid);
		map.put("deletesubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String keyValue = map.get(key);
			requestList.add(new BasicNameValuePair(key, keyValue));
		}
		return NetHelper.post(Urls.getDeleteDialog(),requestList);
	}
	

	class postDeleteDialogTask	extends AsyncTask<Integer, Integer, String> {

		String jsonStr;
		String pmid;
		int position;

		public postDeleteDialogTask(String pmid,int position) {
			this.pmid = pmid;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			jsonStr = postDeleteDialog(pmid);
			return null;
		}

		@Override
		protected void onPostExecute(String output) {
			hideLoadingDialog();
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					// The row is dropped only when error is 0; a non-zero error, or a reply that
					// fails to parse, removes nothing and shows no message.
					if (result.getInt("error") == 0) {
						
						mListItems.remove(position);
						notifyDataSetChanged();
						Toast.makeText(ctxOfActivity, "删除成功！", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// A null or blank reply shows the generic failure toast, and the row stays in the
				// list.
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}
		}
	}

	/**
	 * Created once against the adapter's context and reused by every later delete; it is
	 * non-cancelable while a request runs.
	 */
	private void showLoadingDialog() {
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(ctxOfActivity);
			pd.setCancelable(false);
		}
		pd.show();
	}

	private void hideLoadingDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
}
