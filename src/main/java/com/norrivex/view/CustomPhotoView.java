/*
 * Draws the image through baseMatrix, which fits the whole drawable centered in the view, followed
 * by suppMatrix, which holds the user's zoom and pan; drawMatrix is their product and is what the
 * view shows. Gesture handlers only post scales and translations onto suppMatrix and then call
 * apply, which corrects the position and pushes drawMatrix to the view. A new drawable or a frame
 * change rebuilds the base and clears the user's zoom.
 */
package com.norrivex.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：先整图居中显示，双指缩放（1 到 3 倍），双击在 1 倍和 2 倍间切换，放大后单指拖动。
 * 放大后能向哪边滚由 canScrollHorizontally/Vertically 报告，CustomGallery 据此决定手势给图片还是翻页。
 * 单击时 performClick()。
 */
public class CustomPhotoView extends ImageView {
	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private Matrix baseMatrix = new Matrix();
	private Matrix suppMatrix = new Matrix();
	private Matrix drawMatrix = new Matrix();
	private RectF displayRect = new RectF();
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public CustomPhotoView(Context context) {
		this(context, null);
	}

	public CustomPhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				float factor = detector.getScaleFactor();
				// 总倍数限制在 1 到 MAX_SCALE 之间
				factor = Math.max(1f / scale, Math.min(factor, MAX_SCALE / scale));
				suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				apply();
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Zoomed in: back to the fitted view; otherwise zoom 2x around the tap, and apply
				// pulls the image back so it leaves no empty margin.
				if (getScale() > 1f)
					suppMatrix.reset();
				else
					suppMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
				apply();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (getScale() > 1f) {
					suppMatrix.postTranslate(-distanceX, -distanceY);
					apply();
				}
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				performClick();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateBaseMatrix();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		if (changed)
			updateBaseMatrix();
		return changed;
	}

	/** 整图居中的基础矩阵；换图或尺寸变化时恢复到 1 倍 */
	private void updateBaseMatrix() {
		Drawable d = getDrawable();
		// 父类构造期间也会进来，那时字段还没建好
		if (baseMatrix == null || d == null || getWidth() == 0 || getHeight() == 0)
			return;
		baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		suppMatrix.reset();
		apply();
	}

	private float getScale() {
		// Only uniform scales and translations are posted, so the x scale of suppMatrix is the
		// zoom relative to the fitted image.
		float[] values = new float[9];
		suppMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/** 图片当前在视图里的位置 */
	private RectF getDisplayRect() {
		Drawable d = getDrawable();
		displayRect.set(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
		drawMatrix.set(baseMatrix);
		drawMatrix.postConcat(suppMatrix);
		drawMatrix.mapRect(displayRect);
		return displayRect;
	}

	/** 比视图小的方向居中，比视图大的方向不留空边，然后显示 */
	private void apply() {
		RectF rect = getDisplayRect();
		float dx = 0, dy = 0;
		if (rect.width() <= getWidth())
			dx = (getWidth() - rect.width()) / 2 - rect.left;
		else if (rect.left > 0)
			dx = -rect.left;
		else if (rect.right < getWidth())
			dx = getWidth() - rect.right;
		if (rect.height() <= getHeight())
			dy = (getHeight() - rect.height()) / 2 - rect.top;
		else if (rect.top > 0)
			dy = -rect.top;
		else if (rect.bottom < getHeight())
			dy = getHeight() - rect.bottom;
		suppMatrix.postTranslate(dx, dy);
		// Rebuilds drawMatrix with the translation just posted before handing it to the view.
		getDisplayRect();
		setImageMatrix(drawMatrix);
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF rect = getDisplayRect();
		// The half-pixel slack absorbs float rounding, so an image flush with the border reports
		// no scroll.
		return direction < 0 ? rect.left < -0.5f : rect.right > getWidth() + 0.5f;
	}

	@Override
	public boolean canScrollVertically(int direction) {
		RectF rect = getDisplayRect();
		return direction < 0 ? rect.top < -0.5f : rect.bottom > getHeight() + 0.5f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Pans and taps are held back during a pinch so the fingers do not also drag the image;
		// returning true keeps the rest of the gesture coming here.
		if (!scaleDetector.isInProgress())
			gestureDetector.onTouchEvent(event);
		return true;
	}
}
