package com.wu.family.utils.json;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 一个 JSON 对象的字符串值。A missing key reads as "" and as 0.
 */
public class MapBean implements Serializable {

	private HashMap<String, String> map = new HashMap<String, String>();

	public String get(String key) {
		String value = map.get(key);
		return value != null ? value : "";
	}

	/** A missing key or a value that is not a number gives 0. */
	public int getInt(String key) {
		try {
			return Integer.parseInt(get(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void put(String key, String value) {
		map.put(key, value);
	}

	public void setMap(HashMap<String, String> map) {
		this.map = map;
	}
}
