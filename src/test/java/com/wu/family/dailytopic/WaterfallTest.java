/*
 * Checks that two album waterfalls load their photos a page at a time and open a photo. One is a
 * server album in SpaceWaterfallActivity and the other is the phone's photos in
 * SpaceWaterfallLocalActivity, read through a content provider that returns a fixed cursor. Each
 * test starts the screen with the extras the albums tab would send and waits for the first page to
 * fill the columns. It then scrolls far past the bottom to pull the next page, clicks the first
 * tile and checks the started intent. items() is shared with InstagramTest to count tiles across
 * columns.
 */
package com.wu.family.dailytopic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wu.family.FamilyApplication;
import com.wu.family.R;
import com.wu.family.QueryProvider;
import com.wu.family.TestApp;
import com.wu.family.feed.FeedDetailImageLocalActivity;
import com.wu.family.space.SpaceDetailActivity;
import com.wu.family.views.MyScrollView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {

	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	/** The items shown in a waterfall's columns. */
	static int items(ViewGroup container) {
		// Each child of the container is a column and each column's children are tiles, so the sum
		// over columns is the number of tiles shown; an empty container gives 0.
		int n = 0;
		for (int i = 0; i < container.getChildCount(); i++)
			n += ((ViewGroup) container.getChildAt(i)).getChildCount();
		return n;
	}

	@Test
	public void albumPhotosPageAtTheBottomAndOpen() {
		// As the albums tab opens an album (SpaceListAdapter).
		Intent intent = new Intent().putExtra("uid", "71").putExtra("tagid", "19071").putExtra("tagname", "宝宝的相册")
				.putExtra("tagtype", "album");
		SpaceWaterfallActivity a = Robolectric.buildActivity(SpaceWaterfallActivity.class, intent).setup().get();
		ViewGroup container = (ViewGroup) a.findViewById(R.id.waterfall_container);
		// The album holds 11 photos but the first page fills only 10.
		TestApp.waitUntil(() -> items(container) == 10);
		assertEquals("11张", ((TextView) a.findViewById(R.id.tvPhotoCount)).getText().toString());
		LazyScrollView scroll = (LazyScrollView) a.findViewById(R.id.waterfall_scroll);
		// 100000 is far beyond the content height, so the scroll view settles at its bottom, which
		// makes the waterfall load the 11th photo.
		scroll.scrollTo(0, 100000);
		TestApp.waitUntil(() -> items(container) == 11);

		// The first tile of the first column; its view id is the index that the click sends to the
		// detail screen.
		SpaceFlowView item = (SpaceFlowView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
		item.performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(SpaceDetailActivity.class.getName(), detail.getComponent().getClassName());
		int index = detail.getIntExtra("index", -1);
		assertEquals(item.getId(), index);
		// The detail list kept on FamilyApplication must hold, at that index, the same subject the
		// tile shows, which ties the index extra to the tile.
		assertEquals(((TextView) item.findViewById(R.id.tvName)).getText().toString(),
				((FamilyApplication) a.getApplication()).getSpaceDetailList().get(index).get("subject"));
	}

	/** The phone's photo index (MediaStore), as the local waterfall queries it. */
	public static class Photos extends QueryProvider {
		/**
		 * Static so the test can fill it before Robolectric creates the provider; every query
		 * returns this same cursor, whatever the uri, projection or selection.
		 */
		static MatrixCursor rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return rows;
		}
	}

	@Test
	public void localPhotosPageAtTheBottomAndOpen() throws Exception {
		// 25 photos on the phone: a page of 20 and five more.
		Photos.rows = new MatrixCursor(new String[] { Media._ID, Media.DISPLAY_NAME, Media.DATA, Media.SIZE,
				Media.DATE_MODIFIED });
		File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dcim.mkdirs();
		for (int i = 0; i < 25; i++) {
			File f = new File(dcim, "IMG_" + i + ".jpg");
			FileOutputStream out = new FileOutputStream(f);
			// Each row points at a real 160 by 120 JPEG so the screen has a file to decode.
			// DATE_MODIFIED is 1000 - i, falling as i rises: IMG_0 gets 1000 and IMG_24 gets 976.
			Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			Photos.rows.addRow(new Object[] { i, f.getName(), f.getPath(), f.length(), 1000 - i });
		}
		// MediaStore's authority is media, so the screen's image query reaches Photos.
		Robolectric.setupContentProvider(Photos.class, "media");
		// As the albums tab opens the local album (SpaceFavoritesActivity).
		Intent intent = new Intent().putExtra("uid", "71").putExtra("tagid", "").putExtra("tagname", "本地相册");
		SpaceWaterfallLocalActivity a = Robolectric.buildActivity(SpaceWaterfallLocalActivity.class, intent).setup()
				.get();
		// The label shows all 25 right after setup, while the columns hold 20 at first and the
		// other five only after the scroll.
		assertEquals("25张", ((TextView) a.findViewById(R.id.tvPhotoCount)).getText().toString());
		MyScrollView scroll = (MyScrollView) a.findViewById(R.id.my_scroll_view);
		// The scroll view's single child holds the columns, so items() counts the tiles under it.
		ViewGroup columns = (ViewGroup) scroll.getChildAt(0);
		TestApp.waitUntil(() -> items(columns) == 20);
		scroll.scrollTo(0, 100000);
		TestApp.waitUntil(() -> items(columns) == 25);

		((ViewGroup) columns.getChildAt(0)).getChildAt(0).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(FeedDetailImageLocalActivity.class.getName(), detail.getComponent().getClassName());
		// Clicking the first tile of the first column opens the viewer at index 0.
		assertEquals(0, detail.getIntExtra("showIndex", -1));
	}
}
