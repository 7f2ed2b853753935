/*
 * Each onResume starts GetFamilyListTask, which fetches the member list and the pending requests
 * off the UI thread. Its onPostExecute parses them into three new child lists and, only after a
 * full parse, clears and refills groups and childLists, the same lists the adapter holds, then
 * notifies the adapter and expands every group. Scanning starts from the adapter's row through
 * startScan, and onActivityResult routes the scanned text by its content.
 */
package com.wu.family.family;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ExpandableListView;

import com.eldevan.qrcode.MipcaActivityCapture;
import com.eldevan.qrcode.QrContextShowActivity;
import com.wu.family.BaseActivity;
import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.utils.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The family tab: a group of ways to add family (scan a card, the requests with their count,
 * invite, subscriptions), then my family and my subscriptions, each member with the last message
 * of the conversation. Reloaded whenever the screen comes back.
 */
public class FamilyListActivity extends BaseActivity {

	/**
	 * Request code matched in onActivityResult to tell a scan result from other results.
	 */
	private static final int SCAN = 1235;

	private ExpandableListView listView;
	private FamilyExpandableListAdapter adapter;
	/**
	 * Index-aligned with childLists: group i lists childLists.get(i). Both are cleared and
	 * refilled in place, never reassigned, so the adapter built in onCreate sees each reload.
	 */
	private List<FamilyExpandableListAdapter.Group> groups = new ArrayList<FamilyExpandableListAdapter.Group>();
	private List<List<FamilyExpandableListAdapter.Child>> childLists = new ArrayList<List<FamilyExpandableListAdapter.Child>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_main);
		listView = (ExpandableListView) findViewById(R.id.listView);
		adapter = new FamilyExpandableListAdapter(this, groups, childLists);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		new GetFamilyListTask().execute();
	}

	/** Called by the adapter's scan row: scan a family card QR code. */
	public void startScan() {
		startActivityForResult(new Intent(this, MipcaActivityCapture.class), SCAN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled scans and other requests go straight to super without action.
		if (requestCode == SCAN && resultCode == RESULT_OK) {
			String result = data.getStringExtra("result");
			if (MainGroupActivity.isFamilyQRCode(result)) {
				Intent intent = new Intent(context, MoreFamilyCardActivity.class);
				// The uid is everything after the first fuid= to the end of the string, e.g.
				// ...&fuid=123 gives 123.
				intent.putExtra("uid", result.substring(result.indexOf("fuid=") + 5));
				startActivity(intent);
			} else if (result.startsWith("http://")) {
				Intent intent = new Intent(context, QrContextShowActivity.class);
				intent.putExtra("qrcontext", result);
				startActivity(intent);
			} else {
				ToastUtil.show(this, result);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void addGroup(String name, List<FamilyExpandableListAdapter.Child> children) {
		FamilyExpandableListAdapter.Group group = new FamilyExpandableListAdapter.Group();
		group.setName(name);
		groups.add(group);
		childLists.add(children);
	}

	private FamilyExpandableListAdapter.Child newChild(FamilyExpandableListAdapter.Child.ChildType type) {
		FamilyExpandableListAdapter.Child child = new FamilyExpandableListAdapter.Child();
		child.setType(type);
		return child;
	}

	class GetFamilyListTask extends AsyncTask<Object, Object, String> {
		String familyStr;
		String applyStr;

		@Override
		protected String doInBackground(Object... params) {
			// The two requests run one after the other; either may come back null or empty.
			familyStr = NetHelper.getDateByHttpClient(Urls.getFamilymembers2("", "1"));
			applyStr = NetHelper.getDateByHttpClient(Urls.getFamilyApply(""));
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the member list is required; a failed request list just leaves the apply count
			// unset.
			if (familyStr == null || familyStr.equals("")) {
				TipsUtil.showNetToast(context);
				return;
			}
			List<FamilyExpandableListAdapter.Child> adds = new ArrayList<FamilyExpandableListAdapter.Child>();
			List<FamilyExpandableListAdapter.Child> members = new ArrayList<FamilyExpandableListAdapter.Child>();
			List<FamilyExpandableListAdapter.Child> subscribes = new ArrayList<FamilyExpandableListAdapter.Child>();
			// The add group's rows in fixed order: scan, apply, invite, subscribe.
			adds.add(newChild(FamilyExpandableListAdapter.Child.ChildType.SCAN));
			FamilyExpandableListAdapter.Child apply = newChild(FamilyExpandableListAdapter.Child.ChildType.APPLY);
			adds.add(apply);
			adds.add(newChild(FamilyExpandableListAdapter.Child.ChildType.INVITE));
			adds.add(newChild(FamilyExpandableListAdapter.Child.ChildType.SUBSCRIBE));
			try {
				if (applyStr != null && !applyStr.equals("")) {
					JSONObject applyObj = new JSONObject(applyStr);
					if (applyObj.getInt("error") == 0)
						apply.setApplyCount(applyObj.getJSONObject("data").getJSONArray("requestlist").length());
				}
				JSONObject resultData = new JSONObject(familyStr);
				if (resultData.getInt("error") != 0) {
					// A server error shows its msg and leaves the previous list on screen.
					ToastUtil.show(context, resultData.getString("msg"));
					return;
				}
				JSONArray fmemberlist = resultData.getJSONObject("data").getJSONArray("fmemberlist");
				for (int i = 0; i < fmemberlist.length(); i++) {
					JSONObject temp = fmemberlist.getJSONObject(i);
					FamilyExpandableListAdapter.Child child = newChild(FamilyExpandableListAdapter.Child.ChildType.NORMAL);
					FamilyExpandableListAdapter.Child.NormalData normalData = child.getNormalData();
					normalData.getUser().setUid(JsonParse.getString("uid", temp));
					normalData.getUser().setUsername(JsonParse.getString("username", temp));
					normalData.getUser().setName(JsonParse.getString("name", temp));
					// String.replace changes every occurrence of small in the avatar URL to
					// middle.
					normalData.getUser().setAvatar(JsonParse.getString("avatar", temp).replace("small", "middle"));
					normalData.getUser().setVipstatus(JsonParse.getString("vipstatus", temp));
					normalData.getUser().setNote(JsonParse.getString("note", temp));
					normalData.getUser().setBirthday(JsonParse.getString("birthday", temp));
					// A subscribe value of 1 files the member under subscriptions; any other value
					// files it under my family.
					normalData.getUser().setSubscribe(JsonParse.getInt("subscribe", temp));
					normalData.setFeeds(JsonParse.getString("feeds", temp));
					normalData.setFmembers(JsonParse.getString("fmembers", temp));
					// "dialogue" is an object only when there has been a conversation.
					JSONObject dialogue = temp.optJSONObject("dialogue");
					if (dialogue != null) {
						normalData.setLastDial(JsonUtils.replaceJson(JsonParse.getString("lastsummary", dialogue)));
						normalData.setLastdateline(JsonParse.getLong("lastdateline", dialogue));
						// A new count above 0 sets the flag; a member with no dialogue keeps the
						// defaults.
						normalData.setNew(JsonParse.getInt("new", dialogue) > 0);
					}
					(normalData.getUser().isSubscribe() == 1 ? subscribes : members).add(child);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A parse failure shows the network toast and keeps the old list, since groups are
				// not touched until after the loop.
				TipsUtil.showNetToast(context);
				return;
			}
			groups.clear();
			childLists.clear();
			addGroup("添加家人", adds);
			// Headers carry the counts, e.g. 3 members give 我的家人(3).
			addGroup("我的家人(" + members.size() + ")", members);
			addGroup("我的订阅(" + subscribes.size() + ")", subscribes);
			adapter.notifyDataSetChanged();
			// Every group, the add group included, is expanded after each reload.
			for (int i = 0; i < groups.size(); i++)
				listView.expandGroup(i);
		}
	}
}
