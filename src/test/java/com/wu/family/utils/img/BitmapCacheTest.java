package com.wu.family.utils.img;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.wu.family.TestApp;
import com.wu.family.stub.Store;
import com.wu.family.utils.ze.LoadBitmapMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The picture cache of the network image managers (AbsBitmapMgr): memory, then the file under /family/.picCache/
 * (a serialized byte[] of JPEG data), then the network (the stand-in server's /pic/).
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {
	LoadBitmapMgr mgr;
	String url;
	File file;

	@Before
	public void fresh() {
		mgr = LoadBitmapMgr.getInstance();
		url = TestApp.host() + "/pic/cachetest" + System.nanoTime() + ".png";
		file = new File(AbsBitmapMgr.PIC_CACHE_PATH + mgr.formatString(url));
		file.getParentFile().mkdirs();
	}

	ImageView view() {
		return new ImageView(RuntimeEnvironment.getApplication());
	}

	/** What the default callback put in the view, waiting for it. */
	static Bitmap shown(ImageView v) {
		TestApp.waitUntil(() -> v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap() != null);
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	/** The JPEG bytes in the cache file, or null while it is missing or being written. */
	byte[] cached() {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (byte[]) in.readObject();
		} catch (Exception e) {
			return null;
		}
	}

	void cache(byte[] content, boolean serialized) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			if (serialized) {
				ObjectOutputStream o = new ObjectOutputStream(out);
				o.writeObject(content);
				o.flush();
			} else {
				out.write(content);
			}
		}
	}

	@Test
	public void aDownloadedPictureIsKeptOnDiskAndServedFromThereOnceMemoryIsCleared() throws Exception {
		ImageView first = view();
		assertNull(mgr.loadBitmap(url, first, null));
		assertEquals(Store.PIC_W, shown(first).getWidth());
		TestApp.waitUntil(() -> cached() != null);
		Bitmap onDisk = mgr.ByteArray2Bitmap(cached());
		assertEquals(Store.PIC_W, onDisk.getWidth());
		assertEquals(Store.PIC_H, onDisk.getHeight());

		// Memory first: handed back at once.
		ImageView again = view();
		assertSame(shown(first), mgr.loadBitmap(url, again, null));
		assertSame(shown(first), shown(again));

		// Then the file: another picture put there is the one shown, the server is not asked.
		cache(mgr.bitmap2ByteArray(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)), true);
		AbsBitmapMgr.imageCache.remove(url);
		ImageView fromDisk = view();
		assertNull(mgr.loadBitmap(url, fromDisk, null));
		assertEquals(30, shown(fromDisk).getWidth());
		assertEquals(20, shown(fromDisk).getHeight());
	}

	@Test
	public void aTruncatedCacheFileIsDroppedAndTheNextLoadDownloadsAgain() throws Exception {
		cache(new byte[0], false);
		mgr.loadBitmap(url, view(), null);
		TestApp.waitUntil(() -> !file.exists());

		ImageView next = view();
		mgr.loadBitmap(url, next, null);
		assertEquals(Store.PIC_W, shown(next).getWidth());
		TestApp.waitUntil(() -> cached() != null);
	}
}
