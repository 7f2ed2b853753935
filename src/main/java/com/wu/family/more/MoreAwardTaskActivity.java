/*
 * Shows the signed-in user's name and avatar above a list of award tasks fetched from the server.
 * onCreate binds the views, installs an empty adapter and starts GetAwardtaskTask. The task parses
 * the response into row maps off the UI thread, then in onPostExecute swaps in a filled
 * MoreAwardTaskAdapter and keeps that list in mListItems. Bitmaps held in those maps are recycled
 * either by onCancelled or by onDestroy, which also cancels the task and dismisses the loading
 * dialog.
 */
package com.wu.family.more;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoreAwardTaskActivity extends Activity implements View.OnClickListener{
	
	private LinearLayout llLlTitle;
	private ImageView ivIvAvatar;
	private LinearLayout llLlUserInfo;
	private TextView tvTvUserName;
	private TextView tvTvNickName;
	private TextView tvTvFamilyNum;
	private TextView tvTitle;
	private ListView lvListView;
	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack;
	
	private ProgressDialog pd;
	/**
	 * Kept so onDestroy can cancel a fetch that is still running when the screen closes.
	 */
	private GetAwardtaskTask mTask;
	private int uid;
	private MoreAwardTaskAdapter mAdapter;
	/**
	 * Set only after a fetch that returned at least one row; it stays null otherwise, and
	 * destroyBitmaps accepts null.
	 */
	private List<Map<String, Object>> mListItems;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		
		setContentView(R.layout.more_awardtask);
		initView();
		initEvent();
		// Runs after initView so the list view and adapter exist before onPostExecute replaces the
		// adapter.
		executeTask();
	}
	
	private void executeTask() {
		mTask = new GetAwardtaskTask();
		mTask.execute();
	}

	private void initView(){
		llLlTitle = (LinearLayout) this.findViewById(R.id.llTitle);
		ivIvAvatar = (ImageView) this.findViewById(R.id.ivAvatar);
		llLlUserInfo = (LinearLayout) this.findViewById(R.id.llUserInfo);
		tvTvUserName = (TextView) this.findViewById(R.id.tvUserName);
		tvTvNickName = (TextView) this.findViewById(R.id.tvNickName);
		tvTvFamilyNum = (TextView) this.findViewById(R.id.tvFamilyNum);
		tvTitle = (TextView) this.findViewById(R.id.title);
		lvListView = (ListView) this.findViewById(R.id.listView);
		llLlBottom = (LinearLayout) this.findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) this.findViewById(R.id.btnBack);
		
		// 设置适配器
		mAdapter = new MoreAwardTaskAdapter(this, null);
        lvListView.setAdapter(mAdapter);
        
        // 显示用户信息
        tvTvUserName.setText(UserInfo.getInstance(this).getName());
        ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap(
    			UserInfo.getInstance(this).getAvatarPath(), ivIvAvatar, null));
	}
	
	private void initEvent(){
		llLlTitle.setOnClickListener(this);
		ivIvAvatar.setOnClickListener(this);
		llLlUserInfo.setOnClickListener(this);
		tvTvUserName.setOnClickListener(this);
		tvTvNickName.setOnClickListener(this);
		tvTvFamilyNum.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button acts; the other registered views fall through here with no effect.
		if(v == ibBtnBack){
			finish();
		}
	}

	
	/**
	 * Runs on the background thread. It returns null for an empty response or a nonzero "error",
	 * and otherwise a list with one map per tasklist entry. If a JSON call throws, the exception
	 * is logged and the items added so far are returned, so a failure on the first entry yields an
	 * empty list rather than null. Every map shares the same decoded default bitmap under
	 * "avatar".
	 */
	private List<Map<String, Object>> getAwardTaskData(){
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getAwardTask());
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.head_70);
		if(jsonStr == null||jsonStr.equals("")){
			data = null;
		}else{
			try {
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if(error == 0){
					JSONObject taskdata = resultData.getJSONObject("data");
					JSONArray tasklist = taskdata.getJSONArray("tasklist");
					int num = tasklist.length();
					for(int i = 0; i < num; i++) {
						JSONObject temp = tasklist.getJSONObject(i);
						Map<String, Object> item = new HashMap<String, Object>();
						item.put("taskid", temp.getString("taskid"));
						item.put("name", temp.getString("name"));
						item.put("note", temp.getString("note"));
						item.put("credit", temp.getString("credit"));
						item.put("avatar", defaultImage);
						// Every occurrence of "small" in the image path becomes "middle", e.g.
						// ".../small/a.jpg" becomes ".../middle/a.jpg"; the adapter loads this
						// path.
						item.put("avatarPath", temp.getString("image").replace("small", "middle"));
						data.add(item);
					}
				}else{
					data = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return data;
	}

	
	private void showLoadingDialog() {
        if (pd == null) {
            pd = TipsUtil.getProgressDialog(this);
            // Cancelable, so pressing back dismisses only the dialog while the fetch keeps
            // running.
            pd.setCancelable(true);
        }
        pd.show();
	}

	private void hideLoadingDialog() {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
	
	/** 销毁图片 **/
	public void destroyBitmaps(List<Map<String, Object>> listItems) {
		Log.i("WuActivity", "destroyBitmaps!");
		if(listItems != null){
			for (Map<String, Object> data : listItems) {
				if(((Bitmap)data.get("avatar")) != null){
					((Bitmap) data.get("avatar")).recycle();
				}
				if(((Bitmap)data.get("image1")) != null){
					((Bitmap) data.get("image1")).recycle();
				}
				if(((Bitmap)data.get("image2")) != null){
					((Bitmap) data.get("image2")).recycle();
				}
				if(((Bitmap)data.get("image3")) != null){
					((Bitmap) data.get("image3")).recycle();
				}
			}
			listItems.clear();
		}
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		if (mTask != null) {
			// cancel(true) keeps onPostExecute from touching a destroyed activity; onCancelled
			// runs instead and recycles the task's list.
			mTask.cancel(true);
		}
		hideLoadingDialog();
		// mListItems is the list the adapter shows, so its bitmaps are freed only here, once the
		// activity is going away.
		destroyBitmaps(mListItems);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics agent sees each visible session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	/** 获取奖励任务列表异步任务 **/
	class GetAwardtaskTask extends AsyncTask<Object, Object, String> {
		/**
		 * Written on the background thread and read afterwards in either onCancelled or
		 * onPostExecute.
		 */
		List<Map<String, Object>> tempList;
		
		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {
			tempList = getAwardTaskData();
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			destroyBitmaps(tempList);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideLoadingDialog();
			
			// Three outcomes: a non-empty list is shown as rows; an empty list, for example error
			// 0 with an empty tasklist, gives the no-data toast; null, from an empty response or a
			// nonzero error, gives the network toast.
			if (tempList != null && tempList.size() > 0) {
				mAdapter = new MoreAwardTaskAdapter(MoreAwardTaskActivity.this, tempList);
		        lvListView.setAdapter(mAdapter);
		        mListItems = tempList;
			} else {
				if (tempList != null) {
					TipsUtil.showNoDataToast(MoreAwardTaskActivity.this);
				} else {
					TipsUtil.showNetToast(MoreAwardTaskActivity.this);
				}
			}
		}
	}
}
