/*
 * Records each finger-down position, draws the touch_focus drawable centered on it and reports the
 * point to the listener; a posted dismiss runnable hides it after DISMISS_DELAY ms unless
 * autoDismiss is off.
 */
package com.norrivex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norrivex.android.R;

/**
 * 盖在相机预览上的触摸对焦层：按下时在触点画对焦框（drawable touch_focus）并回调 OnTouch(x, y)。
 * autoDismiss 为 true 时对焦框一秒后自己消失，否则等宿主 setIconVisible(false)。
 */
public class TouchFocusView extends View {
	private static final int DISMISS_DELAY = 1000;

	private Drawable icon;
	private boolean iconVisible;
	private boolean autoDismiss = true;
	private float touchX;
	private float touchY;
	private OnTouchInterface onTouchInterface;

	public interface OnTouchInterface {
		void OnTouch(float x, float y);
	}

	public TouchFocusView(Context context) {
		this(context, null);
	}

	public TouchFocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		icon = getResources().getDrawable(R.drawable.touch_focus);
	}

	public void setAutoDismiss(boolean autoDismiss) {
		this.autoDismiss = autoDismiss;
	}

	public void setIconVisible(boolean visible) {
		iconVisible = visible;
		invalidate();
	}

	public void setOnTouchInterface(OnTouchInterface onTouchInterface) {
		this.onTouchInterface = onTouchInterface;
	}

	private Runnable dismiss = new Runnable() {
		public void run() {
			setIconVisible(false);
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = event.getX();
			touchY = event.getY();
			setIconVisible(true);
			// Cancels the hide posted by an earlier touch, so a quick second tap keeps its icon
			// for the full second.
			removeCallbacks(dismiss);
			if (autoDismiss)
				postDelayed(dismiss, DISMISS_DELAY);
			if (onTouchInterface != null)
				onTouchInterface.OnTouch(touchX, touchY);
		}
		// Consumes every event, but only the finger-down acts.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (iconVisible) {
			// Half the intrinsic size on each side of the touch point: a 60 px icon at (200, 300)
			// spans 170 to 230 across and 270 to 330 down.
			int w = icon.getIntrinsicWidth() / 2;
			int h = icon.getIntrinsicHeight() / 2;
			icon.setBounds((int) touchX - w, (int) touchY - h, (int) touchX + w, (int) touchY + h);
			icon.draw(canvas);
		}
	}
}
