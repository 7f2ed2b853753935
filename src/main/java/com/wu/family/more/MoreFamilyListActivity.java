/*
 * Shows a family-member list for the uid passed in the intent, or for the signed-in user when that
 * uid is empty or matches their own. onCreate reads the extras, builds the header and an empty
 * list adapter, then starts GetFamilyListTask. That task fetches and parses the member JSON off
 * the UI thread through getListData, then fills the header and installs an adapter over the parsed
 * rows on the UI thread. getListData stores the owner's name, member count and avatar in fields
 * that onPostExecute reads afterwards. The flag and isLoading fields tell a first load from a
 * later page, and onDestroy recycles row bitmaps and empties the row list it shares with the
 * adapter.
 */
package com.wu.family.more;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.views.FooterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更多-家人列表
 */
public class MoreFamilyListActivity extends BaseActivity implements View.OnClickListener {
	
	private UserInfo userInfo;
	/**
	 * Whose family is listed; initView treats an empty value as the signed-in user's own list.
	 */
	private String uid;
	/**
	 * Starts as the intent's name extra and is overwritten by the owner name parsed in
	 * getListData.
	 */
	private String name;
	private String avatarUrl;
	/**
	 * Member count text from the response, shown as 共N人 after the first successful load.
	 */
	private String fmembers;
	
	/**
	 * Incremented in onPreExecute for every load after the first; ScrollListener divides the row
	 * count by it.
	 */
	private int page = 1;

	private LinearLayout llLlTitle ;
	//头像
	private ImageView ivIvAvatar ;
	private LinearLayout llLlUserInfo ;
	//用户姓名
	private TextView tvTvUserName ;
	//昵称
	private TextView tvTvNickName ;
    //家人数
	private TextView tvTvFamilyNum ;
	private TextView tvTitle ;
	private ListView lvListView;
	private LinearLayout llLlBottom ;
	private ImageButton ibBtnBack ;
	private ImageButton ibBtnAdd ;

	private MoreFamilyListAdapter mAdapter;
	private List<Map<String, Object>> mListItems;
	private FooterView footerView;
	/**
	 * Stays 0 until a load returns rows; while 0 a task shows the blocking dialog and replaces the
	 * adapter, afterwards it appends rows and increments page.
	 */
	private int flag = 0;
	/**
	 * True between onPreExecute and onPostExecute so ScrollListener does not start a second load
	 * while one is running.
	 */
	private boolean isLoading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.more_familylist);
		
		uid   = getIntent().getStringExtra("uid");
		// Null extras become empty strings so the equals checks in initView cannot throw.
		uid   = (uid != null) ? uid : "";
		name  = getIntent().getStringExtra("name");
		name  = (name != null) ? name : "";
		userInfo = UserInfo.getInstance(this);
		
		initView();
		initEvent();
		executeTask();
	}
	
	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		ivIvAvatar = (ImageView) findViewById(R.id.ivAvatar);
		llLlUserInfo = (LinearLayout) findViewById(R.id.llUserInfo);
		tvTvUserName = (TextView) findViewById(R.id.tvUserName);
		tvTvNickName = (TextView) findViewById(R.id.tvNickName);
		tvTvFamilyNum = (TextView) findViewById(R.id.tvFamilyNum);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		lvListView = (ListView) findViewById(R.id.listView);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnAdd = (ImageButton) findViewById(R.id.btnAdd);
		footerView = new FooterView(this);
		// Null data gives a count of zero until the first load supplies an adapter over real rows.
		mAdapter = new MoreFamilyListAdapter(this, null);
		lvListView.setAdapter(mAdapter);
		
		//头像
		if(!uid.equals("") && !uid.equals(userInfo.getUid())){
			tvTitle.setText(name+"的家人");
		}else{
			tvTitle.setText("我的家人");
			tvTvUserName.setText(userInfo.getName());
			LoadAvatarBmpMgr mgr = LoadAvatarBmpMgr.getInstance();
			Bitmap bm = mgr.loadBitmap(UserInfo.getInstance(this).getAvatarPath(),
					ivIvAvatar, null);
			ivIvAvatar.setImageBitmap(bm);
		}
	}
	
	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		ivIvAvatar.setOnClickListener(this);
		llLlUserInfo.setOnClickListener(this);
		tvTvUserName.setOnClickListener(this);
		tvTvNickName.setOnClickListener(this);
		tvTvFamilyNum.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnAdd.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only back and add act; the other views registered in initEvent reach this method and
		// nothing happens.
		if (v == ibBtnBack) {
			finish();
		} else if (v == ibBtnAdd) {
			Intent intent = new Intent(MoreFamilyListActivity.this, MoreInviteActivity.class);
			startActivity(intent);
		}
	}
	
    private void executeTask() {
        new GetFamilyListTask().execute();
    }
	
	 class GetFamilyListTask extends AsyncTask<Object, Object, String> {

	        List<Map<String, Object>> tempList;

	        @Override
	        protected void onPreExecute() {
	        	if(flag == 0){
	        		showLoadingDialog();
	        	}else{
	        		page++;
	        	}
	        	isLoading = true;
	            super.onPreExecute();
	        }

	        @Override
	        protected String doInBackground(Object... params) {
	            tempList = getListData();
	            return null;
	        }

	        @Override
	        protected void onPostExecute(String result) {
	            super.onPostExecute(result);
	            isLoading = false;
            	// Hidden only when flag is still 0, matching the show in onPreExecute; flag may
            	// change further down in this method.
            	if(flag == 0){
            		hideLoadingDialog();
            	}
	            // Non-empty rows fill the list; an empty list means a response came back without
	            // rows, and null means there was no response text.
	            if (tempList != null && tempList.size() > 0) {
	            	if(flag == 0){
	            		// name, fmembers and avatarUrl were written by getListData on the worker
	            		// thread before this callback runs.
	            		tvTvUserName.setText((name != null) ? name : "");
	            		tvTitle.setText(name+"的家人");
	            		tvTvFamilyNum.setText("共"+fmembers+"人");
	            		//头像
	            		LoadAvatarBmpMgr mgr = LoadAvatarBmpMgr.getInstance();
	            		Bitmap bm = mgr.loadBitmap(avatarUrl, ivIvAvatar, null);
	            		ivIvAvatar.setImageBitmap(bm);
	            		
	    				// The adapter and mListItems share one list object, so later addAll calls,
	    				// the adapter's deletes and destroyBitmaps all act on what the ListView
	    				// shows.
	    				mAdapter = new MoreFamilyListAdapter(MoreFamilyListActivity.this, tempList);
	    				lvListView.setAdapter(mAdapter);
	    				mListItems = tempList;
	    				flag = 1;
	            	}else{
	            		mListItems.addAll(tempList);
						mAdapter.notifyDataSetChanged();
	            	}
	            } else if (tempList != null) {
	            	TipsUtil.showNoDataToast(MoreFamilyListActivity.this);
	            } else {
	            	TipsUtil.showNetToast(MoreFamilyListActivity.this);
	            }
	        }
	    }
	
	private List<Map<String, Object>> getListData() {
		// Runs on the AsyncTask worker thread and blocks on the HTTP call.
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getFamilymembers(uid));
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		  //默认头像
		  Bitmap defaultImage = BitmapFactory.decodeResource(this.getResources(),
		            R.drawable.head_70);
		  // Null is returned only for a null or empty response; a nonzero error code gives the
		  // empty list, and a parse exception gives the rows added before it.
		  if (jsonStr != null && !jsonStr.equals("")) {
			  try {
					JSONObject resultData = new JSONObject(jsonStr);
					int error = resultData.getInt("error");
					if (error == 0) {
						JSONObject jsonObj = resultData.getJSONObject("data");
						name = jsonObj.getString("name");
						fmembers = jsonObj.getString("fmembers");
						avatarUrl = jsonObj.getString("avatar");
						JSONArray fmemberlist = jsonObj.getJSONArray("fmemberlist");
						//返回数据的个数
						int num = fmemberlist.length();
						for (int i = 0; i < num; i++) {
						     JSONObject temp = fmemberlist.getJSONObject(i);
						     Map<String, Object> item = new HashMap<String, Object>();
						     item.put("uid", temp.getString("uid"));
						     item.put("name",temp.getString("name"));
						     item.put("vipstatus", temp.getString("vipstatus") );
						     item.put("note",temp.getString("note"));
						     // A missing or JSON-null feeds count becomes "0"; the other fields
						     // use getString, so a missing key throws and stops parsing.
						     item.put("feeds", (!temp.isNull("feeds")) ? temp.getString("feeds") : "0");
						     //家人数
						     item.put("fmembers", temp.getString("fmembers"));
						     item.put("birthday",temp.getString("birthday"));
						     //设置默认头像
						     item.put("avatar",defaultImage);
						     //头像
						     item.put("avatarPath",temp.getString("avatar").replace("small", "middle"));
						     data.add(item);
						   }
					}
			 }  catch (Exception e) {
					e.printStackTrace();
			 }
		  } else {
			   data = null;
		  }
		  return data;
	}
	
	/**
	 * 清除视图
	 */
	public void destroyBitmaps(List<Map<String, Object>> listItems) {
		Log.i("WuActivity", "destroyBitmaps!");
		// Rows built by getListData carry only the avatar key, so the image1 to image3 lookups
		// find null and are skipped.
		List<Map<String, Object>> datas = listItems;
		if (datas != null) {
			for (Map<String, Object> data : datas) {
				if (((Bitmap) data.get("avatar")) != null) {
					((Bitmap) data.get("avatar")).recycle();
				}
				if (((Bitmap) data.get("image1")) != null) {
					((Bitmap) data.get("image1")).recycle();
				}
				if (((Bitmap) data.get("image2")) != null) {
					((Bitmap) data.get("image2")).recycle();
				}
				if (((Bitmap) data.get("image3")) != null) {
					((Bitmap) data.get("image3")).recycle();
				}
			}
			// Clearing empties the same list the adapter holds.
			datas.clear();
		}
		mAdapter = null;
		// Only asks the VM to collect; it does not force it.
		System.gc();
	}
	
	@Override
	 protected void onDestroy() {
		// mListItems is null when no load returned rows, and destroyBitmaps skips its loop then.
		destroyBitmaps(mListItems);
		super.onDestroy();
	}
	
	
	 @Override
	public void onResume() {
		super.onResume();
		// Analytics session reporting is paired between onResume and onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}
	
	/**
	 * Drives paging from scroll position: onScroll tracks the last visible row and detects the end
	 * of data, onScrollStateChanged starts the next GetFamilyListTask.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {

		private int listViewLastItem = 0;
		private boolean isOver = false;

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Paging ends when the row count is zero or not a multiple of page, e.g. 7 rows with
			// page 2 leaves 1, so the footer hides and isOver stays true.
			if (mAdapter.getCount() % page > 0 || mAdapter.getCount() == 0) {
				footerView.hideAll();
				isOver = true;
			}
			// Index of the last visible row, e.g. first 10 with 6 visible gives 15.
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
		}

		/**
		 * A load starts only after scrolling stops with the last visible index within five of the
		 * end (20 rows need 15 or more), never during a load or after isOver.
		 */
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			//加载更多
			if (!isOver && !isLoading && listViewLastItem >= mAdapter.getCount() - 5
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				footerView.showLoading();
				new GetFamilyListTask().execute();
			}
		}
		
	}


}
