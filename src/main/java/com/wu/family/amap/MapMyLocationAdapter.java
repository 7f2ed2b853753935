/*
 * Binds the place maps built by MapMyLocationActivity to list rows and returns a tapped place to
 * the caller of that activity. getView reuses row views through ViewHolder tags. It shows name and
 * address, blanks the other text fields and attaches a click listener. That listener puts the
 * place's name, lat and lon into the result intent and finishes the activity.
 */
package com.wu.family.amap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.R;

import java.util.List;
import java.util.Map;

public class MapMyLocationAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context ctxOfActivity;
	List<Map<String, Object>> mListItems;

	/**
	 * context must be an Activity, because the row click casts it to set a result and finish.
	 */
	public MapMyLocationAdapter(Context context, List<Map<String, Object>> data) {
		mInflater = LayoutInflater.from(context);
		ctxOfActivity = context;
		mListItems = data;
	}

	public int getCount() {
		// A null list gives zero rows, so no row is ever built from it.
		return mListItems != null ? mListItems.size() : 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so the click listener below captures this row's item; rebinding a recycled row
		// replaces the listener with one for its new item.
		final Map<String, Object> map = mListItems.get(position);
		ViewHolder holder;
		// A row view is inflated only when none is offered for reuse; recycled rows take the
		// ViewHolder stored in their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.map_mylocation_item, null);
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
		
		holder.tvTvUserName.setText((String) map.get("name"));
		// Fields this list does not use are blanked on every bind, so a row shows only name and
		// address.
		holder.tvTvNickName.setText("");
		holder.tvTvTime.setText("");
		holder.tvTvContent.setText((String) map.get("addr"));
		holder.tvTvLoction.setText("");
		
		// Return the chosen place to the calling activity
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("name", (String) map.get("name"));
				// lat and lon must be stored as Double; a missing key makes the unboxing throw
				// NullPointerException.
				intent.putExtra("lat", ((Double) map.get("lat")).doubleValue());
				intent.putExtra("lon",  ((Double) map.get("lon")).doubleValue());
				((Activity) ctxOfActivity).setResult(Activity.RESULT_OK, intent);
				((Activity) ctxOfActivity).finish();
			}
		});
		
		return convertView;
	}

	public final class ViewHolder {
		private ImageView ivIvAvatar;
		private LinearLayout llLlUserInfo;
		private TextView tvTvUserName;
		private TextView tvTvNickName;
		private TextView tvTvTime;
		private TextView tvTvContent;
		private TextView tvTvLoction;
	}
	
}
