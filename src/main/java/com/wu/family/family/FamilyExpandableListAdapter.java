/*
 * Adapter for an expandable family list: groups supplies the header names and childLists supplies,
 * index for index, the rows under each header. Each Child carries a ChildType that decides which
 * section of the shared row layout is visible, plus the member data bound into it. Row clicks open
 * other screens or dial the member's phone. A long-press menu runs postDeleteFamilyTask, which
 * posts the deletion through postDeleteFamily on a background thread and, on success, removes that
 * member's rows from childLists. Views are recycled through ViewHolder tags, so each bind resets
 * every visibility and colour it may change.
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.model.User;
import com.wu.family.more.MoreFamilyApplyActivity;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.more.MoreInviteActivity;
import com.wu.family.more.MoreSubscribeActivity;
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

public class FamilyExpandableListAdapter extends BaseExpandableListAdapter {

	Context context;
	/**
	 * Parallel to groups: childLists.get(i) holds the rows under groups.get(i), so both lists need
	 * the same length. A successful delete removes rows from these lists in place.
	 */
	List<List<Child>> childLists; // 设置子选项组

	List<Group> groups;

	public FamilyExpandableListAdapter(Context context, List<Group> groups,
			List<List<Child>> childLists) {
		super();

		this.context = context;
		this.groups = groups;
		this.childLists = childLists;
	}

	public static class Group {
		private String name = "";

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	public static class Child {
		/**
		 * New children are NORMAL unless setType changes the type, and the type picks the visible
		 * section in getChildView.
		 */
		private ChildType type = ChildType.NORMAL;
		private NormalData normalData = new NormalData();
		/**
		 * Pending-application count shown on APPLY rows; 0 hides the number, and tapping the row
		 * resets it to 0.
		 */
		private int applyCount = 0;

		public int getApplyCount() {
			return applyCount;
		}

		public void setApplyCount(int applyCount) {
			this.applyCount = applyCount;
		}

		public ChildType getType() {
			return type;
		}

		public void setType(ChildType type) {
			this.type = type;
		}

		public NormalData getNormalData() {
			return normalData;
		}

		public void setNormalData(NormalData normalData) {
			this.normalData = normalData;
		}

		public static class NormalData {

			private User user = new User();
			private String feeds = "";
			private String fmembers = "";
			/**
			 * Empty means no conversation, and getChildView then shows a hint in place of the
			 * summary.
			 */
			private String lastDial = "";
			/**
			 * True while the member has unread messages; it turns the summary red until the
			 * member's row is tapped.
			 */
			private boolean isNew = false;
			private long lastdateline;

			public User getUser() {
				return user;
			}

			public void setUser(User user) {
				this.user = user;
			}

			public String getFeeds() {
				return feeds;
			}

			public void setFeeds(String feeds) {
				this.feeds = feeds;
			}

			public String getFmembers() {
				return fmembers;
			}

			public void setFmembers(String fmembers) {
				this.fmembers = fmembers;
			}

			public String getLastDial() {
				return lastDial;
			}

			public void setLastDial(String lastDial) {
				this.lastDial = lastDial;
			}

			public boolean isNew() {
				return isNew;
			}

			public void setNew(boolean isNew) {
				this.isNew = isNew;
			}

			public long getLastdateline() {
				return lastdateline;
			}

			public void setLastdateline(long lastdateline) {
				this.lastdateline = lastdateline;
			}

		}

		/**
		 * Each value shows one section of family_list_item: SCAN llScan, APPLY llApply, INVITE
		 * llInvite, SUBSCRIBE llSubscription and NORMAL llFamilyInfo.
		 */
		public enum ChildType {
			SCAN, APPLY, INVITE, SUBSCRIBE, NORMAL
		}
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns the row's type name, such as "NORMAL", not the Child itself.
		return childLists.get(groupPosition).get(childPosition).getType()
				.toString();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are just positions, which matches hasStableIds returning false.
		return childPosition;
	}

	/**
	 * Holds the row's views in the convertView tag, so recycled rows skip the findViewById calls.
	 */
	public final class ViewHolder {
		// child
		/* 扫码添加 */
		private LinearLayout llScan;
		/* 申请列表 */
		private LinearLayout llApply;
		/* 申请人数 */
		private TextView tvApplyNum;
		/* 邀请 */
		private LinearLayout llInvite;
		/* 订阅 */
		private LinearLayout llSubscription;
		/* 家人 */
		private LinearLayout llFamilyInfo;
		/* 头像 */
		private ImageView ivIvAvatar;
		/* VIP */
		private ImageView ivVip;
		/* 信息 */
		private LinearLayout llLlUserInfo;
		/* 用户名 */
		private TextView tvTvUserName;
		/* 昵称 */
		private TextView tvTvNickName;
		/* 生日 */
		private TextView tvTvBirthday;
		/* 对话 */
		private TextView tvTvMenberFeed;
		/* 手机 */
		private ImageView ivIvPhone;

	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final Child child = childLists.get(groupPosition).get(childPosition);

		ViewHolder holder = null;
		// A row is inflated only when none is recycled; otherwise the holder saved as its tag is
		// reused.
		if (convertView == null) {

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = layoutInflater.inflate(R.layout.family_list_item,
					null);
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
			holder.llFamilyInfo = (LinearLayout) convertView
					.findViewById(R.id.llFamilyInfo);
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

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// All sections are hidden first because a recycled row may still show its previous type's
		// section; the one matching the current type is shown below.
		holder.llScan.setVisibility(View.GONE);
		holder.llApply.setVisibility(View.GONE);
		holder.llInvite.setVisibility(View.GONE);
		holder.llSubscription.setVisibility(View.GONE);
		holder.llFamilyInfo.setVisibility(View.GONE);

		if (child.getType() == Child.ChildType.APPLY) {
			holder.llApply.setVisibility(View.VISIBLE);

			if (child.getApplyCount() > 0) {
				holder.tvApplyNum.setVisibility(View.VISIBLE);
				holder.tvApplyNum.setText("" + child.getApplyCount());
			} else {
				// INVISIBLE rather than GONE keeps the number's space in the layout.
				holder.tvApplyNum.setVisibility(View.INVISIBLE);
			}
		} else if (child.getType() == Child.ChildType.INVITE) {
			holder.llInvite.setVisibility(View.VISIBLE);
		} else if (child.getType() == Child.ChildType.SUBSCRIBE) {
			holder.llSubscription.setVisibility(View.VISIBLE);
		} else if (child.getType() == Child.ChildType.NORMAL) {
			holder.llFamilyInfo.setVisibility(View.VISIBLE);
		} else if (child.getType() == Child.ChildType.SCAN) {
			holder.llScan.setVisibility(View.VISIBLE);
		}

		// Listeners for every section are set on each bind, hidden ones included, so each captures
		// the current child. The scan handler casts context to FamilyListActivity, so a SCAN tap
		// throws ClassCastException unless the adapter was built with that activity.
		holder.llScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				((FamilyListActivity) context).startScan();
			}
		});
		holder.llApply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The count is cleared and the list redrawn before the apply screen opens, so the
				// number is gone when the user returns.
				child.setApplyCount(0);
				notifyDataSetChanged();

				Intent intent = new Intent(context,
						MoreFamilyApplyActivity.class);
				context.startActivity(intent);
			}
		});
		holder.llInvite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, MoreInviteActivity.class);
				context.startActivity(intent);
			}
		});
		holder.llSubscription.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(context, MoreSubscribeActivity.class);
				context.startActivity(intent);
			}
		});
		// Member fields are bound for every type, though only the NORMAL section shows them.
		LoadAvatarBmpMgr.getInstance().loadBitmap(
				child.getNormalData().getUser().getAvatar(), holder.ivIvAvatar,
				null);
		holder.tvTvUserName.setText(child.getNormalData().getUser().getName());

		String nick = child.getNormalData().getUser().getNote();

		// The note appears in parentheses, e.g. "Mum" becomes "(Mum)"; an empty note or the
		// literal text "null" shows nothing.
		holder.tvTvNickName
				.setText(!(nick.equals("null") || nick.equals("")) ? "(" + nick
						+ ")" : "");
		holder.tvTvBirthday.setText(child.getNormalData().getUser()
				.getBirthday());
		if (child.getNormalData().getLastDial().equals("")) {
			holder.tvTvMenberFeed.setText("点击头像可以进行互动");
		} else {
			holder.tvTvMenberFeed.setText(child.getNormalData().getLastDial());
		}
		// The colour is reset to grey on each bind, so a recycled row that was red does not stay
		// red.
		holder.tvTvMenberFeed.setTextColor(Color.parseColor("#797979"));
		if (child.getNormalData().isNew()) {
			holder.tvTvMenberFeed.setTextColor(Color.parseColor("#FF0000"));
		}

		String vipstatus = child.getNormalData().getUser().getVipstatus();
		// An empty vipstatus hides the badge; any other value shows it, and only "family" sets the
		// selected state.
		if (!vipstatus.equals("")) {
			holder.ivVip.setVisibility(View.VISIBLE);
			holder.ivVip.setSelected(vipstatus.equals("family"));
		} else {
			holder.ivVip.setVisibility(View.GONE);
		}

		// The avatar and the name share one listener that holds this row's uid and opens the
		// member card.
		AvatarClickListener avatarClickListener = new AvatarClickListener(child
				.getNormalData().getUser().getUid());

		holder.ivIvAvatar.setOnClickListener(avatarClickListener);
		holder.tvTvUserName.setOnClickListener(avatarClickListener);

		holder.ivIvPhone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The username serves as the phone number; ACTION_DIAL only opens the dialer with
				// the number filled in and does not place the call.
				String phone = child.getNormalData().getUser().getUsername();

				if (!phone.equals("")) {
					MobclickAgent.onEvent(context, "call");
					Intent intent = new Intent(Intent.ACTION_DIAL,
							(Uri.parse("tel:" + phone)));
					context.startActivity(intent);
				} else {
					Toast.makeText(context, "你的家人还没有填写手机号码！",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		holder.llFamilyInfo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opening the card clears the unread flag first, so the summary goes back to grey.
				child.getNormalData().setNew(false);
				notifyDataSetChanged();

				Intent intent = new Intent(context,
						MoreFamilyCardActivity.class);
				intent.putExtra("uid", child.getNormalData().getUser().getUid());
				context.startActivity(intent);
			}
		});

		holder.llFamilyInfo.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				String tips = "删除家人";
				// Members with subscribe 1 get an unfollow label and others a delete label, but
				// both send the same delete request.
				if (child.getNormalData().getUser().isSubscribe() == 1)
					tips = "取消关注";

				new AlertDialog.Builder(context)
						.setItems(
								new String[] { tips },
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// The uid captured at bind time is used to find and
										// remove the row once the server confirms.
										new postDeleteFamilyTask(child
												.getNormalData().getUser()
												.getUid(), groupPosition,
												childPosition).execute();
									}
								}).create().show();
				// Returning true consumes the long press, so the normal click does not also fire.
				return true;
			}
		});

		return convertView;
	}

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

	// 获取当前child的数量，比如组2中有两个子选项，此时就是返回2
	@Override
	public int getChildrenCount(int groupPosition) {
		return childLists.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition).getName();
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {

			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = layoutInflater.inflate(R.layout.family_group_view,
					null);
		}
		TextView groupName;
		groupName = (TextView) convertView.findViewById(R.id.tvGroupName);

		// getGroup returns the group's name, so that name is what the header shows.
		groupName.setText(getGroup(groupPosition).toString());

		ImageView ivGroupIcon = (ImageView) convertView
				.findViewById(R.id.ivGroupIcon);

		// The icon's selected state follows whether the group is expanded.
		if (isExpanded) {
			ivGroupIcon.setSelected(true);
		} else {
			ivGroupIcon.setSelected(false);
		}

		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Called from the task's background thread. The map entries become form pairs in HashMap
	 * iteration order, which is unspecified, and Urls.M_AUTH is sent as m_auth. Returns the raw
	 * reply from NetHelper.post.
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

	/**
	 * Deletes one member in the background. The response is kept in jsonStr because doInBackground
	 * returns null. An empty reply shows the upload-failure toast, error 0 removes the row, and
	 * any other error shows the server's "msg". A parse exception is logged and shows the
	 * upload-failure toast.
	 */
	class postDeleteFamilyTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;

		/**
		 * Uid of the member to delete; it is also the key used to find the rows to remove.
		 */
		String pmid;

		int groupPosition;
		int childPosition;

		public postDeleteFamilyTask(String pmid, int groupPosition,
				int childPosition) {
			super();
			this.pmid = pmid;
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postDeleteFamily(pmid);
			return null;
		}

		@Override
		protected void onPostExecute(String output) {
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(context);
			} else {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0) {
						// Rows are matched by uid in every group, not by the saved positions.
						// Scanning each group backwards keeps the remaining indexes valid while
						// removing: for [A, B, A], index 2 and then index 0 are removed, leaving
						// [B].
						for (List<Child> rows : childLists) {
							for (int i = rows.size() - 1; i >= 0; i--) {
								if (pmid.equals(rows.get(i).getNormalData()
										.getUser().getUid())) {
									rows.remove(i);
								}
							}
						}
						notifyDataSetChanged();
						Toast.makeText(context, "删除成功！", Toast.LENGTH_SHORT)
								.show();
					} else {
						// Any nonzero error shows the server's own message text.
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(context);
				}
			}
		}
	}

}
