package com.wu.family.publish;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.wu.family.LaunchNewActivity;
import com.wu.family.QueryProvider;
import com.wu.family.TestApp;
import com.wu.family.utils.NetHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Data for the publish tests: the data file's accounts pub_mum (uid 61, album 家庭相册) and pub_dad
 * (uid 62), joined as family through the stand-in server's endpoints, and pictures on the device.
 */
final class PublishData {
	static final String MUM = "pub_mum", MUM_PASS = "mum-pass", MUM_UID = "61";
	static final String DAD = "pub_dad", DAD_PASS = "dad-pass", DAD_UID = "62";

	private PublishData() {
	}

	/** The app starts at its launch screen (which keeps the preferences the album picker reads), then mum logs in. */
	static void start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildActivity(LaunchNewActivity.class).setup();
		idle(2100);
		// the launch screen's next screen, which the login below does not go through
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
		TestApp.login(MUM, MUM_PASS);
	}

	/** The reply of a request to /dapi/<query>, a POST of the fields (name, value, ...) or a GET without. */
	static JSONObject call(String query, String... fields) {
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		for (int i = 0; i < fields.length; i += 2)
			l.add(new BasicNameValuePair(fields[i], fields[i + 1]));
		String url = TestApp.host() + "/dapi/" + query;
		try {
			return new JSONObject(fields.length > 0 ? NetHelper.post(url, l) : NetHelper.getDateByHttpClient(url));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String auth(String user, String pass) {
		try {
			return call("do.php?ac=login", "username", user, "password", pass).getJSONObject("data").getString("m_auth");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Makes mum and dad family (a request and its agreement); a second call finds them family already. */
	static void family() {
		call("cp.php?ac=friend&op=add", "applyuid", DAD_UID, "m_auth", auth(MUM, MUM_PASS));
		call("cp.php?ac=friend&op=add", "applyuid", MUM_UID, "agreesubmit", "1", "m_auth", auth(DAD, DAD_PASS));
	}

	/** One post as the detail screen reads it (space.php?do=<type>&id=). */
	static JSONObject detail(String type, String id) {
		try {
			return call("space.php?do=" + type + "&id=" + id + "&m_auth=" + auth(MUM, MUM_PASS)).getJSONObject("data");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A w x h JPEG written on the device's storage; returns its path. */
	static String jpeg(String name, int w, int h) {
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		f.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(f);
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return f.getAbsolutePath();
	}

	/** The device's picture library (MediaStore's provider) holding these pictures, newest first. */
	static void library(String... paths) {
		Library.paths = paths;
		Robolectric.buildContentProvider(Library.class).create("media");
	}

	/** Stands in for the device's media provider: its pictures, by id and path. */
	public static class Library extends QueryProvider {
		static String[] paths = {};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE });
			for (int i = 0; i < paths.length; i++)
				c.addRow(new Object[] { i + 1, new java.io.File(paths[i]).getName(), paths[i], new java.io.File(paths[i]).length() });
			return c;
		}
	}

	/**
	 * Waits for a list that the compose screen fetches when it opens: friendlist (the family) or
	 * albumNames. A tap that needs the list before then starts another fetch, which may replace the
	 * list after a choice was made in it.
	 */
	static void fetched(PublishActivity pub, String list) {
		TestApp.waitUntil(() -> ReflectionHelpers.getField(pub, list) != null);
	}

	/** Lets the main looper's clock run on, for animations and delayed posts. */
	static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
