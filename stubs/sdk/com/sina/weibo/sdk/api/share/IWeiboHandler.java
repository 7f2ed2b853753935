// Stand-in for the Sina Weibo SDK's IWeiboHandler: Response receives the answer to a share.
package com.sina.weibo.sdk.api.share;

public interface IWeiboHandler {

	interface Response {
		void onResponse(BaseResponse baseResp);
	}
}
