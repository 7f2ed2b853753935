/*
 * Supplies cells for a grid or Gallery of local image paths, each showing a thumbnail loaded
 * through LoadSDcardImageMgr and, when the path is in selectList, a check mark on a white
 * background. Taps reach dealList through onItemClickListener or ClickListener, which toggles the
 * path with a cap of MAXNUM and reports to OnItemSelectInterface whether anything is now selected.
 * Each tap then calls notifyDataSetChanged so getView redraws the marks.
 */
package com.wu.family.publish.photo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wu.family.R;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadSDcardImageMgr;

import java.util.ArrayList;

public class MediaImagesAdapter extends BaseAdapter {
	
	private Context mContext;
	
	/**
	 * Stored as passed in, so the caller's list is what getCount, getView and taps read.
	 */
	private ArrayList<String> url_list = null;
	
	/**
	 * Keeps paths in the order they were selected; getSelectList hands out this same list.
	 */
	private ArrayList<String> selectList;
	
	private boolean isGallery;
	
	private final int MAXNUM = 9;
	public MediaImagesAdapter(Context context, ArrayList<String> url_list,boolean isGallery) {
		this.mContext = context;
		this.url_list=url_list;
		selectList = new ArrayList<String>();
		this.isGallery = isGallery;
	}

	@Override
	public int getCount() {
	
		return url_list!=null?url_list.size():0;
	}

	@Override
	public Object getItem(int position) {
		
		return url_list!=null?url_list.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		ViewHolder holder;
		// Cells are recycled through the ViewHolder tag, so both selection branches below must
		// reset the mark and background.
		if(convertView==null) {
			holder=new ViewHolder();
			convertView =LayoutInflater.from(mContext).inflate(R.layout.album_pic_item, null);
			holder.llPic = (LinearLayout) convertView.findViewById(R.id.llPic);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
			holder.ivSelect = (ImageView) convertView.findViewById(R.id.ivSelect);
			convertView.setTag(holder);
		} else {
			holder=(ViewHolder) convertView.getTag();
		}
		
		holder.ivPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
		String picUrl = url_list.get(position);
		if(selectList!=null&&selectList.contains(picUrl)) {
			holder.ivSelect.setVisibility(View.VISIBLE);
			holder.llPic.setBackgroundColor(Color.parseColor("#FFFFFF"));
		} else {
			holder.ivSelect.setVisibility(View.GONE);
			holder.llPic.setBackgroundColor(Color.parseColor("#2F383D"));
		}
		if(picUrl!=null) {
			Drawable drawable = LoadSDcardImageMgr.getInstance().loadDrawble(picUrl, holder.ivPic, null);
			holder.ivPic.setImageDrawable(drawable);
		}
		
		// In Gallery mode every cell is forced to 75dp by 75dp.
		if(isGallery) {
			convertView.setLayoutParams(new Gallery.LayoutParams(new Gallery.LayoutParams(DisplayUtil.dip2px(mContext, 75), DisplayUtil.dip2px(mContext, 75))));
		}
		
		return convertView;
	}
	
	public final class ViewHolder {
		private LinearLayout llPic;
		private ImageView ivPic;
		private ImageView ivSelect;
	}

	/**
	 * Null or empty paths are not toggled, but the list is still redrawn.
	 */
	AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String picUrl = url_list.get(position);
			if(picUrl!=null&&!picUrl.equals("")) {
				dealList(picUrl);
			}
			notifyDataSetChanged();
		}
	};
	
	class ClickListener implements View.OnClickListener {

		String url;
		
		public ClickListener(String url) {
			this.url=url;
		}
		
		@Override
		public void onClick(View v) {
			if(url!=null&&!url.equals("")) {
				dealList(url);
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Selecting a tenth path while nine are chosen is refused with a message. The callback still
	 * fires after every call, refused or not, and reports only whether the list is now non-empty.
	 */
	private void dealList(String url){
		if(selectList==null) {
			selectList = new ArrayList<String>();
		}
		if(selectList.contains(url)) {
			selectList.remove(url);
		} else {
			if(selectList.size()<MAXNUM) {
				selectList.add(url);
			} else {
				ToastUtil.show(mContext, "最多只能选择"+MAXNUM+"张相片");
			}
		}
		
		if(onItemSelectInterface!=null) {
			if(selectList.size()>0) {
				onItemSelectInterface.onHaveSelect();
			} else {
				onItemSelectInterface.onHaveNotSelect();
			}
		}
	}
	
	public ArrayList<String> getSelectList() {
		return selectList;
	}
	
	OnItemSelectInterface onItemSelectInterface=null;
	
	public interface OnItemSelectInterface{
		
		public void onHaveSelect();
		
		public void onHaveNotSelect();
	}
	
	public void setOnItemSelectInterface(OnItemSelectInterface onItemSelectInterface) {
		this.onItemSelectInterface=onItemSelectInterface;
	}
}
