/*
 * Adapter for a single-choice list of phrases. Each row shows one string and gets a top, middle or
 * bottom background by its position. The selected row is drawn with green text and a visible check
 * image. A click stores that row's index in selectId, redraws all rows, and then passes the index
 * and text to the listener if one is set. setmListItems swaps the data and clears the selection.
 */
package com.wu.family.publish;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.R;

import java.util.ArrayList;

public class PublishIWantSayAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	public final class ViewHolder {
		private LinearLayout llIWantSay;
		private TextView tvIWantSay;
		private ImageView ivIvSelected;
	}
	/**
	 * Index of the selected row; -1 means nothing is selected.
	 */
	int selectId=-1;
	private OnSelectListener onSelectListener;
	private Context ctxOfActivity;
	private ArrayList<String> mListItems;
	interface OnSelectListener{
		void onSelect(int id ,String content);
	}
	public PublishIWantSayAdapter(Context context, ArrayList<String> data) {
		this.mInflater = LayoutInflater.from(context);
		this.ctxOfActivity=context;
		mListItems=data;
	}

	@Override
	public int getCount() {
		// With a null list the adapter still reports three rows; these show only backgrounds and
		// no text.
		return mListItems!=null?mListItems.size():3;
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
		final int position1=position;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.publish_iwantsay_item, null);
			holder.llIWantSay=(LinearLayout)convertView.findViewById(R.id.llIWantSay);
			holder.tvIWantSay=(TextView)convertView.findViewById(R.id.tvIWantSay);
			holder.ivIvSelected=(ImageView)convertView.findViewById(R.id.ivSelected);
			convertView.setTag(holder);
		} else {					
			holder = (ViewHolder) convertView.getTag();
		}		
		// With three items, index 0 gets the top background, 1 the middle and 2 the bottom. A
		// single-item list takes the first branch, so it gets the top background.
		if(position==0){
			holder.llIWantSay.setBackgroundResource(R.drawable.list_top);
		}else if(position==this.getCount()-1){
			holder.llIWantSay.setBackgroundResource(R.drawable.list_bottom);
		}else{
			holder.llIWantSay.setBackgroundResource(R.drawable.list_middle2);
		}
		if(mListItems!=null)
			holder.tvIWantSay.setText(mListItems.get(position));
		// Both branches set the color and the indicator because a recycled view still carries the
		// state of the row it showed before.
		if(selectId==position){
			holder.tvIWantSay.setTextColor(Color.parseColor("#9ED54A"));
			holder.ivIvSelected.setVisibility(View.VISIBLE);
		}else{
			holder.tvIWantSay.setTextColor(Color.parseColor("#666666"));
			holder.ivIvSelected.setVisibility(View.INVISIBLE);
		}
		// The listener is set on every bind, so the captured position1 always matches the row that
		// the recycled view now shows.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectId=position1;
				// Rebinding every row removes the highlight from the row that was selected before.
				notifyDataSetChanged();
				// With a null list the selection still changes, but no callback fires.
				if(onSelectListener!=null&&mListItems!=null){
					onSelectListener.onSelect(position1, mListItems.get(position1));
				}
			}
		});
		return convertView;
	}

	public OnSelectListener getOnSelectListener() {
		return onSelectListener;
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}

	public ArrayList<String> getmListItems() {
		return mListItems;
	}

	public void setmListItems(ArrayList<String> mListItems) {
		this.mListItems = mListItems;
		// Clears the selection because an old index may point at a different phrase, or past the
		// end, in the new list.
		selectId=-1;
		notifyDataSetChanged();
	}
	
}
