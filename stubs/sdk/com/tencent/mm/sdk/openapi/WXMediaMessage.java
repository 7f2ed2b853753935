// Stand-in for the WeChat SDK's WXMediaMessage: a WeChat share with its title, description,
// thumbnail and content object.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	/** The content of a share (a text or a web page). */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
