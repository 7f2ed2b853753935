/*
 * Shows the user's collection spaces in a pinned-header list, fetched page by page from the server
 * by GetSpacePersonTask. The list can be sorted by default, time (day, month or year), address or
 * person. Each sort except address keeps its own cached list, which is copied into spacelist, the
 * list the adapter displays. executeRefreshTask resets paging and starts a fetch, and the
 * ScrollListener installed after a successful refresh requests later pages. Named broadcasts drive
 * an idle timer in mHandler, the tips badge, returning to the default sort and refreshing, while
 * touch drags broadcast menu show/hide actions.
 */
package com.wu.family.space;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BasePhotoActivity;
import com.wu.family.R;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.dailytopic.SpaceWaterfallInstagramActivity;
import com.wu.family.dailytopic.SpaceWaterfallLocalActivity;
import com.wu.family.feed.FeedPersonActivity;
import com.wu.family.more.MoreActivity;
import com.wu.family.publish.IConfigInfo;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.SDcardMediaUtil;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.JsonParse;
import com.wu.family.utils.json.StringUtil;
import com.wu.family.utils.ze.LoadSDcardImageMgr;
import com.wu.family.views.FooterView;
import com.wu.family.views.PinnedHeaderListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 采集夹
 */
public class SpaceFavoritesActivity extends BasePhotoActivity implements
		View.OnClickListener {
	private LinearLayout llLlTitle;
	private TextView tvTvTitle;
	private TextView tvTips;
	private ImageButton btnSetting;
	private ImageView ivDefault;
	private ImageView ivSearch;
	private ImageView ivTime;
	private ImageView ivLoction;
	private ImageView ivPerson;
	private LinearLayout llSearch;
	private RelativeLayout rlTimeMenu;
	private TextView tvHour;
	private TextView tvDay;
	private TextView tvMonth;
	private TextView tvYear;
	private EditText etEtSearch;
	private ImageButton ibBtnSearch;
	private PinnedHeaderListView lvListView;
	private FooterView footerView;
	private SpaceListAdapter mAdapter;
	private View tailView;
	private View localView;
	private View postView;
	private View instagramView;
	/**
	 * Set by isInstagramUser before initView and initEvent run, because both decide from it
	 * whether the Instagram row exists.
	 */
	private boolean isInstagram = false;
	private TextView tvLocalPhoto;
	/**
	 * Handed to the adapter at construction and afterwards only cleared and refilled in place,
	 * never reassigned; each sort branch copies its cache into it and then calls
	 * notifyDataSetChanged.
	 */
	private List<SpaceListAdapter.SpaceChild> spacelist = new ArrayList<SpaceListAdapter.SpaceChild>();
	/**
	 * One-based page number that getFavoriteList post-increments on every request. A refresh
	 * resets it to 1, so the refresh asks for page 1 and the next scroll load asks for page 2.
	 */
	private int page = 1;
	/**
	 * Page size sent with each request; ScrollListener also uses it to detect the end of data,
	 * e.g. 30 rows may still have more, 37 rows means the last page was short.
	 */
	public final int PERPAGE = 15;
	/**
	 * True from onPreExecute to onPostExecute of a fetch; ScrollListener checks it so a second
	 * page request is not started while one is running.
	 */
	private boolean isLoading = false;;
	/**
	 * Set by executeRefreshTask and cleared only after a refresh returns rows; while true,
	 * onPostExecute replaces the caches and the shown list instead of appending, and onPreExecute
	 * may show the loading dialog.
	 */
	private boolean isRefresh = false;
	/**
	 * Gates the idle broadcast in mHandler. Start, restart, resume and the no_space broadcast set
	 * it; pause, stop, opening settings and the off_space broadcast clear it.
	 */
	public boolean isActivityGetFocus = false;
	
	/**
	 * 空闲时切换屏保
	 */
	private int timeOutShow = 8000;
	

	/**
	 * Number of unset profile items counted in initView and decremented by each setting_more
	 * broadcast; it drives the tips text.
	 */
	private int notSetCount = 0;

	/**
	 * Thumbnail slots of the Instagram row; built only when isInstagram is true, otherwise null.
	 */
	ImageView[] ivInstagramLocalIcon;
	LinearLayout llLocal;
	LinearLayout llTail;
	LinearLayout llPost;

	/**
	 * Order matters: isInstagram must be known before initView and initEvent, views must exist
	 * before listeners attach, and the receiver is registered before the first fetch starts.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
		setContentView(R.layout.space);
		isInstagramUser();
		initView();
		ivDefault.setSelected(true);
		initEvent();
		registerBroadcastReceiver();
		// 加载数据
		executeRefreshTask();
	}

	/**
	 * All six actions are handled by mReciever; onDestroy unregisters it.
	 */
	private void registerBroadcastReceiver() {
		IntentFilter f = new IntentFilter();
		f.addAction("setting_more_broadcast_action");
		f.addAction("space_press_again_broadcast_action");
		f.addAction("space_refresh_broadcast_action");
		f.addAction("SpaceNewScreenSaver");
		f.addAction("no_space_broadcast_action");
		f.addAction("off_space_broadcast_action");
		registerReceiver(mReciever, f);
	}

	/**
	 * 向服务器请求数据
	 */
	private void executeRefreshTask() {
		// Starting a new first-page load; isLoading is cleared here so a refresh is never blocked
		// by the scroll guard.
		page = 1;
		isLoading = false;
		isRefresh = true;
		new GetSpacePersonTask().execute();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		// Inflated without a parent: localView and tailView become footer rows under the spaces,
		// while postView is added as a header only when a non-default sort is chosen in
		// changeView.
		tailView = LayoutInflater.from(this).inflate(
				R.layout.space_list_item_tail, null);
		localView = LayoutInflater.from(this).inflate(R.layout.space_list_item,
				null);
		postView = LayoutInflater.from(this).inflate(
				R.layout.space_list_item_post, null);
		// The tag must be non-null before changeView runs, since it calls
		// postView.getTag().equals; "" means not in the header, "v" means added.
		postView.setTag("");// 标记是否已作为列表头部加入
		llLocal = (LinearLayout) localView.findViewById(R.id.llLocal);
		llTail = (LinearLayout) tailView.findViewById(R.id.llTail);
		llPost = (LinearLayout) postView.findViewById(R.id.llPost);

		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTips = (TextView) findViewById(R.id.tvTips);
		btnSetting = (ImageButton) findViewById(R.id.btnSetting);
		lvListView = (PinnedHeaderListView) findViewById(R.id.listView);
		ivSearch = (ImageView) findViewById(R.id.ivSearch);
		ivTime = (ImageView) findViewById(R.id.ivTime);
		ivLoction = (ImageView) findViewById(R.id.ivLoction);
		ivDefault = (ImageView) findViewById(R.id.ivDefault);
		ivPerson = (ImageView) findViewById(R.id.ivPerson);

		rlTimeMenu = (RelativeLayout) findViewById(R.id.rlTimeMenu);
		tvHour = (TextView) findViewById(R.id.tvHour);
		tvDay = (TextView) findViewById(R.id.tvDay);
		tvMonth = (TextView) findViewById(R.id.tvMonth);
		tvYear = (TextView) findViewById(R.id.tvYear);

		llSearch = (LinearLayout) findViewById(R.id.llSearch);
		etEtSearch = (EditText) findViewById(R.id.etSearch);
		ibBtnSearch = (ImageButton) findViewById(R.id.btnSearch);

		((TextView) (localView.findViewById(R.id.tvSpaceName)))
				.setText("本地相册");
		tvLocalPhoto = (TextView) localView.findViewById(R.id.tvPhoto);

		// Four thumbnail slots of the local album row, filled at the end of this method.
		ImageView ivLocalIcon[] = { (ImageView) localView
				.findViewById(R.id.ivSpaceIcon),
				(ImageView) localView.findViewById(R.id.ivSpaceIcon2),
				(ImageView) localView.findViewById(R.id.ivSpaceIcon3),
				(ImageView) localView.findViewById(R.id.ivSpaceIcon4) };

		// 支持Instagram
		if (isInstagram) {
			instagramView = LayoutInflater.from(this).inflate(
					R.layout.space_list_item_instagram, null);
			((TextView) (instagramView
					.findViewById(R.id.instagramtvSpaceName)))
					.setText("Instagram");
			ivInstagramLocalIcon = new ImageView[4];
			ivInstagramLocalIcon[0] = (ImageView) instagramView
					.findViewById(R.id.instagramivSpaceIcon);
			ivInstagramLocalIcon[1] = (ImageView) instagramView
					.findViewById(R.id.instagramivSpaceIcon2);
			ivInstagramLocalIcon[2] = (ImageView) instagramView
					.findViewById(R.id.instagramivSpaceIcon3);
			ivInstagramLocalIcon[3] = (ImageView) instagramView
					.findViewById(R.id.instagramivSpaceIcon4);
			// Footers are stacked in the order added: Instagram row if bound, local album row,
			// create-space row, then the loading footer.
			lvListView.addFooterView(instagramView);
		}
		lvListView.addFooterView(localView);
		lvListView.addFooterView(tailView);

		footerView = new FooterView(this);
		// The loading footer stays hidden until a scroll load or an empty page shows it.
		footerView.hideAll();// 初始化隐藏加载更多和视图
		lvListView.addFooterView(footerView.getFooter());
		mAdapter = new SpaceListAdapter(this, spacelist);
		lvListView.setAdapter(mAdapter);

		// Adding a photo from a space row opens the picker configured to publish a photo into that
		// space's tag name.
		mAdapter.setOnAddPhotoInterface(new SpaceListAdapter.OnAddPhotoInterface() {

			@Override
			public void onAddPhoto(String tagname) {

				IConfigInfo configInfo = new IConfigInfo();
				configInfo.setIdtype("photoid");
				configInfo.setTagname(tagname);
				configInfo.setJoinTopic(true);
				showSelPhotoDialogToPub(configInfo, null, false);
			}
		});

		lvListView.setPinnedHeaderView(getLayoutInflater().inflate(
				R.layout.listview_section_head, lvListView, false));
		// The "noshow" tag tells GetSpacePersonTask.onPreExecute to skip the loading dialog for a
		// pull-to-refresh, since the list shows its own progress; the task then clears the tag.
		lvListView.setonRefreshListener(new PinnedHeaderListView.OnRefreshListener() {
			public void onRefresh() {
				lvListView.setTag("noshow");
				executeRefreshTask();
			}
		});

		// Drags on the list send menu show or hide broadcasts; see TouchListener.
		lvListView.setOnTouchListener(new TouchListener());
		// One point each for a username that is not a mobile number and for an avatar path that is
		// empty or contains "default"; with both, the tips read "2项未设置".
		if (!StringUtil.isMobileNO(userInfo.getUserName())) {
			notSetCount++;
		}
		String avaterPath = userInfo.getAvatarPath();
		if (avaterPath.equals("") || avaterPath.contains("default")) {
			notSetCount++;
		}
		if (notSetCount > 0) {
			tvTips.setText(new StringBuilder(String.valueOf(notSetCount))
					.append("项未设置").toString());
			// The text is prepared but the badge stays invisible; the setting_more broadcast may
			// later switch it to GONE.
			tvTips.setVisibility(View.INVISIBLE);// 先隐藏
		}

		// The local row shows the total image count and up to four thumbnails. With 2 images,
		// slots 0 and 1 are loaded and shown and slots 2 and 3 are hidden; with 4 or more, the
		// second loop does nothing.
		ArrayList<String> filePaths = SDcardMediaUtil
				.getImagesPathList(SpaceFavoritesActivity.this);
		tvLocalPhoto.setText(filePaths.size() + "张");
		for (int i = 0; i < filePaths.size() && i < 4; i++) {
			ivLocalIcon[i].setVisibility(View.VISIBLE);
			LoadSDcardImageMgr.getInstance().loadDrawble(filePaths.get(i),
					ivLocalIcon[i], null);
		}
		for (int i = filePaths.size(); i < 4; i++) {
			ivLocalIcon[i].setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 初始化事件
	 */
	private void initEvent() {
		// Every clickable view routes to this activity's onClick, which tells them apart by
		// identity; instagramView exists only for bound users.
		btnSetting.setOnClickListener(this);
		tvTips.setOnClickListener(this);
		tailView.setOnClickListener(this);
		localView.setOnClickListener(this);
		postView.setOnClickListener(this);
		if (isInstagram) {
			instagramView.setOnClickListener(this);
		}
		tvTvTitle.setOnClickListener(this);
		ivSearch.setOnClickListener(this);
		ivTime.setOnClickListener(this);
		ivLoction.setOnClickListener(this);
		ivPerson.setOnClickListener(this);
		ivDefault.setOnClickListener(this);
		tvHour.setOnClickListener(this);
		tvDay.setOnClickListener(this);
		tvMonth.setOnClickListener(this);
		tvYear.setOnClickListener(this);
		ibBtnSearch.setOnClickListener(this);
		llSearch.setOnClickListener(this);
		// The keyboard search action performs the same search as the search button, opening
		// FeedPersonActivity with a FeedConfig marked isSearch; only that action is consumed, so
		// other editor actions keep their default handling.
		etEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handle = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String keyWord = etEtSearch.getText().toString().trim();
					FeedPersonActivity.FeedConfig feedConfig = new FeedPersonActivity.FeedConfig();
					feedConfig.keyword = keyWord;
					feedConfig.isSearch = true;
					Intent intent = new Intent(context, FeedPersonActivity.class);
					intent.putExtra("FeedConfig", feedConfig);
					llSearch.setVisibility(View.GONE);
					startActivity(intent);
					handle = true;
				}
				return handle;
			}
		});
	}

	/**
	 * 判断是否支持Instagram
	 */
	private void isInstagramUser() {
		// Only the value "1" marks a bound account; a null value leaves isInstagram false.
		UserInfo userInfo = UserInfo.getInstance(this);
		if (userInfo.getIsInstagramBind() != null) {
			isInstagram = userInfo.getIsInstagramBind().equals("1");
		}
	}

	/**
	 * 事件监听
	 */
	@Override
	public void onClick(View v) {
		if (v == tailView) {
			// off_space clears the focus flag and cancels any pending idle message while the
			// dialog is open; the dismiss listener below sends no_space, which restarts the idle
			// timer.
			Intent i = new Intent("off_space_broadcast_action");
			sendBroadcast(i);
			final EditText editText = new EditText(this);
			editText.setHint(getResources().getString(
					R.string.dialog_hint_create_space));
			editText.setSingleLine();
			editText.setTextSize(16);
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.space_add))
					.setView(editText)
					.setNegativeButton(getString(R.string.dialog_button_cancel),
							null)
					.setPositiveButton(
							getResources().getString(
									R.string.dialog_button_send),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// 发送请求
									String name = editText.getText().toString()
											.trim();
									// An empty name shows the hint toast. Otherwise the name is
									// compared only with spacelist, the rows shown for the current
									// sort, and a match shows the exists toast instead of posting.
									if (!name.equals("")) {
										boolean isExist = false;
										for (SpaceListAdapter.SpaceChild child : SpaceFavoritesActivity.this.spacelist) {
											if (name.equals(child.getTagname())) {
												ToastUtil
														.show(context,
																R.string.space_exist_tips);
												isExist = true;
											}
										}
										if (!isExist) {
											new postSpaceNameTask(name)
													.execute();
										}
									} else {
										ToastUtil
												.show(context,
														R.string.dialog_hint_create_space);
									}
									// Dismissing here also fires the OnDismissListener, which
									// restarts the idle timer.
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
		} else if (v == btnSetting || v == tvTips) {
			Intent intent = new Intent(this, MoreActivity.class);
			startActivity(intent);
			// Cleared so the idle message does not broadcast while the settings screen is on top.
			isActivityGetFocus = false;
		} else if (v == localView) {
			Intent intent = new Intent(this, SpaceWaterfallLocalActivity.class);
			intent.putExtra("uid", userInfo.getUid());
			// The local album is opened with an empty tagid and the fixed local album name.
			intent.putExtra("tagid", "");
			intent.putExtra("tagname", "本地相册");
			startActivity(intent);
		} else if (v == postView) {
			Intent intent = new Intent("space_to_make_drawer_show");
			sendBroadcast(intent);
		} else if (v == instagramView) {
			Intent intent = new Intent(context,
					SpaceWaterfallInstagramActivity.class);
			intent.putExtra("uid", UserInfo.getInstance(context).getUid());
			intent.putExtra("tagid", "");
			intent.putExtra("tagname", "");
			intent.putExtra("tagtype", "");
			startActivity(intent);
		} else if (v == ivSearch) {
			// The search field is made focusable on demand before requesting focus, so the
			// keyboard can attach to it.
			etEtSearch.setFocusable(true);
			etEtSearch.setFocusableInTouchMode(true);
			etEtSearch.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(etEtSearch, 0);
			llSearch.setVisibility(View.VISIBLE);
		} else if (v == tvTvTitle) {
			// Switches back to the default sort unless the shown list already starts with the same
			// first element as defaultList; with either list empty the switch happens, which can
			// leave the list empty.
			if (spacelist.size() <= 0 || defaultList.size() <= 0
					|| !spacelist.get(0).equals(defaultList.get(0))) {
				changeView(ivDefault);
				order = Order.DEFAULT;
				spacelist.clear();
				spacelist.addAll(defaultList);
				mAdapter.notifyDataSetChanged();
			}
		} else if (v == ivDefault) {
			changeView(v);
			order = Order.DEFAULT;
			// Uses the cached default rows when present and fetches only when the cache is empty.
			if (defaultList.size() == 0) {
				spacelist.clear();
				mAdapter.notifyDataSetChanged();
				executeRefreshTask();
			} else {
				spacelist.clear();
				spacelist.addAll(defaultList);
				mAdapter.notifyDataSetChanged();
			}
		} else if (v == ivTime) {
			// A second tap on the time icon returns to the default sort. A first tap opens the
			// time menu and shows the cached range remembered in ivTime's tag; with no day cache
			// it selects day and fetches using the current timeRange field.
			if (ivTime.isSelected()) {
				changeView(ivDefault);
				order = Order.DEFAULT;
				spacelist.clear();
				spacelist.addAll(defaultList);
				mAdapter.notifyDataSetChanged();
			} else {
				changeView(v);
				order = Order.TIME;
				if (dayList.size() == 0) {
					tvDay.setSelected(true);
					spacelist.clear();
					mAdapter.notifyDataSetChanged();
					executeRefreshTask();
				} else {
					spacelist.clear();
					// ivTime's tag holds the last range view picked in changeTextState; tvHour or
					// no tag falls back to the day list.
					if (ivTime.getTag() != null && ivTime.getTag().equals(tvMonth)) {
						tvMonth.setSelected(true);
						spacelist.addAll(monthList);
					} else if (ivTime.getTag() != null && ivTime.getTag().equals(tvYear)) {
						tvYear.setSelected(true);
						spacelist.addAll(yearList);
					} else {
						tvDay.setSelected(true);
						spacelist.addAll(dayList);
					}
					mAdapter.notifyDataSetChanged();
				}
			}
		} else if (v == ivLoction) {
			// The address sort has no cache, so every selection clears the list and fetches again.
			changeView(v);
			order = Order.ADDRESS;
			spacelist.clear();
			mAdapter.notifyDataSetChanged();
			executeRefreshTask();
		} else if (v == ivPerson) {
			// Toggles like the time icon: a second tap returns to the default rows, a first tap
			// shows cached person rows or fetches when none are cached.
			if (ivPerson.isSelected()) {
				changeView(ivDefault);
				order = Order.DEFAULT;
				spacelist.clear();
				spacelist.addAll(defaultList);
				mAdapter.notifyDataSetChanged();
			} else {
				changeView(v);
				order = Order.PERSON;
				if (personList.size() == 0) {
					spacelist.clear();
					mAdapter.notifyDataSetChanged();
					executeRefreshTask();
				} else {
					spacelist.clear();
					spacelist.addAll(personList);
					mAdapter.notifyDataSetChanged();
				}
			}
		} else if (v == tvHour) {
			// Hour only updates the selection and range; the list is not changed and nothing is
			// fetched.
			changeTextState(v);
			timeRange = TimeRange.DEFAULT;
		} else if (v == tvDay) {
			// Day, month and year each show their cached rows or, when that cache is empty, clear
			// the list and fetch with the new range.
			changeTextState(v);
			timeRange = TimeRange.DAY;
			if (dayList.size() == 0) {
				spacelist.clear();
				mAdapter.notifyDataSetChanged();
				executeRefreshTask();
			} else {
				spacelist.clear();
				spacelist.addAll(dayList);
				mAdapter.notifyDataSetChanged();
			}
		} else if (v == tvMonth) {
			changeTextState(v);
			timeRange = TimeRange.MONTH;
			if (monthList.size() == 0) {
				spacelist.clear();
				mAdapter.notifyDataSetChanged();
				executeRefreshTask();
			} else {
				spacelist.clear();
				spacelist.addAll(monthList);
				mAdapter.notifyDataSetChanged();
			}
		} else if (v == tvYear) {
			changeTextState(v);
			timeRange = TimeRange.YEAR;
			if (yearList.size() == 0) {
				spacelist.clear();
				mAdapter.notifyDataSetChanged();
				executeRefreshTask();
			} else {
				spacelist.clear();
				spacelist.addAll(yearList);
				mAdapter.notifyDataSetChanged();
			}
		} else if (v == ibBtnSearch) {
			// Hides the keyboard before leaving, then opens the search results and closes the bar.
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(llLlTitle.getWindowToken(), 0);
			}
			String keyWord = etEtSearch.getText().toString().trim();
			FeedPersonActivity.FeedConfig feedConfig = new FeedPersonActivity.FeedConfig();
			feedConfig.keyword = keyWord;
			feedConfig.isSearch = true;
			Intent intent = new Intent(context, FeedPersonActivity.class);
			intent.putExtra("FeedConfig", feedConfig);
			startActivity(intent);
			llSearch.setVisibility(View.GONE);
		} else if (v == llSearch) {
			// Tapping the search bar's backdrop closes it and hides the keyboard.
			llSearch.setVisibility(View.GONE);
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(llLlTitle.getWindowToken(), 0);
		}
	}

	/**
	 * 更改所选布局的比显示方式
	 * 
	 * @param view
	 */
	private void changeView(View view) {
		// The range menu is visible only for the time icon; changeTextState(null) clears the range
		// highlights without touching ivTime's tag, so the remembered range survives.
		if (view == ivTime) {
			rlTimeMenu.setVisibility(View.VISIBLE);
			changeTextState(null);
		} else {
			rlTimeMenu.setVisibility(View.GONE);
		}

		ivSearch.setSelected(false);
		ivTime.setSelected(false);
		ivLoction.setSelected(false);
		ivPerson.setSelected(false);
		ivDefault.setSelected(false);

		// The default sort shows the local and create-space rows and removes the post header; any
		// other sort hides those rows and adds the post header once, guarded by its "v" tag.
		view.setSelected(true);
		if (view == ivDefault) {
			localView.setVisibility(View.VISIBLE);
			llLocal.setVisibility(View.VISIBLE);
			tailView.setVisibility(View.VISIBLE);
			llTail.setVisibility(View.VISIBLE);
			if (postView.getTag().equals("v")) {// 如果正在显示当前布局，则移除
				postView.setTag("");
				lvListView.removeHeaderView(postView);
			}
		} else {
			localView.setVisibility(View.GONE);
			llLocal.setVisibility(View.GONE);
			tailView.setVisibility(View.GONE);
			llTail.setVisibility(View.GONE);
			postView.setVisibility(View.VISIBLE);
			llPost.setVisibility(View.VISIBLE);
			if (!postView.getTag().equals("v")) {// 如果未显示当前布局，则加入
				postView.setTag("v");
				lvListView.addHeaderView(postView);
			}
		}
	}

	/**
	 * 更改文字的选中状态
	 * 
	 * @param view
	 */
	private void changeTextState(View view) {
		// Clears all four range highlights, then marks the given view and records it in ivTime's
		// tag; a null argument only clears.
		tvHour.setSelected(false);
		tvDay.setSelected(false);
		tvMonth.setSelected(false);
		tvYear.setSelected(false);
		if (view != null) {
			view.setSelected(true);
			ivTime.setTag(view);
		}
	}

	/**
	 * 设置工程名
	 * 
	 * @param tagname
	 * @return
	 */
	private String postSpaceName(String tagname) {
		// Blocking network call used from postSpaceNameTask.doInBackground; the fields go through
		// a HashMap, so their order in the form is not fixed. Returns the raw response body.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("tagname", tagname);
		map.put("tagsubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			NameValuePair pair = new BasicNameValuePair(key, value);
			requestList.add(pair);
		}
		return NetHelper.post(Urls.getGreatSpace(), requestList);
	}

	/**
	 * The back key returns false without reaching super.onKeyDown, so this method's default back
	 * handling never runs.
	 */
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;// 返回false 表示拦截
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Removes the receiver registered in onCreate.
		if (mReciever != null)
			unregisterReceiver(mReciever);
		mAdapter = null;
		System.gc();
		super.onDestroy();
	}

	/**
	 * Message 1 is posted with a delay of timeOutShow by the receiver; when it arrives while the
	 * screen has focus, no_operation is broadcast, otherwise it is dropped.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1 && isActivityGetFocus) {
				Intent i = new Intent("no_operation_broadcast_action");
				SpaceFavoritesActivity.this.sendBroadcast(i);
			}
			super.handleMessage(msg);
		}

	};

	@Override
	public void onResume() {
		// Set before super.onResume so it is already true for anything resume triggers.
		isActivityGetFocus = true;
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onRestart() {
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
	 * The first three checks are independent ifs and the rest are one if/else chain; any exception
	 * is caught and logged so a bad broadcast cannot crash the screen.
	 */
	BroadcastReceiver mReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (action.equals("SpaceNewScreenSaver")){
					// Posts without removing an already pending message; no_space removes before
					// re-posting.
					mHandler.sendEmptyMessageDelayed(1, timeOutShow);
				}
				
				if (action.equals("no_space_broadcast_action") ) {
					isActivityGetFocus = true;
					mHandler.removeMessages(1);
					mHandler.sendEmptyMessageDelayed(1,  timeOutShow);
				}
				
				if (action.equals("off_space_broadcast_action")) {
					isActivityGetFocus = false;
					mHandler.removeMessages(1);
				}
				
				if (action.equals("setting_more_broadcast_action")) {
					// Example: from 2 the count drops to 1 and the text becomes "1项未设置"; at 0 or
					// below the badge is removed from layout.
					notSetCount--;
					if (notSetCount > 0) {
						tvTips.setText(new StringBuilder(String.valueOf(notSetCount))
								.append("项未设置").toString());
						tvTips.setVisibility(View.INVISIBLE);// 先隐藏
					} else {// 更多信息都设置完成，就隐藏提示
						tvTips.setVisibility(View.GONE);
					}
				} else if (action.equals("space_press_again_broadcast_action")) {
					// Same return-to-default check as tapping the title.
					if (spacelist.size() <= 0 || defaultList.size() <= 0
							|| !spacelist.get(0).equals(defaultList.get(0))) {
						changeView(ivDefault);
						order = Order.DEFAULT;
						spacelist.clear();
						spacelist.addAll(defaultList);
						mAdapter.notifyDataSetChanged();
					}
				} else if (action.equals("space_refresh_broadcast_action")) {
					executeRefreshTask();
				}
			} catch (Exception e) {
				Log.d("Output:", e.toString());
			}
		}

	};

	/**
	 * toString gives the order value sent to the server: DEFAULT becomes "", TIME "time", ADDRESS
	 * "address", PERSON "person"; the final fallback is reached by no current constant.
	 */
	enum Order {
		DEFAULT, // 0
		TIME, // 1
		ADDRESS, // 2
		PERSON; // 3
		public String toString() {
			return this.ordinal() == 0 ? "" : this.ordinal() == 1 ? "time"
					: this.ordinal() == 2 ? "address" : this.ordinal() == 3 ? "person"
							: super.toString();
		}
	}

	/**
	 * 时间范围<br>
	 * 当前天，当前月，当前年
	 */
	enum TimeRange {
		/**
		 * toString gives the range value sent to the server: DEFAULT, which tvHour selects,
		 * becomes "", DAY "day", MONTH "month", YEAR "year".
		 */
		DEFAULT, // 0
		DAY, // 1
		MONTH, // 2
		YEAR; // 3
		public String toString() {
			return this.ordinal() == 0 ? "" : this.ordinal() == 1 ? "day"
					: this.ordinal() == 2 ? "month" : this.ordinal() == 3 ? "year"
							: super.toString();
		}
	}

	/**
	 * Both are read when the URL is built and again in onPostExecute to pick the cache, using the
	 * values current at that moment.
	 */
	Order order = Order.DEFAULT;
	TimeRange timeRange = TimeRange.DEFAULT;

	/**
	 * 获取当前空间列表数据
	 */
	class GetSpacePersonTask extends
			AsyncTask<Object, Object, List<SpaceListAdapter.SpaceChild>> {
		/**
		 * The loading dialog appears only for a refresh not started by pull-to-refresh; the post
		 * header is hidden while any fetch runs.
		 */
		@Override
		protected void onPreExecute() {
			if (lvListView.getTag() != null
					&& lvListView.getTag().equals("noshow")) {
				lvListView.setTag(null);
			} else if (isRefresh)// 第一次加载
				showLoadingDialog();
			isLoading = true;
			postView.setVisibility(View.GONE);
			llPost.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected List<SpaceListAdapter.SpaceChild> doInBackground(Object... params) {
			return getFavoriteList();
		}

		/**
		 * Runs on the background thread. Returns null when there is no response, the server error
		 * code is non-zero, or parsing fails before the list is created; a failure midway returns
		 * the rows parsed so far. The default sort reads data.albums, other sorts read data as the
		 * array itself.
		 */
		private List<SpaceListAdapter.SpaceChild> getFavoriteList() {
			List<SpaceListAdapter.SpaceChild> data = null;
			String orderName = order.toString();
			String timeRangeName = timeRange.toString();
			// page++ requests the current page and advances even if this request then fails.
			String url = Urls.getFavorites("", "", "", "", "", orderName,
					timeRangeName, page++, PERPAGE);
			String jsonStr = NetHelper.getDateByHttpClient(url);
			if (jsonStr != null && !jsonStr.equals("")) {
				try {
					JSONArray albums = null;
					JSONObject resultData = new JSONObject(jsonStr);
					int error = resultData.getInt("error");
					if (error == 0) {
						data = new ArrayList<SpaceListAdapter.SpaceChild>();
						if (order != Order.DEFAULT) {
							albums = resultData.getJSONArray("data");
						} else {
							JSONObject jsonObj = resultData
									.getJSONObject("data");
							albums = jsonObj.getJSONArray("albums");
						}
						int num = albums.length();
						for (int i = 0; i < num; i++) {
							JSONObject temp = albums.getJSONObject(i);
							SpaceListAdapter.SpaceChild child = new SpaceListAdapter.SpaceChild();
							child.setTagid(temp.getString("tagid"));
							child.setTagname(temp.getString("tagname"));
							child.setTagtype(JsonParse.getString("tagtype", temp));
							child.setFeednum(JsonParse.getInt("feednum", temp));
							JSONArray imageArr = JsonParse.getJSONArray("images", temp);
							if (imageArr != null) {
								ArrayList<String> images = new ArrayList<String>();
								for (int j = 0; j < imageArr.length(); j++) {
									String url1 = imageArr.getString(j);
									// Image URLs containing "upaiyun" get "!90X90" appended; other
									// URLs are kept unchanged.
									if (url1.contains("upaiyun")) {
										url1 += "!90X90";
									}
									images.add(url1);
								}
								child.setImages(images);
							}
							data.add(child);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return data;
		}

		/**
		 * Three outcomes: rows to show, an empty list (no-data footer), or null (network toast
		 * with the footer hidden).
		 */
		@Override
		protected void onPostExecute(List<SpaceListAdapter.SpaceChild> result) {
			super.onPostExecute(result);
			lvListView.onRefreshComplete();
			isLoading = false;
			postView.setVisibility(View.VISIBLE);
			llPost.setVisibility(View.VISIBLE);
			hideLoadingDialog();
			if (result != null && result.size() > 0) {// 刷新、获取列表信息都成功时
				// A refresh replaces both the cache for the current order or range and the
				// displayed list. A later page appends to both. ADDRESS has no cache of its own,
				// so its results go to the displayed list only.
				if (isRefresh) {
					if (order == Order.TIME) {
						if (timeRange == TimeRange.MONTH) {
							monthList.clear();
							monthList.addAll(result);
							spacelist.clear();
							spacelist.addAll(monthList);
						} else if (timeRange == TimeRange.YEAR) {
							yearList.clear();
							yearList.addAll(result);
							spacelist.clear();
							spacelist.addAll(yearList);
						} else {
							dayList.clear();
							dayList.addAll(result);
							spacelist.clear();
							spacelist.addAll(dayList);
						}
					} else if (order == Order.PERSON) {
						personList.clear();
						personList.addAll(result);
						spacelist.clear();
						spacelist.addAll(result);
					} else if (order == Order.DEFAULT) {
						defaultList.clear();
						defaultList.addAll(result);
						spacelist.clear();
						spacelist.addAll(defaultList);
					} else {
						spacelist.clear();
						spacelist.addAll(result);
					}

					mAdapter.notifyDataSetChanged();
					// A fresh ScrollListener is installed after each successful refresh, which
					// also resets its isOver and last-item state.
					lvListView
							.setOnScrollListener(new ScrollListener());
					// Cleared only when a refresh returned rows; an empty or failed refresh leaves
					// it set.
					isRefresh = false;
				} else {
					if (order == Order.TIME) {
						if (timeRange == TimeRange.MONTH) {
							monthList.addAll(result);
						} else if (timeRange == TimeRange.YEAR) {
							yearList.addAll(result);
						} else {
							dayList.addAll(result);
						}
					} else if (order == Order.PERSON) {
						personList.addAll(result);
					} else if (order == Order.DEFAULT) {
						defaultList.addAll(result);
					}
					spacelist.addAll(result);
					mAdapter.notifyDataSetChanged();
				}
			} else if (result != null) {
				footerView.showNoData();
			} else {// 无网络情况
				footerView.hideAll();
				TipsUtil.showNetToast(SpaceFavoritesActivity.this);
			}
		}

	}

	/**
	 * Keeps the pinned section header in place and starts the next page load near the bottom of
	 * the list.
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {
		private int listViewLastItem = 0;
		private boolean isOver = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (view instanceof PinnedHeaderListView) {
				((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
			}
			// Data is treated as finished when the adapter count is 0 or not a multiple of
			// PERPAGE, e.g. 37 % 15 = 7. A count of exactly 30 allows one more request; if that
			// returns nothing, onPostExecute shows the no-data footer.
			if (mAdapter.getCount() % PERPAGE > 0 || mAdapter.getCount() == 0) {// 多请求了一次，但没有更多数据时
				footerView.hideAll();
				isOver = true;
			}
			// Position of the last visible row, e.g. first 8 and 5 visible gives 12.
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads when the list comes to rest within 5 rows of the adapter count, e.g. with 15
			// rows a last visible position of 10 or more triggers the next page.
			if (!isOver && !isLoading && listViewLastItem >= mAdapter.getCount() - 5
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				footerView.showLoading();
				new GetSpacePersonTask().execute();
			}
		}
	}

	/**
	 * Per-sort caches filled by onPostExecute; switching sorts copies one of these into spacelist
	 * instead of fetching again.
	 */
	private List<SpaceListAdapter.SpaceChild> defaultList = new ArrayList<SpaceListAdapter.SpaceChild>();
	private List<SpaceListAdapter.SpaceChild> dayList = new ArrayList<SpaceListAdapter.SpaceChild>();
	private List<SpaceListAdapter.SpaceChild> monthList = new ArrayList<SpaceListAdapter.SpaceChild>();
	private List<SpaceListAdapter.SpaceChild> yearList = new ArrayList<SpaceListAdapter.SpaceChild>();
	private List<SpaceListAdapter.SpaceChild> personList = new ArrayList<SpaceListAdapter.SpaceChild>();

	/**
	 * 设置工程名---task
	 */
	class postSpaceNameTask extends AsyncTask<Integer, Integer, String> {
		String tagname;
		String jsonStr;

		public postSpaceNameTask(String tagname) {
			this.tagname = tagname;
		}

		@Override
		protected void onPreExecute() {
			showLoadingDialog();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postSpaceName(tagname);
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			hideLoadingDialog();
			// An empty or missing response shows the upload-failure toast, a non-zero error shows
			// the server's msg, and parse errors are only printed.
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0) {
						JSONObject data = result.getJSONObject("data");
						SpaceListAdapter.SpaceChild child = new SpaceListAdapter.SpaceChild();
						child.setTagid(data.getString("tagid"));
						child.setTagname(data.getString("tagname"));
						SpaceFavoritesActivity.this.spacelist.add(child);
						mAdapter.notifyDataSetChanged();
						ToastUtil.show(context, R.string.creat_space_success);
					} else {
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				TipsUtil.showUploadFailToast(SpaceFavoritesActivity.this);
			}
		}
	}
	
	/**
	 * Compares each move with the previous y: any downward step broadcasts menu show, any other
	 * step, including no movement, broadcasts menu dismiss. It returns false so the list still
	 * scrolls.
	 */
	class TouchListener implements View.OnTouchListener{
		private int mMotionY;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int y = (int) event.getY();
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				mMotionY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (y - mMotionY > 0) {
					Intent i = new Intent("menu_show_broadcast_action");
					SpaceFavoritesActivity.this.sendBroadcast(i);
				} else {
					Intent i = new Intent("menu_dismiss_broadcast_action");
					SpaceFavoritesActivity.this.sendBroadcast(i);
				}
				// Updated on every move so the direction reflects the latest step and not the
				// whole drag.
				mMotionY = y;
				break;
			default:
				break;
			}
			return false;
		}
		
	}
}
