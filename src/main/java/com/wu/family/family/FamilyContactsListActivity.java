/*
 * Shows a pull-to-refresh list of family members, filtered to ordinary members or to subscriptions
 * by the "subscribe" intent extra. Members come either from a JSON array passed in the "childs"
 * extra, parsed at once, or from a server request run on the inherited executorService. Both paths
 * go through treadData, which rebuilds familyChilds, the list the adapter was given. The
 * background path hands its parsed array back to the UI thread through mHandler, and message 1 or
 * -1 then closes the loading dialog and ends the refresh.
 */
package com.wu.family.family;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.more.MoreInviteActivity;
import com.wu.family.more.MoreSubscribeActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.utils.json.JsonUtils;
import com.wu.family.views.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FamilyContactsListActivity extends BaseActivity implements
		MyListView.OnRefreshListener, View.OnClickListener {

	private MyListView myListView;
	/**
	 * Handed to ContactsListAdapter in initView; treadData clears and refills this same object
	 * rather than replacing it, and each refill is followed by notifyDataSetChanged.
	 */
	private List<FamilyExpandableListAdapter.Child> familyChilds = new ArrayList<FamilyExpandableListAdapter.Child>();
	private ContactsListAdapter adapter;
	private String uid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_family_contacts_list);
		// initView must run first, because initData writes to tvTitle and notifies the adapter,
		// and both are created there.
		initView();
		initData();
	}

	private RelativeLayout rlBottom;
	private ImageButton ibBack;
	private Button ibInvite;
	private TextView tvTitle;

	private void initView() {
		myListView = (MyListView) findViewById(R.id.myListView);
		adapter = new ContactsListAdapter(this, familyChilds);
		myListView.setAdapter(adapter);
		myListView.setonRefreshListener(this);

		ibBack = (ImageButton) findViewById(R.id.ibBack);
		ibBack.setOnClickListener(this);
		rlBottom = (RelativeLayout) findViewById(R.id.rlBottom);
		rlBottom.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		ibInvite = (Button) findViewById(R.id.ibInvite);
		ibInvite.setOnClickListener(this);
	}

	/**
	 * 1 when listing subscriptions, 0 (the default) otherwise; treadData keeps only members whose
	 * subscribe value equals it, and it also chooses the title and the screen the invite button
	 * opens.
	 */
	private int subsribe;

	private void initData() {
		showLoadingDialog();
		uid = this.getIntent().getStringExtra("uid");
		// A missing "uid" extra becomes an empty string, so Urls.getFamilymembers2 is never given
		// null.
		uid = (uid != null ? uid : "");
		subsribe = this.getIntent().getIntExtra("subscribe", 0);

		if (subsribe == 1) {
			tvTitle.setText("我的订阅");
		}

		String childsStr = getIntent().getStringExtra("childs");
		// A non-empty "childs" extra skips the network: the array is parsed here and the loading
		// dialog closes at once, even when parsing fails and the list keeps what treadData left in
		// it.
		if (childsStr != null && !childsStr.equals("")) {
			try {
				JSONArray array = new JSONArray(childsStr);
				treadData(array);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
			hideLoadingDialog();
		} else {
			// Otherwise the list is fetched in the background, and the dialog closes when mHandler
			// receives 1 or -1.
			executorService.submit(getFamilyListRunnable);
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// -1 means the request returned nothing: the loading dialog and the refresh indicator
			// are ended and a network toast is shown.
			case -1:
				hideLoadingDialog();
				TipsUtil.showNetToast(FamilyContactsListActivity.this);
				myListView.onRefreshComplete();
				break;
			// 1 follows any non-empty reply, including one with a nonzero error or one that failed
			// to parse, so the refresh indicator stops in those cases too and the list shows
			// whatever treadData last left.
			case 1:
				hideLoadingDialog();
				adapter.notifyDataSetChanged();
				myListView.onRefreshComplete();
				break;

			}
			super.handleMessage(msg);
		};
	};

	private Runnable getFamilyListRunnable = new Runnable() {

		@Override
		public void run() {
			String jsonStr = NetHelper.getDateByHttpClient(Urls
					.getFamilymembers2(uid, "1"));
			// A null or empty reply counts as a network failure and sends -1.
			if (!(jsonStr == null || jsonStr.equals(""))) {
				try {
					JSONObject resultData = new JSONObject(jsonStr);
					int error = resultData.getInt("error");
					if (error == 0) {
						JSONObject data = resultData.getJSONObject("data");

						final JSONArray fmemberlist = data
								.getJSONArray("fmemberlist");
						// The adapter's list is replaced on the UI thread, before message 1
						// tells the list view.
						mHandler.post(new Runnable() {
							public void run() {
								treadData(fmemberlist);
							}
						});

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(1);
			} else {
				mHandler.sendEmptyMessage(-1);
			}
		}
	};

	/**
	 * Rebuilds familyChilds from a member array; both callers run it on the UI thread, where the
	 * adapter also reads the list. Each item becomes a Child of the default NORMAL type. A missing
	 * required key makes org.json throw, which ends the loop, so items before it stay and the rest
	 * are dropped.
	 */
	private void treadData(JSONArray array) {
		try {
			familyChilds.clear();
			for (int i = 0; i < array.length(); i++) {
				// 解析数据
				JSONObject temp = array.getJSONObject(i);
				FamilyExpandableListAdapter.Child child = new FamilyExpandableListAdapter.Child();
				FamilyExpandableListAdapter.Child.NormalData normalData = new FamilyExpandableListAdapter.Child.NormalData();

				normalData.getUser().setUid(temp.getString("uid"));
				normalData.getUser().setUsername(temp.getString("username"));
				normalData.getUser().setName(temp.getString("name"));
				normalData.getUser().setAvatar(
						temp.getString("avatar").replace("small", "middle"));
				normalData.getUser().setVipstatus(temp.getString("vipstatus"));
				normalData.getUser().setNote(temp.getString("note"));
				normalData.getUser().setBirthday(temp.getString("birthday"));
				normalData.getUser().setSubscribe(temp.getInt("subscribe"));

				normalData.setFeeds(temp.getString("feeds"));
				normalData.setFmembers(temp.getString("fmembers"));

				// The dialogue key may be null or the empty array "[]" when there is no
				// conversation; only then are the summary, time and unread flag left at their
				// defaults. A "new" count above 0 marks the member as unread.
				if (!(temp.isNull("dialogue") || temp.getString("dialogue")
						.equals("[]"))) {
					JSONObject dialogue = temp.getJSONObject("dialogue");
					normalData.setLastDial(JsonUtils
							.replaceJson(JsonParse.getString("lastsummary",
									dialogue)));
					normalData.setLastdateline(JsonParse.getLong("lastdateline",
							dialogue));
					normalData.setNew(JsonParse.getInt("new", dialogue) > 0);
				}
				child.setNormalData(normalData);

				// Only members whose subscribe value matches this screen's mode are kept.
				if (normalData.getUser().isSubscribe() == subsribe)
					familyChilds.add(child);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh resubmits the same request; unlike initData, it does not show the
		// loading dialog first.
		executorService.submit(getFamilyListRunnable);
	}

	@Override
	public void onClick(View v) {
		// The back button and the bottom bar both close the screen.
		if (v == ibBack || v == rlBottom) {
			this.finish();
		} else if (v == ibInvite) {
			Intent intent = null;
			// The subscription list opens the subscribe screen, and the members list opens the
			// invite screen.
			if (subsribe == 1)
				intent = new Intent(context, MoreSubscribeActivity.class);
			else
				intent = new Intent(this, MoreInviteActivity.class);
			startActivity(intent);
		}
	}

}
