/*
 * Adds one hook to CustomPhotoView: setClickBack wraps a ClickBack in a click listener.
 */
package com.wu.family.dailytopic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norrivex.view.CustomPhotoView;

/**
 * 看大图用的可缩放图片，就是 CustomPhotoView；单击时回调 ClickBack.myclick()。
 */
public class ZoomImageView extends CustomPhotoView {

	public interface ClickBack {
		void myclick();
	}

	public ZoomImageView(Context context) {
		super(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setClickBack(final ClickBack clickBack) {
		// A View keeps one click listener, so this replaces any listener set earlier, and a later
		// setOnClickListener replaces this one.
		setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clickBack.myclick();
			}
		});
	}
}
