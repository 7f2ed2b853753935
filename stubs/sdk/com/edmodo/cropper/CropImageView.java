// Stand-in for the maker-changed com.edmodo.cropper.CropImageView (cropper 1.0.1 has no
// getCroppedImage(String)). Built in code, no resources: the image is shown whole and centred, with
// a crop frame over it that the user moves (drag inside) or resizes (drag a corner), kept inside the
// image and, when fixed, at the set aspect ratio. getCroppedImage(path) returns the framed part of
// the shown bitmap; path names the file that bitmap was decoded from (CustomCropActivity passes its
// source, already decoded and EXIF-rotated for display, and writes the result itself), so the crop
// is taken from the shown bitmap and the source file is left untouched.
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class CropImageView extends FrameLayout {
	private ImageView imageView;
	private CropOverlay overlay;
	private Bitmap bitmap;
	private int aspectRatioX = 1;
	private int aspectRatioY = 1;
	private boolean fixAspectRatio;

	/** where the bitmap is drawn, in view coordinates */
	private RectF imageRect = new RectF();
	/** the crop frame, in view coordinates */
	private RectF cropRect = new RectF();

	public CropImageView(Context context) {
		super(context);
		init(context);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		overlay = new CropOverlay(context);
		addView(overlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		imageView.setImageBitmap(bitmap);
		resetCrop();
	}

	public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
		this.aspectRatioX = aspectRatioX;
		this.aspectRatioY = aspectRatioY;
		resetCrop();
	}

	public void setFixedAspectRatio(boolean fixAspectRatio) {
		this.fixAspectRatio = fixAspectRatio;
		resetCrop();
	}

	/**
	 * The part of the shown bitmap inside the crop frame, at the bitmap's resolution.
	 * @param path the file the shown bitmap was decoded from (not written)
	 */
	public Bitmap getCroppedImage(String path) {
		if (bitmap == null || imageRect.width() <= 0)
			return null;
		float scale = bitmap.getWidth() / imageRect.width();
		int x = Math.max(0, Math.round((cropRect.left - imageRect.left) * scale));
		int y = Math.max(0, Math.round((cropRect.top - imageRect.top) * scale));
		int w = Math.min(bitmap.getWidth() - x, Math.round(cropRect.width() * scale));
		int h = Math.min(bitmap.getHeight() - y, Math.round(cropRect.height() * scale));
		return Bitmap.createBitmap(bitmap, x, y, Math.max(w, 1), Math.max(h, 1));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resetCrop();
	}

	/** Frame the largest centred area (at the ratio when fixed), inset by a tenth of the image. */
	private void resetCrop() {
		if (bitmap == null || getWidth() == 0 || getHeight() == 0)
			return;
		Matrix m = new Matrix();
		m.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		m.mapRect(imageRect);
		float w = imageRect.width() * 0.8f;
		float h = imageRect.height() * 0.8f;
		if (fixAspectRatio) {
			float ratio = (float) aspectRatioX / aspectRatioY;
			if (w / h > ratio)
				w = h * ratio;
			else
				h = w / ratio;
		}
		cropRect.set(imageRect.centerX() - w / 2, imageRect.centerY() - h / 2,
				imageRect.centerX() + w / 2, imageRect.centerY() + h / 2);
		overlay.invalidate();
	}

	/** Draws the dimmed surround, the frame and its corners, and moves or resizes the frame. */
	private class CropOverlay extends View {
		private static final int NONE = 0, MOVE = 1, CORNER = 2;
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Path path = new Path();
		private float touchRadius;
		private float minSize;
		private int mode = NONE;
		/** the corner held still while resizing */
		private float fixedX, fixedY;
		private float lastX, lastY;

		CropOverlay(Context context) {
			super(context);
			float density = context.getResources().getDisplayMetrics().density;
			touchRadius = 24 * density;
			minSize = 40 * density;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null)
				return;
			path.reset();
			path.setFillType(Path.FillType.EVEN_ODD);
			path.addRect(imageRect, Path.Direction.CW);
			path.addRect(cropRect, Path.Direction.CW);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xAA000000);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2);
			canvas.drawRect(cropRect, paint);
			paint.setStrokeWidth(8);
			float c = touchRadius / 2;
			float[][] corners = { { cropRect.left, cropRect.top, 1, 1 }, { cropRect.right, cropRect.top, -1, 1 },
					{ cropRect.left, cropRect.bottom, 1, -1 }, { cropRect.right, cropRect.bottom, -1, -1 } };
			for (float[] p : corners) {
				canvas.drawLine(p[0], p[1], p[0] + p[2] * c, p[1], paint);
				canvas.drawLine(p[0], p[1], p[0], p[1] + p[3] * c, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX(), y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mode = NONE;
				float[] xs = { cropRect.left, cropRect.right };
				float[] ys = { cropRect.top, cropRect.bottom };
				for (int i = 0; i < 2; i++) {
					for (int j = 0; j < 2; j++) {
						if (Math.abs(x - xs[i]) < touchRadius && Math.abs(y - ys[j]) < touchRadius) {
							mode = CORNER;
							fixedX = xs[1 - i];
							fixedY = ys[1 - j];
						}
					}
				}
				if (mode == NONE && cropRect.contains(x, y))
					mode = MOVE;
				lastX = x;
				lastY = y;
				return mode != NONE;
			case MotionEvent.ACTION_MOVE:
				if (mode == MOVE)
					move(x - lastX, y - lastY);
				else if (mode == CORNER)
					resize(x, y);
				lastX = x;
				lastY = y;
				invalidate();
				return true;
			default:
				mode = NONE;
				return true;
			}
		}

		private void move(float dx, float dy) {
			dx = Math.max(imageRect.left - cropRect.left, Math.min(dx, imageRect.right - cropRect.right));
			dy = Math.max(imageRect.top - cropRect.top, Math.min(dy, imageRect.bottom - cropRect.bottom));
			cropRect.offset(dx, dy);
		}

		/** The dragged corner goes to (x, y) inside the image; the opposite corner stays. */
		private void resize(float x, float y) {
			x = Math.max(imageRect.left, Math.min(x, imageRect.right));
			y = Math.max(imageRect.top, Math.min(y, imageRect.bottom));
			float w = Math.max(Math.abs(x - fixedX), minSize);
			float h = Math.max(Math.abs(y - fixedY), minSize);
			float sx = x < fixedX ? -1 : 1;
			float sy = y < fixedY ? -1 : 1;
			if (fixAspectRatio) {
				float ratio = (float) aspectRatioX / aspectRatioY;
				// the shorter side sets the size, so the frame stays inside the image
				if (w / h > ratio)
					w = h * ratio;
				else
					h = w / ratio;
			}
			float ex = fixedX + sx * w;
			float ey = fixedY + sy * h;
			if (ex < imageRect.left || ex > imageRect.right || ey < imageRect.top || ey > imageRect.bottom)
				return;
			cropRect.set(Math.min(fixedX, ex), Math.min(fixedY, ey), Math.max(fixedX, ex), Math.max(fixedY, ey));
		}
	}
}
