/*
 * Shows a QR code for the string passed in the launching intent, with an avatar image on top, and
 * can save a picture of the whole card as a JPEG. onCreate reads the "qrstring" and "head" extras,
 * wires both buttons and makes the code view a square as wide as the screen, then calls
 * initQRCard. initQRCard encodes the text into qrBitmap, and the save button depends on that
 * bitmap existing. Saving draws the rlQRCode layout into a new bitmap, writes it under
 * FilesTool.QR_PATH and asks the media scanner to index it. qrBitmap is recycled in onDestroy.
 */
package com.eldevan.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.mobclick.android.MobclickAgent;
import com.wu.family.R;
import com.wu.family.config.DeviceInfo;
import com.wu.family.utils.BitmapTools;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.ToastUtil;
import com.wu.family.utils.ze.LoadAvatarBmpMgr;

import java.io.File;

public class MyQrcodeActivity extends Activity implements MediaScannerConnection.MediaScannerConnectionClient,
		View.OnClickListener {

	private ImageView qrView;
	private ImageView qrHead;
	private String qrstring;
	private String head;
	private ImageButton btBack;
	private ImageButton btSave;
	private RelativeLayout rlQRCode;
	private Bitmap qrBitmap;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myqr);
		qrstring = getIntent().getStringExtra("qrstring");
		head = getIntent().getStringExtra("head");
		btBack = (ImageButton) findViewById(R.id.btBack);
		btBack.setOnClickListener(this);
		btSave = (ImageButton) findViewById(R.id.btSave);
		btSave.setOnClickListener(this);
		qrView = (ImageView) findViewById(R.id.myqrcontext);
		// Width and height are both the screen width, so the square code fills the screen
		// horizontally.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DeviceInfo.SCREEN_WIDTH , DeviceInfo.SCREEN_WIDTH);
		qrView.setLayoutParams(params);
		qrHead = (ImageView) findViewById(R.id.myqrhead);
		rlQRCode = (RelativeLayout) findViewById(R.id.rlQRCode);
		initQRCard();
	}

	/**
	 * Draws the view at its current laid-out size, so it must be called after layout; a width or
	 * height of zero makes Bitmap.createBitmap throw IllegalArgumentException.
	 */
	public static  Bitmap loadBitmapFromView(View v , boolean isParemt) {
	        if (v == null) {
	            return null;
	        }
	        Bitmap screenshot;
	        screenshot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
	        Canvas c = new Canvas(screenshot);
	        v.draw(c);

	        return screenshot;
	    }
	
	public void initQRCard() {
		try {
			// Asks ZXing for a 400x400 module matrix, which the loop below turns into pixels.
			BitMatrix result = new MultiFormatWriter().encode(qrstring, BarcodeFormat.QR_CODE, 400, 400);
			int w = result.getWidth();
			int h = result.getHeight();
			// New int arrays start at 0, which is fully transparent, so only set modules become
			// opaque black. Indexing is row-major: with w = 400, the point x = 3, y = 2 goes to
			// 2*400+3 = 803.
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					if (result.get(x, y))
						pixels[y * w + x] = 0xff000000;
				}
			}
			qrBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			qrBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			qrView.setImageBitmap(qrBitmap);
			// Loads the avatar named by the "head" extra into the overlay view.
			LoadAvatarBmpMgr.getInstance().loadBitmap(head, qrHead, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	MediaScannerConnection msc;

	@Override
	public void onMediaScannerConnected() {
		Log.e("ze", "开始扫描");
		msc.scanFile(FilesTool.ROOT_PATH + "MyQRcode.jpg", "image/*");
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		msc.disconnect();
		Log.e("ze", "扫描完毕");
	}
	@Override
	public void onClick(View v) {
		if (v == btBack) {
			finish();
		} else if (v == btSave) {
			if(qrBitmap!=null){
				File file = new File(FilesTool.QR_PATH + "MyQRcode.jpg");
				// The old file is deleted first so the new snapshot replaces it.
				if(file.exists()){
					file.delete();
				}
				// Snapshots the whole card layout, so the avatar overlay is included and not just
				// the bare code.
				Bitmap bitmap = loadBitmapFromView(rlQRCode, true);
				FilesTool.cacheBMP(bitmap, FilesTool.QR_PATH + "MyQRcode.jpg");
				// Asks the media scanner to index the new file so gallery apps can list it.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(FilesTool.QR_PATH + "MyQRcode.jpg"));
				intent.setData(uri);
				sendBroadcast(intent);
				ToastUtil.show(this, "二维码已经保存到sdcard/family/我家/文件夹下");
				// Only the temporary snapshot is recycled; qrBitmap stays because the screen still
				// shows it.
				BitmapTools.recycleBm(bitmap);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Recycled here because the image view no longer needs to draw it.
		BitmapTools.recycleBm(qrBitmap);
		super.onDestroy();
	}
	
	
	@Override
	protected void onPause() {
		// Pairs with onResume so the analytics agent can track each visible session.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
