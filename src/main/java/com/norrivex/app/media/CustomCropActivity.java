/*
 * Shows a picture from the launching intent's data URI in a crop view locked to a 1:1 ratio, and
 * writes the user's crop as a JPEG to the URI passed in EXTRA_OUTPUT. onCreate wires the buttons,
 * starts LoadImageUriTask and reads the output URI. That task resolves the shared file path,
 * decodes a downsampled bitmap, applies EXIF rotation and widens it to the screen before handing
 * it to the view. Save runs a background task that compresses the cropped bitmap to the output
 * file and reports RESULT_OK only when compression succeeded, while the loaded bitmap is kept in
 * mBitmap so onDestroy can recycle it.
 */
package com.norrivex.app.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.edmodo.cropper.CropImageView;
import com.norrivex.android.R;
import com.norrivex.app.CustomProgressDialog;
import com.norrivex.util.UriUtil;
import com.wu.family.utils.FilesTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * @Description :自定义的crop界面，默认1:1
 */
public class CustomCropActivity extends Activity {
	/**
	 * Bundle keys under which the two ratio fields are kept across activity recreation.
	 */
	private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
	private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
	/**
	 * Written by the save task's background thread and then compressed from the same thread.
	 */
	Bitmap croppedImage;
	/**
	 * File path of the source image, set by LoadImageUriTask's constructor; read for EXIF data and
	 * passed to getCroppedImage.
	 */
	private String path;
	Bitmap mBitmap;
	/**
	 * 默认图片比例:1:1
	 */
	private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
	private static final int ON_TOUCH = 1;
	/**
	 * Equal X and Y values mean a square crop; 10:10 reduces to 1:1.
	 */
	private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
	private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;
	// 旋转九十度
	private static final int ROTATE_NINETY_DEGREES = 90;

	/**
	 * Destination for the JPEG, taken from the EXTRA_OUTPUT extra and also returned as the result
	 * intent's data.
	 */
	protected Uri outputUri;
	CustomProgressDialog dialog;
	protected Context context;
	/**
	 * Screen size in pixels from onCreate; scaledBitmap widens any image narrower than screenWidth
	 * to that width.
	 */
	protected int screenWidth;
	protected int screenHeight;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt(ASPECT_RATIO_X, mAspectRatioX);
		outState.putInt(ASPECT_RATIO_Y, mAspectRatioY);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// getInt yields 0 for a key that is absent from the bundle.
		mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
		mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.custom_crop);

		context = this;

		// Measured before the load task starts, so scaledBitmap never sees an unset width.
		screenWidth=this.getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		screenHeight=this.getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		final CropImageView cropImageView = (CropImageView) findViewById(R.id.CropImageView);
		// A fixed 10:10 ratio keeps the crop window square while the user drags it.
		cropImageView.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES,
				DEFAULT_ASPECT_RATIO_VALUES);
		// 不改变比例
		cropImageView.setFixedAspectRatio(true);

		final Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Kept in a field so onPause can close it if the activity leaves the foreground
				// mid-save.
				dialog= new CustomProgressDialog(context);
				dialog.show();
				AsyncTask<Void, Void, Void> task=new AsyncTask<Void, Void, Void>(){
					// Stays false unless compress returns true, so any exception along the way
					// yields RESULT_CANCELED.
					boolean saved;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();

					}

					@Override
					protected Void doInBackground(Void... params) {

						// Runs off the main thread, passing the source path that the loader
						// stored.
						croppedImage =  cropImageView.getCroppedImage(path);
						String wr = UriUtil.getPathFromUri(getApplicationContext(), outputUri);
						File f = new File(wr);
						try {
							// Creates missing parent folders and removes an old file so the stream
							// writes a fresh one.
							f.getParentFile().mkdirs();
							if (f.exists())
								f.delete();

							FileOutputStream out = new FileOutputStream(f);
							try {
								// JPEG at quality 90 on a 0 to 100 scale.
								saved = CustomCropActivity.this.croppedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
							} finally {
								// Closing in finally releases the file handle even when compress
								// throws.
								out.close();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}catch (Exception e) {
							e.printStackTrace();
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						dialog.dismiss();
						// The result intent is the launching intent with its data replaced by
						// outputUri, so the caller gets the location back whether or not saving
						// worked.
						setResult(saved ? RESULT_OK : RESULT_CANCELED,getIntent().setData(outputUri));
						Log.i("CROP", "save");
						finish();
					}
				};
				task.execute();
			}
		});
		final Button btnCancle = (Button) findViewById(R.id.btnCancle);
		btnCancle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Without data no load task starts and the crop view stays empty.
		Uri cropImageUri = getIntent().getData();
		if (cropImageUri != null) {
			new LoadImageUriTask(getApplicationContext(), cropImageView,
					cropImageUri).execute(); // 执行异步线程
		}
		outputUri = (Uri) this.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * @TypeName LoadImageUriTask
	 * @Description 异步获取图片Uri
	 */
	private class LoadImageUriTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Longest edge, in pixels, that the sampling loop aims to get under.
		 */
		private final int expectWidth = 1024;
		private final Context mContext;
		private final Uri mUri;
		private final CropImageView mCropImage;

		public LoadImageUriTask(Context context, CropImageView cropImage,
				Uri uri) {
			this.mContext = context;
			this.mCropImage = cropImage;
			this.mUri = uri;
			// Runs on the main thread inside onCreate, so path is set before either background
			// task reads it.
			path=UriUtil.getPathFromUri(mContext, mUri);
			System.out.println("crop_pic_path_2:"+path);
		}

		/**
		 * Opens http and https URIs as network streams and every other scheme through the
		 * ContentResolver. After an OutOfMemoryError it raises inSampleSize and calls itself
		 * again, which opens a new stream.
		 */
		protected Bitmap decode(BitmapFactory.Options option){
			Bitmap bitmap=null;
			InputStream inputStream = null;
			try {
				if ((this.mUri.getScheme().startsWith("http"))
						|| (this.mUri.getScheme().startsWith("https")))
					inputStream = new URL(this.mUri.toString()).openStream();
				else
					inputStream = mContext.getContentResolver()
							.openInputStream(this.mUri);
				bitmap = BitmapFactory
						.decodeStream(inputStream, null, option);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				// The same options object is changed, so the raised sample size stays visible to
				// the caller.
				option.inSampleSize ++;//内存分配不足，压缩比例+1继续尝试
				bitmap = decode(option);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				FilesTool.closeQuietly(inputStream);
			}
			return bitmap;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Bounds-only pass: fills outWidth and outHeight without allocating pixels, so its
			// return value is ignored.
			options.inJustDecodeBounds = true;
			decode(options);

			int width = options.outWidth;
			int height = options.outHeight;

			int scale = 1;
			// Example: a 3000x2000 image gives 1500 at scale 2, still over 1024, then 1000 and 666
			// at scale 3, so scale ends at 3.
			while(checkSize(width / scale > expectWidth, height / scale > expectWidth, false)){
				scale++;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = scale;
			// RGB_565 uses two bytes per pixel, half of ARGB_8888.
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			options.inPurgeable = true;
			options.inInputShareable = true;
			options.inTempStorage = new byte[8192];

			Bitmap bitmap = decode(options);
			if(bitmap != null){
				try {
					// On IOException the decoded bitmap is returned without rotation or widening.
					ExifInterface exifInterface = new ExifInterface(path);
					Bitmap scalBitmap = scaledBitmap(bitmap,exifInterface);
					// Recycles only when a new bitmap was made; recycling the returned object
					// itself would empty the result.
					if (bitmap != scalBitmap)
						bitmap.recycle();
					bitmap = scalBitmap;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bitmap;
		}

		/**
		 * Called with crop false here, so the loop continues while either dimension is over the
		 * limit.
		 */
		private boolean checkSize(boolean width, boolean height, boolean crop) {
			if (crop)
				return (width && height);
			else
				return (width || height);
		}

		private Bitmap scaledBitmap(Bitmap oldBmp,ExifInterface exifInterface){
			Bitmap newBmp ;
			if(exifInterface == null){
				newBmp = scaledBitmap(oldBmp);
			}else{
				Matrix Matrix = new Matrix();
				int degres = -1;
				// Defaults to 1, normal orientation; flipped or transposed values leave degres at
				// -1 and skip rotation.
				int rotation = exifInterface.getAttributeInt("Orientation", 1);

				switch (rotation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						degres = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						degres = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						degres = 270;
						break;//旋转
				}

				if (degres == -1) {
					newBmp = scaledBitmap(oldBmp);
				} else {
					Matrix.postRotate(degres);
					// For 90 or 270 degrees the new bitmap's width and height are swapped.
					Bitmap rotationBitmap = Bitmap.createBitmap(oldBmp, 0, 0, oldBmp.getWidth(), oldBmp.getHeight(), Matrix, true);
					if (oldBmp != rotationBitmap)
						oldBmp.recycle();
					newBmp = scaledBitmap(rotationBitmap);//缩放
					if (rotationBitmap != newBmp)
						rotationBitmap.recycle();//释放内存
				}
			}
			return newBmp;
		}

		/**
		 * 缩放图片
		 * @param oldBmp
		 * @return
		 */
		private Bitmap scaledBitmap(Bitmap oldBmp){
			Bitmap newBmp ;
			// Example: on a 720-pixel-wide screen a 480x640 bitmap becomes 720x960, since
			// 720*640/480 is 960.
			if (oldBmp.getWidth() < screenWidth) {
				newBmp = Bitmap.createScaledBitmap(oldBmp, screenWidth,
						screenWidth * oldBmp.getHeight() / oldBmp.getWidth(), true);
			} else {
				newBmp = oldBmp;
			}
			return newBmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// Null when the stream couldn't be opened or the decode failed.
			if (result == null){
				Toast.makeText(getApplicationContext(),
						R.string.failed_to_load_image, Toast.LENGTH_SHORT)
						.show();
			}else{
				mCropImage.setImageBitmap(result);
				mCropImage.setAspectRatio(DEFAULT_ASPECT_RATIO_VALUES,
						DEFAULT_ASPECT_RATIO_VALUES);//大于1表示高度小于宽度
				// 不改变比例
				mCropImage.setFixedAspectRatio(true);
				// Held so onDestroy can recycle the pixels shown in the crop view.
				mBitmap = result;
				System.gc();//手动调用系统GC回收内存
			}
		}
	}
	/**
	 * Walks the view tree depth first, setting the typeface on text views and descending into
	 * nested groups.
	 */
	public void setFont(ViewGroup group, Typeface typeface) {
		int count = group.getChildCount();
		View v;
		for (int i = 0; i < count; i++) {
			v = group.getChildAt(i);
			// EditText and Button both extend TextView, so the cast holds for each match.
			if (v instanceof  TextView || v instanceof  EditText || v instanceof  Button) {
				((TextView)v).setTypeface(typeface);
			}
			else if (v instanceof ViewGroup){
				setFont((ViewGroup) v, typeface);
			}
		}
	}
	@Override
	protected void onDestroy() {
		// Skips bitmaps that were never loaded or are already recycled.
		if (mBitmap != null){
			if (!mBitmap.isRecycled()){
				mBitmap.recycle();//释放图片所占用的内存
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (dialog != null)
			dialog.dismiss();
		super.onPause();
	}
}
