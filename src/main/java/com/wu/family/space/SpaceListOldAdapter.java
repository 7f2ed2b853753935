/*
 * Binds a list of space records, each a string-keyed map, to rows that show an avatar, a name and
 * four content counts, and decides what a tap on a row does. A tap on an empty space owned by the
 * logged-in user offers to add photos, either through an installed OnAddPhotoInterface or by
 * opening the camera screen. Any other tap opens the space's waterfall screen. A long press by the
 * owner offers deletion: postDeleteSpaceTask calls postDeleteSpace off the UI thread, and if the
 * server returns error code 0 it removes the row from the shared list and refreshes the adapter.
 */
package com.wu.family.space;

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
import android.widget.TextView;
import android.widget.Toast;

import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.dailytopic.SpaceWaterfallActivity;
import com.wu.family.publish.photo.CustomCameraActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SpaceListOldAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter{

	/**
	 * The caller's list is held by reference, so a successful deletion shrinks that same list;
	 * getCount treats null as empty.
	 */
	List<Map<String, Object>> mListItems;

	private LayoutInflater mInflater;
	private Context ctxOfActivity;

	public SpaceListOldAdapter(Context context,
			List<Map<String, Object>> data) {
		mInflater = LayoutInflater.from(context);
		this.ctxOfActivity = context;
		this.mListItems = data;
	}

	/**
	 * When set, the empty-space dialog's positive button passes the space name to this callback
	 * instead of starting CustomCameraActivity itself.
	 */
	OnAddPhotoInterface onAddPhotoInterface = null;
	public void setOnAddPhotoInterface(OnAddPhotoInterface addPhotoInterface){
		this.onAddPhotoInterface = addPhotoInterface;
	}
	public interface OnAddPhotoInterface{
		public void onAddPhoto(String tagName);
	}
	@Override
	public int getCount() {
		return mListItems != null ? mListItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Always null; row data is read directly from mListItems by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The record is final so the listeners below capture the row being bound; both listeners
		// are set again on every bind, so a recycled view never keeps an earlier row's handlers.
		final Map<String, Object> map = mListItems.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.space_list_item, null);
			holder.ivIvSpaceIcon = (ImageView) convertView
					.findViewById(R.id.ivSpaceIcon);
			holder.tvTvSpaceName = (TextView) convertView
					.findViewById(R.id.tvSpaceName);
			holder.tvTvPhoto = (TextView) convertView.findViewById(R.id.tvPhoto);
			holder.tvTvDiary = (TextView) convertView.findViewById(R.id.tvDiary);
			holder.tvTvActivity = (TextView) convertView.findViewById(R.id.tvActivity);
			holder.tvTvVideo = (TextView) convertView.findViewById(R.id.tvVideo);
			
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.ivIvSpaceIcon.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap(
				(String) map.get("avatarPath"), holder.ivIvSpaceIcon, null));
		holder.tvTvSpaceName.setText((String) map.get("tagname"));
		// Counts are concatenated as they are, so a missing key shows the text "null".
		holder.tvTvPhoto.setText("照片:  " + map.get("photonum")+"张");
		holder.tvTvDiary.setText("日记:  " + map.get("blognum")+"篇");
		holder.tvTvActivity.setText("活动:  " + map.get("eventnum")+"个");
		holder.tvTvVideo.setText("视频:  " + map.get("videonum")+"个");
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The counts are compared with equals("0"), so they must be stored as Strings, and
				// a missing count key throws here. Example: "0","0","0","0" with a uid equal to
				// the logged-in uid shows the dialog; photonum "3" opens the waterfall screen
				// instead.
				if(map.get("photonum").equals("0") && map.get("blognum").equals("0")
						&& map.get("eventnum").equals("0") && map.get("videonum").equals("0")
						&& UserInfo.getInstance(ctxOfActivity).getUid().equals((String)map.get("uid"))){
					AlertDialog.Builder builder = new AlertDialog.Builder(ctxOfActivity)
					.setTitle("此空间内容为空")
					.setMessage("给此空间发几张图片吧？")
					.setNegativeButton("不了", null)
					.setPositiveButton("好的", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if(onAddPhotoInterface != null){
								onAddPhotoInterface.onAddPhoto((String) map.get("tagname"));
							}else{
								Intent addIntent = new Intent(ctxOfActivity,CustomCameraActivity.class);
								addIntent.putExtra("pidtype", "photoid");
								addIntent.putExtra("tagname", (String) map.get("tagname"));
								ctxOfActivity.startActivity(addIntent);
							}
						}
					});
					builder.show();
				}else{
					Intent toSpaceIntent = new Intent(ctxOfActivity,SpaceWaterfallActivity.class);
					toSpaceIntent.putExtra("uid", (String) map.get("uid"));
					toSpaceIntent.putExtra("tagid", (String) map.get("tagid"));
					toSpaceIntent.putExtra("tagname", (String) map.get("tagname"));
					ctxOfActivity.startActivity(toSpaceIntent);
					
				}
			}
		});
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if(UserInfo.getInstance(ctxOfActivity).getUid().equals((String)map.get("uid"))){
					new AlertDialog.Builder(ctxOfActivity).setTitle("选择操作")
				    .setItems(new String[] { "删除空间" },
				    		new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int which) {
						        	// The index captured when the row was bound is what the task
						        	// later removes.
						        	new postDeleteSpaceTask((String) map.get("tagid"),position).execute();
						        }
				    })
				    .create().show();
					return true;
				}
				// Returning false for another user's space leaves the long press unconsumed.
				return false;
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		private ImageView ivIvSpaceIcon;
		private TextView tvTvSpaceName;
		private TextView tvTvPhoto;
		private TextView tvTvDiary;
		private TextView tvTvActivity;
		private TextView tvTvVideo;
	}
	
	/**
	 * doInBackground stores the raw response in jsonStr and returns null; onPostExecute parses
	 * jsonStr on the UI thread.
	 */
	class postDeleteSpaceTask extends AsyncTask<Integer, Integer, String>  {

		String jsonStr;
		String tagid;
		int position;
		public postDeleteSpaceTask(String tagid,int position) {
			this.tagid = tagid;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			ToastUtil.show(ctxOfActivity, "删除中");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postDeleteSpace(tagid);
			return null;
		}

		@Override
		protected void onPostExecute(String output) {
			// A null or blank response is treated as a failed request and shows the failure toast.
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0) {
						// Removes by the stored index, then notifies so the list redraws without
						// the deleted space.
						mListItems.remove(position);
						SpaceListOldAdapter.this.notifyDataSetChanged();
						Toast.makeText(ctxOfActivity, "删除成功！", Toast.LENGTH_SHORT).show();
				    }else{
				    	ToastUtil.show(ctxOfActivity, result.getString("msg"));
				    }
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}
		}
	}

	/**
	 * Sends the given id as tagid, an empty totagid, the flag deletetagsubmit=1 and the stored
	 * m_auth token as form fields; HashMap iteration means their order is not fixed. Returns the
	 * raw response body.
	 */
	private String postDeleteSpace(String pmid) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("tagid", pmid);
		map.put("totagid", "");
		map.put("deletetagsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getDeleteFamilySpace(),requestList);
	}

	@Override
	public int getPinnedHeaderState(int position) {
		// Returns state 0 for every position.
		return 0;
	}

	@Override
	public void configurePinnedHeader(View header, int position) {
		// Position 0 has no item before it, so the header is left as it is; otherwise position n
		// shows the tagname of item n-1, e.g. position 3 shows item 2's name.
		if(position == 0 || mListItems == null){
			return ;
		}
		int mPosition = position - 1;
		Map<String, Object> map = mListItems.get(mPosition);
		TextView tvHeader = (TextView) header.findViewById(R.id.tvSection);
		tvHeader.setText((String)map.get("tagname"));
	}

}
