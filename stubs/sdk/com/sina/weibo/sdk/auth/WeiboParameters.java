// Stand-in for the Sina Weibo SDK's WeiboParameters: the parameters of an open-API request.
package com.sina.weibo.sdk.auth;

import java.util.LinkedHashMap;

public class WeiboParameters {

	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		params.put(key, value);
	}

	public String getValue(String key) {
		return params.get(key);
	}
}
