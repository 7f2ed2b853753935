// Stand-in for the Sina Weibo SDK's share request base: the transaction id of a request.
package com.sina.weibo.sdk.api.share;

public abstract class BaseRequest {

	public String transaction;
}
