/*
 * Fills a list or grid with one text cell per string in the array it was built with, and reports a
 * tap on a cell to the single OnClickInterface set on it, passing the tapped view and that cell's
 * string.
 */
package com.wu.family.family;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wu.family.R;

/**
 * 关系选择页的一格一个称呼（family_relationship_item）；点一格回调 onClick(视图, 称呼)。
 */
public class FamilyRelationshipAdapter extends BaseAdapter {
	private Context context;
	private String[] relations;
	private OnClickInterface onClickInterface;

	public interface OnClickInterface {
		void onClick(View v, String tag);
	}

	public FamilyRelationshipAdapter(Context context, String[] relations) {
		this.context = context;
		this.relations = relations;
	}

	public void setOnClickInterface(OnClickInterface onClickInterface) {
		this.onClickInterface = onClickInterface;
	}

	public int getCount() {
		return relations.length;
	}

	public Object getItem(int position) {
		return relations[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when one is given. The click listener is set again on every bind, so a
	 * recycled row reports the string for its current position. The interface is read when the tap
	 * happens, so it can be set after the adapter is attached. With none set, a tap does nothing.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.family_relationship_item, parent, false);
		TextView tvRelation = (TextView) convertView.findViewById(R.id.tvRelation);
		final String relation = relations[position];
		tvRelation.setText(relation);
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onClickInterface != null)
					onClickInterface.onClick(v, relation);
			}
		});
		return convertView;
	}
}
