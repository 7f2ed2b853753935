/*
 * Adds a PullDownElasticImp view as a non-selectable header at construction. Touch tracking runs
 * only once a refresh listener is set. A drag that starts at the top, or reaches it, is measured
 * from its start y; the distance divided by RATIO goes to head.pull, and on release head.release()
 * decides whether onRefresh fires. The host ends the refresh with onRefreshComplete, and the base
 * ListView still receives every event, so normal scrolling continues.
 */
package com.wu.family.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * 下拉刷新的 ListView：下拉头部是列表的第 0 个 header（位置 0），所以适配器的第一行在位置 1。
 * 只有在列表已到顶时下拉才拉出头部；没有设置监听时不拉出。
 */
public class MyListView extends ListView {
	/** 手指移动距离与头部拉出距离之比 */
	private static final int RATIO = 3;

	private PullDownElasticImp head;
	private OnRefreshListener refreshListener;
	private boolean isRecored;
	private int startY;

	public MyListView(Context context) {
		super(context);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		head = new PullDownElasticImp(context);
		addHeaderView(head.getElasticLayout(), null, false);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public void onRefreshComplete() {
		head.complete();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshListener != null) {
			int y = (int) ev.getY();
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (getFirstVisiblePosition() == 0) {
					isRecored = true;
					startY = y;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// If the list reaches the top during the move, tracking starts from that point.
				if (!isRecored && getFirstVisiblePosition() == 0) {
					isRecored = true;
					startY = y;
				}
				// Pulling is ignored while a refresh is already running.
				if (isRecored && !head.isRefreshing()) {
					// Example: a finger 150 px below startY pulls the header 50 px; moving above
					// startY passes a negative value.
					head.pull((y - startY) / RATIO);
					// Pinning the list to position 0 keeps the header in view while it is pulled
					// down.
					if (y > startY)
						setSelection(0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (isRecored && head.release())
					refreshListener.onRefresh();
				isRecored = false;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
