/*
 * Runs the QR code feature from end to end under Robolectric against the test server from
 * TestApp.host. It logs in, opens the More tab from the main screen, taps the QR card, and follows
 * each started intent into MyQrcodeActivity. It then checks that the shown image decodes back to
 * the intent's qrstring, and that saving writes the file, shows the toast and sends a
 * media-scanner broadcast for that path. The helper read prepares the bitmap's pixels for the
 * ZXing QR reader.
 */
package com.eldevan.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.wu.family.LaunchNewActivity;
import com.wu.family.MainGroupActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.more.MoreActivity;
import com.wu.family.utils.FilesTool;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** My QR code: opened from the More tab's card, shown as a code that reads back, and saved. */
@RunWith(RobolectricTestRunner.class)
public class MyQrcodeTest {

	@BeforeClass
	public static void server() {
		// Starts the test server once for the class so that the login and profile requests have a
		// host to reach.
		TestApp.host();
	}

	@Test
	public void myCodeIsShownAndSaved() throws Exception {
		Robolectric.buildActivity(LaunchNewActivity.class).setup(); // measures the screen, as at every start
		Intent main = TestApp.login("13800001301", "more-pass");
		MainGroupActivity group = Robolectric.buildActivity(MainGroupActivity.class, main).setup().get();
		// Setting up the group starts its first tab's screen. Taking that intent off the queue
		// means the next read returns the screen the click opens.
		shadowOf(group).getNextStartedActivity();
		// Index 5 in the root's first child is the view whose click starts MoreActivity.
		ViewGroup root = (ViewGroup) ((ViewGroup) group.findViewById(android.R.id.content)).getChildAt(0);
		((ViewGroup) root.getChildAt(0)).getChildAt(5).performClick();
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, shadowOf(group).getNextStartedActivity())
				.setup().get();
		// Tapped at once, while the profile is still loading.
		more.findViewById(R.id.more_qrcard).performClick();
		Intent open = shadowOf(more).getNextStartedActivity();
		// Checks the card query and the id 1301 at the end of the string passed to the QR screen.
		assertTrue(open.getStringExtra("qrstring").endsWith("do=friendcard&isqrcode=1&photo=1&photonum=3&fuid=1301"));

		MyQrcodeActivity qr = Robolectric.buildActivity(MyQrcodeActivity.class, open).setup().get();
		ImageView code = qr.findViewById(R.id.myqrcontext);
		// A width above 0 shows that the image was laid out with a real size.
		assertTrue(code.getWidth() > 0);
		assertEquals(open.getStringExtra("qrstring"), read(((BitmapDrawable) code.getDrawable()).getBitmap()));

		File saved = new File(FilesTool.QR_PATH + "MyQRcode.jpg");
		qr.findViewById(R.id.btSave).performClick();
		assertTrue(saved.exists());
		assertEquals("二维码已经保存到sdcard/family/我家/文件夹下", ShadowToast.getTextOfLatestToast());
		// The scan broadcast must carry the same path as the saved file.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())
						&& i.getData().getPath().equals(saved.getPath())));
	}

	/** The text of the QR code in bitmap (transparent pixels read as white paper). */
	private static String read(Bitmap bitmap) throws Exception {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] px = new int[w * h];
		bitmap.getPixels(px, 0, w, 0, 0, w, h);
		for (int i = 0; i < px.length; i++)
			px[i] = px[i] >>> 24 == 0 ? 0xffffffff : px[i];
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))))
				.getText();
	}
}
