/*
 * Shows and sends the private-message conversation between the signed-in user and one other user
 * (touid). onCreate either sends a model passed in the intent right away or calls executeTask,
 * which runs GetDialogDetailTask to fetch the first page through getDialogDetailData on a
 * background thread. Scrolling to the top fetches older pages and puts them in front of the list.
 * postMessageTask adds a "sending" row to the list, uploads a bitmap first if there is one, posts
 * the message, then marks the row "success" or "fail". The tasks and listeners share page, flag,
 * isLoading and mListItems, and the static instance lets other code reach updateFromPushData and
 * isEqualCurrentUid.
 */
package com.wu.family.message;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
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
import com.wu.family.model.Msg;
import com.wu.family.model.RecomCardMsg;
import com.wu.family.model.RecomImageMsg;
import com.wu.family.more.MoreFamilyListSelectActivity;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.StringUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.utils.ze.LoadBitmapMgr;
import com.wu.family.views.FooterView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/** 私信(一个用户与另外某个用户之间的私信列表) */
public class MsgDialogueDetailActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Holds the running activity so code outside it can call its public methods; onDestroy clears
	 * it only if it still points at this object.
	 */
	public static MsgDialogueDetailActivity instance = null ;
	/**
	 * True from onResume until onStop, so it stays true while the activity is paused but still
	 * visible.
	 */
	public static boolean isActivityGetFocus = false ;
	
	private SharedPreferences share;
	private Context context;
	
	private LinearLayout llLlTitle;
	private ImageView ivIvAvatar;
	private LinearLayout llLlUserInfo;
	private TextView tvTvUserName;
	private TextView tvTvNickName;
	private TextView tvTvTime;
	private TextView tvTitle;
	
	private LinearLayout llMiddle;
	private ListView lvListView;
	
	private LinearLayout llLlBottom;
	private LinearLayout llLlBottom2;
	private ImageButton ibBtnBack;
	private EditText etEtMsg;
	private Button ibBtnFace;
	private ImageView ivMore;
	private ImageView ivPhoto;
	private ImageView ivPic;
	private ImageView ivCard;
	
	private FooterView footerView;

	private String touid;		// 对方的uid
	private String name;
	/**
	 * Filled from "touser" in getDialogDetailData and copied into each row this screen adds for a
	 * sent message.
	 */
	private String toVipstatus = "";
	private String avatarPath;

	/**
	 * fromAvatar and toAvatar are set once, on the first successful fetch, with "small" in the URL
	 * replaced by "middle".
	 */
	private String fromAvatar;	// 自己的头像地址
	private String toAvatar;	// 对方的头像地址
	/**
	 * Text from TimeUtil.transTime, taken from the latest fetch and shown in tvTvTime after the
	 * first page loads.
	 */
	private String lastmsgtime;
	
	/**
	 * Stays null until the first page returns at least one row. While it is null, new sends show a
	 * loading dialog and reload instead of adding a row. Each map holds msgfromid, msgtoid,
	 * dateline (seconds as int), message, fromVipstatus, toVipstatus and state ("sending",
	 * "success" or "fail").
	 */
	private List<Map<String, Object>> mListItems;
	private MsgDialogueDetailAdapter mAdapter;
	
	/**
	 * Page number of the next request. executeTask resets it to 1, and each later load raises it
	 * before fetching.
	 */
	private int page = 1;
	private int flag = 0;		// 是否是第一次获取用户信息 0为第一次 
	/**
	 * Set while GetDialogDetailTask runs so the scroll listener does not start a second fetch at
	 * the same time.
	 */
	private boolean isLoading = false; 	
	/**
	 * Request code used both to open the family selection screen and to recognise its result in
	 * onActivityResult.
	 */
	private static int CARD = 547231;		// 处理推荐别人的跳转
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
        MobclickAgent.setUpdateOnlyWifi(false);
		
		setContentView(R.layout.msg_dialog_detail);
		// Mode 0 is Context.MODE_PRIVATE; postMessageTask writes the "has_make_dialog" flag here.
		share = getSharedPreferences("user.config", 0);
		
		instance = this;
		context = this;
		UserInfo.getInstance(this);
		
		touid = getIntent().getStringExtra("touid");
		name = getIntent().getStringExtra("name");
		// Name and avatar path fall back to "" when the extras are absent.
		name = name != null ? name : "";
		avatarPath = getIntent().getStringExtra("avatarPath");
		avatarPath = avatarPath != null ? avatarPath : "";
		
		initView();
		initEvent();
		
		// The three extras are checked in this order and the first non-null one is sent as text
		// through its toString(). In that case the list is not fetched here: mListItems is null,
		// so postMessageTask shows a dialog and calls executeTask once the send succeeds.
		Msg fModel = (Msg) getIntent().getSerializableExtra("RecomFeedModel");
		Msg cModel = (Msg) getIntent().getSerializableExtra("RecomCardModel");
		Msg model = (Msg) getIntent().getSerializableExtra("MsgEntity");
		
		if(fModel != null){
			new postMessageTask(fModel.toString()).execute();
		}else if(cModel != null){
			new postMessageTask(cModel.toString()).execute();
		}else if(model != null){
			new postMessageTask(model.toString()).execute();
		}else{
			// Nothing to send, so the first page is loaded.
			executeTask();
		}
	}
	
	private void initView(){
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		ivIvAvatar = (ImageView) findViewById(R.id.ivAvatar);
		llLlUserInfo = (LinearLayout) findViewById(R.id.llUserInfo);
		tvTvUserName = (TextView) findViewById(R.id.tvUserName);
		tvTvNickName = (TextView) findViewById(R.id.tvNickName);
		tvTvTime = (TextView) findViewById(R.id.tvTime);
		tvTitle = (TextView) findViewById(R.id.title);
		
		llMiddle = (LinearLayout) findViewById(R.id.llMiddle);
		lvListView = (ListView) findViewById(R.id.listView);
		
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		etEtMsg = (EditText) findViewById(R.id.etMsg);
		ibBtnFace = (Button) findViewById(R.id.btnFace);
		ivMore = (ImageView) findViewById(R.id.ivMore);
		
		llLlBottom2 = (LinearLayout) findViewById(R.id.llBottom2);
		ivPic = (ImageView) findViewById(R.id.ivPic);
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		ivCard = (ImageView) findViewById(R.id.ivCard);
		
		// Shows the name from the intent until the first fetch replaces it with the server's name.
		tvTvUserName.setText((name != null)?name:"");
		
		// Only http URLs are loaded, so the "" default leaves the layout's image in place.
		if(avatarPath!=null&&avatarPath.startsWith("http://")) {
			ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap(avatarPath, ivIvAvatar, null));
		}
		
		footerView = new FooterView(this, true);
		footerView.hideAll();
		
		// Empty placeholder adapter so the list has an adapter before data arrives;
		// GetDialogDetailTask swaps in a real one.
		mAdapter = new MsgDialogueDetailAdapter(this, null, null, null, "");
		lvListView.setAdapter(mAdapter);
		lvListView.setSelectionAfterHeaderView();
	}
	
	private void initEvent(){
		llLlTitle.setOnClickListener(this);
		ivIvAvatar.setOnClickListener(this);
		llLlUserInfo.setOnClickListener(this);
		tvTvUserName.setOnClickListener(this);
		tvTvNickName.setOnClickListener(this);
		tvTvTime.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnFace.setOnClickListener(this);
		ivMore.setOnClickListener(this);
		llLlBottom2.setOnClickListener(this);
		ivPic.setOnClickListener(this);
		ivPhoto.setOnClickListener(this);
		ivCard.setOnClickListener(this);
		
		// Touching the input field hides the extra panel; returning false lets the EditText still
		// take focus and open the keyboard.
		etEtMsg.setOnTouchListener(new View.OnTouchListener() {
			 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				llLlBottom2.setVisibility(View.GONE);
				return false;
			}
		});
		// Touching the list hides both the panel and the keyboard; returning false keeps normal
		// scrolling.
		lvListView.setOnTouchListener(new View.OnTouchListener() {
			 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				llLlBottom2.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(llLlTitle.getWindowToken(), 0);
				}
				return false;
			}
		});
	}
	
	/**接收推送来的新消息 刷新界面数据*/
	public void updateFromPushData(Bundle bundle){
		// Before the first page has loaded, mListItems is null and the pushed message is not added
		// here.
		if(mListItems!=null){
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("msgfromid", bundle.getString("uid"));
			item.put("msgtoid", UserInfo.getInstance(this).getUid());
			// Current time in seconds cast to int, the same type getDialogDetailData stores from
			// the server's dateline.
			item.put("dateline", (int)(new Date().getTime()/1000));
			item.put("message", bundle.getString("msg"));
			item.put("fromVipstatus", "");
			item.put("toVipstatus", "");
			item.put("state", "success");
			
			mListItems.add(item);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	public boolean isEqualCurrentUid(String uid){
		// A null touid matches nothing.
		return (touid != null) ? touid.equals(uid) : false;
	}
	
	@Override
	public void onClick(View v) {
		if(v == ibBtnBack){
			finish();
		}else if(v == ibBtnFace){
			
			// Trimmed text is sent; blank input only shows a toast.
			String msg = etEtMsg.getText().toString().trim();
			if (!msg.equals("")) {
				new postMessageTask(msg).execute();
				etEtMsg.setText("");

				// 发送文本消息的时候 关闭键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(llLlTitle.getWindowToken(), 0);
				}
			} else {
				Toast.makeText(this, "请输入信息内容！", Toast.LENGTH_SHORT).show();
			}
		}else if(v == ivMore){
			// The ivMore button toggles the extra panel, and opening it closes the keyboard.
			if (llLlBottom2.isShown()) {
				llLlBottom2.setVisibility(View.GONE);
			} else {
				llLlBottom2.setVisibility(View.VISIBLE);

				// 显示更多面板时关闭键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(llLlTitle.getWindowToken(), 0);
				}
			}
		}else if(v == ivPic){
			Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
			intent.setType("image/*");
			// Request code 4321 is handled as a gallery pick in onActivityResult.
			startActivityForResult(intent, 4321);
			
		}else if(v == ivPhoto){
			
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File file = new File(FilesTool.ROOT_PATH, "familyicon_capture.jpg");
			// Any earlier capture file is removed first, so the exists() check in onActivityResult
			// reflects only this capture.
			if(file.exists()) file.delete();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			try{
				// ActivityNotFoundException is thrown when no app handles image capture, and the
				// user sees a toast.
				startActivityForResult(intent, 1234);
			}catch (ActivityNotFoundException e) {
				Toast.makeText(this, "你的手机没有安装照相机！", Toast.LENGTH_LONG).show();
			}
			
		}else if(v == ivCard){
			Intent intent = new Intent(this,MoreFamilyListSelectActivity.class);
			intent.putExtra("isFromDialog", true);
			startActivityForResult(intent,CARD);
		}
	}
	

	/**
	 * Puts paging back to the first-load state (page 1, flag 0) and starts a fresh fetch.
	 */
	private void executeTask() {
		page = 1;
		flag = 0;
		isLoading = false;
		new GetDialogDetailTask().execute();
	}

	/**
	 * Runs on the background thread. Returns null for an empty response or a non-zero error, and
	 * an empty list when "dialog" is missing or empty. If parsing throws part-way, the rows
	 * already added are returned.
	 */
	private List<Map<String, Object>> getDialogDetailData() {
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getDialogDetail("", touid, page));
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		if (jsonStr != null && !jsonStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(jsonStr);
				int error = resultData.getInt("error");
				if (error == 0) {
					JSONObject jsonObj = resultData.getJSONObject("data");
					
					JSONObject fromuser = jsonObj.getJSONObject("fromuser");
					String fromVipstatus = fromuser.getString("vipstatus");
					// Overwritten on every page fetch, including older pages.
					String lastmsgtime = TimeUtil.transTime(fromuser.getInt("lastmsgtime"));
					this.lastmsgtime = lastmsgtime;
					if (this.fromAvatar == null) {
						this.fromAvatar = fromuser.getString("avatar").replace("small", "middle");
					}

					JSONObject touser = jsonObj.getJSONObject("touser");
					// The other user's name from the server replaces the intent value each fetch.
					name = touser.getString("name");
					String toVipstatus = touser.getString("vipstatus");
					this.toVipstatus = toVipstatus;
					if (this.toAvatar == null) {
						this.toAvatar = touser.getString("avatar").replace("small", "middle");
					}
					
					if (!jsonObj.isNull("dialog")) {
						JSONArray dialogArr = jsonObj.getJSONArray("dialog");
						int num = dialogArr.length();
						for (int i = 0; i < num; i++) {
							JSONObject temp = (JSONObject) dialogArr.getJSONObject(i);

							Map<String, Object> item = new HashMap<String, Object>();
							item.put("msgfromid", temp.getString("msgfromid"));
							item.put("msgtoid", temp.getString("msgtoid"));
							item.put("dateline", temp.getInt("dateline"));
							item.put("message", StringUtil.replaceHTML(temp.getString("message")));
							item.put("fromVipstatus", fromVipstatus);
							item.put("toVipstatus", toVipstatus);
							// Rows from the server are already delivered, so they start as
							// "success".
							item.put("state", "success");
							
							data.add(item);
						}
					}
				} else {
					data = null;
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
	 * Posts the bitmap as the multipart field "Filedata" with op and m_auth, and returns the raw
	 * response text.
	 */
	private String uploadFile(String uploadType, Bitmap bitmap) {
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		requestList.add(new BasicNameValuePair("op", uploadType + ""));
		requestList.add(new BasicNameValuePair("m_auth", Urls.M_AUTH));
		return NetHelper.postWithBitmap(Urls.getUploadPic(), requestList, "Filedata", bitmap);
	}
	/**
	 * Returns "" for an empty response, a non-zero error or a parse failure; postMessageTask
	 * treats "" as an upload failure.
	 */
	private String getPicUrl(String picUrlJson){
		String pic = "";
		if (picUrlJson != null && !picUrlJson.equals("")) {
			try {
				JSONObject resultData = new JSONObject(picUrlJson);
				int error = resultData.getInt("error");
				if (error == 0) {
					JSONObject jsonObj = resultData.getJSONObject("data");
					pic = jsonObj.getString("pic");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pic;
	}
	
	/**
	 * Builds the send form: touid, message and auth, with pmid, location and address left empty.
	 */
	private String postSendMessage(String msg) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("touid", this.touid);
		map.put("pmid", "");
		map.put("message", msg);
		map.put("lat", "");
		map.put("lng", "");
		map.put("address", "");
		map.put("come", "android");
		map.put("pmsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getSendMessage(), requestList);
	}
	
	class GetDialogDetailTask extends AsyncTask<Object, Object, String> {
		List<Map<String, Object>> tempList;
		
		@Override
		protected void onPreExecute() {
			// The first load shows a blocking dialog. Later loads show the footer spinner and
			// raise page before doInBackground reads it, so the first scroll-up asks for page 2.
			if (flag == 0) {
				showLoadingDialog();
			} else {
				footerView.showLoading();
				page ++;
			}
			isLoading = true;
			
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(Object... params) {
			tempList = getDialogDetailData();
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			isLoading = false;
			if (flag == 0) {
				hideLoadingDialog();
			} else {
				footerView.hideAll();
				llMiddle.invalidate();
			}
			
			// Three outcomes: rows (show or prepend them), an empty list (no older messages), or
			// null (network or server failure).
			if (tempList != null && tempList.size() > 0) {
				if (flag == 0) {
					// 给title赋值 再开始加载data
					tvTvUserName.setText((name != null)?name:"");

					// 进入界面的时间已经计算出来了 此处给时间赋值
					tvTvTime.setText(lastmsgtime);
					
					// Replaces the placeholder adapter; a failed row's resend button posts its
					// message text again.
					mAdapter = new MsgDialogueDetailAdapter(MsgDialogueDetailActivity.this, tempList, fromAvatar, toAvatar, touid);
					mAdapter.setOnItemClickInterface(new MsgDialogueDetailAdapter.OnItemClickInterface(){
						@Override
						public void onResend(String message) {
							new postMessageTask(message).execute();
						}
					});
					lvListView.setAdapter(mAdapter);
					
					// The scroll listener is attached only after the first page, so loading older
					// pages starts from here.
					lvListView.setOnScrollListener(new ScrollListener());
					mListItems = tempList;
					
					// Jumps to the newest message, which is last.
					lvListView.setSelection(tempList.size() - 1);
					flag = 1;
				} else {
					// Older rows go to the front. Selecting index tempList.size() keeps the
					// previous top row in view: after 20 older rows, the old first row is at index
					// 20.
					mListItems.addAll(0, tempList);
					mAdapter.notifyDataSetChanged();
					lvListView.smoothScrollToPosition(tempList.size());
					lvListView.setSelection(tempList.size());
				}
			}else if (tempList != null) {
				// No more history: the footer shows its no-data state and is then removed from
				// llMiddle.
				footerView.showNoData();
				llMiddle.invalidate();
				llMiddle.removeView(footerView.getFooter());
			}else {
				footerView.hideAll();
				llMiddle.postInvalidate();
	            TipsUtil.showNetToast(MsgDialogueDetailActivity.this);
			}
		}
	}
	
	private class ScrollListener implements AbsListView.OnScrollListener {
        private int listViewLastItem = 0;
        private boolean isOver = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Marks the history finished once the row count is zero or not a multiple of page.
            // Example: 35 rows at page 2 gives 35 % 2 = 1, so it stops; 40 rows gives 0, so it
            // continues. isOver never goes back to false within one listener.
            if (((mAdapter.getCount()) % page > 0) || mAdapter.getCount() == 0) {
            		footerView.hideAll();
                llMiddle.invalidate();
                isOver = true;
            }
            listViewLastItem = firstVisibleItem + visibleItemCount - 1;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // 滚动到顶部并停止时 加载更早的消息
            if ((!isOver) && !isLoading && (view.getFirstVisiblePosition() <= 0) && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            		footerView.showLoading();
            		// flag is 1 at this point, so onPreExecute raises page before the fetch.
            		new GetDialogDetailTask().execute();
            }
        }
    }
	
	/**
	 * Sends one message. The one-argument form sends text; the bitmap form ignores msg and builds
	 * an image message after uploading.
	 */
	class postMessageTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		String fakeUrl = "";
		String msg;
		Bitmap bitmap;
		HashMap<String, Object> item;
		public postMessageTask(String msg) {
			this.msg = msg;
		}
		public postMessageTask(String msg,Bitmap bitmap) {
			this.msg = msg;
			this.bitmap = bitmap;
		}
		@Override
		protected void onPreExecute() {
			
			// Before each send, stores the "has_make_dialog" flag and broadcasts an action of the
			// same name.
			share.edit().putBoolean("has_make_dialog", true).commit();
			Intent i = new Intent("has_make_dialog");
			sendBroadcast(i);
			// For images, the bitmap is cached under a placeholder URL built from the current time
			// to the second, so the "sending" row can show the picture before the upload finishes.
			if(bitmap != null){
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				fakeUrl = "http://file-pic.fake.com/fake"+format.format(new Date(System.currentTimeMillis()))+".jpg!600";
				LoadBitmapMgr.getInstance().addImageCache(bitmap,fakeUrl);
				
				RecomImageMsg model = new RecomImageMsg();
				model.setImgurl(fakeUrl);
				msg = model.toString();
			}
			
			// When there is no list yet, item stays null; onPostExecute uses that to reload
			// instead of updating a row.
			if(mListItems!=null) {
				item = new HashMap<String, Object>();
				item.put("msgfromid",UserInfo.getInstance(context).getUid());
				item.put("msgtoid", touid);
				item.put("dateline", (int)(new Date().getTime()/1000));
				item.put("message", msg);
				item.put("fromVipstatus", UserInfo.getInstance(context).getVipstatus());
				item.put("toVipstatus", toVipstatus);
				item.put("state", "sending");
				
				mListItems.add(item);
				mAdapter.notifyDataSetChanged();
				lvListView.setSelection(mListItems.size()-1);
			}else {
				showLoadingDialog();
			}
			MobclickAgent.onEvent(context,"send_dialog");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			if(bitmap != null){
				// Scales to width 1024 and keeps the aspect ratio: 400x300 becomes 1024x768.
				Bitmap bmp = Bitmap.createScaledBitmap(bitmap,1024, (1024 * bitmap.getHeight()) / bitmap.getWidth(),true);
				
				jsonStr = uploadFile("uploadphoto", bmp);
				bmp.recycle();
				// Everything from the first "jpg" on becomes "jpg!210", for example "a.jpg!600"
				// becomes "a.jpg!210"; an empty result stays "".
				String picUrl = getPicUrl(jsonStr).replaceAll("jpg.*", "jpg!210");
				if ("".equals(picUrl)) {
					// A null jsonStr sends onPostExecute to the failure branch with the
					// upload-failed toast.
					jsonStr = null;
					return null;
				}
				
				RecomImageMsg model = new RecomImageMsg();
				model.setImgurl(picUrl);
				msg = model.toString();
				
				if(item!=null) {
					// The row's message points at the real URL, and the cached bitmap moves from
					// the placeholder key to the real URL with the "!600" suffix.
					item.put("message",msg);
				}
				LoadBitmapMgr.getInstance().removeImageCache(fakeUrl);
				LoadBitmapMgr.getInstance().addImageCache(bitmap,picUrl.replaceAll("jpg.*", "jpg!600"));
			}
			
			jsonStr = postSendMessage(msg);
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			// Always hidden; it is shown only when the send started with no list.
			hideLoadingDialog();
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try{
					JSONObject result = new JSONObject(jsonStr);
					// On success, the row is marked "success". With no row (the list was not
					// loaded), the whole conversation is fetched again.
					if(result.getInt("error") == 0 ){
						if(mListItems!=null && item !=null) {
							item.put("state","success");
							mAdapter.notifyDataSetChanged();
						}else {
							executeTask();
						}
					}else{
						if(mListItems!=null && item !=null) {
							item.put("state","fail");
							mAdapter.notifyDataSetChanged();
						}
						// The server's own "msg" text is shown to the user.
						ToastUtil.show(context,result.getString("msg"));
					}
				}catch(Exception e){
					// A response that cannot be parsed marks the row "fail" without a toast.
					if(mListItems!=null && item !=null) {
						item.put("state","fail");
						mAdapter.notifyDataSetChanged();
					}
					e.printStackTrace();
				}
			}else{
				if(mListItems!=null && item !=null) {
					item.put("state","fail");
					mAdapter.notifyDataSetChanged();
				}
				// An empty response, including a failed image upload, marks the row "fail" and
				// shows the upload-failure toast.
				TipsUtil.showUploadFailToast(MsgDialogueDetailActivity.this);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		// Gallery pick: decodes at half size in RGB_565, then scales to width 400. Example:
		// 3000x2000 decodes to 1500x1000 and scales to 400x266 (400*1000/1500 with integer
		// division).
		if(requestCode == 4321){
			if(data != null && data.getData() != null){
				ContentResolver resolver = getContentResolver();
				Uri originalUri = data.getData(); 
				if(originalUri != null){
					InputStream is = null;
					try{
						is = resolver.openInputStream(originalUri);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						options.inSampleSize = 2;
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inPurgeable = true;
						options.inInputShareable = true;
						Bitmap temp = BitmapFactory.decodeStream(is, null, options);
						Bitmap bmp = Bitmap.createScaledBitmap(temp,400,  (400 * temp.getHeight()) / temp.getWidth(),true);
						// createScaledBitmap can return the same object, so the decoded bitmap is
						// recycled only when it is a separate copy.
						if(bmp != temp){
							temp.recycle();
						}
						new postMessageTask("",bmp).execute();
					}catch(FileNotFoundException e){
						e.printStackTrace();
					}catch(IOException e){
						e.printStackTrace();
					}finally{
						// The stream is closed on every path, including decode exceptions.
						FilesTool.closeQuietly(is);
					}
				}
			}
		}else if(requestCode == 1234){
			File file = new File(FilesTool.ROOT_PATH, "familyicon_capture.jpg");
			// The camera result is recognised only by the capture file existing; it is decoded,
			// deleted and sent as an image.
			if(file.exists()){
				FilesTool.cropImage(file.getPath());
				Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
				file.delete();
				new postMessageTask("",bmp).execute();
			}
		}else if(requestCode == CARD && data != null){
			RecomCardMsg model =(RecomCardMsg) data.getSerializableExtra("RecomCardModel");
			if(model!=null)	new postMessageTask(model.toString()).execute();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Asks a crop activity for a square 360x360 image returned in the result data; returns false
	 * when launching it throws.
	 */
	public boolean startPhotoCROP(Uri uri){
		boolean canCrop = true;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 360);
		intent.putExtra("outputY", 360);
		intent.putExtra("return-data", true);
		try {
			startActivityForResult(intent, 4123);
		}catch (Exception e) {
			canCrop = false;
		}
		return canCrop;
	}
	
	@Override
	protected void onDestroy() {
		// Cleared only if it still refers to this activity, so a newer instance stays registered.
		if (instance == this) instance = null;
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isActivityGetFocus = true;
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onStop() {
		isActivityGetFocus = false;
		super.onStop();
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
