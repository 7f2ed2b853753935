/*
 * GetTopicTask fetches one page off the UI thread into its own fields. Its onPostExecute sets the
 * header and creates a TopicFlowView for each item, which loads its picture and then posts itself
 * to handler, so items enter the layout in load order rather than list order. isLoading and isOver
 * gate the loads that scrolling to the bottom starts, and page advances only after a page parses.
 * topicid, written by each response, is what joinListener posts to.
 */
package com.wu.family.dailytopic;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.BasePhotoActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.login.LoginActivity;
import com.wu.family.login.SignInStepOneActivity;
import com.wu.family.publish.IConfigInfo;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.json.JsonParse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Today's topic: its subject and text over the photos posted to it, in two columns, 20 a page,
 * the next page loading at the bottom. The join button of the first items posts a photo to the
 * topic. With the extra fromLaunch (not logged in yet) joining opens the sign-up at its first step
 * (the SMS code; its Back returns here) and Back opens the login screen; otherwise (fromMore) Back
 * closes the screen.
 */
public class DailyTopicWaterfallActivity extends BasePhotoActivity implements View.OnClickListener {

	private static final int COLUMN_COUNT = 2;
	private static final int PERPAGE = 20;

	private LazyScrollView waterfall_scroll;
	private LinearLayout waterfall_container;
	private LinearLayout llLoading;
	private TextView tvTitle;
	private TextView tvTips;
	private List<LinearLayout> waterfall_items = new ArrayList<LinearLayout>();
	/**
	 * Running sum of the heights reported for each column, used only to pick where the next item
	 * goes.
	 */
	private int[] column_height = new int[COLUMN_COUNT];
	/**
	 * Half the screen width, rounded down, e.g. 1081 px gives 540.
	 */
	private int item_width;

	/**
	 * The next page to request; a failed page leaves it unchanged, so the same page is asked for
	 * at the next bottom scroll.
	 */
	private int page = 1;
	private int loaded_count = 0;
	private boolean isLoading = false;
	private boolean isOver = false;
	private boolean fromLaunch;
	private String topicid = "";

	/** A TopicFlowView whose picture has loaded (what 1, arg2 its height) goes into the shortest column. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Ties go to column 0: heights 300 and 300 pick column 0, heights 500 and 420 pick
				// column 1.
				int index = column_height[1] < column_height[0] ? 1 : 0;
				column_height[index] += msg.arg2;
				waterfall_items.get(index).addView((View) msg.obj);
			}
		}
	};

	private View.OnClickListener joinListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (fromLaunch) {
				Intent intent = new Intent(context, SignInStepOneActivity.class);
				intent.putExtra("isFromTopic", true);
				startActivity(intent);
				finish();
			} else {
				IConfigInfo configInfo = new IConfigInfo();
				// Carries the topic id and the join flag into the photo-publishing flow.
				configInfo.setIdtype("photoid");
				configInfo.setTopicid(topicid);
				configInfo.setJoinTopic(true);
				showSelPhotoDialogToPub(configInfo, null, false);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daily_topic_waterfall);
		fromLaunch = getIntent().getBooleanExtra("fromLaunch", false);
		item_width = screenWidth / COLUMN_COUNT;

		waterfall_scroll = (LazyScrollView) findViewById(R.id.waterfall_scroll);
		waterfall_container = (LinearLayout) findViewById(R.id.waterfall_container);
		llLoading = (LinearLayout) findViewById(R.id.footer_loading_layout);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTips = (TextView) findViewById(R.id.tvTips);
		findViewById(R.id.btnBack).setOnClickListener(this);

		for (int i = 0; i < COLUMN_COUNT; i++) {
			LinearLayout itemLayout = new LinearLayout(this);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			waterfall_items.add(itemLayout);
			waterfall_container.addView(itemLayout, new LinearLayout.LayoutParams(item_width,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		// Binds the scroll view's first child so onScrollChanged can compare its height with the
		// scroll position; it has to run after setContentView has inflated that child.
		waterfall_scroll.getView();
		waterfall_scroll.setOnScrollListener(new LazyScrollView.OnScrollListener() {
			@Override
			public void onBottom() {
				// onBottom fires on every scroll change near the end, so this guard allows one
				// load at a time and none after the last page.
				if (!isLoading && !isOver)
					new GetTopicTask().execute();
			}

			@Override
			public void onTop() {
			}

			@Override
			public void onScroll() {
			}

			@Override
			public void onAutoScroll(int l, int t, int oldl, int oldt) {
			}
		});
		new GetTopicTask().execute();
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		if (fromLaunch)
			startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	private void addItem(Map<String, Object> map) {
		TopicFlowView item = new TopicFlowView(this);
		item.setViewHandler(handler);
		FlowTag flowTag = new FlowTag();
		// Flow ids count the topic's photos from the newest: the first ones can still be joined.
		flowTag.setFlowId(loaded_count++);
		flowTag.setFileName((String) map.get("image_1"));
		flowTag.setItemWidth(item_width);
		flowTag.setDataMap(map);
		flowTag.setOnClickListener(joinListener);
		item.setFlowTag(flowTag);
		// The item is not added to a column here; the handler places it once its picture is ready.
		item.LoadImage();
	}

	class GetTopicTask extends AsyncTask<Object, Object, String> {
		List<Map<String, Object>> tempList;
		String subject;
		String message;

		@Override
		protected void onPreExecute() {
			// Set on the UI thread before the request starts, so a scroll during the request does
			// not start a second task.
			isLoading = true;
		}

		@Override
		protected String doInBackground(Object... params) {
			String jsonStr = NetHelper.getDateByHttpClient(Urls.getTodayTopic(page, ""));
			if (jsonStr == null || jsonStr.equals(""))
				return null;
			try {
				JSONObject resultData = new JSONObject(jsonStr);
				// A nonzero error leaves tempList null, so onPostExecute shows the network toast.
				if (resultData.getInt("error") != 0)
					return null;
				JSONObject data = resultData.getJSONObject("data");
				topicid = JsonParse.getString("topicid", data);
				subject = JsonParse.getString("subject", data);
				message = JsonParse.getString("message", data);
				tempList = new ArrayList<Map<String, Object>>();
				JSONArray content = data.getJSONArray("content");
				for (int i = 0; i < content.length(); i++) {
					JSONObject temp = content.getJSONObject(i);
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("image_1", JsonParse.getString("image_1", temp));
					item.put("name", JsonParse.getString("name", temp));
					item.put("subject", JsonParse.getString("subject", temp));
					item.put("topicid", JsonParse.getString("topicid", temp));
					tempList.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
				tempList = null;
			}
			// The result is unused; success is signalled by tempList being non-null.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			isLoading = false;
			if (tempList == null) {
				TipsUtil.showNetToast(context);
				return;
			}
			tvTitle.setText(subject);
			tvTips.setText(message.replaceAll("&nbsp;", " "));
			for (Map<String, Object> map : tempList)
				addItem(map);
			page++;
			// A short page ends paging: 20 items request another page, while 13 items set isOver
			// and hide the footer.
			if (tempList.size() < PERPAGE) {
				isOver = true;
				llLoading.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Only views already placed in a column are recycled here.
		for (LinearLayout column : waterfall_items)
			for (int i = 0; i < column.getChildCount(); i++)
				((TopicFlowView) column.getChildAt(i)).recycle();
		super.onDestroy();
	}
}
