/*
 * Shows a user's card screen for the uid passed in the intent. onCreate binds the views and starts
 * GetFamilyCardTask, which downloads and parses the card into moreInfoMap on a background thread.
 * On the UI thread it then fills the views and chooses one of three layouts (stranger, own card,
 * family), with a subscription layout applied on top when the card is a subscription. Clicks do
 * nothing until moreInfoMap holds data. Each edit is sent by its own AsyncTask, which posts form
 * pairs through NetHelper and treats a JSON "error" of 0 as success.
 */
package com.wu.family.more;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BasePhotoActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.dailytopic.SpaceWaterfallActivity;
import com.wu.family.family.FamilyRelationshipActivity;
import com.wu.family.feed.FeedPersonActivity;
import com.wu.family.message.MsgDialogueDetailActivity;
import com.wu.family.model.RecomCardMsg;
import com.wu.family.model.User;
import com.wu.family.space.SpaceFavoritesPersonActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.utils.json.StringUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.utils.ze.LoadBitmapMgr;
import com.wu.family.views.FixedDatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 家人名片
 */
public class MoreFamilyCardActivity extends BasePhotoActivity implements View.OnClickListener{
	private ProgressBar progressBar;
	private ImageView ivCardTheme, ivFamilyAvatar, ivVip;
	private LinearLayout llLlName, llLlTelePhone, llLlBirthday, llLlMember, llLlApply, llLlInvite, llSendCard,llNewImages;
	private LinearLayout llAddFamily, llCall,  llSendMsg, llContentSub,llDetail;
	private TextView tvTvName, tvTvTelePhone, tvTvBirthday, tvContent, tvTvMemberNum, tvTvSpaceNum, tvTvLoginTime,tvAddTips,tvPhone, tvNewCount;
	private DatePickerDialog setBirthDialog;
	private Button btViewHistory,btViewMsg;
	private LinearLayout llViewIsNotify;
	/**
	 * Three thumbnail slots, matching the cap of three images that GetFamilyCardTask fills.
	 */
	private ImageView ivIsNotify,iconPhone,ivImages[]= new ImageView[3];
	private RelativeLayout rlRoot;
	private Context context;
	/**
	 * Written by getMoreInfoMap on the background thread and read on the UI thread, hence
	 * volatile. It stays null until a fetch parses fully, and onClick ignores every tap while it
	 * is null or empty.
	 */
	private volatile Map<String, Object> moreInfoMap;
/**
 * Set to true in GetFamilyCardTask when issubscribe is "1". onClick reads it to decide whether the
 * call row unsubscribes or dials.
 */
private boolean isBbs;
	/**
	 * The uid extra from the starting intent, or null if it is absent. It is used for the card
	 * request, messaging, unsubscribing and the remind toggle.
	 */
	private String fuid;
	/**
	 * Filled with uid, phone and name from the card response and passed whole to
	 * SpaceWaterfallActivity.
	 */
	User user=new User();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);

		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);

		// Android requires window features to be requested before setContentView, so this call has
		// to stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_familycard);
		setBirthDialog = null;
		context = this;
		fuid = getIntent().getStringExtra("uid");

		// The order matters: views are looked up before listeners are attached to them, and both
		// happen before the fetch whose onPostExecute writes into those views.
		initView();
		initEvent();
		executeTask();
	}
	
	private void initView(){
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		ivCardTheme = (ImageView) findViewById(R.id.ivCardTheme);
		ivFamilyAvatar = (ImageView) findViewById(R.id.ivFamilyAvatar);
		ivVip = (ImageView) findViewById(R.id.ivVip);
		llLlName = (LinearLayout) findViewById(R.id.llName);
		tvTvName = (TextView) findViewById(R.id.tvName);
		llLlTelePhone = (LinearLayout) findViewById(R.id.llTelePhone);
		tvTvTelePhone = (TextView) findViewById(R.id.tvTelePhone);
		llLlBirthday = (LinearLayout) findViewById(R.id.llBirthday);
		tvTvBirthday = (TextView) findViewById(R.id.tvBirthday);
		tvContent = (TextView) findViewById(R.id.tvContent);
		llDetail=(LinearLayout) findViewById(R.id.llDetail);
		llLlMember = (LinearLayout) findViewById(R.id.llMember);
		tvTvMemberNum = (TextView) findViewById(R.id.tvMemberNum);
		llLlApply = (LinearLayout) findViewById(R.id.llApply);
		tvTvSpaceNum = (TextView) findViewById(R.id.tvSpaceNum);
		llLlInvite = (LinearLayout) findViewById(R.id.llInvite);
		tvTvLoginTime = (TextView) findViewById(R.id.tvLoginTime);
		llAddFamily = (LinearLayout) findViewById(R.id.llAddFamily);
		tvAddTips = (TextView) findViewById(R.id.tvAddTips);
		llCall =(LinearLayout) findViewById(R.id.llCall);
		iconPhone = (ImageView)findViewById(R.id.phone_icon);
		tvPhone = (TextView)findViewById(R.id.card_tv_call);
		// GetFamilyCardTask applies the same label and icon once the card is known to be a
		// subscription.
		if(isBbs){
			tvPhone.setText("取消订阅");
			iconPhone.setImageResource(R.drawable.rss_cancel);
		}
		llSendMsg = (LinearLayout) findViewById(R.id.llSendMsg);
		tvNewCount= (TextView) findViewById(R.id.tvNewCount);
		llContentSub = (LinearLayout) findViewById(R.id.llContentSub);
		btViewHistory = (Button) findViewById(R.id.btViewHistory);
		btViewMsg = (Button) findViewById(R.id.btViewMsg);
		llViewIsNotify = (LinearLayout) findViewById(R.id.llIsNotify);
		ivIsNotify = (ImageView) findViewById(R.id.ivNotifyOnOff);
		rlRoot = (RelativeLayout) findViewById(R.id.rlRoot);
		llSendCard= (LinearLayout) findViewById(R.id.llSendCard);
		llNewImages= (LinearLayout) findViewById(R.id.llNewImages);
		ivImages[0] = (ImageView) findViewById(R.id.ivImage1);
		ivImages[1] = (ImageView) findViewById(R.id.ivImage2);
		ivImages[2] = (ImageView) findViewById(R.id.ivImage3);

	}
	
	private void initEvent(){
		rlRoot.setOnClickListener(this);
		ivFamilyAvatar.setOnClickListener(this);

		llLlName.setOnClickListener(this);
		tvTvName.setOnClickListener(this);

		llLlTelePhone.setOnClickListener(this);
		llLlBirthday.setOnClickListener(this);

		llLlMember.setOnClickListener(this);
		llLlApply.setOnClickListener(this);
		llLlInvite.setOnClickListener(this);
		llAddFamily.setOnClickListener(this);
		llCall.setOnClickListener(this);
		llSendMsg.setOnClickListener(this);
		llSendCard.setOnClickListener(this);
		llNewImages.setOnClickListener(this);
		btViewHistory.setOnClickListener(this);
		btViewMsg.setOnClickListener(this);
		llViewIsNotify.setOnClickListener(this);
		ivIsNotify.setOnClickListener(this);
	}
	

	
	@Override
	public void onClick(View v) {
		// Every branch below reads moreInfoMap, so taps made before the card loads, or after a
		// failed load, are dropped here.
		if(moreInfoMap == null || moreInfoMap.size() == 0) {
			return ;
		}
		if(v == llSendMsg || v == btViewMsg) {
			// Hides the unread badge right away, since opening the dialogue is taken as reading
			// it.
			tvNewCount.setVisibility(View.GONE);
			Intent iMsg = new Intent(this, MsgDialogueDetailActivity.class);
			iMsg.putExtra("touid", fuid);
			iMsg.putExtra("name", (String)moreInfoMap.get("name"));
			iMsg.putExtra("avatarPath", (String)moreInfoMap.get("avatar"));
			iMsg.putExtra("pmid", "");//id，发送消息中不需要，特开空
			iMsg.putExtra("lastdateline", "");
			startActivity(iMsg);
		} else if(v == llCall) {
			// On subscription cards the call row unsubscribes. postDeleteFamilyTask closes this
			// screen if the server accepts the request.
			if(isBbs){
				new postDeleteFamilyTask(fuid).execute();
				
			}else{
				// An empty phone value shows a toast instead of opening the dialer.
				String phone = (String) moreInfoMap.get("phone");
				if(!phone.equals("")){
					MobclickAgent.onEvent(this, "call");
					Intent it = new Intent("android.intent.action.DIAL",
							Uri.parse("tel:" + phone));
					startActivity(it);
				}else{
					Toast.makeText(this,"你的家人还没有填写手机号码！" ,Toast.LENGTH_SHORT).show();
				}
			}
			
		} else if(v == llLlName|| v== tvTvName) {
			// Only the viewer's own card can be renamed. On a family card the tap instead opens
			// the relationship picker, and onActivityResult posts the chosen relation as a note
			// name.
			if(UserInfo.getInstance(this).getUid().equals((String) moreInfoMap.get("uid"))){
				final EditText editText = new EditText(this);
				editText.setHint(getResources().getString(R.string.dialog_hint_inputname));
				editText.setSingleLine();
				editText.setTextSize(16f);
				editText.setText(tvTvName.getText());
				new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.dialog_title_setname))
				.setView(editText)
				.setNegativeButton(getString(R.string.dialog_button_cancel), null)
				.setPositiveButton(getResources().getString(R.string.dialog_button_send),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String name = editText.getText().toString().trim();
								if(!name.equals("")){
									new postNameTask(name).execute();
								}else{
									Toast.makeText(context,R.string.dialog_hint_inputname,Toast.LENGTH_SHORT).show();
								}
								dialog.dismiss();
							}
						}).create().show();
			}
			else if("1".equals((String) moreInfoMap.get("isfamily"))){
				Intent i = new Intent(this, FamilyRelationshipActivity.class);
				startActivityForResult(i, 12345678);
			}
		} else if(v == llLlMember) {
			Intent iMember = new Intent(this, MoreFamilyListActivity.class);
			iMember.putExtra("uid", (String)moreInfoMap.get("uid"));
			iMember.putExtra("name", (String)moreInfoMap.get("name"));
			startActivity(iMember);
		} else if(v == llLlApply) {
			Intent iApply = new Intent(this, SpaceFavoritesPersonActivity.class);
			iApply.putExtra("uid", (String)moreInfoMap.get("uid"));
			startActivity(iApply);
		} else if(v == llAddFamily) {
			// For a subscription card, the add row subscribes directly with an empty note.
			// Otherwise a relationship is picked first, and the apply request is sent from
			// onActivityResult.
			if("1".equals((String) moreInfoMap.get("issubscribe"))){
				new postFamilyApplyTask((String)moreInfoMap.get("uid"), "", true).execute();
			}else{
				Intent i = new Intent(this, FamilyRelationshipActivity.class);
				startActivityForResult(i, 87654321);
			}
		} else if(v == llLlBirthday) {
			// Birthday editing is limited to the viewer's own card.
			if(UserInfo.getInstance(this).getUid().equals((String) moreInfoMap.get("uid"))){
				final Calendar nowCalendar = Calendar.getInstance();
				int year = nowCalendar.get(Calendar.YEAR);
				int month = nowCalendar.get(Calendar.MONTH);
				int day = nowCalendar.get(Calendar.DAY_OF_MONTH);
				// A birthday such as "1990-5-7" seeds the picker with 1990, 4, 7, because Calendar
				// months are zero-based. Text without a dash leaves today's date as the seed.
				String birth = tvTvBirthday.getText().toString().trim();
				if(birth.contains("-")){
					String[] birthInfoStr = birth.split("-");
					year = Integer.parseInt(birthInfoStr[0]);
					month = Integer.parseInt(birthInfoStr[1])-1;
					day = Integer.parseInt(birthInfoStr[2]);
				}

				// The dialog is built on the first tap and then reused, so the seed date above
				// only takes effect that first time.
				if(setBirthDialog == null) {
					DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							// Cloning now keeps its time of day, so only the picked date differs.
							// compareTo returns 1 when the picked date is after now, which shows
							// the warning instead of posting.
							Calendar calendar = (Calendar) nowCalendar.clone();
							calendar.set(year, monthOfYear, dayOfMonth);
							if(calendar.compareTo(nowCalendar)==1){
								ToastUtil.show(getApplicationContext(),"亲！生日不能超过当前时间哦！");
							}else{
								// The date is sent without zero padding, for example 2001-3-9.
								new postBirthdayTask(year+"-"+(monthOfYear+1)+"-"+dayOfMonth).execute();

							}
						}
					};
					setBirthDialog = new FixedDatePickerDialog(this, onDateSetListener, year, month, day);
				}
				setBirthDialog.show();
			}

		} else if(v == llNewImages) {
			Intent intent = new Intent(context, SpaceWaterfallActivity.class);
			intent.putExtra("uid", (String)moreInfoMap.get("uid"));
			intent.putExtra("tagid", "");
			intent.putExtra("User", user);
			intent.putExtra("tagname", "");
			startActivity(intent);
		} else if(v == btViewHistory) {
			Intent iFeed = new Intent(context, FeedPersonActivity.class);
			iFeed.putExtra("uid", (String)moreInfoMap.get("uid"));
			iFeed.putExtra("name", (String)moreInfoMap.get("name"));
			startActivity(iFeed);
		}else if(v==llSendCard){
			RecomCardMsg model = new RecomCardMsg();
			model.setUid((String)moreInfoMap.get("uid"));
			model.setAvatar((String)moreInfoMap.get("avatar"));
			model.setName((String)moreInfoMap.get("name"));
			model.setUsername((String)moreInfoMap.get("phone"));
			model.setVipstatus((String)moreInfoMap.get("vipstatus"));
			Intent iCard = new Intent(this, MoreFamilyListSelectActivity.class);
			iCard.putExtra("RecomCardModel", model);
			startActivity(iCard);

		} else if(v == llViewIsNotify || v == ivIsNotify) {
			// The selection is toggled before the task is built, so the new state is what gets
			// sent: "1" for on, "0" for off. The server's reply is never checked.
			ivIsNotify.setSelected(!ivIsNotify.isSelected());
			PostRemindTask myTask = new PostRemindTask();
			myTask.setParm(fuid,ivIsNotify.isSelected()?"1":"0");
			myTask.execute();

		}else if(v== ivFamilyAvatar){
			// The avatar can only be replaced on the viewer's own card, and only while its path
			// contains "noavatar". The chosen bitmap is shown at once and then uploaded.
			if( ((String) moreInfoMap.get("avatar")).contains("noavatar") && userInfo.getUid().equals((String) moreInfoMap.get("uid"))){
				this.showSelPhotoDialog(new OnPhotoListener() {
					@Override
					public void onDealPhoto(Bitmap bitmap) {
						ivFamilyAvatar.setImageBitmap(bitmap);
						new UploadAvatarTask(bitmap).execute();
					}
				});
			}


		}

	}
	private void executeTask(){
		new GetFamilyCardTask().execute();
	}
	/**
	 * Runs on the GetFamilyCardTask worker thread. A null or empty response leaves moreInfoMap
	 * untouched.
	 */
	private void getMoreInfoMap(){
		String jsonStr = NetHelper.getDateByHttpClient(Urls.getUserCard("",fuid,"1","3"));

		if(jsonStr != null && !jsonStr.equals("")){
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				int error = jsonObject.getInt("error");
				if(error == 0) {
					JSONObject jsonObj = jsonObject.getJSONObject("data");
					// The map is built in a local variable and published only after every field
					// has parsed. If any getString or getJSONObject throws, nothing is published,
					// and onPostExecute then shows the network toast.
					HashMap<String, Object> moreInfoMap = new HashMap<String, Object>();
					user.setUid(jsonObj.getString("uid"));
					user.setUsername(jsonObj.getString("phone"));
					user.setName(jsonObj.getString("name"));
					moreInfoMap.put("uid", jsonObj.getString("uid"));
					moreInfoMap.put("phone", jsonObj.getString("phone"));
					moreInfoMap.put("name", jsonObj.getString("name"));
					// The avatar path has "small" replaced with "big".
					moreInfoMap.put("avatar", jsonObj.getString("avatar").replace("small", "big"));
					moreInfoMap.put("vipstatus", jsonObj.getString("vipstatus"));
					moreInfoMap.put("isfamily", jsonObj.getString("isfamily"));
					moreInfoMap.put("birthday", jsonObj.getString("birthday"));
					moreInfoMap.put("fmembers", jsonObj.getString("fmembers"));
					moreInfoMap.put("tags", jsonObj.getString("tags"));
					moreInfoMap.put("note", jsonObj.getString("note"));
					// lastlogin is stored already formatted by TimeUtil, ready for display.
					moreInfoMap.put("lastlogin", TimeUtil.transDateline(jsonObj.getInt("lastlogin")));
					moreInfoMap.put("issubscribe", jsonObj.isNull("issubscribe")?"0":jsonObj.getString("issubscribe"));//0家人，1订阅
					moreInfoMap.put("subscibe", JsonParse.getString("subscibe", jsonObj));
					moreInfoMap.put("newdialog", JsonParse.getInt("newdialog", jsonObj));
					moreInfoMap.put("isremind", jsonObj.isNull("isremind")?"0":jsonObj.getString("isremind"));
					// A null or empty themepic is stored as an empty string. Otherwise its
					// filepath is stored with a size suffix appended.
					if(jsonObj.isNull("themepic") || jsonObj.getString("themepic").equals("")){
						moreInfoMap.put("themepic","");
					}else{
						JSONObject themepic = jsonObj.getJSONObject("themepic");
						moreInfoMap.put("themepic",themepic.getString("filepath") +"!210");
					}
					JSONArray images = jsonObj.getJSONArray("images");
					ArrayList<String> imagelist = new ArrayList<String>();
					// Every returned image is collected with a suffix. The display code uses at
					// most the first three.
					for(int i = 0; i < images.length(); i++) {
						JSONObject image = images.getJSONObject(i);
						imagelist.add(image.getString("filepath") +"!190X190");
					}
					moreInfoMap.put("imagelist",imagelist);
					this.moreInfoMap = moreInfoMap;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Builds the change-note form and posts it. Like the other post helpers, it copies the map
	 * into pairs in HashMap iteration order, not insertion order, and returns the raw reply.
	 * Callers treat a null or blank reply as failure.
	 */
	private String postNoteName(String fuid,String note){
		HashMap<String, String> map = new HashMap<String, String>();
		Set<String> keySet;
		map.put("fuid", fuid);
		map.put("note", note);
		map.put("changenotesubmit", "1");
		map.put("m_auth",Urls.M_AUTH);
		List <NameValuePair> requestList = new ArrayList <NameValuePair> ();
		keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		
		return NetHelper.post(Urls.getChangeNote(), requestList);
	}

	/**
	 * Builds the delete form for the given uid, plus friendsubmit and M_AUTH.
	 */
	private String postDeleteFamily(String uid){
		HashMap<String, String> map = new HashMap<String, String>();
		Set<String> keySet;
		map.put("uid", uid);
		map.put("friendsubmit", "1");
		map.put("m_auth",Urls.M_AUTH);
		List <NameValuePair> requestList = new ArrayList <NameValuePair> ();
		keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getDeleteFamily(), requestList);
	}
	private String postFamilyApply(String applyuid,String note){
		HashMap<String, String> map = new HashMap<String, String>();
		Set<String> keySet;
		// uid is sent empty, and the target goes in applyuid. The same note text is sent as both
		// note and notename.
		map.put("uid", "");
		map.put("applyuid", applyuid);
		map.put("gid", "1");
		map.put("note", note);
		map.put("notename", note);
		 map.put("addsubmit", "1");
		map.put("m_auth",Urls.M_AUTH);
		List <NameValuePair> requestList = new ArrayList <NameValuePair> ();
		keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getFamilyApply(), requestList);
	}
	
	/**
	 * Posts the birthday string exactly as formatted by the date listener.
	 */
	private String postBirthday(String birthday){
		HashMap<String, String> map = new HashMap<String, String>();
		Set<String> keySet;
		map.put("birth", birthday);
		map.put("birthsubmit", "1");
		map.put("m_auth",Urls.M_AUTH);
		List <NameValuePair> requestList = new ArrayList <NameValuePair> ();
		keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		
		return NetHelper.post(Urls.getModifyBirth(), requestList);
	}
	private String postName(String name){
		HashMap<String, String> map = new HashMap<String, String>();
		Set<String> keySet;
		map.put("name", name);
		map.put("namesubmit", "1");
		map.put("m_auth",Urls.M_AUTH);
		List <NameValuePair> requestList = new ArrayList <NameValuePair> ();
		keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		
		return NetHelper.post(Urls.getNameSetting(), requestList);
	}
	/**
	 * Posts the remind flag for the given uid. The returned reply is only passed back to
	 * PostRemindTask.
	 */
	private String postRemind(String puid,String pisremind){
		HashMap<String, String> map = new HashMap<String, String>();
		Set<String> keySet;
		map.put("uid", puid);
		map.put("isremind", pisremind);
		map.put("m_auth",Urls.M_AUTH);
		List <NameValuePair> requestList = new ArrayList <NameValuePair> ();
		keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		
		return NetHelper.post(Urls.getNoremind(), requestList);
	}
	/**
	 * 上传头像
	 * @param bitmap
	 * @return
	 */
	private String uploadAvatar(Bitmap bitmap){
		// The bitmap is passed to NetHelper.postWithBitmap under the field name "Filedata",
		// together with the submit flag and M_AUTH.
		List <NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("avatarsubmit","1"));
		list.add(new BasicNameValuePair("m_auth", Urls.M_AUTH));

		return NetHelper.postWithBitmap(Urls.getAvatarSetting(), list, "Filedata", bitmap);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 12345678) {//更改家人关系
			if(data != null) {
				// Null data, a null Relation or an empty Relation sends nothing. This runs only
				// after a tap that already required moreInfoMap to be loaded.
				String Relation = data.getStringExtra("Relation");
				if(Relation != null && !Relation.equals("")) {
					new postNoteNameTask((String)moreInfoMap.get("uid"), Relation).execute();
				}
			}
		} else if(requestCode == 87654321) {//申请家人关系
			if(data != null) {
				String Relation = data.getStringExtra("Relation");
				if(Relation != null && !Relation.equals("")) {
					new postFamilyApplyTask((String)moreInfoMap.get("uid"), Relation, false).execute();
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the progress bar, fetches the card on a worker thread, then renders the result on the
	 * UI thread.
	 */
	class GetFamilyCardTask extends AsyncTask<Object, Object, String>{
		protected void onPreExecute() {
			showProgressBar();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Object... params) {
			getMoreInfoMap();
			return null;
		} 
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			hideProgressBar();
			// A null or empty map means the fetch or the parse failed, so only the network toast
			// is shown.
			if(moreInfoMap != null && moreInfoMap.size() > 0){
				LoadBitmapMgr.getInstance().loadBitmap((String) moreInfoMap.get("themepic"), ivCardTheme, null);
				LoadAvatarBmpMgr.getInstance().loadBitmap((String) moreInfoMap.get("avatar"), ivFamilyAvatar, null);
				ArrayList<String> imagelist = (ArrayList<String>) moreInfoMap.get("imagelist");
				if(imagelist != null && imagelist.size()>0){
					llNewImages.setVisibility(View.VISIBLE);
					// Loads up to three thumbnails, one per ivImages slot. With five images, only
					// indices 0 to 2 are loaded.
					for (int i = 0; i < imagelist.size()&&i<3; i++) {
						ivImages[i].setVisibility(View.VISIBLE);
						LoadBitmapMgr.getInstance().loadBitmap(imagelist.get(i), ivImages[i],null);
					}
				}else{
					llNewImages.setVisibility(View.GONE);
				}
				// A note is shown in parentheses after the name: name "Li" with note "Dad"
				// displays "Li(Dad)". An empty note or the literal text "null" shows the bare
				// name.
				String nick = ((String) moreInfoMap.get("note"));
				if(nick.equals("null")|| nick.equals("")){
					nick = "";
				}else{
					nick = "("+nick+")";
				}
				tvTvName.setText((String) moreInfoMap.get("name")+nick);
				tvTvTelePhone.setText((String) moreInfoMap.get("phone"));
				tvTvBirthday.setText((String) moreInfoMap.get("birthday"));
				tvTvMemberNum.setText((String) moreInfoMap.get("fmembers")+"个");
				tvTvSpaceNum.setText((String) moreInfoMap.get("tags")+"个");
				tvTvLoginTime.setText((String) moreInfoMap.get("lastlogin"));
				String vipstatus = (String) moreInfoMap.get("vipstatus");

				// An empty vipstatus hides the badge. Otherwise the badge shows, selected only
				// when the status is "family".
				if(!vipstatus.equals("")) {
					ivVip.setVisibility(View.VISIBLE);
					ivVip.setSelected(vipstatus.equals("family"));
				} else {
					ivVip.setVisibility(View.GONE);
				}
				String  myUid = UserInfo.getInstance(getApplicationContext()).getUid();
				// A positive newdialog count shows the badge, for example "3条未读".
				if(((Integer)moreInfoMap.get("newdialog")).intValue() > 0){
					tvNewCount.setVisibility(View.VISIBLE);
					tvNewCount.setText((Integer)moreInfoMap.get("newdialog")+"条未读");
				}
				// The call row is enabled only for a phone that StringUtil accepts as a mobile
				// number. The stranger branch below disables it again.
				if(StringUtil.isMobileNO((String) moreInfoMap.get("phone"))){
					llCall.setEnabled(true);
				}
				// This is a stranger's card (not family and not the viewer's own). Phones longer
				// than 9 characters are masked: "13812345678" becomes "138****5678". The layout is
				// reduced to the text content and the add row.
				if(!"1".equals((String) moreInfoMap.get("isfamily")) && !myUid.equals((String) moreInfoMap.get("uid"))){
					String phone = ((String) moreInfoMap.get("phone"));
                    if(phone.length()>9){
                    	phone = phone.substring(0, 3) +"****"+phone.substring(7);
                    	tvTvTelePhone.setText(phone);
                    }
					tvContent.setVisibility(View.VISIBLE);
					llDetail.setVisibility(View.GONE);
					llNewImages.setVisibility(View.GONE);
					llAddFamily.setVisibility(View.VISIBLE);
					llSendMsg.setVisibility(View.GONE);
					llCall.setEnabled(false);
				}else if(myUid.equals((String) moreInfoMap.get("uid"))){
					//自己的名片
					llSendCard.setVisibility(View.VISIBLE);
					llDetail.setVisibility(View.VISIBLE);
					llSendMsg.setVisibility(View.GONE);
				}else{
					//家人的名片
					llSendCard.setVisibility(View.VISIBLE);
					llDetail.setVisibility(View.VISIBLE);
					llAddFamily.setVisibility(View.GONE);
					llSendMsg.setVisibility(View.VISIBLE);
				}
				
				// This check runs after the three-way layout choice, so a subscription card
				// overrides whatever that choice set up. It also sets isBbs, which turns the call
				// row into unsubscribe.
				if("1".equals(moreInfoMap.get("issubscribe"))){
					isBbs = true;
					llLlMember.setVisibility(View.GONE);
					tvContent.setVisibility(View.VISIBLE);
					llDetail.setVisibility(View.GONE);
					llNewImages.setVisibility(View.GONE);
					llContentSub.setVisibility(View.VISIBLE);
					llSendMsg.setVisibility(View.GONE);
					llViewIsNotify.setVisibility(View.VISIBLE);
					ivIsNotify.setSelected("1".equals(moreInfoMap.get("isremind")));
					tvContent.setText((String) moreInfoMap.get("subscibe"));
					tvAddTips.setText(getString(R.string.add_subscribe));
					tvPhone.setText("取消订阅");
					iconPhone.setImageResource(R.drawable.rss_cancel);
				}
				
			}else {
				TipsUtil.showNetToast(MoreFamilyCardActivity.this);
			}
		}
	}
	/**
	 * Has no progress bar. On success it finishes the activity, because the unsubscribed card is
	 * no longer relevant.
	 */
	class postDeleteFamilyTask  extends AsyncTask<Integer, Integer, String>{

		String pmid;
		String jsonStr;
		public postDeleteFamilyTask(String  pmid){
			this.pmid=pmid;

		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postDeleteFamily(pmid);
			return null;
		}
		@Override
		protected void onPostExecute(String str) {

			// Blank or missing replies show the failure toast. Malformed JSON is only printed.
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject result = new JSONObject(jsonStr);
					if(result.getInt("error") == 0){
						Toast.makeText(context,"已取消订阅！",Toast.LENGTH_SHORT).show();
						finish();
					}else{
						ToastUtil.show(context,result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(context);
			}
		}
	}
	class postNoteNameTask  extends AsyncTask<Integer, Integer, String>{

		String note;
		String jsonStr;
		String fuid;
		public postNoteNameTask(String fuid, String note){
			this.note=note;
			this.fuid = fuid;
		}
		@Override
		protected void onPreExecute() {
			showProgressBar();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postNoteName(fuid,note);
			return null;
		}
		@Override
		protected void onPostExecute(String str) {
			hideProgressBar();
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject result = new JSONObject(jsonStr);
					if(result.getInt("error") == 0){
						ToastUtil.show(MoreFamilyCardActivity.this,"修改备注名成功！");
						// Redraws the name in the same "name(note)" form that GetFamilyCardTask
						// uses.
						tvTvName.setText((String)moreInfoMap.get("name")+"("+note+")");
					}else{
						ToastUtil.show(MoreFamilyCardActivity.this,result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(MoreFamilyCardActivity.this);
			}
		}
	}
	class postFamilyApplyTask  extends AsyncTask<Integer, Integer, String>{

		String applyuid;
		String note;
		String jsonStr;
		boolean isSubs = false;
		public postFamilyApplyTask(String applyuid, String note, boolean isSubs){
			// The analytics event is recorded when the task is constructed, before the request is
			// sent.
			MobclickAgent.onEvent(context, "apply");
			this.applyuid=applyuid;
			this.note=note;
			this.isSubs = isSubs;
		}
		@Override
		protected void onPreExecute() {
			showProgressBar();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postFamilyApply(applyuid,note);
			return null;
		}
		@Override
		protected void onPostExecute(String str) {
			hideProgressBar();
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject result = new JSONObject(jsonStr);
					if(result.getInt("error") == 0){
						// A successful subscribe swaps the add row for the message row. A family
						// application only confirms that it was sent, because the other side still
						// has to accept it.
						if(isSubs){
							llAddFamily.setVisibility(View.GONE);
							llSendMsg.setVisibility(View.VISIBLE);
							ToastUtil.show(context,"添加订阅成功！");
						}else{
							ToastUtil.show(context,"添加家人信息发送成功，请等候对方通过申请！");
						}
					}else{
						ToastUtil.show(context,result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(MoreFamilyCardActivity.this);
			}
		}
	}
	class postBirthdayTask  extends AsyncTask<Integer, Integer, String>{

		String birthday;
		String jsonStr;
		public postBirthdayTask(String birthday){
			this.birthday=birthday;

		}
		@Override
		protected void onPreExecute() {
			showProgressBar();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postBirthday(birthday);
			return null;
		}
		@Override
		protected void onPostExecute(String str) {
			hideProgressBar();
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject result = new JSONObject(jsonStr);
					if(result.getInt("error") == 0){
						TipsUtil.showUploadSucToast(context);
						// Displays the exact string that was posted, such as "2001-3-9", so it
						// matches the format the click handler parses back.
						tvTvBirthday.setText(birthday);
					}else{
						ToastUtil.show(context,result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(context);
			}
		}
	}
	class postNameTask  extends AsyncTask<Integer, Integer, String>{

		String name;
		String jsonStr;
		public postNameTask(String name){
			this.name=name;

		}
		@Override
		protected void onPreExecute() {
			showProgressBar();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postName(name);
			return null;
		}
		@Override
		protected void onPostExecute(String str) {
			hideProgressBar();
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject result = new JSONObject(jsonStr);
					if(result.getInt("error") == 0){
						TipsUtil.showUploadSucToast(context);
						// Shows the new name without a note suffix and also updates the name
						// cached in UserInfo.
						tvTvName.setText(name);
						UserInfo.getInstance(getApplicationContext()).setName(name);
					}else{
						ToastUtil.show(context,result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(context);
			}
		}
	}
	/**
	 * 上传头像任务
	 *
	 */
	class UploadAvatarTask  extends AsyncTask<Integer, Integer, String>{

		Bitmap bitmap;
		String jsonStr;
		public UploadAvatarTask(Bitmap bitmap){
			this.bitmap=bitmap;

		}
		@Override
		protected String doInBackground(Integer... params) {
			// A null bitmap skips the upload and leaves jsonStr null, so onPostExecute shows the
			// failure toast.
			if(bitmap != null) {
				jsonStr = uploadAvatar(bitmap);
			}
			return null;
		}
		@Override
		protected void onPostExecute(String str) {
			if(jsonStr != null && !"".equals(jsonStr.trim())){
				try {
					JSONObject result = new JSONObject(jsonStr);
					if(result.getInt("error") == 0){
						ToastUtil.show(context,"设置头像成功");
						// Seeds the avatar cache under the user's avatar path with "small"
						// replaced by "middle". It then sends the "setting_more_broadcast_action"
						// broadcast for receivers that react to the change.
						LoadAvatarBmpMgr.getInstance().addImageCache(bitmap, userInfo.getAvatarPath().replace("small", "middle"));
						Intent i = new Intent("setting_more_broadcast_action");
						sendBroadcast(i);
					}else{
						ToastUtil.show(context,result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				TipsUtil.showUploadFailToast(context);
			}
		}
	}
	class PostRemindTask extends AsyncTask<Integer, Integer, String>{
		String wuid ,wisRemind;
		/**
		 * Must be called before execute, because doInBackground reads these fields. The task has
		 * no onPostExecute, so the reply is discarded.
		 */
		public void  setParm( String puid,String pFlag){
			wuid =puid;
			wisRemind=pFlag;
		}

		@Override
		protected String doInBackground(Integer... params) {
			return postRemind(wuid,wisRemind);
		}

	}
	
	
	private void showProgressBar() {
		if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
	}
	private void hideProgressBar() {
		// Hides the bar only when it is currently shown. Both helpers skip the work if initView
		// has not found the bar yet.
		if(progressBar != null && progressBar.isShown()) progressBar.setVisibility(View.GONE);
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
		// Any touch event that reaches the activity closes the screen.
		finish();
		return false;
	}
}
