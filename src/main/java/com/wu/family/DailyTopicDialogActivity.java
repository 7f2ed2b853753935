/*
 * Dialog-style screen showing today's topic: it loads page 1 once, then shows the cover, subject
 * and message, starting with any cover cached by an earlier load. The close button, and any touch
 * its views don't consume, finish the screen. Tapping the lower area finishes the screen when it
 * was opened from launch. Otherwise it passes an IConfigInfo for joining the topic to the
 * inherited photo-selection dialog. Tapping the cover opens DailyTopicWaterfallActivity with
 * fromMore set, except when opened from launch.
 */
package com.wu.family;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.config.Urls;
import com.wu.family.dailytopic.DailyTopicWaterfallActivity;
import com.wu.family.publish.IConfigInfo;
import com.wu.family.utils.NetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DailyTopicDialogActivity extends BasePhotoActivity implements View.OnClickListener {

	private TextView tvTvTitle;
	private LinearLayout llLlContent;
	private ImageView ivIvCover;
	private TextView tvTvSubject;
	private TextView tvTvTips;
	private LinearLayout llLlBelow;
	private Button btnBtClose;
	
	private List<Map<String, Object>> topicList = new ArrayList<Map<String,Object>>();

	private String topicid;
	private String uid;
	private String subject;
	private String message;
	private String jointype;
	
	private SharedPreferences share;
	private boolean fromLaunch = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
        MobclickAgent.update(this);
        MobclickAgent.setUpdateOnlyWifi(false);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.daily_topic_dialog);
		
		initView();
		initEvent();
		
		
		new GetTodayTopicTask().execute();
		
	}

	private void initEvent() {
		tvTvTitle.setOnClickListener(this);
		llLlContent.setOnClickListener(this);
		ivIvCover.setOnClickListener(this);
		tvTvSubject.setOnClickListener(this);
		tvTvTips.setOnClickListener(this);
		llLlBelow.setOnClickListener(this);
		btnBtClose.setOnClickListener(this);
	}

	private void initView() {
		
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		llLlContent = (LinearLayout) findViewById(R.id.llContent);
		ivIvCover = (ImageView) findViewById(R.id.ivCover);
		tvTvSubject = (TextView) findViewById(R.id.tvSubject);
		tvTvTips = (TextView) findViewById(R.id.tvTips);
		llLlBelow = (LinearLayout) findViewById(R.id.llBelow);
		btnBtClose = (Button) findViewById(R.id.btClose);

		share = this.getSharedPreferences("user.config", MODE_PRIVATE);
		
		// Shows the cover URL saved by an earlier load before the new request finishes; that URL
		// is stored in doInBackground.
		String imagesrc = share.getString("Imagesrc", "");
		Bitmap tempBMP = NetHelper.getBitmapByUrlCache(DailyTopicDialogActivity.this, imagesrc);

		if (tempBMP != null) {
			ivIvCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ivIvCover.setImageBitmap(tempBMP);
		
		}
		
		// Read once here and used only by onClick to choose between closing and acting.
		fromLaunch = getIntent().getBooleanExtra("fromLaunch", false);
		
	}

	@Override
	public void onClick(View v) {
		if (v == btnBtClose) {
			
			finish();
		} else if (v == llLlBelow) {
			
			// From launch, the lower area only closes the dialog and never starts a post.
			if (fromLaunch) {
				//直接关闭当前界面
				finish();
				return ;
			}

			if (topicid != null && !topicid.equals("")) {
				
				// The post type goes in the config itself as idtype, together with the topic and
				// the join flag.
				IConfigInfo configInfo = new IConfigInfo();
				configInfo.setIdtype("photoid");
				configInfo.setTopicid(topicid);
				configInfo.setJoinTopic(true);
				
				showSelPhotoDialogToPub(configInfo, null, true);
				
			} else {
				// topicid is empty until GetTodayTopicTask has parsed a successful response.
				Toast.makeText(DailyTopicDialogActivity.this, "数据加载中请稍候..", 0).show();
			}
		
		} else if (v == ivIvCover) {
			// From launch, tapping the cover does nothing except the transition below.
			if (!fromLaunch) {
				//转到话题详情界面
				Intent intent = new Intent(DailyTopicDialogActivity.this, DailyTopicWaterfallActivity.class);
				// fromMore tells the waterfall screen it was opened from a topic.
				intent.putExtra("fromMore", true);
				startActivity(intent);
				finish();
				
				if (topicid != null && !topicid.equals(""))
					;
			}
		}
		
		// Applied after every click branch, including ones that do not leave the screen.
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoomout_exit);   

	}
	

	@Override
	protected void onDestroy() {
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
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch not consumed by a child view, such as one outside the content, closes the
		// dialog.
		finish();
		return false;
	}



	/**
	 * 异步加载今日话题
	 * @ClassName: GetTodayTopicTask 
	 */
	class GetTodayTopicTask extends AsyncTask<String, Void, Bitmap> {
		
		List<Map<String, Object>> tempList;
		
        String resultStr;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Bitmap doInBackground(String... params) {
			// Always requests page 1; this screen never pages.
			resultStr = NetHelper.getDateByHttpClient(Urls.getTodayTopic(1, ""));
			if (resultStr == null || "".equals(resultStr.trim()))
				return null;
			
			try {
				JSONObject resultData = new JSONObject(resultStr);
				int error = resultData.getInt("error");
				
				if (error == 0) {
					JSONObject data = resultData.getJSONObject("data");

					topicid = data.getString("topicid");
					uid = data.getString("uid");
					subject = data.getString("subject");
					message = data.getString("message");
					String imagesrc = data.getString("picbig");
					
					// Only the first jointype entry is kept.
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
					
					// Unlike the cover screen, every load here fetches the cover bitmap, and the
					// URL is saved only when one was obtained.
					Bitmap tempBMP = NetHelper.getBitmapByUrlCache(DailyTopicDialogActivity.this, imagesrc);
					if (tempBMP != null)
						share.edit().putString("Imagesrc", imagesrc).commit();
					return tempBMP;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
			
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			
			if (tempList != null) {
				topicList.addAll(tempList);
			}
			if (result != null) {
				ivIvCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ivIvCover.setImageBitmap(result);
			}
			
			// message is assigned after subject in doInBackground, and getString throws rather
			// than returning null, so a non-null message means subject is set too.
			if (message != null) {
				tvTvSubject.setText(subject.trim().replaceAll("&nbsp;", " "));
				tvTvTips.setText(message.trim().replaceAll("&nbsp;", " "));
			}
		}
		
	}
	



	

}
