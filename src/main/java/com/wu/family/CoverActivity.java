/*
 * Shows today's topic as a cover screen: a list whose header holds the cover image, tip text and
 * the skip, join and ask-later buttons, with the topic's entries as list rows. onCreate starts
 * GetTodayTopicTask. Its first run fills the header, moves flag from 0 to 1, installs the scroll
 * listener and, unless opened with fromMore, schedules missonTask to leave after miliTime. Later
 * runs are started by scrolling near the end of the list and append the next page. isCurrent and
 * isTouched keep the delayed task from navigating once the user has acted or touched the list.
 */
package com.wu.family;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.config.Urls;
import com.wu.family.login.LoginActivity;
import com.wu.family.publish.IConfigInfo;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.NetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoverActivity extends Activity implements View.OnClickListener {

	/**
	 * Inflated on its own and added as the list header, so every button and the tip text are
	 * looked up in it rather than in the activity layout.
	 */
	private View headerView;

	private ImageView ivCover;
	private ImageView ivSkip;
	private ImageView ivJoin;
	private ImageView ivAskMeLater;
	
	private TextView tvTvTips;
	private ListView lvListView;
	private CoverListAdapter mAdapter;
	
	/**
	 * Backing list shared with mAdapter; rows are only ever appended, in onPostExecute.
	 */
	private List<Map<String, Object>> topicList = new ArrayList<Map<String,Object>>();

	private String topicid;
	private String uid;
	private String message;
	private String jointype;
	
	/**
	 * Delay in milliseconds before missonTask may call toNext on its own.
	 */
	private int miliTime = 5500;
	/**
	 * Page to request, starting at 1. It is incremented before each later load and decremented
	 * again if that load fails.
	 */
	private int page = 1;
	/**
	 * 0 until the first load has finished and 1 afterwards. It selects first-load behaviour in
	 * GetTodayTopicTask.
	 */
	private int flag;
	
	/**
	 * True while a GetTodayTopicTask is running, so the scroll listener does not start a second
	 * one.
	 */
	private boolean isLoading = false;
	
	private SharedPreferences share;
	private Handler mHandler = new Handler(); 
	/**
	 * Cleared by toNext and by joining so the delayed missonTask cannot navigate a second time.
	 */
	private boolean isCurrent = true;
	/**
	 * Set by any touch on the list and never reset, so touching the list cancels the automatic
	 * advance for good.
	 */
	private boolean isTouched = false;
	private boolean fromMore = false;
	private boolean fromLaunch = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
        MobclickAgent.update(this);
        MobclickAgent.setUpdateOnlyWifi(false);		
		flag = 0;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cover_new);
		
		// Must be inflated before initView, which looks up the header's views.
		headerView = LayoutInflater.from(this).inflate(R.layout.cover_topic_header, null);
		initView();
		initEvent();
		
		new GetTodayTopicTask().execute();
		
	}

	private void initEvent() {
		ivCover.setOnClickListener(this);
		ivSkip.setOnClickListener(this);
		ivJoin.setOnClickListener(this);
		ivAskMeLater.setOnClickListener(this);
	}

	private void initView() {
		
		ivCover = (ImageView) headerView.findViewById(R.id.ivCover);
		ivSkip = (ImageView) headerView.findViewById(R.id.ivSkip);
		ivJoin = (ImageView) headerView.findViewById(R.id.ivJoin);
		ivAskMeLater = (ImageView) headerView.findViewById(R.id.ivAskMeLater);
		
		tvTvTips = (TextView) headerView.findViewById(R.id.tvTips);
		
		
		lvListView = (ListView) findViewById(R.id.listView);
		
		fromMore = getIntent().getBooleanExtra("fromMore", false);
		fromLaunch = getIntent().getBooleanExtra("fromLaunch", false);
		
		share = this.getSharedPreferences("user.config", MODE_PRIVATE);
		
		// Shows the cover saved by an earlier successful load while the network request is still
		// running.
		String imagesrc = share.getString("Imagesrc", "");
		Bitmap tempBMP = NetHelper.getBitmapByUrlCache(CoverActivity.this, imagesrc);

		if (tempBMP != null) {
		   ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
		   ivCover.setImageBitmap(tempBMP);
		}

		// The header is added before setAdapter, which older ListView versions require.
		lvListView.addHeaderView(headerView);
		mAdapter = new CoverListAdapter(CoverActivity.this, topicList);
		lvListView.setAdapter(mAdapter);
		
		// Only records the touch; returning false leaves scrolling and clicks to the list.
		lvListView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				isTouched = true;
				return false;
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		if (v == ivAskMeLater) {
			SharedPreferences.Editor editor = share.edit();
			
			// The selected state means "don't ask": the first tap selects the button and stores
			// join_today_topic as false, and a second tap stores true.
			ivAskMeLater.setSelected(!ivAskMeLater.isSelected());
			editor.putBoolean("join_today_topic", !ivAskMeLater.isSelected());
			editor.commit();
			
			toNext();
		} else if (v == ivSkip) {
			toNext();
		} else if (v == ivJoin) {
			// Coming from launch, joining goes to login; otherwise the topic must have loaded so
			// its topicid can be passed on.
			if (fromLaunch) {
				//转到登录界面
				Intent intent = new Intent(CoverActivity.this, LoginActivity.class);
				isCurrent = false;
				startActivity(intent);
				this.finish();
				
			} else {
				if (topicid != null && !topicid.equals("")) {
					// PublishActivity takes the post type from "pidtype" and the topic from "ConfigInfo"
					// ("idtype" would make it a repost).
					IConfigInfo configInfo = new IConfigInfo();
					configInfo.setTopicid(topicid);
					configInfo.setJoinTopic(true);
					Intent intent = new Intent(CoverActivity.this, PublishActivity.class);
					intent.putExtra("pidtype", "photoid");
					intent.putExtra("ConfigInfo", configInfo);
					isCurrent = false;
					startActivity(intent);
					this.finish();
				} else {
					Toast.makeText(CoverActivity.this, "数据加载中请稍候..", 0).show();
				}
			}
			
		} else if (v == ivCover && (topicid == null || topicid.equals(""))) {
			Toast.makeText(CoverActivity.this, "数据加载中请稍候..", 0).show();
		}
		
	}
	
	/**
	 * Leaves the screen. From launch it goes to login, from More it simply finishes, and otherwise
	 * it opens MainGroupActivity. Clearing isCurrent first stops a pending missonTask from
	 * navigating again.
	 */
	private void toNext() {
		isCurrent = false;
		
		if (fromMore || fromLaunch) {
			if (fromLaunch) {
				//转到登录界面
				Intent intent = new Intent(CoverActivity.this, LoginActivity.class);
				startActivity(intent);
				this.finish();
			} else {
				finish();
			}
			
		} else {
			Intent intent = new Intent(CoverActivity.this, MainGroupActivity.class);
			startActivity(intent);
			finish();
		}
		
		// Runs after finish in all three branches, so every exit uses the zoom transition.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoomout_exit);   

	}

	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a still-pending missonTask so it cannot navigate after the activity is gone.
		mHandler.removeCallbacks(missonTask);
		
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
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}



	/**
	 * 异步加载今日话题
	 * @ClassName: GetTodayTopicTask 
	 */
	class GetTodayTopicTask extends AsyncTask<String, Void, Bitmap> {
		
		/**
		 * Stays null unless parsing reached the content array; onPostExecute treats null as a
		 * failed load.
		 */
		List<Map<String, Object>> tempList;
		
        String resultStr;
		@Override
		protected void onPreExecute() {
			// Later loads ask for the next page. For example, page 1 becomes 2.
			if(flag == 1)
				page++;
			isLoading = true;
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// Runs off the UI thread but writes topicid, uid, message and jointype, which the UI
			// thread reads later.
			resultStr = NetHelper.getDateByHttpClient(Urls.getTodayTopic(page, ""));
			if (resultStr == null || "".equals(resultStr.trim()))
				return null;
			
			try {
				JSONObject resultData = new JSONObject(resultStr);
				// Only error 0 is parsed; any other value returns null and leaves tempList null.
				int error = resultData.getInt("error");
				
				if (error == 0) {
					JSONObject data = resultData.getJSONObject("data");

					topicid = data.getString("topicid");
					uid = data.getString("uid");
					message = data.getString("message");
					String imagesrc = data.getString("picbig");
					
					jointype = data.getJSONArray("jointype").getString(0);
					
					tempList = new ArrayList<Map<String,Object>>();
					JSONArray contentArr = data.getJSONArray("content");
					int num = contentArr.length();
					for (int i = 0; i < num; i++) {
						JSONObject temp = contentArr.getJSONObject(i);
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("image_1", temp.getString("image_1"));
						item.put("subject", temp.getString("subject"));
						item.put("message", temp.getString("message"));
						tempList.add(item);
					}
					
					// Only the first load fetches the cover bitmap; later pages always return
					// null.
					if (flag == 0) {//第一次执行
						Bitmap tempBMP = NetHelper.getBitmapByUrlCache(CoverActivity.this, imagesrc);
						if (tempBMP != null)
							share.edit().putString("Imagesrc", imagesrc).commit();
						return tempBMP;
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
			
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			isLoading = false;
			
			// A failed later load undoes the increment. For example, if page 2 fails, page goes
			// back to 1 and the next scroll retries page 2.
			if (tempList != null) {
				topicList.addAll(tempList);
				// If the first load fails, no scroll listener is ever installed and paging never
				// starts.
				if (flag == 0) //第一次加载的时候初始化滚动事件
					lvListView.setOnScrollListener(new ScrollListener());
				mAdapter.notifyDataSetChanged();
			} else if (flag == 1) {
				page--;
			}
			
			// flag becomes 1 even if the first load failed, so this block runs at most once.
			if (flag == 0) {
				flag = 1;
				
				if (result != null) {
					ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
					ivCover.setImageBitmap(result);
				}
				
				if (message != null) {
					tvTvTips.setText(message.trim().replaceAll("&nbsp;", " "));
				}

				// When the screen was opened from More, it never advances on its own.
				if (!fromMore) //如果是点开话题进去的就不进行第一个跳转动作了
					mHandler.postDelayed(missonTask, miliTime);
			}
			
		}
		
	}
	
	private Runnable missonTask = new Runnable() {
		
		@Override
		public void run() {
			
			// Navigates only if nothing else has left the screen and the list was never touched.
			if (isCurrent && !isTouched)
				toNext();
		}
	};
	
	
	/**
	 * 实现Listview滚动监听器
	 * @ClassName: ScrollListener 
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {
		private int listViewLastItem = 0;
		private boolean isOver = false;
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			// Once set, isOver is never reset. A page shorter than the 20 asked for is the last:
			// 21 items gives 21 % 20 = 1, so loading stops; 40 items gives 0, so loading continues.
			if ((mAdapter.getCount() % 20 > 0) || mAdapter.getCount() == 0)
				isOver = true;
			
			//计算Listview最后一项的索引值
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (isOver || isLoading)
				return;
			
			//到达底部时开启异步任务加载滚动数据
			if ((listViewLastItem >= mAdapter.getCount() - 5) 
					&& scrollState == SCROLL_STATE_IDLE) {
				new GetTodayTopicTask().execute();
			}
		}
		
	}

	
	
	
	
}
