/*
 * Searches family members by keyword and shows them in a paged list that fetches the next page
 * when the user scrolls near its end. GetFmemberSearchTask fetches one page, the flag field
 * decides whether it replaces the list with a new adapter or appends to mListItems, and
 * LoadSecondTask then downloads avatars for each new batch. Tapping add on a row records its uid
 * and position, opens FamilyRelationshipActivity for a relation name, and onActivityResult posts
 * the family request with it. Bitmaps held in the rows are recycled when the activity is
 * destroyed.
 */
package com.wu.family.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.family.FamilyRelationshipActivity;
import com.wu.family.more.MoreInviteSearchAdapter;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.views.FooterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class InviteFromSearchActivity extends Activity implements View.OnClickListener {

	private LinearLayout llLlTitle, llLlTop, llLlBottom;
	private TextView tvTvTitle;
	private EditText etEtSearch;
	private ListView lvListView;
	private ImageButton ibBtnSearch, ibBtnBack;

	private MoreInviteSearchAdapter mAdapter;

	/**
	 * page is the 1-based page sent to the server; flag 0 marks a fresh search that shows the
	 * dialog and rebuilds the adapter, while 1 means later loads advance page first and append.
	 */
	private int page = 1, flag = 0;
	private FooterView footerView;
	/**
	 * Set while a search task runs so the scroll listener does not start a second page load on top
	 * of it.
	 */
	private boolean isLoading = false;
	/**
	 * After the first page the adapter works on these same row maps, so appended rows and avatar
	 * updates reach the screen through notifyDataSetChanged.
	 */
	private List<Map<String, Object>> mListItems;

	/**
	 * applyuid and position remember the row whose add button was tapped, because the relation
	 * only arrives later in onActivityResult.
	 */
	private String keyWord, applyuid;

	private Context ctxOfActivity;
	
	private ProgressDialog pd;
	
	private int position;//操作的列表项位置

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.login_invite_phonebook);
		ctxOfActivity = this;
		
		initView();
		initEvent();
	}

	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		llLlTop = (LinearLayout) findViewById(R.id.llTop);
		etEtSearch = (EditText) findViewById(R.id.etSearch);
		ibBtnSearch = (ImageButton) findViewById(R.id.btnSearch);
		lvListView = (ListView) findViewById(R.id.listView);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);

		footerView = new FooterView(this);

		footerView.hideAll();
		lvListView.addFooterView(footerView.getFooter());

		// A keyword passed in the intent starts a search at once; otherwise keyWord becomes empty
		// until the user searches.
		keyWord = getIntent().getStringExtra("keyWord");
		if (keyWord != null && !keyWord.equals("")) {
			etEtSearch.setText(keyWord);
			new GetFmemberSearchTask().execute();
		} else {
			keyWord = "";
		}
	}

	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		llLlTop.setOnClickListener(this);
		etEtSearch.setOnClickListener(this);
		ibBtnSearch.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);

		etEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = true;
				// actionId is IME_NULL when the enter key fired the event; it resets paging
				// exactly like the search button and starts a fresh search.
				if (actionId == EditorInfo.IME_NULL) {
					page = 1;
					flag = 0;
					isLoading = false;
					keyWord = etEtSearch.getText().toString().trim();
					new GetFmemberSearchTask().execute();
				} else {
					handled = false;
				}
				return handled;
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == ibBtnBack) {
			finish();
		} else if (v == ibBtnSearch) {
			page = 1;
			flag = 0;
			isLoading = false;
			keyWord = etEtSearch.getText().toString().trim();
			new GetFmemberSearchTask().execute();
		}
	}

	/*
	 * 搜索 更多联系人 AsyncTask
	 */
	class GetFmemberSearchTask extends AsyncTask<Object, Object, String> {
		List<Map<String, Object>> tempList;

		@Override
		protected void onPreExecute() {
			// On a fresh search page stays 1; on a follow-up load page is raised before the fetch,
			// so the first scroll load requests page 2.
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
			tempList = getListData();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			isLoading = false;
			if (flag == 0) {
				hideLoadingDialog();
			}
			// getListData returns an empty list when the server answers with a nonzero error or no
			// members, and null on a missing body or a parse failure, so these branches split
			// no-data from network failure.
			if (tempList != null && tempList.size() > 0) {
				if (flag == 0) {
					mAdapter = new MoreInviteSearchAdapter(InviteFromSearchActivity.this, tempList);
					mAdapter.setOnClickInterface(new MoreInviteSearchAdapter.OnClickInterface() {

						@Override
						public void onAddClick(String applyuid,int position) {
							InviteFromSearchActivity.this.applyuid = applyuid;
							InviteFromSearchActivity.this.position = position;
							Intent intent = new Intent(ctxOfActivity,FamilyRelationshipActivity.class);
							startActivityForResult(intent ,12345678);
						}
					});
					lvListView.setAdapter(mAdapter);
					lvListView.setOnScrollListener(new ScrollListener());

					// The first page becomes the backing list, and flag switches to 1 so later
					// results append to it.
					mListItems = tempList;
					new LoadSecondTask(tempList).execute("");
					flag = 1;
				} else {
					mListItems.addAll(tempList);
					new LoadSecondTask(tempList).execute("");
					mAdapter.notifyDataSetChanged();
				}
			} else if (tempList != null) {
				footerView.showNoData();
			} else {
				TipsUtil.showNetToast(InviteFromSearchActivity.this);
			}
			
		}
	}

	/*
	 * 获取更多联系人列表数据
	 */
	private List<Map<String, Object>> getListData() {
		// The URL is built from the current page and keyWord fields, read here on the background
		// thread.
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getFmemberSearch("", page, keyWord));

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		// Every row starts with this bundled default head image; LoadSecondTask replaces it only
		// when that row's download succeeds.
		Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.head_70);
		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if (error == 0) {
					JSONArray fmemberlist = resultData.getJSONObject("data").getJSONArray("fmemberlist");

					int num = fmemberlist.length();
					for (int i = 0; i < num; i++) {
						JSONObject temp = fmemberlist.getJSONObject(i);
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("uid", temp.getString("uid"));
						item.put("name", temp.getString("name"));

						// vipstatus and feeds may be null and fall back to "" and "0"; the other
						// fields must exist, or getString throws and the whole page becomes null.
						item.put("vipstatus", !temp.isNull("vipstatus") ? temp.getString("vipstatus") : "");

						item.put("note", temp.getString("note"));

						item.put("feeds", !temp.isNull("feeds") ? temp.getString("feeds") : "0");
						item.put("fmembers", temp.getString("fmembers"));
						item.put("birthday", temp.getString("birthday"));
						item.put("isfamily", temp.getString("isfamily"));

						item.put("avatar", defaultImage);
						// Every occurrence of "small" in the avatar path becomes "middle", so a
						// larger image is fetched.
						item.put("avatarPath", temp.getString("avatar").replace("small", "middle"));

						data.add(item);
					}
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
	 * Sends one family-apply request for a chosen row; the constructor records an "apply"
	 * analytics event each time a task is created.
	 */
	class postFamilyApplyTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		String applyuid;
		
		String note;
		int position;

		public postFamilyApplyTask(String applyuid,String note,int position) {
			// 统计申请事件
			MobclickAgent.onEvent(ctxOfActivity, "apply");
			
			this.applyuid = applyuid;
			this.note = note;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postFamilyApply(applyuid,note);
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			
			hideLoadingDialog();
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					//解析JSON对象并处理
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0) {

						// On success the row's isfamily becomes "9" and the list redraws, so the
						// row reflects the request without reloading the search.
						mListItems.get(position).put("isfamily", "9");
						mAdapter.notifyDataSetChanged();
						Toast.makeText(ctxOfActivity, "申请添加家人成功，请等候对方通过申请！", Toast.LENGTH_SHORT).show();
					}else {
						ToastUtil.show(ctxOfActivity, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{//上传数据出现异常	
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}
		}
	}

	private String postFamilyApply(String applyuid,String note) {

		// The chosen relation is sent both as note and notename, with gid fixed at "1" and
		// Urls.M_AUTH as m_auth.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", "");
		map.put("applyuid", applyuid);
		map.put("gid", "1");
		map.put("note", note);
		map.put("notename", note);
		map.put("addsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		return NetHelper.post(Urls.getFamilyApply(), requestList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code with a returned intent is handled, and the relation text must be
		// non-empty before a request is posted.
		if(requestCode==12345678 && data != null){
			String relation = data.getStringExtra("Relation");
			
			if(relation!=null && !relation.equals("") && position>=0){
				new postFamilyApplyTask(applyuid,relation,position).execute();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 装置load更多listener
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {
		
		/**
		 * listViewLastItem is the index of the last visible row; isOver latches once the listener
		 * decides no further pages exist.
		 */
		private int listViewLastItem = 0;
		private boolean isOver = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The code treats a page as 20 rows, so a count that is not a multiple of 20 means the
			// last page arrived: with 35 rows, 35 % 20 = 15 and loading stops, while 40 rows keep
			// it going.
			if ((InviteFromSearchActivity.this.mAdapter.getCount() % 20 > 0)
					|| InviteFromSearchActivity.this.mAdapter.getCount() == 0) {
				footerView.hideAll();
				isOver = true;
			}
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// A new page loads once scrolling stops with the last visible row within five of the
			// end: with 40 rows and rows 30 to 36 visible, listViewLastItem is 36, which is at
			// least 35, so page 3 is requested.
			if (!isOver && !isLoading && (listViewLastItem >= InviteFromSearchActivity.this.mAdapter.getCount() - 5)) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					footerView.showLoading();
					new GetFmemberSearchTask().execute();
				}
			}
		}
	}

	
	/**
	 * 加载列表项的头像
	 */
	class LoadSecondTask extends AsyncTask<Object, Object, String> {
		private List<Map<String, Object>> tlistItems;

		public LoadSecondTask(List<Map<String, Object>> listItems) {
			tlistItems = listItems;
		}

		/**
		 * Downloads each row's avatar in turn off the UI thread and writes it into the shared map;
		 * rows whose download returns null keep the default image.
		 */
		protected String doInBackground(Object... paramss) {
			int size = tlistItems.size();
			for (int i = 0; i < tlistItems.size(); i++) {
				Map<String, Object> item = tlistItems.get(i);
				Bitmap tempBMP = NetHelper.getBitmapByUrlNoCache(InviteFromSearchActivity.this,(String) item.get("avatarPath"));
				if (tempBMP != null) {
					item.put("avatar", tempBMP);
				}
			}
			return null;
		}

		protected void onPostExecute(String str) {
			if (InviteFromSearchActivity.this.mAdapter != null) {
				InviteFromSearchActivity.this.mAdapter.notifyDataSetChanged();
			}
		}
	}

	private void showLoadingDialog() {
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(this);
			pd.setCancelable(false);
		}
		pd.show();
	}

	private void hideLoadingDialog() {
		if (pd != null) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
		}
	}

	/**
	 * Recycles any Bitmap stored under avatar, image1, image2 or image3 in each row, then empties
	 * the list and requests garbage collection; a null list goes straight to the gc call.
	 */
	public void destroyBitmaps(List<Map<String, Object>> listItems) {
		Log.i("WuActivity", "destroyBitmaps!");
		List<Map<String, Object>> datas = listItems;
		if (datas != null) {
			Iterator<Map<String, Object>> iterator = datas.iterator();
			while (iterator.hasNext()) {
				Map<String, Object> data = iterator.next();
				if ((Bitmap) (data.get("avatar")) != null) {
					((Bitmap) (data.get("avatar"))).recycle();
				}

				if ((Bitmap) (data.get("image1")) != null) {
					((Bitmap) (data.get("image1"))).recycle();
				}
				if ((Bitmap) (data.get("image2")) != null) {
					((Bitmap) (data.get("image2"))).recycle();
				}
				if ((Bitmap) (data.get("image3")) != null) {
					((Bitmap) (data.get("image3"))).recycle();
				}
			}
			datas.clear();
		}
		System.gc();
	}

	@Override
	protected void onDestroy() {
		destroyBitmaps(this.mListItems);
		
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
}
