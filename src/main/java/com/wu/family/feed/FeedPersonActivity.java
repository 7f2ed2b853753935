/*
 * Lists posts for one user, the user's collection, or search results, depending on the FeedConfig
 * passed in the intent. Pages are fetched by GetFeedListTask through FeedDataUtil.getListData2.
 * The results replace or extend mListItems, which backs FeedListAdapter. Pull-to-refresh restarts
 * at page 1, and ScrollListener requests the next page when the list stops near its end. page,
 * isLoading, isRefresh, flag and currentTask coordinate these loads. One comment bar serves every
 * row: the row's map is stored as the bar's tag when a row asks to comment, and read back when the
 * bar sends.
 */
package com.wu.family.feed;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseShareActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.model.Audio;
import com.wu.family.model.Entity;
import com.wu.family.model.RecomFeedMsg;
import com.wu.family.model.RepostFeed;
import com.wu.family.model.UserComment;
import com.wu.family.utils.TipsUtil;
import com.wu.family.views.FooterView;
import com.wu.family.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeedPersonActivity extends BaseShareActivity implements
		View.OnClickListener {

	/**
	 * Page size, used only to guess the end of the data: an item count that is not a multiple of
	 * it means the last page came back short.
	 */
	private static int PERPAGE = 10;

	FeedConfig feedConfig;// 配置信息


	private View headerView;// 头部view

	private LinearLayout llLlTitle;// 返回标题布局
	private LinearLayout llLlBottom;// 最底部的布局
	private CommentBarView commentBarView;

	private TextView tvTvTitle;// 标题

	private ImageButton ibBtnBack;// 返回按钮

	private PinnedHeaderListView lvListView;// 列表组件

	private FooterView footerView;// footView

	private List<Map<String, Object>> mListItems = new ArrayList<Map<String, Object>>();// 数据源

	private FeedListAdapter mAdapter;// 适配器

	private String uid;// 查看此uid发表的日志
	private String name;// name

	/**
	 * Next page to request. The task copies it in onPreExecute and advances it only after a
	 * non-null result, so a failed request retries the same page.
	 */
	private int page = 1;// 当前页

	/**
	 * Stays 0 until the first non-empty page arrives, so an empty or failed first load still
	 * counts as a first load and shows the loading dialog again.
	 */
	private int flag = 0;// 0初次加载，1已加载

	/**
	 * Stops ScrollListener from starting a second task while one is running; the refresh listener
	 * clears it to force a reload.
	 */
	private boolean isLoading = false;// 是否正在加载数据

	/**
	 * Set by pull-to-refresh so that the next non-empty result replaces the list instead of being
	 * appended to it.
	 */
	private boolean isRefresh = false;// 是否刷新

	/**
	 * onPostExecute of any other task returns early. A scroll load overtaken by a refresh
	 * therefore cannot append its page to the refreshed list.
	 */
	private GetFeedListTask currentTask;// 最近一次启动的加载任务

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.feed);
		uid = getIntent().getStringExtra("uid");// 获取uid
		name = getIntent().getStringExtra("name");// 获取name

		// Missing extras become empty strings, so uid can go straight into the request and name
		// into the section title.
		uid = uid != null ? uid : "";
		name = name != null ? name : "";
		
		feedConfig = (FeedConfig) getIntent().getSerializableExtra(
				"FeedConfig");

		// A default config has both flags false, which selects the single-person listing.
		feedConfig = feedConfig == null ? new FeedConfig() : feedConfig;
		
		initView();
		initEvent();
		// Runs after initView because the task's callbacks use lvListView, mAdapter and
		// footerView.
		executeTask();
	}

	private void initView() {
		headerView = LayoutInflater.from(this).inflate(
				R.layout.listview_section_head, null);
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		lvListView = (PinnedHeaderListView) findViewById(R.id.listView);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		commentBarView = (CommentBarView) findViewById(R.id.commentBarView);
		
		commentBarView.setOnOperateInterface(new CommentBarView.OnOperateInterface() {
			@Override
			public void onSendMsg(String msg) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) commentBarView
						.getTag();
				// The tag is set only by the adapter's comment callbacks below; until a row has
				// set it, sending does nothing.
				if (mAdapter != null && map != null) {
					mAdapter.sendComment(map, msg, null);
				}
			}

			@Override
			public void onSendAudio(String msg, Audio audio) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) commentBarView
						.getTag();
				if (mAdapter != null && map != null) {
					mAdapter.sendComment(map, msg, audio);
				}

			}
		});

		TextView tvSection = (TextView) headerView
				.findViewById(R.id.tvSection);

		// Collection is checked before search, so it wins if both flags are set.
		if (feedConfig.isCollection) {
			tvSection.setText(getResources().getString(R.string.my_collect));
		} else if (feedConfig.isSearch) {
			tvSection.setText(getResources().getString(R.string.search));
		} else {
			tvSection.setText(name + "的历史帖子");
		}
		
		llLlBottom.setVisibility(View.VISIBLE);
		// The footer is created now but added to the list only when the first non-empty page
		// arrives.
		footerView = new FooterView(this);
		footerView.hideAll();// 隐藏loading、no more

		lvListView.addHeaderView(headerView);
		mAdapter = new FeedListAdapter(this, mListItems);
		mAdapter.setOnRepostMenuClick(new FeedListAdapter.OnRepostMenuClick() {

			@Override
			public void onShareToWXFriend(RepostFeed repostFeed) {
				String shareUrl = Urls.getShareWXWB(repostFeed.getId(),
						repostFeed.getUser().getUid(), repostFeed.getIdtype());
				String title = repostFeed.getSubject();
				// An empty subject gets a placeholder title; the image is the first photo URL, or
				// an empty string when the post has no photos.
				title = title.equals("") ? "无标题" : title;
				String imgUrl = repostFeed.getPhotoUrls().size() > 0 ? (String) repostFeed
						.getPhotoUrls().get(0) : "";

				shareToWx(WxShareType.FRIEND, title, repostFeed.getMessage(),
						imgUrl, null, shareUrl);
			}

			@Override
			public void onRepostToFeed(RepostFeed repostFeed) {

			}

			@Override
			public void onRecmdToFamily(RecomFeedMsg recomFeedMsg) {

			}

			@Override
			public void onShareToWeibo(RepostFeed repostFeed) {
				String shareUrl = Urls.getShareWXWB(repostFeed.getId(),
						repostFeed.getUser().getUid(), repostFeed.getIdtype());
				String title = repostFeed.getSubject();
				title = title.equals("") ? "无标题" : title;
				String imgUrl = repostFeed.getPhotoUrls().size() > 0 ? (String) repostFeed
						.getPhotoUrls().get(0) : "";

				shareToWeibo(title, repostFeed.getMessage(), imgUrl, null,
						shareUrl);
			}

			@Override
			public void onShareToWXFriCircle(RepostFeed repostFeed) {
				String shareUrl = Urls.getShareWXWB(repostFeed.getId(),
						repostFeed.getUser().getUid(), repostFeed.getIdtype());
				String title = repostFeed.getSubject();
				title = title.equals("") ? "无标题" : title;
				String imgUrl = repostFeed.getPhotoUrls().size() > 0 ? (String) repostFeed
						.getPhotoUrls().get(0) : "";

				shareToWx(WxShareType.FRIENDCIRCLE, title,
						repostFeed.getMessage(), imgUrl, null, shareUrl);
			}

		});

		mAdapter.setOnCommentInterface(new FeedListAdapter.OnCommentInterface() {

			// Both callbacks store the target row map on the bar, prefill the cached draft and
			// hint, and show the bar; onSendMsg and onSendAudio read the map back.
			@Override
			public void onReplyComment(Map<String, Object> map,
					UserComment cm, String defaultHint, String commentCache) {
				commentBarView.setTag(map);
				commentBarView.setCommentAndHint(commentCache, defaultHint);
				commentBarView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onComment(Map<String, Object> map, String defaultHint,
					String commentCache) {
				commentBarView.setTag(map);
				commentBarView.setCommentAndHint(commentCache, defaultHint);

				commentBarView.setVisibility(View.VISIBLE);
			}

		});

		lvListView.setAdapter(mAdapter);

		lvListView.setPinnedHeaderView(getLayoutInflater().inflate(
				R.layout.listview_section_head2, lvListView, false));

		lvListView.setonRefreshListener(new PinnedHeaderListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clears isLoading so the refresh starts even while a scroll load is running;
				// replacing currentTask makes the older task's result be ignored.
				page = 1;
				isLoading = false;
				isRefresh = true;
				executeTask();
			}

		});
		
		lvListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    if(commentBarView.isShown()){
			    	commentBarView.setVisibility(View.GONE);
			    }
				// Returning false lets the list still handle the touch for scrolling after the bar
				// is hidden.
				return false;
			}
		});
	}

	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button acts; clicks on the other registered views are ignored.
		if (v == ibBtnBack) {
			finish();
		}
	}

	private void executeTask() {
		currentTask = new GetFeedListTask();
		currentTask.execute();
	}

	class GetFeedListTask extends AsyncTask<Object, Object, String> {

		List<Map<String, Object>> tempList;

		int requestPage;

		@Override
		protected void onPreExecute() {
			// The dialog appears only for the first load; later loads show the footer spinner or
			// the refresh header instead.
			if (flag == 0) {
				showLoadingDialog();
			}
			isLoading = true;
			// Takes a snapshot of page so the result is tied to the page actually requested, even
			// if a refresh resets page in the meantime.
			requestPage = page;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			// Collection ignores uid and keyword. Search asks for ALL with uid and the keyword.
			// Otherwise the request is PERSON with uid and the keyword, which is empty by default.
			if (feedConfig.isCollection) {
				tempList = FeedDataUtil.getListData2(FeedDataUtil.DataType.COLLECTION, "",
						requestPage, "", "");
			} else {
				FeedDataUtil.DataType dataType = FeedDataUtil.DataType.PERSON;
				if (feedConfig.isSearch) {
					dataType = FeedDataUtil.DataType.ALL;
				}

				tempList = FeedDataUtil.getListData2(dataType, uid, requestPage, "",
						feedConfig.keyword);
			}

			// The result travels through the tempList field; the returned string is unused.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (this != currentTask) {
				return;
			}

			// null means the request failed. An empty list still advances the page: if page 3
			// comes back empty, page becomes 4 and the footer shows no data.
			if (tempList != null)
				page = requestPage + 1;

			isLoading = false;
			lvListView.onRefreshComplete();
			if (flag == 0) {
				hideLoadingDialog();
			}
			// There are three outcomes: rows are shown, an empty list shows the no-data footer, or
			// null hides the footer and shows a network toast.
			if (tempList != null && tempList.size() > 0) {
				if (flag == 0) {
					mListItems.clear();
					mListItems.addAll(tempList);
					mAdapter.notifyDataSetChanged();
					lvListView.addFooterView(footerView.getFooter());
					lvListView.setOnScrollListener(new ScrollListener());
					// Once the first page has arrived, the footer and scroll listener are never
					// added again.
					flag = 1;
				} else {

					// isRefresh is cleared only on this branch. After an empty or failed refresh
					// it stays set, so the next non-empty result also replaces the list.
					if (isRefresh) {// 下拉刷新
						isRefresh = false;
						mListItems.clear();
						mListItems.addAll(tempList);
						mAdapter.notifyDataSetChanged();
						// A new ScrollListener starts with isOver false and position 0, so paging
						// can resume after a refresh even if the old listener had reached the end.
						lvListView.setOnScrollListener(new ScrollListener());
					} else {
						mListItems.addAll(tempList);
						mAdapter.notifyDataSetChanged();
					}
				}

			} else if (tempList != null) {
				footerView.showNoData();
			} else {
				footerView.hideAll();
				TipsUtil.showNetToast(FeedPersonActivity.this);
			}
		}
	}

	private class ScrollListener implements AbsListView.OnScrollListener {

		private int listViewLastItem = 0;// 最后一行item可视的position

		private boolean isOver = false;// 标示无更多数据

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view)
						.configureHeaderView(firstVisibleItem);
			}

			// Checks for the end of the data on every scroll callback. With 23 items, 23 % 10 = 3,
			// so isOver is set; with 20 items paging continues. A final page of exactly 10 items
			// is not caught here: the next request returns empty and the footer shows no data.
			if (mAdapter.getCount() % PERPAGE > 0 || mAdapter.getCount() == 0) {
				footerView.hideAll();
				isOver = true;// 标示无更多数据
			}

			// Position of the last visible row as reported by the list, which counts header rows.
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Loads the next page once scrolling settles within five rows of the end: with 20
			// items, a last visible position of 15 or more triggers it.
			if (!isOver && !isLoading
					&& listViewLastItem >= mAdapter.getCount() - 5
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				footerView.showLoading();// 发送请求前显示加载图标
				executeTask();
			}
		}
	}

    /**
     * Recycles the bitmaps stored under four keys in each row map, then clears the list. Values
     * under those keys must be Bitmap or null, or the cast throws.
     */
    public void destroyBitmaps(List<Map<String, Object>> dataList){
		Log.i("WuActivity", "destroyBitmaps!");
		List<Map<String, Object>> datas = dataList;
		if(datas != null){
			for(Map<String, Object> data : datas) {
				if((Bitmap)data.get("avatar") != null) {
					((Bitmap)data.get("avatar")).recycle(); 
				}
				if((Bitmap)data.get("image1") != null) {
					((Bitmap)data.get("image1")).recycle(); 
				}
				if((Bitmap)data.get("image2") != null) {
					((Bitmap)data.get("image2")).recycle(); 
				}
				if((Bitmap)data.get("image3") != null) {
					((Bitmap)data.get("image3")).recycle(); 
				}
			}
			datas.clear();
		}
		System.gc();  
	} 
   
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {         
        return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Runs on the adapter's backing list, so the adapter holds no rows once the bitmaps are
		// recycled.
		destroyBitmaps(mListItems);
		super.onDestroy();
	}
	
	/**
	 * Arrives as the serializable intent extra "FeedConfig"; this activity reads only
	 * isCollection, isSearch and keyword.
	 */
	public static class FeedConfig extends Entity {

		public String uid = "";

		public String name = "";

		public boolean isCollection = false;

		public boolean isSearch = false;

		public String keyword = "";
	}
    
    @Override  
    public void onResume() {  
        super.onResume();  
        // MobclickAgent session tracking needs onResume and onPause paired.
        MobclickAgent.onResume(this);
    }  
    
    @Override  
    public void onPause() {  
        super.onPause();  
        MobclickAgent.onPause(this);
    }
}
