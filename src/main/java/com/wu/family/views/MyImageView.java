/*
 * Remembers the source image size given at construction. In fill-width mode it builds its own
 * matrix each time its frame is set; otherwise FIT_CENTER scaling is left to the framework.
 */
package com.wu.family.views;

import android.content.Context;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Gallery 里的一页图片，构造时给出图片的宽高。默认整图居中显示；
 * setIsfillWidth(true) 时按宽度铺满、从顶部开始（长图只看到上部，比视图矮时竖直居中）。
 */
public class MyImageView extends ImageView {
	private int imageWidth;
	private int imageHeight;
	private boolean isFillWidth;

	public MyImageView(Context context, int imageWidth, int imageHeight) {
		super(context);
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		setScaleType(ScaleType.FIT_CENTER);
	}

	public void setIsfillWidth(boolean isFillWidth) {
		this.isFillWidth = isFillWidth;
		// setImageMatrix takes effect only with the MATRIX scale type; requestLayout leads to a
		// new setFrame, where the matrix is rebuilt.
		setScaleType(isFillWidth ? ScaleType.MATRIX : ScaleType.FIT_CENTER);
		requestLayout();
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		// An imageWidth of 0 would divide by zero, so no matrix is set in that case.
		if (isFillWidth && imageWidth > 0) {
			float scale = (float) (r - l) / imageWidth;
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			// Example: a 1080x1920 view and a 540x600 image give scale 2, a scaled height of 1200
			// and dy 360, so the image is centered; a 540x2000 image gives a negative dy and stays
			// at the top.
			float dy = ((b - t) - imageHeight * scale) / 2;
			if (dy > 0)
				matrix.postTranslate(0, dy);
			setImageMatrix(matrix);
		}
		return changed;
	}
}
