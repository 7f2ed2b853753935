/*
 * Shows one user's list of spaces, loaded page by page from the server into a pinned-header list.
 * onCreate reads the "uid" extra, builds the views and starts GetSpacePersonTask. That task's
 * background step calls getInfoMapAndList, which fills personInfoMap and returns the rows for one
 * page; onPostExecute then installs or extends the adapter. The task and ScrollListener share
 * page, flag, isLoading and spacelist, and ScrollListener starts the next page once the list nears
 * its end. onDestroy recycles the rows' bitmaps through destroyBitmaps.
 */
package com.wu.family.space;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.utils.json.MapBean;
import com.wu.family.views.FooterView;
import com.wu.family.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人圈子界面的Activity
 */
public class SpacePersonOldActivity extends BaseActivity implements View.OnClickListener{
	
	private SharedPreferences share;
	
	private PinnedHeaderListView lvListView;
	
	// SpaceListOldAdapter对象
	private SpaceListOldAdapter mAdapter;
	
	private FooterView footerView;
	
	private ImageButton btnBack;
	
	private TextView tvTvTitle;
	
	private LinearLayout llLlTitle;
	
	private String uid;
	
	/**
	 * Server page to request; it starts at 1, is raised before each later load and lowered again
	 * if that load fails.
	 */
	private int page = 1;
	
	/**
	 * 0 until the first non-empty page has been installed, 1 afterwards; it decides between
	 * first-load and append handling in the task.
	 */
	private int flag = 0;
	
	/**
	 * Rows backing the installed adapter; later pages are appended to this same list.
	 */
	private List<Map<String, Object>> spacelist;
	
	private Map<String, Object> personInfoMap;
	
	private List<MapBean> fmemberlist;
	
	/**
	 * Set for the whole run of a task, so the scroll listener cannot start a second load
	 * meanwhile.
	 */
	private boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this); 
		MobclickAgent.setUpdateOnlyWifi(false);
		
		setContentView(R.layout.space_person);
		UserInfo.getInstance(this);
		
		uid = getIntent().getStringExtra("uid");
		// A missing extra becomes an empty string, so the request URL never holds null.
		uid = uid != null ? uid : "";

		initView();
		initEvent();
		executeTask();
		
	}
	
	/**
	 * 启动异步任务
	 */
	private void executeTask() {
		new GetSpacePersonTask().execute();
	}
	
	/**
	 * 初始化View
	 */
	private void initView() {
		
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		lvListView = (PinnedHeaderListView) findViewById(R.id.listView);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		footerView = new FooterView(this);
		footerView.hideAll();
		
		// Placeholder adapter with no data so the list has an adapter before the first page
		// arrives.
		mAdapter = new SpaceListOldAdapter(this, null);
		
		lvListView.setAdapter(mAdapter);
		lvListView.setPinnedHeaderView(getLayoutInflater().inflate(R.layout.listview_section_head, lvListView, false));
		
		share = getSharedPreferences("user.config", MODE_PRIVATE);
	}
	
	/**
	 * 初始化事件
	 */
	private void initEvent() {
		btnBack.setOnClickListener(this);
	}
	

	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		}
	}
	
	/*
	 * 从网络获取列表数据
	 */
	private List<Map<String, Object>> getInfoMapAndList() {
		// Runs on the background thread of GetSpacePersonTask and reads the current page field.
		String result = NetHelper.getDateByHttpClient(Urls.getSpacePerson(uid,page));
		
		// One default bitmap is decoded per call and shared by every row of that page under the
		// "avatar" key.
		Bitmap bt2 = BitmapFactory.decodeResource(getResources(), R.drawable.space_default_2);
		/**
		 * 先判断获取的数据是否为空
		 */
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// An empty or null response returns null, which onPostExecute treats as a network failure.
		if (result != null && !result.equals("")) {
			try {
				JSONObject resultData = new JSONObject(result);
				int error = resultData.getInt("error");
				// A non-zero server error code also returns null.
				if (error != 0) {
					return null;
				}
				JSONObject jsonObj = resultData.getJSONObject("data");
				personInfoMap = new HashMap<String, Object>();
				personInfoMap.put("uid", jsonObj.getString("uid"));
				personInfoMap.put("name", jsonObj.getString("name"));
				personInfoMap.put("vipstatus", jsonObj.getString("vipstatus"));
				// 换成中等尺寸的头像
				personInfoMap.put("avatar", jsonObj.getString("avatar").replace("small", "middle"));
				personInfoMap.put("birthday", jsonObj.getString("birthday"));
				personInfoMap.put("feeds", jsonObj.getString("feeds"));
				personInfoMap.put("fmembers", jsonObj.getString("fmembers"));
				
				data = new ArrayList<Map<String, Object>>();
				
				JSONArray dataArr = jsonObj.getJSONArray("spacelist");
				int num = dataArr.length();
				for (int i = 0; i < num; i++) {
					JSONObject temp = dataArr.getJSONObject(i);
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("tagid", temp.getString("tagid"));
					item.put("tagname", temp.getString("tagname"));
					item.put("uid", temp.getString("uid"));
					
					
					item.put("blognum", temp.getString("blognum"));
					item.put("photonum", temp.getString("photonum"));
					item.put("eventnum", temp.getString("eventnum"));
					item.put("videonum", temp.getString("videonum"));
					
					// The "dateline" value is read as an int and converted to display text before
					// storing.
					item.put("dateline", TimeUtil.transTime(temp.getInt("dateline")));
					item.put("avatar", bt2);
					
					String pic = temp.getString("pic");
					// The part of the picture URL after "!" is replaced with the 220X220 size, so
					// "a.jpg!small" becomes "a.jpg!220X220"; URLs without "!" are kept unchanged.
					if(pic.contains("!")){
						pic = pic.replaceAll("!.*", "!220X220");
					}
					item.put("avatarPath", pic);
					
					data.add(item);
				}
				
				// The member list is parsed in its own try, so a bad member list does not discard
				// the spaces already parsed.
				try{
					fmemberlist = JsonParse.parseToListMap(JsonParse.getString("fmemberlist",jsonObj));
					}catch (Exception e) {
						e.printStackTrace();
					}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// When parsing fails midway, the rows built so far are still returned, and an empty
			// list means the user has no spaces.
			return data;
		}
		return null;
	}

	/**
	 * Recycles the bitmaps under "avatar", "image1", "image2" and "image3" in each row, empties
	 * the list and drops the adapter reference.
	 */
	public void destroyBitmaps(List<Map<String, Object>> listItems) {
		Log.i("WuActivity","destroyBitmaps!");
		List<Map<String, Object>> datas = listItems;
		if (datas != null) {
			for (Map<String, Object> data : datas) {
				if((Bitmap)data.get("avatar")!=null)
					((Bitmap) data.get("avatar")).recycle();
				if((Bitmap)data.get("image1")!=null)
					((Bitmap) data.get("image1")).recycle();
				
				if((Bitmap)data.get("image2")!=null)
					((Bitmap) data.get("image2")).recycle();
				
				if((Bitmap)data.get("image3")!=null)
					((Bitmap) data.get("image3")).recycle();
			}
			datas.clear();
		}
		mAdapter = null;
		System.gc();
	}

	/**
	 * Bitmaps are freed before the framework tears the activity down.
	 */
	protected void onDestroy() {
		destroyBitmaps(spacelist);
		super.onDestroy();
	}
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 数据获取的异步任务类
	 *
	 */
	class GetSpacePersonTask extends AsyncTask<Object, Object, String> {
		List<Map<String, Object>> tempList;
		
		
		@Override
		protected void onPreExecute() {
			// Only the first load shows the blocking dialog; every later load moves to the next
			// page before the request is built.
			if (flag == 0) {
				showLoadingDialog();
			} else {
				page++;
			}
			isLoading = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			tempList = getInfoMapAndList();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isLoading = false;
			if (flag == 0) {
				hideLoadingDialog();
			}
			
			// A null or empty personInfoMap means no page has ever been parsed, so only a toast is
			// shown.
			if(personInfoMap!=null && personInfoMap.size() > 0){
				//获取-用户信息-的数据列表不为空
				if (tempList != null && tempList.size() > 0) {
					if (flag == 0) {
						
						// The footer is added before setAdapter, and the scroll listener is
						// attached only once the first rows exist, so paging cannot begin earlier.
						mAdapter = new SpaceListOldAdapter(SpacePersonOldActivity.this, tempList);
						lvListView.addFooterView(footerView.getFooter());
						lvListView.setAdapter(mAdapter);
						lvListView.setOnScrollListener(new ScrollListener());
						spacelist = tempList;
						flag = 1;
					} else {
						// Later pages are appended to the list the adapter already holds, and the
						// adapter is told to redraw.
						spacelist.addAll(tempList);
						mAdapter.notifyDataSetChanged();
					}
				} else if (tempList != null) {//圈子为空,显示暂无数据
					// An empty page on the first load still attaches the footer so the no-data
					// message can be shown.
					if (flag == 0) {
						lvListView.addFooterView(footerView.getFooter());
						lvListView.setAdapter(mAdapter);
					}
					footerView.showNoData();
				} else {//获取数据失败
					// A failed later load undoes the page increment so the same page is requested
					// again next time.
					if (flag != 0) {
						page--;
					}
					footerView.hideAll();
					TipsUtil.showNetToast(SpacePersonOldActivity.this);
				}
			}else{
				//服务器连接失败
				TipsUtil.showNetToast(SpacePersonOldActivity.this);
			}
			
		}
	}
	
	/**
	 * ListView的滚动监听类
	 *
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Position of the last visible row, updated on every scroll event.
		 */
		private int listViewLastItem = 0;
		/**
		 * Once true, no more pages are requested.
		 */
		private boolean isOver = false;
		
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
			}
			// 判断数据是否加载完
			if (mAdapter.getCount() % 10 > 0 || mAdapter.getCount() == 0) {
				// A count that is not a multiple of 10 is taken as a short last page; for example
				// 25 rows gives 25 % 10 = 5, so loading stops, while 20 rows keeps paging.
				footerView.hideAll();
				isOver = true;
			}
			// 记录滚动最后一个的位置
			listViewLastItem = firstVisibleItem + visibleItemCount-1;
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (! isOver && ! isLoading) {
				// A load starts when scrolling comes to rest within five rows of the end; with 20
				// rows, a last visible position of 15 or more triggers it.
				if (listViewLastItem >= mAdapter.getCount() - 5 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					footerView.showLoading();
					new GetSpacePersonTask().execute();
				}
			}
		}

	}
	
}
