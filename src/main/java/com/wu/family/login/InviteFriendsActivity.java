package com.wu.family.login;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.eldevan.qrcode.MipcaActivityCapture;
import com.wu.family.BaseActivity;
import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.utils.ToastUtil;

/**
 * Last step after registering: find family by name or phone number (InviteFromSearchActivity with
 * keyWord), by a phone number from the contacts, or by scanning a family card QR code. "完成" (or
 * Back) goes on: after signing up (SignInActivity sends the extra BindingSina) to SettingMeActivity,
 * which takes the Weibo name and avatar when BindingSina is true; after the child album (no extra)
 * to the main screen.
 */
public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener {

	private static final int PICK_CONTACT = 1234;
	private static final int SCAN = 1235;

	private EditText etSearch;
	private boolean isBindingSina;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_invite);
		isBindingSina = getIntent().getBooleanExtra("BindingSina", false);
		etSearch = (EditText) findViewById(R.id.etSearch);
		findViewById(R.id.btnSearch).setOnClickListener(this);
		findViewById(R.id.llPhoneBook).setOnClickListener(this);
		findViewById(R.id.llScanInvite).setOnClickListener(this);
		findViewById(R.id.btnOk).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnSearch) {
			search(etSearch.getText().toString().trim());
		} else if (v.getId() == R.id.llPhoneBook) {
			startActivityForResult(new Intent(Intent.ACTION_PICK,
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI), PICK_CONTACT);
		} else if (v.getId() == R.id.llScanInvite) {
			startActivityForResult(new Intent(this, MipcaActivityCapture.class), SCAN);
		} else if (v.getId() == R.id.btnOk) {
			toNext();
		}
	}

	private void search(String keyWord) {
		if (keyWord.equals("")) {
			ToastUtil.show(this, "请输入家人的名字或手机号");
			return;
		}
		Intent intent = new Intent(this, InviteFromSearchActivity.class);
		intent.putExtra("keyWord", keyWord);
		startActivity(intent);
	}

	private void toNext() {
		Intent intent = new Intent(this, getIntent().hasExtra("BindingSina") ? SettingMeActivity.class : MainGroupActivity.class);
		intent.putExtra("BindingSina", isBindingSina);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		toNext();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == PICK_CONTACT) {
			Cursor cursor = getContentResolver().query(data.getData(),
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			if (cursor.moveToFirst())
				search(cursor.getString(0).replaceAll("[^0-9]", ""));
			cursor.close();
		} else if (resultCode == RESULT_OK && requestCode == SCAN) {
			String result = data.getStringExtra("result");
			if (MainGroupActivity.isFamilyQRCode(result)) {
				Intent intent = new Intent(this, MoreFamilyCardActivity.class);
				intent.putExtra("uid", result.substring(result.indexOf("fuid=") + 5));
				startActivity(intent);
			} else {
				ToastUtil.show(this, result);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
