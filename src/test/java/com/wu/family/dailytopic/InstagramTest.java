/*
 * Drives the Instagram path end to end: a sign-in with an unbound id is refused with a toast, then
 * a bound sign-in reaches the main screen. From there the albums tab opens the Instagram
 * waterfall, a photo opens the local image viewer, its repost button starts the compose screen,
 * and compose opens the viewer again. The app reads the photo list and the account id from the
 * system properties family.instagram.media and family.instagram.id. Each screen is built from the
 * intent the previous one started, taken with getNextStartedActivity.
 */
package com.wu.family.dailytopic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eldevan.instagram.InstagramLoginActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.feed.FeedDetailImageLocalActivity;
import com.wu.family.feed.InstaLoadImageMgr;
import com.wu.family.login.LoginActivity;
import com.wu.family.publish.PublishActivity;
import com.wu.family.space.AlbumsTest;
import com.wu.family.space.SpaceFavoritesActivity;

import java.io.File;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstagramTest {

	@BeforeClass
	public static void server() {
		// Runs TestApp.host() once before any test in the class; the test later builds its photo
		// URLs from the same host.
		TestApp.host();
	}

	@After
	public void noMedia() {
		// System properties last for the whole JVM, so both are cleared after each test; a
		// leftover family.instagram.id would make a later sign-in use that id instead of the
		// default account.
		System.clearProperty("family.instagram.media");
		System.clearProperty("family.instagram.id");
	}

	@Test
	public void instagramSignInShowsItsAlbumWhosePhotosOpenAndGoToPublish() {
		// The stand-in account's two photos, on the stand-in server under an Instagram-like path.
		String p1 = TestApp.host() + "/pic/scontent.cdninstagram.com/p1.jpg";
		String p2 = TestApp.host() + "/pic/scontent.cdninstagram.com/p2.jpg";
		// The URLs are joined by '|' in order, so p1 is the photo at index 0 and p2 the one at
		// index 1, which the viewer check below relies on.
		System.setProperty("family.instagram.media", p1 + "|" + p2);
		System.setProperty("family.instagram.id", "INSTAGRAM0099"); // no account holds it
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.llInstagram).performClick();
		Activity signIn = Robolectric.buildActivity(InstagramLoginActivity.class, shadowOf(login).getNextStartedActivity())
				.setup().get();
		signIn.findViewById(R.id.btnLogin).performClick();
		// The first click must end on the toast and start nothing, so that the activity started by
		// the second click is the main screen.
		TestApp.waitUntil(() -> "该Instagram账号还没有绑定我家账号".equals(ShadowToast.getTextOfLatestToast()));

		// The stand-in's default account, bound to account 97: the albums tab shows its Instagram album.
		System.clearProperty("family.instagram.id");
		signIn.findViewById(R.id.btnLogin).performClick();
		Intent[] main = new Intent[1];
		// A one-element array lets the lambda keep the started intent, because a lambda cannot
		// assign a local variable; polling stops at the first non-null intent.
		TestApp.waitUntil(() -> (main[0] = shadowOf(signIn).getNextStartedActivity()) != null);
		SpaceFavoritesActivity albums = AlbumsTest.albumsTab(main[0]);
		AlbumsTest.row(albums, "Instagram").performClick();
		Intent intent = shadowOf(albums).getNextStartedActivity();
		SpaceWaterfallInstagramActivity a = Robolectric.buildActivity(SpaceWaterfallInstagramActivity.class, intent)
				.setup().get();
		ViewGroup container = (ViewGroup) a.findViewById(R.id.waterfall_container);
		// Two tiles for the two URLs in the media property, and the count label must show the same
		// number.
		TestApp.waitUntil(() -> WaterfallTest.items(container) == 2);
		assertEquals("2张", ((TextView) a.findViewById(R.id.tvPhotoCount)).getText().toString());
		SpaceFlowInstagramView item = (SpaceFlowInstagramView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
		item.performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(FeedDetailImageLocalActivity.class.getName(), view.getComponent().getClassName());
		// The tile's flow id is its position in the media list, so it must equal the viewer's
		// showIndex and it picks which URL the viewer loads.
		int index = item.getFlowTag().getFlowId();
		assertEquals(index, view.getIntExtra("showIndex", -1));

		// The viewer loads the photo through InstaLoadImageMgr, which keeps it for publishing.
		FeedDetailImageLocalActivity viewer = Robolectric.buildActivity(FeedDetailImageLocalActivity.class, view)
				.setup().get();
		String url = index == 0 ? p1 : p2;
		// The cache file is named by InstaLoadImageMgr.formatString of the URL under
		// PIC_CACHE_PATH; its existence shows the viewer fetched the picture before repost is
		// pressed.
		File cached = new File(InstaLoadImageMgr.PIC_CACHE_PATH + InstaLoadImageMgr.formatString(url));
		TestApp.waitUntil(cached::exists);
		viewer.findViewById(R.id.btnRepost).performClick();
		Intent publish = shadowOf(viewer).getNextStartedActivity();
		// The compose intent must carry the insta flag and the same URL as the first photourls
		// entry.
		assertTrue(publish.getBooleanExtra("insta", false));
		assertEquals(url, publish.getStringArrayListExtra("photourls").get(0));

		// Viewing it large from the compose screen uses the Instagram viewer again.
		PublishActivity compose = Robolectric.buildActivity(PublishActivity.class, publish).setup().get();
		// showPicClickMenu(0) opens a dialog for the first picture, and its item 0 starts the
		// large view. That intent uses the key instagram, not the compose intent's insta.
		compose.showPicClickMenu(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent large = shadowOf(compose).getNextStartedActivity();
		assertEquals(FeedDetailImageLocalActivity.class.getName(), large.getComponent().getClassName());
		assertTrue(large.getBooleanExtra("instagram", false));
	}
}
