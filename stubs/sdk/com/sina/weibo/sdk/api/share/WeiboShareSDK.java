// Stand-in for the Sina Weibo SDK's WeiboShareSDK (sharing through the Weibo client): the client
// counts as installed and current; a sent request is kept in `sent` and answered with success the
// way the client answers: the calling activity is started again (single top) with the answer,
// which its onNewIntent hands to handleWeiboResponse. Nothing leaves the device.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeiboShareSDK {

	/** Every request sent, in order. */
	public static final List<BaseRequest> sent = Collections.synchronizedList(new ArrayList<BaseRequest>());

	private static final String EXTRA_ERRCODE = "_weibo_resp_errcode";
	private static final String EXTRA_TRANSACTION = "_weibo_transaction";

	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new ShareAPI(context);
	}

	private static class ShareAPI implements IWeiboShareAPI {

		private final Context context;

		ShareAPI(Context context) {
			this.context = context;
		}

		public boolean isWeiboAppInstalled() {
			return true;
		}

		public boolean isWeiboAppSupportAPI() {
			return true;
		}

		public int getWeiboAppSupportAPI() {
			return 10351;
		}

		public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
		}

		public boolean checkEnvironment(boolean showDownloadDialog) {
			return true;
		}

		public boolean registerApp() {
			return true;
		}

		public boolean sendRequest(BaseRequest request) {
			sent.add(request);
			if (context instanceof Activity) {
				Intent intent = new Intent(context, context.getClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra(EXTRA_ERRCODE, 0);
				intent.putExtra(EXTRA_TRANSACTION, request.transaction);
				context.startActivity(intent);
			}
			return true;
		}

		/** Answers the handler only for an intent that carries a Weibo answer. */
		public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
			if (intent == null || !intent.hasExtra(EXTRA_ERRCODE)) {
				return false;
			}
			BaseResponse response = new BaseResponse();
			response.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
			response.errMsg = "";
			handler.onResponse(response);
			return true;
		}
	}
}
