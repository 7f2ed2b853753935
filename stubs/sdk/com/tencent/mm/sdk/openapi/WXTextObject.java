// Stand-in for the WeChat SDK's WXTextObject: a text shared to WeChat.
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {

	public String text;
}
