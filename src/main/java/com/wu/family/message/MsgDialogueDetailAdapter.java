/*
 * Binds a two-sided chat conversation to list rows. Each row is a Map read by key: "message",
 * "msgfromid", "dateline", "state", and "toVipstatus" or "fromVipstatus". Rows whose sender equals
 * touid are drawn on the left with toAvatar, and all others on the right with fromAvatar. A
 * message that turns into valid JSON once its quote marker is restored is drawn as a card, image,
 * feed or notice panel, and tapping the panel opens a matching activity. Plain text is shown as it
 * is. A long press opens a menu whose delete and resend actions change the caller's list directly.
 */
package com.wu.family.message;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.alarm.AlarmDialogActivity;
import com.wu.family.feed.FeedDetailActivity;
import com.wu.family.feed.FeedDetailImageActivity;
import com.wu.family.model.Msg;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.more.MoreFamilyListSelectActivity;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.img.AbsBitmapMgr;
import com.wu.family.utils.json.JsonUtils;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.utils.ze.LoadBitmapMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgDialogueDetailAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context ctxOfActivity;
	/**
	 * Avatar URL drawn on every right-side row; toAvatar below is drawn on every left-side row.
	 */
	private String fromAvatar;
	private String toAvatar;
	/**
	 * Compared case-insensitively with each row's "msgfromid" to choose the side, so it must be
	 * non-null before the first getView call.
	 */
	private String touid;
	/**
	 * Both VIP fields start null because the constructor never sets them. getView fills them from
	 * the row maps and then reuses them for later rows.
	 */
	private String fromVipstatus;
	private String toVipstatus;
	/**
	 * Holds the caller's list by reference. The long-press delete and resend actions remove
	 * entries from this same list, so the caller sees the removal.
	 */
	List<Map<String, Object>> mListItems;

	public MsgDialogueDetailAdapter(Context context,
			List<Map<String, Object>> data, String fromAvatar, String toAvatar,
			String touid) {
		mInflater = LayoutInflater.from(context);
		this.ctxOfActivity = context;
		this.mListItems = data;
		this.fromAvatar = fromAvatar;
		this.toAvatar = toAvatar;
		this.touid = touid;
	}

	@Override
	public int getCount() {
		// A null list gives an empty view rather than an exception.
		return mListItems != null ? mListItems.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; getView reads rows straight from mListItems instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable after an entry is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// The row map is fetched before any view work. A position past the end of the list throws
		// here.
		final Map<String, Object> map = mListItems.get(position);
		// Only a fresh view needs inflating and lookups. A recycled view carries its ViewHolder in
		// its tag, so each findViewById runs once per inflated row.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.msg_dialog_detail_item,
					null);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			holder.llLlLeft = (LinearLayout) convertView
					.findViewById(R.id.llLeft);
			holder.ivIvLeftAvatar = (ImageView) convertView
					.findViewById(R.id.ivLeftAvatar);
			holder.ivLeftVip = (ImageView) convertView
					.findViewById(R.id.ivLeftVip);
			holder.tvTvLeftContent = (TextView) convertView
					.findViewById(R.id.tvLeftContent);
			holder.tvTvLeftTime = (TextView) convertView
					.findViewById(R.id.tvLeftTime);
			holder.pdLeftSending = (ProgressBar) convertView
					.findViewById(R.id.pdLeftSending);
			holder.ivLeftSendFail = (ImageView) convertView
					.findViewById(R.id.ivLeftSendFail);

			holder.llLlRight = (LinearLayout) convertView
					.findViewById(R.id.llRight);
			holder.tvTvRightContent = (TextView) convertView
					.findViewById(R.id.tvRightContent);
			holder.tvTvRightTime = (TextView) convertView
					.findViewById(R.id.tvRightTime);
			holder.ivIvRightAvatar = (ImageView) convertView
					.findViewById(R.id.ivRightAvatar);
			holder.ivRightVip = (ImageView) convertView
					.findViewById(R.id.ivRightVip);
			holder.pdRightSending = (ProgressBar) convertView
					.findViewById(R.id.pdRightSending);
			holder.ivRightSendFail = (ImageView) convertView
					.findViewById(R.id.ivRightSendFail);

			holder.rlRlLeftOne = (RelativeLayout) convertView
					.findViewById(R.id.rlLeftOne);
			holder.ivIvLeftPic = (ImageView) convertView
					.findViewById(R.id.ivLeftPic);

			holder.llLlLeftTwo = (LinearLayout) convertView
					.findViewById(R.id.llLeftTwo);
			holder.tvTvLTitle = (TextView) convertView
					.findViewById(R.id.tvLTitle);
			holder.llLlLCard = (LinearLayout) convertView
					.findViewById(R.id.llLCard);
			holder.ivIvLCardAvatar = (ImageView) convertView
					.findViewById(R.id.ivLCardAvatar);
			holder.ivIvLCardVip = (ImageView) convertView
					.findViewById(R.id.ivLCardVip);
			holder.tvTvLCardName = (TextView) convertView
					.findViewById(R.id.tvLCardName);

			holder.llLlLfeed = (LinearLayout) convertView
					.findViewById(R.id.llLfeed);
			holder.ivIvLFeedPic = (ImageView) convertView
					.findViewById(R.id.ivLFeedPic);
			holder.tvTvLFeedContent = (TextView) convertView
					.findViewById(R.id.tvLFeedContent);

			holder.rlRlRightOne = (RelativeLayout) convertView
					.findViewById(R.id.rlRightOne);
			holder.ivIvRightPic = (ImageView) convertView
					.findViewById(R.id.ivRightPic);

			holder.llLlRightTwo = (LinearLayout) convertView
					.findViewById(R.id.llRightTwo);
			holder.tvTvRTitle = (TextView) convertView
					.findViewById(R.id.tvRTitle);
			holder.llLlRCard = (LinearLayout) convertView
					.findViewById(R.id.llRCard);
			holder.ivIvRCardAvatar = (ImageView) convertView
					.findViewById(R.id.ivRCardAvatar);
			holder.ivIvRCardVip = (ImageView) convertView
					.findViewById(R.id.ivRCardVip);
			holder.tvTvRCardName = (TextView) convertView
					.findViewById(R.id.tvRCardName);

			holder.llLlRfeed = (LinearLayout) convertView
					.findViewById(R.id.llRfeed);
			holder.ivIvRFeedPic = (ImageView) convertView
					.findViewById(R.id.ivRFeedPic);
			holder.tvTvRFeedContent = (TextView) convertView
					.findViewById(R.id.tvRFeedContent);
			// Storing the holder is what lets the else branch skip every lookup on recycled rows.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row still shows the previous row's spinners, failure icons and click
		// handlers. Everything is reset here before the current state is applied, otherwise a sent
		// message could keep a stale spinner.
		holder.pdLeftSending.setVisibility(TextView.INVISIBLE);
		holder.ivLeftSendFail.setVisibility(TextView.INVISIBLE);
		holder.pdRightSending.setVisibility(TextView.INVISIBLE);
		holder.ivRightSendFail.setVisibility(TextView.INVISIBLE);
		holder.tvTvLeftContent.setOnClickListener(null);
		holder.tvTvLeftContent.setClickable(false);
		holder.tvTvRightContent.setOnClickListener(null);
		holder.tvTvRightContent.setClickable(false);

		// Default layout: the plain bubble container is shown, and both the picture and the rich
		// card/feed panel are hidden. The JSON branches below switch these back on only for the
		// type they render.
		holder.rlRlLeftOne.setVisibility(View.VISIBLE);
		holder.ivIvLeftPic.setVisibility(View.GONE);
		holder.llLlLeftTwo.setVisibility(View.GONE);

		holder.rlRlRightOne.setVisibility(View.VISIBLE);
		holder.ivIvRightPic.setVisibility(View.GONE);
		holder.llLlRightTwo.setVisibility(View.GONE);

		// Both avatars are loaded on every row, even though only one side stays visible after the
		// sender check.
		LoadAvatarBmpMgr.getInstance()
				.loadBitmap(toAvatar, holder.ivIvLeftAvatar, null);
		LoadAvatarBmpMgr.getInstance().loadBitmap(fromAvatar,
				holder.ivIvRightAvatar, null);
		// "dateline" must hold an Integer; any other boxed type throws ClassCastException on this
		// cast.
		holder.tvTime.setText(TimeUtil.transTime((Integer) map.get("dateline")));
		
		// A "sending" state shows the spinner and a "fail" state shows the failure icon. Both
		// sides are set, but the sender check below hides one side. Any other state, or no state,
		// leaves both hidden from the reset above.
		String state = (String) map.get("state");
		if (state != null && state.equals("sending")) {
			holder.pdLeftSending.setVisibility(TextView.VISIBLE);
			holder.pdRightSending.setVisibility(TextView.VISIBLE);
		} else if (state != null && state.equals("fail")) {
			holder.ivLeftSendFail.setVisibility(TextView.VISIBLE);
			holder.ivRightSendFail.setVisibility(TextView.VISIBLE);
		}
		
		// Example: with touid "1001", a row whose "msgfromid" is "1001" goes left. A row from any
		// other id goes right and runs the mirrored branch below.
		if (touid.equalsIgnoreCase((String) map.get("msgfromid"))) {
			holder.llLlLeft.setVisibility(View.VISIBLE);
			holder.llLlRight.setVisibility(View.GONE);
			final String msg = (String) map.get("message");
			// Stored messages carry the token "__;F;__" in place of each double quote. Restoring
			// the quotes is what lets a rich message pass the JSON check, while the undecoded msg
			// is what gets forwarded or copied.
			final String tempJson = msg.replaceAll("__;F;__", "\"");
			// Only text that JsonUtils accepts is parsed. Anything else falls through to the
			// plain-text branch at the end.
			if (JsonUtils.isGoodJson(tempJson)) {
				holder.tvTvLeftContent.setVisibility(View.GONE);
				JSONObject jObject;
				try {
					jObject = new JSONObject(tempJson);
					// The type is matched with contains, not equals, and the checks run in the
					// order card, image, feed, notice. A type value containing both "card" and
					// "image" is therefore drawn as a card.
					final String type = jObject.getString("type");
					if (type.contains("card")) {
						final String uid = jObject.getString("uid");
						final String avatar = jObject.getString("avatar");
						final String name = jObject.getString("name");
						String username = jObject.getString("username");
						String vipstatus = jObject.getString("vipstatus");
						holder.rlRlLeftOne.setVisibility(View.GONE);
						holder.llLlLeftTwo.setVisibility(View.VISIBLE);
						holder.llLlLCard.setVisibility(View.VISIBLE);
						holder.llLlLfeed.setVisibility(View.GONE);
						// The label means "business card". Every key read above must be present,
						// because getString throws JSONException for a missing key.
						holder.tvTvLTitle.setText("名片");
						// An empty "name" falls back to "username"; for example name "" and
						// username "amy" shows "amy".
						holder.tvTvLCardName.setText(name.equals("") ? username
								: name);
						LoadAvatarBmpMgr.getInstance().loadBitmap(avatar,
								holder.ivIvLCardAvatar, null);
						// An empty vipstatus hides the badge. "family" shows it in the selected
						// state, and any other non-empty value shows it unselected.
						if (!vipstatus.equals("")) {
							holder.ivIvLCardVip.setVisibility(View.VISIBLE);
							holder.ivIvLCardVip.setSelected(vipstatus
									.equals("family"));
						} else {
							holder.ivIvLCardVip.setVisibility(View.GONE);
						}
						holder.llLlLCard
								.setOnClickListener(new AvatarClickListener(uid));
					} else if (type.contains("image")) {
						// An image message keeps the plain bubble container visible, since only
						// the card and feed types hide it, and reveals the picture view inside it.
						holder.ivIvLeftPic.setVisibility(View.VISIBLE);
						String avatarTmp = jObject.getString("imgurl");
						LoadBitmapMgr.getInstance().loadBitmap(avatarTmp,
								holder.ivIvLeftPic, new AbsBitmapMgr.ImageCallBack() {
									public void setImage(Bitmap bitmap,
											String imgUrl, ImageView iv) {
										// The bitmap is applied only while the view's tag still
										// equals the URL this load was for. A result that arrives
										// after the row was rebound to another URL is dropped, and
										// a null bitmap leaves the view unchanged. The layout
										// params are adjusted from the bitmap before it is set.
										if (imgUrl.equals((String) iv.getTag())) {
											if (bitmap != null) {
												DisplayUtil
														.setMsgImageLParamsByBitmap(
																ctxOfActivity,
																iv, bitmap);
												iv.setImageBitmap(bitmap);
											}
										}
									}
								});
						// The first "jpg" and everything after it are replaced. For example,
						// "x.jpg!200" becomes "x.jpg!600", and "x.jpg" also becomes "x.jpg!600"
						// because ".*" can match nothing.
						final String imgurl = jObject
								.getString("imgurl")
								.replaceAll("jpg.*", "jpg!600");
						holder.ivIvLeftPic
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										ArrayList<String> photoUrls = new ArrayList<String>();
										photoUrls.add(imgurl);
										// The viewer receives the undecoded message, still holding
										// the quote marker, together with the one-element URL list
										// opened at index 0.
										Msg msgEntity = new Msg();
										msgEntity.setMsg(msg);
										Intent intent = new Intent(
												ctxOfActivity,
												FeedDetailImageActivity.class);
										intent.putExtra("showIndex", 0);
										intent.putExtra("isFromDialog", true);
										intent.putExtra("MsgEntity",
												msgEntity);
										intent.putStringArrayListExtra(
												"photoUrls", photoUrls);
										ctxOfActivity.startActivity(intent);
									}
								});
					} else if (type.contains("feed")) {
						final String id = jObject.getString("id");
						final String idtype = jObject.getString("idtype");
						final String uid = jObject.getString("uid");
						String imgurl = jObject.getString("imgurl");
						String subject = jObject.getString("subject");
						holder.rlRlLeftOne.setVisibility(View.GONE);
						holder.llLlLeftTwo.setVisibility(View.VISIBLE);
						holder.llLlLCard.setVisibility(View.GONE);
						holder.llLlLfeed.setVisibility(View.VISIBLE);
						// The label is chosen from idtype: containing "photo" gives "照片", else
						// containing "blog" gives "日记", else "活动". For example, idtype "blogid"
						// gives "日记".
						holder.tvTvLTitle
								.setText(idtype.contains("photo") ? "照片"
										: idtype.contains("blog") ? "日记" : "活动");
						holder.tvTvLFeedContent.setText(subject);
						// A feed without an image collapses the thumbnail. The notice branch below
						// keeps it visible and uses a fallback drawable instead.
						if (imgurl != null && !imgurl.equals("")) {
							holder.ivIvLFeedPic.setVisibility(View.VISIBLE);
							LoadBitmapMgr.getInstance().loadBitmap(imgurl,
									holder.ivIvLFeedPic, null);
						} else {
							holder.ivIvLFeedPic.setVisibility(View.GONE);
						}
						holder.llLlLfeed.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ctxOfActivity,
										FeedDetailActivity.class);
								intent.putExtra("id", id);
								intent.putExtra("idtype", idtype);
								intent.putExtra("uid", uid);
								ctxOfActivity.startActivity(intent);
							}
						});
					}else if (type.contains("notice")) {
						final String id = jObject.getString("id");
						final String uid = jObject.getString("uid");
						String imgurl = jObject.getString("imgurl");
						String subject = jObject.getString("subject");
						holder.rlRlLeftOne.setVisibility(View.GONE);
						holder.llLlLeftTwo.setVisibility(View.VISIBLE);
						holder.llLlLCard.setVisibility(View.GONE);
						holder.llLlLfeed.setVisibility(View.VISIBLE);
						holder.tvTvLTitle.setText("提醒");
						holder.tvTvLFeedContent.setText(subject);
						// The notice thumbnail is always shown. An empty or null "imgurl" gets the
						// bundled notice icon, so a recycled row never keeps another row's image
						// here.
						holder.ivIvLFeedPic.setVisibility(View.VISIBLE);
						if (imgurl != null && !imgurl.equals("")) {
							LoadBitmapMgr.getInstance().loadBitmap(imgurl,
									holder.ivIvLFeedPic, null);
						} else {
							holder.ivIvLFeedPic.setImageResource(R.drawable.notice_feed_icon);
						}
						holder.llLlLfeed.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ctxOfActivity,
										AlarmDialogActivity.class);
								intent.putExtra("id", id);
								intent.putExtra("uid", uid);
								ctxOfActivity.startActivity(intent);
							}
						});
					} else {
						// Any JSON type not matched above is drawn as the update-notification
						// text. Tapping it opens the download prompt.
						holder.tvTvLeftContent.setText(ctxOfActivity.getResources().getString(R.string.update_notification));
						holder.tvTvLeftContent.setVisibility(View.VISIBLE);
						holder.tvTvLeftContent.setOnClickListener(downLoadListener);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// Plain text is shown exactly as stored, with no marker replacement.
				holder.tvTvLeftContent.setText(msg);
				holder.tvTvLeftContent.setVisibility(View.VISIBLE);
			}
			holder.tvTvLeftTime.setText(TimeUtil.transTime((Integer) map
					.get("dateline")));
			// The cached value is refreshed only at position 0 or while it is still null. Example:
			// row 0 sets "family", and row 7 then shows the family badge even if its own map says
			// otherwise. A null value in the map throws on the equals call below.
			if (toVipstatus == null || position < 1) {
				toVipstatus = (String) map.get("toVipstatus");
			}
			if (!toVipstatus.equals("")) {
				holder.ivLeftVip.setVisibility(View.VISIBLE);
				holder.ivLeftVip.setSelected(toVipstatus.equals("family"));
			} else {
				holder.ivLeftVip.setVisibility(View.GONE);
			}
		} else {
			// Mirror of the left branch, using the right-side views. Its VIP badge comes from the
			// cached fromVipstatus instead.
			holder.llLlLeft.setVisibility(View.GONE);
			holder.llLlRight.setVisibility(View.VISIBLE);
			final String msg = (String) map.get("message");
			final String tempJson = msg.replaceAll("__;F;__", "\"");
			if (JsonUtils.isGoodJson(tempJson)) {
				holder.tvTvRightContent.setVisibility(View.GONE);
				JSONObject jObject;
				try {
					jObject = new JSONObject(tempJson);
					final String type = jObject.getString("type");
					if (type.contains("card")) {
						final String uid = jObject.getString("uid");
						final String avatar = jObject.getString("avatar");
						final String name = jObject.getString("name");
						String username = jObject.getString("username");
						String vipstatus = jObject.getString("vipstatus");
						holder.rlRlRightOne.setVisibility(View.GONE);
						holder.llLlRightTwo.setVisibility(View.VISIBLE);
						holder.llLlRCard.setVisibility(View.VISIBLE);
						holder.llLlRfeed.setVisibility(View.GONE);
						holder.tvTvRTitle.setText("名片");
						holder.tvTvRCardName.setText(name.equals("") ? username
								: name);
						LoadAvatarBmpMgr.getInstance().loadBitmap(avatar,
								holder.ivIvRCardAvatar, null);
						if (!vipstatus.equals("")) {
							holder.ivIvRCardVip.setVisibility(View.VISIBLE);
							holder.ivIvRCardVip.setSelected(vipstatus
									.equals("family"));
						} else {
							holder.ivIvRCardVip.setVisibility(View.GONE);
						}
						holder.llLlRCard
								.setOnClickListener(new AvatarClickListener(uid));
					} else if (type.contains("image")) {
						holder.ivIvRightPic.setVisibility(View.VISIBLE);
						String avatarTmp = jObject.getString("imgurl");
						LoadBitmapMgr.getInstance().loadBitmap(avatarTmp,
								holder.ivIvRightPic, new AbsBitmapMgr.ImageCallBack() {
									public void setImage(Bitmap bitmap,
											String imgUrl, ImageView iv) {
										if (imgUrl.equals((String) iv.getTag())) {
											if (bitmap != null) {
												DisplayUtil
														.setMsgImageLParamsByBitmap(
																ctxOfActivity,
																iv, bitmap);
												iv.setImageBitmap(bitmap);
											}
										}
									}
								});
						final String imgurl = jObject
								.getString("imgurl")
								.replaceAll("jpg.*", "jpg!600");
						holder.ivIvRightPic
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										ArrayList<String> photoUrls = new ArrayList<String>();
										photoUrls.add(imgurl);
										Msg msgEntity = new Msg();
										msgEntity.setMsg(msg);
										Intent intent = new Intent(
												ctxOfActivity,
												FeedDetailImageActivity.class);
										intent.putExtra("showIndex", 0);
										intent.putExtra("isFromDialog", true);
										intent.putExtra("MsgEntity",
												msgEntity);
										intent.putStringArrayListExtra(
												"photoUrls", photoUrls);
										ctxOfActivity.startActivity(intent);
									}
								});
					} else if (type.contains("feed")) {
						final String id = jObject.getString("id");
						final String idtype = jObject.getString("idtype");
						final String uid = jObject.getString("uid");
						String imgurl = jObject.getString("imgurl");
						String subject = jObject.getString("subject");
						holder.rlRlRightOne.setVisibility(View.GONE);
						holder.llLlRightTwo.setVisibility(View.VISIBLE);
						holder.llLlRCard.setVisibility(View.GONE);
						holder.llLlRfeed.setVisibility(View.VISIBLE);
						holder.tvTvRTitle
								.setText(idtype.contains("photo") ? "照片"
										: idtype.contains("blog") ? "日记" : "活动");
						holder.tvTvRFeedContent.setText(subject);
						if (imgurl != null && !imgurl.equals("")) {
							holder.ivIvRFeedPic.setVisibility(View.VISIBLE);
							LoadBitmapMgr.getInstance().loadBitmap(imgurl,
									holder.ivIvRFeedPic, null);
						} else {
							holder.ivIvRFeedPic.setVisibility(View.GONE);
						}
						holder.llLlRfeed.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ctxOfActivity,
										FeedDetailActivity.class);
								intent.putExtra("id", id);
								intent.putExtra("idtype", idtype);
								intent.putExtra("uid", uid);
								ctxOfActivity.startActivity(intent);
							}
						});
					}else if (type.contains("notice")) {
						final String id = jObject.getString("id");
						final String uid = jObject.getString("uid");
						String imgurl = jObject.getString("imgurl");
						String subject = jObject.getString("subject");
						holder.rlRlRightOne.setVisibility(View.GONE);
						holder.llLlRightTwo.setVisibility(View.VISIBLE);
						holder.llLlRCard.setVisibility(View.GONE);
						holder.llLlRfeed.setVisibility(View.VISIBLE);
						holder.tvTvRTitle.setText("提醒");
						holder.tvTvRFeedContent.setText(subject);
						holder.ivIvRFeedPic.setVisibility(View.VISIBLE);
						if (imgurl != null && !imgurl.equals("")) {
							LoadBitmapMgr.getInstance().loadBitmap(imgurl,
									holder.ivIvRFeedPic, null);
						} else {
							holder.ivIvRFeedPic.setImageResource(R.drawable.notice_feed_icon);
						}
						holder.llLlRfeed.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ctxOfActivity,
										AlarmDialogActivity.class);
								intent.putExtra("id", id);
								intent.putExtra("uid", uid);
								ctxOfActivity.startActivity(intent);
							}
						});
					} else {
						holder.tvTvRightContent.setText(ctxOfActivity.getResources().getString(R.string.update_notification));
						holder.tvTvRightContent.setVisibility(View.VISIBLE);
						holder.tvTvRightContent.setOnClickListener(downLoadListener);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				holder.tvTvRightContent.setText(msg);
				holder.tvTvRightContent.setVisibility(View.VISIBLE);
			}
			holder.tvTvRightTime.setText(TimeUtil.transTime((Integer) map
					.get("dateline")));
			// Same caching rule as toVipstatus, read from the "fromVipstatus" key.
			if (fromVipstatus == null || position < 1) {
				fromVipstatus = (String) map.get("fromVipstatus");
			}
			if (!fromVipstatus.equals("")) {
				holder.ivRightVip.setVisibility(View.VISIBLE);
				holder.ivRightVip.setSelected(fromVipstatus.equals("family"));
			} else {
				holder.ivRightVip.setVisibility(View.GONE);
			}
		}

		// A message containing the update notice ("版本过低, 请更新") makes both content views open the
		// download prompt, whichever side the row is on.
		final String msg = (String) map.get("message");
		if (msg.contains("版本过低, 请更新")) {
			holder.tvTvLeftContent.setOnClickListener(downLoadListener);
			holder.tvTvRightContent.setOnClickListener(downLoadListener);
		}

		// Only the left avatar, which belongs to the other party, opens a profile card. The right
		// avatar gets no click handler here.
		holder.ivIvLeftAvatar.setOnClickListener(new AvatarClickListener(
				(String) map.get("msgfromid")));

		// One listener is built per bind and captures this row's position, map and state. The menu
		// always reflects the row as it was when it was last drawn.
		OnLongClickListener onLongClickListener = new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A failed message adds delete and resend ahead of forward. The menu index mapping
				// is 0 delete, 1 resend, 2 forward, 3 copy.
				if (state != null && state.equals("fail")) {
					String msg = (String) map.get("message");
					final String tempJson = msg.replaceAll("__;F;__", "\"");
					String[] items;
					// Rich JSON messages get no copy item, so index 3 can only come from a
					// plain-text message.
					if (JsonUtils.isGoodJson(tempJson)) {
						items = new String[] { "删除", "重发", "转发" };
					} else {
						items = new String[] { "删除", "重发", "转发", "复制" };
					}
					new AlertDialog.Builder(ctxOfActivity)
							.setItems(items, new DialogInterface.OnClickListener() {
								@SuppressWarnings("deprecation")
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										// The captured position is removed from the caller's list,
										// and the adapter then redraws.
										mListItems.remove(position);
										notifyDataSetChanged();
									} else if (which == 1) {
										// Resend does nothing unless a callback is registered.
										// When one is, the failed entry is removed first, then the
										// raw stored message is handed back so the caller can send
										// it again.
										if (onItemClickInterface != null) {
											mListItems.remove(position);
											notifyDataSetChanged();
											onItemClickInterface.onResend((String)map.get("message"));
										}
									} else if (which == 2) {
										// Messages containing this fixed image-host substring show
										// a "cannot forward for now" toast instead of opening the
										// family picker.
										if (msg.contains("file-pic.fake.com/fake")) {
											ToastUtil.show(ctxOfActivity, "暂时无法转发");
										} else {
											Msg msgEntity = new Msg();
											msgEntity.setMsg(msg);
											Intent intent = new Intent(ctxOfActivity, MoreFamilyListSelectActivity.class);
											intent.putExtra("MsgEntity", msgEntity);
											ctxOfActivity.startActivity(intent);
										}
									} else if (which == 3) {
										ClipboardManager clipboarManager = (ClipboardManager) ctxOfActivity
												.getSystemService(Context.CLIPBOARD_SERVICE);
										// Copies the message exactly as stored, which is plain
										// text because copy is offered only for non-JSON messages.
										clipboarManager.setText((String) map.get("message"));
									}

								}
							}).create().show();
				} else {
					// A message that did not fail offers only forward (index 0) and, for plain
					// text, copy (index 1).
					String msg = (String) map.get("message");
					final String tempJson = msg.replaceAll("__;F;__", "\"");
					String[] items;
					if (JsonUtils.isGoodJson(tempJson)) {
						items = new String[] { "转发"};
					} else {
						items = new String[] { "转发", "复制" };
					}
					new AlertDialog.Builder(ctxOfActivity)
							.setItems(items, new DialogInterface.OnClickListener() {
								@SuppressWarnings("deprecation")
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									 if (which == 0) {
										if (msg.contains("file-pic.fake.com/fake")) {
											ToastUtil.show(ctxOfActivity, "暂时无法转发");
										} else {
											Msg msgEntity = new Msg();
											msgEntity.setMsg(msg);
											Intent intent = new Intent(ctxOfActivity, MoreFamilyListSelectActivity.class);
											intent.putExtra("MsgEntity", msgEntity);
											ctxOfActivity.startActivity(intent);
										}
									} else if (which == 1) {
										ClipboardManager clipboarManager = (ClipboardManager) ctxOfActivity
												.getSystemService(Context.CLIPBOARD_SERVICE);
										clipboarManager.setText((String) map.get("message"));
									}

								}
							}).create().show();
				}
				// Returning true reports the long click as consumed.
				return true;
			}
		};
		holder.ivIvLeftPic.setOnLongClickListener(onLongClickListener);
		holder.ivIvRightPic.setOnLongClickListener(onLongClickListener);
		holder.llLlLCard.setOnLongClickListener(onLongClickListener);
		holder.llLlLfeed.setOnLongClickListener(onLongClickListener);
		holder.llLlRCard.setOnLongClickListener(onLongClickListener);
		holder.llLlRfeed.setOnLongClickListener(onLongClickListener);
		// The same listener is attached to the whole row and to every rich panel. A long press
		// anywhere on the message therefore opens the same menu.
		convertView.setOnLongClickListener(onLongClickListener);
		return convertView;
	}

	/**
	 * Shows a one-item chooser, "跳转到下载页面". Picking it opens the download page in a browser through
	 * an ACTION_VIEW intent.
	 */
	OnClickListener downLoadListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(ctxOfActivity).setItems(new String[] { "跳转到下载页面",}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri CONTENT_URI_BROWSERS = Uri.parse("http://www.downloads.example/app");
					intent.setData(CONTENT_URI_BROWSERS);
					ctxOfActivity.startActivity(intent);
				}
			}).create().show();
		}
	};

	/**
	 * Opens the profile card screen for the uid fixed at construction. It is used both for card
	 * messages and for the left avatar.
	 */
	class AvatarClickListener implements OnClickListener {
		String uid;

		public AvatarClickListener(String uid) {
			this.uid = uid;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ctxOfActivity, MoreFamilyCardActivity.class);
			intent.putExtra("uid", uid);
			ctxOfActivity.startActivity(intent);
		}
	}

	/**
	 * Stays null until setOnItemClickInterface is called. While it is null, the resend menu item
	 * is ignored.
	 */
	OnItemClickInterface onItemClickInterface = null;
	
	public void setOnItemClickInterface(OnItemClickInterface onItemClickInterface) {
		this.onItemClickInterface = onItemClickInterface;
	}

	/**
	 * Receives the raw stored message of a failed entry after that entry has been removed from the
	 * list.
	 */
	public interface OnItemClickInterface {
		public void onResend(String message);
	}
	
	/**
	 * Caches every view of one inflated row. The fields are grouped as the header time, the left
	 * bubble, the right bubble, and then each side's picture, card and feed panels.
	 */
	public final class ViewHolder {
		private TextView tvTime;

		private LinearLayout llLlLeft;
		private ImageView ivIvLeftAvatar;
		private ImageView ivLeftVip;
		private TextView tvTvLeftContent;
		private TextView tvTvLeftTime;
		private ProgressBar pdLeftSending;
		private ImageView ivLeftSendFail;
		
		private LinearLayout llLlRight;
		private TextView tvTvRightContent;
		private TextView tvTvRightTime;
		private ImageView ivIvRightAvatar;
		private ImageView ivRightVip;
		private ProgressBar pdRightSending;
		private ImageView ivRightSendFail;
		
		private RelativeLayout rlRlLeftOne;
		private ImageView ivIvLeftPic;
		private LinearLayout llLlLeftTwo;
		private TextView tvTvLTitle;
		
		private LinearLayout llLlLCard;
		private ImageView ivIvLCardAvatar;
		private ImageView ivIvLCardVip;
		private TextView tvTvLCardName;
		private LinearLayout llLlLfeed;
		private ImageView ivIvLFeedPic;
		private TextView tvTvLFeedContent;
		
		private RelativeLayout rlRlRightOne;
		private ImageView ivIvRightPic;

		private LinearLayout llLlRightTwo;
		private TextView tvTvRTitle;
		
		private LinearLayout llLlRCard;
		private ImageView ivIvRCardAvatar;
		private ImageView ivIvRCardVip;
		private TextView tvTvRCardName;
		private LinearLayout llLlRfeed;
		private ImageView ivIvRFeedPic;
		private TextView tvTvRFeedContent;
		
		
	}

}
