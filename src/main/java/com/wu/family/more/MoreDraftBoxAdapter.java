/*
 * Adapter that renders DraftBoxModel rows from a list it holds by reference, so its removals
 * change the caller's list too. Each row shows the time, either the event name and time or the
 * message, and the first image if there is one. Tapping a row opens PublishActivity with the draft
 * and removes that row; a long press offers a single delete option. Rows are recycled through
 * ViewHolder tags.
 */
package com.wu.family.more;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.model.DraftBoxModel;
import com.wu.family.publish.IConfigInfo;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.ze.LoadSDcardImageMgr;

import java.util.List;

public class MoreDraftBoxAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	List<DraftBoxModel> mListItems;
	private Context ctxOfActivity;

	public MoreDraftBoxAdapter(Context context, List<DraftBoxModel> data) {
		mInflater = LayoutInflater.from(context);
		ctxOfActivity = context;
		mListItems = data;
	}

	@Override
	public int getCount() {
		return mListItems != null ? mListItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// No item object is returned, so rows are read from mListItems by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// position is captured by the listeners below; after each removal notifyDataSetChanged
		// binds the rows again, so later clicks use the new indices.
		final DraftBoxModel map = mListItems.get(position);
		ViewHolder holder = null;
		// A new row is inflated only when there is no recycled view; otherwise the cached holder
		// is reused.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.more_draftbox_item, null);
			holder.ivIvAvatar = (ImageView) convertView
					.findViewById(R.id.ivAvatar);
			holder.llLlUserInfo = (LinearLayout) convertView
					.findViewById(R.id.llUserInfo);
			holder.tvTvUserName = (TextView) convertView
					.findViewById(R.id.tvUserName);
			holder.tvTvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvTvContent = (TextView) convertView
					.findViewById(R.id.tvContent);
			holder.tvComment=(TextView)convertView.findViewById(R.id.tvComment);
			holder.ivComtPhoto=(ImageView)convertView.findViewById(R.id.ivComtPhoto);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tvTvTime.setText(TimeUtil.transTime(map.getDateline()));
		
		// Recycled rows may still show the previous draft's photo, so both views are reset and the
		// photo is shown again only when this draft has a non-empty first image.
		holder.ivComtPhoto.setVisibility(View.GONE);
		holder.tvComment.setVisibility(View.GONE);
		// Drafts whose idType contains "eventid" show the activity name and time instead of a
		// message.
		if(map.getIdType().contains("eventid")){
			holder.tvTvContent.setText(map.getActName()+" "+map.getActTime());
		}else{
			holder.tvTvContent.setText(map.getMessage());
		}
		
		List<String> imgList=map.getImgList();
		if(imgList!=null&&imgList.size()>0){
			// Only the first image is shown; empty strings are skipped.
			String draftBoxImgUrl=imgList.get(0);
			if(!draftBoxImgUrl.equals("")){
				holder.ivComtPhoto.setVisibility(View.VISIBLE);
				LoadSDcardImageMgr.getInstance().loadDrawble(draftBoxImgUrl,
						holder.ivComtPhoto, null);
			}
		}
		
		convertView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//打开发布页面继续编辑草稿
				IConfigInfo info = new IConfigInfo();
				info.setFromDraftBox(true);
				info.setIdtype(map.getIdType());
				
				// The draft and the IConfigInfo go through the Intent as extras, so both types
				// must be Serializable or Parcelable.
				Intent intent = new Intent(ctxOfActivity, PublishActivity.class);
				intent.putExtra("pidtype", map.getIdType());
				intent.putExtra("draftbox", map);
				intent.putExtra("ConfigInfo", info);
				ctxOfActivity.startActivity(intent);
				// The opened draft leaves the list at once; the owning activity saves the
				// shortened list on its next pause.
				mListItems.remove(position);
				notifyDataSetChanged();
			}
			
		});
		
		//长按列表项，删除草稿
        convertView.setOnLongClickListener(new View.OnLongClickListener() {		
			@Override
			public boolean onLongClick(View v) {
				AlertDialog  dialog= new AlertDialog.Builder(ctxOfActivity)
				.setItems(new String[]{"删除此草稿"},
						new DialogInterface.OnClickListener() {					
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletion only changes the in-memory list; it is stored when the
								// owning activity saves on pause.
								mListItems.remove(position);
								notifyDataSetChanged();
							}
						}).create();
				dialog.show();
				// Returning true consumes the long press so the row's click listener does not also
				// run.
				return true;
			}
		});
		return convertView;
	}
	
	/**
	 * Opens MoreFamilyCardActivity for the uid given at construction.
	 */
	class AvatarClickListener implements View.OnClickListener {
		String uid;

		public AvatarClickListener(String uid) {
			super();
			this.uid = uid;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ctxOfActivity, MoreFamilyCardActivity.class);
			intent.putExtra("uid", uid);			
			ctxOfActivity.startActivity(intent);
		}
	}
	/**
	 * Caches the row's views so recycled rows skip findViewById.
	 */
	public final class ViewHolder {
		private ImageView ivIvAvatar, ivComtPhoto;
		private LinearLayout llLlUserInfo;
		private TextView tvTvUserName, tvTvTime, tvTvContent,tvComment;
	}
}
