/*
 * Shows a notice list in a pull-to-refresh list view, loading pages from the server on background
 * tasks and appending more as the user scrolls near the end. GetNoticeListTask fetches and parses
 * one page through getNoticeListData, and its onPreExecute/onPostExecute pair drives the shared
 * flags flag2, isLoading2 and isRefresh2 and the page counter mNoticePage. flag2 stays 0 until the
 * first non-empty page is shown; after that, scrolling appends and pull-to-refresh replaces the
 * list. A broadcast receiver counts notices opened from the adapter, and the back button posts a
 * read request with the all flag set.
 */
package com.wu.family.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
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
import com.wu.family.views.FooterView;
import com.wu.family.views.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class MsgNoticeActivity extends BaseActivity implements View.OnClickListener
{
	private int uid;
	/**
	 * Page number sent with the list request; starts at 1, is raised by
	 * GetNoticeListTask.onPreExecute for every load after the first shown page, and is stepped
	 * back when an appended load fails.
	 */
	private int mNoticePage = 1;
	private MsgNoticeAdapter mNoticeAdapter;
	private MyListView mlvLvNotice;
	private FooterView footerView2;
	/**
	 * 0 until a non-empty page has been shown, then 1; it selects between the first load (loading
	 * dialog, page kept) and later loads (page advanced, footer used).
	 */
	private int flag2 = 0;
	/**
	 * True while a GetNoticeListTask is running; it blocks a second scroll-triggered load and
	 * makes pull-to-refresh end at once.
	 */
	private boolean isLoading2 = false;
	/**
	 * Set by pull-to-refresh so onPostExecute replaces the list instead of appending to it.
	 */
	private boolean isRefresh2 = false;

	private LinearLayout	llLlTitle;
	private TextView	tvTvTitle;

	private ImageButton btnBack;

	/**
	 * The same list object the current adapter holds; appends go into it, and destroyBitmaps
	 * empties it.
	 */
	private List<Map<String, Object>> mNoticeListItems;
	/**
	 * Decremented each time MsgNoticeAdapter reports an opened unread notice through
	 * notice_broadcast_action.
	 */
	private int noteNum;
	/**
	 * Only notice_broadcast_action changes state here; any exception, such as from a null action,
	 * is logged and dropped.
	 */
	BroadcastReceiver mReciever = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try{
				String action = intent.getAction();
				if (action.equals("dialog_broadcast_action"))
				{
				}
				if (action.equals("notice_broadcast_action"))
				{
					noteNum = noteNum-1;
				}
				if (action.equals("msg_update_broadcast_action"))
				{
				}
			}catch (Exception e) {
				Log.d("Output:", e.toString());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);			//平台SDK统计接口
		MobclickAgent.update(this);				//平台SDK统计接口
		MobclickAgent.setUpdateOnlyWifi(false); //平台SDK统计接口
		setContentView(R.layout.msg_notice);
		UserInfo.getInstance(this);
		initView();
		initEvent();
		// Broadcasts notice_hide_broadcast_action once the views are ready, before the first load
		// starts.
		Intent i	= new Intent("notice_hide_broadcast_action");
		sendBroadcast(i);

		executeTask();
	}

	private void executeTask()
	{
		GetNoticeListTask getNoticeListTask = new GetNoticeListTask();
		getNoticeListTask.execute();
	}

	private void initView()
	{
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);

		mlvLvNotice = (MyListView) findViewById(R.id.lvNotice);
		btnBack = (ImageButton) findViewById(R.id.btnBack);
		footerView2 = new FooterView(MsgNoticeActivity.this);
		footerView2.hideAll();
		mNoticeAdapter = new MsgNoticeAdapter(MsgNoticeActivity.this, null);
		mlvLvNotice.setAdapter(mNoticeAdapter);
		mlvLvNotice.setonRefreshListener(new MyListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// page is advanced by one in onPreExecute once the list has loaded
				if (isLoading2)
				{
					mlvLvNotice.onRefreshComplete();
					return;
				}
				// Example: after the first page is shown flag2 is 1, so the page is set to 0 and
				// onPreExecute raises it to 1; before that flag2 is 0, the page is set to 1 and
				// kept. Both paths reload page 1.
				mNoticePage = (flag2 == 0) ? 1 : 0;
				isLoading2 = false;
				isRefresh2 = true;
				GetNoticeListTask getNoticeListTask = new GetNoticeListTask();
				getNoticeListTask.execute();
			}
		});
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity.
		registerBroadcastReceiver();
	}

	private void initEvent()
	{
		llLlTitle.setOnClickListener(this);	
		tvTvTitle.setOnClickListener(this);
		btnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{

		// The read request runs after finish() since its task touches no views; it sends an empty
		// id with all set to "1", unlike the per-notice request in MsgNoticeAdapter.
		if(v==btnBack)
		{
			this.finish();
			postNoticeReadedTask poTask	= new postNoticeReadedTask("");
			poTask.execute();
		}

	}

	private void registerBroadcastReceiver()
	{
		IntentFilter f = new IntentFilter();
		f.addAction("dialog_broadcast_action");
		f.addAction("notice_broadcast_action");
		f.addAction("msg_update_broadcast_action");
		registerReceiver(mReciever, f);
	}

	/*获取通知列表*/
	private List<Map<String, Object>> getNoticeListData()
	{
		// Runs on the background thread. Returns null when the response is null or empty or error
		// is non-zero; on a parse exception it returns the rows parsed before the failure, which
		// may be an empty list.
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getNoticeList("", mNoticePage));
		
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		// One default avatar is decoded per page, and that same Bitmap instance is put in every
		// row of the page.
		Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.head_70);
		
		if (jsonStr != null && !jsonStr.equals(""))
		{
			try
			{
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if (error == 0)
				{
					JSONArray dataArr = resultData.getJSONArray("data");
					int num = dataArr.length();
					for (int i=0; i<num; i++)
					{
						JSONObject temp	= dataArr.getJSONObject(i);
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("noticid", temp.getString("id"));
						map.put("type", temp.getString("type"));
						map.put("uid", temp.getString("uid"));
						map.put("idtype", temp.getString("idtype"));
						map.put("authorid", temp.getString("authorid"));
						map.put("authorname", temp.getString("authorname"));
						map.put("vipstatus", temp.getString("vipstatus"));
						map.put("author", temp.getString("author"));
						map.put("note", temp.getString("note"));
						// dateline arrives as an integer and is stored as the text
						// TimeUtil.transTime returns.
						map.put("dateline", TimeUtil.transTime(temp.getInt("dateline")));
						map.put("address", temp.getString("address"));
						
						map.put("fuid", temp.getString("fuid"));
						map.put("fname", temp.getString("fname"));
						map.put("fid", temp.getString("fid"));
						map.put("ftitle", temp.getString("ftitle"));
						map.put("new", temp.getString("new"));
						// Null comment fields become empty strings, which MsgNoticeAdapter tests
						// to hide the comment views; a picture path gets the !90X90 suffix
						// appended.
						map.put("commentmessage", (!temp.isNull("commentmessage")) ? temp.getString("commentmessage"): "");
						map.put("commentpic", (!temp.isNull("commentpic")) ? temp.getString("commentpic")+"!90X90": "");
						JSONObject notesplit = temp.getJSONObject("notesplit");
						map.put("action", notesplit.getString("action"));
						// feeduid, feedid, feedidtype and subject are set only when notesplit has
						// an obj; the adapter checks feedid and feedidtype for null before opening
						// a feed.
						if (!notesplit.isNull("obj"))
						{
							JSONObject obj = notesplit.getJSONObject("obj");
							map.put("feeduid", obj.getString("uid"));
							map.put("feedid", obj.getString("id"));
							map.put("feedidtype", obj.getString("idtype"));
							map.put("subject", obj.getString("subject").replaceAll("<div>|</div>", ""));
						}
						
						map.put("avatar", defaultImage);
						// The remote path has small swapped for middle; the adapter loads avatars
						// from this path, not from the avatar bitmap.
						map.put("avatarPath", temp.getString("authoravatar").replace("small", "middle"));
						data.add(map);
					}
				}
				else
				{
					data = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			data = null;
		}
		return data;
	}
	
	/**
	 * Posts id, all and the m_auth token as form fields to the read-notice URL and returns the raw
	 * response. The pairs follow HashMap iteration order, not the order they are put in.
	 */
	private String postNoticeReaded(String id, String all)
	{

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("all", all);
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();

		Set<String> keySet = map.keySet();

		for (String key : keySet)
		{
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		String jsonStr = NetHelper.post(Urls.getNoticeReaded(), requestList);
		return jsonStr; 

	}

	/**
	 * Recycles any avatar and image1 to image3 bitmaps in the rows, then clears the list; since
	 * the adapter holds the same list, it shows no rows until a new adapter is set. A null list is
	 * skipped.
	 */
	public void destroyBitmaps(List<Map<String, Object>> listItems)
	{
		Log.i("WuActivity", "destroyBitmaps!");
		List<Map<String, Object>> datas = listItems;
		if (datas != null)
		{
			for (Map<String, Object> data : datas)
			{
				if ((Bitmap) data.get("avatar") != null)
				{
					((Bitmap) data.get("avatar")).recycle();
				}
				if ((Bitmap) data.get("image1") != null)
				{
					((Bitmap) data.get("image1")).recycle();
				}
				if ((Bitmap) data.get("image2") != null)
				{
					((Bitmap) data.get("image2")).recycle();
				}
				if ((Bitmap) data.get("image3") != null)
				{
					((Bitmap) data.get("image3")).recycle();
				}
			}
			datas.clear();
		}
		System.gc();
	}

	/**
	 * A new instance is installed each time the adapter is replaced, so its latch and last-visible
	 * index start fresh for each list.
	 */
	private class ScrollListener2 implements AbsListView.OnScrollListener
	{
		private int listViewLastItem = 0;
		private boolean isOver = false;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// isOver latches once the count is not a multiple of the page size of 10, or is zero;
			// it resets only when a new ScrollListener2 is installed on first load or refresh.
			// Example: 21 rows gives 21 % 10 = 1, so loading stops. 20 rows gives 0, so it
			// continues.
			if (mNoticeAdapter.getCount() % 10 > 0 || mNoticeAdapter.getCount() == 0)
			{
				footerView2.hideAll();
				isOver = true;
			}
			// Index of the last visible row, compared with the row count once scrolling stops.
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Loads the next page only after scrolling stops with the last visible index within
			// five of the row count. Example: with 20 rows, stopping at index 15 or later starts a
			// load.
			if (!isOver && !isLoading2 && listViewLastItem >= mNoticeAdapter.getCount()-5 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				footerView2.showLoading();
				GetNoticeListTask getNoticeListTask = new GetNoticeListTask();
				getNoticeListTask.execute();
			}
		}
	}

	/**
	 * Each execute loads one page; onPreExecute and onPostExecute run on the UI thread and update
	 * the shared flags and page counter around the background fetch.
	 */
	class GetNoticeListTask extends AsyncTask<Object, Object, String>
	{
		List<Map<String, Object>> tempList;

		@Override
		protected void onPreExecute()
		{
			if (flag2 == 0)
			{
				showLoadingDialog();
			}
			else
			{
				mNoticePage += 1;
			}
			isLoading2 = true;
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params)
		{
			tempList = getNoticeListData();
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			isLoading2 = false;
			// Captured before clearing so the branches below still know whether this load came
			// from pull-to-refresh.
			boolean wasRefresh = isRefresh2;
			isRefresh2 = false;
			if (flag2 == 0)
			{
				hideLoadingDialog();
			}
			if (wasRefresh)
			{
				mlvLvNotice.onRefreshComplete();
			}
			// Three outcomes: rows (show or append), an empty list (no-data footer) and null
			// (network toast).
			if (tempList != null && tempList.size() > 0)
			{
				if (flag2 == 0)
				{
					// First shown page: the footer is added once, and flag2 switches to 1 so later
					// loads advance the page.
					mNoticeAdapter = new MsgNoticeAdapter(MsgNoticeActivity.this, tempList);
					mlvLvNotice.addFooterView(footerView2.getFooter());
					mlvLvNotice.setAdapter(mNoticeAdapter);
					mlvLvNotice.setOnScrollListener(new ScrollListener2());
					mNoticeListItems	= tempList;
					flag2 = 1;
				}
				else
				{
					if (wasRefresh)
					{
						isRefresh2 = false;
						// Recycles and clears the old rows before a new adapter and a fresh
						// ScrollListener2 replace them.
						destroyBitmaps(mNoticeListItems);
						mNoticeAdapter = new MsgNoticeAdapter(MsgNoticeActivity.this, tempList);
						mlvLvNotice.setAdapter(mNoticeAdapter);
						mlvLvNotice.setOnScrollListener(new ScrollListener2());
						mNoticeListItems	= tempList;
						mlvLvNotice.onRefreshComplete();
					}
					else
					{
						// Appends into the list the adapter already holds, so a notify is enough.
						mNoticeListItems.addAll(tempList);
						mNoticeAdapter.notifyDataSetChanged();
					}
				}
			}
			else if (tempList != null)
			{
				footerView2.showNoData();
			}
			else
			{
				footerView2.hideAll();
				if (flag2 != 0 && !wasRefresh)
				{
					// Rolls the page back after a failed append so the next scroll asks for the
					// same page again. Example: page 3 fails, the counter returns to 2, and the
					// next onPreExecute raises it to 3.
					mNoticePage -= 1;
				}
				TipsUtil.showNetToast(MsgNoticeActivity.this);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends the read request off the UI thread with the id given to the constructor and all set to
	 * "1".
	 */
	class postNoticeReadedTask extends AsyncTask<Integer, Integer, String>
	{
		private String jsonStr;
		String id	= "";
		public postNoticeReadedTask(String id)
		{
			this.id	= id;
		}
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params)
		{
			jsonStr = postNoticeReaded(id, "1");
			return null;
		}
		@Override
		protected void onPostExecute(String str)
		{
			if (jsonStr != null && !"".equals(jsonStr.trim()))
			{
				try
				{
					JSONObject jsonObject = new JSONObject(jsonStr);
					int error = jsonObject.getInt("error");
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	protected void onDestroy()
	{
		// Unregisters the receiver set up in registerBroadcastReceiver and recycles the current
		// rows' bitmaps.
		if (mReciever != null)
		{
			MsgNoticeActivity.this.unregisterReceiver(mReciever);
		}
		destroyBitmaps(mNoticeListItems);
		super.onDestroy();
	}

	//平台SDK统计代码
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
