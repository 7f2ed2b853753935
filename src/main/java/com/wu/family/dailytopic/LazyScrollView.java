/*
 * Passes each scroll change to onAutoScroll, then turns it into one of three callbacks by
 * comparing the bound child's measured height with the scroll offset plus the view's own height.
 */
package com.wu.family.dailytopic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 瀑布流的 ScrollView：getView() 绑定内容视图后，每次滚动回调 onAutoScroll，
 * 并按位置回调 onTop（到顶）、onBottom（到底，宿主据此加载下一页）或 onScroll（中间）。
 */
public class LazyScrollView extends ScrollView {
	private View view;
	private OnScrollListener onScrollListener;

	public interface OnScrollListener {
		void onBottom();

		void onTop();

		void onScroll();

		void onAutoScroll(int l, int t, int oldl, int oldt);
	}

	public LazyScrollView(Context context) {
		super(context);
	}

	public LazyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LazyScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 绑定内容视图（唯一的子视图） */
	public void getView() {
		// If this runs before the child exists, view stays null and onBottom is never reported.
		view = getChildAt(0);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	public int computeVerticalScrollRange() {
		return super.computeVerticalScrollRange();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener == null)
			return;
		onScrollListener.onAutoScroll(l, t, oldl, oldt);
		// The bottom test comes first, so content shorter than the view reports onBottom even at
		// the top: content 800 px, view 1000 px and t 0 give 800 <= 1000.
		if (view != null && view.getMeasuredHeight() <= t + getHeight())
			onScrollListener.onBottom();
		else if (t == 0)
			onScrollListener.onTop();
		else
			onScrollListener.onScroll();
	}
}
