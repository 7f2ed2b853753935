/*
 * Shows the family members of the user named by the "uid" extra, or of the current user when it is
 * absent, and lets one member be picked. onCreate builds the views and starts GetFamilyListTask.
 * Its background step calls getListData, which fetches and parses the member JSON and also sets
 * the name, fmembers and avatarUrl fields. Its UI step then fills the header and installs an
 * adapter. Tapping a row either hands a RecomCardMsg back as the activity result when isFromDialog
 * is set, or opens a message dialogue carrying the forwarded extras. Both paths finish the
 * activity, and onDestroy recycles the row bitmaps.
 */
package com.wu.family.more;

import android.app.Activity;
import android.content.Context;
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
import com.wu.family.message.MsgDialogueDetailActivity;
import com.wu.family.model.RecomCardMsg;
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

public class MoreFamilyListSelectActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout llLlTitle;//顶部栏
	private ImageView ivIvAvatar;//用户头像
	private LinearLayout llLlUserInfo;//信息容器
	private TextView tvTvUserName;//用户姓名
	private TextView tvTvNickName;//昵称
	private TextView tvTvFamilyNum;//会员数量
	private TextView tvTitle;//头部标题
	private ListView lvListView;
	private LinearLayout llLlBottom;//底部栏
	private ImageButton ibBtnBack;//返回按钮
	private ImageButton ibBtnAdd;//添加会员
	
	private Context context;	
	private MoreFamilyListSelectAdapter mAdapter;
	private FooterView footerView;
	private List<Map<String,Object>> mListItems;	
	private int page = 1;
	private int flag = 0;
	private String uid;
	private String name;
	private String fmembers;
	private String avatarUrl;
	
	private boolean isLoading = false;
	private boolean isFromDialog = false;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
        setContentView(R.layout.more_familylist_select);
        uid = getIntent().getStringExtra("uid");
        // A missing extra becomes "" so the equals check in initView and the URL builder get a
        // non-null value; "" selects the signed-in user's own profile.
        uid = uid == null ? "" : uid;
        isFromDialog = getIntent().getBooleanExtra("isFromDialog", false);
        context = this;
        UserInfo userInfo = UserInfo.getInstance(MoreFamilyListSelectActivity.this);
        initView();
        initEvent();
        executeTask();
	}		
    
	//加载组件
	private void initView(){
		llLlTitle = (LinearLayout)findViewById(R.id.llTitle);
		ivIvAvatar = (ImageView)findViewById(R.id.ivAvatar);
		llLlUserInfo = (LinearLayout)findViewById(R.id.llUserInfo);
		tvTvUserName = (TextView)findViewById(R.id.tvUserName);
		tvTvNickName = (TextView)findViewById(R.id.tvNickName);
		tvTvFamilyNum = (TextView)findViewById(R.id.tvFamilyNum);
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		lvListView = (ListView)findViewById(R.id.listView);
		llLlBottom = (LinearLayout)findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton)findViewById(R.id.btnBack);
		ibBtnAdd = (ImageButton)findViewById(R.id.btnAdd);
		ibBtnAdd.setVisibility(View.GONE);
		
		tvTitle.setText("选择家人");
		
		footerView = new FooterView(MoreFamilyListSelectActivity.this);

		// Starts with null data, so getCount returns 0 and the list stays empty until the first
		// task result swaps in a new adapter.
		mAdapter = new MoreFamilyListSelectAdapter(MoreFamilyListSelectActivity.this, null);
		lvListView.setAdapter(mAdapter);

		// For the own-profile case the header shows the locally stored name and avatar at once; a
		// successful, non-empty load overwrites them in onPostExecute.
		if(uid.equals("")){//个人资料
			tvTvUserName.setText(UserInfo.getInstance(MoreFamilyListSelectActivity.this).getName());
			//头像
	        LoadAvatarBmpMgr loadBmp  = LoadAvatarBmpMgr.getInstance();
	        Bitmap bitmap = loadBmp.loadBitmap(UserInfo.getInstance(MoreFamilyListSelectActivity.this).getAvatarPath(), ivIvAvatar, null);
	        ivIvAvatar.setImageBitmap(bitmap);
		}
	}

	//绑定事件
	private void initEvent(){
        
        llLlTitle.setOnClickListener(this);	//顶部栏
        ivIvAvatar.setOnClickListener(this);//头像
        llLlUserInfo.setOnClickListener(this);//信息容器
        tvTvUserName.setOnClickListener(this);//姓名
        tvTvNickName.setOnClickListener(this);//昵称
        tvTvFamilyNum.setOnClickListener(this);//会员数量
        tvTitle.setOnClickListener(this);//标题
        llLlBottom.setOnClickListener(this);//底部
        
        ibBtnBack.setOnClickListener(this);//返回按钮
        ibBtnAdd.setOnClickListener(this);//添加会员
	}

	//响应事件
	public void onClick(View v){
		// Only the back and add buttons act; the other views registered in initEvent fall through
		// and do nothing.
		if(v == ibBtnBack){//返回按钮
			finish();
		}else if(v == ibBtnAdd){//添加会员
			Intent intent = new Intent(MoreFamilyListSelectActivity.this, MoreInviteActivity.class);
			startActivity(intent);
		}
	}
	
	//执行网络通信任务
    private void executeTask() {
    	GetFamilyListTask task = new GetFamilyListTask();
    	task.execute();
    }
    
    //获取数据
	private List<Map<String, Object>> getListData(){
		String jsonStr = "";
			
		jsonStr = NetHelper.getDateByHttpClient(Urls.getFamilymembers(uid));
		List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();		
		//头像
        Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.head_70);
		if(jsonStr != null && !jsonStr.equals("")){
			try{
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				JSONObject jsonObj;
				if(error == 0){
					jsonObj = resultData.getJSONObject("data");
					
					name = jsonObj.getString("name");
					fmembers = jsonObj.getString("fmembers");
					avatarUrl = jsonObj.getString("avatar");
		    		JSONArray fmemberlist = jsonObj.getJSONArray("fmemberlist");
		    		int num = fmemberlist.length();
		    		for(int i =0;i < num;i++){
		    			JSONObject temp = fmemberlist.getJSONObject(i);
		    			Map<String,Object> item = new HashMap<String,Object>();	
		    			item.put("uid", temp.getString("uid"));    			
		    			item.put("name", temp.getString("name"));    		
		    			item.put("username", temp.getString("username"));   
		    			item.put("vipstatus", temp.getString("vipstatus"));
		    			item.put("note", temp.getString("note"));
		    			// A JSON null for feeds becomes "0" so the row text shows a number; other
		    			// fields read with getString keep org.json's "null" text, which the
		    			// adapter checks for on "note".
		    			item.put("feeds", temp.isNull("feeds") ? "0" : temp.getString("feeds"));
		    			item.put("fmembers", temp.getString("fmembers"));
		    			item.put("birthday", temp.getString("birthday"));	  
		    			item.put("avatar", defaultImage);
		    			// Swaps every "small" in the URL for "middle", e.g. ".../x_small.jpg"
		    			// becomes ".../x_middle.jpg", so rows and the result use the larger image.
		    			item.put("avatarPath", temp.getString("avatar").replace("small", "middle"));
		    			data.add(item);
		    		}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		} else{
			// Null here is distinct from an empty list: onPostExecute shows the network toast for
			// null and the no-data toast for an empty list.
			data = null;
		}		
		return data;
	}	

	//清理内存
	public void destroyBitmaps(List<Map<String, Object>> listItems) {
		Log.i("WuActivity", "destroyBitmaps!");
		List<Map<String, Object>> datas = listItems;
		if (datas != null) {
			for (Map<String, Object> data : datas) {
				if(((Bitmap)data.get("avatar"))!=null){
					((Bitmap)data.get("avatar")).recycle();
				}
				if((Bitmap)data.get("image1")!=null){
					((Bitmap)data.get("image1")).recycle();	
				}
				if((Bitmap)data.get("image2")!=null){
					((Bitmap)data.get("image2")).recycle();
				}	
				if((Bitmap)data.get("image3")!=null){
					((Bitmap)data.get("image3")).recycle();
				}	
			}
			datas.clear();
		}
		mAdapter = null;
		System.gc();
	}

	@Override
	protected void onDestroy() {
		// mListItems is still null when no load succeeded; destroyBitmaps accepts that.
		destroyBitmaps(mListItems);	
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

	/**
	 * 网络请求返回列表数据
	 *
	 **/
	class GetFamilyListTask extends AsyncTask<Object, Object, String> {
		/**
		 * Written by doInBackground and read by onPostExecute; AsyncTask makes the worker's writes
		 * visible on the UI thread.
		 */
		List<Map<String,Object>> tempList;
		
        @Override
        protected void onPreExecute() {
        	// flag 0 marks the first load, which blocks with the loading dialog; any later run
        	// only advances page.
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
            if(flag == 0){
            	hideLoadingDialog();
            }
        	
			// Three outcomes: a non-empty list is shown, an empty list gives the no-data toast,
			// and null gives the network toast.
			if(tempList != null && tempList.size() > 0){
				if(flag == 0){	
					tvTvUserName.setText(name != null ? name : "");
					// Builds the count label from the server string, e.g. fmembers "5" gives
					// "共5人".
					tvTvFamilyNum.setText("共" + fmembers + "人");
					//头像
			        LoadAvatarBmpMgr loadBmp  = LoadAvatarBmpMgr.getInstance();
			        Bitmap bitmap = loadBmp.loadBitmap(avatarUrl, ivIvAvatar, null);
			        ivIvAvatar.setImageBitmap(bitmap);
					
					
					// Replaces the empty placeholder adapter. The click handler reads mListItems,
					// which is assigned below in the same UI-thread step, so it is set before any
					// row can be tapped.
					mAdapter = new MoreFamilyListSelectAdapter(MoreFamilyListSelectActivity.this,tempList);
					mAdapter.setOnMyItemClickListener(new MoreFamilyListSelectAdapter.OnItemClickInterface() {
						public void onItemClick(View v, int position) {
							Map<String,Object> map = mListItems.get(position);
							// Dialog mode returns the chosen member as a RecomCardMsg with
							// RESULT_OK instead of starting a new screen.
							if(isFromDialog){
								Intent intent = new Intent();
								RecomCardMsg model = new RecomCardMsg();
								model.setUid((String)map.get("uid"));
								model.setAvatar((String)map.get("avatarPath"));
								model.setName((String)map.get("name"));
								model.setUsername((String)map.get("username"));
								model.setVipstatus((String)map.get("vipstatus"));
								intent.putExtra("RecomCardModel", model);
								MoreFamilyListSelectActivity.this.setResult(Activity.RESULT_OK, intent);
							}else{
								// Chat mode opens a new dialogue with empty pmid and lastdateline,
								// passing through any message, feed or card model this screen was
								// started with.
								Intent intent = new Intent(context, MsgDialogueDetailActivity.class);
								intent.putExtra("touid", (String)map.get("uid"));
								intent.putExtra("name", (String)map.get("name"));
								intent.putExtra("avatarPath", (String)map.get("avatarPath"));
								intent.putExtra("pmid", "");
								intent.putExtra("lastdateline", "");
								intent.putExtra("MsgEntity", getIntent().getSerializableExtra("MsgEntity"));
								intent.putExtra("RecomFeedModel", getIntent().getSerializableExtra("RecomFeedModel"));
								intent.putExtra("RecomCardModel", getIntent().getSerializableExtra("RecomCardModel"));
								startActivity(intent);
							}
							// Runs for both branches, so a single tap always closes the picker.
							MoreFamilyListSelectActivity.this.finish();
						}
					});
					lvListView.setAdapter(mAdapter);
					// The adapter and mListItems now share one list instance. Setting flag to 1
					// makes later runs append to it rather than rebuild the header.
					mListItems = tempList;
					
					//加载完毕
					flag=1;
				}else{
					// Appending to the shared list is enough; notifyDataSetChanged makes the
					// adapter pick up the new rows.
					mListItems.addAll(tempList);
					mAdapter.notifyDataSetChanged();
				}
			}else if(tempList != null){
	        	TipsUtil.showNoDataToast(MoreFamilyListSelectActivity.this);
	        }else{
	        	TipsUtil.showNetToast(MoreFamilyListSelectActivity.this);
	        }
        }
    }
	
	//滚动加载更多
    private class ScrollListener implements AbsListView.OnScrollListener {
		private int listViewLastItem = 0;
		private boolean isOver = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {	
			if(mAdapter.getCount() % page > 0 || mAdapter.getCount() == 0){
				footerView.hideAll();
				isOver = true;
			}
			listViewLastItem = firstVisibleItem + visibleItemCount -1;
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {			
			// 当不滚动
			if(isOver == false && isLoading == false){
				if ( listViewLastItem >= mAdapter.getCount() - 5
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					footerView.showLoading();
					GetFamilyListTask task = new GetFamilyListTask();
					task.execute();
					
				}
			}
		}
	}
	

}
