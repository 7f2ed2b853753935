/*
 * GetMediaTask fetches all recent media in one background call. Its onPostExecute hides the
 * footer, shows the count and, for each item, appends the standard-resolution URL to photoUrls and
 * creates a SpaceFlowInstagramView. Each view joins the shorter column through handler as its
 * picture loads, so column order can differ from list order, while a tap still opens the viewer at
 * the item's own position. There is no paging.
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

import com.eldevan.instagram.InstagramEngine;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.feed.FeedDetailImageLocalActivity;
import com.wu.family.feed.InstaLoadImageMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The Instagram album (from the albums tab, extras uid, tagid, tagname, tagtype): the signed-in
 * Instagram account's photos in two columns. A tap opens them in the image viewer, from where a
 * photo can be posted to the family.
 */
public class SpaceWaterfallInstagramActivity extends BaseActivity implements View.OnClickListener {

	private static final int COLUMN_COUNT = 2;

	private LinearLayout waterfall_container;
	private LinearLayout llLoading;
	private TextView tvTitle;
	private TextView tvPhotoCount;
	private List<LinearLayout> waterfall_items = new ArrayList<LinearLayout>();
	private int[] column_height = new int[COLUMN_COUNT];
	private int item_width;
	/**
	 * Same order as the media list, so index i here is the photo of item i.
	 */
	private ArrayList<String> photoUrls = new ArrayList<String>();

	/** A SpaceFlowInstagramView whose picture has loaded (what 1, arg2 its height) goes into the shortest column. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Ties go to column 0; heights 500 and 420 pick column 1.
				int index = column_height[1] < column_height[0] ? 1 : 0;
				column_height[index] += msg.arg2;
				waterfall_items.get(index).addView((View) msg.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_waterfall);
		// The viewer caches Instagram photos; the cache is kept in bounds here.
		InstaLoadImageMgr.getInstance().checkCacheCount();
		item_width = screenWidth / COLUMN_COUNT;

		waterfall_container = (LinearLayout) findViewById(R.id.waterfall_container);
		llLoading = (LinearLayout) findViewById(R.id.footer_loading_layout);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvPhotoCount = (TextView) findViewById(R.id.tvPhotoCount);
		findViewById(R.id.btnBack).setOnClickListener(this);

		String tagname = getIntent().getStringExtra("tagname");
		// A missing or empty tagname falls back to the title Instagram.
		tvTitle.setText(tagname == null || tagname.equals("") ? "Instagram" : tagname);
		for (int i = 0; i < COLUMN_COUNT; i++) {
			LinearLayout itemLayout = new LinearLayout(this);
			itemLayout.setOrientation(LinearLayout.VERTICAL);
			waterfall_items.add(itemLayout);
			waterfall_container.addView(itemLayout, new LinearLayout.LayoutParams(item_width,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		new GetMediaTask().execute();
	}

	@Override
	public void onClick(View v) {
		// Only btnBack has this listener, so any call here closes the screen.
		finish();
	}

	private void addItem(Map<String, Object> map, final int index) {
		SpaceFlowInstagramView item = new SpaceFlowInstagramView(this);
		item.setViewHandler(handler);
		FlowTag flowTag = new FlowTag();
		// The item's position in media, also passed as showIndex when it is tapped.
		flowTag.setFlowId(index);
		flowTag.setFileName((String) map.get("image_1"));
		flowTag.setItemWidth(item_width);
		flowTag.setDataMap(map);
		item.setFlowTag(flowTag);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, FeedDetailImageLocalActivity.class);
				intent.putExtra("instagram", true);
				// Every tap sends the whole list, so the viewer gets every photo together with the
				// tapped position.
				intent.putExtra("photoUrls", photoUrls);
				intent.putExtra("showIndex", index);
				startActivity(intent);
			}
		});
		item.LoadImage();
	}

	class GetMediaTask extends AsyncTask<Object, Object, String> {
		List<Map<String, Object>> media;

		@Override
		protected String doInBackground(Object... params) {
			// Runs off the UI thread with this activity as the context.
			media = InstagramEngine.getInstance().getRecentMedia(context);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			llLoading.setVisibility(View.GONE);
			// E.g. 12 items show 12张.
			tvPhotoCount.setText(media.size() + "张");
			for (int i = 0; i < media.size(); i++) {
				// Appended before addItem so that photoUrls and the item indexes stay aligned.
				photoUrls.add((String) media.get(i).get("imgUrl_standard"));
				addItem(media.get(i), i);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Recycles only views already placed in a column.
		for (LinearLayout column : waterfall_items)
			for (int i = 0; i < column.getChildCount(); i++)
				((SpaceFlowInstagramView) column.getChildAt(i)).recycle();
		super.onDestroy();
	}
}
