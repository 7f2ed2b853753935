/*
 * Shows family members as list rows and lets the user delete or unfollow one of them. Each row
 * comes from a map of string fields. A tap opens a detail screen, the phone icon opens the dialer,
 * and a long press offers delete or unfollow. That choice starts postDeleteFamilyTask, which posts
 * the uid to the server. When the reply carries error 0, the task removes the row from the shared
 * list, refreshes the list and reports the new count and the removed position through
 * OnDeletedInterface. A single progress dialog, created on first use, is shared by all delete
 * tasks.
 */
package com.wu.family.family;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.more.MoreSubscribeActivity;
import com.wu.family.space.SpaceFavoritesPersonActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FamilyListAdapter extends BaseAdapter {
	/**
	 * 定义LayoutInflater，动态加载布局
	 */
	private LayoutInflater mInflater;

	/**
	 * 父Activity对象
	 */
	private Context ctxOfActivity;

	/**
	 * 数据List
	 */
	List<Map<String, Object>> mListItems;

	/**
	 * 事件响应接口对象
	 */
	private OnDeletedInterface onDeletedInterface;

	// 提示弹出框
	private ProgressDialog pd;

	/**
	 * 设置事件响应对象
	 * 
	 * @param onDeletedInterface
	 */
	public void setOnDeletedInterface(OnDeletedInterface onDeletedInterface) {
		// Optional; when it is null, a successful delete still updates the list but notifies no
		// one.
		this.onDeletedInterface = onDeletedInterface;
	}

	/**
	 * 构造函数
	 * 
	 * @param context
	 *            父Activity对象
	 * @param data
	 *            数据List
	 */
	public FamilyListAdapter(Context context, List<Map<String, Object>> data) {
		this.mInflater = LayoutInflater.from(context);
		ctxOfActivity = context;
		// The caller's list object itself is kept, so a delete also removes the entry from the
		// list the caller holds.
		this.mListItems = data;
	}

	/**
	 * 获得item项的个数
	 */
	@Override
	public int getCount() {
		// A null list is shown as an empty list.
		return mListItems != null ? mListItems.size() : 0;
	}

	/**
	 * 获得指定位置或ID上的item项
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * 获得指定位置或ID上的item项ID 这里返回的是position
	 */
	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change after a row above is deleted.
		return position;
	}

	/**
	 * 获得转换后的View
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The map should hold the string keys avatarPath, name, note, birthday, subscribe, feeds,
		// fmembers, vipstatus, uid and username.
		final Map<String, Object> map = mListItems.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.family_list_item, null);
			holder.ivIvAvatar = (ImageView) convertView
					.findViewById(R.id.ivAvatar);
			holder.ivVip = (ImageView) convertView.findViewById(R.id.ivVip);
			holder.llLlUserInfo = (LinearLayout) convertView
					.findViewById(R.id.llUserInfo);
			holder.tvTvUserName = (TextView) convertView
					.findViewById(R.id.tvUserName);
			holder.tvTvNickName = (TextView) convertView
					.findViewById(R.id.tvNickName);
			holder.tvTvBirthday = (TextView) convertView
					.findViewById(R.id.tvBirthday);
			holder.tvTvMenberFeed = (TextView) convertView
					.findViewById(R.id.tvMenberFeed);
			holder.ivIvPhone = (ImageView) convertView
					.findViewById(R.id.ivPhone);

			// The holder is stored on the view so a recycled row can skip the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		View.OnClickListener ocl = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctxOfActivity,
						MoreSubscribeActivity.class);
				ctxOfActivity.startActivity(intent);
			}
		};

		// The loader gets the path and the target view, and whatever bitmap it returns right away
		// is set on the avatar.
		holder.ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr
				.getInstance()
				.loadBitmap((String) map.get("avatarPath"), holder.ivIvAvatar,
						null));

		holder.tvTvUserName.setText((String) map.get("name"));

		String nick = (String) map.get("note");
		// A note of "null" or "" leaves the nickname blank; otherwise it is wrapped, e.g. "Bob"
		// becomes "(Bob)".
		holder.tvTvNickName.setText(!nick.equals("null") && !nick.equals("") ? ("("
				+ nick + ")")
				: "");

		holder.tvTvBirthday.setText((String) map.get("birthday"));
		// Subscribed entries ("1") show only the feed count; others also show members, e.g.
		// fmembers "3" and feeds "12" give "3个家人  12条动态".
		if (map.get("subscribe") != null
				&& ((String) map.get("subscribe")).equals("1"))
			holder.tvTvMenberFeed.setText((String) map.get("feeds") + "条动态");
		else
			holder.tvTvMenberFeed.setText((String) map.get("fmembers")
					+ "个家人  " + (String) map.get("feeds") + "条动态");

		String vipstatus = (String) map.get("vipstatus");

		// An empty status hides the badge; any other value shows it, selected only for "family".
		if (!vipstatus.equals("")) {
			holder.ivVip.setVisibility(View.VISIBLE);
			holder.ivVip.setSelected(vipstatus.equals("family"));
		} else {
			holder.ivVip.setVisibility(View.GONE);
		}

		// Listeners are set again on every bind because recycled views still hold listeners from
		// an earlier row; each one captures this row's map and position.
		AvatarClickListener avatarClickListener = new AvatarClickListener(
				(String) map.get("uid"));
		holder.ivIvAvatar.setOnClickListener(avatarClickListener);
		// Avatar and name always open the family card, even for subscribed entries, unlike a tap
		// on the rest of the row.
		holder.tvTvUserName.setOnClickListener(avatarClickListener);

		holder.ivIvPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The username field is used as the phone number.
				String phone = (String) map.get("username");
				if (!phone.equals("")) {
					MobclickAgent.onEvent(ctxOfActivity, "call");
					// 系统拨号
					Intent intent = new Intent("android.intent.action.DIAL",
							Uri.parse("tel:" + phone));
					// ACTION_DIAL only fills in the dialer; the user must still place the call.
					ctxOfActivity.startActivity(intent);
				} else
					Toast.makeText(ctxOfActivity, "你的家人还没有填写手机号码！",
							Toast.LENGTH_SHORT).show();
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 查看家人信息
				if ("1".equals(map.get("subscribe"))) {
					// Subscribed entries open the person's space; all others open the family card.
					Intent intent = new Intent(ctxOfActivity,
							SpaceFavoritesPersonActivity.class);
					intent.putExtra("uid", (String) map.get("uid"));
					ctxOfActivity.startActivity(intent);
				} else {
					Intent intent = new Intent(ctxOfActivity,
							MoreFamilyCardActivity.class);
					intent.putExtra("uid", (String) map.get("uid"));
					ctxOfActivity.startActivity(intent);
				}
			}
		});

		convertView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// 弹出对话框
				String tips = "删除家人";
				// The menu has a single item, so the which argument is always 0 and is not
				// checked.
				if ("1".equals(map.get("subscribe"))) {
					tips = "取消关注";
				}
				String[] items = { tips };
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ctxOfActivity).setTitle("选择操作").setItems(items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The position captured at bind time is the index the task removes
								// when it succeeds.
								new postDeleteFamilyTask((String) map
										.get("uid"), position).execute();
							}
						});

				builder.create().show();
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});

		return convertView;
	}

	/**
	 * 删除家人
	 * 
	 * @param uid
	 * 
	 */
	private String postDeleteFamily(String uid) {
		// Delete and unfollow send the same request: uid, friendsubmit=1 and the auth token.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", uid);
		map.put("friendsubmit", 1 + "");
		map.put("m_auth", Urls.M_AUTH);

		// The pairs follow HashMap iteration order, not the order of the puts above.
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();

		for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
			String key = (String) it.next();
			String value = map.get(key);
			NameValuePair basicNameValuePair = new BasicNameValuePair(key,
					value);
			requestList.add(basicNameValuePair);
		}

		// Returns the raw response body; the caller parses it and treats null or blank as a
		// network failure.
		return NetHelper.post(Urls.getDeleteFamily(), requestList);
	}

	/**
	 * 定义控件集合，用来显示Item每行中的内容
	 */
	public final class ViewHolder {
		private ImageView ivIvAvatar;
		private ImageView ivVip;
		private LinearLayout llLlUserInfo;
		private TextView tvTvUserName;
		private TextView tvTvNickName;
		private TextView tvTvBirthday;
		private TextView tvTvMenberFeed;
		private ImageView ivIvPhone;
	}

	/**
	 * 显示进度条
	 */
	private void showLoadingDialog() {
		// Built once and reused by later tasks; it cannot be cancelled, so it stays up until
		// hideLoadingDialog runs.
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(ctxOfActivity);
			pd.setCancelable(false);
		}
		pd.show();
	}

	/**
	 * 隐藏进度条
	 */
	private void hideLoadingDialog() {
		// Checked before dismissing so a second call, or a call before any show, does nothing.
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	/**
	 * 头像点击事件
	 */
	class AvatarClickListener implements View.OnClickListener {
		String uid;

		public AvatarClickListener(String uid) {
			this.uid = uid;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ctxOfActivity,
					MoreFamilyCardActivity.class);
			intent.putExtra("uid", uid);
			ctxOfActivity.startActivity(intent);
		}
	}

	/**
	 * 删除/取消关注家人的任务
	 * 
	 */
	class postDeleteFamilyTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * Holds the uid of the member to delete, not a message id.
		 */
		String pmid;
		int position;

		public postDeleteFamilyTask(String pmid, int position) {
			this.pmid = pmid;
			this.position = position;
		}

		/**
		 * The response is passed from doInBackground to onPostExecute through this field instead
		 * of through the task's result value.
		 */
		String jsonStr;

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postDeleteFamily(pmid);

			// The result parameter of onPostExecute is therefore always null and goes unused.
			return null;
		}

		@Override
		protected void onPostExecute(String resultStr) {
			hideLoadingDialog();

			// A null or blank reply means the request failed, and the generic failure toast is
			// shown.
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0) {// 删除成功
						mListItems.remove(position);// 移除数据
						notifyDataSetChanged();// 刷新数据
						Toast.makeText(ctxOfActivity, "删除成功！",
								Toast.LENGTH_SHORT).show();

						// 事件响应接口
						if (onDeletedInterface != null) {
							// The count reported is the size after removal, e.g. 5 rows with index
							// 2 deleted report (4, 2).
							onDeletedInterface.onDeletedOver(getCount(),
									position);
						}
					} else {
						// On a non-zero error the server's msg text is shown and the list is left
						// unchanged.
						ToastUtil.show(ctxOfActivity, result.getString("msg"));
					}

				} catch (Exception e) {
					// JSON errors, such as a missing error key, are only logged, so the user sees
					// no message.
					e.printStackTrace();
				}
			} else {
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}
		}
	}

	/**
	 * 删除完成后的回调接口
	 */
	public interface OnDeletedInterface {
		/**
		 * Called on the UI thread after the row has been removed and the list refreshed.
		 */
		public void onDeletedOver(int count, int position);
	}

}
