/*
 * Lays its children side by side, each exactly the container's size, and moves between them with a
 * Scroller. Touches are intercepted only after a mostly horizontal move past the touch slop;
 * onTouchEvent then drags the content with the finger. On release, the horizontal velocity picks
 * the previous screen, the next screen or the nearest one. mCurScreen is the target screen:
 * onLayout uses it to restore the scroll position, and the fling logic uses it as its base.
 */
package com.wu.family.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向分页容器：每个子视图占满一屏，横排；拖动后停在最近的一屏，快滑翻到相邻一屏。
 * 每次停靠都回调 SnapToScreenListener.onSnapTo(屏序号)。
 */
public class MainScrollView extends ViewGroup {
	/** 快滑的速度门槛（像素/秒） */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	/**
	 * Index of the screen the view has settled on or is animating to; the snap methods keep it
	 * between 0 and childCount-1.
	 */
	private int mCurScreen;
	private int mTouchSlop;
	private float mLastMotionX;
	private float mLastMotionY;
	private boolean mIsBeingDragged;
	private SnapToScreenListener snapToScreenListener;

	public interface SnapToScreenListener {
		void onSnapTo(int index);
	}

	public MainScrollView(Context context) {
		super(context);
		init(context);
	}

	public MainScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSnapToScreenListener(SnapToScreenListener snapToScreenListener) {
		this.snapToScreenListener = snapToScreenListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		for (int i = 0; i < getChildCount(); i++) {
			// Every child is measured at exactly the parent's size, so each one fills one full
			// screen whatever its own layout params say.
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Example: with a width of 1080, child 0 sits at 0, child 1 at 1080 and child 2 at
			// 2160.
			child.layout(childLeft, 0, childLeft + width, b - t);
			childLeft += width;
		}
		// Re-aligns only when no animation is running, so a snap in progress is not cut short, and
		// the current screen is kept after a size change.
		if (mScroller.isFinished())
			scrollTo(mCurScreen * width, 0);
	}

	@Override
	public void computeScroll() {
		// Each frame advances the scroller and asks for another frame until the animation ends.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/** 直接停在某屏，没有动画，也不回调 */
	protected void setToScreen(int whichScreen) {
		// With no children, getChildCount()-1 is -1, and max brings it back to 0.
		mCurScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mScroller.forceFinished(true);
		scrollTo(mCurScreen * getWidth(), 0);
	}

	/** 滚到某屏（超出范围取最近的一屏）并回调 */
	protected void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// The duration in milliseconds is twice the distance, so moving 540 px takes 1080 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		mCurScreen = whichScreen;
		invalidate();
		// The listener fires as the snap starts, before the animation finishes.
		if (snapToScreenListener != null)
			snapToScreenListener.onSnapTo(whichScreen);
	}

	private void snapToDestination() {
		int width = getWidth();
		if (width > 0)
			snapToScreen((getScrollX() + width / 2) / width);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mLastMotionY = ev.getY();
			// A touch that lands while an animation is running is taken at once, so the user can
			// catch a moving page.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mLastMotionX);
			// 横向移动明显大于竖向时才接管，竖向的交给子视图（如 GridView）
			if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mLastMotionY)) {
				mIsBeingDragged = true;
				// Moving the anchor here makes the drag start from this point instead of jumping
				// by the slop distance.
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops the animation where it is, so the drag continues from the current offset.
			if (!mScroller.isFinished())
				mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving right (x grows) gives a negative delta, which scrolls toward earlier
			// screens.
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A unit of 1000 gives pixels per second, the same unit as SNAP_VELOCITY.
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity means a rightward fling, which goes to the previous screen: 800
			// px/s on screen 2 snaps to 1, while 300 px/s snaps to whichever screen is nearest.
			if (velocityX > SNAP_VELOCITY) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		}
		// Returning true keeps the rest of the gesture coming to this view after ACTION_DOWN.
		return true;
	}
}
