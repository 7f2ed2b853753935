/*
 * Builds each row of a family feed list from a list of string-keyed maps, choosing one of six row
 * layouts per item from its "idtype" text and picture count. getView fills the shared parts (date
 * separator, avatar, name, content, likes and comments), then hands the picture area to
 * setOnePicView, setMorePicView, setLeftPicView or setNoticeView, and wires a collapsible action
 * menu for repost, like, comment and detail. Like, comment, attend and delete actions run as
 * AsyncTasks. Each task edits the row map or the list in onPreExecute, posts to the server in the
 * background, and then reports or reconciles the result, calling notifyDataSetChanged to redraw.
 * The pinned-header methods read the same maps, offset by two list positions, to show the date
 * section currently at the top.
 */
package com.wu.family.feed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrivex.view.CollapsibleTextView;
import com.norrivex.view.ProgressAroundView;
import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.alarm.AlarmDialogActivity;
import com.wu.family.config.DeviceInfo;
import com.wu.family.config.HttpService;
import com.wu.family.config.Urls;
import com.wu.family.config.UserInfo;
import com.wu.family.dailytopic.SpaceWaterfallActivity;
import com.wu.family.feed.FeedDelCmtTask.OnTaskListener;
import com.wu.family.model.AlarmModel;
import com.wu.family.model.Audio;
import com.wu.family.model.AudioPhoto;
import com.wu.family.model.PublishModel;
import com.wu.family.model.RecomFeedMsg;
import com.wu.family.model.RepostFeed;
import com.wu.family.model.User;
import com.wu.family.model.UserComment;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.more.MoreFamilyListSelectActivity;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.BitmapTools;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.ProgressAroundViewUtil;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.TipsUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.audio.SoundMgr;
import com.wu.family.utils.audio.SoundPlayer;
import com.wu.family.utils.img.AbsBitmapMgr2;
import com.wu.family.utils.img.AbsBitmapMgr2.ImageCallBack;
import com.wu.family.utils.img.BitmapMgrImpl;
import com.wu.family.utils.img.BitmapMgrImpl2;
import com.wu.family.utils.json.MapBean;
import com.wu.family.utils.json.StringUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.views.CustomDialog;
import com.wu.family.views.PinnedHeaderListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Also implements the pinned-header contract, so the list asks this adapter which date header to
 * pin and fills it from the same row maps used for rows.
 */
public class FeedListAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter{
	/**
	 * Slide-in and slide-out animations for the hidden action menu, loaded once and shared by
	 * every row, so the listener set on outAnimation during a collapse is the one that runs for
	 * whichever row animates last.
	 */
	private Animation inAnimation;
	private Animation outAnimation;
	/**
	 * When false, every row hides its date separator and getPinnedHeaderState reports 0 for all
	 * positions.
	 */
	private boolean isHeaderVisible = true;
	private int newFeedNum;		//新动态数量
	private boolean isLocalPic=false;
	private Drawable repostDrawable;
	private Drawable deleteDrawable;
	/**
	 * Title colours captured from the first notice row bound; they restore a title that an earlier
	 * outdated notice turned grey, since recycled views keep the last colour set on them.
	 */
	private ColorStateList noticeTitleColors;

	/**
	 * 动态类型：
	 * ViewHolder_0: 最简单的，什么也没有
	 * ViewHolder_1: 左侧有小的图片，右侧有标题和内容
	 * ViewHolder_2: 图片单独占一行
	 * ViewHolder_3: 图片为九宫格布局
	 * ViewHolder_4: 新动态更新提示
	 * ViewHolder_5: 左侧图片、事件头像、标题、内容
	 */
	private final int  TYPE_COUNT=6;
	/**
	 * The caller's list, held by reference: postDeleteDetailTask removes entries from it directly
	 * and the other tasks mutate the maps inside it, so the caller sees those changes too.
	 */
	private List<Map<String, Object>> mListItems;
	private LayoutInflater mInflater;
	/**
	 * Kept as an Activity rather than a plain Context because detail screens are opened with
	 * startActivityForResult and image viewing uses overridePendingTransition.
	 */
	private Activity context ;

	/**
	 * Loads the menu animations and gives the repost and delete drawables fixed bounds of 23 by 16
	 * dp converted to pixels, so they draw at that size regardless of their intrinsic dimensions.
	 */
	public FeedListAdapter(Activity ContextActivity,List<Map<String, Object>> list) {
		mInflater = LayoutInflater.from(ContextActivity);
		this.context = ContextActivity;
		this.mListItems = list;
		inAnimation=AnimationUtils.loadAnimation(context, R.anim.push_right_in500);
		outAnimation=AnimationUtils.loadAnimation(context, R.anim.push_right_out500);
		repostDrawable = context.getResources().getDrawable(R.drawable.feed_btn_repost);
		deleteDrawable = context.getResources().getDrawable(R.drawable.feed_btn_delete);
		repostDrawable.setBounds(new Rect(0, 0, DisplayUtil.dip2px(context, 23), DisplayUtil.dip2px(context, 16)));
		deleteDrawable.setBounds(new Rect(0, 0, DisplayUtil.dip2px(context, 23), DisplayUtil.dip2px(context, 16)));
	}

	/**
	 * A null list counts as zero rows, so the adapter can be built before data arrives.
	 */
	public int getCount() {
		return mListItems!=null ? mListItems.size() : 0;
	}
	public Object getItem(int position) {
		return null;
	}
	public long getItemId(int position) {
		return position;
	}

	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Picks the layout by substring tests on idtype, so a repost such as "rephotoid" is typed like
	 * "photoid". Examples: "photoid" with picnum 3 gives 3; "photoid" with picnum 1 gives 2;
	 * "eventid" gives 5; "calendar" gives 1; any idtype matching none of the tested substrings
	 * gives 0. Photo rows require an Integer "picnum" and blog rows a String "image_1" in the map.
	 */
	public int getItemViewType(int position) {
		int No=0;
		if(position < mListItems.size()){
			String idtype=(String) mListItems.get(position).get("idtype");
			// Only these four content kinds get the picture layouts and the full action menu; the
			// rest use the plain or notice layouts.
			if ( idtype.contains("eventid") || idtype.contains("blogid") || idtype.contains("photoid") || idtype.contains("videoid") ) {
				if(idtype.contains("photoid")){
					int picnum=(Integer) mListItems.get(position).get("picnum");
					if(picnum==1)
						No=2;
					else if(picnum>1)
						No=3;
					else {	//动态有一张图片，事件没有图片
						// A photo item whose picnum is zero or below ends up in the single-picture
						// layout 2 whichever way its image_1 test goes.
						if (((String) mListItems.get(position).get("image_1")).contains("http://")) {
							No=2;
						}
						else
							No=2;
					}
				}else if(idtype.contains("eventid")){
					No=5;
				}else if(idtype.contains("blogid")){
					boolean isHavPic=!((String) mListItems.get(position).get("image_1")).contains("http://");
					if(isHavPic && !idtype.contains("re") && (mListItems.get(position).get("issubscribe")==null || !mListItems.get(position).get("issubscribe").equals("1")) )
						No=2;
					else
						No=5;	//文章动态，有图片、转载或订阅
				}else
					No=5;
			}else{
				// Among non-content kinds only reminders get their own layout 1 with a left
				// picture; sayings, comment notices, friend notices and anything else share the
				// bare layout 0.
				if(idtype.contains("calendar"))//提醒
					No=1;
				else
					No=0;
			}
		}else
			No=4;	//新动态提示
		return No;
	}

	/**
	 * Optional share handler; when null, the Weibo and WeChat menu choices do nothing.
	 */
	OnRepostMenuClick onRepostMenuClick;
	/**
	 * 设置转发菜单的回调事件
	 * @param onRepostMenuClick
	 */
	public void setOnRepostMenuClick(OnRepostMenuClick onRepostMenuClick ){
		this.onRepostMenuClick = onRepostMenuClick;
	}
	/**
	 * When set, the comment button and comment replies are handed to this callback instead of
	 * opening the built-in input dialog.
	 */
	OnCommentInterface onCommentInterface=null;
	public void setOnCommentInterface(OnCommentInterface onCommentInterface){
		this.onCommentInterface = onCommentInterface;
	}

	/**
	 * 设置新动态提示
	 * @param newNum
	 */
	public void setNewFeedNum(int newNum) {
		this.newFeedNum = newNum;
		this.notifyDataSetChanged();
	}

	/**
	 * Does not redraw by itself; visible rows pick up the change only on their next getView, while
	 * getPinnedHeaderState reads it on its next call.
	 */
	public void setHeaderVisible(boolean isHeaderVisible){
		this.isHeaderVisible = isHeaderVisible;
	}
	/**
	 * 发送评论
	 * @param message
	 */
	public void sendComment(Map<String, Object> map,final String message,Audio audio){
		if(audio==null)
			new postCommentTask(map,message).execute();
		else
			new postCommentTask(map,message,audio.getAudioTime(),audio.getAudioPath()).execute();
	}

	/**
	 * Binds one row. An item published from this device carries a PublishModel whose id becomes
	 * known later, so its id is copied into "id" on each bind; while "id" is empty, repost, like,
	 * comment and detail actions refuse to act.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolderRoot holder=null;
		final Map<String, Object> map=mListItems.get(position);
		PublishModel publishModel = (PublishModel) map.get("publishModel");
		if(publishModel!=null){
			String id = publishModel.getId();
			// Only a non-empty published id overwrites "id", so a pending publish never clears an
			// id already present.
			if(!id.equals("")){
				map.put("id", id);
			}
		}

		final String idtype=(String) map.get("idtype");
		// The ListView only hands back a convertView built for the same view type, which the
		// holder casts in both branches below depend on.
		final int No=getItemViewType(position);
		System.out.println("position:"+position+"--No:"+No+"--idtype:"+idtype);
		final ViewHolderRoot fholder;
		// A fresh view gets its type-specific children looked up once and stored in the holder;
		// the holder is then attached as the view's tag for reuse.
		if (convertView == null) {
			switch (No) {
			case 0:
				convertView = mInflater.inflate(R.layout.v2_3_feed_item_0, null);
				holder =  new ViewHolder_0();
				break;
			case 1:
				convertView = mInflater.inflate(R.layout.v2_3_feed_item_1, null);
				holder =  new ViewHolder_1();
				((ViewHolder_1) holder).ivComtPhoto = (ImageView) convertView.findViewById(R.id.ivComtPhoto);
				((ViewHolder_1) holder).tvTvTitle = (TextView) convertView.findViewById(R.id.item1tvTitle);
				((ViewHolder_1) holder).tvItemContent = (TextView) convertView.findViewById(R.id.item1tvContent);
				((ViewHolder_1) holder).llPics = (LinearLayout) convertView.findViewById(R.id.item1llPics);
				((ViewHolder_1) holder).ivPic = (ImageView) convertView.findViewById(R.id.item1pic);
				break;
			case 2:
				convertView = mInflater.inflate(R.layout.v2_3_feed_item_2, null);
				holder =  new ViewHolder_2();
				((ViewHolder_2) holder).ivPic = (ImageView) convertView.findViewById(R.id.ivItempic);
				((ViewHolder_2) holder).tvItemContent = (TextView)convertView.findViewById(R.id.tvItemContent);
				((ViewHolder_2) holder).llPics = (LinearLayout) convertView.findViewById(R.id.llPics);
				((ViewHolder_2) holder).progArdView = (ProgressAroundView) convertView.findViewById(R.id.btnPlayOrPause);
				((ViewHolder_2) holder).progArdView.setVisibility(View.GONE);
				// Blog rows only land in layout 2 when their image_1 is not a URL, so their
				// picture view is hidden.
				if(idtype.equals("blogid")){
					((ViewHolder_2) holder).ivPic.setVisibility(View.GONE);
				}
				else
					((ViewHolder_2) holder).ivPic.setVisibility(View.VISIBLE);
				break;
			case 3:
				convertView = mInflater.inflate(R.layout.v2_3_feed_item_3, null);
				holder =  new ViewHolder_3();
				((ViewHolder_3)holder).ivpics = new ImageView[9];
				((ViewHolder_3)holder).ivpics[0] = (ImageView) convertView.findViewById(R.id.item3pic);
				((ViewHolder_3)holder).ivpics[1] = (ImageView) convertView.findViewById(R.id.item3pic2);
				((ViewHolder_3)holder).ivpics[2] = (ImageView) convertView.findViewById(R.id.item3pic3);
				((ViewHolder_3)holder).ivpics[3] = (ImageView) convertView.findViewById(R.id.item3pic4);
				((ViewHolder_3)holder).ivpics[4] = (ImageView) convertView.findViewById(R.id.item3pic5);
				((ViewHolder_3)holder).ivpics[5] = (ImageView) convertView.findViewById(R.id.item3pic6);
				((ViewHolder_3)holder).ivpics[6] = (ImageView) convertView.findViewById(R.id.item3pic7);
				((ViewHolder_3)holder).ivpics[7] = (ImageView) convertView.findViewById(R.id.item3pic8);
				((ViewHolder_3)holder).ivpics[8] = (ImageView) convertView.findViewById(R.id.item3pic9);
				((ViewHolder_3)holder).tvItemContent = (TextView) convertView.findViewById(R.id.tvItemContent);
				((ViewHolder_3) holder).llPics = (LinearLayout) convertView.findViewById(R.id.llPics);
				break;
			case 5:
				convertView = mInflater.inflate(R.layout.v2_3_feed_item_5, null);
				holder =  new ViewHolder_5();
				((ViewHolder_5) holder).ivPic = (ImageView) convertView.findViewById(R.id.item1pic);
				((ViewHolder_5) holder).tvItemFname = (TextView) convertView.findViewById(R.id.item1tvFname);
				((ViewHolder_5) holder).tvTvTitle = (TextView) convertView.findViewById(R.id.item1tvTitle);
				((ViewHolder_5) holder).tvItemContent = (TextView) convertView.findViewById(R.id.item1tvContent);
				((ViewHolder_5) holder).llPics = (LinearLayout) convertView.findViewById(R.id.item1llPics);
				break;
			default:
				break;
			}
			//共用内容
			holder.llFeedDate = (LinearLayout) convertView.findViewById(R.id.llFeedDate);
			holder.tvFeedDate = (TextView) convertView.findViewById(R.id.tvFeedDate);
			holder.tvNoticeNum = (TextView) convertView.findViewById(R.id.tvNoticeNum);
			holder.ivAvatar = (ImageView) convertView.findViewById(R.id.avatar);
			holder.ivVip = (ImageView) convertView.findViewById(R.id.ivVip);
			holder.tvTvUserName = (TextView) convertView.findViewById(R.id.tvUserName);
			holder.tvTvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.tvTvContent = (CollapsibleTextView) convertView.findViewById(R.id.tvContent);
			holder.tvNewNum = (TextView) convertView.findViewById(R.id.tvNewNum);
			// Layout 0 has no delete label or content area, and layouts 0 and 1 have no action
			// menu, so these holder fields stay null for those types; later code repeats the same
			// No tests before touching them.
			if(No!=0){
				holder.tvDelete = (TextView)convertView.findViewById(R.id.tvDelete);
				holder.llLlContent = (LinearLayout) convertView.findViewById(R.id.LlContent);
			}
			if(No!=0 && No!=1){
				holder.tvDetail = (TextView) convertView.findViewById(R.id.tvDetail);
				holder.tvFeedTittle = (TextView)convertView.findViewById(R.id.tvFeedTittle);
				holder.llRepostPart = (LinearLayout)convertView.findViewById(R.id.llRepostPart);
				holder.tvTvFname = (TextView)convertView.findViewById(R.id.tvFname);
				holder.tvFoldState = (TextView) convertView.findViewById(R.id.tvFoldState);
				holder.tvCome = (TextView) convertView.findViewById(R.id.tvCome);
				holder.rlMoreMenu = (RelativeLayout) convertView.findViewById(R.id.rlMoreMenu);
				holder.llAlbumName = (LinearLayout) convertView.findViewById(R.id.llAlbumName);
				holder.tvTvAlbumName = (TextView) convertView.findViewById(R.id.tvAlbumName);
				holder.ivIvShowMore = (ImageView) convertView.findViewById(R.id.ivShowMore);
				holder.llLlHidedMenu = (LinearLayout) convertView.findViewById(R.id.llHidedMenu);
				holder.tvRepostNum = (TextView) convertView.findViewById(R.id.repostNum);
				holder.tvLikeitNum = (TextView) convertView.findViewById(R.id.likeitNum);
				holder.tvCommentNum = (TextView) convertView.findViewById(R.id.commentNum);
				holder.tvTvLoveUsers = (TextView) convertView.findViewById(R.id.tvCommentTips);
				holder.tvCommentMark = (TextView) convertView.findViewById(R.id.tvCommentMark);
				holder.llSplitLine = (LinearLayout) convertView.findViewById(R.id.llSplitLine);
				holder.llLlComments = (LinearLayout) convertView.findViewById(R.id.llComments);
			}
			convertView.setTag(holder);
		} else {
			switch (No) {
			case 0:
				holder = (ViewHolder_0) convertView.getTag();
				break;
			case 1:
				holder = (ViewHolder_1) convertView.getTag();
				break;
			case 2:
				holder = (ViewHolder_2) convertView.getTag();
				((ViewHolder_2) holder).progArdView.setVisibility(View.GONE);
				if(idtype.equals("blogid")){
					((ViewHolder_2) holder).ivPic.setVisibility(View.GONE);
					((ViewHolder_2) holder).ivPic.setImageBitmap(null);
				}
				else
					((ViewHolder_2) holder).ivPic.setVisibility(View.VISIBLE);
				break;
			case 3:
				holder = (ViewHolder_3) convertView.getTag();
				break;
			case 5:
				holder = (ViewHolder_5) convertView.getTag();
				break;
			default:
				break;
			}
		}
		fholder = holder;
		// The delete label is taken from the collapsible content view's additional text view,
		// replacing any delete view found by id, so it always appears together with the content
		// text.
		holder.tvDelete = holder.tvTvContent.getAdditionalTextView();
		holder.tvDelete.setText("删除");
		holder.tvNewNum.setVisibility(View.GONE);
		//设置日期划分
		if(map.get("date")!=null){
			final String date=(String) map.get("date");
			holder.llFeedDate.setVisibility(View.VISIBLE);
			String time="";
			if(date.contains("-")){
				time = TimeUtil.transDate(date);
			}else{
				time = TimeUtil.transDate(Integer.parseInt(date));
			}
			holder.tvFeedDate.setText(time);
			//设置操作日历数字
			String calendarnum=(String) map.get("calendarnum");
			// A missing or "0" reminder count hides the badge and clears its old listener so a
			// recycled view cannot open another day's calendar; the date text regains its listener
			// a few lines below.
			if(calendarnum==null || calendarnum.equals("0")){
				holder.tvNoticeNum.setVisibility(View.GONE);
				holder.tvNoticeNum.setOnClickListener(null);
				holder.tvFeedDate.setOnClickListener(null);
			}else{
				holder.tvNoticeNum.setText((String) map.get("calendarnum"));
				holder.tvNoticeNum.setVisibility(View.VISIBLE);
				holder.tvNoticeNum.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						MainGroupActivity.startToCalendar(date);
					}
				});
			}
			// Only the first row of a run with equal "date" values shows the separator; for
			// example, if rows 3 and 4 carry the same date, row 4 hides its separator and the
			// pinned header covers it.
			if(position>0){
				Map<String, Object> previousMap = mListItems.get(position-1);
				if(map.get("date").equals(previousMap.get("date"))){
					holder.llFeedDate.setVisibility(View.GONE);
				}
			}

			holder.tvFeedDate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MainGroupActivity.startToCalendar(date);
				}
			});
		}else{
			holder.llFeedDate.setVisibility(View.GONE);
		}
		if(!isHeaderVisible)
			holder.llFeedDate.setVisibility(View.GONE);

		//设置事件
		if ( idtype.contains("eventid") || idtype.contains("blogid") || idtype.contains("photoid") || idtype.contains("videoid") ) {
			holder.ivAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap((String) map.get("avatarPath"), holder.ivAvatar,null));
			holder.tvTvUserName.setText((String) map.get("name"));
			holder.tvFeedTittle.setText((String) map.get("title"));
			holder.tvTvFname.setText((String) map.get("fname"));
			holder.tvTvTime.setText(TimeUtil.transTime2((Integer) map.get("dateline")));
			if(((String) map.get("message")).equals("")){
				holder.tvTvContent.setText("无标题");
			}else{
				holder.tvTvContent.setText((String) map.get("message"));
			}
			holder.tvTvContent.setVisibility(View.VISIBLE);
			//重置折叠状态
			holder.tvTvContent.resetDefaultState();

			holder.tvCome.setText("来自："+(String) map.get("come"));
			holder.tvFoldState.setVisibility(View.GONE);
			//vip标示
			String vipstatus=(String) map.get("vipstatus");
			// A non-empty vipstatus shows the badge, and the selected state picks the "family"
			// look over other VIP kinds.
			if(!vipstatus.equals("")){
				holder.ivVip.setVisibility(View.VISIBLE);
				holder.ivVip.setSelected(vipstatus.equals("family"));
			}else{
				holder.ivVip.setVisibility(View.GONE);
			}

			//判断是否是转载
			if(idtype.contains("re")){
				holder.llRepostPart.setVisibility(View.GONE);
				if(!((String) map.get("message")).equals(""))
					holder.tvTvContent.setVisibility(View.VISIBLE);
				else {
					holder.tvTvContent.setText("无标题");
				}
			}else{
				holder.llRepostPart.setVisibility(View.GONE);
			}

			//判断图片数量显示动态处理
			int picnum=(Integer) map.get("picnum");
			if(idtype.contains("photoid")){//照片
				if(!((String) map.get("message")).equals(""))
					holder.tvTvContent.setVisibility(View.VISIBLE);
				else
					holder.tvTvContent.setText("无标题");
				if(picnum==1){
					setOnePicView(map, idtype.contains("re"), position, ((ViewHolder_2)holder).ivPic, ((ViewHolder_2)holder).tvItemContent,((ViewHolder_2)holder).progArdView, ((ViewHolder_2)holder).llPics, holder.llLlContent);
				}else if(picnum>=2){	//多图片处理
					setMorePicView(map, picnum, idtype.contains("re"), ((ViewHolder_3)holder).ivpics, ((ViewHolder_3)holder).llPics, ((ViewHolder_3)holder).tvItemContent, holder.llLlContent);
				}
				else {	//动态有一张图片，事件没有图片
					if (((String) map.get("image_1")).contains("http://")) {
						setOnePicView(map, idtype.contains("re"), position, ((ViewHolder_2)holder).ivPic, ((ViewHolder_2)holder).tvItemContent,((ViewHolder_2)holder).progArdView, ((ViewHolder_2)holder).llPics, holder.llLlContent);
					} else {
						holder.llLlContent.setVisibility(View.GONE);
						setOnePicView(map, idtype.contains("re"), position, ((ViewHolder_2)holder).ivPic, ((ViewHolder_2)holder).tvItemContent,((ViewHolder_2)holder).progArdView, ((ViewHolder_2)holder).llPics, holder.llLlContent);
					}
				}
			}else if(idtype.contains("eventid")){
				setLeftPicView(map, idtype.contains("re"), position, ((ViewHolder_5)holder).ivPic, ((ViewHolder_5)holder).tvItemFname, ((ViewHolder_5)holder).tvTvTitle, ((ViewHolder_5)holder).tvItemContent, ((ViewHolder_5)holder).llPics, holder.llLlContent);
			}else if(idtype.contains("blogid")){
				if(((String) map.get("image_1")).contains("http://"))
					setLeftPicView(map, idtype.contains("re"), position, ((ViewHolder_5)holder).ivPic, ((ViewHolder_5)holder).tvItemFname, ((ViewHolder_5)holder).tvTvTitle, ((ViewHolder_5)holder).tvItemContent, ((ViewHolder_5)holder).llPics, holder.llLlContent);
				else if(idtype.contains("re") || map.get("issubscribe")!=null && map.get("issubscribe").equals("1"))
					setLeftPicView(map, idtype.contains("re"), position, ((ViewHolder_5)holder).ivPic, ((ViewHolder_5)holder).tvItemFname, ((ViewHolder_5)holder).tvTvTitle, ((ViewHolder_5)holder).tvItemContent, ((ViewHolder_5)holder).llPics, holder.llLlContent);
				else{
					holder.llLlContent.setVisibility(View.GONE);
				}

				// Subscribed blogs replace their content with a fixed "shared a new article" line,
				// even after the lines above set it from the message.
				if(map.get("issubscribe")!=null && map.get("issubscribe").equals("1")){
					holder.tvTvContent.setText("分享了一篇新文章");
					holder.tvTvContent.setVisibility(View.VISIBLE);
				}
			}else{
				setLeftPicView(map, idtype.contains("re"), position, ((ViewHolder_5)holder).ivPic, ((ViewHolder_5)holder).tvItemFname, ((ViewHolder_5)holder).tvTvTitle, ((ViewHolder_5)holder).tvItemContent, ((ViewHolder_5)holder).llPics, holder.llLlContent);
			}

			//设置专辑名字
			holder.tvTvAlbumName.setText((String) map.get("tagname"));

			//判断是否显示删除选项
			if(UserInfo.getInstance(context).getUid().equals((String) map.get("uid"))){
				holder.tvDelete.setVisibility(View.VISIBLE);
			}else{
				holder.tvDelete.setVisibility(View.GONE);
			}
			//判断是否“喜欢”
			if(((String) map.get("mylove")).equals("1")){
				holder.tvLikeitNum.setSelected(true);
			}else{
				holder.tvLikeitNum.setSelected(false);
			}

			//-------------------------  显示留言 start   ------------------------
			holder.llSplitLine.setVisibility(View.VISIBLE);
			//显示留言内容
			holder.llLlComments.removeAllViews();
			// With zero comments the whole comment block is hidden; with one or more, the comment
			// rows are built from "UserCommentList", which must then be non-null.
			if((Integer) map.get("commentnum")==0){
				holder.tvCommentMark.setVisibility(View.GONE);
				holder.tvTvLoveUsers.setVisibility(View.GONE);
				holder.llSplitLine.setVisibility(View.GONE);
				holder.llLlComments.setVisibility(View.GONE);
			}else if((Integer) map.get("commentnum")>=1){
				holder.tvCommentMark.setVisibility(View.VISIBLE);
				holder.tvTvLoveUsers.setVisibility(View.VISIBLE);
				holder.llLlComments.setVisibility(View.VISIBLE);
				holder.llLlComments.addView(getCommentsView(map, (ArrayList<UserComment>)map.get("UserCommentList"),position));
			}
			//显示喜欢的人们
			String loveUsers="";
			@SuppressWarnings("unchecked")
			List<MapBean> loveuserMap = (List<MapBean>) map.get("loveuser");
			// Names of users who liked the item are joined with commas, for example three users A,
			// B and C give "A,B,C"; the parallel name and uid arrays let a tap on the list open
			// the profile of the chosen name by index.
			if(loveuserMap!=null && loveuserMap.size()>0){		//有人喜欢
				final String[] loveuserArr = new String[loveuserMap.size()];
				final String[] loveuserIdArr  = new String[loveuserMap.size()];
				for (int i=0; i<loveuserMap.size(); i++) {
					MapBean bean =loveuserMap.get(i);
					loveUsers += bean.get("name") + ((i!=loveuserMap.size()-1) ? "," : "");
					loveuserArr[i]=bean.get("name");
					loveuserIdArr[i]=bean.get("uid");
				}
				holder.tvCommentMark.setVisibility(View.VISIBLE);
				holder.tvTvLoveUsers.setVisibility(View.VISIBLE);
				holder.tvTvLoveUsers.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(context)
						.setItems(loveuserArr, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(context, MoreFamilyCardActivity.class);
								intent.putExtra("uid", loveuserIdArr[which]);
								context.startActivity(intent);
							}
						})
						.setNeutralButton(R.string.dialog_button_close, null)
						.create().show();
					}
				});
			}else{		//没有人喜欢
				// No likes hides the like list and the split line; this runs after the comment
				// block, so it overrides the visibility set there for the like text.
				holder.tvTvLoveUsers.setVisibility(View.GONE);
				holder.llSplitLine.setVisibility(View.GONE);
			}
			holder.tvTvLoveUsers.setText(loveUsers);
			//-------------------------  显示留言 end  ------------------------

			//点击专辑名，跳到专辑界面
			holder.llAlbumName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(context, SpaceWaterfallActivity.class);
					intent.putExtra("uid", (String) map.get("uid"));
					intent.putExtra("tagid", (String) map.get("tagid"));
					intent.putExtra("tagname",(String) map.get("tagname"));
					context.startActivity(intent);
				}
			});
		}else{
			// Notice-style rows: each branch sets avatar, name and a coloured HTML sentence built
			// from the map fields.
			holder.tvTvUserName.setVisibility(View.VISIBLE);
			ArrayList<String> tempItems = new ArrayList<String>();
			tempItems.add((String) map.get("name"));
			if(idtype.contains("isayid")){		//说说
				setUserView(holder, map);
				Spanned content = Html.fromHtml("<font color=\"#797979\">说了句 </font><font color=\"#000000\">"
						+(String) map.get("message")+"</font>");
				holder.tvTvContent.setText(content);
			}else if(idtype.contains("eventcomment") || idtype.contains("blogcomment") || idtype.contains("photocomment") || idtype.contains("videocomment")){	//评论
				holder.ivAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap((String) map.get("cavatar"), holder.ivAvatar,null));
				AvatarClickListener commentAvatarClickListener = new AvatarClickListener((String) map.get("cuid"));
				holder.ivAvatar.setOnClickListener(commentAvatarClickListener);
				holder.tvTvUserName.setOnClickListener(commentAvatarClickListener);
				holder.tvTvUserName.setText((String) map.get("cname"));
				String cvipstatus=(String) map.get("cvipstatus");
				if(!cvipstatus.equals("")){
					holder.ivVip.setVisibility(View.VISIBLE);
					holder.ivVip.setSelected(cvipstatus.equals("family"));
				}else{
					holder.ivVip.setVisibility(View.GONE);
				}
				Spanned content = Html.fromHtml("<font color=\"#9ED54B\">"+(String) map.get("cname")
						+"</font> <font color=\"#797979\">评论了</font><font color=\"#9ED54B\">"
						+(String) map.get("name")+"</font><font color=\"#797979\">"+(String) map.get("title")
						+"</font><font color=\"red\">《"+(String) map.get("subject")+"》</font>");
				holder.tvTvContent.setText(content);
				((String) map.get("image_1")).contains("http://");
				tempItems.add((String) map.get("cname"));
				tempItems.add(((String) map.get("title")).replace("的", "")+"详情");
			}else if(idtype.contains("friend")){	//好友
				setUserView(holder, map);
				Spanned content = Html.fromHtml("<font color=\"#797979\">和</font><font color=\"#9ED54B\">"
						+(String) map.get("fname")+"</font><font color=\"#797979\">"
						+(String) map.get("subject")+"</font>");
				holder.tvTvContent.setText(content);
				tempItems.add((String) map.get("fname"));
			}else if(idtype.contains("calendar")){	//提醒
				holder.tvTvUserName.setText("提醒");
				setNoticeView(map, idtype.contains("re"), position, ((ViewHolder_1)holder).ivPic, ((ViewHolder_1)holder).tvTvTitle, ((ViewHolder_1)holder).tvItemContent, ((ViewHolder_1)holder).llPics, ((ViewHolder_1)holder).llLlContent);
			}else{
				// Any other kind falls back to showing its title with non-breaking-space entities
				// turned into spaces.
				holder.tvTvContent.setText(((String) map.get("title")).replace("&nbsp;", " "));
			}
			String[] items = new String[tempItems.size()];
			for (int i = 0; i < tempItems.size(); i++) {
				items[i] = tempItems.get(i);
			}
		}

		//更多菜单：转载、喜欢、评论、详情
		if(No!=0 && No!=1){
			holder.tvTvAlbumName.setVisibility(View.VISIBLE);
			holder.llLlHidedMenu.setVisibility(View.GONE);
			holder.ivIvShowMore.setSelected(false);
			holder.ivIvShowMore.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Collapsing plays the shared slide-out animation and hides the menu only when
					// it ends; expanding makes it visible first so the slide-in animation is seen.
					if(fholder.ivIvShowMore.isSelected()){
						fholder.ivIvShowMore.setSelected(false);
						fholder.llLlHidedMenu.startAnimation(outAnimation);
						outAnimation.setAnimationListener(new AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationEnd(Animation animation) {
								fholder.llLlHidedMenu.setVisibility(View.GONE);
							}
						});
					}else{
						fholder.ivIvShowMore.setSelected(true);
						fholder.llLlHidedMenu.setVisibility(View.VISIBLE);
						fholder.llLlHidedMenu.startAnimation(inAnimation);
					}
				}
			});

			// Reposting needs a server id, so a still-publishing item only shows a toast.
			holder.tvRepostNum.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(((String) map.get("id")).equals("")){
						ToastUtil.show(context, "亲！请等待发布完成再转载！");
					}else{
						String[] items ={"新浪微博","微信好友","微信朋友圈","推荐给家人","转载到动态"};
						// The owner's own items and events get four choices instead of five. The
						// dropped "repost to feed" entry is last, so indexes 0 to 3 mean the same
						// in both lists.
						if(UserInfo.getInstance(context).getUid().equals((String) map.get("uid")) || idtype.contains("eventid")){  //本人的去除转载选项
							items = new String[]{"新浪微博","微信好友","微信朋友圈","推荐给家人"};
						}
						new AlertDialog.Builder(context)
						.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final RepostFeed repostFeed=new RepostFeed();
								repostFeed.setIdtype(idtype);
								repostFeed.setId((String) map.get("id"));
								User user= new User();
								user.setUid((String) map.get("uid"));
								user.setName((String) map.get("name"));
								repostFeed.setUser(user);
								repostFeed.setSubject((String) map.get("subject"));
								repostFeed.setMessage((String) map.get("message"));
								repostFeed.setTitle((String) map.get("title"));
								repostFeed.setLocation((String) map.get("location"));
								repostFeed.setClassid((String) map.get("classid"));
								repostFeed.setDetail((String) map.get("message"));
								ArrayList<String> photoUrls=new ArrayList<String>();
								for (int i = 1; i <= 9; i++) {
									if((String) map.get("image_"+i)!=null && ((String) map.get("image_"+i)).contains("http://"))
										photoUrls.add((String) map.get("image_"+i));
								}
								repostFeed.setPhotoUrls(photoUrls);
								repostFeed.setAudioPhoto((AudioPhoto) map.get("AudioPhoto"));

								// Choice 3 sends a recommendation model to the family-selection
								// screen and choice 4 opens the publish screen with the repost
								// data; choices 0 to 2 go to the optional share callback.
								if(which==3){	//推荐给家人
									RecomFeedMsg model = new RecomFeedMsg();
									model.setId((String) map.get("id"));
									model.setIdtype((String) map.get("idtype"));
									model.setFid((String) map.get("fid"));
									model.setUid((String) map.get("uid"));
									model.setImgurl((String) map.get("image_1"));
									model.setSubject((String) map.get("subject"));
									model.setAvatar((String) map.get("avatarPath"));
									model.setVipstatus((String) map.get("vipstatus"));

									Intent intent = new Intent(context, MoreFamilyListSelectActivity.class);
									intent.putExtra("RecomFeedModel", model);
									context.startActivity(intent);
								}else if(which==4){	//转发动态
									Intent intent = new Intent(context, PublishActivity.class);
									intent.putExtra("idtype", idtype);
									intent.putExtra("RepostFeed", repostFeed);
									context.startActivity(intent);
								}else if (which==0) {	//微博
									if(onRepostMenuClick!=null)
										onRepostMenuClick.onShareToWeibo(repostFeed);
								}else if(which==1){		//微信好友
									if(onRepostMenuClick!=null)
										onRepostMenuClick.onShareToWXFriend(repostFeed);
								}else if(which==2){		//微信朋友圈
									if(onRepostMenuClick!=null)
										onRepostMenuClick.onShareToWXFriCircle(repostFeed);
								}
							}
						}).create().show();
					}
				}
			});
			// The icon is flipped before the request so the tap feels immediate;
			// postCollectFeedTask then updates the map and redraws, restoring the old state if the
			// server refuses.
			holder.tvLikeitNum.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!((String) map.get("id")).equals("")){
						fholder.tvLikeitNum.setSelected(!((String) map.get("mylove")).equals("1"));
						new postCollectFeedTask(map, fholder.tvLikeitNum).execute();
					}
				}
			});
			// For events the comment button becomes "join": a confirmation dialog starts
			// postAttendActTask. Other kinds open a comment input, prefilled with any unsent draft
			// kept under "lastcmsg".
			holder.tvCommentNum.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!((String) map.get("id")).equals("")){
						if(idtype.contains("eventid")){		//参加活动
							final AlertDialog dialog=new AlertDialog.Builder(context)
							.setTitle(context.getResources().getString(R.string.dialog_title_jionevent))
							.setNegativeButton(context.getString(R.string.dialog_button_cancel), null)
							.setPositiveButton(context.getResources().getString(R.string.dialog_button_jion), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new postAttendActTask(map,"").execute();
								}
							}).create();
							dialog.show();
						}else{			//评论
							String lastcmsg = (String) map.get("lastcmsg");
							if(onCommentInterface!=null){
								onCommentInterface.onComment(map, "评论",lastcmsg==null?"":lastcmsg);
							}else{
								final EditText editText = new EditText(context);
								editText.setHint(context.getResources().getString(R.string.dialog_hint_comment));
								editText.setGravity(Gravity.TOP);
								editText.setHeight(DisplayUtil.dip2px(context, 188));
								editText.setBackgroundColor(Color.parseColor("#00000000"));
								editText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
								editText.setTextSize(16);
								
								editText.setText(lastcmsg==null?"":lastcmsg);
								editText.requestFocus(); 
								editText.requestFocusFromTouch();
								// The negative button and cancelling both store the trimmed text
								// as the draft in "lastcmsg"; the positive button clears the draft
								// and posts, while empty text only shows the hint toast.
								CustomDialog dialog=new CustomDialog.Builder(context)
								.setView(editText)
								.setNegativeButton("", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String lastcmsg = editText.getText().toString().trim();
										map.put("lastcmsg", lastcmsg);
										notifyDataSetChanged();
									}
								})
								.setPositiveButton("", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										String message=editText.getText().toString().trim();
										if(!message.equals("")){
											map.put("lastcmsg", "");
											new postCommentTask(map,message).execute();
										}else{
											Toast.makeText(context, R.string.dialog_hint_comment, Toast.LENGTH_SHORT).show();
										}
									}
								})
								.create();
								// Asks for the soft keyboard once the dialog is on screen, since
								// the EditText only has focus after it is shown.
								dialog.setOnShowListener(new OnShowListener() {

									@Override
									public void onShow(DialogInterface dialog) {
										InputMethodManager imm = (InputMethodManager) context
												.getSystemService(Context.INPUT_METHOD_SERVICE);
										if (imm != null) {  
											imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);  
										} 
									}
								});
								dialog.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										String lastcmsg = editText.getText().toString().trim();
										map.put("lastcmsg", lastcmsg);
										notifyDataSetChanged();
									}
								});
								dialog.show();
							}
						}
					}
				}
			});

			if(holder.tvDetail==null)
				if(getItemViewType(position)==0)
					holder.tvDetail=null;
			// Opens the detail screen only for the four content kinds with a known id; it uses the
			// same request code as the content tap in setLeftPicView.
			holder.tvDetail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String idtype=(String) map.get("idtype");
					if ( idtype.contains("eventid") || idtype.contains("blogid") || idtype.contains("photoid") || idtype.contains("videoid") ) {
						if(!((String) map.get("id")).equals("")){
							Intent intent=new Intent(context, FeedDetailActivity.class);
							intent.putExtra("id", (String) map.get("id"));
							intent.putExtra("idtype", (String) map.get("idtype"));
							intent.putExtra("uid", (String) map.get("uid"));
							intent.putExtra("position", position);
							context.startActivityForResult(intent, 654321);
						}else{
							PublishModel publishModel = (PublishModel) map.get("publishModel");
						}
					}
				}
			});
			// Clears any listener a recycled row left on the more-menu area.
			holder.rlMoreMenu.setOnClickListener(null);
		}

		// Set for every row type: comment notices open the commenter's profile, all other rows the
		// item owner's, overriding the listeners set earlier in this method.
		boolean isCommentRow = idtype.contains("eventcomment") || idtype.contains("blogcomment") || idtype.contains("photocomment") || idtype.contains("videocomment");
		AvatarClickListener avatarClickListener = new AvatarClickListener((String) map.get(isCommentRow ? "cuid" : "uid"));
		holder.ivAvatar.setOnClickListener(avatarClickListener);
		holder.tvTvUserName.setOnClickListener(avatarClickListener);
		// For AddtionaTextView
		holder.tvDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
				.setMessage("确认删除？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						new postDeleteDetailTask(idtype,(String) map.get("id"),position).execute();
					}
				})
				.setNegativeButton("取消", null).show();

			}
		});


		return convertView;
	}

	/**
	 * Delegate for the comment input: onComment receives the row map, an action title and the
	 * saved draft; onReplyComment also receives the target comment and that comment's cached reply
	 * draft.
	 */
	public static interface OnCommentInterface {
		public void onComment(Map<String, Object> map,String actionTitle, String lastMsg);

		public void onReplyComment(Map<String, Object> map, UserComment userComment, String actionTitle, String replyCacheMsg);
	}

	/**
	 * Share targets reported by the repost menu; this adapter calls only the first three, and
	 * handles family recommendation and repost-to-feed itself by starting activities.
	 */
	public static interface OnRepostMenuClick{
		void onShareToWeibo(RepostFeed repostFeed);
		void onShareToWXFriend(RepostFeed repostFeed);
		void onShareToWXFriCircle(RepostFeed repostFeed);
		void onRecmdToFamily(RecomFeedMsg repostFeed);
		void onRepostToFeed(RepostFeed repostFeed);
	}

	/**
	 * Child views cached per inflated row and stored as its tag. Fields from tvDelete down are
	 * null in layouts 0 and 1 except those assigned by the type-specific branches.
	 */
	class ViewHolderRoot {
		public LinearLayout llFeedDate;			//Title
		public TextView tvFeedDate;			//日期
		public TextView tvNoticeNum;		//键值提醒组内数量
		public ImageView ivAvatar;			//用户头像
		public ImageView ivVip;				//vip图标
		public RelativeLayout rlUserInfo;   //用户信息区域
		public TextView tvTvUserName;		//用户名
		public TextView tvTvTime;			//时间
		public CollapsibleTextView tvTvContent;			//内容
		public TextView tvNewNum;			//新动态
		TextView tvDelete;
		LinearLayout llLlContent ;			//图片、内容区域(转载缩略图片)
		TextView tvDetail;					//动态详情
		TextView tvFeedTittle;				//动态标题(灰色)
		LinearLayout llRepostPart;			//转载部分
		TextView tvTvFname;					//被转载者名字
		TextView tvFoldState;				//折叠状态
		TextView tvCome;					//来自(手机类型等)
		RelativeLayout rlMoreMenu;			//更多选项：相册名字等
		LinearLayout llAlbumName;
		TextView tvTvAlbumName;
		ImageView ivIvShowMore;
		LinearLayout llLlHidedMenu;			//被展开的隐藏部分，包含：转载、喜欢、评论
		TextView tvRepostNum;
		TextView tvLikeitNum;
		TextView tvCommentNum;
		TextView tvTvLoveUsers;				//喜欢的人们
		TextView tvCommentMark;
		LinearLayout llSplitLine;			//分割线：黄色图标后面的
		LinearLayout llLlComments;
	}

	class ViewHolder_0 extends ViewHolderRoot{	}

	/**
	 * Reminder row parts; ivNoticeIcon is never looked up here.
	 */
	class ViewHolder_1 extends ViewHolderRoot{
		ImageView ivNoticeIcon;				//日历小图标
		ImageView ivComtPhoto;				//日历大图标
		TextView tvTvTitle;					//日历名字
		TextView tvItemContent;				//日历内容
		LinearLayout llPics;
		ImageView ivPic;
	}

	class ViewHolder_2 extends ViewHolderRoot{
		LinearLayout llPics;
		TextView tvItemContent;				//动态内容
		ImageView ivPic;
		ProgressAroundView progArdView;
	}

	/**
	 * Nine grid cells; binding goes through the ivpics array, whose order follows the item3pic to
	 * item3pic9 ids, and the numbered single fields are never assigned.
	 */
	class ViewHolder_3 extends ViewHolderRoot{
		LinearLayout llPics;
		TextView tvItemContent;				//动态内容
		ImageView ivPics1;
		ImageView ivPics2;
		ImageView ivPics3;
		ImageView ivPics4;
		ImageView ivPics5;
		ImageView ivPics6;
		ImageView ivPics7;
		ImageView ivPics8;
		ImageView ivPics9;
		ImageView[] ivpics;
	}

	/**
	 * Left-picture row parts used by events, blogs with pictures, reposts and subscriptions.
	 */
	class ViewHolder_5 extends ViewHolderRoot{
		ImageView ivPic;
		ImageView ivComtPhoto;
		TextView tvTvTitle;					//日历名字
		TextView tvItemFname;				//事件头像
		TextView tvItemContent;
		LinearLayout llPics;
	}

	/**
	 * 重写查看图片的点击事件，
	 */
	class PicClickListener implements OnClickListener {
		Map<String, Object> map;
		int showIndex;

		/**
		 * showIndex is the zero-based position of the tapped picture within the item's pictures.
		 */
		public PicClickListener(final Map<String, Object> map, int showIndex) {
			this.map = map;
			this.showIndex = showIndex;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, FeedImageActivity.class);
			intent.putExtra("uid", (String) map.get("uid"));
			intent.putExtra("idtype", (String) map.get("idtype"));
			intent.putExtra("showIndex", showIndex);
			intent.putExtra("photoid", (String) map.get("id"));
			intent.putExtra("message", (String) map.get("message"));
			intent.putExtra("isPublish", (String) map.get("isPublish"));
			ArrayList<String> photoUrls = new ArrayList<String>();
			// Items still being published list image_1 to image_9 by path or URL as stored.
			// Published items read image_1 to image_9, keep only http URLs, and require all nine
			// keys to be non-null.
			if((String) map.get("isPublish")!=null){
				for (int i = 1; i <= 9; i++) {
					if((String) map.get("image_"+i)!=null && !((String) map.get("image_"+i)).equals(""))
						photoUrls.add(((String) map.get("image_"+i)));
				}
			}else{
				for (int i = 1; i <= 9; i++) {
					if(((String) map.get("image_"+i)).contains("http://"))
						photoUrls.add(((String) map.get("image_"+i)).replaceAll("!.*", "!600"));
				}
			}
			intent.putExtra("AudioPhoto", (AudioPhoto) map.get("AudioPhoto"));
			intent.putStringArrayListExtra("photoUrls", photoUrls);
			context.startActivity(intent);
			// Replaces the default activity transition with the fade animations in both
			// directions.
			context.overridePendingTransition(R.anim.alpha_low_up, R.anim.alpha_up_low);
		}
	}

	/**
	 * Opens the family card of the uid captured when the listener was created.
	 */
	class AvatarClickListener implements OnClickListener {
		String uid ;
		public AvatarClickListener(final String uid) {
			this.uid = uid;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, MoreFamilyCardActivity.class);
			intent.putExtra("uid", uid);
			context.startActivity(intent);
		}
	}

	/**
	 * 重写回复留言的点击事件，
	 */
	class ReplyCommentClickListener implements OnClickListener {
		Map<String, Object> map;
		UserComment userComment;
		String authorid;
		String authorname;

		public ReplyCommentClickListener(final Map<String, Object> map,final UserComment userComment,final String authorid,String authorname) {
			this.map = map;
			this.authorid = authorid;
			this.authorname = authorname;
			this.userComment = userComment;
		}
		@Override
		public void onClick(View v) {
			// A comment with an empty cid was added locally by postCommentTask and not yet
			// confirmed, so it cannot be deleted on the server and the tap is ignored.
			if(UserInfo.getInstance(context).getUid().equals(authorid)){		//删除功能
				if(userComment.getCid()==null || userComment.getCid().equals(""))
					return ;
				final AlertDialog dialog = new AlertDialog.Builder(context)
				.setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							// onPre removes the comment locally and lowers "commentnum" only if it
							// was actually in the list, so a second delete of the same comment
							// cannot decrement twice.
							FeedDelCmtTask.postDelete(context,userComment.getCid(),(String) map.get("uid"),authorid, new OnTaskListener(){
								@Override
								public void onPre() {
									@SuppressWarnings("unchecked")
									ArrayList<UserComment> userComments = (ArrayList<UserComment>)map.get("UserCommentList");
									if (userComments!=null && userComments.remove(userComment)) {
										map.put("commentnum", (Integer)map.get("commentnum")-1);
									}
									notifyDataSetChanged();
								}
								@Override
								public void onPost(String result) { }
							});
						}
					}
				}).create();
				dialog.show();
			}else{
				// Replies get the hint "回复name: " and, when sent, the same prefix is put before
				// the text; replying to user X with "ok" posts "回复X: ok".
				String hint = "随便说点啥吧...";
				final boolean isReply;
				if(!UserInfo.getInstance(context).getUid().equals(authorid)){
					hint = "回复"+authorname+": ";
					isReply = true;
				}else
					isReply = false;
				if(onCommentInterface!=null){
					onCommentInterface.onReplyComment(map,userComment, hint,userComment.getReplyCacheMsg());
				}else{
					final EditText editText = new EditText(context);
					editText.setHint(hint);
					editText.setGravity(Gravity.TOP);
					editText.setHeight(DisplayUtil.dip2px(context, 188));
					editText.setBackgroundColor(Color.parseColor("#00000000"));
					editText.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
					editText.setTextSize(16);
					CustomDialog dialog=new CustomDialog.Builder(context)
					.setView(editText)
					.setNegativeButton("", null)
					.setPositiveButton("", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							String message=editText.getText().toString().trim();
							if(!message.equals("")){
								message = (isReply?"回复"+authorname+": ":"")+message;
								new postCommentTask(map,message).execute();
							}else{
								ToastUtil.show(context, R.string.dialog_hint_comment);
							}
						}
					}).create();
					dialog.setOnShowListener(new OnShowListener() {

						@Override
						public void onShow(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager) context
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							if (imm != null) {  
								imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);  
							} 
						}
					});
					dialog.show();
				}
			}
		}
	}

	/**
	 * 重写评论复制的点击事件，
	 */
	class CommentLongClickListener implements OnLongClickListener {
		Map<String, Object> map;
		UserComment userComment;

		public CommentLongClickListener(final Map<String, Object> map,final UserComment userComment) {
			this.map = map;
			this.userComment = userComment;
		}
		@Override
		public boolean onLongClick(View v) {
			// A comment counts as audio when its audio URL passes StringUtil.isUrl, the same test
			// getCommentsView uses to show the player.
			if(!StringUtil.isUrl(userComment.getAudio().getAudioUrl())){
				final AlertDialog dialog = new AlertDialog.Builder(context)
				.setItems(new String[]{"复制"}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							ClipboardManager clipboarManager=(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);  
							// The greedy pattern removes everything up to the last ": " after
							// "回复", so "回复X: hi" copies as "hi".
							clipboarManager.setText(userComment.getMessage().replaceAll("回复.*: ",""));
						}
					}
				}).create();
				dialog.show();
			}
			// Returning true consumes the long press so the comment's tap listener does not also
			// fire.
			return true;
		}
	}


	/**
	 * Toggles the like on an item. onPreExecute snapshots "mylove" and a copy of the like list,
	 * then flips both in the map; the background step posts the new state; onPostExecute restores
	 * the snapshot on failure or adjusts the "love" count on success.
	 */
	class postCollectFeedTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		Map<String, Object> map;
		TextView tvLikeitNum;
		String oldMylove;
		List<MapBean> oldLoveuser;
		/**
		 * Puts back the snapshot taken in onPreExecute; because oldLoveuser is a copy, in-place
		 * edits to the live list do not alter it.
		 */
		private void revertLove(){
			map.put("mylove", oldMylove);
			map.put("loveuser", oldLoveuser);
		}
		public postCollectFeedTask(Map<String, Object> map,TextView tvLikeitNum){
			this.map = map;
			this.tvLikeitNum = tvLikeitNum;
		}
		@Override
		protected void onPreExecute() {
			@SuppressWarnings("unchecked")
			List<MapBean> loveuserMap = (List<MapBean>) map.get("loveuser");
			oldMylove = (String) map.get("mylove");
			oldLoveuser = loveuserMap!=null ? new ArrayList<MapBean>(loveuserMap) : null;
			// "0" means the user is liking now, so an entry with the user's uid, name, avatar and
			// VIP status is appended, creating the list if absent; otherwise the first entry with
			// the user's uid is removed.
			if(((String) map.get("mylove")).equals("0")) {
				UserInfo userInfo = UserInfo.getInstance(context);
				MapBean mapBean = new MapBean();
				mapBean.put("uid", userInfo.getUid());
				mapBean.put("name", userInfo.getName());
				mapBean.put("avatar", userInfo.getAvatarPath());
				mapBean.put("vipstatus", userInfo.getVipstatus());
				if(loveuserMap!=null){
					loveuserMap.add(mapBean);
				}else{
					loveuserMap = new ArrayList<MapBean>();
					loveuserMap .add(mapBean);
					map.put("loveuser", loveuserMap);
				}
				map.put("mylove", "1");
			}else{
				if(loveuserMap!=null && loveuserMap.size()>0)
					for (int i=0;i< loveuserMap.size();i++) {
						if(loveuserMap.get(i).get("uid").equals(UserInfo.getInstance(context).getUid())){
							loveuserMap.remove(i);
							break;
						}
					}
				map.put("mylove", "0");
			}
			notifyDataSetChanged();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			this.jsonStr = postCollectFeed(map,tvLikeitNum);
			return null;
		}
		@Override
		protected void onPostExecute(String output) {
			// An empty or null response reverts the toggle and shows the upload-failure toast.
			if (jsonStr == null||"".equals(jsonStr.trim())) {
				revertLove();
				TipsUtil.showUploadFailToast(context);
			}else{
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0){
						// "love" is a numeric string adjusted by the new state and floored at
						// zero: "5" after a like becomes "6", and "0" after an unlike stays "0".
						int love=Integer.parseInt((String) map.get("love"));
						if(((String) map.get("mylove")).equals("1"))
							love++;
						else 
							love--;
						map.put("love", love<=0?"0":love+"");
					} else{
						revertLove();
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Builds the like request from the toggled map state and posts it synchronously, so it must
	 * run off the main thread, as the task's doInBackground does.
	 */
	private String postCollectFeed(Map<String, Object> dataMap,TextView tvLikeitNum) {
		String url =null;
		Map<String, String> map =new HashMap<String, String>();
		map.put("id", (String) dataMap.get("id"));
		String idtype = (String) dataMap.get("idtype");
		// Every "re" is stripped so a repost acts on the underlying kind, for example "rephotoid"
		// becomes "photoid".
		map.put("idtype", idtype.replace("re", ""));
		// 执行赞或者取消赞操作：传入已切换后的mylove值
		map.put("type", (String) dataMap.get("mylove"));
		map.put("m_auth", Urls.M_AUTH);
		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		url= Urls.getCollectFeed();
		return NetHelper.post(url, requestList);
	}

	/**
	 * Sends an event join; on success shows a toast and raises the string count "replynum" by one,
	 * for example "4" becomes "5".
	 */
	class postAttendActTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		Map<String, Object> map;
		String message;
		public postAttendActTask(Map<String, Object> map,String message){
			this.map = map;
			this.message = message;
		}
		@Override
		protected void onPreExecute() {
			ToastUtil.show(context, "发送中...");
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			this.jsonStr = postAttendAct(map,message);
			return null;
		}
		@Override
		protected void onPostExecute(String output) {
			if (jsonStr == null||"".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(context);
			}else{
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0){
						Toast.makeText(context, "参加成功！", Toast.LENGTH_SHORT).show();
						int replynum=Integer.parseInt((String) map.get("replynum"));
						map.put("replynum", (replynum+1) + "");
						notifyDataSetChanged();
					} else{
						ToastUtil.show(context, result.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 参加活动接口
	 * @param dataMap
	 * @param message
	 */
	private String postAttendAct(Map<String, Object> dataMap,String message) {
		Map<String, String> map =new HashMap<String, String>();
		map.put("id", (String) dataMap.get("id"));
		map.put("idtype", "eventid");
		map.put("message", "参与了活动");
		map.put("come", "android");
		map.put("m_auth", Urls.M_AUTH);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(Urls.getAttendAct(), requestList);
	}

	/**
	 * Deletes an item: the row is removed from the list and redrawn before the request, and a
	 * failed response only shows a toast without putting the row back.
	 */
	class postDeleteDetailTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		String idtype,id;
		int position;
		public postDeleteDetailTask(String idtype,String id,int position){
			this.idtype = idtype;
			this.id = id;
			this.position=position;
		}
		@Override
		protected void onPreExecute() {
			ToastUtil.show(context, "删除");
			mListItems.remove(position);
			notifyDataSetChanged();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			this.jsonStr = postDeleteDetail(idtype,id);
			return null;
		}
		@Override
		protected void onPostExecute(String output) {
			if (jsonStr == null||"".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(context);
			}else{
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0)
						ToastUtil.show(context, "删除帖子成功！");
					else
						ToastUtil.show(context, result.getString("msg"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private String postDeleteDetail(String idtype,String id) {
		String url;
		// Derives the action name used for the key and the URL, for example "reblogid" loses "re"
		// and the trailing "id", giving "blog" and the key "blogid".
		String acType = idtype.replace("re", "").replaceAll("id$", ""); //eventid -> event, blogid -> blog
		Map<String, String> map =new HashMap<String, String>();
		map.put(acType+"id", id);
		map.put("deletesubmit", "1");
		map.put("m_auth", Urls.M_AUTH);
		url = Urls.getDeleteDetail(acType);

		List<NameValuePair> requestList = new ArrayList<NameValuePair>();
		Set<String> keySet = map.keySet();
		for (String key : keySet) {
			String value = map.get(key);
			requestList.add(new BasicNameValuePair(key, value));
		}
		return NetHelper.post(url, requestList);
	}

	/**
	 * 动态评论接口
	 * @param dataMap
	 * @param message
	 */
	private String postComment(Map<String, Object> dataMap,String message,int soundid) {
		Map<String, String> map =new HashMap<String, String>();
		map.put("id", (String) dataMap.get("id"));
		map.put("idtype", ((String) dataMap.get("idtype")).replace("re", ""));
		map.put("message", message);
		map.put("soundid", soundid<=0? "":soundid+"");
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
	 * Posts a comment. onPreExecute shows it at once: it raises "replynum" and "commentnum", and
	 * inserts a local UserComment at the top with an empty cid. doInBackground uploads any sound,
	 * then posts. onPostExecute stores the server cid on success, which enables deleting.
	 */
	class postCommentTask extends AsyncTask<Integer, Integer, String> {
		String jsonStr;
		Map<String, Object> map;
		String message;
		float soundtime;
		String soundpath;
		UserComment userComment;
		public postCommentTask(Map<String, Object> map,String message){
			this.map = map;
			this.message = message;
		}

		public postCommentTask(Map<String, Object> map, String message2, float audioTime, String audioPath) {
			this.map = map;
			this.message = message2;
			this.soundtime=audioTime;
			this.soundpath=audioPath;
		}

		@Override
		protected void onPreExecute() {
			ToastUtil.show(context, "发送中...");
			int replynum=Integer.parseInt((String) map.get("replynum"));
			map.put("replynum", (replynum+1) + "");
			map.put("commentnum", (Integer)map.get("commentnum")+1);

			@SuppressWarnings("unchecked")
			ArrayList<UserComment> userComments = (ArrayList<UserComment>) map.get("UserCommentList");
			if(userComments==null)
				userComments=new ArrayList<UserComment>();
			userComment = new UserComment();
			userComment.getUser().setUid(UserInfo.getInstance(context).getUid());
			userComment.getUser().setName(UserInfo.getInstance(context).getName());
			userComment.setCid("");
			userComment.setMessage(message);
			// Local dateline in whole seconds, matching what TimeUtil.transTime is given for
			// server comments.
			userComment.setDateline(new Date().getTime()/1000);
			userComment.getAudio().setAudioTime(soundtime);
			userComment.getAudio().setAudioPath(soundpath);
			// A random http URL key is registered with SoundMgr against the local recording, so
			// the comment passes the isUrl test and plays from the local file before the upload is
			// confirmed.
			if(soundpath!=null && !soundpath.equals("")){
				String fakeUrl = "http://file-pic.fake.com/fake"+UUID.randomUUID().toString()+".amr";
				SoundMgr.getInstance().addSoundCache(fakeUrl, soundpath);
				userComment.getAudio().setAudioUrl(fakeUrl);
			}
			// Inserted at index 0 so the newest comment is drawn first by getCommentsView.
			userComments.add(0, userComment);
			map.put("UserCommentList", userComments);
			notifyDataSetChanged();
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Integer... params) {
			// The sound upload response is parsed for its id first; jsonStr is then overwritten by
			// the comment response, so onPostExecute only judges the comment. A failed upload
			// leaves soundid at -1 and the comment goes out without sound.
			int soundid = -1;
			if(soundpath!=null && !soundpath.equals("")){
				jsonStr = HttpService.uploadSound(soundtime,soundpath);
				soundid = getSoundid(jsonStr);
			}
			this.jsonStr = postComment(map,message,soundid);
			return null;
		}
		/**
		 * Returns data.soundid when the response has error 0, otherwise -1, including for empty or
		 * malformed JSON.
		 */
		private int getSoundid(String jsonStr) {
			System.out.println(jsonStr);
			int soundid = -1;
			if (jsonStr != null && !jsonStr.equals("")) {
				JSONObject resultData;
				try {
					resultData = new JSONObject(jsonStr);
					int error = resultData.getInt("error");
					if (error == 0) {
						soundid = resultData.getJSONObject("data").getInt("soundid");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return soundid;
		}
		@Override
		protected void onPostExecute(String output) {
			// On failure the locally inserted comment and raised counts stay in the map; only a
			// toast is shown.
			if (jsonStr == null||"".equals(jsonStr.trim())) {
				TipsUtil.showUploadFailToast(context);
			}else{
				try {
					JSONObject result = new JSONObject(jsonStr);
					int error = result.getInt("error");
					if (error == 0){
						String cid = result.getJSONObject("data").getString("cid");
						userComment.setCid(cid);
						Toast.makeText(context, "评论成功！", Toast.LENGTH_SHORT).show();
					}else
						ToastUtil.show(context, result.getString("msg"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fills avatar, name and VIP badge from the item owner's fields; unlike the content branch, it
	 * tolerates a missing vipstatus.
	 */
	private void setUserView(ViewHolderRoot holder, Map<String, Object> map) {
		holder.ivAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap((String) map.get("avatarPath"), holder.ivAvatar,null));
		holder.tvTvUserName.setText((String) map.get("name"));
		String vipstatus=(String) map.get("vipstatus");
		if(vipstatus!=null && !vipstatus.equals("")){
			holder.ivVip.setVisibility(View.VISIBLE);
			holder.ivVip.setSelected(vipstatus.equals("family"));
		}else{
			holder.ivVip.setVisibility(View.GONE);
		}
	}

	//设置提醒：左侧图片、右侧标题，点击打开提醒详情
	private void setNoticeView(final Map<String, Object> map,
			boolean isRepost, int position, ImageView ivPic,
			TextView tvTvTitle, TextView tvTvContent,
			LinearLayout llPics, View view) {
		view.setVisibility(View.VISIBLE);
		tvTvContent.setVisibility(View.GONE);
		if(((String) map.get("image_1")).contains("http://")){
			ivPic.setVisibility(View.VISIBLE);
			ivPic.setImageBitmap(BitmapMgrImpl.getInstance().loadBitmap(((String) map.get("image_1")), ivPic,BitmapMgrImpl.getInstance().feedCallBack));
			//重写点击事件
			ivPic.setOnClickListener(new PicClickListener(map,0));
		}else{
			ivPic.setVisibility(View.VISIBLE);
			ivPic.setImageResource(R.drawable.notice_feed_icon);
		}

		AlarmModel model = (AlarmModel) map.get("AlarmModel");
		if(noticeTitleColors==null)
			noticeTitleColors = tvTvTitle.getTextColors();
		if(model!=null && model.getOutdated()){
			tvTvTitle.setText((String) map.get("subject")+"(已过期)");
			tvTvTitle.setTextColor(Color.parseColor("#C4C4C4"));
		}else{
			tvTvTitle.setText((String) map.get("subject"));
			tvTvTitle.setTextColor(noticeTitleColors);
		}
		llPics.setBackgroundResource(R.drawable.btn_lightgray);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((String) map.get("idtype")).contains("calendar") && !((String) map.get("id")).equals("")){
					Intent intent=new Intent(context, AlarmDialogActivity.class);
					intent.putExtra("id", (String) map.get("id"));
					intent.putExtra("uid", (String) map.get("uid"));
					intent.putExtra("calendarinfo", (MapBean) map.get("calendarinfo"));
					intent.putExtra("alarm", (AlarmModel) map.get("AlarmModel"));
					context.startActivity(intent);
				}
			}
		});
	}

	/**
	 * Builds a vertical list with one inflated comment row per UserComment in list order. Each row
	 * shows name, text or audio player, and time, and its name, tap and long-press handlers are
	 * bound to that comment.
	 */
	private View getCommentsView(final Map<String, Object> map,ArrayList<UserComment> userComments,int position) {
		LinearLayout layout=new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		for (final UserComment userComment : userComments) {
			View view=mInflater.inflate(R.layout.feed_list_comment_item, null);
			RelativeLayout rlCommentOne=(RelativeLayout) view.findViewById(R.id.rlComment);
			TextView tvCommentName=(TextView) view.findViewById(R.id.tvCommentName);
			TextView tvComtContent=(TextView) view.findViewById(R.id.tvComtContent);
			TextView tvCommentTime=(TextView) view.findViewById(R.id.tvCommentTime);
			AudioCommentView audioCommentView=(AudioCommentView) view.findViewById(R.id.audioCommentView);
			tvCommentName.setText(userComment.getUser().getName());
			tvComtContent.setText(userComment.getMessage());
			tvCommentTime.setText(TimeUtil.transTime(userComment.getDateline()));
			tvCommentName.setOnClickListener(new AvatarClickListener(userComment.getUser().getUid()));
			if(StringUtil.isUrl(userComment.getAudio().getAudioUrl())){
				audioCommentView.setVisibility(View.VISIBLE);
				tvComtContent.setVisibility(View.GONE);
				audioCommentView.setAudio(userComment.getAudio());
			}else{
				audioCommentView.setVisibility(View.GONE);
				tvComtContent.setVisibility(View.VISIBLE);
			}
			rlCommentOne.setOnClickListener(new ReplyCommentClickListener(map,userComment,userComment.getUser().getUid(),userComment.getUser().getName()));
			rlCommentOne.setOnLongClickListener(new CommentLongClickListener(map,userComment));
			layout.addView(view,new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		return layout;
	}
	//设置左侧图片、右侧显示内容、标题、是否显示转载等动态
	public void setLeftPicView(final Map<String, Object> map,
			final boolean isRepost,final int position, ImageView ivPic,
			TextView tvFname, TextView tvTvTitle, TextView tvTvContent,
			LinearLayout llPics, View view) {
		view.setVisibility(View.VISIBLE);

		//设置图片
		tvFname.setVisibility(View.GONE);
		if(((String) map.get("image_1")).contains("http://")){
			ivPic.setVisibility(View.VISIBLE);
			ivPic.setImageBitmap(BitmapMgrImpl.getInstance().loadBitmap(((String) map.get("image_1")), ivPic,BitmapMgrImpl.getInstance().feedCallBack));
			//重写点击事件
			ivPic.setOnClickListener(new PicClickListener(
					map,0));
		}
		else
			ivPic.setVisibility(View.GONE);

		//设置内容
		String message=(String) map.get("message");
		if(message.contains("开始时间"))
			message=message.replaceAll("开始时间", "\n开始时间");
		tvTvTitle.setText((String)map.get("subject"));
		tvTvContent.setText(message);

		//判断是否是转载
		if(isRepost){
			llPics.setBackgroundResource(R.drawable.btn_lightgray);
			tvTvContent.setVisibility(View.VISIBLE);//show the re info
			tvFname.setVisibility(View.VISIBLE);
			tvFname.setText((String) map.get("fname")+":");

			tvTvTitle.setText((String) map.get("fsubject"));
			tvTvContent.setText((String) map.get("fmessage"));

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(context)
					.setItems(new String[]{"原帖",(String) map.get("fname")}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which==0){
								String idtype=(String) map.get("idtype");
								if ( idtype.contains("eventid") || idtype.contains("blogid") || idtype.contains("photoid") || idtype.contains("videoid") ) {
									if(!((String) map.get("fid")).equals("")){
										Intent intent=new Intent(context, FeedDetailActivity.class);
										intent.putExtra("id", (String) map.get("fid"));
										intent.putExtra("idtype", (String) map.get("idtype"));
										intent.putExtra("uid", (String) map.get("fuid"));
										context.startActivity(intent);	
									}
								}
							}else{
								Intent intent = new Intent(context, MoreFamilyCardActivity.class);
								intent.putExtra("uid", (String) map.get("fuid"));
								context.startActivity(intent);
							}
						}
					}).create().show();
				}
			});
		}else{
			llPics.setBackgroundResource(R.drawable.btn_lightgray);
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String idtype=(String) map.get("idtype");
					if ( idtype.contains("eventid") || idtype.contains("blogid") || idtype.contains("photoid") || idtype.contains("videoid") ) {
						if(!((String) map.get("id")).equals("")){
							Intent intent=new Intent(context, FeedDetailActivity.class);
							intent.putExtra("id", (String) map.get("id"));
							intent.putExtra("idtype", (String) map.get("idtype"));
							intent.putExtra("uid", (String) map.get("uid"));
							intent.putExtra("position", position);
							context.startActivityForResult(intent, 654321);
						}
					}
				}
			});
		}
	}

	//设置一张图片、并显示内容、标题、是否显示转载等动态
	public void setOnePicView(final Map<String, Object> map,
			final boolean isRepost, final int position,ImageView ivPic,
			TextView tvTvContent, ProgressAroundView progArdView, LinearLayout llPics, View view) {
		view.setVisibility(View.VISIBLE);
		String imgUrl=(String) map.get("image_1");
		int ScreenWidth=DeviceInfo.SCREEN_WIDTH;
		// On screens wider than 700 px the size suffix after the first "!" becomes 512, so a URL
		// ending in "!300" ends in "!512".
		if(ScreenWidth>700 && imgUrl.contains("!"))	//720-padding*2  
			imgUrl=imgUrl.split("!")[0]+"!"+512;
		// Paths under the app's image folder are local files: the decoded bitmap is taken from the
		// shared weak-reference cache when still alive, otherwise decoded again and re-cached, and
		// the view is sized from it.
		if(imgUrl.startsWith("/storage/sdcard0/family/image/")){
			Bitmap mBitmap=null;
			if(AbsBitmapMgr2.imageCache.containsKey(imgUrl)){
				WeakReference<Bitmap> reference = AbsBitmapMgr2.imageCache.get(imgUrl);
				if (reference!=null) {
					mBitmap = reference.get();
				}
				if(mBitmap==null)
					AbsBitmapMgr2.imageCache.remove(imgUrl);
			}
			
			if(mBitmap==null){
				mBitmap = BitmapTools.decode(imgUrl,1);
				AbsBitmapMgr2.imageCache.put(imgUrl, new WeakReference<Bitmap>(mBitmap));
			}
			DisplayUtil.setFeedImageLParamsByBitmap(context, ivPic, mBitmap);
			ivPic.setImageBitmap(mBitmap);
		}else{
			LayoutParams params = ivPic.getLayoutParams();
			// Remote images get a provisional height of screen width minus 200 px, 520 on a 720 px
			// screen, until the callback sizes the view from the real bitmap.
			params.height=DeviceInfo.SCREEN_WIDTH-200;
			ivPic.setImageBitmap(BitmapMgrImpl2.getInstance().loadBitmap(imgUrl, ivPic,new ImageCallBack() {
				@Override
				public void setImage(Bitmap bmp, String imagePath,ImageView imageView) {
					String tag = (String) imageView.getTag();
					// The bitmap is applied only if the view's tag still equals the loaded path,
					// so a late load does not overwrite a recycled view now showing another item.
					if(imagePath.equals(tag) && bmp!=null){
						imageView.setScaleType(ScaleType.CENTER_CROP);
						DisplayUtil.setFeedImageLParamsByBitmap(context, imageView, bmp);
						imageView.setImageBitmap(bmp);
					}
				}
			}));
		}
		//设置照片描述
		tvTvContent.setText((String) map.get("subject"));
		// An empty subject shows "无标题"; otherwise the message replaces the subject written just
		// before.
		if(((String) map.get("subject")).equals(""))
			tvTvContent.setText("无标题");
		else
			tvTvContent.setText((String) map.get("message"));
		//重写点击事件
		ivPic.setOnClickListener(new PicClickListener(map,0));

		//设置语音图标
		AudioPhoto audioPhoto=(AudioPhoto)map.get("AudioPhoto");
		// Shows the play button only when the item has an audio URL; if that audio is already
		// playing, the pause icon and current progress are restored from SoundPlayer so redraws
		// keep the timer.
		if(audioPhoto!=null && !audioPhoto.getAudioUrl().equals("")){
			progArdView.setVisibility(View.VISIBLE);
			if(audioPhoto.isPlaying()){
				progArdView.setImageResource(R.drawable.feed_btn_audiopause);
				progArdView.setTotalTime(SoundPlayer.getInstance().getDuration());
				progArdView.setProgressAndStartTiming(SoundPlayer.getInstance().getProgress());
			}else
				progArdView.setImageResource(R.drawable.feed_btn_audioplay);
			ProgressAroundViewUtil.config(context,progArdView,audioPhoto,position);
		}else
			progArdView.setVisibility(View.GONE);

		//判断是否是转载
		if(isRepost){
			llPics.setBackgroundResource(R.drawable.btn_lightgray);
			tvTvContent.setVisibility(View.VISIBLE);//show the re info
			tvTvContent.setText(Html.fromHtml("<font color=\"#116A2A\">"+(String) map.get("fname")+":</font>"
					+"<font color=\"#797979\">"+(String) map.get("fmessage")+"</font>"));
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(context)
					.setItems(new String[]{"原帖",(String) map.get("fname")}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which==0){
								String idtype=(String) map.get("idtype");
								if ( idtype.contains("eventid") || idtype.contains("blogid") || idtype.contains("photoid") || idtype.contains("videoid") ) {
									if(!((String) map.get("fid")).equals("")){
										Intent intent=new Intent(context, FeedDetailActivity.class);
										intent.putExtra("id", (String) map.get("fid"));
										intent.putExtra("idtype", (String) map.get("idtype"));
										intent.putExtra("uid", (String) map.get("fuid"));
										context.startActivity(intent);	
									}
								}
							}else{
								Intent intent = new Intent(context, MoreFamilyCardActivity.class);
								intent.putExtra("uid", (String) map.get("fuid"));
								context.startActivity(intent);
							}
						}
					}).create().show();
				}
			});
		}
	}

	//设置多张图片、并显示内容、标题、是否显示转载等动态
	public void setMorePicView(final Map<String, Object> map, int picnum,
			boolean isRepost, ImageView[] ivPics,
			LinearLayout llPics, TextView tvTvContent, View view) {
		view.setVisibility(View.VISIBLE);
		if(isRepost){
			llPics.setBackgroundResource(R.drawable.btn_lightgray);
			tvTvContent.setVisibility(View.VISIBLE);//show the re info
			tvTvContent.setText(Html.fromHtml("<font color=\"#116A2A\">"+(String) map.get("fname")+":</font>"
					+"<font color=\"#797979\">"+(String) map.get("fmessage")+"</font>"));
		}
		// Four pictures form a two-by-two block: cells 0, 1, 3 and 4 show image_1 to image_4 with
		// viewer indexes 0 to 3, while cells 2 and 5 to 8 are hidden.
		if(picnum==4){	//单独处理四张图片的
			int index=0;
			for (int i = 0; i < ivPics.length; i++) {
				if(i>=2 && (i<=2 || i>=5)){	//第3个及第6-9个位置隐藏
					ivPics[i].setVisibility(View.GONE);
				}else{
					ivPics[i].setImageBitmap(BitmapMgrImpl2.getInstance().loadBitmap(((String) map.get("image_"+(++index))), 
							ivPics[i], BitmapMgrImpl2.getInstance().feedCallBack));
					//重写点击事件
					ivPics[i].setOnClickListener(new PicClickListener(map,index-1));
					ivPics[i].setVisibility(View.VISIBLE);
				}
			}
		}else{
			for (int i = 0; i < ivPics.length; i++) {
				if(i<picnum){
					ivPics[i].setImageBitmap(BitmapMgrImpl2.getInstance().loadBitmap(((String) map.get("image_"+(i+1))), 
							ivPics[i], BitmapMgrImpl2.getInstance().feedCallBack));
					//重写点击事件
					ivPics[i].setOnClickListener(new PicClickListener(map,i));
					ivPics[i].setVisibility(View.VISIBLE);
				}else
					ivPics[i].setVisibility(View.GONE);
			}
		}
	}

	/**
	 * List positions 0 and 1 never pin; position p maps to item p-2. The result is 1 when that
	 * item's date equals the next item's, or when it is the last item, 2 when the next item starts
	 * a new date, and 0 otherwise. For example, position 5 compares items 3 and 4.
	 */
	@Override
	public int getPinnedHeaderState(int position) {
		int res=0;
		if(isHeaderVisible && position>1 && mListItems!=null){
			position=position-2;
			if(position<mListItems.size()-1){
				Map<String, Object> map = mListItems.get(position);
				Map<String, Object> map2 = mListItems.get(position+1);
				if(map.get("date")!=null){
					if(map.get("date").equals(map2.get("date"))){
						res=1;
					}else
						res=2;
				}
			}else
				res=1;
		}
		return res;
	}
	/**
	 * Fills the pinned header for position p from item p-2 using the same date formatting as the
	 * row separators; the badge becomes INVISIBLE rather than GONE so the header layout keeps its
	 * width.
	 */
	@Override
	public void configurePinnedHeader(View pinnedHeaderView, int position) {
		if(position>1 && mListItems!=null){
			position=position-2;
			Map<String, Object> map = mListItems.get(position);
			if(map.get("date")!=null){
				String calendarnum=(String) map.get("calendarnum");
				if(calendarnum==null || calendarnum.equals("0")){
					((TextView) pinnedHeaderView.findViewById(R.id.tvNoticeNum)).setVisibility(View.INVISIBLE);
				}else{
					((TextView) pinnedHeaderView.findViewById(R.id.tvNoticeNum)).setText((String) map.get("calendarnum"));
					((TextView) pinnedHeaderView.findViewById(R.id.tvNoticeNum)).setVisibility(View.VISIBLE);
				}

				String date=(String) map.get("date");
				String time="";
				if(date.contains("-")){
					time = TimeUtil.transDate(date);
				}else{
					time = TimeUtil.transDate(Integer.parseInt(date));
				}
				((TextView) pinnedHeaderView.findViewById(R.id.tvSection)).setText(time);
			}
		}
	}

	public boolean isLocalPic() {
		return isLocalPic;
	}

	public void setLocalPic(boolean isLocalPic) {
		this.isLocalPic = isLocalPic;
	}
}
