/*
 * A vertical LinearLayout that takes over a downward drag once its content cannot scroll further
 * up, and turns that drag into calls on a PullDownElasticImp head. onInterceptTouchEvent records
 * where the finger went down and decides when to claim the gesture. onTouchEvent then passes the
 * damped distance to pull and calls release on up or cancel. No gesture is claimed unless a
 * RefreshListener is set.
 */
package com.wu.family.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * 下拉刷新的竖直容器：头部（PullDownElasticImp）排在最前，布局里的内容（如 ScrollView）跟在后面。
 * 内容已滚到顶时向下拖才拉出头部；松开时够高就回调 onRefresh，刷新完由宿主调用 finishRefresh。
 */
public class RefreshableView extends LinearLayout {
	/** 手指移动距离与头部拉出距离之比 */
	private static final int RATIO = 2;

	private PullDownElasticImp head;
	private RefreshListener refreshListener;
	private int touchSlop;
	private int startY;

	public interface RefreshListener {
		void onRefresh(RefreshableView view);
	}

	public RefreshableView(Context context) {
		super(context);
		init(context);
	}

	public RefreshableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		head = new PullDownElasticImp(context);
		// 布局里的子视图在构造之后才加入，所以头部总是第一个
		addView(head.getElasticLayout(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void finishRefresh() {
		head.complete();
	}

	/** 内容是否已在顶部（不能再向上滚） */
	private boolean isContentTop() {
		// The head is child 0, so the content is child 1. With no content the view always counts
		// as being at the top.
		View content = getChildCount() > 1 ? getChildAt(1) : null;
		return content == null || !content.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The down position is stored here because, when a child consumes ACTION_DOWN,
			// onTouchEvent never sees it.
			startY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 内容在顶部时向下拖，交给自己拉出头部
			return refreshListener != null && !head.isRefreshing()
					&& ev.getY() - startY > touchSlop && isContentTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = (int) ev.getY();
			return refreshListener != null;
		case MotionEvent.ACTION_MOVE:
			// Example: a finger 120 px below startY gives pull(60), which with a 60 px head is
			// enough to reach "release to refresh".
			head.pull(((int) ev.getY() - startY) / RATIO);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// ACTION_CANCEL releases too, so an interrupted drag does not leave the head half out.
			// onRefresh runs only when release actually started a refresh.
			if (head.release() && refreshListener != null)
				refreshListener.onRefresh(this);
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
