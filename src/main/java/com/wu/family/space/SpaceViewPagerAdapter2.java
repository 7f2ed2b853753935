/*
 * Supplies ViewPager pages built from a list of data maps and keeps one SpaceViewPager2 per
 * position in pageList. instantiateItem creates and attaches a view the first time a position is
 * shown, and only reloads it on later visits. destroyItem recycles a view's bitmaps but leaves it
 * attached and in the list. removeView deletes one page and shifts the later pages down, re-adding
 * their views so the pager's children follow the list order.
 */
package com.wu.family.space;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 查看数据界面使用的viewpager适配器
 *
 */
public class SpaceViewPagerAdapter2 extends PagerAdapter {

	private Context mContext;
	List<Map<String, Object>> mListItems;
	private List<SpaceViewPager2> pageList;

	public SpaceViewPagerAdapter2(Context context, List<Map<String, Object>> data) {
		this.mContext = context;
		this.mListItems = data;
		pageList = new ArrayList<SpaceViewPager2>();
	}

	/**
	 * Only recycles the view's bitmaps; it stays attached and in pageList, so instantiateItem can
	 * reload it later.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if(position < pageList.size()){
			SpaceViewPager2 itemView = pageList.get(position);
			if(itemView != null){
				itemView.recycle();
			}
		}
		Log.v("test", "destroyItem:"+position);
		notifyDataSetChanged();
	}

	@Override
	public void finishUpdate(View view) {
		
	}
	
	/**
	 * 获取指定位置的对象
	 * @param position 位置
	 */
	public View getView(int position){
		SpaceViewPager2 itemView = null;
		if(position < pageList.size()){
			itemView = pageList.get(position);
		}
		return itemView;
	}
	
	/**
	 * 删除指定位置的对象
	 * @param position
	 */
	public View removeView(ViewGroup vp, int position){
		// Returns the removed view, or null when the position is beyond the list.
		SpaceViewPager2 itemView = null;
		
		if(position < pageList.size()){
			itemView = pageList.get(position);
			if(itemView != null){
				itemView.recycle();
				((ViewPager) vp).removeView(itemView);
			}
			// Removing the entry shifts each later page down one index, so index again matches
			// position once the data list shrinks the same way.
			pageList.remove(position);
			// Later views are first detached and then re-added in list order; null slots are
			// skipped when re-adding.
			for(int i=position; i<pageList.size(); i++){
				((ViewPager) vp).removeView(pageList.get(i));
			}
			for(int i=position; i<pageList.size(); i++){
				if(pageList.get(i) != null){
					((ViewPager) vp).addView(pageList.get(i));
				}
			}
		}
		
		notifyDataSetChanged();
		
		return itemView;
	}

	@Override
	public int getCount() {
		return mListItems == null ? 0 : mListItems.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		SpaceViewPager2 itemView ;
		Log.v("test", "init position:" + position);
		// A pageList index matches the pager position; indices of pages not yet instantiated
		// hold null.
		if (position < pageList.size() && pageList.get(position) != null){
			// An existing view is still attached to the pager, so it is only reloaded and not
			// added again.
			itemView = pageList.get(position);
			Log.v("test", "containsKey:" + position);
			itemView.reload(mListItems.get(position));
		}else {
			Log.v("test", "not containsKey:" + position);
			itemView = new SpaceViewPager2(mContext);
			itemView.setData(mListItems.get(position));
			// The list is padded with nulls so set works at any position; for example, showing
			// position 3 on an empty list adds four slots.
			while (pageList.size() <= position) {
				pageList.add(null);
			}
			pageList.set(position, itemView);
			((ViewPager) container).addView(itemView);
		}
		return itemView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		return null;// 不保存viewpager的状态队列
	}

	@Override
	public void startUpdate(View view) {

	}
}
