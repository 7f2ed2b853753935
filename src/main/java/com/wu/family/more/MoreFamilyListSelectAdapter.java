/*
 * Binds the member maps built by the selection screen to more_familylist_item rows. Each row shows
 * an avatar loaded through LoadAvatarBmpMgr, the name, a bracketed note, the birthday, member and
 * feed counts, and a VIP badge. Row taps are passed with their position to the
 * OnItemClickInterface set through setOnMyItemClickListener. A nested task can post a delete
 * request for a uid, showing a non-cancelable progress dialog, and removes the row when the server
 * reports success.
 */
package com.wu.family.more;

import android.app.ProgressDialog;
import android.content.Context;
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

public class MoreFamilyListSelectAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
    /**
     * May be null, in which case getCount reports 0 so getView is never asked for a row. The
     * caller keeps the same list and may append to it before calling notifyDataSetChanged.
     */
    List<Map<String,Object>> mListItems;
	private OnItemClickInterface onItemClickInterface;
	private Context ctxOfActivity; 
	private ProgressDialog pd;
	
	public final class ViewHolder{
		private ImageView ivIvAvatar;//头像
		private ImageView ivVip;//会员标志
		private LinearLayout llLlUserInfo;//用户信息容器
		private TextView tvTvUserName;//姓名
		private TextView tvTvNickName;//昵称
		private TextView tvTvBirthday;//生日	
		private TextView tvTvMenberFeed;//xx个家人 xx条动态
    }    

	public MoreFamilyListSelectAdapter(Context context, List<Map<String,Object>> data) {	
		mInflater = LayoutInflater.from(context);
		ctxOfActivity = context;
		mListItems = data;
	}

	@Override
	public int getCount() {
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Map<String,Object> map = mListItems.get(position);
		ViewHolder holder = null;
	        	holder = new ViewHolder();
				// Inflates and caches the child views only for a fresh row; a recycled row reuses
				// the holder stored in its tag.
				if(convertView==null){
						convertView = mInflater.inflate(R.layout.more_familylist_item, null);
						
						holder.ivIvAvatar = (ImageView)convertView.findViewById(R.id.ivAvatar);//头像
						holder.ivVip = (ImageView)convertView.findViewById(R.id.ivVip);//会员标志
						holder.llLlUserInfo = (LinearLayout)convertView.findViewById(R.id.llUserInfo);//用户信息容器
						holder.tvTvUserName = (TextView)convertView.findViewById(R.id.tvUserName);//姓名
						holder.tvTvNickName = (TextView)convertView.findViewById(R.id.tvNickName);//昵称
						holder.tvTvBirthday = (TextView)convertView.findViewById(R.id.tvBirthday);//生日	
						holder.tvTvMenberFeed = (TextView)convertView.findViewById(R.id.tvMenberFeed);//xx个家人 xx条动态
					
						convertView.setTag(holder);			
				}else{
						holder = (ViewHolder)convertView.getTag();
				}	

				//头像
		        LoadAvatarBmpMgr loadBmp  = LoadAvatarBmpMgr.getInstance();
		        Bitmap bitmap = loadBmp.loadBitmap((String)map.get("avatarPath"), holder.ivIvAvatar, null);
		        holder.ivIvAvatar.setImageBitmap(bitmap);
		        holder.tvTvUserName.setText((String)map.get("name"));//姓名
		        String nick = (String)map.get("note");		        
		        // Blank for "" or org.json's "null" text, otherwise bracketed, e.g. "Mom" becomes
		        // "(Mom)".
		        holder.tvTvNickName.setText((nick.equals("null") || nick.equals("")) ? "" : "(" + nick + ")");
		        holder.tvTvBirthday.setText((String)map.get("birthday"));	//生日
		        // E.g. fmembers "3" and feeds "0" give "3个家人  0条动态".
		        holder.tvTvMenberFeed.setText((String)map.get("fmembers") + "个家人" + "  " + (String)map.get("feeds") + "条动态");	//xx个家人 xx条动态
		        
		        //会员标志
		        String vipstatus = (String)map.get("vipstatus");
		        // An empty status hides the badge. Any other value shows it, selected only for
		        // "family".
		        if(!vipstatus.equals("")){
		        	holder.ivVip.setVisibility(View.VISIBLE);
		        	holder.ivVip.setSelected(vipstatus.equals("family") ? true : false);
		        }else{
		        	holder.ivVip.setVisibility(View.GONE);
		        }
				// Reset on every bind so a recycled row reports the position it now shows, not the
				// one it was created for.
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (onItemClickInterface != null) {
							onItemClickInterface.onItemClick(v, position);
						}
					}
				});
		return convertView;
	}

	/**
	 * Sends uid, friendsubmit=1 and m_auth as form fields and returns the raw response text;
	 * HashMap iteration leaves the field order unspecified.
	 */
	private String postDeleteFamily(String uid){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("friendsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getDeleteFamily(), requestList);
	}
	
	public void setOnMyItemClickListener(OnItemClickInterface onItemClickInterface) {
		this.onItemClickInterface = onItemClickInterface;
	}

	public interface OnItemClickInterface {
		void onItemClick(View v, int position);
	}	
   
	/**
	 * pmid is sent as the uid to delete, and position is the row removed on success, so it must
	 * still index that member when the response arrives.
	 */
	class postDeleteFamilyTask extends AsyncTask<Integer, Integer, String>{
		String jsonStr;
		String pmid;
		int position;
		
		public postDeleteFamilyTask(String pmid, int position){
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
        	jsonStr = postDeleteFamily(pmid);
            return null;
        }
        @Override
        protected void onPostExecute(String text) {
        	hideLoadingDialog();
        	// A null or blank response and a parse failure both give the upload-fail toast. A
        	// non-zero error shows the server's "msg" text instead.
        	if(jsonStr != null && !"".equals(jsonStr.trim())){
        		JSONObject result;
        		try {
        			result = new JSONObject(jsonStr);
        			int error = result.getInt("error");
        			if(error == 0){
        				mListItems.remove(position);
        				notifyDataSetChanged();
        				Toast.makeText(ctxOfActivity, "删除成功！", Toast.LENGTH_SHORT).show();
        			}else{
        				ToastUtil.show(ctxOfActivity, result.getString("msg"));
        			}
        		}catch(Exception e){
        			e.printStackTrace();
        			TipsUtil.showUploadFailToast(ctxOfActivity);
        		}
        	}else{
        		TipsUtil.showUploadFailToast(ctxOfActivity);
        	}       	
        }
	}
	/**
	 * The dialog is created once on first use and reused, and cannot be dismissed by the user
	 * while a request runs.
	 */
	private void showLoadingDialog(){
		if(pd==null){
			pd = TipsUtil.getProgressDialog(ctxOfActivity);
			pd.setCancelable(false);
		}
		pd.show();
	}
	private void hideLoadingDialog(){
		if(pd!=null && pd.isShowing()){
			pd.dismiss();
		}
	}
	
}
