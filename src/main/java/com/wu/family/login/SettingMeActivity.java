/*
 * Lets the user set a nickname and an avatar, then uploads both and moves on to
 * AddChildAlbumActivity. The name field can be prefilled from the "user.config" preferences: the
 * Sina name and avatar when the BindingSina extra is set, or the saved setting_name when fromNext
 * is set. Choosing an image from the album or the camera comes back through onActivityResult,
 * which shows the picture in ivIvChildAvatar and sets isSetAvatar. onClick reads that flag to
 * decide whether postAvatarAndNameTask uploads the shown drawable before posting the name.
 */
package com.wu.family.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadBitmapMgr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 用户注册第二步，使用昵称、头像接口:<br>
 * 孩子的昵称、头像设定
 * 
 */
public class SettingMeActivity extends Activity implements View.OnClickListener {
	/** 标题栏布局 **/
	private LinearLayout llLlTitle;
	/** 标题栏显示文字 **/
	private TextView tvTvTitle;
	/** 照相机标签 **/
	private int CAMERA = 1234;
	/** 本地相册标签 **/
	private int ALBUM = 4321;
	/** 加载等待对话框 **/
	private ProgressDialog pd;
	/** SharedPreferences **/
	private SharedPreferences share;
	/** 第一步布局中的昵称 **/
	private EditText etEtNickName;

	/** 底部布局 **/
	private LinearLayout llLlBottom;
	/** 继续按钮 **/
	private ImageButton ibBtnOk;

	/** 是否是新浪微博登录 **/
	private boolean isBindingSina;
	/** 新浪昵称 **/
	private String sina_name;
	/** 新浪头像Url **/
	private String sina_avatar;

	/** 家长头像显示 **/
	private ImageView ivIvChildAvatar;

	/** 是否已经设置头像 **/
	private boolean isSetAvatar = false;
	/** 是否从第二步点返回过来 **/
	private boolean fromNext = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MobclickAgent error reporting and update checks are started here, with updates allowed
		// on any network, not only Wi-Fi.
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.login_setting);
		// initView must run before initEvent, because initEvent registers listeners on the fields
		// that initView fills; in the other order they would still be null.
		initView();
		initEvent();
	}

	/**
	 * 初始化界面控件
	 */
	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		ivIvChildAvatar = (ImageView) findViewById(R.id.ivChildAvatar);
		etEtNickName = (EditText) findViewById(R.id.etNickName);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnOk = (ImageButton) findViewById(R.id.btnOk);

		// SignInActivity opens this same "user.config" file, so keys such as "account" and the
		// Sina values are shared between the two screens.
		share = getSharedPreferences("user.config", Context.MODE_PRIVATE);

		// 是否是绑定新浪微博
		isBindingSina = getIntent().getBooleanExtra("BindingSina", false);
		if (isBindingSina) {
			sina_name = share.getString("sina_name", "");
			sina_avatar = share.getString("sina_avatar", "");

			etEtNickName.setText(sina_name);
			// 是否是http头的uri
			if (sina_avatar.startsWith("http://")) {
				LoadBitmapMgr.getInstance().loadBitmap(sina_avatar, ivIvChildAvatar, null);
				isSetAvatar = true;
			}
		}
		// 是否从第二步点返回过来
		fromNext = getIntent().getBooleanExtra("fromNext", false);
		// This runs after the Sina block, so when both extras are set the saved setting_name
		// replaces the Sina nickname.
		if (fromNext) {
			String name = share.getString("setting_name", "");
			etEtNickName.setText(name);
		}

	}

	/**
	 * 设置事件监听
	 */
	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		ivIvChildAvatar.setOnClickListener(this);
		etEtNickName.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnOk.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// The name is trimmed first, so input made only of spaces counts as empty.
		if (v == ibBtnOk) { // 继续
			String name = etEtNickName.getText().toString().trim();

			// Both upload branches need a name. The avatar is sent only when isSetAvatar is true,
			// and the drawable is read at click time, so whatever the ImageView shows at that
			// moment is what gets uploaded.
			if (!name.equals("") && isSetAvatar) {
				new postAvatarAndNameTask(name, ivIvChildAvatar.getDrawable()).execute();
			} else if (!name.equals("") && !isSetAvatar) { // 没有设置头像
				new postAvatarAndNameTask(name, null).execute();
			} else {
				// Duration 0 is Toast.LENGTH_SHORT.
				Toast.makeText(this, "请输入昵称！", 0).show();
			}

		} else if (v == ivIvChildAvatar) { // 设置头像

			// The negative button opens the album and the positive button opens the camera. Each
			// passes its request code (ALBUM or CAMERA), which onActivityResult uses to pick how
			// to read the image.
			new AlertDialog.Builder(this).setTitle("选择照片").setNegativeButton("相册", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 选择本地图片
					Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
					i.setType("image/*");
					startActivityForResult(i, ALBUM);
				}
			}).setPositiveButton("拍照", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					// 照相
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// 保存
					File file = new File(FilesTool.ROOT_PATH, "familyicon_capture.jpg");
					// A leftover capture is removed first, so that the file.exists check in
					// onActivityResult only sees a photo written for this request.
					if (file.exists()) {
						file.delete();
					}
					// With EXTRA_OUTPUT the camera writes the image to this file instead of
					// returning it in the result Intent, so the CAMERA branch reads the file and
					// not data.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					try {
						startActivityForResult(intent, CAMERA);
					} catch (ActivityNotFoundException e) {
						// Duration 1 is Toast.LENGTH_LONG.
						Toast.makeText(SettingMeActivity.this, "你的手机没有安装照相机！", 1).show();
					}

				}
			}).show();

		}
	}

	/**
	 * 上传以下数据：<br>
	 * 孩子的头像
	 */
	private String uploadAvatar(Drawable drawable) {
		// Called from doInBackground on the worker thread. NetHelper.postWithDrawable sends the
		// drawable under the field "Filedata" together with avatarsubmit=1 and the current
		// Urls.M_AUTH, and the raw response string is returned.
		List<org.apache.http.NameValuePair> listParams = new ArrayList<org.apache.http.NameValuePair>();

		listParams.add(new BasicNameValuePair("avatarsubmit", "1"));
		listParams.add(new BasicNameValuePair("m_auth", Urls.M_AUTH));

		return NetHelper.postWithDrawable(Urls.getAvatarSetting(), listParams, "Filedata", drawable);
	}

	/**
	 * 上传孩子昵称
	 */
	private String postName(String name) {

		// Each key appears once in the map, and the order in which the parameters are sent follows
		// HashMap iteration, so it is not fixed.
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("name", name);
		map.put("namesubmit", "1");
		map.put("m_auth", Urls.M_AUTH);

		List<org.apache.http.NameValuePair> listParams = new ArrayList<org.apache.http.NameValuePair>();

		Set<String> set = map.keySet();
		for (String key : set) {
			String value = map.get(key);
			listParams.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getNameSetting(), listParams);
	}

	/**
	 * 图片处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the album, the image is decoded from the returned content Uri and scaled to a width
		// of 400 while keeping its aspect ratio. The multiplication comes before the integer
		// division: an 800x600 image gives 400*600/800 = 300, so the result is 400x300.
		if (requestCode == ALBUM) { // 相册
			if (data != null && data.getData() != null) {
				ContentResolver resolver = getContentResolver();
				Uri originalUri = data.getData(); // 获得图片的uri
				if (originalUri != null) {
					Bitmap bitmap;
					try {
						bitmap = MediaStore.Images.Media.getBitmap(resolver, originalUri);
						// 创建新缩略图
						Bitmap v = Bitmap.createScaledBitmap(bitmap, 400, 400 * bitmap.getHeight() / bitmap.getWidth(), true);
						// 图片资源回收
						bitmap.recycle();

						// 显示图片
						ivIvChildAvatar.setImageBitmap(v);
						// The flag is set only after the decode and scale succeed; if either
						// throws, the earlier avatar and flag stay as they were.
						isSetAvatar = true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else if (requestCode == CAMERA) {
			// 照相机-截图
			File file = new File(FilesTool.ROOT_PATH, "familyicon_capture.jpg");
			if (file.exists()) {
				FilesTool.cropImage(file.getPath());
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				file.delete();
				// 显示图片
				ivIvChildAvatar.setImageBitmap(bitmap);
				// 设置新头像标识
				isSetAvatar = true;
			}
		}
		// super is called after both branches have been handled.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 同时提交昵称和头像
	 */
	class postAvatarAndNameTask extends AsyncTask<Integer, Integer, String> {
		/** 返回的字符串 **/
		String jsonStr;
		/**
		 * name is always posted; avatar is null when no image was chosen, and then only the name
		 * request is made.
		 */
		String name;
		Drawable avatar;

		public postAvatarAndNameTask(String name, Drawable avatar) {
			super();
			this.name = name;
			this.avatar = avatar;
		};

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			// The avatar is uploaded first. If its response does not have error 0, the task stops
			// and jsonStr keeps the avatar response, so onPostExecute shows that response's msg
			// and the name is never posted. For example, {"error":1,"msg":"x"} shows "x".
			if (avatar != null) {
				jsonStr = uploadAvatar(avatar);
				if (!isSuccess(jsonStr)) {
					return null;
				}
			}
			// After a successful avatar upload, jsonStr is replaced by the name response, so only
			// that response decides whether the flow goes on.
			jsonStr = postName(name);
			// The result is handed over through the jsonStr field, not the return value;
			// onPostExecute reads it on the UI thread after this method finishes.
			return null;
		}

		@Override
		protected void onPostExecute(String s) {
			hideLoadingDialog();
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(SettingMeActivity.this);
			} else {
				try {
					JSONObject jobj = new JSONObject(jsonStr);

					// 请求成功
					if (jobj.getInt("error") == 0) {
						TipsUtil.showUploadSucToast(SettingMeActivity.this);

						// 保存昵称
						SharedPreferences.Editor editor = share.edit();
						// The saved name is what initView puts back in the field when this screen
						// is opened again with fromNext.
						editor.putString("setting_name", name);
						editor.commit();

						Intent intent = new Intent(SettingMeActivity.this, AddChildAlbumActivity.class);
						startActivity(intent);
						// Finishing removes this screen, so going back from the next one does not
						// land here.
						finish();
					} else {
						String msg = jobj.getString("msg");
						ToastUtil.show(SettingMeActivity.this, msg);
					}

				} catch (Exception e) {
					// Malformed JSON or a missing error/msg key is logged and reported as a
					// failed upload. The dialog is already hidden and the screen stays as it is.
					e.printStackTrace();
					TipsUtil.showUploadFailToast(SettingMeActivity.this);
				}
			}
		}

	}

	/**
	 * Returns false for null, text that is not JSON, a missing error key, or any error value other
	 * than 0.
	 */
	private boolean isSuccess(String json) {
		try {
			return json != null && new JSONObject(json).getInt("error") == 0;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 显示等待对话框
	 */
	private void showLoadingDialog() {
		// One dialog is created and reused for every request. It cannot be cancelled, so it stays
		// up until hideLoadingDialog runs in onPostExecute.
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(this);
			pd.setCancelable(false);
		}
		pd.show();
	}

	/**
	 * 隐藏等待对话框
	 */
	private void hideLoadingDialog() {
		// The isShowing check makes it harmless to call when the dialog was never shown or is
		// already gone.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * onResume
	 */
	@Override
	public void onResume() {
		// MobclickAgent session tracking is paired: onResume here and onPause below.
		super.onResume();
		// 友盟
		MobclickAgent.onResume(this);
	}

	/**
	 * onPause
	 */
	@Override
	public void onPause() {
		super.onPause();
		// 友盟
		MobclickAgent.onPause(this);
	}
}
