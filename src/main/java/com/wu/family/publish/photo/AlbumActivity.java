/*
 * Lists the device's images three to a row through AlbumAdapter, lets the user tick up to nine,
 * and sends the ticked paths to PublishActivity. onCreate builds the views before initEvent
 * because initEvent registers a callback on the adapter that initView creates. That callback keeps
 * the finish button enabled only while at least one image is ticked, and onClick reads the
 * adapter's selection list when the button is pressed.
 */
package com.wu.family.publish.photo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.alarm.database.Database;
import com.wu.family.config.UserInfo;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.SDcardMediaUtil;
import com.wu.family.utils.ToastUtil;

import java.util.ArrayList;

public class AlbumActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout llLlTitle;
	private TextView tvTvTitle;
	private ListView mListView;
	private ImageButton btnBack;
	private Button btnFinish;
	private Context context;
	private AlbumAdapter mAdapter;
	private UserInfo userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.album);
		userInfo = UserInfo.getInstance(this);
		context = this;
		initView();
		initEvent();
	}

	private void initView() {
		llLlTitle = (LinearLayout) this.findViewById(R.id.llTitle);
		tvTvTitle = (TextView) this.findViewById(R.id.tvTitle);
		mListView = (ListView) this.findViewById(R.id.listView);
		btnBack = (ImageButton) this.findViewById(R.id.btnBack);
		btnFinish = (Button) this.findViewById(R.id.btnFinish);
		// Starts disabled because nothing is ticked yet; the adapter callback registered in
		// initEvent enables it after the first tick.
		btnFinish.setEnabled(false);

		final ArrayList<String> filePaths = SDcardMediaUtil
				.getImagesPathList(this);
		mAdapter = new AlbumAdapter(this, filePaths, false);
		mListView.setAdapter(mAdapter);
	}

	private void initEvent() {
		llLlTitle.setOnClickListener(this);
		tvTvTitle.setOnClickListener(this);
		btnBack.setOnClickListener(this);
		btnFinish.setOnClickListener(this);
		// The adapter fires one of these after every tap and picks it by whether its selection
		// list is empty, so the button follows the current count rather than the last action.
		mAdapter.setOnItemSelectInterface(new AlbumAdapter.OnItemSelectInterface() {

			@Override
			public void onHaveSelect() {
				btnFinish.setEnabled(true);
			}

			@Override
			public void onHaveNotSelect() {
				btnFinish.setEnabled(false);
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		} else if (v == btnFinish) {
			ArrayList<String> photoUrls = mAdapter.getSelectList();
			// The size check backs up the disabled button; the ticked paths travel under the
			// "photourls" key with "pidtype" set to "photoid".
			if (photoUrls.size() > 0) {
				Intent intent = new Intent(getApplicationContext(),
						PublishActivity.class);
				intent.putExtra("pidtype", "photoid");
				intent.putStringArrayListExtra("photourls", photoUrls);
				startActivity(intent);
				// Finishing after the start removes the picker from the back stack, so leaving the
				// publish screen does not return here.
				finish();
			} else {
				ToastUtil.show(getApplicationContext(), "还没选择相片呢！");
			}

		}
	}

	@Override
	protected void onDestroy() {
		Database.deactivate();
		super.onDestroy();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
