/*
 * Lets the user add a new child record or edit an existing one by entering a name, a birthday, a
 * sex and an optional avatar photo. onCreate reads any existing values from the launching intent,
 * and initView fills the form from them. onClick handles the sex toggle, the photo source dialog,
 * the birthday picker and submit. A photo picked from the gallery or taken with the camera comes
 * back through onActivityResult and is kept in childAvatar as a scaled drawable. On submit, one of
 * two AsyncTasks uploads the avatar first when there is one, reads pic and picid from that
 * response, and then posts the form; a non-empty babyid in the intent selects the modify endpoint
 * instead of the add endpoint.
 */
package com.wu.family.more;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.views.FixedDatePickerDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 添加宝贝相册，或者修改宝贝相册
 */
public class MoreAddChildAlbumActivity extends BaseActivity implements View.OnClickListener{

	private LinearLayout llLlTitle;
	private ImageView ivIvAvatar;
	private LinearLayout llLlUserInfo;
	private TextView tvTvUserName;
	private TextView tvTvNickName;
	private TextView tvTvFamilyNum;
	private TextView tvTitle;
	private ImageView ivIvChildAvatar;
	private EditText etEtName;
	private EditText etEtBirthday;
	private ImageButton ibBtnSex;
	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack;
	private Button ibBtnOk;

	/**
	 * Built on the first birthday tap and reused afterwards, so its listener and starting date
	 * come from that first tap.
	 */
	private DatePickerDialog setBirthDialog = null;

	/**
	 * Starts true and is cleared by initView only when the incoming sex string has a female
	 * marker; onClick flips it, and both posts send it as 男 or 女.
	 */
	private boolean isBoy = true;//性别

	/**
	 * Request codes passed to startActivityForResult; onActivityResult compares against them to
	 * tell a camera shot from a gallery pick.
	 */
	private int CAMERA = 1234;//调用拍照时的标识
	private int ALBUM  = 4321;//调用picture时的标识

	/**
	 * Set when an http avatar for an existing child was loaded into the view; childAvatar stays
	 * null until a new photo is chosen, so the submit tasks use this flag to fall back to the
	 * view's current drawable.
	 */
	private boolean hasChildAvatar = false;//是否有宝贝头像
	/**
	 * Holds the scaled photo from onActivityResult, or the drawable copied from the view in a
	 * task's onPreExecute; when non-null it is uploaded before the child data is posted.
	 */
	private Drawable childAvatar;//宝贝头像

	/**
	 * Values passed in by the caller; a non-empty babyid switches submit to the modify request,
	 * which also sends babyid and tagid.
	 */
	private String babyName;
	private String babySex;
	private String babyBirthday;
	private String babyAvatar;
	private String babyid;
	private String tagid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//友盟设置
		MobclickAgent.onError(this);

		MobclickAgent.update(this);//获取版本更新
        MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.more_child_album);

		// Any extra may be absent and leave its field null; initView shows empty text and the boy
		// default for nulls.
		if(getIntent() != null) {
			babyid = getIntent().getStringExtra("babyid");
			babyName = getIntent().getStringExtra("babyname");
			babySex = getIntent().getStringExtra("babysex");
			babyBirthday = getIntent().getStringExtra("babybirthday");
			babyAvatar = getIntent().getStringExtra("babyavatar");
			tagid = getIntent().getStringExtra("tagid");
		}
		initView();
		initEvent();
	}

	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		ivIvAvatar = (ImageView) findViewById(R.id.ivAvatar);
		llLlUserInfo = (LinearLayout) findViewById(R.id.llUserInfo);
		tvTvUserName = (TextView) findViewById(R.id.tvUserName);
		tvTvNickName = (TextView) findViewById(R.id.tvNickName);
		tvTvFamilyNum = (TextView) findViewById(R.id.tvFamilyNum);
		tvTitle = (TextView) findViewById(R.id.title);
		ivIvChildAvatar = (ImageView) findViewById(R.id.ivChildAvatar);
		etEtName = (EditText) findViewById(R.id.etName);
		etEtBirthday = (EditText) findViewById(R.id.etBirthday);
		ibBtnSex = (ImageButton) findViewById(R.id.btnSex);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnOk = (Button) findViewById(R.id.btnOk);

		tvTvUserName.setText(UserInfo.getInstance(this).getName());
		ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap(UserInfo.getInstance(this).getAvatarPath(),
				ivIvAvatar, null));

		etEtName.setText(babyName != null ? babyName : "");
		etEtBirthday.setText(babyBirthday != null ? babyBirthday : "");
		// Any value containing 女 or female selects the girl icon; null or anything else keeps the
		// boy default.
		if(babySex != null && (babySex.contains("女") || babySex.contains("female"))) {
			ibBtnSex.setImageResource(R.drawable.sex_girl);
			isBoy = false;
		} else {
			ibBtnSex.setImageResource(R.drawable.sex_boy);
		}

		// Only http URLs are loaded. The replaceAll cuts from the first "!" that has at least six
		// characters after it to the end and appends !220X220, so "a.jpg!abcdefg" becomes
		// "a.jpg!220X220". A URL with no such "!" is loaded unchanged.
		if(babyAvatar != null && babyAvatar.startsWith("http://")) {
			ivIvChildAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap(babyAvatar.replaceAll("!.......*", "!220X220"),
					ivIvChildAvatar, null));
			hasChildAvatar = true;
		}
	}

	/**
	 * Every widget is registered, but onClick acts only on back, OK, sex, child avatar and
	 * birthday; clicks on the other widgets match no branch and do nothing.
	 */
	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		ivIvAvatar.setOnClickListener(this);
		llLlUserInfo.setOnClickListener(this);
		tvTvUserName.setOnClickListener(this);
		tvTvNickName.setOnClickListener(this);
		tvTvFamilyNum.setOnClickListener(this);
		tvTitle.setOnClickListener(this);
		ivIvChildAvatar.setOnClickListener(this);
		etEtName.setOnClickListener(this);
		etEtBirthday.setOnClickListener(this);
		ibBtnSex.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnOk.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == ibBtnBack) {
			finish();
		} else if(v == ibBtnOk) {
			String name = etEtName.getText().toString().trim();
			String birthday = etEtBirthday.getText().toString().trim();
			// Both trimmed fields must be non-empty. When both are empty only the name prompt
			// appears, because the name is checked first.
			if(!name.equals("") && !birthday.equals("")) {
				// A non-empty babyid from the intent means an existing child is being edited.
				if(babyid != null && !babyid.equals("")) { //修改
					new postModifyChildInfoTask().execute();
				} else {
					new postChildInfoTask().execute();
				}
			} else {
				if(name.equals(""))
					Toast.makeText(this, "请输入孩子的姓名！", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(this, "请输入孩子的生日！", Toast.LENGTH_SHORT).show();
			}
		} else if(v == ibBtnSex) {
			if(isBoy)
				ibBtnSex.setImageResource(R.drawable.sex_girl);
			else
				ibBtnSex.setImageResource(R.drawable.sex_boy);
			// The flag is flipped after the icon is swapped, so the icon on screen matches the
			// value that will be posted.
			isBoy = !isBoy ? true : false;
		} else if(v == ivIvChildAvatar) {
			// The gallery choice uses ACTION_PICK on external images; the camera choice has the
			// camera write its output to a fixed capture file that onActivityResult reads back.
			new AlertDialog.Builder(this)
			.setTitle("选择照片")
			.setNegativeButton("相册", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					startActivityForResult(intent, ALBUM);
				}
			})
			.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
					File file = new File(FilesTool.ROOT_PATH, "familyicon_capture.jpg");
					// An old capture is deleted first so that a leftover file is not taken for a
					// new shot when onActivityResult checks whether the file exists.
					if (file.exists()){
						file.delete();
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intent, CAMERA);
				}
			}).show();

		} else if(v == etEtBirthday) {
			// The picker opens on today unless the field already holds a y-m-d date. For example,
			// "2012-3-5" gives year 2012, month index 2 and day 5, because Calendar months count
			// from zero.
			Calendar nowCalendar = Calendar.getInstance();
			int year = nowCalendar.get(Calendar.YEAR);
			int month = nowCalendar.get(Calendar.MONTH);
			int day = nowCalendar.get(Calendar.DAY_OF_MONTH);
			String birth = etEtBirthday.getText().toString().trim();
			if(birth.contains("-")){
				String[] birthInfoStr = birth.split("-");
				year = Integer.parseInt(birthInfoStr[0]);
				month = Integer.parseInt(birthInfoStr[1]) - 1;
				day = Integer.parseInt(birthInfoStr[2]);
			}
			// The dialog and its listener are created only once, so later taps show the same
			// dialog and the future check keeps comparing against nowCalendar from the first tap.
			if(setBirthDialog == null) {

				DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						Calendar calendar = Calendar.getInstance();
						// The time of day is zeroed, so the chosen date counts as midnight;
						// compareTo returns 1 only for a date later than nowCalendar, which means
						// picking today is accepted.
						calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						if(calendar.compareTo(nowCalendar) == 1) {//选中的时间在现在的时间之后
							ToastUtil.show(getApplicationContext(), "亲！生日不能超过当前时间哦！");
						} else {
							// The month is written back as monthOfYear+1 with no zero padding, as
							// in 2012-3-5, which is the form the parse above splits on "-".
							etEtBirthday.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
						}
					}
				};
				setBirthDialog = new FixedDatePickerDialog(this, onDateSetListener, year, month, day);
			}
			setBirthDialog.show();

		}
	}

	/**
	 * 上传头像的接口
	 */
	private String uploadFile(String uploadType, Drawable imageDrawable) {
		// Sends the drawable as the Filedata part together with op and m_auth, and returns the raw
		// server response for getPicUrl to parse.
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		requestList.add(new BasicNameValuePair("op", ""+uploadType));
		requestList.add(new BasicNameValuePair("m_auth", Urls.M_AUTH));

		return NetHelper.postWithDrawable(Urls.getUploadPic(), requestList, "Filedata", imageDrawable);
	}

	/**
	 * 解析 json数据 pic 和 picid
	 *
	 * @return String[] = {pic, picid}
	 */
	private String[] getPicUrl(String imageIdStr) {
		// Returns two empty strings on null or empty input, on a non-zero error, or on any JSON
		// failure; callers treat that result as no avatar.
		String[] pic = {"", ""};
		if(imageIdStr != null && !imageIdStr.equals("")) {
			try {
				JSONObject resultData = new JSONObject(imageIdStr);
				int error = resultData.getInt("error");
				if(error == 0) {
					JSONObject jsonObj = resultData.getJSONObject("data");
					pic[0] = jsonObj.getString("pic");
					pic[1] = jsonObj.getString("picid");
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		return pic;
	}

	//发送宝贝信息
	private String postChildData(String[] pic) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("babyname", etEtName.getText().toString().trim());
		map.put("babybirthday", etEtBirthday.getText().toString().trim());
		map.put("babysex", (isBoy?"男":"女"));
		// pic and picid are sent only when both are non-empty, so a failed upload still posts the
		// rest of the child data, just without an avatar.
		if(pic.length == 2
				&& !pic[0].equals("")
				&& !pic[1].equals("")
				) {
			map.put("pic", pic[0]);
			map.put("picid", pic[1]);
		}
		map.put("babysubmit", "1");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		// The pairs come from a HashMap, so their order in the request is not fixed.
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}

		return NetHelper.post(Urls.getChildInfoSetting(), requestList);
	}

	//修改宝贝信息
	private String postModifyChildInfo(String[] pic) {
		// Same as postChildData, but it sets babyeditsubmit and adds babyid and tagid so the
		// server updates that child, and it posts to the modify URL.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("babyname", etEtName.getText().toString().trim());
		map.put("babybirthday", etEtBirthday.getText().toString().trim());
		map.put("babysex", (isBoy?"男":"女"));
		map.put("babyeditsubmit", "1");
		map.put("babyid", babyid);
		map.put("tagid", tagid);
		if(pic.length == 2
				&& !pic[0].equals("")
				&& !pic[1].equals("")
				) {
			map.put("pic", pic[0]);
			map.put("picid", pic[1]);
		}
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getModifyChildInfo(), requestList);
	}

	//从相册或照相机获取的照片会进入该方法，根据requestCode区分不同的请求
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A gallery pick is read as a stream, decoded at half size in RGB_565, and then scaled to
		// 400 pixels wide while keeping the aspect ratio. For example, a 2400x1800 image decodes
		// to 1200x900 and ends up 400x300.
		if(requestCode == ALBUM) { //相册
			if (data != null && data.getData() != null) {
				ContentResolver resolver = getContentResolver();
				Uri originalUri = data.getData();	//取得原始的图片Uri
				InputStream is = null;
				try {
					if (originalUri != null) {
						is = resolver.openInputStream(originalUri);
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = false;
						options.inSampleSize = 2;
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inPurgeable = true;
						options.inInputShareable = true;
						Bitmap temp = BitmapFactory.decodeStream(is, null, options);
						// The height uses integer division, so a 1000x333 decode gives
						// 333*400/1000 = 133.
						Bitmap bmp = Bitmap.createScaledBitmap(temp, 400, temp.getHeight() * 400 / temp.getWidth(), true);
						// createScaledBitmap can return the same bitmap when the size already
						// matches, so temp is recycled only when a new bitmap was made.
						if (bmp != temp) {
							temp.recycle();
						}
						System.gc();
						childAvatar = new BitmapDrawable(bmp);
						ivIvChildAvatar.setImageDrawable(childAvatar);
					}
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The stream is closed on every path, including when decoding fails.
					FilesTool.closeQuietly(is);
				}
			}
		} else if(requestCode == CAMERA) { //相机
			File file = new File(FilesTool.ROOT_PATH, "familyicon_capture.jpg");
			if (file.exists()){
				// The capture is processed by FilesTool.cropImage, decoded, and scaled to 400 wide
				// like a gallery pick; the file is then deleted so the next shot starts fresh.
				FilesTool.cropImage(file.getPath());
				Bitmap temp = BitmapFactory.decodeFile(file.getPath());
				Bitmap bmp = Bitmap.createScaledBitmap(temp, 400, temp.getHeight() * 400 / temp.getWidth(), true);
				file.delete();
				childAvatar = new BitmapDrawable(bmp);
				ivIvChildAvatar.setImageDrawable(childAvatar);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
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

	/**
	 * 上传孩子信息的异步处理
	 */
	class postChildInfoTask extends AsyncTask<Integer, Integer, String>{

		/**
		 * First holds the upload response, then is overwritten by the save response that
		 * onPostExecute reads; doInBackground returns null, so the result parameter is unused.
		 */
		String jsonStr;

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			// This runs on the UI thread before the background work. An existing http avatar with
			// no new photo is taken from the view so that it is uploaded again and sent as pic and
			// picid.
			if(hasChildAvatar && childAvatar == null) {
				childAvatar = ivIvChildAvatar.getDrawable();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			String[] pic = {"", ""};//默认为空，即不带头像
			// The upload has to finish before the post, because the post needs the pic and picid
			// parsed from the upload response.
			if(childAvatar != null) {
				jsonStr = uploadFile("uploadphoto", childAvatar);
				pic = getPicUrl(jsonStr);
			}
			jsonStr = postChildData(pic);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			// A null or blank response shows the generic upload-failure toast; error 0 shows
			// success; any other error shows the server's msg.
			if(jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					if(jsonObj.getInt("error") == 0) {
						Toast.makeText(MoreAddChildAlbumActivity.this, "添加孩子信息成功！", Toast.LENGTH_SHORT).show();
					} else {
						ToastUtil.show(MoreAddChildAlbumActivity.this, jsonObj.getString("msg"));
					}
				} catch (Exception e) { e.printStackTrace(); }
			} else {
				TipsUtil.showUploadFailToast(MoreAddChildAlbumActivity.this);
			}
		}
	}

	/**
	 * 修改孩子信息的异步处理
	 */
	class postModifyChildInfoTask extends AsyncTask<Integer, Integer, String>{

		/**
		 * Shared by the upload and modify requests in the same way as in postChildInfoTask.
		 */
		String jsonStr;

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			// Re-sends the currently shown avatar when no new photo was chosen, as in the add
			// task.
			if(hasChildAvatar && childAvatar == null) {
				childAvatar = ivIvChildAvatar.getDrawable();
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {

			String[] pic = {"", ""};//默认为空，即不带头像
			if(childAvatar != null) {
				jsonStr = uploadFile("uploadphoto", childAvatar);
				pic = getPicUrl(jsonStr);
			}
			jsonStr = postModifyChildInfo(pic);

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoadingDialog();
			// Handles the response in the same three ways as the add task: blank means failure,
			// error 0 means success, and anything else shows msg.
			if(jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);
					if(jsonObj.getInt("error") == 0) {
						Toast.makeText(MoreAddChildAlbumActivity.this, "修改孩子信息成功！", Toast.LENGTH_SHORT).show();
					} else {
						ToastUtil.show(MoreAddChildAlbumActivity.this, jsonObj.getString("msg"));
					}
				} catch (Exception e) { e.printStackTrace(); }
			} else {
				TipsUtil.showUploadFailToast(MoreAddChildAlbumActivity.this);
			}
		}
	}
}
