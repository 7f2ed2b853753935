/*
 * Shows one user's favorite albums in a pinned-header list and fetches them from the server one
 * page at a time. onCreate reads the uid and display name from the intent, builds the list and
 * starts the first fetch. Each GetSpacePersonTask downloads one page in the background, parses it
 * into SpaceChild rows and appends them to spacelist on the UI thread, and the adapter reads that
 * same list. After any non-empty page a fresh ScrollListener is installed, and it starts the next
 * task when scrolling stops near the end. isLoading keeps two fetches from overlapping, and isInit
 * limits the loading dialog to the first fetch.
 */
package com.wu.family.space;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.space.SpaceListAdapter.SpaceChild;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.views.FooterView;
import com.wu.family.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户珍藏的空间列表界面
 */
public class SpaceFavoritesPersonActivity extends BaseActivity implements View.OnClickListener{

	private SpaceListAdapter mAdapter;
	
	private PinnedHeaderListView lvListView;
	/**
	 * The adapter holds this same list, so appending here and calling notifyDataSetChanged is
	 * enough to show new rows.
	 */
	private List<SpaceChild> spacelist = new ArrayList<SpaceChild>();
	private FooterView footerView;
    private ImageButton btnBack;
    private TextView tvTvTitle;
    private LinearLayout llLlTitle;
	
	private String uid;
	private String name;
	/**
	 * The next page to request, starting at 1. Only a successful parse raises it, so a failed
	 * fetch retries the same page.
	 */
	private int page = 1;
	/**
	 * The page size sent to the server. ScrollListener also uses it to tell a full page from the
	 * last, short one.
	 */
	public final int PERPAGE = 15;
	/**
	 * True from onPreExecute until onPostExecute of a fetch, and ScrollListener starts no new task
	 * while it is set.
	 */
	private boolean isLoading = false;
	private boolean isInit = true;
	private boolean isRefresh = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		
		setContentView(R.layout.space_person);
		UserInfo.getInstance(this);
		
		uid = this.getIntent().getStringExtra("uid");
		// A missing uid becomes the empty string, so it can be sent in the request and stored in
		// each row without null checks. A missing name falls back to the TA label used in the
		// title.
		uid = uid != null ? uid : "";
		name = this.getIntent().getStringExtra("name");
		name = name != null ? name : "TA";
		initView();
		initEvent();
		executeTask();
	}
	
	private void executeTask(){
		GetSpacePersonTask task = new GetSpacePersonTask();
		task.execute();
	}
	
	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);

		lvListView = (PinnedHeaderListView) findViewById(R.id.listView);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		
		footerView = new FooterView(this);
		// The footer starts hidden. onPostExecute and ScrollListener later switch it between
		// loading, no-data and hidden.
		footerView.hideAll();
		mAdapter = new SpaceListAdapter(this, spacelist);
		lvListView.setAdapter(mAdapter);
		// The section header is inflated against the list so it gets list layout params. The
		// adapter's configurePinnedHeader fills in its text.
		lvListView.setPinnedHeaderView(getLayoutInflater().inflate(R.layout.listview_section_head, lvListView, false));
		
		tvTvTitle.setText(name + "的珍藏");
	}
	
	private void initEvent() {
		btnBack.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			this.finish();
		} 
	}
	
	/**
	 * 清除图片数据
	 * @param listItems
	 */
	public void destroyBitmaps(List<SpaceListAdapter.SpaceChild> listItems) {
		Log.i("WuActivity", "destroyBitmaps!");
		if (listItems != null) {
			listItems.clear();
		}
		// Clearing the list and nulling mAdapter lets a fetch that finishes after the activity is
		// destroyed return early in onPostExecute, so it never touches the adapter.
		mAdapter = null;
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		destroyBitmaps(spacelist);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	class GetSpacePersonTask extends AsyncTask<Object, Object, List<SpaceChild>>{
		@Override
		protected void onPreExecute() {
			if(isInit){
				showLoadingDialog();
			}
			isLoading = true;
			super.onPreExecute();
		}
		
		@Override
		protected List<SpaceChild> doInBackground(Object... params) {
			return getFavoriteList();
		}
		
		private List<SpaceChild> getFavoriteList() {
			List<SpaceChild> data = null;
			// The current page is sent. The counter moves on only once a successful response has
			// been read.
			String requestUrl = Urls.getFavorites(uid, "", "", "", "", "", "", page,PERPAGE);
			String jsonStr = NetHelper.getDateByHttpClient(requestUrl);
			if(jsonStr != null && !jsonStr.equals("")){
				try {
					JSONObject resultData = new JSONObject(jsonStr);
					// Only error 0 counts as success. Any other code, or a null or blank body,
					// leaves data null, and onPostExecute reports that as a network failure.
					if(resultData.getInt("error") == 0){
						JSONObject jsonObj = resultData.getJSONObject("data");
						// If a later field is missing, the exception is caught below. The rows
						// parsed so far are still returned, and page has already been advanced.
						data = new ArrayList<SpaceChild>();
						page++;
						JSONArray albums = jsonObj.getJSONArray("albums");
						int num = albums.length();
						for (int index = 0; index < num; index++) {
							JSONObject temp = albums.getJSONObject(index);
							SpaceChild child = new SpaceChild();
							// Every row gets the viewed user's uid. The adapter compares it with
							// the logged-in uid to decide whether an empty album offers to add
							// photos.
							child.getUser().setUid(uid);
							child.setTagid(temp.getString("tagid"));
							child.setTagname(temp.getString("tagname"));
							child.setFeednum(JsonParse.getInt("feednum", temp));
							// images is optional. Without it the row keeps SpaceChild's empty
							// list, so the adapter can still call size().
							JSONArray imageArr = JsonParse.getJSONArray("images",temp);
							if (imageArr != null) {
								ArrayList<String> images = new ArrayList<String>();
								for (int j = 0; j < imageArr.length(); j++) {
									String url = imageArr.getString(j);
									if(url.contains("upaiyun")){
										url += "!90X90";
									}
									images.add(url);
								}
								child.setImages(images);
							}
							data.add(child);
						}
						return data;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(List<SpaceChild> result) {
			super.onPostExecute(result);
			lvListView.onRefreshComplete();
			isLoading = false;
			if(isInit){
				isInit = false;
				hideLoadingDialog();
			}
			if(mAdapter == null){
				return;
			}
			// A non-empty page is shown. An empty but successful page, such as the one after
			// exactly 15 rows, shows the no-data footer. Null means the fetch or the parse failed.
			if (result != null && result.size() > 0) {
				if(isRefresh){
					spacelist.clear();
					spacelist.addAll(result);
					mAdapter.notifyDataSetChanged();
					// Each new listener starts with its isOver flag and last-item index reset for
					// the grown list. The first listener appears only after the first non-empty
					// page, so paging cannot start before that.
					lvListView.setOnScrollListener(new ScrollListener());
					isRefresh = false;
				}else{
					spacelist.addAll(result);//往集合中添加从网络中获取的数据
					mAdapter.notifyDataSetChanged();
					lvListView.setOnScrollListener(new ScrollListener());
				}
			} else if( result != null){
				footerView.showNoData();
			} else {
				footerView.hideAll();
				TipsUtil.showNetToast(context);
			}
		}
	}
	
	/**
	 * Drives endless paging. onScroll keeps the pinned header in step and records the last visible
	 * index, and onScrollStateChanged starts the next fetch.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener{
		private int listViewLastItem = 0;
		private boolean isOver = false;
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(view instanceof PinnedHeaderListView){
				((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
			}
			// A count that is not a multiple of PERPAGE means the last page came back short, so
			// there are no more pages. For example, 23 rows gives 23 % 15 = 8 and stops paging,
			// while 30 rows gives 0 and keeps it going.
			if(mAdapter.getCount() % PERPAGE > 0 || mAdapter.getCount() == 0){
				footerView.hideAll();
				isOver = true; 
			}
			listViewLastItem = (firstVisibleItem + visibleItemCount - 1);//计算最后一个item是ListView的第几个条目
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Fetches only when scrolling has settled, no fetch is running, more pages are
			// possible and the last visible row is within five of the end. With 15 rows, a last
			// visible index of 10 or more triggers it.
			if (!isOver && !isLoading && listViewLastItem >= (mAdapter.getCount() - 5) && scrollState == SCROLL_STATE_IDLE) {
				footerView.showLoading();
				GetSpacePersonTask task = new GetSpacePersonTask();
				task.execute();
			}
		}
	}
}
