package com.wu.family.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Local photos decoded at display or thumbnail size, and cropped in place to a centred square (avatars). */
@RunWith(RobolectricTestRunner.class)
public class FilesToolTest {

	/** A JPEG, green with a red block over its top left redW x redH. */
	static String photo(String name, int w, int h, int redW, int redH) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.GREEN);
		for (int x = 0; x < redW; x++)
			for (int y = 0; y < redH; y++)
				b.setPixel(x, y, Color.RED);
		return FilesTool.cacheBMP(b, new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getPath());
	}

	static boolean red(Bitmap b, int x, int y) {
		return Color.red(b.getPixel(x, y)) > 200 && Color.green(b.getPixel(x, y)) < 60;
	}

	@Test
	public void photosAreDecodedNoSmallerThanAskedAndCroppedToTheCentre() {
		// Halved while both sides stay at least 600 (150 for a thumbnail).
		String big = photo("big.jpg", 2400, 1200, 0, 0);
		Bitmap shown = FilesTool.scaleImage(big);
		assertEquals(1200, shown.getWidth());
		assertEquals(600, shown.getHeight());
		Bitmap thumb = FilesTool.scaleImageThumb(big);
		assertEquals(300, thumb.getWidth());
		assertEquals(150, thumb.getHeight());

		// A wide photo keeps its middle columns, a tall one its middle rows: of 100 red ones, 50 are left.
		String wide = photo("wide.jpg", 300, 200, 100, 200), tall = photo("tall.jpg", 200, 300, 200, 100);
		FilesTool.cropImage(wide);
		FilesTool.cropImage(tall);
		Bitmap w = BitmapFactory.decodeFile(wide), t = BitmapFactory.decodeFile(tall);
		assertEquals(200, w.getWidth());
		assertEquals(200, w.getHeight());
		assertTrue(red(w, 20, 190));
		assertFalse(red(w, 80, 190));
		assertEquals(200, t.getWidth());
		assertEquals(200, t.getHeight());
		assertTrue(red(t, 190, 20));
		assertFalse(red(t, 190, 80));
	}
}
