/*
 * Lists four fixed seasonal themes and marks the chosen one with a check icon. The choice lives
 * only in selectId: tapping a row stores its position and calls notifyDataSetChanged, which
 * redraws every row so the mark moves. getView never reads mListItems; each row's content comes
 * from its position alone.
 */
package com.wu.family.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.wu.family.R;

import java.util.List;
import java.util.Map;

public class MoreThemeAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private Context ctxOfActivity;
	/**
	 * Defaults to 0, so the first theme is marked until a row is tapped; the value is not saved
	 * anywhere.
	 */
	int selectId;
	List<Map<String, Object>> mListItems;
	
	 public MoreThemeAdapter(Context context,List<Map<String, Object>> data){  
    	mInflater = LayoutInflater.from(context); 
    	this.ctxOfActivity = context;
    	mListItems = data; 
    }  

	@Override
	public int getCount() {
		// With null data the count is 4, matching the four position branches in getView.
		return mListItems != null ? mListItems.size() : 4;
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.more_theme_item, null);
			holder.ivIvAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			holder.tvTvApplyTheme = (TextView) convertView.findViewById(R.id.tvApplyTheme);
			holder.ivIvThemeIcon = (ImageView) convertView.findViewById(R.id.ivThemeIcon);
			holder.ivIvSelected = (ImageView) convertView.findViewById(R.id.ivSelected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Position picks the theme, e.g. position 2 gives the autumn logo, label and icon.
		if (position == 0) {
			holder.ivIvAvatar.setImageResource(R.drawable.theme_spring_logo);
			holder.tvTvApplyTheme.setText("春天里");
			holder.ivIvThemeIcon.setImageResource(R.drawable.theme_spring);
		} else if (position == 1) {
			holder.ivIvAvatar.setImageResource(R.drawable.theme_summer_logo);
			holder.tvTvApplyTheme.setText("夏日晴");
			holder.ivIvThemeIcon.setImageResource(R.drawable.theme_summer);
		} else if (position == 2) {
			holder.ivIvAvatar.setImageResource(R.drawable.theme_autumn_logo);
			holder.tvTvApplyTheme.setText("秋意浓");
			holder.ivIvThemeIcon.setImageResource(R.drawable.theme_autumn);
		} else if (position == 3) {
			holder.ivIvAvatar.setImageResource(R.drawable.theme_winter_logo);
			holder.tvTvApplyTheme.setText("雪白的冬天");
			holder.ivIvThemeIcon.setImageResource(R.drawable.theme_winter);
		}
		// Visibility is set in both cases because a recycled row may still show an old check mark.
		if (selectId == position) {
			holder.ivIvSelected.setVisibility(View.VISIBLE);
		}else {
			holder.ivIvSelected.setVisibility(View.GONE);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectId = position;
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
	
	public final class ViewHolder {
		private ImageView ivIvAvatar;
		private TextView tvTvApplyTheme;
		private ImageView ivIvThemeIcon;
		private ImageView ivIvSelected;
	}

}
