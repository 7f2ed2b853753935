// Stand-in for the Sina Weibo SDK's WeiboMultiMessage: a share holding text, a picture and a web page.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

	public TextObject textObject;
	public ImageObject imageObject;
	public WebpageObject mediaObject;
}
