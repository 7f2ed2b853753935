/*
 * Searches subscription accounts by keyword and shows them in a paged list. GetSubscribeTask
 * fetches one page through getListData, which turns the JSON reply into row maps sharing one
 * default avatar bitmap. The flag field separates a first load from an append. A first load (flag
 * 0) shows a dialog, builds a new adapter and attaches a scroll listener. An append (flag 1)
 * increments page before fetching and adds the rows to mListItems. A new search resets page, flag
 * and isLoading. postFamilyApplyTask posts a family request for a row and marks it "9"; onDestroy
 * recycles the bitmaps held in the list.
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
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.views.FooterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查找订阅号
 * 
 */
public class MoreSubscribeActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * Starts at 1 and is raised only in onPreExecute for appends; each new search sets it back to
	 * 1.
	 */
	private int						page			= 1;																// 页码
	/**
	 * Becomes 1 only after a first load returns a non-null list; a new search sets it to 0 again.
	 */
	private int						flag			= 0;																// 区分第一次加载和分页面加载，0是第一次加载,1是分页面加载
	private String					uid;
	private FooterView				footerView;
	private LinearLayout			llLlTop;
	private EditText				etEtSearch;
	private ImageButton				ibBtnSearch;
	private ListView				lvListView;
	/**
	 * True from onPreExecute until onPostExecute, so the scroll listener does not start a second
	 * page fetch while one is running.
	 */
	private boolean					isLoading		= false;
	private MoreSubscribeAdapter	mAdapter;
	private List<Map<String, Object>>	mListItems;
	private LinearLayout			llLlBottom;
	private ImageButton				ibBtnBack;
	private String					keyWord;
	private Context					context;
	/**
	 * applyuid and position are what onActivityResult uses to build the family request; position
	 * must be 0 or more for a request to be sent.
	 */
	private String					applyuid;
	private int						position;

	@Override
	protected void onCreate(Bundle arg0)
	{
		super.onCreate(arg0);
		MobclickAgent.onError(this);
		//启动自动更新功能
		MobclickAgent.update(this);
		//设置更新方式
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.more_subcribe);
		context = this;
		initView();
		initEvent();
		executeTask();
	}

	private void initView() {
		llLlTop = (LinearLayout) findViewById(R.id.llTop);
		etEtSearch = (EditText) findViewById(R.id.etSearch);
		ibBtnSearch = (ImageButton) findViewById(R.id.btnSearch);
		lvListView = (ListView) findViewById(R.id.listView);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);

		footerView = new FooterView(this);
		footerView.hideAll();
		lvListView.addFooterView(footerView.getFooter());

		// The keyword extra is optional; a missing value becomes "", so getListData never passes
		// null to the URL builder.
		keyWord = getIntent().getStringExtra("keyWord");
		if (keyWord != null && !keyWord.equals(""))
		{
			etEtSearch.setText(keyWord);
			new GetSubscribeTask().execute();
		}
		else
		{
			keyWord = "";
		}
	}

	private void initEvent()
	{
		llLlTop.setOnClickListener(this);
		etEtSearch.setOnClickListener(this);

		ibBtnSearch.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);

		etEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// The keyboard's search action does the same reset as the search button; other
				// actions return false so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					page = 1;
					flag = 0;
					isLoading = false;
					keyWord = etEtSearch.getText().toString().trim();
					new GetSubscribeTask().execute();
				}
				else
				{
					return false;
				}

				return true;
			}
		});

	}

	private void executeTask()
	{
		if (!isLoading)
		{
			new GetSubscribeTask().execute();
		}
	}

	@Override
	public void onClick(View v)
	{

		if (v == ibBtnBack)
		{
			finish();
		}
		if (v == ibBtnSearch)
		{
			page = 1;
			flag = 0;
			isLoading = false;
			keyWord = etEtSearch.getText().toString().trim();
			new GetSubscribeTask().execute();
		}
	}

	/**
	 * 获取列表信息
	 */

	private List<Map<String, Object>> getListData()
	{
		// The first argument is fixed at ""; the page and current keyword choose the results.
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getSubscribeList("", page, keyWord));
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Map<String, Object> item;
		// One default bitmap is decoded per fetch and placed under "avatar" in every row of that
		// page.
		Bitmap defaultImage = BitmapFactory
				.decodeResource(this.getResources(), R.drawable.head_70);
		// Returns null for no reply or any parse failure. An "error" other than 0 yields an empty
		// list, which callers treat as no results rather than a network failure.
		if (jsonStr != null && !jsonStr.equals(""))
		{
			try
			{
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");

				if (error == 0)
				{
					JSONObject aJsonObject = resultData.getJSONObject("data");

					JSONArray fmemberlist = aJsonObject.getJSONArray("subscribe");

					int num = fmemberlist.length();
					for (int i = 0; i < num; i++)
					{
						JSONObject temp = fmemberlist.getJSONObject(i);
						item = new HashMap<String, Object>();
						item.put("uid", temp.getString("uid"));
						item.put("username", temp.getString("username"));
						item.put("name", temp.getString("name"));
						item.put("vipstatus", temp.isNull("vipstatus") ? "" : temp
								.getString("vipstatus"));
						item.put("note", temp.getString("note"));
						item.put("birthday", temp.getString("birthday"));
						// Every row starts at "0"; a successful family request changes it to "9".
						item.put("isfamily", "0");
						item.put("fmembers", temp.getString("friendnum"));
						item.put("feeds", temp.isNull("feeds") ? "0" : temp.getString("feeds"));
						item.put("avatar", defaultImage);
						// The avatar path is rewritten to the larger size, e.g. ".../a_small.jpg"
						// becomes ".../a_middle.jpg"; this replaces every "small" in the path.
						item.put("avatarPath", temp.getString("avatar").replace("small", "middle"));
						data.add(item);
					}
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any exception drops rows already parsed, so the caller sees a network failure
				// and not a partial page.
				data = null;
			}
		}
		else
		{
			data = null;
		}
		return data;
	}

	/**
	 * 添加家人接口
	 * 
	 * @param applyuid
	 *            对方的用户ID
	 * @param note
	 *            备注
	 */
	private String postFamilyApply(String applyuid, String note)
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("uid", "");
		data.put("applyuid", applyuid);
		data.put("gid", "1");
		data.put("note", note);
		data.put("notename", note);
		data.put("addsubmit", "1");
		data.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		Set<String> keys = data.keySet();
		for (String key : keys)
		{
			String value = data.get(key);
			BasicNameValuePair p = new BasicNameValuePair(key, value);
			requestList.add(p);

		}
		return NetHelper.post(Urls.getFamilyApply(), requestList);
	}

	class GetSubscribeTask extends AsyncTask<Object, Object, String>
	{
		List<Map<String, Object>>	tempList;

		protected void onPreExecute()
		{
			// Appends move to the next page before fetching, e.g. page 1 becomes 2. The increment
			// happens even if that fetch then fails.
			if (flag == 0)
			{
				showLoadingDialog();
			}
			else
			{
				page++;
			}
			isLoading = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params)
		{
			tempList = getListData();

			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			isLoading = false;
			if (flag == 0)
			{
				hideLoadingDialog();
			}

			// An empty first load still builds an adapter and shows the "none found" toast. An
			// empty append shows the no-data footer instead, and a null list on either path shows
			// the network toast.
			if (tempList != null && (tempList.size() > 0 || flag == 0))
			{
				if (flag == 0)
				{
					if (tempList.size() == 0)
					{
						ToastUtil.show(getApplicationContext(), "没有搜索到订阅号！");
					}
					mAdapter = new MoreSubscribeAdapter(MoreSubscribeActivity.this, tempList);
					lvListView.setAdapter(mAdapter);
					lvListView.setOnScrollListener(new ScrollListener());
					mListItems = tempList;
					flag = 1;
				}
				else
				{
					// Appended rows go into mListItems, and notifyDataSetChanged tells the list to
					// redraw.
					mListItems.addAll(tempList);
					mAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				if (tempList != null)
				{
					footerView.showNoData();
				}
				else
				{
					TipsUtil.showNetToast(MoreSubscribeActivity.this);
				}
			}
		}
	}

	private class ScrollListener implements AbsListView.OnScrollListener
	{
		private int		listViewLastItem	= 0;
		private boolean	isOver				= false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount)
		{
			// Pages are treated as ten rows each: a count that is 0 or not a multiple of 10 (e.g.
			// 23) marks the end, hiding the footer and stopping further loads for this listener.
			if (mAdapter.getCount() % 10 > 0 || mAdapter.getCount() == 0)
			{
				footerView.hideAll();
				isOver = true;
			}

			// The index of the last visible row, e.g. first 12 plus 8 visible minus 1 gives 19.
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// With 20 rows, the next page starts once the last visible index is at least 15 and
			// scrolling has stopped.
			if (!isOver && !isLoading && listViewLastItem >= mAdapter.getCount() - 5
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				footerView.showLoading();
				new GetSubscribeTask().execute();
			}
		}
	}

	class postFamilyApplyTask extends AsyncTask<Integer, Integer, String>
	{
		String	jsonStr;
		String	applyuid;
		String	note;
		int		position;

		public postFamilyApplyTask(String applyuid, String note, int position)
		{
			super();
			// The "apply" event is logged when the task is built, before it runs.
			MobclickAgent.onEvent(context, "apply");
			this.applyuid = applyuid;
			this.note = note;
			this.position = position;
		}

		protected void onPreExecute()
		{
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params)
		{

			jsonStr = postFamilyApply(applyuid, note);

			return null;

		}

		@Override
		protected void onPostExecute(String resultStr)
		{
			hideLoadingDialog();
			if (jsonStr == null || "".equals(jsonStr.trim()))
			{
				TipsUtil.showUploadFailToast(context);

			}
			else
			{

				try
				{
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0)
					{
						// 将ListView记录置为申请中
						mListItems.get(position).put("isfamily", "9");
						mAdapter.notifyDataSetChanged();
						Toast.makeText(context, "申请添加家人成功，请等候对方通过申请！", Toast.LENGTH_SHORT).show();
					}
					else
					{
						ToastUtil.show(context, result.getString("msg"));
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// The note comes from the "Relation" extra; a missing or empty note sends no request,
			// and resultCode is not checked.
			case 12345678:
				if (data != null)
				{
					String note = data.getStringExtra("Relation");

					if (note == null || note.equals(""))
					{
						break;
					}
					if (position >= 0)
					{
						new postFamilyApplyTask(applyuid, note, position).execute();
					}
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	// 回收Bitmap内存
	public void destroyBitmaps(List<Map<String, Object>> listItems)
	{
		Log.i("WuActivity", "destroyBitmaps!");
		if (listItems != null)
		{
			for (Map<String, Object> map : listItems)
			{
				// Each row is checked for "avatar" and "image1" to "image3"; an absent key yields
				// null and is skipped.
				if (((Bitmap) map.get("avatar")) != null)
				{
					((Bitmap) map.get("avatar")).recycle();
				}
				if (((Bitmap) map.get("image1")) != null)
				{
					((Bitmap) map.get("image1")).recycle();
				}
				if (((Bitmap) map.get("image2")) != null)
				{
					((Bitmap) map.get("image2")).recycle();
				}
				if (((Bitmap) map.get("image3")) != null)
				{
					((Bitmap) map.get("image3")).recycle();
				}
			}
			// The list is emptied after its bitmaps are recycled.
			listItems.clear();
		}
		System.gc();
	}

	@Override
	protected void onDestroy()
	{
		// mListItems is still null if no first load succeeded; destroyBitmaps then only requests
		// garbage collection.
		destroyBitmaps(mListItems);
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
