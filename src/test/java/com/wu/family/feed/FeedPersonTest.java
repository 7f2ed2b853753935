/*
 * Opens FeedPersonActivity in its three modes, always signed in as mum, and checks which posts its
 * list shows. A person's history is chosen by uid and name extras, the collection and the keyword
 * search by a FeedConfig extra. Each test publishes a post that should show and one that should
 * not, opens the screen through open, which waits for the matching row, then asserts the other row
 * is absent and, where there is one, checks the header title.
 */
package com.wu.family.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;

import com.wu.family.R;
import com.wu.family.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** One person's posts, the collection and the search (FeedPersonActivity), opened as their callers open it. */
@RunWith(RobolectricTestRunner.class)
public class FeedPersonTest {
	/**
	 * Set by open and read by the test after it returns.
	 */
	private FeedPersonActivity screen;
	private ListView list;

	@BeforeClass
	public static void family() {
		TestApp.host();
		FeedData.family();
	}

	private static String dad() {
		return FeedData.auth(FeedData.DAD, FeedData.DAD_PASS);
	}

	/** Signed in as mum, opens the screen with the extras and waits for the row that shows text. */
	private void open(Intent extras, String text) {
		TestApp.login(FeedData.MUM, FeedData.MUM_PASS);
		screen = Robolectric.buildActivity(FeedPersonActivity.class,
				extras.setClass(RuntimeEnvironment.getApplication(), FeedPersonActivity.class)).setup().get();
		list = (ListView) screen.findViewById(R.id.listView);
		// Rows load asynchronously; waiting for the expected one means the later assertNull on
		// another row runs against a loaded list.
		TestApp.waitUntil(() -> FeedData.row(list, text) != null);
	}

	private static FeedPersonActivity.FeedConfig config() {
		return new FeedPersonActivity.FeedConfig();
	}

	@Test
	public void familyCardShowsThatPersonsPostsOnly() {
		FeedData.publish(dad(), "blog", "subject", "历史", "message", "爸爸写的旧日记");
		// Both parents post under the same subject; only dad's should appear on his card.
		FeedData.publish(FeedData.auth(FeedData.MUM, FeedData.MUM_PASS), "blog", "subject", "历史", "message", "妈妈写的旧日记");
		// As the family card's history button sends it.
		open(new Intent().putExtra("uid", FeedData.DAD_UID).putExtra("name", "爸爸"), "爸爸写的旧日记");
		// The header joins the name extra with a fixed suffix, so 爸爸 gives 爸爸的历史帖子.
		assertEquals("爸爸的历史帖子", FeedData.text(FeedData.row(list, "的历史帖子"), "的历史帖子").getText().toString());
		assertNull(FeedData.row(list, "妈妈写的旧日记"));
	}

	@Test
	public void collectionShowsTheLikedPosts() {
		String liked = FeedData.publish(dad(), "blog", "subject", "收藏", "message", "被收藏的日记");
		FeedData.publish(dad(), "blog", "subject", "收藏", "message", "没人收藏的日记");
		// Sent as mum with type 1 on the first blog, which is what puts it in her collection.
		FeedData.post("do.php?ac=feedlove", "id", liked, "idtype", "blogid", "type", "1", "m_auth",
				FeedData.auth(FeedData.MUM, FeedData.MUM_PASS));
		FeedPersonActivity.FeedConfig collection = config();
		// One flag on a fresh FeedConfig selects the mode; the search test below sets isSearch and
		// keyword the same way.
		collection.isCollection = true;
		open(new Intent().putExtra("FeedConfig", collection), "被收藏的日记");
		String title = screen.getString(R.string.my_collect);
		assertEquals(title, FeedData.text(FeedData.row(list, title), title).getText().toString());
		assertNull(FeedData.row(list, "没人收藏的日记"));
	}

	@Test
	public void searchFindsThePostsWithTheKeyword() {
		FeedData.publish(dad(), "blog", "subject", "搜索", "message", "夏天吃西瓜");
		FeedData.publish(dad(), "blog", "subject", "搜索", "message", "冬天吃火锅");
		FeedPersonActivity.FeedConfig search = config();
		search.isSearch = true;
		search.keyword = "西瓜";
		// Only the post whose message contains the keyword 西瓜 should load; the other one must not.
		open(new Intent().putExtra("FeedConfig", search), "夏天吃西瓜");
		assertNull(FeedData.row(list, "冬天吃火锅"));
	}
}
