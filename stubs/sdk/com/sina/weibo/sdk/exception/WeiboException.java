// Stand-in for the Sina Weibo SDK's WeiboException: an error reported by the SDK.
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

	public WeiboException(String message) {
		super(message);
	}
}
