package com.wu.family.feed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.media.voice_rcd.AudioRecordView;
import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.audio.SoundRecorder;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Data for the feed tests, made through the stand-in server's endpoints: the data file's accounts
 * feed_mum (uid 51) and feed_dad (uid 52), joined as family, and their posts. Also finds what the
 * screens show.
 */
public final class FeedData {
	static final String MUM = "feed_mum", MUM_PASS = "mum-pass", MUM_UID = "51";
	static final String DAD = "feed_dad", DAD_PASS = "dad-pass", DAD_UID = "52";

	private FeedData() {
	}

	/** The reply of a POST to /dapi/<script>?<query> with the fields (name, value, ...). */
	static JSONObject post(String query, String... fields) {
		try {
			return new JSONObject(NetHelper.post(TestApp.host() + "/dapi/" + query, pairs(fields)));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static List<NameValuePair> pairs(String... fields) {
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		for (int i = 0; i < fields.length; i += 2)
			l.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		return l;
	}

	/** The reply of a GET of /dapi/<script>?<query>. */
	static JSONObject reply(String query) {
		try {
			return new JSONObject(NetHelper.getDateByHttpClient(TestApp.host() + "/dapi/" + query));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The reply's data of a GET of /dapi/<script>?<query>. */
	static Object get(String query) {
		try {
			return reply(query).get("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String auth(String user, String pass) {
		try {
			return post("do.php?ac=login", "username", user, "password", pass).getJSONObject("data").getString("m_auth");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Makes mum and dad family (a request and its agreement); a second call finds them family already. */
	static void family() {
		post("cp.php?ac=friend&op=add", "applyuid", DAD_UID, "m_auth", auth(MUM, MUM_PASS));
		post("cp.php?ac=friend&op=add", "applyuid", MUM_UID, "agreesubmit", "1", "m_auth", auth(DAD, DAD_PASS));
	}

	/** Publishes a post (ac photo, blog, event or video) with the fields; returns its id. */
	static String publish(String auth, String ac, String... fields) {
		String[] all = new String[fields.length + 2];
		System.arraycopy(fields, 0, all, 0, fields.length);
		all[fields.length] = "m_auth";
		all[fields.length + 1] = auth;
		try {
			return post("cp.php?ac=" + ac, all).getJSONObject("data").getString("id");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Uploads a small picture; returns its picid. */
	static String upload(String auth) {
		Bitmap bmp = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		try {
			return new JSONObject(NetHelper.postWithBitmap(TestApp.host() + "/dapi/cp.php?ac=upload",
					pairs("op", "uploadphoto", "m_auth", auth), "Filedata", bmp)).getJSONObject("data").getString("picid");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Uploads a voice clip of two seconds; returns the reply's data (soundid, soundurl). */
	static JSONObject uploadSound(String auth) {
		try {
			File f = File.createTempFile("clip", ".amr");
			Files.write(f.toPath(), "#!AMR\n".getBytes("UTF-8"));
			return new JSONObject(NetHelper.postWithFile(TestApp.host() + "/dapi/cp.php?ac=upload",
					pairs("op", "uploadsound", "soundtime", "2", "m_auth", auth), "Filedata", f, "audio/amr"))
					.getJSONObject("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A photo post with n pictures and the subject as its subject and message; returns its id. */
	static String photo(String auth, String subject, int n) {
		String picids = "";
		for (int i = 0; i < n; i++)
			picids += (i > 0 ? "|" : "") + upload(auth);
		return publish(auth, "photo", "subject", subject, "message", subject, "picids", picids);
	}

	/** Logs mum in and opens the timeline as the main screen's first tab does, showing the row with text. */
	static FeedActivity timeline(String text) {
		Intent main = TestApp.login(MUM, MUM_PASS);
		MainGroupActivity group = Robolectric.buildActivity(MainGroupActivity.class, main).setup().get();
		FeedActivity feed = Robolectric.buildActivity(FeedActivity.class, shadowOf(group).getNextStartedActivity()).setup().get();
		ListView list = (ListView) feed.findViewById(R.id.listView);
		TestApp.waitUntil(() -> row(list, text) != null);
		return feed;
	}

	/** The first shown TextView under root whose text contains s, or null. */
	public static TextView text(View root, String s) {
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().contains(s))
			return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = text(((ViewGroup) root).getChildAt(i), s);
				if (t != null)
					return t;
			}
		return null;
	}

	/** The list's row that shows s, scrolling down the list until it is on screen; null when none does. */
	public static View row(ListView list, String s) {
		for (int pos = 0; pos < list.getCount(); pos++) {
			list.setSelection(pos);
			ShadowLooper.idleMainLooper();
			for (int i = 0; i < list.getChildCount(); i++)
				if (text(list.getChildAt(i), s) != null)
					return list.getChildAt(i);
		}
		return null;
	}

	/**
	 * Holds the record button for over a second: the touches go to the recorder as the button's
	 * touch listener hands them on. The recorder's shadow writes no file, so the file the screen
	 * names for the recording (yyyyMMddHHmmss.amr when the button goes down) is written here.
	 */
	public static void record(AudioRecordView recorder, View button) throws Exception {
		int[] at = new int[2];
		button.getLocationInWindow(at);
		float x = at[0] + button.getWidth() / 2f, y = at[1] + button.getHeight() / 2f;
		SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
		String before = stamp.format(new Date());
		recorder.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (String name : new String[] { before, stamp.format(new Date()) }) {
			File f = new File(SoundRecorder.SOUND_CACHE_PATH + name + ".amr");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), "#!AMR\n".getBytes("UTF-8"));
		}
		Thread.sleep(1100);
		recorder.onTouchEvent(MotionEvent.obtain(0, 1100, MotionEvent.ACTION_UP, x, y, 0));
	}
}
