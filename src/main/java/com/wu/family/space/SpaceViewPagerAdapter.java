/*
 * Supplies ViewPager pages built from a list of data maps, reusing at most four SpaceViewPager2
 * views. The views are cached by position % 4, so a page that lands on a cached key reloads that
 * view with its own data instead of creating a new one. getView and removeView look up the cache
 * with the raw position, and removeView recycles the view before dropping it. No pager state is
 * saved.
 */
package com.wu.family.space;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 圈子-查看信息界面的ViewPager-adapter
 */
public class SpaceViewPagerAdapter extends PagerAdapter {

	private int currentPage = 0;
	int count = 0;
	private Context mContext;
	List<Map<String, Object>> mListItems;
	private HashMap<Integer, SpaceViewPager2> mHashMap;

	public SpaceViewPagerAdapter(Context context, List<Map<String, Object>> data) {
		this.mContext = context;
		this.mListItems = data;
		mHashMap = new HashMap<Integer, SpaceViewPager2>();
	}

	/**
	 * Recycles the page's bitmaps and detaches it from the pager; the view stays in the cache for
	 * reuse.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((SpaceViewPager2)object).recycle();
		container.removeView((View)object);
		Log.v("test", "destroyItem:"+position);
	}

	@Override
	public void finishUpdate(View view) {
		
	}
	
	/**
	 * 获取指定位置的对象
	 * @param position 位置
	 */
	public View getView(int position){
		SpaceViewPager2 itemView = mHashMap.get(position);
		return itemView;
	}
	
	/**
	 * 删除指定位置的对象
	 * @param position
	 */
	public View removeView(int position){
		SpaceViewPager2 itemView = mHashMap.get(position);
		if(itemView != null){
			itemView.recycle();
		}
		return mHashMap.remove(position);
	}

	@Override
	public int getCount() {
		return mListItems == null ? 0 : mListItems.size();
	}

	/**
	 * Records the position, then either reuses the cached view for position % 4 or creates one;
	 * for example, position 5 maps to key 1 and reloads that view with item 5's data.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		currentPage = position;
		SpaceViewPager2 itemView ;
		if (mHashMap.containsKey(position%4)){
			itemView = mHashMap.get(position%4);
			Log.v("test", "containsKey:" + position);
			itemView.reload(mListItems.get(position));
		}else {
			itemView = new SpaceViewPager2(mContext);
			itemView.setData(mListItems.get(position));
			// Only the first four new views are cached; views made after that are not stored.
			if (count < 4) {
				mHashMap.put(position%4, itemView);
				count++;
			}
		}
		((ViewPager) container).addView(itemView);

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
