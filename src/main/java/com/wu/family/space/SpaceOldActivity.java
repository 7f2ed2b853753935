/*
 * Shows the user's spaces as a paged list loaded from the server. Below the list sit a local-photo
 * row, an add-space row and a loading/no-data footer. executeTask resets paging and starts
 * GetSpacePersonTask, which fetches a page through getInfoMapAndList on a background thread. The
 * task then either replaces the adapter (first page) or appends to spacelist (later pages).
 * ScrollListener starts later pages when scrolling stops near the end, with page, flag and
 * isLoading as the shared paging state. The broadcast receiver and mHandler run an idle timer that
 * sends "no_operation_broadcast_action" after timeOutShow ms while isActivityGetFocus stays true.
 */
package com.wu.family.space;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BasePhotoActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.dailytopic.SpaceWaterfallLocalActivity;
import com.wu.family.more.MoreActivity;
import com.wu.family.publish.IConfigInfo;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.SDcardMediaUtil;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.utils.json.MapBean;
import com.wu.family.utils.json.StringUtil;
import com.wu.family.utils.ze.LoadSDcardImageMgr;
import com.wu.family.views.FooterView;
import com.wu.family.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class SpaceOldActivity extends BasePhotoActivity implements View.OnClickListener{
	
	private PinnedHeaderListView lvListView;
	private ImageButton btnSetting;
	private LinearLayout llLlTitle;
	private TextView tvTvTitle;
	private TextView tvTips;
	
	/**
	 * Replaced on each first-page load, and when the first space is created before any page
	 * loaded; ScrollListener reads its count to decide paging.
	 */
	private SpaceListOldAdapter mAdapter;
	private FooterView footerView;
	private int[] drawableIds;
	private UserInfo userInfo;
	
	/**
	 * Stays null until a first page with items arrives; later pages are appended to it, new spaces
	 * are added to it, and the add-space dialog checks names against it.
	 */
	private List<Map<String, Object>> spacelist;
	/**
	 * Filled on the background thread only when the server returns error 0, and never cleared
	 * afterwards; onPostExecute treats null or empty as a network failure.
	 */
	private Map<String, Object> personInfoMap;
	private List<MapBean> fmemberlist;
	private View tailView;
	private View localView;
	private TextView tvLocalPhoto;
	private ImageView ivLocalSpaceIcon;
	
	private SharedPreferences share;
	
	/**
	 * Sent to the server with each request; raised by one in onPreExecute for each later page and
	 * lowered again if that page fails.
	 */
	private int page = 1;//默认页数
	/**
	 * 0 means the next load replaces the list and may show the dialog; 1 means it appends the next
	 * page.
	 */
	private int flag = 0;//测试是否已经执行一次加载了,只要执行了就到flag=1了

	/**
	 * Keeps ScrollListener from starting a second page load while one is running.
	 */
	private boolean isLoading = false;
	/**
	 * Only the very first load shows the loading dialog; pull-to-refresh and broadcast refreshes
	 * load without it.
	 */
	private boolean isFirstLoading = true;
	
	/**
	 * True between onStart/onResume and onPause/onStop; the idle timer broadcasts only while it is
	 * true.
	 */
	public boolean isActivityGetFocus = false;
	/**
	 * Idle delay in milliseconds before the no-operation broadcast.
	 */
	private int timeOutShow = 8000;
	
	/**
	 * Counts profile items still unset (a username that is not a mobile number, a default or empty
	 * avatar); shown in tvTips.
	 */
	private int notSetCount = 0;

	/***
	 * 屏幕保存的handler，发送空屏幕保存通知
	 */
	private Handler mHandler=new Handler(){
		// Message 1 is the idle timer; it is dropped if focus was lost while it was pending.
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1 && isActivityGetFocus){
				Intent i = new Intent("no_operation_broadcast_action");
	            sendBroadcast(i);
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * The footer views are inflated before initView because initView attaches them to the list;
	 * the receiver is registered before the first load.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置友盟反馈错误，在线更新
        MobclickAgent.onError(this);
        MobclickAgent.update(this);
        MobclickAgent.setUpdateOnlyWifi(false);
        
        setContentView(R.layout.space);
        userInfo = UserInfo.getInstance(this);
        tailView = LayoutInflater.from(this).inflate(R.layout.space_list_item_tail, null);
        localView = LayoutInflater.from(this).inflate(R.layout.space_list_item, null);
        
        initView();
        initEvent();
        registerBroadcastReceiver();
        executeTask();
    }
	
	/**
	 * Starts, restarts or cancels the idle timer, updates the unset-items tip, and scrolls or
	 * refreshes the list in response to app broadcasts.
	 */
	BroadcastReceiver mReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try{
			String action = intent.getAction();
			if(action.equals("SpaceNewScreenSaver")){
				mHandler.sendEmptyMessageDelayed(1, timeOutShow);
			}
			if(action.equals("no_space_broadcast_action")){
				isActivityGetFocus = true;
				// Removing pending messages first keeps only one idle timer queued.
				mHandler.removeMessages(1);
				mHandler.sendEmptyMessageDelayed(1, timeOutShow);
			}
			if(action.equals("off_space_broadcast_action")){
				isActivityGetFocus = false;
				mHandler.removeMessages(1);
			}
			if(action.equals("setting_more_broadcast_action")){
				// Each settings broadcast counts one item as done; once the count reaches zero or
				// below the tip is hidden.
				notSetCount--;
				if(notSetCount>0){
					tvTips.setText( notSetCount+"项未设置");
					tvTips.setVisibility(View.VISIBLE);
				}else{
					tvTips.setVisibility(View.GONE);
				}
			}
			
			if(action.equals("space_press_again_broadcast_action")){//双击滚动并刷新
				// Before any list has loaded, the press goes straight to a refresh.
				if(spacelist != null && lvListView.getFirstVisiblePosition() != 0){//先滚动
					lvListView.setSelection(0);
				}else{//已经在顶部就刷新
					executeTask();
				}
			}else if(action.equals("space_refresh_broadcast_action")) {
				executeTask();//刷新空间列表
			}
			} catch (Exception e) {
				Log.d("Output:", e.toString());
			}
		}
    };
	
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives for the whole activity.
     */
    private void registerBroadcastReceiver(){
    	IntentFilter filter = new IntentFilter();
		filter.addAction("setting_more_broadcast_action");
		filter.addAction("no_space_broadcast_action");
		filter.addAction("off_space_broadcast_action");
		filter.addAction("space_press_again_broadcast_action");
		filter.addAction("space_refresh_broadcast_action");
		registerReceiver(mReciever, filter);
    }
    
    
    /**
     * Resets paging so the task loads page 1 and replaces the list; clearing isLoading lets scroll
     * loading run again afterwards.
     */
    private void executeTask(){
    	page = 1;
    	flag = 0;
    	isLoading = false;
    	new GetSpacePersonTask().execute();	
    }
    
	private void initView(){
		llLlTitle = (LinearLayout)findViewById(R.id.llTitle);
		tvTvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTips = (TextView)findViewById(R.id.tvTips);
		btnSetting = (ImageButton)findViewById(R.id.btnSetting);
		lvListView = (PinnedHeaderListView)findViewById(R.id.listView);
		
		((TextView)localView.findViewById(R.id.tvSpaceName)).setText("本地相册");
		tvLocalPhoto = (TextView)localView.findViewById(R.id.tvPhoto);
		ivLocalSpaceIcon = (ImageView)localView.findViewById(R.id.ivSpaceIcon);

		// Footers are added before setAdapter, which older Android ListView versions require; the
		// order puts the local album first, then the add-space row, then the loading footer.
		lvListView.addFooterView(localView);//footer
		lvListView.addFooterView(tailView);//footer
		footerView = new FooterView(SpaceOldActivity.this);
		footerView.hideAll();//开始先隐藏
		lvListView.addFooterView(footerView.getFooter());//footerview
		// Starts with no data; the real adapter is installed once the first page arrives.
		mAdapter = new SpaceListOldAdapter(SpaceOldActivity.this, null);
		lvListView.setAdapter(mAdapter);
		lvListView.setPinnedHeaderView(getLayoutInflater().inflate(R.layout.listview_section_head, lvListView,false));
		lvListView.setonRefreshListener(new PinnedHeaderListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				executeTask();
			}
		});
		lvListView.setOnTouchListener(new TouchListener());
		share = getSharedPreferences("user.config", Context.MODE_PRIVATE);

		// Each failed profile check adds one to the unset count, so the tip can read 0, 1 or 2
		// items.
		if(!StringUtil.isMobileNO(userInfo.getUserName()))	//用户名不是手机号码
			notSetCount++;
		if(userInfo.getAvatarPath().equals("") || userInfo.getAvatarPath().contains("default"))	//头像
			notSetCount++;
		if(notSetCount > 0){
			tvTips.setText(notSetCount+"项未设置");
			tvTips.setVisibility(View.VISIBLE);
		}
		// The photo count comes from the device's image list, and only the first path is handed to
		// the image loader for the row icon.
		ArrayList<String> filePaths = SDcardMediaUtil.getImagesPathList(this);
		tvLocalPhoto.setText("照片:  "+filePaths.size()+"张");
		if(filePaths.size()>0){
			
			LoadSDcardImageMgr.getInstance().loadDrawble(filePaths.get(0), ivLocalSpaceIcon, null);
		}
	}
	
	private void initEvent(){
		btnSetting.setOnClickListener(this);
		tvTips.setOnClickListener(this);
		tailView.setOnClickListener(this);
		localView.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		// The idle timer is cancelled through off_space while the create dialog is open; the
		// dismiss listener sends no_space to restart it.
		if(v == tailView){
			Intent i = new Intent("off_space_broadcast_action");
			sendBroadcast(i);
			final EditText etEditText = new EditText(this);
			etEditText.setHint(getResources().getString(R.string.dialog_hint_create_space));
			etEditText.setSingleLine();
			etEditText.setTextSize(16);
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.space_add))
				.setView(etEditText)
				.setNegativeButton(getString(R.string.dialog_button_cancel),null)
				.setPositiveButton(getResources().getString(R.string.dialog_button_send), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Every entry with the same name shows a toast and sets isExist, which
						// blocks the request; a name that is blank after trimming only shows the
						// hint.
						boolean isExist = false;
						String name = etEditText.getText().toString().trim();
						if(!name.equals("")){
							if(spacelist != null){
								for(Map<String, Object> map : spacelist){
									if(name.equals((String)map.get("tagname")))
									{
										Toast.makeText(SpaceOldActivity.this,"此空间名已经存在！", Toast.LENGTH_SHORT).show();
										isExist = true;
									}
								}
							}
							if(!isExist)
								new postSpaceNameTask(name).execute();
						}else{
							Toast.makeText(SpaceOldActivity.this,R.string.dialog_hint_create_space,Toast.LENGTH_SHORT).show();
						}
						// The dialog is dismissed on every path, which also restarts the idle
						// timer through the dismiss listener.
						dialog.dismiss();
					}
				}).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {  
				@Override  
				public void onDismiss(DialogInterface dialog) { 
					Intent i = new Intent("no_space_broadcast_action");
					sendBroadcast(i);
				}  
			});  
			dialog.show();
		}else if(v == btnSetting || v == tvTips){
			Intent intent = new Intent(SpaceOldActivity.this,MoreActivity.class);
			startActivity(intent);
			// Clearing focus before leaving keeps the pending idle message from broadcasting.
			isActivityGetFocus = false;
		}else if(v == localView){
			Intent intent = new Intent(SpaceOldActivity.this,SpaceWaterfallLocalActivity.class);
			intent.putExtra("uid", userInfo.getUid());
			// The local album is opened with an empty tag id and the fixed local album title.
			intent.putExtra("tagid", "");
			intent.putExtra("tagname", "本地相册");
			startActivity(intent);
		}
	}
	
	//加载空间列表信息
	class GetSpacePersonTask extends AsyncTask<Object, Object, String> {
		/**
		 * Filled by doInBackground and read in onPostExecute: null means the request failed, empty
		 * means no more spaces.
		 */
		List<Map<String, Object>> tempList;
		@Override
		protected void onPreExecute() {
			// Later pages raise page before the request runs, e.g. after the first load page is 1
			// and flag is 1, so a scroll load asks for page 2.
			if(flag == 0){
				if(isFirstLoading){
					showLoadingDialog();
				}
			}else{
				page = page + 1;
			}
			isLoading = true;
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Object... params) {
			// The result travels through tempList and personInfoMap rather than the return value.
			tempList = getInfoMapAndList();
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			lvListView.onRefreshComplete();
			isLoading = false;
			if(flag == 0){
				if(isFirstLoading){
					isFirstLoading = false;
					hideLoadingDialog();
				}
				// Each first-page load, including refreshes, queues the idle timer.
				mHandler.sendEmptyMessageDelayed(1, timeOutShow);
			}
			if(personInfoMap != null && personInfoMap.size() > 0){
				if(tempList != null && tempList.size() > 0){//有数据
					if(flag == 0){
						// A fresh adapter and a fresh ScrollListener on each first page reset
						// ScrollListener's isOver, so paging resumes after a refresh.
						mAdapter = new SpaceListOldAdapter(SpaceOldActivity.this, tempList);
						lvListView.setAdapter(mAdapter);
						lvListView.setOnScrollListener(new ScrollListener());
						spacelist = tempList;
						// Adding a photo to a space opens the photo picker with a config tagged
						// with that space name and joined to the topic.
						mAdapter.setOnAddPhotoInterface(new SpaceListOldAdapter.OnAddPhotoInterface() {
							@Override
							public void onAddPhoto(String tagName) {
								IConfigInfo configInfo = new IConfigInfo();
								configInfo.setIdtype("photoid");
								configInfo.setTagname(tagName);
								configInfo.setJoinTopic(true);
								showSelPhotoDialogToPub(configInfo, null, false);
							}
						});
						flag = 1;
					}else{//不是第一
						spacelist.addAll(tempList);
						mAdapter.notifyDataSetChanged();
					}
				}else if(tempList != null){//有请求，但是没有数据，就显示没有数据
					footerView.showNoData();
				}else {//请求失败就显示网络异常
					// A failed later page rolls page back, e.g. page 3 fails, page returns to 2,
					// and the next scroll load asks for page 3 again.
					if(flag != 0){
						page = page - 1;
					}
					footerView.hideAll();
					TipsUtil.showNetToast(SpaceOldActivity.this);
				}
			}else{
				TipsUtil.showNetToast(SpaceOldActivity.this);
			}
		}
	}
	
	/**post空间名*/
	class postSpaceNameTask extends AsyncTask<Integer, Integer, String>{
		
		String tagname;
		String jsonStr;
			
		public postSpaceNameTask(String tagname) {
			this.tagname = tagname;
		}

		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postSpaceName(tagname);
			return null;
		}

		protected void onPostExecute(String result) {
			hideLoadingDialog();
			// A null or blank response counts as an upload failure; a JSON parse error shows the
			// same toast through the catch below.
			if (jsonStr == null||"".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(SpaceOldActivity.this);
			} else {
				try {
					JSONObject resultObj = new JSONObject(jsonStr);
					int error = resultObj.getInt("error");
					if (error == 0) {
						JSONObject data = resultObj.getJSONObject("data");
						HashMap<String, Object> item = new HashMap<String, Object>();
						item.put("tagid", data.getString("tagid"));
						item.put("tagname", data.getString("tagname"));
						item.put("uid", UserInfo.getInstance(getApplicationContext()).getUid());
						item.put("blognum", "0");
						item.put("photonum", "0");
						item.put("eventnum", "0");
						item.put("videonum", "0");
						item.put("dateline", TimeUtil.transTime(System.currentTimeMillis()));
						item.put("avatarPath", "");
						
						// When no page has loaded yet, a list and adapter are created here so the
						// new space appears.
						if(spacelist == null){
							spacelist = new ArrayList<Map<String, Object>>();
							mAdapter = new SpaceListOldAdapter(SpaceOldActivity.this, spacelist);
							lvListView.setAdapter(mAdapter);
						}
						spacelist.add(item);
						mAdapter.notifyDataSetChanged();
						Toast.makeText(SpaceOldActivity.this,"创建空间成功！",Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(SpaceOldActivity.this);
				}
			}
		}
	}
	

	/**post空间名*/
	private String postSpaceName(String tagname) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("tagname", tagname);
		map.put("tagsubmit","1");//创建空间自定义字段
		map.put("m_auth",Urls.M_AUTH);
		
		String url = Urls.getGreatSpace();
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		String resultStr = NetHelper.post(url, requestList);
		return resultStr;
	}
	
	/**
	 * Returns null when the response is null, empty or carries a non-zero error; returns an empty
	 * list when the space array is empty or parsing fails early. If parsing throws midway, the
	 * entries read so far are returned.
	 */
	private List<Map<String, Object>> getInfoMapAndList(){
		
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getSpacePerson("",page));
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		
		if(jsonStr!=null && !"".equals(jsonStr)){
			try {
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if(error != 0)
					return null;
				
				JSONObject jsonObj = resultData.getJSONObject("data");
				// Written on the background thread and read later by onPostExecute on the UI
				// thread.
				personInfoMap = new HashMap<String, Object>();
				personInfoMap.put("uid", jsonObj.getString("uid"));
				personInfoMap.put("name", jsonObj.getString("name"));
				personInfoMap.put("vipstatus", jsonObj.getString("vipstatus"));
				// The avatar URL has "small" swapped for "middle".
				personInfoMap.put("avatar",jsonObj.getString("avatar").replace("small", "middle"));
				personInfoMap.put("birthday",jsonObj.getString("birthday"));
				personInfoMap.put("feeds",jsonObj.getString("feeds"));
				personInfoMap.put("fmembers",jsonObj.getString("fmembers"));
				data = new ArrayList<Map<String, Object>>();
				JSONArray dataArr = jsonObj.getJSONArray("spacelist");
				int num = dataArr.length();
				for(int i =0;i<num;i++){
					JSONObject temp = dataArr.getJSONObject(i);
					Map<String, Object> item = new HashMap<String, Object>();
					item.put("tagid", temp.getString("tagid"));
					item.put("tagname", temp.getString("tagname"));
					item.put("uid", temp.getString("uid"));
					item.put("blognum", temp.getString("blognum"));
					item.put("photonum", temp.getString("photonum"));
					item.put("eventnum", temp.getString("eventnum"));
					item.put("videonum", temp.getString("videonum"));
					item.put("dateline", TimeUtil.transTime(temp.getInt("dateline")));
					
					String pic = temp.getString("pic");
					// Everything from the first "!" on is replaced, e.g. "a.jpg!x" becomes
					// "a.jpg!220X220".
					if(pic.contains("!"))
						pic = pic.replaceAll("!.*","!220X220");
					// A picture path containing "familyday.jpg" is replaced with an empty path.
					if(pic.contains("familyday.jpg"))
						pic = "";
					
					item.put("avatarPath", pic);
					data.add(item);
				}
				try {
					// Member parsing has its own try block, so a failure there leaves the space
					// list intact.
					fmemberlist = JsonParse.parseToListMap(JsonParse.getString("fmemberlist", jsonObj));
				} catch (Exception e) {
					e.printStackTrace();
				}		
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			return null;
		}

		return data;
	}
	
	//图片资源处理和释放
	public void destroyBitmaps(List<Map<String, Object>> listItems){
		Log.i("WuActivity", "destroyBitmaps!");
		List<Map<String, Object>> datas = listItems;
		if (datas != null){
			for(Map<String, Object> data : datas){
				if((Bitmap)data.get("avatar") != null)
					((Bitmap)data.get("avatar")).recycle();
				if((Bitmap)data.get("image1") != null)
					((Bitmap)data.get("image1")).recycle();
				if((Bitmap)data.get("image2") != null)
					((Bitmap)data.get("image2")).recycle();
				if((Bitmap)data.get("image3") != null)
					((Bitmap)data.get("image3")).recycle();
			}
			datas.clear();
		}
		mAdapter = null;
		
		System.gc();
	}
	
	/**
	 * Back is reported as unhandled without calling super, so this activity does not act on it;
	 * other keys get the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}else
			return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The receiver is unregistered first so no broadcast can touch the list while its items are
	 * being cleared.
	 */
	protected void onDestroy() {
		if(mReciever != null)
			unregisterReceiver(mReciever);
		destroyBitmaps(spacelist);
		super.onDestroy();
	}
	@Override
    public void onResume() {
    	isActivityGetFocus = true;
        super.onResume();
        MobclickAgent.onResume(this);
    }
	
	@Override
	protected void onRestart() {	//从暂停状态恢复
		super.onRestart();
		isActivityGetFocus = true;
	}
	@Override
	protected void onStart() {
		super.onStart();
		isActivityGetFocus = true;
	}
	@Override
	protected void onStop() {
		super.onStop();
		isActivityGetFocus = false;
	}
	
	@Override
    public void onPause() {
        super.onPause();
		isActivityGetFocus = false;
        MobclickAgent.onPause(this);
    }
	
	/**
	 * Each move compares the new y with the previous one: a downward finger move (y rising, e.g.
	 * 100 to 112) broadcasts menu show, anything else, including no change, broadcasts menu
	 * dismiss. Returning false lets the list still scroll.
	 */
	class TouchListener implements View.OnTouchListener{

		private int mMotionY;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
					int y = (int)event.getY();
				    switch(event.getAction()){
				    case MotionEvent.ACTION_DOWN:
				    	mMotionY = (int)event.getY();
				    	break;
				    case MotionEvent.ACTION_MOVE: 
				    	if(y-mMotionY > 0){
				    		Intent i = new Intent("menu_show_broadcast_action");
							sendBroadcast(i);
				    	}else{
				    		Intent i = new Intent("menu_dismiss_broadcast_action");
							sendBroadcast(i);
				    	}
				    	mMotionY = (int)event.getY();
				    	break; 
				    default:
				    	break;
				    }
				    return false;
			}
	}
	//==================================footer的滚动监听================================
	private class ScrollListener implements AbsListView.OnScrollListener{

		private int listViewLastItem = 0;//listview最后一个可见的item
		private boolean isOver = false;
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// The pinned section header is repositioned on every scroll event.
			if(view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView)view).configureHeaderView(firstVisibleItem);
			}
			
			// Marks the list as finished when the item count is zero or not a multiple of the page
			// size of 10. For example, 23 items gives 23 % 10 = 3, so paging stops. isOver
			// never goes back to false, but each first load installs a fresh listener.
			if(mAdapter.getCount() % 10 > 0 || mAdapter.getCount() == 0){
				footerView.hideAll();
				isOver = true;
			}
			
			//被加载的时候要不断的获取最后一条可见的position
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page only when paging is not over, no load is running, scrolling has
			// stopped and the last visible index is within 5 of the end, e.g. 20 items loads once
			// index 15 or later is visible.
			if(isOver == false && !isLoading){
				//如果listview未加载且最后一个可见是大于最大的5以内就加载
				if(listViewLastItem >= mAdapter.getCount()-5 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						footerView.showLoading();
						new GetSpacePersonTask().execute();
				}
			}
		}
	}
}
