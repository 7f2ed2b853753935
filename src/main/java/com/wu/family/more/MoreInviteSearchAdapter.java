/*
 * Turns a list of string-valued maps into search-result rows, each showing an avatar, a name, an
 * optional note, a VIP badge and one action icon chosen by the row's "isfamily" value. Tapping the
 * add icon either hands off to a registered listener or starts a background request to apply.
 * Tapping the cancel icon starts a delete request, and tapping the row opens a card screen for
 * that uid. Both request tasks share one progress dialog. On success they rewrite "isfamily" in
 * the shared list and call notifyDataSetChanged, so getView redraws that row with the new icon.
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

public class MoreInviteSearchAdapter extends BaseAdapter {
	private Context ctxOfActivity;
	/**
	 * The caller's list is stored as given, not copied. getView casts every value it reads to
	 * String, and the tasks write "isfamily" back into these same maps.
	 */
	List<Map<String, Object>> mListItems;
	private LayoutInflater mInflater;
	/**
	 * When this is non-null, an add click goes here instead of sending the apply request.
	 */
	private OnClickInterface onClickInterface;

	public void setOnClickInterface(final OnClickInterface onClickInterface) {
		this.onClickInterface = onClickInterface;
	}

	public MoreInviteSearchAdapter(Context context,
			List<Map<String, Object>> data) {
		this.mInflater = LayoutInflater.from(context);
		this.ctxOfActivity = context;
		this.mListItems = data;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows rather than an exception.
		return mListItems != null ? mListItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// No row object is returned, so code that needs row data must read mListItems directly.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// map and position are final so the click listeners created below can capture this row's
		// data.
		final Map<String, Object> map = mListItems.get(position);
		ViewHolder holder = null;
		// A recycled view already carries its holder in its tag, so inflation and findViewById run
		// only for new views.
		if (convertView == null) {

			holder = new ViewHolder();

			convertView = mInflater.inflate(
					R.layout.more_invitesearch_item, null);

			holder.ivIvAvatar = (ImageView) convertView
					.findViewById(R.id.ivAvatar);
			holder.ivVip = (ImageView) convertView
					.findViewById(R.id.ivVip);
			holder.llLlUserInfo = (LinearLayout) convertView
					.findViewById(R.id.llUserInfo);
			holder.tvTvUserName = (TextView) convertView
					.findViewById(R.id.tvUserName);
			holder.tvTvNickName = (TextView) convertView
					.findViewById(R.id.tvNickName);
			holder.tvTvMenberFeed = (TextView) convertView
					.findViewById(R.id.tvMenberFeed);
			holder.ivInviting = (ImageView) convertView
					.findViewById(R.id.ivInviting);
			holder.ivAdd = (ImageView) convertView.findViewById(R.id.ivAdd);
			holder.ivCancel = (ImageView) convertView
					.findViewById(R.id.ivCancel);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance()
				.loadBitmap((String) map.get("avatarPath"), holder.ivIvAvatar,
						null));

		holder.tvTvUserName.setText((String) map.get("name"));
		String note = (String) map.get("note");
		// A note that is empty or the literal text "null" shows nothing. A note "Mom" is shown as
		// "(Mom)".
		holder.tvTvNickName.setText((!(note.equals("null") || note.equals(""))) ? ("("
				+ (String) map.get("note") + ")") : "");
		holder.tvTvMenberFeed.setText((String) map.get("fmembers") + "个家人  "
				+ (String) map.get("feeds") + "条动态");

		// The member and feed text is set, but the line is always kept invisible.
		holder.tvTvMenberFeed.setVisibility(View.INVISIBLE);

		String applystatus = (String) map.get("vipstatus");
		// An empty vipstatus hides the badge. Any other value shows it, selected only when the
		// value is "family".
		if (!applystatus.equals("")) {
			holder.ivVip.setVisibility(View.VISIBLE);
			holder.ivVip.setSelected(applystatus.equals("family") ? true : false);
		} else {
			holder.ivVip.setVisibility(View.GONE);
		}

		// 0:默认，9:审核中，1 家人
		if(((String) map.get("isfamily")).equals("1")){
			// Exactly one action icon is visible: "1" shows cancel, "0" shows add, and any other
			// value, including the "9" written after a successful apply, shows inviting.
			holder.ivAdd.setVisibility(View.GONE);
			holder.ivInviting.setVisibility(View.GONE);
			holder.ivCancel.setVisibility(View.VISIBLE);
		}else if(((String) map.get("isfamily")).equals("0")){
			holder.ivAdd.setVisibility(View.VISIBLE);
			holder.ivInviting.setVisibility(View.GONE);
			holder.ivCancel.setVisibility(View.GONE);
		}else{
			holder.ivAdd.setVisibility(View.GONE);
			holder.ivInviting.setVisibility(View.VISIBLE);
			holder.ivCancel.setVisibility(View.GONE);
		}

		// Listeners are reattached on every bind because recycled views would otherwise keep
		// callbacks for a previous row's map and position.
		holder.ivAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (onClickInterface != null) {
					onClickInterface
							.onAddClick((String) map.get("uid"), position);
				} else {
					// The default path applies with an empty note.
					new postFamilyApplyTask((String) map.get("uid"), "",
							position).execute();
				}

			}
		});

		holder.ivCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// No confirmation step is shown; the delete request starts at once.
				new postDeleteFamilyTask((String) map.get("uid"),
						position).execute();
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the uid is passed to the card screen.
				Intent i = new Intent(ctxOfActivity,
						MoreFamilyCardActivity.class);
				i.putExtra("uid", (String) map.get("uid"));
				ctxOfActivity.startActivity(i);

			}
		});

		return convertView;
	}

	/**
	 * The fields are gathered in a HashMap, so their order in the request body follows hash order,
	 * not insertion order.
	 */
	private String postDeleteFamily(String uid) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("friendsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		Set<String> keyset = map.keySet();
		for (String key : keyset) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		return NetHelper.post(Urls.getDeleteFamily(), requestList);
	}

	/**
	 * uid is sent empty and gid is fixed at "1". Only applyuid and note vary per call.
	 */
	private String postFamilyApply(String applyuid, String note) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", "");
		map.put("applyuid", applyuid);
		map.put("gid", "1");
		map.put("note", note);
		map.put("addsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		Set<String> keyset = map.keySet();
		for (String key : keyset) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		return NetHelper.post(Urls.getFamilyApply(), requestList);
	}

	/**
	 * One dialog is created lazily and reused by both tasks. It is set non-cancelable so the user
	 * cannot dismiss it while a request runs.
	 */
	private ProgressDialog pd;

	private void showLoadingDialog() {
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(ctxOfActivity);
			pd.setCancelable(false);
		}
		pd.show();
	}

	private void hideLoadingDialog() {
		// This check lets hide be called when the dialog was never created or has already closed.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Sequence: show the dialog, post on a worker thread, then hide the dialog and update the row
	 * on the UI thread.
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
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			// The response is kept in a field, and the returned value is null. onPostExecute reads
			// jsonStr and ignores its result parameter.
			jsonStr = postFamilyApply(applyuid, note);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			// A null or whitespace-only response is treated as a network failure.
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(ctxOfActivity);
				return;
			}
			try {
				JSONObject jobj = new JSONObject(jsonStr);
				// A missing "error" field or malformed JSON lands in the catch below, which shows
				// the failure toast.
				int error = jobj.getInt("error");
				if (error == 0) {

					// "9" marks the application as pending. After the redraw, the row shows the
					// inviting icon in place of add.
					mListItems.get(position).put("isfamily", "9");
					notifyDataSetChanged();
					Toast.makeText(ctxOfActivity, "申请添加家人成功，请等候对方通过申请！",
							Toast.LENGTH_SHORT).show();
				} else {
					// When error is non-zero, the server's own msg text is shown to the user.
					ToastUtil.show(ctxOfActivity,
							jobj.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}

		}
	}

	/**
	 * Follows the same flow as the apply task, but against the delete endpoint.
	 */
	class postDeleteFamilyTask extends AsyncTask<Integer, Integer, String> {

		String uid;
		int position;
		String jsonStr;

		public postDeleteFamilyTask(String uid, int position) {
			this.uid = uid;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... arg0) {
			jsonStr = postDeleteFamily(uid);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(ctxOfActivity);
				return;
			}
			try {
				JSONObject jobj = new JSONObject(jsonStr);
				int error = jobj.getInt("error");
				if (error == 0) {
					// Resetting to "0" brings the add icon back for this row.
					mListItems.get(position).put("isfamily", "0");
					notifyDataSetChanged();
					Toast.makeText(ctxOfActivity, "删除成功！", Toast.LENGTH_SHORT)
							.show();
				} else {
					ToastUtil.show(ctxOfActivity,
							jobj.getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}

		}
	}

	/**
	 * Holds the views looked up once per inflated row and stored in the view's tag for reuse.
	 */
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
	 * position is the row index captured when that row was bound.
	 */
	public interface OnClickInterface {
		void onAddClick(String applyuid, int position);
	}

}
