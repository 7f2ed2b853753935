// Stand-in for the WeChat SDK's SendMessageToWX: Req is a share to a chat or to Moments.
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {

		/** A chat with a friend. */
		public static final int WXSceneSession = 0;
		/** Moments (朋友圈). */
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
