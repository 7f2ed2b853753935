/*
 * Draws a background circle and, over it, a clockwise arc from the top whose sweep is progress
 * divided by totalTime, capped at a full turn. While timing, ticker runs every TICK ms on the
 * view's message queue and sets progress to the value at startTiming (or at the last setProgress)
 * plus the time elapsed since then, so the ring follows the clock rather than counting ticks.
 */
package com.norrivex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norrivex.android.R;

/**
 * 带进度环的按钮（播放/暂停图标由宿主 setImageResource 设置）。进度单位是毫秒：
 * setTotalTime 给总时长，setProgress 给当前位置，startTiming 之后进度随时间自己走，到总时长停住。
 * 属性见 styleable ProgressView：radius、strokeWidth、circleColor（底环）、ringColor（进度弧）。
 */
public class ProgressAroundView extends ImageView {
	private static final int TICK = 100;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	private float radius;
	private float strokeWidth;
	private int circleColor;
	private int ringColor;
	private float totalTime;
	private int progress;
	private boolean isTiming;
	private long startTime;
	/**
	 * Progress and uptime at the last start or setProgress; elapsed time is added to them.
	 */
	private int startProgress;
	private boolean showPercentage;

	public ProgressAroundView(Context context) {
		this(context, null);
	}

	public ProgressAroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
		float density = getResources().getDisplayMetrics().density;
		radius = a.getDimension(R.styleable.ProgressView_radius, 0);
		strokeWidth = a.getDimension(R.styleable.ProgressView_strokeWidth, 3 * density);
		circleColor = a.getColor(R.styleable.ProgressView_circleColor, Color.LTGRAY);
		ringColor = a.getColor(R.styleable.ProgressView_ringColor, Color.GREEN);
		a.recycle();
	}

	public void setTotalTime(float totalTime) {
		this.totalTime = totalTime;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		if (isTiming) {
			startTime = SystemClock.uptimeMillis();
			startProgress = progress;
		}
		invalidate();
	}

	public void startTiming() {
		isTiming = true;
		startTime = SystemClock.uptimeMillis();
		startProgress = progress;
		// Dropping any pending tick first keeps a single ticker loop even when startTiming is
		// called twice.
		removeCallbacks(ticker);
		post(ticker);
	}

	public void setProgressAndStartTiming(int progress) {
		this.progress = progress;
		startTiming();
	}

	public void stopTiming() {
		isTiming = false;
		removeCallbacks(ticker);
	}

	public void setShowPercentage(boolean showPercentage) {
		this.showPercentage = showPercentage;
		invalidate();
	}

	private Runnable ticker = new Runnable() {
		public void run() {
			if (!isTiming)
				return;
			progress = startProgress + (int) (SystemClock.uptimeMillis() - startTime);
			// With totalTime 0 there is no end, so the ticker keeps running until stopTiming and
			// the ring stays empty.
			if (totalTime > 0 && progress >= totalTime) {
				progress = (int) totalTime;
				isTiming = false;
			} else {
				postDelayed(this, TICK);
			}
			invalidate();
		}
	};

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Without a radius attribute the ring fits the smaller side minus half the stroke, so the
		// stroke is not clipped: a 100 px view with a 6 px stroke gets r = 47.
		float r = radius > 0 ? radius : Math.min(getWidth(), getHeight()) / 2f - strokeWidth / 2;
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		oval.set(cx - r, cy - r, cx + r, cy + r);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(circleColor);
		canvas.drawCircle(cx, cy, r, paint);
		// Example: progress 15000 of totalTime 60000 gives 0.25, a 90 degree arc and the label
		// 25%.
		float ratio = totalTime > 0 ? Math.min(progress / totalTime, 1f) : 0;
		if (ratio > 0) {
			paint.setColor(ringColor);
			canvas.drawArc(oval, -90, 360 * ratio, false, paint);
		}
		if (showPercentage) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(r / 2);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText((int) (ratio * 100) + "%", cx, cy + r / 6, paint);
		}
	}
}
