/*
 * Singleton over AbsBitmapMgr, created on the first getInstance call. Runnables given to
 * findLocalBackground go to a pool of 5 threads and those given to netLoadBackground to a separate
 * pool of 8, so one kind of work cannot take all threads from the other.
 */
package com.wu.family.utils.img;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapMgrImpl extends AbsBitmapMgr {
	private static BitmapMgrImpl instance = null;
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private ExecutorService executorServiceNet = Executors.newFixedThreadPool(8);

	public static BitmapMgrImpl getInstance() {

		if (null == instance) instance = new BitmapMgrImpl();
		return instance;
	}

	private BitmapMgrImpl() {

	}

	public void findLocalBackground(Runnable run) {
		executorService.submit(run);
	}

	public void netLoadBackground(Runnable run) {
		executorServiceNet.submit(run);
	}

	public ImageCallBack feedCallBack = new ImageCallBack() {

		public void setImage(Bitmap bmp, String imgUrl, ImageView view) {
			// Like a tag-checked callback, but sets CENTER_CROP before the bitmap so the image
			// fills the view and is cropped.
			if (imgUrl.equals((String) view.getTag())) {
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setImageBitmap(bmp);
			}
		}
	};

}
