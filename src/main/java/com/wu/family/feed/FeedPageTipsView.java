/*
 * Shows two tips one after the other over the page. It starts on the avatar tip; the first touch
 * swaps it for the share tip, and the next touch hides both tips and the whole view, then notifies
 * the listener. setTipsModifyAvatar decides which tip is visible. onTouchEvent moves the sequence
 * forward from whichever tip is currently shown.
 */
package com.wu.family.feed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.wu.family.R;

public class FeedPageTipsView extends LinearLayout {

	private static final String TAG = FeedPageTipsView.class.getSimpleName();

	private RelativeLayout rlShareFeedTips;

	private RelativeLayout rlModifyAvatarTips;// 修改形象tips

	/**
	 * Holds the last value passed to setTipsModifyAvatar; the touch handling changes visibility
	 * without updating it.
	 */
	private boolean isTipsModifyAvatar = true;// 是否显示修改形象tips

	OnTipsClickListener onTipsClickListener;

	public void setOnTipsClickListener(OnTipsClickListener onTipsClickListener) {
		this.onTipsClickListener = onTipsClickListener;
	}

	public FeedPageTipsView(Context context) {
		super(context);
		init();
	}

	public FeedPageTipsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.feed_page_tips, this,
				true);
		rlShareFeedTips = (RelativeLayout) findViewById(R.id.rlShareFeedTips);
		rlModifyAvatarTips = (RelativeLayout) findViewById(R.id.rlModifyAvatarTips);
		// Must run after both findViewById lookups because setTipsModifyAvatar uses both layouts;
		// a new view therefore always begins on the avatar tip.
		setTipsModifyAvatar(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (rlModifyAvatarTips.isShown()) {// 先隐藏形象tips，再显示分享tips
				rlModifyAvatarTips.setVisibility(View.GONE);
				rlShareFeedTips.setVisibility(View.VISIBLE);
			} else {
				rlShareFeedTips.setVisibility(View.GONE);
				rlModifyAvatarTips.setVisibility(View.GONE);
				setVisibility(View.GONE);
				if (onTipsClickListener != null) {
					// Only the feed callback is fired here, and it is given the share layout,
					// which has just been hidden.
					onTipsClickListener.onFeedTipsClick(rlShareFeedTips);
				}
			}
		}
		// Consuming every event, not only ACTION_DOWN, keeps the rest of each gesture from
		// reaching views behind the overlay.
		return true;
	}

	public boolean isTipsModifyAvatar() {
		return isTipsModifyAvatar;
	}

	public void setTipsModifyAvatar(boolean isTipsModifyAvatar) {
		this.isTipsModifyAvatar = isTipsModifyAvatar;
		rlModifyAvatarTips.setVisibility(isTipsModifyAvatar ? View.VISIBLE
				: View.GONE);
		rlShareFeedTips.setVisibility(isTipsModifyAvatar ? View.GONE
				: View.VISIBLE);
	}

	public interface OnTipsClickListener {
		void onFeedTipsClick(View view);

		void onAvatarTipsClick(View view);
	}

}
