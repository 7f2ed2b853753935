/*
 * Handles a pushed private message by reading the sender's uid from the extra JSON. It hands the
 * text to the conversation screen only when that screen exists, has focus and shows that sender;
 * otherwise it broadcasts the badge action that MainGroupActivity handles.
 */
package com.wu.family;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.jpush.android.api.JPushInterface;

import com.wu.family.message.MsgDialogueDetailActivity;
import com.wu.family.utils.json.JsonParse;

import org.json.JSONObject;

/**
 * 推送来的私信：EXTRA_MESSAGE 是内容，EXTRA_EXTRA 的 JSON 里 uid 是发信人。正在看与发信人的对话时加到对话里，
 * 否则显示新消息提示。
 */
public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Stays "" when the extra is missing or is not valid JSON; the message is still routed
		// below.
		String uid = "";
		try {
			uid = JsonParse.getString("uid", new JSONObject(bundle.getString(JPushInterface.EXTRA_EXTRA)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		MsgDialogueDetailActivity detail = MsgDialogueDetailActivity.instance;
		if (detail != null && MsgDialogueDetailActivity.isActivityGetFocus && detail.isEqualCurrentUid(uid)) {
			Bundle data = new Bundle();
			data.putString("uid", uid);
			data.putString("msg", bundle.getString(JPushInterface.EXTRA_MESSAGE));
			detail.updateFromPushData(data);
		} else {
			Intent i = new Intent("notice_show_broadcast_action");
			i.putExtra("noteNum", 1);
			context.sendBroadcast(i);
		}
	}
}
