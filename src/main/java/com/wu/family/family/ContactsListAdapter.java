/*
 * A list adapter over Child entries of the family list. Each row reuses one inflated layout
 * through ViewHolder, hides all five sections and then shows the one that matches the child's
 * type. Every row also fills the member fields from the child's normal data and wires up its taps.
 * The avatar and name open the family card, and the phone icon opens the dialer. Tapping the info
 * area marks it read, and a long press offers delete or unfollow, which runs postDeleteFamilyTask;
 * on server error 0 that task removes the captured child and refreshes the list.
 */
package com.wu.family.family;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import com.wu.family.family.FamilyExpandableListAdapter.Child;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ContactsListAdapter extends BaseAdapter {

	private List<Child> lists;
	private Context context;

	public ContactsListAdapter(Context context, List<Child> list) {
		this.context = context;
		this.lists = list;
	}

	@Override
	public int getCount() {
		// A null list shows as empty.
		return lists != null ? lists.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Rows are reached only through getView; getItem gives null and getItemId gives 0 for
		// every position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// On reuse, the holder stored in the tag saves the findViewById lookups.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.family_list_item, null);
			holder = new ViewHolder();

			holder.llScan = (LinearLayout) convertView.findViewById(R.id.llScan);
			holder.llApply = (LinearLayout) convertView
					.findViewById(R.id.llApply);
			holder.tvApplyNum = (TextView) convertView
					.findViewById(R.id.tvApplyNum);
			holder.llInvite = (LinearLayout) convertView
					.findViewById(R.id.llInvite);
			holder.llSubscription = (LinearLayout) convertView
					.findViewById(R.id.llSubscription);

			/** 加载好家人信息 **/
			holder.llFamilyInfo = (LinearLayout) convertView
					.findViewById(R.id.llFamilyInfo);
			holder.ivIvAvatar = (ImageView) convertView
					.findViewById(R.id.ivAvatar);
			holder.ivVip = (ImageView) convertView.findViewById(R.id.ivVip);
			// 加载用户信息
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
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every section is reset because recycled rows keep their old visibility; a type outside
		// the five leaves them all hidden.
		holder.llScan.setVisibility(View.GONE);
		holder.llApply.setVisibility(View.GONE);
		holder.llInvite.setVisibility(View.GONE);
		holder.llSubscription.setVisibility(View.GONE);
		holder.llFamilyInfo.setVisibility(View.GONE);

		final Child child = lists.get(position);
		if (child.getType() == Child.ChildType.APPLY) {
			holder.llApply.setVisibility(View.VISIBLE);
			if (child.getApplyCount() > 0) {
				holder.tvApplyNum.setVisibility(View.VISIBLE);
				holder.tvApplyNum.setText("" + child.getApplyCount());
			} else {
				// INVISIBLE keeps the badge's space so the row layout does not shift.
				holder.tvApplyNum.setVisibility(View.INVISIBLE);
			}
		} else if (child.getType() == Child.ChildType.INVITE) {
			holder.llInvite.setVisibility(View.VISIBLE);
		} else if (child.getType() == Child.ChildType.SUBSCRIBE) {
			holder.llSubscription.setVisibility(View.VISIBLE);
		} else if (child.getType() == Child.ChildType.NORMAL) {
			holder.llFamilyInfo.setVisibility(View.VISIBLE);
		} else if (child.getType() == Child.ChildType.SCAN) {
			// 扫描二维码
			holder.llScan.setVisibility(View.VISIBLE);
		}

		// getNormalData() and its user are dereferenced for every row type, so each Child needs
		// them.
		LoadAvatarBmpMgr.getInstance().loadBitmap(
				child.getNormalData().getUser().getAvatar(), holder.ivIvAvatar,
				null);
		holder.tvTvUserName.setText(child.getNormalData().getUser().getName());
		String nick = child.getNormalData().getUser().getNote();
		// A note of "null" or empty shows nothing; "Dad" becomes "(Dad)".
		holder.tvTvNickName.setText(nick.equals("null")
				|| nick.equals("") ? "" : "(" + nick + ")");
		holder.tvTvBirthday.setText(child.getNormalData().getUser()
				.getBirthday());
		if (child.getNormalData().getLastDial().equals("")) {
			holder.tvTvMenberFeed.setText("点击头像可以进行互动");
		} else {
			holder.tvTvMenberFeed.setText(child.getNormalData().getLastDial());
		}
		// 判断是否有更新
		holder.tvTvMenberFeed.setTextColor(Color.parseColor("#797979"));
		if (child.getNormalData().isNew()) {
			holder.tvTvMenberFeed.setTextColor(Color.parseColor("#FF0000"));
		}
		// 判断是否是VIP
		String vipstatus = child.getNormalData().getUser().getVipstatus();
		// Any non-empty vipstatus shows the icon; only "family" sets the selected state, so the
		// drawable can tell the two apart.
		if (!vipstatus.equals("")) {
			holder.ivVip.setVisibility(View.VISIBLE);
			holder.ivVip.setSelected(vipstatus.equals("family"));
		} else {
			holder.ivVip.setVisibility(View.GONE);
		}

		// 当前listview的头像监听
		AvatarClickListener avatarClickListener = new AvatarClickListener(child
				.getNormalData().getUser().getUid());
		holder.ivIvAvatar.setOnClickListener(avatarClickListener);
		holder.tvTvUserName.setOnClickListener(avatarClickListener);

		holder.ivIvPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = child.getNormalData().getUser().getUsername();
				// The username is dialled as the phone number; an empty one shows a toast instead.
				if (!phone.equals("")) {
					// Umeng统计
					MobclickAgent.onEvent(context, "call");

					// 拨打电话
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + phone));
					context.startActivity(intent);
				} else {
					Toast.makeText(context, "你的家人还没有填写手机号码！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		// 标记成已读
		holder.llFamilyInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 更新成已读
				child.getNormalData().setNew(false);
				notifyDataSetChanged();
				// 打开家庭名片页
				Intent intent = new Intent(context, MoreFamilyCardActivity.class);
				intent.putExtra("uid", child
						.getNormalData().getUser().getUid());
				context.startActivity(intent);
			}
		});

		// 实现长按删除家人功能
		holder.llFamilyInfo.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// 打开删除操作栏
				String[] items = new String[] { "删除家人" };
				// A value of 1 only changes the label to unfollow; both labels run the same delete
				// task.
				if (child.getNormalData().getUser().isSubscribe() == 1) {
					// 是关注的人
					items = new String[] { "取消关注" };
				}
				new AlertDialog.Builder(context).setItems(items,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 告诉后台删除此家人业务
								postDeleteFamilyTask task = new postDeleteFamilyTask(
										child.getNormalData().getUser().getUid(),
										position);
								// The task removes by this object, not by position.
								task.target = child;
								task.execute();
							}

						}).create().show();

				return true;
			}
		});
		return convertView;
	}

	/**
	 * Opens the family card for the uid captured at bind time.
	 */
	class AvatarClickListener implements View.OnClickListener {
		String uid;

		public AvatarClickListener(String uid) {
			this.uid = uid;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, MoreFamilyCardActivity.class);
			intent.putExtra("uid", uid);
			context.startActivity(intent);
		}
	}

	/**
	 * 当前listView的一个item布局持有者
	 * 
	 */
	public final class ViewHolder {
		/** 添加家人栏目 **/
		public LinearLayout llScan;

		/** 管理申请 **/
		public LinearLayout llApply;
		public TextView tvApplyNum;

		/** 邀请关注 **/
		public LinearLayout llInvite;

		/** 取消关注 **/
		public LinearLayout llSubscription;

		/** 好家人信息 **/
		public LinearLayout llFamilyInfo;

		/** 头像 **/
		public ImageView ivIvAvatar;

		/** 是VIP图标 **/
		public ImageView ivVip;

		/** 用户基本信息栏目 */
		public LinearLayout llLlUserInfo;

		/** 用户的真实姓名 **/
		public TextView tvTvUserName;

		/** 呢称 **/
		public TextView tvTvNickName;

		/** 生日 **/
		public TextView tvTvBirthday;

		/** 用户最新动态 **/
		public TextView tvTvMenberFeed;

		/** 电话联系 **/
		public ImageView ivIvPhone;
	}

	/**
	 * doInBackground stores the response in jsonStr and returns null, so onPostExecute reads the
	 * field. childPosition is stored but not used for removal.
	 */
	class postDeleteFamilyTask extends AsyncTask<Integer, Integer, String> {

		String jsonStr, pmid;

		int childPosition;

		Child target;

		public postDeleteFamilyTask(String pmid, int childPosition) {
			this.pmid = pmid;
			this.childPosition = childPosition;
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postDeleteFamily(pmid);
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			// A null or blank response shows the upload-failure toast; JSON errors are only
			// printed.
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					// Error 0 means success; any other value shows the server's msg.
					if (result.getInt("error") == 0) {
						// Removes the child captured when the delete was chosen, so earlier
						// removals do not shift which member goes.
						lists.remove(target);
						notifyDataSetChanged();
						Toast.makeText(context, "删除成功！", Toast.LENGTH_SHORT)
								.show();
					} else {
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				TipsUtil.showUploadFailToast(context);
			}
		}
	}

	/**
	 * Sends uid, friendsubmit=1 and m_auth as form pairs to the delete-family URL and returns the
	 * raw response text. HashMap order is not fixed, so the pair order can vary.
	 */
	private String postDeleteFamily(String uid) {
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
}
