/*
 * Static string helpers: a blank check, phone-number and URL patterns, and a conversion from HTML
 * to plain text.
 */
package com.wu.family.utils.json;

import java.util.regex.Pattern;

public class StringUtil {

	/** null, "" or only blanks */
	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/** 中国大陆手机号：11 位，1 开头 */
	public static boolean isMobileNO(String mobiles) {
		// Example: "13812345678" matches, but "12812345678" fails because the second digit must be
		// 3 to 9; unlike isUrl, the input is not trimmed.
		return mobiles != null && Pattern.matches("^1[3-9]\\d{9}$", mobiles);
	}

	public static boolean isUrl(String str) {
		return str != null && Pattern.matches("^(https?|ftp)://[^\\s]+$", str.trim());
	}

	/** 去掉 HTML 标签，并还原常见的实体 */
	public static String replaceHTML(String str) {
		if (str == null) {
			return "";
		}
		// <br> becomes a newline before the other tags are stripped, and &amp; is replaced last,
		// so "&amp;lt;" ends as "&lt;" and not "<".
		return str.replaceAll("<br\\s*/?>", "\n").replaceAll("<[^>]*>", "").replace("&nbsp;", " ")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}
}
