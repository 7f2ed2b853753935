/*
 * Pixel and layout helpers. dip2px converts sizes, and the other methods set an ImageView's or a
 * Gallery's layout params from a bitmap's aspect ratio or from the space available. Widths fall
 * back to the screen width when the view has not been measured.
 */
package com.wu.family.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * 尺寸与布局参数工具
 */
public class DisplayUtil {

	/**
	 * dip转px
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// The 0.5 rounds to the nearest pixel: 33 dip at density 1.5 is 49.5, and adding 0.5 gives
		// 50.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * 私信图片:按图片比例设置宽高,长边为120dip
	 */
	public static void setMsgImageLParamsByBitmap(Context context, ImageView iv, Bitmap bitmap) {
		int max = dip2px(context, 120);
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		// For example, a 1200x800 bitmap with max 180 gives width 180 and height 180*800/1200 =
		// 120. Multiplying before dividing keeps the integer result exact enough.
		if (bitmap.getWidth() >= bitmap.getHeight()) {
			lp.width = max;
			lp.height = max * bitmap.getHeight() / bitmap.getWidth();
		} else {
			lp.height = max;
			lp.width = max * bitmap.getWidth() / bitmap.getHeight();
		}
		iv.setLayoutParams(lp);
	}

	/**
	 * 动态图片:宽度不变(未测量时取屏幕宽),高度按图片比例
	 */
	public static void setFeedImageLParamsByBitmap(Context context, ImageView iv, Bitmap bitmap) {
		int width = iv.getWidth() > 0 ? iv.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
		ViewGroup.LayoutParams lp = iv.getLayoutParams();
		// For example, a width of 720 and a 400x300 bitmap give a height of 720*300/400 = 540.
		lp.height = width * bitmap.getHeight() / bitmap.getWidth();
		iv.setLayoutParams(lp);
	}

	/**
	 * Gallery默认把选中项居中,用负的左边距把第一项移到左边
	 * @param parentView Gallery所在的区域,未测量时取屏幕宽
	 * @param itemWidth 每项宽度(px)
	 * @param spacing 项间距(px)
	 */
	public static void alignGalleryToLeft(Context context, View parentView, Gallery gallery, int itemWidth, int spacing) {
		int galleryWidth = parentView.getWidth() > 0 ? parentView.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
		int offset;
		// For example, a 720 px area, 200 px items and 10 px spacing give 720-200-20 = 500, so the
		// left margin is -500. In a 180 px area the offset is 90-100-10 = -20, so the margin is
		// +20.
		if (galleryWidth <= itemWidth) {
			offset = galleryWidth / 2 - itemWidth / 2 - spacing;
		} else {
			offset = galleryWidth - itemWidth - 2 * spacing;
		}
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) gallery.getLayoutParams();
		// Only the left margin changes; the other margins are kept.
		mlp.setMargins(-offset, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);
		gallery.setLayoutParams(mlp);
	}
}
