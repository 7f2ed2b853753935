/*
 * Covers how the publish flow gets pictures: the album picker, the two in-app camera screens, and
 * the crop screen reached from a demo activity. Before each test, external storage is mounted and
 * camera 0 is registered as back-facing at 90 degrees, so the camera screens can open it and save
 * files. Each test builds its activity with Robolectric and drives the taps. Where a shot needs
 * it, the test fires the shadow camera's autofocus callback by hand, then checks the next started
 * intent and the files it names.
 */
package com.wu.family.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.norrivex.app.media.CustomCropActivity;
import com.norrivex.test.main.MainActivity;
import com.wu.family.R;
import com.wu.family.TestApp;
import com.wu.family.publish.photo.AlbumActivity;
import com.wu.family.publish.photo.CustomCameraActivity;
import com.wu.family.publish.photo.CustomCameraNewActivity;
import com.wu.family.publish.photo.PhotoEditorActivity;
import com.wu.family.views.MySurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** Getting photos: the album screen, the two camera screens with the stand-in camera, the crop, and the library's demo. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	@Before
	public void start() {
		// Storage must report mounted before any file is written under the external storage
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// Registers the one camera, at index 0, that Camera.open can return in these tests.
		ShadowCamera.addCameraInfo(0, back);
	}

	@Test
	public void albumScreenHandsThePickedPhotosToPublish() {
		// a is landscape (64x48) and b is portrait (48x64); the library lists them with ids 1 and
		// 2.
		String a = PublishData.jpeg("a.jpg", 64, 48), b = PublishData.jpeg("b.jpg", 48, 64);
		PublishData.library(a, b);
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		ListView list = (ListView) album.findViewById(R.id.listView);
		shadowOf(list).populateItems();
		View row = list.getChildAt(0);
		// Tapping the second picture and then the first gives the order b, a, and the intent keeps
		// that pick order rather than the library order.
		row.findViewById(R.id.llPic2).performClick();
		row.findViewById(R.id.llPic).performClick();
		album.findViewById(R.id.btnFinish).performClick();

		Intent next = shadowOf(album).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(new ArrayList<String>(Arrays.asList(b, a)), next.getStringArrayListExtra("photourls"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void squareCameraShotGoesToTheEditor() {
		// Registers 100000 total, free and available blocks for the external storage root with
		// ShadowStatFs.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		// The topic settings are handed to the camera and must travel on to the editor, where
		// topicid 1 is checked.
		IConfigInfo topic = new IConfigInfo();
		topic.setJoinTopic(true);
		topic.setTopicid("1");
		CustomCameraNewActivity camera = Robolectric
				.buildActivity(CustomCameraNewActivity.class, new Intent().putExtra("ConfigInfo", topic)).setup().get();
		ViewGroup preview = (ViewGroup) camera.findViewById(R.id.flPreview);
		// The preview's first child holds the opened camera in its mCamera field; the test needs
		// that object to fire the autofocus callback.
		Camera device = ReflectionHelpers.getField(preview.getChildAt(0), "mCamera");
		camera.findViewById(R.id.btnCamera).performClick();
		// The tap starts the shot and the autofocus callback completes it, so the test fires the
		// callback with success=true.
		shadowOf(device).invokeAutoFocusCallback(true, device);

		Intent next = shadowOf(camera).getNextStartedActivity();
		assertEquals(PhotoEditorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(new File(next.getStringExtra("path")).exists());
		assertEquals("1", ((IConfigInfo) next.getSerializableExtra("ConfigInfo")).getTopicid());
		// After handing the shot to the editor, the square camera finishes itself.
		assertTrue(camera.isFinishing());
	}

	@Test
	public void cameraShotGoesToTheEditor() {
		CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class,
				new Intent().putExtra("pidtype", "photoid").putExtra("tagname", "家庭相册")).setup().get();
		MySurfaceView surface = (MySurfaceView) ((ViewGroup) camera.findViewById(R.id.takepicView)).getChildAt(0);
		SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// The fake surface holder does not call its callbacks itself, so the test creates the
		// surface and sizes it to 320x480, which lets the view open the camera.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, 0, 320, 480);
		}
		// This view keeps the camera in a field named camera, unlike the mCamera field of the
		// square preview.
		Camera device = ReflectionHelpers.getField(surface, "camera");
		camera.findViewById(R.id.btnCamera).performClick();
		shadowOf(device).invokeAutoFocusCallback(true, device);

		Intent next = shadowOf(camera).getNextStartedActivity();
		assertEquals(PhotoEditorActivity.class.getName(), next.getComponent().getClassName());
		// This camera passes the saved picture as the intent's data URI instead of a path extra.
		assertTrue(new File(next.getData().getPath()).exists());
	}

	@Test
	public void demoPicksACroppedPhotoAndShowsIt() throws Exception {
		// A 400x200 source makes the square crop visible in the checks below.
		String path = PublishData.jpeg("wide.jpg", 400, 200);
		MainActivity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The demo asks where the picture should come from; the second item picks from the
		// gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(demo).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(demo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));

		Intent crop = shadowOf(demo).getNextStartedActivity();
		// The crop is built from a copy of the demo's intent, so the original stays available for
		// receiveResult below.
		CustomCropActivity cropper = Robolectric.buildActivity(CustomCropActivity.class, new Intent(crop)).setup().get();
		ImageView shown = (ImageView) ((ViewGroup) cropper.findViewById(R.id.CropImageView)).getChildAt(0);
		// The image loads asynchronously into the crop view's first child.
		TestApp.waitUntil(() -> shown.getDrawable() != null);
		cropper.findViewById(R.id.btnSave).performClick();
		TestApp.waitUntil(cropper::isFinishing);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(((Uri) crop.getParcelableExtra("output")).getPath(), size);
		// Decoding only the bounds of the output file shows width equal to height, so the 400x200
		// source was cropped square.
		assertEquals(size.outWidth, size.outHeight);

		// Hands the cropper's own result back to the demo, as the system would on return.
		shadowOf(demo).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		View content = ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof ImageView);
		// The demo then replaces its content with an ImageView holding a decoded bitmap.
		assertNotNull(((BitmapDrawable) ((ImageView) content).getDrawable()).getBitmap());
	}
}
