/*
 * Pages the private conversations from the server into one growing list. The scroll listener only
 * notes whether the end of the list is in view, and starts GetDialogListTask once scrolling stops
 * there. The task runs getDialogList off the UI thread, then appends the rows, advances page and
 * may end paging. isLoading keeps a second task from starting while one runs, and isOver stops
 * paging after a short page.
 */
package com.wu.family.message;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.views.FooterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messages tab: the notices row (MsgNoticeActivity) and the private conversations, 10 a page,
 * the next page loading when a scroll stops at the end of the list. MsgDialogueAdapter opens a
 * conversation on a tap and deletes it on a long press.
 */
public class MsgDialogueListActivity extends BaseActivity {

	private static final int PERPAGE = 10;

	private ListView lvDialogue;
	private FooterView footerView;
	private MsgDialogueAdapter mAdapter;
	private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();
	/**
	 * 1-based number of the next page to request. Only a successful load advances it, so a failed
	 * page is requested again at the next stop at the end.
	 */
	private int page = 1;
	private boolean isLoading = false;
	private boolean isOver = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		findViewById(R.id.tvNotice).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, MsgNoticeActivity.class));
			}
		});
		lvDialogue = (ListView) findViewById(R.id.lvDialogue);
		footerView = new FooterView(this);
		footerView.hideAll();
		lvDialogue.addFooterView(footerView.getFooter());
		mAdapter = new MsgDialogueAdapter(this, mListItems);
		lvDialogue.setAdapter(mAdapter);
		lvDialogue.setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean atEnd = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (atEnd && !isLoading && !isOver && scrollState == SCROLL_STATE_IDLE)
					new GetDialogListTask().execute();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer row, so this becomes true once the footer
				// comes into view.
				atEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
			}
		});
		new GetDialogListTask().execute();
	}

	/** One page of conversations; null when the request or the reply failed. */
	private List<Map<String, Object>> getDialogList() {
		// A null or empty reply, a nonzero error field, or any parse failure gives null, which the
		// task shows as a network toast. An empty data array gives an empty list instead, and that
		// ends paging.
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getDialogList("", page));
		if (jsonStr == null || jsonStr.equals(""))
			return null;
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		try {
			JSONObject resultData = new JSONObject(jsonStr);
			if (resultData.getInt("error") != 0)
				return null;
			JSONArray dataArr = resultData.getJSONArray("data");
			for (int i = 0; i < dataArr.length(); i++) {
				JSONObject temp = dataArr.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("pmid", JsonParse.getString("pmid", temp));
				map.put("touid", JsonParse.getString("touid", temp));
				map.put("msgtoname", JsonParse.getString("msgtoname", temp));
				map.put("note", JsonParse.getString("note", temp));
				map.put("vipstatus", JsonParse.getString("vipstatus", temp));
				map.put("lastsummary", JsonParse.getString("lastsummary", temp));
				// Every value in a row map is a String: the timestamp is formatted here, the new
				// count is turned into text, and every "small" in the avatar address becomes
				// "middle".
				map.put("lastdateline", TimeUtil.transTime(JsonParse.getLong("lastdateline", temp)));
				map.put("address", JsonParse.getString("address", temp));
				map.put("new", JsonParse.getInt("new", temp) + "");
				map.put("avatarPath", JsonParse.getString("avatar", temp).replace("small", "middle"));
				list.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return list;
	}

	class GetDialogListTask extends AsyncTask<Object, Object, String> {
		List<Map<String, Object>> tempList;

		@Override
		protected void onPreExecute() {
			isLoading = true;
			footerView.showLoading();
		}

		@Override
		protected String doInBackground(Object... params) {
			tempList = getDialogList();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			isLoading = false;
			footerView.hideAll();
			// After a failure, page stays where it was and isLoading is already cleared, so the
			// next idle stop at the end retries the same page.
			if (tempList == null) {
				TipsUtil.showNetToast(context);
				return;
			}
			mListItems.addAll(tempList);
			mAdapter.notifyDataSetChanged();
			page++;
			// A short page is the last one.
			if (tempList.size() < PERPAGE) {
				isOver = true;
				// Example: 23 conversations arrive as pages of 10, 10 and 3, and the third page
				// ends paging. Exactly 20 need a fourth request that comes back empty. The no-data
				// footer appears only when the very first page is empty.
				if (mListItems.size() == 0)
					footerView.showNoData();
			}
		}
	}
}
