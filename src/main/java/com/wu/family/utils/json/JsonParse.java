package com.wu.family.utils.json;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * JSON 取值：缺少的键返回默认值（"" / 0 / null）而不抛异常。
 */
public class JsonParse {

	/** A missing key or a JSON null gives "". */
	public static String getString(String key, JSONObject obj) {
		if (obj == null || obj.isNull(key)) {
			return "";
		}
		return obj.optString(key, "");
	}

	public static int getInt(String key, JSONObject obj) {
		return obj != null ? obj.optInt(key, 0) : 0;
	}

	public static long getLong(String key, JSONObject obj) {
		return obj != null ? obj.optLong(key, 0) : 0;
	}

	public static double getDouble(String key, JSONObject obj) {
		if (obj == null) {
			return 0;
		}
		double value = obj.optDouble(key, 0);
		return Double.isNaN(value) ? 0 : value;
	}

	/** null when the key is missing or not an array */
	public static JSONArray getJSONArray(String key, JSONObject obj) {
		return obj != null ? obj.optJSONArray(key) : null;
	}

	/**
	 * A JSON array of objects; null when json is not such an array.
	 */
	public static List<MapBean> parseToListMap(String json) {
		try {
			JSONArray array = new JSONArray(json);
			List<MapBean> list = new ArrayList<MapBean>();
			for (int i = 0; i < array.length(); i++) {
				list.add(parseToObjMap(array.getJSONObject(i)));
			}
			return list;
		} catch (Exception e) {
			return null;
		}
	}

	/** Every value of the object as a String (nested objects and arrays as their JSON text). */
	public static MapBean parseToObjMap(JSONObject obj) {
		MapBean bean = new MapBean();
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			bean.put(key, getString(key, obj));
		}
		return bean;
	}
}
