package com.wu.family.amap;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.wu.family.utils.ToastUtil;

public class AMapUtil {

	/**
	 * True when the map fragment has given a map; otherwise tells the user the map is not ready.
	 */
	public static boolean checkReady(Context context, AMap aMap) {
		if (aMap == null) {
			ToastUtil.show(context, "地图还没有准备好");
			return false;
		}
		return true;
	}
}
