/*
 * Collects a child's name, birthday, sex and optional avatar, then submits them to the server as a
 * step in a sign-up flow. All clicks go through one onClick handler. The avatar comes back from
 * the gallery or camera through onActivityResult, which scales it to 400 pixels wide and stores it
 * in childAvatar. Pressing OK starts postChildInfoTask, which uploads the avatar first when one
 * exists and passes the returned picture URL to postChildData. On success the flow moves on to
 * InviteFriendsActivity, and the back and skip buttons leave the screen without posting.
 */
package com.wu.family.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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
import android.widget.DatePicker;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AddChildAlbumActivity extends Activity implements View.OnClickListener {

	private LinearLayout llLlTitle;
	private TextView tvTvTitle;
	private ImageView ivIvChildAvatar;
	private EditText etEtName;
	private EditText etEtBirthday;
	private ImageButton ibBtnSex;
	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack;
	private ImageButton ibBtnOk;
	private ImageButton btnPass;
	private ProgressDialog pd;

	private DatePickerDialog setBirthDialog = null;
	/**
	 * Starts as boy. Each press of the sex button flips it and swaps the button image, and
	 * postChildData turns it into the sex value that is sent.
	 */
	private boolean isBoy = true;

	/**
	 * Request codes that onActivityResult uses to tell camera results from gallery results; they
	 * only need to differ from each other.
	 */
	private int CAMERA = 1234;
	private int ALBUM = 4321;

	/**
	 * Scaled avatar chosen by the user. It stays null until a gallery or camera result arrives,
	 * and while it is null the upload step is skipped and an empty pic is posted.
	 */
	private Drawable childAvatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.login_child_album);

		initView();
		initEvent();
	}

	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		ivIvChildAvatar = (ImageView) findViewById(R.id.ivChildAvatar);
		etEtName = (EditText) findViewById(R.id.etName);
		etEtBirthday = (EditText) findViewById(R.id.etBirthday);
		ibBtnSex = (ImageButton) findViewById(R.id.btnSex);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnOk = (ImageButton) findViewById(R.id.btnOk);
		btnPass = (ImageButton) findViewById(R.id.btnPass);
	}

	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		ivIvChildAvatar.setOnClickListener(this);
		etEtName.setOnClickListener(this);
		etEtBirthday.setOnClickListener(this);
		ibBtnSex.setOnClickListener(this);
		llLlBottom.setOnClickListener(this);
		ibBtnBack.setOnClickListener(this);
		ibBtnOk.setOnClickListener(this);
		btnPass.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		// Back opens SettingMeActivity with fromNext set and finishes this screen, so it is not
		// left on the back stack.
		if (v == ibBtnBack) {
			Intent i = new Intent(this, SettingMeActivity.class);
			i.putExtra("fromNext", true);
			startActivity(i);
			finish();
		} else if (v == ibBtnOk) {
			String name = etEtName.getText().toString().trim();
			String birthday = etEtBirthday.getText().toString().trim();
			// Both fields are trimmed, so whitespace-only input counts as empty. The name is
			// checked first, so when both are empty only the name prompt shows.
			if (name.equals("") || birthday.equals("")) {
				if (name.equals("")) {
					Toast.makeText(this, "请输入孩子的姓名！", Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(this, "请输入孩子的生日！", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				// A new task object is created for each submit because an AsyncTask instance can
				// only be executed once.
				new postChildInfoTask().execute();
			}

		} else if (v == ibBtnSex) {
			if (isBoy) {
				ibBtnSex.setImageResource(R.drawable.sex_girl);
			} else {
				ibBtnSex.setImageResource(R.drawable.sex_boy);
			}
			isBoy = !isBoy;
		} else if (v == ivIvChildAvatar) {
			new AlertDialog.Builder(this).setTitle("选择照片")
					.setNegativeButton("相册", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(intent, ALBUM);
						}
					}).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to a fixed file under FilesTool.ROOT_PATH. Any old copy is
					// deleted first, so the exists check in onActivityResult only sees a fresh
					// capture.
					File file = new File(FilesTool.ROOT_PATH, "familyicon_capture.jpg");
					if (file.exists()) {
						file.delete();
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					startActivityForResult(intent, CAMERA);
				}
			}).show();
		} else if (v == etEtBirthday) {

			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// The birthday is kept as year-month-day text. A value with month 3 and day 7 reopens
			// the picker at month index 2, day 7, because DatePickerDialog months are zero-based.
			String birth = etEtBirthday.getText().toString().trim();
			if (birth.contains("-")) {
				String[] birthInfoStr = birth.split("-");
				year = Integer.parseInt(birthInfoStr[0]);
				month = Integer.parseInt(birthInfoStr[1]) - 1;
				day = Integer.parseInt(birthInfoStr[2]);
			}

			// The dialog and its listener are built once and reused, so the starting date is read
			// from the field only on the first open.
			if (setBirthDialog == null) {
				DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// monthOfYear is zero-based
						etEtBirthday.setText(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
					}
				};
				setBirthDialog = new DatePickerDialog(this, onDateSetListener, year, month, day);
			}
			setBirthDialog.show();
		} else if (v == btnPass) {
			// Skip goes straight to InviteFriendsActivity without sending any child data.
			Intent i = new Intent(AddChildAlbumActivity.this, InviteFriendsActivity.class);
			startActivity(i);
			finish();
		}

	}

	/**
	 * Runs the avatar upload and the form post off the UI thread. The server reply is passed to
	 * onPostExecute through jsonStr; the return value is always null.
	 */
	class postChildInfoTask extends AsyncTask<Integer, Integer, String> {

		String jsonStr;

		@Override
		protected void onPreExecute() {
			// Shows a progress dialog that the user cannot cancel; it stays up until onPostExecute
			// hides it.
			showLoadingDialog();
			super.onPreExecute();
		}

		/**
		 * Posts the drawable as the multipart field Filedata to the upload URL, together with op
		 * and the session's m_auth, and returns the raw response text.
		 */
		private String uploadFile(String uploadType, Drawable drawable) {

			String result;
			List<NameValuePair> requestList = new ArrayList<NameValuePair>();
			requestList.add(new BasicNameValuePair("op", "" + uploadType));
			requestList.add(new BasicNameValuePair("m_auth", Urls.M_AUTH));
			result = NetHelper.postWithDrawable(Urls.getUploadPic(), requestList, "Filedata",
					drawable);
			return result;
		}

		/**
		 * Returns data.pic from a response whose error is 0. A null, empty or unparsable response,
		 * or any nonzero error, gives an empty string.
		 */
		private String getPicUrl(String jsonStr) {
			String pic = "";
			if (!(jsonStr == null || jsonStr.equals(""))) {
				try {
					JSONObject resultData = new JSONObject(jsonStr);
					int error = resultData.getInt("error");
					if (error == 0) {
						JSONObject data = resultData.getJSONObject("data");
						pic = data.getString("pic");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return pic;
		}

		@Override
		protected String doInBackground(Integer... params) {

			String pic = "";
			if (childAvatar != null) {
				jsonStr = uploadFile("uploadphoto", childAvatar);
				pic = getPicUrl(jsonStr);
			}
			// jsonStr is overwritten here, so only the child-info response reaches onPostExecute.
			// If the avatar upload fails, the form is still posted with an empty pic.
			jsonStr = postChildData(pic);
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			hideLoadingDialog();
			// A missing or blank response counts as an upload failure. Otherwise error 0 means
			// success, any other value shows the server's msg, and a parse error also counts as a
			// failure.
			if (jsonStr == null || "".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(AddChildAlbumActivity.this);
			} else {
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0) {
						Toast.makeText(AddChildAlbumActivity.this, "添加孩子信息成功！",
								Toast.LENGTH_SHORT).show();
						Intent i = new Intent(AddChildAlbumActivity.this, InviteFriendsActivity.class);
						startActivity(i);
						finish();
					} else {
						ToastUtil.show(AddChildAlbumActivity.this, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					TipsUtil.showUploadFailToast(AddChildAlbumActivity.this);
				}
			}
		}
	}

	/**
	 * Builds the child form. isBoy picks between the two sex characters, and babysubmit is always
	 * "1". The pairs follow HashMap iteration order, not the order they were put in.
	 */
	private String postChildData(String pic) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("babyname", etEtName.getText().toString().trim());
		map.put("babybirthday", etEtBirthday.getText().toString().trim());
		map.put("babysex", isBoy ? "男" : "女");
		map.put("pic", pic);
		map.put("babysubmit", "1");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getChildInfoSetting(), requestList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery result: the picked image is decoded in full, scaled, and the full-size bitmap is
		// freed. A cancelled pick returns no data and leaves the current avatar unchanged.
		if (requestCode == ALBUM) {
			if (data != null) {
				if (data.getData() != null) {
					ContentResolver resolver = this.getContentResolver();
					Uri originalUri = data.getData();
					if (originalUri != null) {
						try {
							Bitmap temp = MediaStore.Images.Media.getBitmap(resolver, originalUri);
							int dstWidth = 400;
							// The height keeps the aspect ratio, so a 1600x1200 image becomes
							// 400x300. The integer division truncates any remainder.
							int dstHeight = (temp.getHeight() * dstWidth)
									/ temp.getWidth();
							Bitmap bmp = Bitmap.createScaledBitmap(temp, dstWidth, dstHeight, true);
							// The full-size bitmap is freed once a separate scaled copy exists.
							if (bmp != temp) {
								temp.recycle();
							}
							childAvatar = new BitmapDrawable(bmp);
							ivIvChildAvatar.setImageDrawable(childAvatar);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			}
		} else if (requestCode == CAMERA) {
			File file = new File(FilesTool.ROOT_PATH, "familyicon_capture.jpg");
			if (file.exists()) {
				// cropImage runs on the capture before it is decoded. The file is deleted after
				// scaling, so the next capture starts with no leftover file.
				FilesTool.cropImage(file.getPath());
				Bitmap temp = BitmapFactory.decodeFile(file.getPath());
				int dstWidth = 400;
				int dstHeight = (temp.getHeight() * dstWidth) / temp.getWidth();
				Bitmap bmp = Bitmap.createScaledBitmap(temp, dstWidth, dstHeight, true);
				file.delete();
				childAvatar = new BitmapDrawable(bmp);
				ivIvChildAvatar.setImageDrawable(childAvatar);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showLoadingDialog() {
		// The dialog is created the first time it is needed and reused for later submits.
		if (pd == null) {
			pd = TipsUtil.getProgressDialog(this);
			pd.setCancelable(false);
		}
		pd.show();
	}

	private void hideLoadingDialog() {
		// This check skips the dismiss when no dialog was created or it is already hidden.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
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
}
