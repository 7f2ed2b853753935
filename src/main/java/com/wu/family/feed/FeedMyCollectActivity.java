/*
 * Lists the user's collected feed posts in a pinned-header list, with pull-to-refresh and paging
 * of ten. GetFeedListTask fetches page `page` of COLLECTION data in the background. flag separates
 * the first successful load, which builds the adapter, from later ones, which append or replace
 * it. isLoading and isRefresh keep refresh and scroll paging from overlapping. Row bitmaps are
 * recycled when a refresh replaces the list and in onDestroy. Launched with lookMyCollect false,
 * it hides the bottom bar and does not handle the back key itself.
 */
package com.wu.family.feed;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.utils.TipsUtil;
import com.wu.family.views.FooterView;
import com.wu.family.views.PinnedHeaderListView;

import java.util.List;
import java.util.Map;

@Deprecated
public class FeedMyCollectActivity extends BaseActivity implements View.OnClickListener {

	private PinnedHeaderListView lvListView;
	private LinearLayout llLlTitle,llLlBottom;
	private TextView tvTvTitle;
	private ImageButton ibBtnBack;
	private FeedListAdapter mAdapter;
	private String uid;
	private List<Map<String, Object>> mListItems;
	/**
	 * Page size, used only to tell whether the last fetched page was short.
	 */
	private static int PERPAGE = 10;
	private FooterView footerView;
	private View headerView;
	/**
	 * 1-based page to fetch next. It advances after any non-null result, including an empty one.
	 */
	private int page = 1;

	/**
	 * 0 until the first non-empty page arrives. It controls the loading dialog and whether the
	 * adapter is rebuilt.
	 */
	private int flag = 0;
	private boolean isLoading = false;
	private boolean isRefresh = false;
	private boolean lookMyCollect = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.feed);

		lookMyCollect = this.getIntent().getBooleanExtra("lookMyCollect", true);
		headerView = LayoutInflater.from(this).inflate(
				R.layout.listview_section_head, null);
		initView();
		initEvent();
		executeTask();
	}

	private void initView(){
		llLlTitle = (LinearLayout) this.findViewById(R.id.llTitle);
		tvTvTitle = (TextView) this.findViewById(R.id.tvTitle);
		lvListView = (PinnedHeaderListView) this.findViewById(R.id.listView);
		llLlBottom = (LinearLayout) this.findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) this.findViewById(R.id.btnBack);
		TextView tvSection = (TextView) headerView.findViewById(R.id.tvSection);
		tvSection.setText(getResources().getString(R.string.my_collect));

		if(lookMyCollect){
			tvTvTitle.setText(getResources().getString(R.string.my_collect));
			llLlBottom.setVisibility(View.VISIBLE);
		}else{
			llLlBottom.setVisibility(View.GONE);
		}
		footerView = new FooterView(this);
		footerView.hideAll();
		lvListView.addHeaderView(headerView);
		lvListView.addFooterView(footerView.getFooter());

		// Placeholder adapter with no data until the first page arrives.
		mAdapter = new FeedListAdapter(this, null);
		lvListView.setAdapter(mAdapter);
		lvListView.setPinnedHeaderView(getLayoutInflater().inflate(
				R.layout.listview_section_head2, lvListView, false));

		lvListView.setonRefreshListener(new PinnedHeaderListView.OnRefreshListener() {

			public void onRefresh() {
				// If a fetch is already running, the refresh spinner is closed at once instead of
				// starting a second task.
				if (isLoading) {
					lvListView.onRefreshComplete();
					return;
				}
				page = 1;
				isLoading = false;
				isRefresh = true;
				executeTask();
			}
		});

	}
	
	private void initEvent(){
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {

		if (v == ibBtnBack) {
			finish();
		}
	}

	private void executeTask() {
		new GetFeedListTask().execute();
	}

	class GetFeedListTask extends AsyncTask<Object, Object, String> {

		List<Map<String, Object>> tempList;

		@Override
		protected void onPreExecute() {
			// The blocking dialog is shown only before the first data has loaded.
			if (flag == 0) {
				showLoadingDialog();
			}
			isLoading = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			// Runs off the main thread. onPostExecute treats null as a network failure and an
			// empty list as no more data.
			tempList = FeedDataUtil.getListData2(
					FeedDataUtil.DataType.COLLECTION, "", page, "", "");
			if (tempList != null) {
				page++;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isLoading = false;
			if (flag == 0) {
				hideLoadingDialog();
			}
			
			if (tempList != null && tempList.size() > 0) {
				if (flag == 0) {

					mAdapter = new FeedListAdapter(FeedMyCollectActivity.this, tempList);
					lvListView.setAdapter(mAdapter);
					lvListView.setOnScrollListener(new ScrollListener());
					mListItems = tempList;
					flag = 1;
					if (isRefresh) {
						isRefresh = false;
						lvListView.onRefreshComplete();
					}
				} else {
					// A refresh after data has loaded recycles the old rows' bitmaps and installs
					// a new adapter. It also installs a new ScrollListener, which resets its
					// end-of-list state.
					if (isRefresh) {
						isRefresh = false;
						destroyBitmaps(mListItems);
						mAdapter = new FeedListAdapter(FeedMyCollectActivity.this,
								tempList);
						lvListView.setAdapter(mAdapter);
						lvListView.setOnScrollListener(new ScrollListener());
						mListItems = tempList;

						lvListView.onRefreshComplete();
					} else {
						// A plain scroll page is appended to the current rows and shown through
						// notifyDataSetChanged.
						mListItems.addAll(tempList);
						mAdapter.notifyDataSetChanged();
					}
				}
			} else {
				if (isRefresh) {
					isRefresh = false;
					lvListView.onRefreshComplete();
				}
				// Empty result: show "no data" in the footer. Null result: hide the footer and
				// show the network toast.
				if (tempList != null) {
					footerView.showNoData();
				} else {
					footerView.hideAll();
					TipsUtil.showNetToast(FeedMyCollectActivity.this);
				}
			}
		}
	}

	/**
	 * Recycles the avatar and image1–image3 bitmaps of each row map, then empties the list. A null
	 * list only triggers garbage collection.
	 */
	public void destroyBitmaps(List<Map<String, Object>> mListItems){
		Log.i("WuActivity", "destroyBitmaps!");
		List<Map<String, Object>> datas = mListItems;
		if(datas != null){
			for(Map<String, Object> data : datas){
				if ((Bitmap)data.get("avatar") != null){
					((Bitmap)data.get("avatar")).recycle();
				}
				if((Bitmap)data.get("image1") != null){
					((Bitmap)data.get("image1")).recycle();
				}
				if((Bitmap)data.get("image2") != null){
					((Bitmap)data.get("image2")).recycle();
				}
				if((Bitmap)data.get("image3") != null){
					((Bitmap)data.get("image3")).recycle();
				}
			}
			datas.clear();
		}
			   
		System.gc();
	}

	private class ScrollListener implements AbsListView.OnScrollListener {

		private int listViewLastItem = 0;
		private boolean isOver = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view)
						.configureHeaderView(firstVisibleItem);
			}

			// A count that is not a multiple of 10 means the last page was short, so paging stops.
			// For example, 23 % 10 = 3 stops paging, while 20 keeps it going until an empty page.
			if (mAdapter.getCount() % PERPAGE > 0 || mAdapter.getCount() == 0) {

				footerView.hideAll();
				isOver = true;
			}
			// Index of the last visible row in list-view positions, which also count the header
			// view.
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fetches the next page once scrolling settles within 5 rows of the end. For example,
			// with 10 items the last visible index must be at least 5.
			if (!isOver && !isLoading
					&& listViewLastItem >= mAdapter.getCount() - 5
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				footerView.showLoading();
				new GetFeedListTask().execute();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When lookMyCollect is false, the back key is not handled here, so this Activity does not
		// finish on back.
		if(keyCode==KeyEvent.KEYCODE_BACK&&!lookMyCollect){
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Frees the row bitmaps that are still held before the Activity is destroyed.
		destroyBitmaps(mListItems);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
	super.onResume();
	// Reports the resume and pause to MobclickAgent so that its session tracking matches this
	// screen.
	MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	super.onPause();
	MobclickAgent.onPause(this);
	}
}
