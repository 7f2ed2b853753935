/*
 * Builds a list of suggested family members from the device contacts and a server lookup.
 * getDataList starts a GetPhonesAsyncTask. The task keeps contacts whose name or number matches a
 * kinship pattern and whose number does not match the ignore pattern. It sends those contacts to
 * the server and turns each returned user into a RECOMMEND entry, dropping ignored usernames and
 * flagging those already applied to. The listener gets onPre before the work starts and onPost
 * with the list on the UI thread; a null list means the request or the parsing failed.
 */
package com.wu.family.family;

import android.content.Context;
import android.os.AsyncTask;

import com.wu.family.config.Urls;
import com.wu.family.more.MoreFamilyApplyAdapter;
import com.wu.family.more.MoreFamilyApplyAdapter.ApplyChild;
import com.wu.family.more.MoreFamilyApplyAdapter.ApplyChild.ChildType;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.PhoneUtil;
import com.wu.family.utils.PhoneUtil.PhoneBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 推荐家人的任务
 * 
 */
public class RecommendFamilyTask {

	/**
	 * 获取数据列表
	 * 
	 * @param context
	 *            上下文
	 * @param ignoreNames
	 *            忽略的手机号
	 * @param applyedNames
	 *            已经申请过的手机号
	 * @param onTaskListener
	 *            回调
	 */
	public static void getDataList(Context context, String ignoreNames,
			String applyedNames, OnTaskListener onTaskListener) {
		// ignoreNames and applyedNames are used as regular expressions matched against whole
		// numbers and usernames, not as plain lists.
		new GetPhonesAsyncTask(context, ignoreNames, applyedNames,
				onTaskListener).execute();
	}

	/**
	 * 任务回调接口
	 */
	public interface OnTaskListener {
		public void onPre();

		/**
		 * Receives null on failure; an empty list means the server found no matches.
		 */
		public void onPost(List<MoreFamilyApplyAdapter.ApplyChild> result);
	}

	/**
	 * 获取通讯录里的手机号及姓名任务
	 * 
	 * 
	 */
	static class GetPhonesAsyncTask extends
			AsyncTask<String, Void, List<MoreFamilyApplyAdapter.ApplyChild>> {
		/**
		 * Matches any text that contains one of these kinship words, so a name like "my mother" or
		 * one containing 妈 is kept.
		 */
		String key = ".*(爸|妈|哥|姐|弟|妹|爷|奶|外公|外婆|舅|姨|姑|婶|伯|叔|farther|mother|baby|老政府).*";
		String delNames = "";
		String applyedNames = "";
		Context context;
		OnTaskListener onTaskListener;

		public GetPhonesAsyncTask(Context context, String ignoreNames,
				String applyedNames, OnTaskListener onTaskListener) {
			this.context = context;
			this.delNames = ignoreNames;
			this.applyedNames = applyedNames;
			this.onTaskListener = onTaskListener;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (onTaskListener != null)
				onTaskListener.onPre();
		}

		/**
		 * 获取通讯录列表数据
		 */
		@Override
		protected List<ApplyChild> doInBackground(String... params) {
			// 获取通讯录
			ArrayList<PhoneBean> allList = PhoneUtil.queryAll(context);
			ArrayList<PhoneBean> dataList = new ArrayList<PhoneBean>();

			String unames = "";
			for (PhoneBean phone : allList) {
				// A contact is kept when its name or its number matches the kinship pattern and
				// its whole number does not match the ignore pattern.
				if ((phone.getDisplayName().matches(key) || phone.getNumber()
						.matches(key))
						&& !phone.getNumber().matches(delNames)) {
					dataList.add(phone);

					// Each contact is added as number:name followed by "|"; two contacts give
					// "n1:Mom|n2:Dad|" before the trailing bar is removed.
					unames += phone.getNumber() + ":" + phone.getDisplayName()
							+ "|";
				}
			}

			// The request is still sent when no contact matched, with an empty unames value.
			if (!unames.equals("")) {
				unames = unames.substring(0, unames.length() - 1);
			}

			String jsonStr = postFriendFind(unames);
			List<ApplyChild> data = new ArrayList<ApplyChild>();

			if (jsonStr != null && !jsonStr.equals("")) {
				try {
					JSONObject resultData = new JSONObject(jsonStr);
					// A missing error key throws, and the catch below turns that into a null
					// result.
					int error = resultData.getInt("error");

					if (error == 0) {// 获取成功
						JSONArray dataArr = resultData.getJSONArray("data");
						int num = dataArr.length();

						for (int i = 0; i < num; i++) {
							JSONObject temp = dataArr.getJSONObject(i);
							String username = temp.getString("username");

							// The server's results are filtered against the ignore pattern again,
							// since the server can return usernames the local filter never saw.
							if (!username.matches(delNames)) {
								ApplyChild child = new ApplyChild();

								child.setType(ChildType.RECOMMEND);
								child.getUser().setUid(temp.getString("uid"));
								child.getUser().setName(temp.getString("name"));
								child.getUser().setUsername(
										temp.getString("username"));

								// Every "small" in the avatar URL is replaced with "middle".
								child.getUser().setAvatar(
										temp.getString("avatar").replace(
												"small", "middle"));

								String uid = temp.getString("uid");
								// A non-empty uid marks the contact as a registered family user.
								child.setFamilyUser(!uid.equals(""));

								// 设置是否已申请家人
								child.setInvited(username.matches(applyedNames));

								data.add(child);
							}
						}

					} else {
						// A non-zero error code gives a null result, the same as a network or
						// parse failure.
						data = null;
					}

				} catch (Exception e) {
					e.printStackTrace();
					data = null;
				}
			} else {
				data = null;
			}

			return data;
		}

		/**
		 * 通讯录匹配家人
		 * 
		 * @param unames
		 */
		private String postFriendFind(String unames) {
			// The form carries the joined contact string and the auth token, and HashMap iteration
			// decides the order of the pairs.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("unames", unames);
			map.put("m_auth", Urls.M_AUTH);

			List<NameValuePair> requestList = new ArrayList<NameValuePair>();
			Set<String> keySet = map.keySet();

			for (Iterator<String> it = keySet.iterator(); it.hasNext();) {
				String key = (String) it.next();
				String value = map.get(key);
				NameValuePair basicNameValuePair = new BasicNameValuePair(key,
						value);
				requestList.add(basicNameValuePair);
			}

			// Returns the raw response body, which doInBackground checks for null or empty before
			// parsing.
			return NetHelper.post(Urls.getFriendFind(), requestList);
		}

		@Override
		protected void onPostExecute(List<ApplyChild> result) {
			// Runs on the UI thread, so the listener can update views directly.
			super.onPostExecute(result);
			if (onTaskListener != null) {
				onTaskListener.onPost(result);
			}
		}
	}
}
