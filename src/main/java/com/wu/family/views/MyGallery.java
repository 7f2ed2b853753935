/*
 * Replaces velocity-based fling scrolling with one simulated d-pad key press, which Gallery
 * handles by moving the selection one item. Single taps are reported, with the selected position,
 * through an optional interface.
 */
package com.wu.family.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 全屏看图用的 Gallery：一次快滑只翻一页，单击时回调当前位置（宿主用它显示/隐藏工具栏）。
 */
public class MyGallery extends Gallery {
	private OnSingleClickInterface onSingleClickInterface;

	public interface OnSingleClickInterface {
		void onSingleClick(int position);
	}

	public MyGallery(Context context) {
		super(context);
	}

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSingleClickInterface(OnSingleClickInterface onSingleClickInterface) {
		this.onSingleClickInterface = onSingleClickInterface;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 向右快滑看上一张，向左看下一张
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		// Consumes the fling, so the base class does not also scroll by velocity.
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (onSingleClickInterface != null)
			onSingleClickInterface.onSingleClick(getSelectedItemPosition());
		// The tap still goes to Gallery afterwards, so its own tap handling runs after the
		// callback.
		return super.onSingleTapUp(e);
	}
}
