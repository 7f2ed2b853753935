/*
 * Draws one extra header view over the list rows without adding it as a child. onMeasure sizes the
 * header, onLayout places it at the top, and dispatchDraw paints it after the rows whenever
 * mHeaderViewVisible is set. configureHeaderView asks the adapter for the state at a position and
 * either hides the header, resets it to the top, or shifts it up, so it has to run after each
 * scroll and after each layout. Pinning works only when a header view has been set and the adapter
 * implements PinnedHeaderAdapter.
 */
package com.wu.family.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

/**
 * 带下拉刷新（见 MyListView）和置顶分组标题的 ListView。下拉头部占位置 0，宿主再加的 header 依次在其后，
 * 所以传给适配器的位置是列表位置（适配器自己减去 header 数）。宿主在 onScroll 里调用 configureHeaderView(firstVisibleItem)。
 */
public class PinnedHeaderListView extends MyListView {

	/**
	 * 适配器告诉列表某位置的分组标题怎么显示：0 不显示，1 显示在顶部，2 被下一组顶上去。
	 */
	public interface PinnedHeaderAdapter {
		int PINNED_HEADER_GONE = 0;
		int PINNED_HEADER_VISIBLE = 1;
		int PINNED_HEADER_PUSHED_UP = 2;

		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position);
	}

	private PinnedHeaderAdapter mAdapter;
	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		// 置顶标题盖在列表上，渐隐边缘会和它叠在一起
		if (mHeaderView != null)
			setFadingEdgeLength(0);
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// For any other adapter mAdapter is null, and configureHeaderView returns at once, leaving
		// mHeaderViewVisible as it was.
		mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			// The header is not a child, so it is measured here with the list's own specs;
			// otherwise it would have no size for layout.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			// Rows may have moved during layout, so the header state is worked out again for the
			// new first visible row.
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	public void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null)
			return;
		switch (mAdapter.getPinnedHeaderState(position)) {
		case PinnedHeaderAdapter.PINNED_HEADER_GONE:
			mHeaderViewVisible = false;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
			mAdapter.configurePinnedHeader(mHeaderView, position);
			// The header is laid out again only when it was pushed up earlier, which avoids a
			// layout pass on every scroll.
			if (mHeaderView.getTop() != 0)
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			mHeaderViewVisible = true;
			break;
		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
			// 第一行的底边进入标题高度后，标题随它一起上移
			View firstView = getChildAt(0);
			int y = 0;
			// Example: with a header 40 px high and a first row whose bottom is at 25, y is 25 -
			// 40 = -15, so the header spans -15 to 25 and its bottom follows the row's bottom.
			// While the bottom is 40 or more, y stays 0.
			if (firstView != null && firstView.getBottom() < mHeaderViewHeight)
				y = firstView.getBottom() - mHeaderViewHeight;
			mAdapter.configurePinnedHeader(mHeaderView, position);
			if (mHeaderView.getTop() != y)
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			mHeaderViewVisible = true;
			break;
		}
		// The invalidate makes dispatchDraw repaint the header in its new place, or leave it out
		// when it is hidden.
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The header is drawn after super.dispatchDraw so that it sits above the rows.
		if (mHeaderViewVisible)
			drawChild(canvas, mHeaderView, getDrawingTime());
	}
}
