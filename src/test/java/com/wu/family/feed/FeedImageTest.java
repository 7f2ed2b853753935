/*
 * Drives the three photo viewers through Robolectric, after class-wide setup by TestApp.host and
 * FeedData.family. Each test opens a viewer from the intent its caller would send, captured from a
 * timeline row or the detail screen or built by hand, and checks how many photos the gallery's
 * adapter holds. It then presses download or repost and checks the toast or the intent that
 * follows. The shared reposted helper follows a repost click into PublishActivity, checks that it
 * opened in repost mode, and returns the RepostFeed extra so each test can check the post id,
 * author and photo count.
 */
package com.wu.family.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wu.family.LaunchNewActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.model.AudioPhoto;
import com.wu.family.model.RepostFeed;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.ze.LoadBitmapMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The photo viewers: a post's gallery (FeedImageActivity), the detail's (FeedDetailImageActivity), the publisher's (FeedDetailImageLocalActivity). */
@RunWith(RobolectricTestRunner.class)
public class FeedImageTest {

	/**
	 * Runs once for the class; host setup comes before FeedData.family, whose accounts the tests
	 * below post and sign in with.
	 */
	@BeforeClass
	public static void family() {
		TestApp.host();
		FeedData.family();
	}

	/**
	 * Dad's auth, passed to FeedData's publishing calls so the posts are his and a viewer signed
	 * in as someone else may repost them.
	 */
	private static String dad() {
		return FeedData.auth(FeedData.DAD, FeedData.DAD_PASS);
	}

	/** The viewer's repost opens the publisher in repost mode with the post: returns what it was given. */
	private static RepostFeed reposted(android.app.Activity viewer) {
		viewer.findViewById(R.id.btnRepost).performClick();
		// The click only queues the intent on the shadow; building PublishActivity from it proves
		// the intent is enough to open the publisher with the repost title.
		Intent publish = shadowOf(viewer).getNextStartedActivity();
		PublishActivity p = Robolectric.buildActivity(PublishActivity.class, publish).setup().get();
		assertEquals(p.getString(R.string.repulish_txt), ((TextView) p.findViewById(R.id.tvTitle)).getText().toString());
		// Read from the same intent, so the caller checks exactly what the viewer sent.
		return (RepostFeed) publish.getSerializableExtra("RepostFeed");
	}

	@Test
	public void timelinePhotoOpensTheGalleryThatSavesAndReposts() {
		String id = FeedData.photo(dad(), "两张全家福", 2);
		FeedActivity feed = FeedData.timeline("两张全家福");
		// Tapping the row's second picture view should open the gallery at index 1, which the
		// selected-position assert checks.
		FeedData.row((ListView) feed.findViewById(R.id.listView), "两张全家福").findViewById(R.id.item3pic2).performClick();
		FeedImageActivity viewer = Robolectric.buildActivity(FeedImageActivity.class,
				shadowOf(feed).getNextStartedActivity()).setup().get();
		AdapterView<?> gallery = (AdapterView<?>) viewer.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		assertEquals(1, gallery.getSelectedItemPosition());

		String url = viewer.getIntent().getStringArrayListExtra("photoUrls").get(1);
		// Waits until LoadBitmapMgr returns a bitmap for the shown photo's URL, so the photo is
		// loaded before download is pressed and the success toast can be expected; the new
		// ImageView is only a target for the call.
		TestApp.waitUntil(() -> LoadBitmapMgr.getInstance().loadBitmap(url, new ImageView(viewer), null) != null);
		viewer.findViewById(R.id.btnDownload).performClick();
		assertEquals("已经下载到sdcard/family/Image/文件夹", ShadowToast.getTextOfLatestToast());

		// The gallery sits on the second photo, but the repost still carries both URLs of the
		// post.
		RepostFeed repost = reposted(viewer);
		assertEquals(id, repost.getId());
		assertEquals(FeedData.DAD_UID, repost.getUser().getUid());
		assertEquals(2, repost.getPhotoUrls().size());
	}

	@Test
	public void ownPhotoIsNotReposted() {
		// Mum is signed in and the extras name her uid, so the viewer is looking at her own photo.
		TestApp.login(FeedData.MUM, FeedData.MUM_PASS);
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(TestApp.host() + "/pic/own.png");
		// The extras a timeline row sends for mum's own photo.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedImageActivity.class)
				.putExtra("uid", FeedData.MUM_UID).putExtra("idtype", "photoid").putExtra("showIndex", 0)
				.putExtra("photoid", "1").putExtra("message", "我的照片").putExtra("AudioPhoto", new AudioPhoto())
				.putStringArrayListExtra("photoUrls", urls);
		FeedImageActivity viewer = Robolectric.buildActivity(FeedImageActivity.class, intent).setup().get();
		viewer.findViewById(R.id.btnRepost).performClick();
		// The refusal is only a toast; nothing is started, so getNextStartedActivity returns null.
		assertEquals("亲！不能转采自己的帖子哦！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(viewer).getNextStartedActivity());
	}

	@Test
	public void detailPhotosOpenTheDetailGalleryThatReposts() {
		String id = FeedData.photo(dad(), "详情里的三张", 3);
		// Posted as dad and viewed as mum, so repost is allowed here.
		TestApp.login(FeedData.MUM, FeedData.MUM_PASS);
		FeedDetailActivity detail = Robolectric.buildActivity(FeedDetailActivity.class,
				new Intent().putExtra("id", id).putExtra("idtype", "photoid").putExtra("uid", FeedData.DAD_UID))
				.setup().get();
		// The show-all view is found only once the detail has loaded, so the click waits for it.
		TestApp.waitUntil(() -> detail.findViewById(R.id.ivShowAll) != null);
		detail.findViewById(R.id.ivShowAll).performClick();
		FeedDetailImageActivity viewer = Robolectric.buildActivity(FeedDetailImageActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		// The detail viewer's gallery has the id mygallery; three photos posted give three adapter
		// items.
		assertEquals(3, ((AdapterView<?>) viewer.findViewById(R.id.mygallery)).getAdapter().getCount());

		RepostFeed repost = reposted(viewer);
		assertEquals(id, repost.getId());
		assertEquals(FeedData.DAD_UID, repost.getUser().getUid());
		assertEquals(3, repost.getPhotoUrls().size());
	}

	@Test
	public void publisherPhotosOpenTheLocalGalleryThatPublishesTheShownOne() throws Exception {
		// The launch screen measures the screen that the gallery sizes its photos by.
		Robolectric.buildActivity(LaunchNewActivity.class).setup();
		TestApp.login(FeedData.MUM, FeedData.MUM_PASS);
		ArrayList<String> paths = new ArrayList<String>();
		// Writes two real 80x60 JPEGs to the cache directory so the local gallery has files it can
		// decode.
		for (String name : new String[] { "a.jpg", "b.jpg" }) {
			File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
			FileOutputStream out = new FileOutputStream(f);
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			paths.add(f.getPath());
		}
		// The extras the publisher sends when one of its photos is tapped.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedDetailImageLocalActivity.class)
				.putExtra("showIndex", 1).putExtra("photoUrls", paths).putExtra("instagram", false)
				.putExtra("AudioPhoto", new AudioPhoto());
		FeedDetailImageLocalActivity viewer = Robolectric.buildActivity(FeedDetailImageLocalActivity.class, intent).setup().get();
		assertEquals(2, ((AdapterView<?>) viewer.findViewById(R.id.mygallery)).getAdapter().getCount());

		// Here repost publishes only the shown photo: with showIndex 1, photourls holds just
		// paths[1], which is paths.subList(1, 2), and pidtype is photoid.
		viewer.findViewById(R.id.btnRepost).performClick();
		Intent publish = shadowOf(viewer).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), publish.getComponent().getClassName());
		assertEquals("photoid", publish.getStringExtra("pidtype"));
		assertEquals(paths.subList(1, 2), publish.getStringArrayListExtra("photourls"));
	}
}
