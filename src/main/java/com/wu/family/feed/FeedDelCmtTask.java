/*
 * Deletes a comment on the server in the background and reports the outcome. postDelete starts a
 * task whose onPreExecute calls the listener's onPre, then doInBackground posts cid, uid, authorid
 * and the auth token as form fields. The reply is kept in the jsonStr field, and onPostExecute
 * hands it raw to onPost before showing a toast: success when "error" is 0, the server's "msg"
 * otherwise, and a failure tip on an empty reply.
 */
package com.wu.family.feed;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.wu.family.config.Urls;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FeedDelCmtTask {
	
	public interface OnTaskListener{
		public void onPre();

		public void onPost(String resultStr);
	}

	
	
	public static void postDelete(Context context, String cid,String uid,String authorid,
			OnTaskListener onTaskListener) {
		new postDeleteCommentTask(context,cid,uid,authorid, onTaskListener).execute();
	}

	static class postDeleteCommentTask extends AsyncTask<Integer, Integer, String> {
		OnTaskListener onTaskListener;
		Context context;
		String jsonStr;
		String cid,uid,authorid;

		public postDeleteCommentTask(Context context,String cid,String uid,String authorid,
				OnTaskListener onTaskListener) {
			this.onTaskListener = onTaskListener;
			this.context = context;
			this.cid=cid;
			this.uid=uid;
			this.authorid=authorid;
		}

		@Override
		protected void onPreExecute() {
			if (onTaskListener != null)
				onTaskListener.onPre();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... id) {
			jsonStr = postDeleteComment(cid,uid,authorid);
			// The reply travels through the jsonStr field rather than the return value, so
			// onPostExecute reads the field and ignores its resultStr argument.
			return null;
		}

		private String postDeleteComment(String cid,String uid,String authorid) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("cid", cid);
			map.put("uid", uid);
			map.put("authorid", authorid);
			map.put("m_auth", Urls.M_AUTH);
			// Each map entry becomes one form pair; HashMap gives no fixed order, so the pairs may
			// be sent in any order.
			List<NameValuePair> requestList = new ArrayList<NameValuePair>();
			Set<String> keySet = map.keySet();
			for (String key : keySet) {
				String value = map.get(key);
				requestList.add(new BasicNameValuePair(key, value));
			}
			return NetHelper.post(Urls.getDeleteComment(), requestList);
		}

		@Override
		protected void onPostExecute(String resultStr) {
			// The listener gets the reply before any parsing, even when it is null or empty.
			if (onTaskListener != null)
				onTaskListener.onPost(jsonStr);
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					// A reply without an "error" or "msg" field, or one that is not JSON, throws
					// here; the catch prints it and no toast is shown.
					if (result.getInt("error") == 0) {
						Toast.makeText(context, "删除成功！", Toast.LENGTH_SHORT).show();
					} else {
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				TipsUtil.showUploadFailToast(context);
			}
		}
	}

}
