/*
 * A custom RelativeLayout that shows the detail page of one feed item: a header describing the
 * post (a photo grid, a blog, a video or an event), followed by a paged list of comments. setData
 * reads id, idtype and uid from a caller-supplied map. It reuses any cached content and comments
 * found in that map, and otherwise starts GetFeedContentTask and GetFeedCommentListTask. recycle
 * writes the paging state, content and comments back into the same map, so passing that map to
 * setData again restores the page without a network fetch. The like, reblog and more buttons cast
 * the context to SpaceDetailActivity, so the view must be hosted by that activity.
 */
package com.wu.family.space;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrivex.view.ProgressAroundView;
import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.amap.MapActLocationActivity;
import com.wu.family.config.DeviceInfo;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.feed.FeedDetailDataUtil;
import com.wu.family.feed.FeedDetailImageActivity;
import com.wu.family.feed.FeedDetailListAdapter;
import com.wu.family.model.AudioPhoto;
import com.wu.family.model.UserComment;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.WebViewUtil;
import com.wu.family.utils.audio.SoundMgr;
import com.wu.family.utils.audio.SoundPlayer;
import com.wu.family.utils.img.AbsBitmapMgr;
import com.wu.family.utils.json.MapBean;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.utils.ze.LoadBitmapMgr;
import com.wu.family.views.FooterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SpaceViewPager2 extends RelativeLayout implements
		ViewControllerImp, View.OnClickListener {

	/**
	 * Kept separately from getContext() because onClick casts it to SpaceDetailActivity, and it is
	 * also used to start activities and send broadcasts.
	 */
	private Context mContext;
	/**
	 * Starts as the empty list given to the first adapter. setCommentListData replaces it with the
	 * first non-empty page, then appends later pages to it.
	 */
	private List<UserComment> commentlist = new ArrayList<UserComment>();
	private FeedDetailListAdapter mAdapter;
	/**
	 * page is the next comment page to request; it advances only after a non-null fetch. flag 0
	 * means the next non-empty result replaces the adapter, and 1 means the result is appended.
	 */
	private int page = 1, flag = 0;
	/**
	 * idtype holds the normalised form produced by setData, always ending in a type such as
	 * photoid or blogid. Every branch choice and comment request depends on it.
	 */
	private String uid, idtype, id;
	/**
	 * The caller's map, shared by reference; setCommentListData, GetFeedContentTask and recycle
	 * write cached state back into it.
	 */
	private Map<String, Object> mMap;
	private FooterView footerView;
	/**
	 * Set on the UI thread by GetFeedCommentListTask.onPreExecute so that only one comment fetch
	 * runs at a time; ScrollListener also checks it before starting a new fetch.
	 */
	private boolean isLoading = false;
	/**
	 * Filled either from the cached map or by GetFeedContentTask.doInBackground. It is also
	 * mutated in place with derived keys such as wxPicUrl, photoUrls and tvLoveUsers.
	 */
	private Map<String, Object> feedContentMap;
	private ProgressBar progressBar;

	private TextView tvContent;
	private ImageView ivIvAvatar;
	private ImageView ivVip;
	private TextView tvTvUserName;
	private TextView tvTvNickName;
	private TextView tvTvTime;
	/**
	 * Full-size picture URLs taken from srcPic, in display order, handed to
	 * FeedDetailImageActivity.
	 */
	private ArrayList<String> photoUrls;
	/**
	 * Nine picture slots. Which views fill them depends on the layout chosen for the picture count
	 * in changeViewByOrientation.
	 */
	private ImageView[] ivPicArray;
	ImageButton v2_3BtnReblog, v2_3BtnLove, v2_3BtnMore;
	TextView v2_3TvSpaceName;
	TextView v2_3TvLovers;
	private RelativeLayout rlTips;
	private LinearLayout llMiddle;
	private LinearLayout llLlUserInfo;
	private LinearLayout llLlTitle;
	private ImageView ivLocation;
	private View v2_3DetailPicView;
	private TextView tvTitle;
	private ImageView ivPic;
	private ListView lvListView;
	private TextView tvTvAlbumName;
	private View llFeeddetailPicOther;
	private View llFeeddetailPic4;
	private View llFeeddetailPic1;
	/**
	 * The number of likers plus the number of loaded comments. Both setCommentListData and
	 * setFeedContentData recompute it, because either fetch may finish first.
	 */
	private int interactNum;
	private TextView tvLoveUsers;

	public SpaceViewPager2(Context context) {
		super(context);
		mContext = context;
		setupViews();
	}

	public SpaceViewPager2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setupViews();
	}

	/**
	 * Inflates the page layout and a separate header layout that holds the author row, action
	 * buttons and picture grids. It installs the header, a placeholder adapter and a hidden footer
	 * on the list, then adds the page as this view's only child.
	 */
	public void setupViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());

		View rootView = inflater.inflate(R.layout.space_detail_page, null);
		v2_3DetailPicView = inflater.inflate(R.layout.feed_detail_pic_port_2_3,
				null);
		llFeeddetailPic1 = v2_3DetailPicView.findViewById(R.id.feeddetail_pic1);
		llFeeddetailPic4 = v2_3DetailPicView.findViewById(R.id.feeddetail_pic4);
		llFeeddetailPicOther = v2_3DetailPicView
				.findViewById(R.id.feeddetail_picOhter);
		lvListView = (ListView) rootView.findViewById(R.id.listView);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		llLlTitle = (LinearLayout) rootView.findViewById(R.id.llTitle);
		tvTitle = (TextView) rootView.findViewById(R.id.tvTitle);

		ivIvAvatar = (ImageView) v2_3DetailPicView.findViewById(R.id.ivAvatar);
		ivVip = (ImageView) v2_3DetailPicView.findViewById(R.id.ivVip);
		tvTvUserName = (TextView) v2_3DetailPicView
				.findViewById(R.id.tvUserName);
		tvTvNickName = (TextView) v2_3DetailPicView
				.findViewById(R.id.tvNickName);
		tvTvTime = (TextView) v2_3DetailPicView.findViewById(R.id.tvTime);
		tvContent = (TextView) v2_3DetailPicView.findViewById(R.id.tvContent);
		llLlUserInfo = (LinearLayout) this.findViewById(R.id.llUserInfo);

		tvTvAlbumName = (TextView) rootView.findViewById(R.id.tvAlbumName);
		ivLocation = (ImageView) rootView.findViewById(R.id.ivLocation);

		llMiddle = (LinearLayout) rootView.findViewById(R.id.llMiddle);
		rlTips = (RelativeLayout) rootView.findViewById(R.id.rlTips);

		// This first adapter wraps the still-empty commentlist. The first non-empty page of
		// comments replaces it with a new adapter in setCommentListData.
		mAdapter = new FeedDetailListAdapter(mContext, commentlist);
		mAdapter.setOnItemClickInterface(new FeedDetailListAdapter.OnItemClickInterface() {

			public void onComment(String message) {
				new postCommentTask(message).execute();
			}

			@Override
			public void onCommentClick(UserComment userComment) {
				// A comment tap is not handled here; it is broadcast with the UserComment extra,
				// so a receiver registered for this action decides what happens.
				Intent i = new Intent("space_comment_click_broadcast_action");
				i.putExtra("UserComment", userComment);
				mContext.sendBroadcast(i);
			}
		});

		v2_3TvSpaceName = (TextView) v2_3DetailPicView
				.findViewById(R.id.v2_3tvDetail_spacename);
		v2_3TvLovers = (TextView) v2_3DetailPicView
				.findViewById(R.id.v2_3tvCommentTips);
		v2_3BtnReblog = (ImageButton) v2_3DetailPicView
				.findViewById(R.id.v2_3detail_btn_reblog);
		v2_3BtnLove = (ImageButton) v2_3DetailPicView
				.findViewById(R.id.v2_3detail_btn_like);
		v2_3BtnMore = (ImageButton) v2_3DetailPicView
				.findViewById(R.id.v2_3detail_btn_more);

		// The header is added before setAdapter, which older platform versions require for list
		// headers to be accepted.
		lvListView.addHeaderView(v2_3DetailPicView);
		lvListView.setAdapter(mAdapter);
		footerView = new FooterView(mContext);
		// The footer stays hidden until a scroll-triggered load shows its loading state or the end
		// of the list shows its no-data state.
		footerView.hideAll();
		lvListView.addFooterView(footerView.getFooter());

		llLlTitle.setOnClickListener(this);
		llMiddle.setOnClickListener(this);

		ivPic = (ImageView) rootView.findViewById(R.id.ivPic);

		addView(rootView);
	}

	/**
	 * Like, reblog and more act only after these buttons are bound, which happens in the blog
	 * branch of setFeedContentData and for photos that have pictures.
	 */
	public void onClick(View v) {
		if (v == llLlTitle || v == llMiddle || v == v2_3TvSpaceName) {
			// clicks on the title, the middle area and the space name do nothing
		} else if (v == v2_3BtnLove) {
			// The new selected state is the inverse of the current mylove flag: "1" (already
			// liked) gives unselected, anything else gives selected. mylove must be present,
			// because equals is called on it.
			v2_3BtnLove.setSelected(!feedContentMap.get("mylove").equals("1"));
			((SpaceDetailActivity) mContext).v2_3makeLove(feedContentMap);
		} else if (v == v2_3BtnReblog) {
			((SpaceDetailActivity) mContext).v2_3repost(feedContentMap);
		} else if (v == v2_3BtnMore) {
			((SpaceDetailActivity) mContext).showSharePopupWindow();
		}
	}

	/**
	 * Does nothing if the map is null or empty. Otherwise the previous id, content and comments
	 * stay until the new values arrive.
	 */
	public void setData(Map<String, Object> map) {
		this.mMap = map;
		if (mMap == null || mMap.size() <= 0) {
			return;
		}
		this.id = (String) mMap.get("id");
		idtype = (String) mMap.get("idtype");
		uid = (String) mMap.get("uid");
		// Normalises idtype. For example, "blog" becomes "blogid", and "reblog" becomes "reblogid"
		// and then "blogid", because every "re" is removed. A null or empty value defaults to
		// "photoid".
		if (idtype != null && !idtype.equals("")) {
			if (!idtype.contains("id")) {
				idtype = idtype + "id";
			}
			idtype = idtype.replace("re", "");
		} else {
			idtype = "photoid";
		}

		idtype.contains("eventid");
		tvTvUserName.setText((String) mMap.get("name"));

		// Restores the paging position saved by recycle, or starts from page 1 with flag 0 for a
		// fresh map.
		page = (mMap.get("page") != null) ? (Integer) mMap.get("page") : 1;
		flag = (mMap.get("flag") != null) ? (Integer) mMap.get("flag") : 0;
		isLoading = false;

		// Cached content is shown at once. Otherwise the content fetch runs in parallel with the
		// comment fetch below.
		if (mMap.get("feedContentMap") != null) {
			feedContentMap = (Map<String, Object>) mMap.get("feedContentMap");
			setFeedContentData();

		} else {
			new GetFeedContentTask().execute();
		}

		if (mMap.get("mCommentlist") != null) {
			List<UserComment> tempList = (List<UserComment>) mMap
					.get("mCommentlist");
			// Forcing flag to 0 makes the cached list install a fresh adapter rather than being
			// appended to the current one.
			flag = 0;
			setCommentListData(tempList);
		} else {
			new GetFeedCommentListTask().execute();
		}
	}

	/**
	 * Saves state into mMap so a later setData with the same map can restore the page, then clears
	 * every grid image and hides the three grids. mMap must be non-null, so setData must have
	 * received a map first.
	 */
	public void recycle() {
		mMap.put("page", page);
		mMap.put("flag", flag);
		mMap.put("feedContentMap", feedContentMap);
		mMap.put("mCommentlist", commentlist);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_pic1_pic))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_pic4_1_1))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_pic4_1_2))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_pic4_2_1))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_pic4_2_2))
				.setImageBitmap(null);

		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_1_1))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_1_2))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_1_3))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_2_1))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_2_2))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_2_3))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_3_1))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_3_2))
				.setImageBitmap(null);
		((ImageView) v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_3_3))
				.setImageBitmap(null);
		// Hiding all three grid containers lets changeViewByOrientation show exactly one of them
		// on the next bind.
		llFeeddetailPic1.setVisibility(View.GONE);
		llFeeddetailPic4.setVisibility(View.GONE);
		llFeeddetailPicOther.setVisibility(View.GONE);
	}

	public void reload(Map<String, Object> map) {
		setData(map);
	}

	/**
	 * Restarts paging from page 1 with flag 0, so the result replaces the adapter instead of being
	 * appended. Clearing isLoading first keeps the guard in the task from discarding this request.
	 */
	public void reloadComments() {
		page = 1;
		flag = 0;
		isLoading = false;
		new GetFeedCommentListTask().execute();
	}

	/**
	 * Starts both fetches for the current id and idtype.
	 */
	private void executeTask() {
		new GetFeedCommentListTask().execute();
		new GetFeedContentTask().execute();
	}

	/**
	 * On a non-empty result, a first page (flag 0) gets its own adapter and a new ScrollListener,
	 * while later pages are appended. Either way the list is cached in mMap and interactNum is
	 * recomputed. Example: 10 comments and 3 likers give 13.
	 */
	private void setCommentListData(List<UserComment> tempList) {
		if (tempList != null && tempList.size() > 0) {
			// After this adapter swap, commentlist and the adapter share tempList, so the addAll
			// below is seen by the adapter.
			if (flag == 0) {
				flag = 1;
				mAdapter = new FeedDetailListAdapter(mContext, tempList);
				mAdapter.setOnItemClickInterface(new FeedDetailListAdapter.OnItemClickInterface() {

					public void onComment(String message) {
						new postCommentTask(message).execute();
					}

					@Override
					public void onCommentClick(UserComment userCmt) {
						Intent i = new Intent(
								"space_comment_click_broadcast_action");
						i.putExtra("UserComment", userCmt);
						mContext.sendBroadcast(i);
					}
				});
				lvListView.setAdapter(mAdapter);
				lvListView.setOnScrollListener(new ScrollListener());
				commentlist = tempList;
			} else {
				commentlist.addAll(tempList);
				mAdapter.notifyDataSetChanged();
			}
			mMap.put("mCommentlist", commentlist);
			interactNum = commentlist.size();
			//点赞人数 +评论人数
			if (feedContentMap != null) {
				List<MapBean> loveuserMap = (List<MapBean>) feedContentMap
						.get("loveuser");
				if (loveuserMap != null && loveuserMap.size() > 0) {
					interactNum += loveuserMap.size();
				}
			}
		} else {// 已全部加载
			if (tempList != null) {
				footerView.showNoData();
			} else {
				footerView.hideAll();
			}

		}
	}

	/**
	 * Binds the author row, title, like list and the type-specific middle area from
	 * feedContentMap. It expects vipstatus, subject and, depending on the branch, message, pic or
	 * poster to be present as strings. An empty or missing map only shows the network toast.
	 */
	private void setFeedContentData() {
		if (feedContentMap != null && feedContentMap.size() > 0) {
			ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance()
					.loadBitmap((String) feedContentMap.get("avatar"),
							ivIvAvatar, null));
			ivIvAvatar.setOnClickListener(new AvatarClickListener(
					(String) feedContentMap.get("uid")));
			tvTvUserName.setText((String) feedContentMap.get("name"));

			String vipstatus = (String) feedContentMap.get("vipstatus");
			if (!vipstatus.equals("")) {
				ivVip.setVisibility(View.VISIBLE);
				// The VIP badge appears for any non-empty vipstatus. The selected state picks the
				// variant used for "family".
				ivVip.setSelected(vipstatus.equals("family"));
			} else {
				ivVip.setVisibility(View.GONE);
			}

			String note = (String) feedContentMap.get("note");
			tvTvNickName.setText((note != null && !note.equals("")) ? "(" + note
					+ ")" : "");
			tvTvTime.setText((String) feedContentMap.get("dateline"));
			// 无标题显示
			String subject = ((String) feedContentMap.get("subject"));
			// An empty subject is shown as the placeholder "无标题".
			tvContent.setText(!subject.equals("") ? subject : "无标题");
			v2_3TvSpaceName.setText((String) feedContentMap.get("tagname"));

			// Builds the likers' names joined by commas with no trailing comma, for example "A,B"
			// for two likers. If any name equals the current user's name, the like button is
			// marked selected; nothing here clears it.
			String loveuserNames = "";
			List<MapBean> loveuserMap = (List<MapBean>) feedContentMap
					.get("loveuser");
			if (loveuserMap != null && loveuserMap.size() > 0) {
				interactNum = loveuserMap.size();
				if (commentlist != null) {
					interactNum += commentlist.size();
				}
				for (int i = 0; i < loveuserMap.size(); i++) {
					MapBean mapBean = loveuserMap.get(i);
					loveuserNames += mapBean.get("name")
							+ ((i != loveuserMap.size() - 1) ? "," : "");
					if (mapBean.get("name").equals(
							UserInfo.getInstance(mContext).getName())) {
						v2_3BtnLove.setSelected(true);
					}
				}
				v2_3TvLovers.setVisibility(View.VISIBLE);
			} else {
				v2_3TvLovers.setVisibility(View.GONE);
			}
			v2_3TvLovers.setText(loveuserNames);
			// Stores the likers TextView inside the content map itself, so any code given this map
			// can reach and update that view.
			feedContentMap.put("tvLoveUsers", v2_3TvLovers);
			// Every type-specific header part is hidden first, so only the branch below that
			// matches idtype shows its own part.
			v2_3DetailPicView.findViewById(R.id.llDiary).setVisibility(
					View.GONE);
			v2_3DetailPicView.findViewById(R.id.feeddetail_pic1).setVisibility(
					View.GONE);
			v2_3DetailPicView.findViewById(R.id.feeddetail_pic4).setVisibility(
					View.GONE);
			v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter)
					.setVisibility(View.GONE);
			// Branches are tested in order with contains, so the first matching type wins.
			if (idtype.contains("photoid")) {
				llLlTitle.setVisibility(View.GONE);
				String message = ((String) feedContentMap.get("message"));

				message.length();

				// The photo layout depends on screen width, so it lives in
				// changeViewByOrientation, which is also rerun on configuration change.
				changeViewByOrientation();
			} else if (idtype.contains("blogid")) {
				llLlTitle.setVisibility(View.VISIBLE);
				// 绑定点赞事件
				v2_3TvSpaceName.setOnClickListener(this);
				v2_3BtnLove.setOnClickListener(this);
				v2_3BtnMore.setOnClickListener(this);
				v2_3BtnReblog.setOnClickListener(this);

				// A blog shows its message as HTML in the diary WebView. The page's progress bar
				// is shown while the page loads and hidden when it finishes.
				WebView webView = null;
				((LinearLayout) v2_3DetailPicView.findViewById(R.id.llDiary))
						.setVisibility(View.VISIBLE);
				webView = (WebView) v2_3DetailPicView.findViewById(R.id.wvDiary);
				WebViewUtil.config(mContext, webView,
						new WebViewUtil.OnWebLoadLintener() {

							@Override
							public void onReceivedTitle(String title) {
							}

							@Override
							public void onProgressChanged(int newProgress) {
							}

							@Override
							public void onPageStarted(String url) {
								showLoadingDialog();
							}

							@Override
							public void onPageFinished(String url) {
								hideLoadingDialog();
							}

							@Override
							public boolean onAppForwordUrl(String url) {
								return false;
							}

						});
				webView.setVisibility(View.VISIBLE);
				webView.loadDataWithBaseURL(null,
						(String) feedContentMap.get("message"), "text/html",
						"UTF-8", "about:blank");
				webView.setOnTouchListener(onTouchlistener);
				final ImageView ivDiary = (ImageView) v2_3DetailPicView
						.findViewById(R.id.ivDiary);
				// The "!512" suffix is appended to diaryPic before loading. The callback sets the
				// image only if the view's tag still equals the requested URL, so a late result
				// cannot overwrite a newer one.
				LoadBitmapMgr.getInstance().loadBitmap2(
						(String) feedContentMap.get("diaryPic") + "!512",
						ivDiary, new AbsBitmapMgr.ImageCallBack() {

							@Override
							public void setImage(Bitmap b, String url,
									ImageView imageView) {
								if (url.equals((String) imageView.getTag())) {
									imageView.setScaleType(ImageView.ScaleType.CENTER);
									imageView.setImageBitmap((b));
								}
							}
						});
			} else if (idtype.contains("videoid")) {
				llLlTitle.setVisibility(View.VISIBLE);

				View view = LayoutInflater.from(mContext).inflate(
						R.layout.feed_detail_item_pic_one, null);
				TextView tvContent = (TextView) view
						.findViewById(R.id.tvContent);
				ImageView ivPic = (ImageView) view.findViewById(R.id.pic);

				tvContent.setText((String) feedContentMap.get("message"));

				String pic = (String) feedContentMap.get("pic");
				if (pic.startsWith("http://")) {
					feedContentMap.put("wxPicUrl",
							(String) feedContentMap.get("pic"));

					ivPic.setImageBitmap(LoadBitmapMgr.getInstance()
							.loadBitmap((String) feedContentMap.get("pic"),
									ivPic, null));
					final String videourl = (String) feedContentMap
							.get("videourl");
					ivPic.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent intent = new Intent();
							intent.setAction("android.intent.action.VIEW");
							Uri CONTENT_URI_BROWSERS = Uri
									.parse(videourl.contains("http://") ? videourl
											: "http://www.baidu.com");
							intent.setData(CONTENT_URI_BROWSERS);
							mContext.startActivity(intent);
						}
					});
				} else {
					ivPic.setImageDrawable(null);
					ivPic.setVisibility(View.GONE);
				}
				llMiddle.removeAllViews();
				llMiddle.addView(view, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));

			} else if (idtype.contains("eventid")) {
				llLlTitle.setVisibility(View.VISIBLE);
				ivLocation.setVisibility(View.VISIBLE);

				// The event title adds the start time and location on their own lines after the
				// labels "时间：" and "地点：". An empty subject shows only the placeholder.
				tvTitle.setText(!subject.equals("") ? subject + "\n时间："
						+ (String) feedContentMap.get("starttime") + "\n地点："
						+ (String) feedContentMap.get("location") : "无标题");
				View view = LayoutInflater.from(mContext).inflate(
						R.layout.feed_detail_act, null);

				WebView webView = (WebView) view.findViewById(R.id.webView);
				WebViewUtil.config(mContext, webView,
						new WebViewUtil.OnWebLoadLintener() {

							@Override
							public void onReceivedTitle(String title) {
							}

							@Override
							public void onProgressChanged(int newProgress) {
							}

							@Override
							public void onPageStarted(String url) {
								showLoadingDialog();
							}

							@Override
							public void onPageFinished(String url) {
								hideLoadingDialog();
							}

							@Override
							public boolean onAppForwordUrl(String url) {
								return false;
							}

						});
				webView.setVisibility(View.VISIBLE);
				webView.loadDataWithBaseURL(null,
						(String) feedContentMap.get("detail"), "text/html",
						"UTF-8", "about:blank");
				webView.setOnTouchListener(onTouchlistener);
				llMiddle.removeAllViews();
				llMiddle.addView(view, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));
				String poster = (String) feedContentMap.get("poster");
				if (poster.startsWith("http://")) {
					feedContentMap.put("wxPicUrl",
							(String) feedContentMap.get("poster"));
				}
				// The location icon opens the map screen with lat, lng and location passed as
				// strings straight from the content map.
				ivLocation.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								MapActLocationActivity.class);
						intent.putExtra("latitude",
								(String) feedContentMap.get("lat"));
						intent.putExtra("longitude",
								(String) feedContentMap.get("lng"));
						intent.putExtra("locationName",
								(String) feedContentMap.get("location"));
						mContext.startActivity(intent);
					}
				});
			}

		} else {
			TipsUtil.showNetToast(mContext);
		}
	}

	/**
	 * Tracks vertical finger movement with a 10-pixel threshold but always returns false, so the
	 * WebView still receives and handles every touch.
	 */
	private OnTouchListener onTouchlistener = new OnTouchListener() {
		float mLastY = 0;
		float mCurrentY = 0;
		float mMoveY = 0;
		boolean flag = false;

		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = mMoveY = event.getY();
				flag = false;
				break;
			case MotionEvent.ACTION_MOVE:
				mCurrentY = event.getY();
				if (Math.abs(mCurrentY - mMoveY) >= 10) {
					mMoveY = mCurrentY;
					if (!flag) {
						flag = true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				mCurrentY = event.getY();
				if (Math.abs(mLastY - mCurrentY) < 10) {

				}
				break;
			}
			return false;
		}
	};

	/**
	 * Builds form pairs from id, idtype, the message and Urls.M_AUTH, then posts them
	 * synchronously. It must run off the UI thread, as it does in postCommentTask, and returns
	 * whatever NetHelper.post returns.
	 */
	private String postComment(String message) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", id);
		map.put("idtype", idtype);
		map.put("message", message);
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getComment(), requestList);
	}

	/**
	 * The photo grid sizes are computed from screen width, so the layout is recomputed before
	 * passing the change on.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		changeViewByOrientation();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Applies only to photo items that have content. One picture gets a large single view, two or
	 * four get a 2x2 grid, and any other count gets a 3-column grid with rows shown as needed. It
	 * then loads sized thumbnails and wires the click, like and audio controls.
	 */
	private void changeViewByOrientation() {
		if (feedContentMap != null && feedContentMap.size() > 0
				&& idtype.contains("photoid")) {
			List<Map<String, String>> list = (List<Map<String, String>>) feedContentMap
					.get("piclist");
			// photoUrls is rebuilt on each call, so repeated orientation changes do not add
			// duplicate URLs.
			photoUrls = new ArrayList<String>();
			if (list != null && list.size() > 0) {
				ivPicArray = new ImageView[9];
				// 绑定点赞事件
				v2_3TvSpaceName.setOnClickListener(this);
				v2_3BtnLove.setOnClickListener(this);
				v2_3BtnMore.setOnClickListener(this);
				v2_3BtnReblog.setOnClickListener(this);
				ivPicArray[0] = (ImageView) v2_3DetailPicView
						.findViewById(R.id.feeddetail_picOhter_1_1);
				ivPicArray[1] = (ImageView) v2_3DetailPicView
						.findViewById(R.id.feeddetail_picOhter_1_2);
				ivPicArray[2] = (ImageView) v2_3DetailPicView
						.findViewById(R.id.feeddetail_picOhter_1_3);
				ivPicArray[3] = (ImageView) v2_3DetailPicView
						.findViewById(R.id.feeddetail_picOhter_2_1);
				ivPicArray[4] = (ImageView) v2_3DetailPicView
						.findViewById(R.id.feeddetail_picOhter_2_2);
				ivPicArray[5] = (ImageView) v2_3DetailPicView
						.findViewById(R.id.feeddetail_picOhter_2_3);
				ivPicArray[6] = (ImageView) v2_3DetailPicView
						.findViewById(R.id.feeddetail_picOhter_3_1);
				ivPicArray[7] = (ImageView) v2_3DetailPicView
						.findViewById(R.id.feeddetail_picOhter_3_2);
				ivPicArray[8] = (ImageView) v2_3DetailPicView
						.findViewById(R.id.feeddetail_picOhter_3_3);
				if (list.size() == 1) {
					llFeeddetailPic1.setVisibility(View.VISIBLE);
					// For a single picture, slot 0 is swapped for the large view. Slots 1 to 8
					// still hold the 3-column views, and the loop below hides them.
					ivPicArray[0] = (ImageView) v2_3DetailPicView
					.findViewById(R.id.feeddetail_pic1_pic);
					ViewGroup.LayoutParams lp = ivPicArray[0]
							.getLayoutParams();
					// The height is screen width minus 20 density-scaled pixels. For example,
					// screenWidth 720 and DENSITYDPI 320 give 720 - 320*20/160 = 680.
					lp.height = (MainGroupActivity.screenWidth - DeviceInfo.DENSITYDPI * 20 / 160);

				} else if (list.size() == 4 || list.size() == 2) {
					llFeeddetailPic4.setVisibility(View.VISIBLE);
					// Two pictures use only the first row of the 2x2 grid, so the second row is
					// hidden.
					if (list.size() == 4) {
						v2_3DetailPicView.findViewById(R.id.feeddetail_pic4_2)
								.setVisibility(View.VISIBLE);
					} else {
						v2_3DetailPicView.findViewById(R.id.feeddetail_pic4_2)
								.setVisibility(View.GONE);
					}
					ivPicArray[0] = (ImageView) v2_3DetailPicView
							.findViewById(R.id.feeddetail_pic4_1_1);
					ivPicArray[1] = (ImageView) v2_3DetailPicView
							.findViewById(R.id.feeddetail_pic4_1_2);
					ivPicArray[2] = (ImageView) v2_3DetailPicView
							.findViewById(R.id.feeddetail_pic4_2_1);
					ivPicArray[3] = (ImageView) v2_3DetailPicView
							.findViewById(R.id.feeddetail_pic4_2_2);
					// Two columns with a 15-scaled-pixel gap. For example, with 720 and 320: (720
					// - 30) / 2 = 345 for both width and height.
					int len = (MainGroupActivity.screenWidth
							- DeviceInfo.DENSITYDPI * 15 / 160) / 2;
					for (int i = 0; i < 4; i++) {
						ViewGroup.LayoutParams lp = ivPicArray[i]
								.getLayoutParams();
						lp.height = len;
						lp.width = len;
					}
				} else {
					llFeeddetailPicOther.setVisibility(View.VISIBLE);
					// Row two is needed above 3 pictures and row three above 6. For example, 5
					// pictures show two rows with the sixth slot hidden.
					if (list.size() > 3) {
						v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_2)
								.setVisibility(View.VISIBLE);
					} else {
						v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_2)
								.setVisibility(View.GONE);
					}
					if (list.size() > 6) {
						v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_3)
								.setVisibility(View.VISIBLE);
					} else {
						v2_3DetailPicView.findViewById(R.id.feeddetail_picOhter_3)
								.setVisibility(View.GONE);
					}
					// Three columns with a 30-scaled-pixel gap. For example, with 720 and 320:
					// (720 - 60) / 3 = 220.
					int len = (MainGroupActivity.screenWidth
							- DeviceInfo.DENSITYDPI * 30 / 160) / 3;
					System.out.println("i need:" + len);
					ViewGroup.LayoutParams lp = ivPicArray[0].getLayoutParams();
					for (int i = 0; i < ivPicArray.length; i++) {
						lp = ivPicArray[i].getLayoutParams();
						lp.height = len;
						lp.width = len;
					}
				}

				OnClickListener onPicClickListener = null;
				// Slots 0 to min(count, 9) - 1 are shown and the rest hidden. When there are 9 or
				// more pictures, the hiding loop does not run.
				for (int i = 0; i < list.size() && i < 9; i++) {
					ivPicArray[i].setVisibility(View.VISIBLE);
				}
				for (int i = list.size(); i < ivPicArray.length; i++) {
					ivPicArray[i].setVisibility(View.GONE);
				}
				for (int i = 0; i < list.size() && i < 9; i++) {
					Map<String, String> map = list.get(i);
					// srcPic keeps the original URL because "pic" is overwritten below with a
					// sized URL; later calls start again from srcPic and never stack suffixes.
					if (map.get("srcPic") == null) {
						map.put("srcPic", map.get("pic"));
					}
					photoUrls.add(map.get("srcPic"));
					String picUrl = map.get("srcPic");

					// With several pictures, any existing "!" suffix is replaced, or added to a
					// URL that contains "http". The grid suffix is "!190X190" when SCREEN_WIDTH
					// exceeds 700 and "!120X120" otherwise. For example, "base!x" becomes
					// "base!190X190" on a wide screen.
					if (list.size() > 1 && picUrl.contains("!")) {
						picUrl = (DeviceInfo.SCREEN_WIDTH > 700) ? picUrl
								.split("!")[0] + "!190X190" : picUrl
								.split("!")[0] + "!120X120";
					} else if (list.size() > 1 && picUrl.contains("http")) {
						picUrl = (DeviceInfo.SCREEN_WIDTH > 700) ? picUrl
								+ "!190X190" : picUrl + "!120X120";
					}

					// A lone picture gets the larger "!600" or "!376" suffix, chosen by the same
					// 700 width test.
					if (list.size() == 1 && picUrl.contains("!")) {
						picUrl = (DeviceInfo.SCREEN_WIDTH > 700) ? picUrl
								.split("!")[0] + "!600" : picUrl.split("!")[0]
								+ "!376";
					} else if (list.size() == 1 && picUrl.contains("http")) {
						picUrl = (DeviceInfo.SCREEN_WIDTH > 700) ? picUrl
								+ "!600" : picUrl + "!376";
					}
					map.put("pic", picUrl);
					LoadBitmapMgr.getInstance().loadBitmap2(picUrl,
							ivPicArray[i], new AbsBitmapMgr.ImageCallBack() {

								@Override
								public void setImage(Bitmap b, String url,
										ImageView imageView) {
									if (url.equals((String) imageView.getTag())) {
										imageView.setImageBitmap(b);
									}
								}
							});
					// The first picture creates one click listener that every slot then shares. At
					// click time the listener finds the tapped slot's index in ivPicArray and
					// opens the image viewer at that index.
					if (i == 0) {
						onPicClickListener = new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(mContext,
										FeedDetailImageActivity.class);
								intent.putExtra("uid",
										(String) feedContentMap.get("uid"));
								intent.putExtra("idtype", idtype);
								int showIndex = 0;
								for (int i = 0; i < ivPicArray.length; i++) {
									if (ivPicArray[i].equals(v)) {
										showIndex = i;
										break;
									}
								}
								intent.putExtra("showIndex", showIndex);
								intent.putExtra("photoid",
										(String) feedContentMap.get("photoid"));
								intent.putExtra("message",
										(String) feedContentMap.get("message"));
								intent.putStringArrayListExtra("photoUrls",
										photoUrls);
								intent.putExtra("AudioPhoto",
										(AudioPhoto) feedContentMap
												.get("AudioPhoto"));
								mContext.startActivity(intent);
							}
						};
						// The first sized picture URL is recorded as wxPicUrl, and the like button
						// is synced from mylove, which must be present.
						feedContentMap.put("wxPicUrl", map.get("pic"));
						final ProgressAroundView btnPlayOrPause = (ProgressAroundView) v2_3DetailPicView
								.findViewById(R.id.btnPlayOrPause);

						v2_3BtnLove.setSelected(feedContentMap.get("mylove")
								.equals("1"));
						llMiddle.removeAllViews();
						final AudioPhoto audioPhoto = (AudioPhoto) feedContentMap
								.get("AudioPhoto");
						// The play button appears only for an AudioPhoto with a non-empty URL. If
						// that audio is already playing, the pause icon and current progress are
						// restored from the shared SoundPlayer.
						if (audioPhoto != null
								&& !audioPhoto.getAudioUrl().equals("")) {
							btnPlayOrPause.setVisibility(View.VISIBLE);
							if (audioPhoto.isPlaying()) {
								btnPlayOrPause
										.setImageResource(R.drawable.feed_btn_audiopause);
								btnPlayOrPause.setTotalTime(SoundPlayer
										.getInstance().getDuration());
								btnPlayOrPause
										.setProgressAndStartTiming(SoundPlayer
												.getInstance().getProgress());
							} else {
								btnPlayOrPause
										.setImageResource(R.drawable.feed_btn_audioplay);
							}
							btnPlayOrPause
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											// When not playing, the cached audio path is resolved
											// and played. The callbacks set the playing flag, swap
											// icons and drive the progress ring; a tap while
											// playing stops playback and resets the ring.
											if (!audioPhoto.isPlaying()) {
												SoundMgr.getInstance()
														.getSoundPath(
																audioPhoto
																		.getAudioUrl(),
																new SoundMgr.SoundCallBack() {
																	@Override
																	public void onFoundCachePath(
																			String url,
																			String outputPath) {
																		SoundPlayer
																				.getInstance()
																				.playMusic(
																						outputPath,
																						new SoundPlayer.OnCompleteItf() {

																							@Override
																							public void OnPreStart(
																									int duration) {
																								audioPhoto
																										.setPlaying(true);
																								btnPlayOrPause
																										.setImageResource(R.drawable.feed_btn_audiopause);

																								// The start of playback is broadcast on this action
																								// so other listeners can react to it.
																								Intent intent = new Intent(
																										"start_sound_broadcast_action");
																								mContext.sendBroadcast(intent);

																								// When the player reports a duration of -1, the
																								// total time falls back to getAudioTime() scaled by
																								// 1000.
																								btnPlayOrPause
																										.setTotalTime(duration != -1 ? duration
																												: audioPhoto
																														.getAudioTime() * 1000.0F);
																								btnPlayOrPause
																										.startTiming();
																							}

																							@Override
																							public void OnComplete() {
																								btnPlayOrPause
																										.setProgress(0);
																								btnPlayOrPause
																										.stopTiming();
																								btnPlayOrPause
																										.setImageResource(R.drawable.feed_btn_audioplay);

																								audioPhoto
																										.setPlaying(false);
																							}

																							@Override
																							public void OnUnComplete() {
																								btnPlayOrPause
																										.setProgress(0);
																								btnPlayOrPause
																										.stopTiming();
																								btnPlayOrPause
																										.setImageResource(R.drawable.feed_btn_audioplay);

																								audioPhoto
																										.setPlaying(false);
																							}
																						});
																	}
																});
											} else {
												btnPlayOrPause.stopTiming();
												btnPlayOrPause.setProgress(0);
												SoundPlayer.getInstance()
														.stop();
												audioPhoto.setPlaying(false);
												btnPlayOrPause
														.setImageResource(R.drawable.feed_btn_audioplay);
											}
										}
									});
						} else {
							btnPlayOrPause.setVisibility(View.GONE);
						}
					}
					if (onPicClickListener != null) {
						ivPicArray[i].setOnClickListener(onPicClickListener);
					}
				}
				mAdapter.notifyDataSetChanged();
				feedContentMap.put("photoUrls", photoUrls);
				// Returning here skips the line below, so the title bar, hidden earlier for
				// photos, comes back only when the photo item has no pictures.
				return;
			}
			llLlTitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the page's progress bar only if it is currently shown; used by the WebView page
	 * callbacks and GetFeedContentTask.
	 */
	private void hideLoadingDialog() {
		if (progressBar != null && progressBar.isShown()) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void showLoadingDialog() {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 头像点击事件
	 */
	class AvatarClickListener implements OnClickListener {

		/**
		 * The author uid captured when the header is bound, passed to MoreFamilyCardActivity on
		 * click.
		 */
		String uid;

		public AvatarClickListener(String uid) {
			this.uid = uid;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(mContext, MoreFamilyCardActivity.class);
			intent.putExtra("uid", uid);
			mContext.startActivity(intent);
		}
	}

	/**
	 * 获取评论列表任务
	 */
	class GetFeedCommentListTask extends AsyncTask<Object, Object, String> {

		/**
		 * Runs at most one comment fetch at a time. A task started while isLoading is true becomes
		 * a no-op and leaves isLoading untouched.
		 */
		List<UserComment> tempList;
		boolean canLoad = true;

		/**
		 * Runs on the UI thread, so checking and setting isLoading here cannot interleave with
		 * another task's onPreExecute.
		 */
		protected void onPreExecute() {
			if (isLoading) {
				canLoad = false;
			} else {
				isLoading = true;
			}
			super.onPreExecute();
		}

		protected String doInBackground(Object... params) {

			if (canLoad) {
				// Reads id, idtype and page on the worker thread. page advances only on a non-null
				// result, so a failed fetch is retried at the same page.
				tempList = FeedDetailDataUtil.getCommentList(id, idtype, page);
				if (tempList != null) {
					page++;
				}
			}

			return null;
		}

		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			if (canLoad) {
				isLoading = false;
				setCommentListData(tempList);
			}
		}
	}

	/**
	 * Fetches the item's content. The result is written directly to feedContentMap from the worker
	 * thread and bound on the UI thread afterward.
	 */
	class GetFeedContentTask extends AsyncTask<Object, Object, String> {

		private Urls.DataInfo dataInfo;

		protected void onPreExecute() {
			showLoadingDialog();
			dataInfo = new Urls.DataInfo();
			super.onPreExecute();
		}

		protected String doInBackground(Object... params) {
			feedContentMap = FeedDetailDataUtil.getDataMap(idtype, uid, id,
					dataInfo);
			return null;
		}

		protected void onPostExecute(String str) {
			super.onPostExecute(str);
			hideLoadingDialog();

			// Only non-empty content is cached in mMap. setFeedContentData still runs either way,
			// and it shows the network toast on failure.
			if (feedContentMap != null && feedContentMap.size() > 0) {
				mMap.put("feedContentMap", feedContentMap);

			}
			setFeedContentData();
		}
	}

	/**
	 * 滚动事件
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Holds the adapter position of the last visible list row. Because the header occupies
		 * position 0, it runs one ahead of the comment index.
		 */
		private int listViewLastItem = 0;
		private boolean isOver = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Treats a comment count that is zero or not a multiple of 10 as the end of the list.
			// For example, 23 comments stop further loads, while 20 allow another. isOver is never
			// cleared, but a fresh listener is attached whenever a first page installs a new
			// adapter.
			if (mAdapter.getCount() % 10 > 0 || mAdapter.getCount() == 0) {
				footerView.hideAll();
				isOver = true;
			}
			listViewLastItem = firstVisibleItem + visibleItemCount - 1;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loads the next page once scrolling stops with the last visible row within 5 of the
			// adapter count. For example, with 20 comments, a last visible position of 15 triggers
			// a load.
			if (!isOver && !isLoading
					&& listViewLastItem >= mAdapter.getCount() - 5) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {// 停止滚动
					footerView.showLoading();
					new GetFeedCommentListTask().execute();
				}
			}

		}

	}

	/**
	 * Posts one comment off the UI thread. On success it reloads comments from page 1 so the new
	 * comment appears; otherwise it shows the server's message or an upload-failure toast.
	 */
	class postCommentTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		String message;

		public postCommentTask(String message) {
			this.message = message;
		}

		@Override
		protected void onPreExecute() {
			ToastUtil.show(mContext, "发送中...");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Integer... params) {
			jsonStr = postComment(message);
			return null;
		}

		@Override
		protected void onPostExecute(String str) {
			// A null or blank response counts as a failed upload. A response that cannot be parsed
			// as JSON, or that lacks error or msg, is only printed.
			if (jsonStr != null && !"".equals(jsonStr.trim())) {
				try {
					JSONObject result = new JSONObject(jsonStr);
					if (result.getInt("error") == 0) {
						interactNum++;
						ToastUtil.show(mContext, "评论成功！");
						reloadComments();
					} else {
						ToastUtil.show(mContext, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				TipsUtil.showUploadFailToast(mContext);
			}
		}

	}

}
