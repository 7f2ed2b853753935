/*
 * Wraps MainScrollView's paging to report each page it settles on and any swipe past the last
 * page. setScrollToScreenCallback both stores the callback for the last-page check and routes
 * MainScrollView's snap listener to onScrollTo, so nothing is reported until it has been called.
 */
package com.wu.family.guid;

import android.content.Context;
import android.util.AttributeSet;

import com.wu.family.views.MainScrollView;

/**
 * 引导页的横向分页容器（即 MainScrollView），每停到一页回调 onScrollTo；
 * 在最后一页继续向左翻时回调 onLastPageToFinish。
 */
public class GuidScollView extends MainScrollView {
	private ScrollToScreenCallback scrollToScreenCallback;

	public interface ScrollToScreenCallback {
		void onScrollTo(int currentIndex);

		void onLastPageToFinish();
	}

	public GuidScollView(Context context) {
		super(context);
	}

	public GuidScollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initToScroll(int index) {
		setToScreen(index);
	}

	public void setScrollToScreenCallback(final ScrollToScreenCallback callback) {
		this.scrollToScreenCallback = callback;
		// The snap listener calls the callback without a null check, so the callback passed in
		// must not be null.
		setSnapToScreenListener(new SnapToScreenListener() {
			public void onSnapTo(int index) {
				callback.onScrollTo(index);
			}
		});
	}

	@Override
	protected void snapToScreen(int whichScreen) {
		super.snapToScreen(whichScreen);
		// An index equal to the child count is one past the last page: with pages 0 to 3, snapping
		// to 4 reports onLastPageToFinish.
		if (whichScreen >= getChildCount() && scrollToScreenCallback != null)
			scrollToScreenCallback.onLastPageToFinish();
	}
}
