/*
 * Searches for family members by keyword, shows them in a paged list, and sends a family
 * application for a chosen person. A search starts from the intent's "keyWord" extra, the search
 * button or the keyboard search key. Each one resets page and flag and runs GetFmemberSearchTask,
 * which fetches a page with getListData in the background and either builds a new adapter or
 * appends to mListItems. ScrollListener starts the next page when the list nears its end. Tapping
 * add opens FamilyRelationshipActivity, and onActivityResult posts the application through
 * postFamilyApplyTask; the fields flag, page, isLoading and searchId coordinate these tasks.
 */
package com.wu.family.more;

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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.family.FamilyRelationshipActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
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

/**
 * 搜索并邀请家人界面
 * 
 */

public class MoreInviteSearchActivity extends BaseActivity implements View.OnClickListener{
	private Context ctxOfActivity;
	private LinearLayout llLlTitle;//标题布局
	private ImageView ivIvAvatar;//用户头像
	private LinearLayout llLlUserInfo;//用户信息
	private TextView tvTvUserName;//用户姓名
	private TextView tvTvNickName;//用户昵称
	private TextView tvTvFamilyNum;//搜索到的家人人数
	private TextView tvTitle;//标题
	private LinearLayout llLlTop;//搜索布局
	private EditText etEtSearch;//关键字编辑
	private ImageButton ibBtnSearch;//搜索按钮
	private ListView lvListView;//家人列表
	private LinearLayout llLlBottom;//页脚布局
	private ImageButton ibBtnBack;//返回按钮
	
	private String uid;
	/**
	 * Page number sent to the server; GetFmemberSearchTask advances it for follow-up pages and
	 * rolls it back if that fetch fails.
	 */
	private int page =1 ;//页数
	private String keyWord ;//关键字
	private String applyuid ;//申请者ID
	/**
	 * Row index in mListItems, captured when add is tapped and used after the relationship screen
	 * returns.
	 */
	private int position ;//申请者在列表中索引值
	private FooterView footerView;//页脚视图
	private MoreInviteSearchAdapter mAdapter;
	/**
	 * 0 means the next task is a fresh search; set to 1 once the first page is shown, so later
	 * tasks append.
	 */
	private int flag = 0;
	/**
	 * True while a search task is running; ScrollListener starts no new page while it is set.
	 */
	private boolean isLoading = false;
	/**
	 * Incremented by each fresh search so that results from an older, still-running task are
	 * dropped.
	 */
	private int searchId = 0;
	private List<Map<String, Object>> mListItems;//家人信息列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.more_invite_phonebook);
		ctxOfActivity=this;
		
		initView();
		initEvent();
	}

	private void initView() {
		llLlTitle=(LinearLayout)findViewById(R.id.llTitle);
		ivIvAvatar=(ImageView)findViewById(R.id.ivAvatar);
		llLlUserInfo=(LinearLayout)findViewById(R.id.llUserInfo);
		tvTvUserName=(TextView)findViewById(R.id.tvUserName);
		tvTvNickName=(TextView)findViewById(R.id.tvNickName);
		tvTvFamilyNum=(TextView)findViewById(R.id.tvFamilyNum);
		tvTitle=(TextView)findViewById(R.id.title);
		llLlTop=(LinearLayout)findViewById(R.id.llTop);
		etEtSearch=(EditText)findViewById(R.id.etSearch);
		ibBtnSearch=(ImageButton)findViewById(R.id.btnSearch);
		lvListView=(ListView)findViewById(R.id.listView);
		llLlBottom=(LinearLayout)findViewById(R.id.llBottom);
		ibBtnBack=(ImageButton)findViewById(R.id.btnBack);
		
		footerView = new FooterView(this);// 页脚加载控件初始化
		
		footerView.hideAll();
		lvListView.addFooterView(footerView.getFooter());
		
		//用户信息设置
		tvTvUserName.setText(UserInfo.getInstance(this).getName());
		ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap(UserInfo.getInstance(MoreInviteSearchActivity.this).getAvatarPath(),ivIvAvatar,null));
		
		//中间家人搜索信息设置
		keyWord = getIntent().getStringExtra("keyWord");
		// A missing or empty keyword starts no search, and keyWord is set to "" so later code
		// never sees null.
		if (keyWord != null && !keyWord.equals("")) {
			etEtSearch.setText(keyWord);
			GetFmemberSearchTask task = new GetFmemberSearchTask();
			task.execute();
		} else {
			keyWord = "";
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
		llLlTop.setOnClickListener(this);
		etEtSearch.setOnClickListener(this);
		ibBtnSearch.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		
		//键盘搜索键
		etEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {    
	        @Override    
	        public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
	        	// Only the IME search action is handled; any other action returns false so default
	        	// handling still happens.
	        	if(actionId == EditorInfo.IME_ACTION_SEARCH) {
	        		page = 1;
					flag = 0;
					isLoading=false;
					keyWord = etEtSearch.getText().toString().trim();
	       		 	GetFmemberSearchTask task = new GetFmemberSearchTask();
	     			task.execute();
	        	} else {
	        		return false;
	        	}
	        	return true;
	        }    
	    });
	}

	@Override
	public void onClick(View v) {
		// Other views registered in initEvent reach this method but trigger nothing.
		if (v == ibBtnBack) {//返回
			finish();
		} else if (v == ibBtnSearch) {//搜索
			// Hides the soft keyboard, using the title's window token, before starting the new
			// search.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm!= null){
			   imm.hideSoftInputFromWindow(llLlTitle.getWindowToken(),0);
			}
			page=1;
			flag = 0;
			isLoading = false;
			keyWord = etEtSearch.getText().toString().trim();
			GetFmemberSearchTask task = new GetFmemberSearchTask();
			task.execute();
		}
	}
	
	/**
	 * 获取家人列表信息
	 * @return
	 */
	private List<Map<String, Object>> getListData() {//加载数据
		// Reads page and keyWord when the background thread runs. Returns null for an empty
		// response and an empty list when error is non-zero; if parsing throws partway, the items
		// already added are kept.
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getFmemberSearch("", page, keyWord));//家人列表url
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		// A single decoded default bitmap is shared by every item of this page.
		Bitmap defaultImage = BitmapFactory.decodeResource(getResources(),R.drawable.head_70);

		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if (error == 0) {

					JSONObject dataJson = resultData.getJSONObject("data");
					JSONArray fmemberlist = dataJson.getJSONArray("fmemberlist");

					int num = fmemberlist.length();
					for (int i = 0; i < num; i++) {
						JSONObject temp = fmemberlist.getJSONObject(i);
						Map<String, Object> item = new HashMap<String, Object>();
						//家人信息赋值
						item.put("uid", temp.getString("uid"));
						item.put("name", temp.getString("name"));
						// Only vipstatus and feeds have defaults ("" and "0") when null; a missing
						// other field makes getString throw, which ends the loop.
						item.put("vipstatus", !temp.isNull("vipstatus") ? temp.getString("vipstatus") : "");
						item.put("note", temp.getString("note"));
						item.put("feeds", !temp.isNull("feeds") ? temp.getString("feeds") : "0");
						item.put("fmembers", temp.getString("fmembers"));
						item.put("birthday", temp.getString("birthday"));
						item.put("isfamily", temp.getString("isfamily"));
						
						item.put("avatar", defaultImage);
						// Every occurrence of "small" in the avatar URL is replaced with "middle".
						item.put("avatarPath", temp.getString("avatar").replace("small", "middle"));
						
						data.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			data = null;
		}
		return data;
	}
	
	/**
	 * The uid is sent empty, gid as "1", and the chosen relation is sent as both note and
	 * notename; the map becomes form pairs in HashMap iteration order.
	 */
	@SuppressWarnings("rawtypes")
	private String postFamilyApply(String applyuid,String note) {//家人申请
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", "");
		map.put("applyuid", applyuid);
		map.put("gid", "1");
		map.put("note", note);
		map.put("notename", note);
		map.put("addsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set set = map.keySet();
		for (Iterator iter = set.iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			String value = (String) map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getFamilyApply(), requestList);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//设置亲属关系
		if (requestCode == 12345678) {
			if (null != data) {
				String relation = data.getStringExtra("Relation");
				if (relation != null && !relation.equals("") && position >= 0) {
					new postFamilyApplyTask(applyuid, relation,position).execute();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 搜索提交
	 *
	 */
	class GetFmemberSearchTask extends AsyncTask<Object,Object,String>{

		@Override
		protected void onPreExecute() {
			// A fresh search bumps searchId and shows the dialog; a follow-up advances page before
			// the fetch, for example from 1 to 2.
			if (flag == 0) {
				searchId++;
				showLoadingDialog();//弹出正在加载框
			} else {
				page = page + 1;
			}
			// Records which search this task belongs to, for the check in onPostExecute.
			taskSearchId = searchId;
			isLoading = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			tempList = getListData();
			return null;
		}
		
		List<Map<String, Object>> tempList;
		int taskSearchId;

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// For example, a task started under searchId 3 that finishes after a new search set it
			// to 4 returns here and leaves isLoading and the list to the newer task.
			if (taskSearchId != searchId) {
				return;
			}
			
			isLoading = false;
			if (flag == 0) {
				hideLoadingDialog();//隐藏正在加载框
			}
			// Three outcomes. A list on a fresh search, even an empty one, replaces the adapter.
			// An empty list on a later page shows no-data and removes the scroll listener. A null
			// result shows a network toast and, for later pages, undoes the page increment (3 back
			// to 2) so a retry fetches the same page.
			if (tempList != null && (flag == 0 || tempList.size() > 0)) {
				if (flag == 0) {
					if (tempList.size() == 0) {
						ToastUtil.show(getApplicationContext(), "没有搜索到家人！");
					}
					mAdapter = new MoreInviteSearchAdapter(MoreInviteSearchActivity.this, tempList);
					mAdapter.setOnClickInterface(new MoreInviteSearchAdapter.OnClickInterface() {
						public void onAddClick(String applyuid,int position) {
							MoreInviteSearchActivity.this.applyuid = applyuid;
							MoreInviteSearchActivity.this.position = position;
							Intent intent = new Intent(ctxOfActivity, FamilyRelationshipActivity.class);
							startActivityForResult(intent, 12345678);
						}
					});
					
					lvListView.setAdapter(mAdapter);
					// Each fresh search gets a new ScrollListener, so its isOver starts false
					// again.
					lvListView.setOnScrollListener(new ScrollListener());
	                mListItems = tempList;
					flag = 1;
				} else {
					mListItems.addAll(tempList);
					mAdapter.notifyDataSetChanged();
				}
				// Shows the total number of rows loaded so far, across all pages.
				tvTvFamilyNum.setText("共" + mListItems.size() + "人");
			} else {
				if (tempList != null) {
					footerView.showNoData();
					lvListView.setOnScrollListener(null);
				} else {
					if (flag != 0) {
						page = page - 1;
					}
					TipsUtil.showNetToast(MoreInviteSearchActivity.this);
				}
			}
		}
	}
	
	/**
	 * listview 滑动事件
	 * 
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {// 滚动条监听
		private int listViewLastItem = 0;
		private boolean isOver = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Assumes full pages of 20: a count that is not a multiple of 20 means the last page
			// was short. For example, 45 gives 45 % 20 = 5, so the footer is hidden and isOver
			// stops further loads, while 40 keeps paging.
			if (mAdapter.getCount() % 20 > 0 || mAdapter.getCount() == 0) {// 当数据项不够时，隐藏页脚
				footerView.hideAll();
				isOver = true;
			}

			// Index of the last visible row, which can include the footer.
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 滚动状态监听。当上拉下拉时，状态改变
			if (!isOver && !isLoading) {
				// 当到达屏幕底端时
				if (listViewLastItem >= mAdapter.getCount() - 5 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					footerView.showLoading();
					GetFmemberSearchTask task = new GetFmemberSearchTask();
					task.execute();
				}
			}
		}
	}
	
	class postFamilyApplyTask extends AsyncTask<Integer,Integer,String>{
		String jsonStr;
		/**
		 * These fields shadow the activity's applyuid and position, so the values are fixed when
		 * the task is created.
		 */
		String     applyuid = "" ;
		String     note = "" ;
		int       position;
		public postFamilyApplyTask(String applyuid,String note,int position) {
			// Logs the analytics event when the task is constructed, before it is executed.
			MobclickAgent.onEvent(ctxOfActivity ,"apply");
			this.applyuid = applyuid;
			this.note = note;
			this.position=position;
		}
		@Override
		protected void onPreExecute() {
			MoreInviteSearchActivity.this.showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postFamilyApply(applyuid, note);
			
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			MoreInviteSearchActivity.this.hideLoadingDialog();
			if(jsonStr !=null && !"".equals(jsonStr.trim())){
				try{
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0) {
						// On success the row captured when add was tapped gets isfamily "9", and
						// the adapter is refreshed to show it.
						mListItems.get(position).put("isfamily", "9");
						mAdapter.notifyDataSetChanged();
						Toast.makeText(ctxOfActivity, "申请添加家人成功，请等候对方通过申请！",Toast.LENGTH_SHORT).show();
					}else {
						// A non-zero error shows the server's "msg"; an empty response falls
						// through to the upload-failure toast.
						ToastUtil.show(ctxOfActivity,result.getString("msg"));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(ctxOfActivity);
			}
		}
	}
	/**
	 * 图片释放
	 * @param listItems
	 */
	public void destroyBitmaps(List<Map<String, Object>> listItems) {
		// Recycles any bitmaps stored under avatar, image1, image2 or image3, then clears the
		// list. When called with mListItems, this empties the list the adapter shows.
		Log.i("WuActivity", "destroyBitmaps!");
		List<Map<String, Object>> datas = listItems;
		if (datas != null) {
			for (Map<String, Object> data : datas) {
				if ((Bitmap) data.get("avatar") != null) {
					((Bitmap) data.get("avatar")).recycle();
				}
				if ((Bitmap) data.get("image1") != null) {
					((Bitmap) data.get("image1")).recycle();
				}
				if ((Bitmap) data.get("image2") != null) {
					((Bitmap) data.get("image2")).recycle();
				}
				if ((Bitmap) data.get("image3") != null) {
					((Bitmap) data.get("image3")).recycle();
				}
			}
			datas.clear();
		}
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		// Bitmaps are released before the superclass tears the activity down.
		destroyBitmaps(mListItems);
		super.onDestroy();
	}
	
	/*****************************友盟统计*****************************/
	@Override
	public void onResume() {
		super.onResume();
		// The MobclickAgent resume and pause calls are paired with the activity's own lifecycle.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
