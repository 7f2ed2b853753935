package com.wu.family.space;

import java.util.Map;

/**
 * ViewPager的子项实现的接口
 *
 */
public interface ViewControllerImp {
	
	/**
	 * 设置View
	 */
	public void setupViews();
	/**
	 * 设置ViewPager里面的数据
	 */
	public void setData(Map<String,Object> mData);
	
	/**
	 * 回收Bitmap
	 */
	public void recycle();
	
	/**
	 * 重新加载View
	 * @param mData
	 */
	public void reload(Map<String,Object> mData);
}
