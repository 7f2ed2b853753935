/*
 * Binds a list of user comments to rows showing avatar, name, time, a VIP badge and either text or
 * an audio player. Each getView call reuses a row through its ViewHolder tag, fills it from the
 * UserComment at that position, and attaches fresh listeners. Avatar and name open the user's
 * card, and a long press offers to copy the text. A tap offers to delete the viewer's own comment;
 * for anyone else's it hands the comment to OnItemClickInterface, or opens an inline reply dialog
 * when none is set. The adapter works directly on the list it was given, so deletions here change
 * the caller's list.
 */
package com.wu.family.feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.config.UserInfo;
import com.wu.family.model.UserComment;
import com.wu.family.more.MoreFamilyCardActivity;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.json.StringUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;
import com.wu.family.views.CustomDialog;

import java.util.List;

public class FeedDetailListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;

	/**
	 * Optional; while it is null, tapping another user's comment opens the built-in reply dialog.
	 */
	OnItemClickInterface onItemClickInterface = null;

	List<UserComment> mListItems;

	private Context ctxOfActivity;

	public FeedDetailListAdapter(Context context, List<UserComment> data) {
		this.mInflater = LayoutInflater.from(context);
		this.ctxOfActivity = context;
		this.mListItems = data;
	}
	
	public int getCount() {
		// A null list shows as empty.
		return mListItems != null ? mListItems.size() : 0;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final UserComment userCmt = mListItems.get(position);
		// Child views are looked up once per inflated row and cached in the tag. Recycled rows
		// reuse them, so every view state set below has to be set again on each bind.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.feed_detail_item, null);
			holder.ivIvAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
			holder.ivVip = (ImageView) convertView.findViewById(R.id.ivVip);
			holder.llLlComtInfo2 = (LinearLayout) convertView.findViewById(R.id.llComtInfo2);
			holder.tvTvCommentName2 = (TextView) convertView.findViewById(R.id.tvCommentName2);
			holder.tvReply = (TextView) convertView.findViewById(R.id.tvReply);
			holder.tvTvComtContent2 = (TextView) convertView.findViewById(R.id.tvComtContent2);
			holder.tvTvCommentTime2 = (TextView) convertView.findViewById(R.id.tvCommentTime2);
			holder.audioCommentView = (AudioCommentView) convertView.findViewById(R.id.audioCommentView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.ivIvAvatar.setImageBitmap(LoadAvatarBmpMgr.getInstance().loadBitmap(userCmt.getUser().getAvatar(), holder.ivIvAvatar, null));
		holder.tvTvCommentName2.setText(userCmt.getUser().getName());
		holder.tvTvCommentTime2.setText(TimeUtil.transTime(userCmt.getDateline()));
		holder.tvReply.setText(":");
		String message = userCmt.getMessage();
		String content = message;
		// Messages made of the reply prefix, a name, ": " and text are split at the first ": ".
		// With name Ann the prefix takes indexes 0-1 and the colon sits at 5. So replyName is
		// substring(2, 5) = Ann, and content starts at index 6, right after the colon, keeping the
		// space.
		if (message.matches("回复.*: .*")) {
			int index = message.indexOf(": ");
			content = message.substring(index + 1);
			String replyName = message.substring(2, index);
			holder.tvReply.setText(Html
					.fromHtml("<font color=\"#797979\">回复</font><font color=\"#9ED54B\">"
							+ replyName + "</font><font color=\"#797979\">:</font>"));
		}
		holder.tvTvComtContent2.setText(content);
		// A comment whose audio URL passes isUrl shows the audio player instead of its text.
		// Visibility is set both ways because rows are recycled.
		if (StringUtil.isUrl(userCmt.getAudio().getAudioUrl())) {
			holder.audioCommentView.setVisibility(View.VISIBLE);
			holder.tvTvComtContent2.setVisibility(View.GONE);
			holder.audioCommentView.setAudio(userCmt.getAudio());
		} else {
			holder.audioCommentView.setVisibility(View.GONE);
			holder.tvTvComtContent2.setVisibility(View.VISIBLE);
		}

		String vipstatus = userCmt.getUser().getVipstatus();
		// An empty status hides the badge. Any other value shows it, selected only for family, so
		// the drawable can tell the two apart.
		if (!vipstatus.equals("")) {
			holder.ivVip.setVisibility(View.VISIBLE);
			holder.ivVip.setSelected(vipstatus.equals("family"));
		} else {
			holder.ivVip.setVisibility(View.GONE);
		}
		
		holder.ivIvAvatar.setOnClickListener(new AvatarClickListener(userCmt.getUser().getUid()));
		holder.tvTvCommentName2.setOnClickListener(new AvatarClickListener(userCmt.getUser().getUid()));
		
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Only text comments offer copying. The copied text drops the reply prefix, and
				// because .* is greedy everything up to the last ": " is removed.
				if (!StringUtil.isUrl(userCmt.getAudio().getAudioUrl())) {//复制
					AlertDialog.Builder b = new AlertDialog.Builder(ctxOfActivity).setItems(new String[]{"复制"}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which==0) {
								ClipboardManager clipboarManager = (ClipboardManager)ctxOfActivity.getSystemService(Context.CLIPBOARD_SERVICE);
								clipboarManager.setText(userCmt.getMessage().replaceAll("回复.*: ", ""));
							}
						}
					});
					AlertDialog alert = b.create();
					alert.show();
				}
				return true;
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The viewer's own comments get a delete option; other comments go to the
				// interface or to the inline dialog.
				if(UserInfo.getInstance(ctxOfActivity).getUid().equals(userCmt.getUser().getUid())){
					AlertDialog.Builder b = new AlertDialog.Builder(ctxOfActivity).setItems(new String[]{"删除"}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which==0) {
								FeedDelCmtTask.postDelete(ctxOfActivity, userCmt.getCid(), userCmt.getPostUser().getUid(), userCmt.getUser().getUid(), new FeedDelCmtTask.OnTaskListener() {
									public void onPre() {
										// The row is removed in onPre, before the request's result
										// is known, using the position captured when the row was
										// bound.
										mListItems.remove(position);
										notifyDataSetChanged();
									}
									
									public void onPost(String result) {
									}
								});
							}
						}
					});
					AlertDialog alert = b.create();
					alert.show();
				} else {
					if (onItemClickInterface != null) {
						onItemClickInterface.onCommentClick(userCmt);
					} else {
						String hint="随便说点啥吧...";
						boolean isReply=false;
						// This branch is reached only for other users' comments, so the check
						// always sets reply mode and a hint naming the author.
						if(!UserInfo.getInstance(ctxOfActivity).getUid().equals(userCmt.getUser().getUid())){
							isReply=true;
							hint="回复"+userCmt.getUser().getName()+": ";
						}
						// Unsent text is cached on the comment itself, so reopening the dialog for
						// the same comment restores the draft.
						String lastcmsg=userCmt.getReplyCacheMsg();
						if(lastcmsg==null)lastcmsg="";
						
						final EditText editText = new EditText(ctxOfActivity);
						editText.setHint(hint);
						editText.setGravity(Gravity.TOP);
						editText.setHeight(DisplayUtil.dip2px(ctxOfActivity, 188));
						editText.setBackgroundColor(Color.parseColor("#00000000"));
						editText.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
						editText.setTextSize(16);
						editText.setText(lastcmsg==null?"":lastcmsg);
						
						final boolean reply = isReply;
						// The negative button and cancel both save the trimmed draft. The positive
						// button clears the draft and sends the text through onComment, prefixed
						// with the reply marker and name when replying.
						final CustomDialog dialog = new CustomDialog.Builder(ctxOfActivity).setView(editText).setNegativeButton("", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String lastcmsg=editText.getText().toString().trim();
								userCmt.setReplyCacheMsg(lastcmsg);
								notifyDataSetChanged();
							}
						}).setPositiveButton("", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String message = editText.getText().toString().trim();

								// Empty input, or no interface to send through, shows the hint
								// toast and leaves the cached draft as it was.
								if (!message.equals("")&&onItemClickInterface!=null) {
									userCmt.setReplyCacheMsg("");
									message=(reply?"回复"+userCmt.getUser().getName()+": ":"")+message;
									onItemClickInterface.onComment(message);
								} else {
									ToastUtil.show(ctxOfActivity, R.string.dialog_hint_comment);
								}
							}
						}).create();
						// The keyboard is requested in onShow, so the EditText is already on
						// screen when showSoftInput runs.
						dialog.setOnShowListener(new DialogInterface.OnShowListener() {
							public void onShow(DialogInterface dialog) {
								InputMethodManager imm = (InputMethodManager) ctxOfActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
								if (imm!=null) {
									imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
								}
							}
						});
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								String lastcmsg=editText.getText().toString().trim();
								userCmt.setReplyCacheMsg(lastcmsg);
								FeedDetailListAdapter.this.notifyDataSetChanged();
							}
						});
						dialog.show();
					}
				}
			}
		});

		return convertView;
	}

	public final class ViewHolder {
		private ImageView ivIvAvatar;
		private ImageView ivVip;
		private LinearLayout llLlComtInfo2;
		private TextView tvTvCommentName2;
		private TextView tvReply;
		private TextView tvTvComtContent2;
		private TextView tvTvCommentTime2;
		private AudioCommentView audioCommentView;
	}

	public void setOnItemClickInterface(
			OnItemClickInterface onItemClickInterface) {
		this.onItemClickInterface = onItemClickInterface;
	}

	public interface OnItemClickInterface {

		void onCommentClick(final UserComment item);

		@Deprecated
		void onComment(String message);
	}

	/**
	 * Each bind creates a listener holding that row's uid, used for both avatar and name; it opens
	 * MoreFamilyCardActivity for that uid.
	 */
	class AvatarClickListener implements View.OnClickListener{//点击头像响应监听器
		
		String uid;
		
		public AvatarClickListener(String uid){
			this.uid=uid;
		}
		
		public void onClick(View v) {
			Intent intent=new Intent(ctxOfActivity,MoreFamilyCardActivity.class);
			intent.putExtra("uid", uid);
			ctxOfActivity.startActivity(intent);
		}

	}
}
