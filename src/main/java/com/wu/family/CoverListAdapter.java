/*
 * Binds a list of maps to recycled rows, caching each row's three views in a ViewHolder on the
 * row's tag so findViewById runs only when a row is inflated.
 */
package com.wu.family;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wu.family.utils.img.BitmapMgrImpl;

import java.util.List;
import java.util.Map;

/**
 * 今日话题封面页下面的参与内容（cover_topic_item）：图片 image_1、标题 subject、内容 message。
 */
public class CoverListAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> mListItems;

	public CoverListAdapter(Context context, List<Map<String, Object>> mListItems) {
		this.context = context;
		this.mListItems = mListItems;
	}

	public int getCount() {
		// A null list shows as empty.
		return mListItems == null ? 0 : mListItems.size();
	}

	public Object getItem(int position) {
		return mListItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflating with the parent but without attaching keeps the list's layout params for
			// the row.
			convertView = LayoutInflater.from(context).inflate(R.layout.cover_topic_item, parent, false);
			holder = new ViewHolder();
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			holder.tvSubject = (TextView) convertView.findViewById(R.id.tvSubject);
			holder.tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> map = mListItems.get(position);
		holder.tvSubject.setText((String) map.get("subject"));
		holder.tvMessage.setText((String) map.get("message"));
		String image = (String) map.get("image_1");
		// Rows without an image hide the picture, and because rows are recycled the visibility is
		// set both ways on every bind; the loader is given the feed callback from the same
		// manager.
		if (image != null && !image.equals("")) {
			holder.ivPic.setVisibility(View.VISIBLE);
			BitmapMgrImpl.getInstance().loadBitmap(image, holder.ivPic, BitmapMgrImpl.getInstance().feedCallBack);
		} else {
			holder.ivPic.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView ivPic;
		TextView tvSubject;
		TextView tvMessage;
	}
}
