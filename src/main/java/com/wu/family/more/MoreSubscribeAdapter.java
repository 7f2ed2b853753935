/*
 * Turns a list of user maps into rows that show an avatar, name, optional note, follower and feed
 * counts, a VIP badge and one of three follow-state controls picked by the "isfamily" value.
 * Tapping the add button hands the uid and row position to a registered OnClickInterface, or, if
 * none is set, runs a follow request on a background task; tapping cancel always runs an unfollow
 * request. Each task shows the shared non-cancelable progress dialog, posts, then on success
 * rewrites "isfamily" in the shared map and calls notifyDataSetChanged so the row redraws with the
 * new control. Tapping a row opens MoreFamilyCardActivity for that uid.
 */
package com.wu.family.more;

import android.app.ProgressDialog;
import android.content.Context;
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

public class MoreSubscribeAdapter extends BaseAdapter {

	private Context ctxOfActivity;
	private LayoutInflater mInflater;
	/**
	 * Held as given by the constructor; the tasks write "isfamily" into these maps in place, so
	 * the caller's list sees follow-state changes too.
	 */
	List<Map<String, Object>> mListItems;
	/**
	 * Created on first use and reused by both request tasks.
	 */
	private ProgressDialog pd;

	/**
	 * When registered, replaces the built-in follow request for the add button; position is the
	 * row's index in mListItems.
	 */
	public interface OnClickInterface{
		void onAddClick(String uid, int position);
	}

	private OnClickInterface onClickInterface;
	public void setOnClickInterface(OnClickInterface onClickInterface) {
		this.onClickInterface = onClickInterface;
	}
	
    public MoreSubscribeAdapter(Context context,List<Map<String, Object>> data){  
    	mInflater = LayoutInflater.from(context); 
    	this.ctxOfActivity = context;
    	mListItems = data; 
    }  
	
	@Override
	public int getCount() {
		// A null list yields an empty list view instead of a crash.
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
		// Captured as final so the click listeners below act on this row's map; listeners are
		// reattached on every call, so a recycled view never keeps an earlier row's uid.
		final Map<String, Object> map = mListItems.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.more_subscribe_item, null);
			
			holder.ivIvAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			holder.ivVip = (ImageView) convertView.findViewById(R.id.ivVip);
			holder.llLlUserInfo = (LinearLayout) convertView.findViewById(R.id.llUserInfo);
			holder.tvTvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
			holder.tvTvNickName = (TextView) convertView.findViewById(R.id.tvNickName);
			holder.tvTvMenberFeed = (TextView) convertView.findViewById(R.id.tvMenberFeed);
			holder.ivInviting = (ImageView) convertView.findViewById(R.id.ivInviting);
			holder.ivAdd = (ImageView) convertView.findViewById(R.id.ivAdd);
			holder.ivCancel = (ImageView) convertView.findViewById(R.id.ivCancel);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap(
				(String)map.get("avatarPath"), holder.ivIvAvatar, null));
		holder.tvTvUserName.setText((String)map.get("name"));
		// Every key read here must hold a String; a note equal to the text "null" or to "" shows
		// nothing, otherwise it is wrapped, e.g. "Mom" becomes "(Mom)".
		String nickName = (String)map.get("note");
		holder.tvTvNickName.setText(
				!nickName.equals("null") && !nickName.equals("") ? 
				"(" + nickName + ")" : "");
		// For example fmembers "12" and feeds "5" give "12人关注  5条动态".
		holder.tvTvMenberFeed.setText(((String)map.get("fmembers")) + "人关注  " + 
				(String)map.get("feeds") + "条动态");
		// An empty value hides the badge; any other value shows it, and only "family" puts it in
		// the selected state so a selector drawable can render it differently.
		String vipStatus = (String)map.get("vipstatus");
		if (!vipStatus.equals("")) {
			holder.ivVip.setVisibility(View.VISIBLE);
			holder.ivVip.setSelected(vipStatus.equals("family"));
		}else {
			holder.ivVip.setVisibility(View.GONE);
		}
		// "1" shows cancel, "0" shows add, and any other value shows the inviting indicator; all
		// three visibilities are set each time because a recycled row keeps its previous state.
		if (((String) map.get("isfamily")).equals("1")) {
			holder.ivAdd.setVisibility(View.GONE);
			holder.ivInviting.setVisibility(View.GONE);
			holder.ivCancel.setVisibility(View.VISIBLE);
		}else if (((String) map.get("isfamily")).equals("0")){
			holder.ivAdd.setVisibility(View.VISIBLE);
			holder.ivInviting.setVisibility(View.GONE);
			holder.ivCancel.setVisibility(View.GONE);
		}else {
			holder.ivAdd.setVisibility(View.GONE);
			holder.ivInviting.setVisibility(View.VISIBLE);
			holder.ivCancel.setVisibility(View.GONE);
		}
		holder.ivAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickInterface != null) {
					onClickInterface.onAddClick((String) map.get("uid"), position);
				}else {
					// Without a host handler the follow request is sent with an empty note.
					new postFamilyApplyTask((String) map.get("uid"), "", position).execute();
				}
			}
		});
		holder.ivCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new postDeleteFamilyTask((String) map.get("uid"), position).execute();
			}
		});
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctxOfActivity, MoreFamilyCardActivity.class);
				intent.putExtra("uid", (String) map.get("uid"));
				ctxOfActivity.startActivity(intent);
			}
		});
		return convertView;
	}
	
	/**
	 * doInBackground stores the response in jsonStr instead of returning it; onPostExecute reads
	 * that field, which is safe to read there because it runs after doInBackground finishes.
	 */
	class postFamilyApplyTask extends AsyncTask<Integer, Integer, String> {
		
		String applyuid;
		String note;
		int position;
		String jsonStr;
		
		public postFamilyApplyTask(String applyuid, String note, int position) {
			this.applyuid = applyuid;
			this.note = note;
			this.position = position;
		};

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postFamilyApply(this.applyuid, this.note);
			return null;
		}

		@Override
		/**在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用，
		 *后台的计算结果将通过该方法传递到UI 线程。*/
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			// A null or blank response, malformed JSON or missing keys show the generic failure
			// toast.
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject object = new JSONObject(jsonStr);
					// An error of 0 means success; any other code shows the server's "msg" text.
					if (object.getInt("error") == 0) {
						// Marking the row followed makes the next bind show the cancel button
						// instead of add.
						mListItems.get(position).put("isfamily", "1");
						notifyDataSetChanged();
						Toast.makeText(ctxOfActivity, "关注成功!", Toast.LENGTH_SHORT).show();
					}else {
						String msg = object.getString("msg");
						ToastUtil.show(ctxOfActivity, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(ctxOfActivity);
				}
			} else {
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}
		}
	}

	/**
	 * Mirrors postFamilyApplyTask; on success "isfamily" goes back to "0", so the add button
	 * returns.
	 */
	class postDeleteFamilyTask extends AsyncTask<Integer, Integer, String> {
		
		String uid;
		int position;
		String jsonStr;

		public postDeleteFamilyTask(String uid, int position) {
			this.uid = uid;
			this.position = position;
		};

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postDeleteFamily(this.uid);
			return null;
		}

		@Override
		/**在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用，
		 *后台的计算结果将通过该方法传递到UI 线程。*/
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			// Blank, null or malformed responses fall to the generic failure toast, as in the
			// apply task.
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject object = new JSONObject(jsonStr);
					if (object.getInt("error") == 0) {
						mListItems.get(position).put("isfamily", "0");
						notifyDataSetChanged();
						Toast.makeText(ctxOfActivity, "取消关注成功！", Toast.LENGTH_SHORT).show();
					}else {
						String msg = object.getString("msg");
						ToastUtil.show(ctxOfActivity, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(ctxOfActivity);
				}
			} else {
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}
		}
	}
	
	public final class ViewHolder {
		private ImageView ivIvAvatar;
		private ImageView ivVip;
		private LinearLayout llLlUserInfo;
		private TextView tvTvUserName;
		private TextView tvTvNickName;
		private TextView tvTvMenberFeed;
		private ImageView ivInviting;
		private ImageView ivAdd;
		private ImageView ivCancel;
	}

	/**
	 * Blocking network call, so it is only invoked from doInBackground; uid is sent empty, gid
	 * fixed at "1" and addsubmit set, with the shared m_auth token. HashMap iteration means the
	 * parameter order is unspecified.
	 */
	private String postFamilyApply(String applyuid, String note) {
        final HashMap<String, String> argMap = new HashMap<String, String>();
        argMap.put("uid", "");
        argMap.put("applyuid", applyuid);
        argMap.put("gid", "1");
        argMap.put("note", note);
        argMap.put("addsubmit", "1");
        argMap.put("m_auth", Urls.M_AUTH);

        final List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        final Set<String> keySet = argMap.keySet();

        for (final String key : keySet) {
            final String value = argMap.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }

        return NetHelper.post(Urls.getFamilyApply(), requestList);
    }
	
	/**
	 * Blocking unfollow request, called from postDeleteFamilyTask.doInBackground; the target user
	 * goes in "uid" together with the friendsubmit flag and m_auth token.
	 */
	private String postDeleteFamily(String uid) {
        final HashMap<String, String> argMap = new HashMap<String, String>();
        argMap.put("uid", uid);
        argMap.put("friendsubmit", "1");
        argMap.put("m_auth", Urls.M_AUTH);

        final List<NameValuePair> requestList = new ArrayList<NameValuePair>();
        final Set<String> keySet = argMap.keySet();

        for (final String key : keySet) {
            final String value = argMap.get(key);
            requestList.add(new BasicNameValuePair(key, value));
        }

        return NetHelper.post(Urls.getDeleteFamily(), requestList);
    }

    /**
     * Made non-cancelable so the user cannot dismiss it while a request is running; later requests
     * show the same instance again.
     */
    private void showLoadingDialog() {
        if (pd == null) {
            pd = TipsUtil.getProgressDialog(ctxOfActivity);
            pd.setCancelable(false);
        }

        pd.show();
    }

    /**
     * Does nothing if the dialog was never created or is already dismissed.
     */
    private void hideLoadingDialog() {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

}
