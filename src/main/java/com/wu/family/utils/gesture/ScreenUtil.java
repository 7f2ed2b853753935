/*
 * Reads the display width in pixels from the context's resources into a Screen holder; no other
 * dimension is filled in.
 */
package com.wu.family.utils.gesture;

import android.content.Context;

public class ScreenUtil {

	public static Screen getScreenPix(Context context) {
		Screen screen = new Screen();
		screen.widthPixels = context.getResources().getDisplayMetrics().widthPixels;
		return screen;
	}

	public static class Screen {
		public int widthPixels;
	}
}
