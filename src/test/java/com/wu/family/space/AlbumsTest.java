/*
 * Tests the album screens against the test server: the album tab reached through
 * MainGroupActivity, a family member's albums, and two older list screens. Rows are found with
 * row(), which lays the ListView out tall and polls until a shown row carries the wanted name.
 * openAlbums() also waits for a known album, so every test that uses it starts with the list
 * loaded. Actions go through clicks, dialogs and toasts, and albumsOnServer() reads the server's
 * album list to check that creating and deleting an album took effect there.
 */
package com.wu.family.space;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.dailytopic.SpaceWaterfallActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The album tab (SpaceFavoritesActivity), a family member's albums and the older space screen, as user 1201. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {
	/**
	 * Most tests log in with this number; placeViewLeavesTheDefaultViewItsAlbums uses another
	 * number with the same password.
	 */
	static final String ME = "13800001201", PASS = "space-pass";

	@BeforeClass
	public static void server() {
		TestApp.host();
	}

	/** Logs in, opens the album tab of the main screen and waits for the albums. */
	static SpaceFavoritesActivity openAlbums() {
		SpaceFavoritesActivity albums = albumsTab(TestApp.login(ME, PASS));
		row(albums, "海边旅行");
		return albums;
	}

	/** Opens the album tab of the main screen that a login opened. */
	public static SpaceFavoritesActivity albumsTab(Intent main) {
		MainGroupActivity group = Robolectric.buildActivity(MainGroupActivity.class, main).setup().get();
		// Takes the intent started first, so the next one read below is the album tab's.
		shadowOf(group).getNextStartedActivity(); // the timeline tab, opened at start
		ViewGroup root = (ViewGroup) ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(0)).getChildAt(1).performClick();
		Intent tab = shadowOf(group).getNextStartedActivity();
		assertEquals(SpaceFavoritesActivity.class.getName(), tab.getComponent().getClassName());
		return Robolectric.buildActivity(SpaceFavoritesActivity.class, tab).setup().get();
	}

	/** Waits for the list row that shows this album name (the list laid out tall enough for every row). */
	public static View row(Activity a, String name) {
		ListView list = a.findViewById(R.id.listView);
		// A one-element array carries the matching row out of the lambda.
		View[] found = new View[1];
		TestApp.waitUntil(() -> {
			// An exact 480 by 4000 layout gives the list room to create a view for every row, not
			// only the rows a default-sized screen would hold.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 4000);
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView tv = list.getChildAt(i).findViewById(R.id.tvSpaceName);
				if (tv == null) // the Instagram album
					tv = list.getChildAt(i).findViewById(R.id.instagramtvSpaceName);
				// A row only counts if it is shown; the assignment yields true because the child
				// is non-null, which ends the wait.
				if (tv != null && tv.getText().toString().equals(name) && list.getChildAt(i).isShown())
					return (found[0] = list.getChildAt(i)) != null;
			}
			return false;
		});
		return found[0];
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static JSONArray albumsOnServer() throws Exception {
		String auth = TestApp.auth(ME, PASS);
		return TestApp.call("space.php?do=favorites&m_auth=" + auth).getJSONObject("data").getJSONArray("albums");
	}

	@Test
	public void albumsByTagAndByTimeWithCovers() {
		SpaceFavoritesActivity albums = openAlbums();
		View beach = row(albums, "海边旅行");
		// The album row's photo count reads "2张".
		assertEquals("2张", text(beach, R.id.tvPhoto));
		ImageView cover = beach.findViewById(R.id.ivSpaceIcon);
		// The cover counts as loaded only once the ImageView holds a BitmapDrawable.
		TestApp.waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable);

		// Grouped by time, the rows are named by date: today's row must exist, and opening it
		// hands the waterfall that date as tagid with tagtype "time".
		albums.findViewById(R.id.ivTime).performClick();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		View day = row(albums, today);
		day.performClick();
		Intent waterfall = shadowOf(albums).getNextStartedActivity();
		assertEquals(SpaceWaterfallActivity.class.getName(), waterfall.getComponent().getClassName());
		assertEquals(today, waterfall.getStringExtra("tagid"));
		assertEquals("time", waterfall.getStringExtra("tagtype"));

		albums.findViewById(R.id.tvMonth).performClick();
		// Grouped by month, the row name is the yyyy-MM prefix of today's date.
		row(albums, today.substring(0, 7));
	}

	@Test
	public void openingAnAlbum() {
		SpaceFavoritesActivity albums = openAlbums();
		row(albums, "海边旅行").performClick();
		Intent waterfall = shadowOf(albums).getNextStartedActivity();
		assertEquals(SpaceWaterfallActivity.class.getName(), waterfall.getComponent().getClassName());
		assertEquals("1211", waterfall.getStringExtra("tagid"));
		assertEquals("海边旅行", waterfall.getStringExtra("tagname"));

		// An empty album of one's own offers to post photos instead.
		row(albums, "空相册").performClick();
		// A null next intent shows that no waterfall opened; a dialog titled as an empty space
		// appears instead.
		assertNull(shadowOf(albums).getNextStartedActivity());
		assertEquals("此空间内容为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void creatingAnAlbum() throws Exception {
		SpaceFavoritesActivity albums = openAlbums();
		// The clickable tail row is the parent of llTail.
		View tail = ((View) albums.findViewById(R.id.llTail).getParent());
		tail.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("周末野餐");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the new album's row before reading the toast.
		row(albums, "周末野餐");
		assertEquals(albums.getString(R.string.creat_space_success), ShadowToast.getTextOfLatestToast());
		assertTrue(albumsOnServer().toString().contains("周末野餐"));

		// A name already shown is refused without a request.
		tail.performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("海边旅行");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so any toast posted by the refusal is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(albums.getString(R.string.space_exist_tips), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void placeViewLeavesTheDefaultViewItsAlbums() {
		String aunt = "13800001203";
		// The aunt posts a diary carrying both an address and a tag, so one post gives a tag album
		// and a place row.
		TestApp.call("cp.php?ac=blog", "subject", "公园", "message", "在公园", "address", "人民公园", "tags", "公园相册",
				"m_auth", TestApp.auth(aunt, PASS));
		SpaceFavoritesActivity albums = albumsTab(TestApp.login(aunt, PASS));
		row(albums, "公园相册");
		albums.findViewById(R.id.ivLoction).performClick(); // 地点
		row(albums, "人民公园");
		albums.findViewById(R.id.ivDefault).performClick(); // 默认
		row(albums, "公园相册");
	}

	@Test
	public void deletingAnAlbum() throws Exception {
		SpaceFavoritesActivity albums = openAlbums();
		// A long click opens a menu whose item 0 deletes the album; the success toast is polled
		// because the request finishes later.
		row(albums, "要删的相册").performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(0);
		TestApp.waitUntil(() -> "删除成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(albumsOnServer().toString().contains("要删的相册"));
	}

	@Test
	public void aFamilyMembersAlbums() {
		// As the family card opens them (MoreFamilyCardActivity).
		TestApp.login(ME, PASS);
		Intent intent = new Intent().putExtra("uid", "1202");
		Activity a = Robolectric.buildActivity(SpaceFavoritesPersonActivity.class, intent).setup().get();
		assertEquals("1张", text(row(a, "爸爸的菜园"), R.id.tvPhoto));
	}

	@Test
	public void olderSpaceScreensListAlbums() {
		TestApp.login(ME, PASS);
		Activity mine = Robolectric.buildActivity(SpaceOldActivity.class).setup().get();
		assertEquals("照片:  2张", text(row(mine, "海边旅行"), R.id.tvPhoto));
		assertFalse(TestApp.asksForMore(mine.findViewById(R.id.listView))); // fewer than a page of 10
		Activity theirs = Robolectric.buildActivity(SpacePersonOldActivity.class, new Intent().putExtra("uid", "1202"))
				.setup().get();
		assertEquals("照片:  1张", text(row(theirs, "爸爸的菜园"), R.id.tvPhoto));
		assertFalse(TestApp.asksForMore(theirs.findViewById(R.id.listView)));
	}
}
