/*
 * Holds the pull-to-refresh state (DONE, PULL_To_REFRESH, RELEASE_To_REFRESH and REFRESHING from
 * IPullDownElastic) together with the head view that shows it. pull maps a finger distance to a
 * state and a top padding, release either enters REFRESHING or resets to DONE, and complete leaves
 * REFRESHING. changeElasticState only updates the arrow, spinner and texts, while the callers set
 * the state field. While the state is REFRESHING, pull and release do nothing until complete is
 * called.
 */
package com.wu.family.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wu.family.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新的头部（listview_refresh_head），MyListView、PinnedHeaderListView 和 RefreshableView 共用。
 * 头部靠顶部内边距收起和拉出：-高度 为收起，0 为完全露出。宿主只跟踪手指，调用 pull/release/complete。
 */
public class PullDownElasticImp implements IPullDownElastic {
	private int state = DONE;
	private View headView;
	private ImageView ivArrow;
	private ProgressBar progressBar;
	private TextView tvTips;
	private TextView tvLastUpdate;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;
	private int headHeight;

	public PullDownElasticImp(Context context) {
		headView = LayoutInflater.from(context).inflate(R.layout.listview_refresh_head, null);
		ivArrow = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tvTips = (TextView) headView.findViewById(R.id.head_tipsTextView);
		tvLastUpdate = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
		// Measuring with UNSPECIFIED gives the head its natural height before it is attached, and
		// every padding value is derived from that height.
		headView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The height is read once, so later changes to the head's content do not change where
		// pulling switches state.
		headHeight = headView.getMeasuredHeight();

		// 箭头翻转：松开刷新时朝上，回到下拉时朝下
		animation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
		// The head starts in the DONE state with a padding of minus its height, so it begins
		// hidden.
		changeElasticState(DONE, false);
		setPadding(-getElasticHeight());
	}

	/**
	 * 手指已下拉 distance 像素（宿主已按阻尼缩小）：拉出头部，超过头部高度时变为“松开刷新”。
	 */
	public void pull(int distance) {
		if (state == REFRESHING)
			return;
		// Example with a head 60 px high: a distance of 75 gives RELEASE_To_REFRESH, 30 gives
		// PULL_To_REFRESH, and 0 or less gives DONE.
		int now = distance >= getElasticHeight() ? RELEASE_To_REFRESH : (distance > 0 ? PULL_To_REFRESH : DONE);
		if (now != state) {
			// The arrow animates only when entering or leaving RELEASE_To_REFRESH. The flip back
			// plays only when the new state is PULL_To_REFRESH, because the DONE case ignores the
			// flag.
			changeElasticState(now, now == RELEASE_To_REFRESH || state == RELEASE_To_REFRESH);
			state = now;
		}
		// Example with a head 60 px high: a distance of 30 gives padding -30, showing half the
		// head, and 75 gives 15, an extra gap above it. Negative distances are clamped to 0, which
		// hides the head.
		setPadding(Math.max(distance, 0) - getElasticHeight());
	}

	/**
	 * 手指抬起：处于“松开刷新”时进入刷新并返回 true（头部停在完全露出），否则收起头部。
	 */
	public boolean release() {
		if (state == REFRESHING)
			return false;
		if (state == RELEASE_To_REFRESH) {
			state = REFRESHING;
			changeElasticState(REFRESHING, false);
			// A padding of 0 keeps the whole head visible while the refresh runs.
			setPadding(0);
			return true;
		}
		state = DONE;
		changeElasticState(DONE, false);
		setPadding(-getElasticHeight());
		return false;
	}

	/**
	 * 刷新完成：收起头部，记下这次的更新时间。
	 */
	public void complete() {
		state = DONE;
		// The time is shown as month-day hour:minute, formatted with the default locale.
		setLastUpdateText("最近更新: " + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		changeElasticState(DONE, false);
		setPadding(-getElasticHeight());
	}

	public boolean isRefreshing() {
		return state == REFRESHING;
	}

	private void setPadding(int top) {
		headView.setPadding(0, top, 0, 0);
	}

	public View getElasticLayout() {
		return headView;
	}

	public int getElasticHeight() {
		return headHeight;
	}

	/**
	 * Changes only the arrow, spinner and texts to match elastic_now. The state field is not
	 * touched here, so callers set it themselves.
	 */
	public void changeElasticState(int elastic_now, boolean hasAnimation) {
		switch (elastic_now) {
		case RELEASE_To_REFRESH:
			showArrow(View.VISIBLE);
			showProgressBar(View.GONE);
			showLastUpdate(View.VISIBLE);
			clearAnimation();
			if (hasAnimation)
				startAnimation(animation);
			setTips("松开刷新");
			break;
		case PULL_To_REFRESH:
			showArrow(View.VISIBLE);
			showProgressBar(View.GONE);
			showLastUpdate(View.VISIBLE);
			clearAnimation();
			if (hasAnimation)
				startAnimation(reverseAnimation);
			setTips("下拉刷新");
			break;
		// REFRESHING leaves the visibility of the last-update text as it was before.
		case REFRESHING:
			clearAnimation();
			showArrow(View.GONE);
			showProgressBar(View.VISIBLE);
			setTips("正在刷新...");
			break;
		case DONE:
			clearAnimation();
			showArrow(View.VISIBLE);
			showProgressBar(View.GONE);
			setTips("下拉刷新");
			break;
		}
	}

	public void setTips(String text) {
		tvTips.setText(text);
	}

	public void setLastUpdateText(String text) {
		tvLastUpdate.setText(text);
	}

	public void showProgressBar(int visibility) {
		progressBar.setVisibility(visibility);
	}

	public void showLastUpdate(int visibility) {
		tvLastUpdate.setVisibility(visibility);
	}

	public void showArrow(int visibility) {
		ivArrow.setVisibility(visibility);
	}

	public void startAnimation(Animation animation) {
		ivArrow.startAnimation(animation);
	}

	public void clearAnimation() {
		ivArrow.clearAnimation();
	}
}
