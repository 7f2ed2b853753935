/*
 * Shows the theme-picker screen: a header filled with the current user's name and avatar from
 * UserInfo, above a list backed by MoreThemeAdapter. The adapter is given no data, so it draws its
 * fixed four theme rows and tracks the choice itself. Many views get this activity as click
 * listener, but onClick reacts only to the back button.
 */
package com.wu.family.more;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.config.UserInfo;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;

public class MoreThemeActivity extends Activity implements View.OnClickListener {
	
	private LinearLayout llLlTitle;
	private ImageView ivIvAvatar;
	private LinearLayout llLlUserInfo;
	private TextView tvTvUserName;
	private TextView tvTvNickName;
	private TextView tvTvFamilyNum;
	private ListView lvListView;
	private MoreThemeAdapter mAdapter;
	private LinearLayout llLlBottom;
	private ImageButton ibBtnBack;
	private TextView tvTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Analytics error reporting and update checks are set up before the layout is inflated.
		MobclickAgent.onError(this);
        MobclickAgent.update(this);
        MobclickAgent.setUpdateOnlyWifi(false);
        
		setContentView(R.layout.more_theme);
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
		lvListView = (ListView) findViewById(R.id.listView);
		llLlBottom = (LinearLayout) findViewById(R.id.llBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		// Passing null data makes the adapter fall back to its four built-in theme rows.
		mAdapter = new MoreThemeAdapter(this, null);
		lvListView.setAdapter(mAdapter);
		
		tvTvUserName.setText(UserInfo.getInstance(this).getName());
		// The returned bitmap is ignored; the image view is handed to the loader instead.
		LoadAvatarBmpMgr.getInstance().loadBitmap(
				UserInfo.getInstance(this).getAvatarPath(), 
				ivIvAvatar, null);
	}
	
	private void initEvent() {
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
		// Only the back button does anything; clicks from the other registered views fall through.
		if (v == ibBtnBack) {
			finish();
		}
	}

}
