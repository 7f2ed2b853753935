/*
 * Opens the camera while the screen is resumed, shows its preview on the SurfaceView, and feeds
 * preview frames one by one to a zxing reader on a dedicated HandlerThread. Opening the camera in
 * onResume and creating the surface can happen in either order, so whichever comes second starts
 * the preview, with hasSurface and a non-null camera as the shared signal. Each frame is requested
 * with a one-shot callback, and the next is requested only after the previous decode finds
 * nothing, so at most one frame is decoding at a time. onPause releases the camera and onDestroy
 * stops the decode thread.
 */
package com.eldevan.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.wu.family.R;

import java.io.IOException;

/**
 * Scans a QR code with the camera. Preview frames are decoded with zxing on a background thread,
 * one frame at a time, until one reads; then it beeps and returns RESULT_OK with the decoded text
 * as the extra "result".
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder holder;
	private boolean hasSurface = false;
	private HandlerThread decodeThread;
	private Handler decodeHandler;
	/**
	 * Used only on the decode thread; reset after every attempt so no state carries over from one
	 * frame to the next.
	 */
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Decoding runs here rather than in onPreviewFrame, which is delivered on the thread that
		// opened the camera, here the UI thread.
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			// If the camera cannot be opened, a toast is shown and the screen closes without a
			// result.
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		camera.setDisplayOrientation(90);
		// The preview needs the surface; when it is not there yet, surfaceCreated starts it.
		if (hasSurface)
			startPreview();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
		camera.setOneShotPreviewCallback(this);
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// The frame buffer is read as luminance over the whole preview size; in the default NV21
		// preview format the first width×height bytes are the Y plane.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				Result result = null;
				try {
					PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
							size.height, 0, 0, size.width, size.height, false);
					result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
				} catch (NotFoundException e) {
				} finally {
					reader.reset();
				}
				final Result found = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (found != null) {
							handleDecode(found.getText());
						} else if (camera != null) {
							// Nothing in this frame: ask for the next one.
							camera.setOneShotPreviewCallback(MipcaActivityCapture.this);
						}
					}
				});
			}
		});
	}

	private void handleDecode(String text) {
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		if (beep != null) {
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			beep.start();
		}
		Intent data = new Intent();
		data.putExtra("result", text);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		decodeThread.quit();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
