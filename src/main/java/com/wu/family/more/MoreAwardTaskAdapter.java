/*
 * Binds the award-task row maps built by MoreAwardTaskActivity to more_awardtask_item views.
 * Inflated rows are reused through a ViewHolder kept as the view tag. The caller's list is stored
 * as given rather than copied, so changes to that list show up on the next redraw.
 */
package com.wu.family.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;

import java.util.List;
import java.util.Map;

public class MoreAwardTaskAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context ctxOfActivity;
	List<Map<String, Object>> mListItems;// 用于存放数据

	// 用户信息
	public final class ViewHolder {
		private ImageView ivIvAvatar;
		private LinearLayout llLlUserInfo;
		private TextView tvTvUserName;
		private TextView tvTvNickName;
		private TextView tvTvTime;
		private TextView tvTvContent;
		private TextView tvTvLoction;
	}

	// 构造
	public MoreAwardTaskAdapter(Context context,
			List<Map<String, Object>> data) {
		mInflater = LayoutInflater.from(context);
		ctxOfActivity = context;
		mListItems = data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is never asked for a row before data arrives.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Each row is a map with string values under "name", "note", "credit" and "avatarPath", as
		// built by getAwardTaskData.
		Map<String, Object> map = (Map<String, Object>) mListItems.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.more_awardtask_item, null);

			// 用户信息
			holder.ivIvAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			holder.llLlUserInfo = (LinearLayout) convertView.findViewById(R.id.llUserInfo);
			holder.tvTvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
			holder.tvTvNickName = (TextView) convertView.findViewById(R.id.tvNickName);
			holder.tvTvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvTvContent = (TextView) convertView.findViewById(R.id.tvContent);
			holder.tvTvLoction = (TextView) convertView.findViewById(R.id.tvLoction);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 用户信息
		holder.ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap(
				(String) map.get("avatarPath"), holder.ivIvAvatar, null));
		holder.tvTvUserName.setText((String) map.get("name"));
		// Cleared on every bind so a recycled row never shows text left over from an earlier
		// position.
		holder.tvTvNickName.setText("");
		// Credit is shown with a coin suffix, e.g. "20" becomes "20个金币".
		holder.tvTvTime.setText((String) map.get("credit")+"个金币");
		holder.tvTvContent.setText((String) map.get("note"));
		holder.tvTvLoction.setText("");
		
		// 点击列表项
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		return convertView;
	}
}
