/*
 * Turns a fling into one of four direction codes and passes it to OnGestureResult; the caller must
 * feed its touch events to the detector that Buile returns. The axis with the larger displacement
 * wins, and ties go to the vertical axis.
 */
package com.wu.family.utils.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 滑动方向识别:1向上、2向右、3向下、4向左
 */
public class GestureSlideExt {

	private Context mContext;
	private OnGestureResult onGestureResult;

	public GestureSlideExt(Context context, OnGestureResult onGestureResult) {
		this.mContext = context;
		this.onGestureResult = onGestureResult;
	}

	public GestureDetector Buile() {
		return new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// 接住按下事件,后续的滑动才会送到这里
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Without the start event there is no displacement to measure, so the fling is not
				// consumed.
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				int direction;
				// Example: dx=-120, dy=40 is mostly horizontal and leftward, giving 4; dx=30,
				// dy=30 ties, goes vertical and gives 3.
				if (Math.abs(dx) > Math.abs(dy)) {
					direction = dx > 0 ? 2 : 4;
				} else {
					direction = dy > 0 ? 3 : 1;
				}
				onGestureResult.onGestureResult(direction);
				return true;
			}
		});
	}

	public interface OnGestureResult {
		public void onGestureResult(int direction);
	}
}
