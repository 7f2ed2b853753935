package com.wu.family.utils.json;

import org.json.JSONObject;

/**
 * 私信内容：名片、图片、分享、提醒以 JSON 发送，其中的双引号写作 "__;F;__"。
 */
public class JsonUtils {

	/** true when str is a JSON object */
	public static boolean isGoodJson(String str) {
		if (str == null) {
			return false;
		}
		try {
			new JSONObject(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The list summary of a message: a JSON payload becomes a short text such as "[名片]",
	 * plain text is returned as it is.
	 */
	public static String replaceJson(String str) {
		if (str == null) {
			return "";
		}
		String json = str.replaceAll("__;F;__", "\"");
		if (!isGoodJson(json)) {
			return str;
		}
		try {
			JSONObject obj = new JSONObject(json);
			String type = JsonParse.getString("type", obj);
			if (type.contains("card")) {
				return "[名片]";
			} else if (type.contains("image")) {
				return "[图片]";
			} else if (type.contains("feed")) {
				String idtype = JsonParse.getString("idtype", obj);
				return idtype.contains("photo") ? "[照片]" : idtype.contains("blog") ? "[日记]" : "[活动]";
			} else if (type.contains("notice")) {
				return "[提醒]" + JsonParse.getString("subject", obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "[新版本消息]";
	}
}
