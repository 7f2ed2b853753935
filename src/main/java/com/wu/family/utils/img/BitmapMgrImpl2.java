/*
 * Singleton over AbsBitmapMgr2, created on the first getInstance call. Disk reads go to a pool of
 * 5 threads and downloads to a separate pool of 8, so slow downloads cannot hold back local
 * lookups. feedCallBack shows the bitmap with CENTER_CROP when the view's tag still matches.
 */
package com.wu.family.utils.img;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapMgrImpl2 extends AbsBitmapMgr2 {
	private static BitmapMgrImpl2 instance = null;
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private ExecutorService executorServiceNet = Executors.newFixedThreadPool(8);

	public static BitmapMgrImpl2 getInstance() {

		if (null == instance) instance = new BitmapMgrImpl2();
		return instance;
	}

	private BitmapMgrImpl2() {

	}

	public void findLocalBackground(Runnable run) {
		executorService.submit(run);
	}

	public void netLoadBackground(Runnable run) {
		executorServiceNet.submit(run);
	}

	public ImageCallBack feedCallBack = new ImageCallBack() {

		public void setImage(Bitmap bmp, String imgUrl, ImageView view) {
			if (imgUrl.equals((String) view.getTag())) {
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setImageBitmap(bmp);
			}
		}
	};

}
