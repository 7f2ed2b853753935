// Stand-in for the Sina Weibo SDK's WeiboMessage: a share holding one object.
package com.sina.weibo.sdk.api;

public class WeiboMessage {

	public WebpageObject mediaObject;
}
