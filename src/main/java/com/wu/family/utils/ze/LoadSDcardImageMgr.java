/*
 * Loads images from local file paths on a five-thread pool and hands them to ImageViews.
 * loadDrawble tags the view with the path and serves a Drawable from imageCache while its weak
 * reference still holds one. Otherwise it queues findLocalImage, whose result comes back through a
 * Handler and then an ImageCallBack that applies it only if the view's tag still matches.
 * LoadImgFromFileNoCache and decodeImgFormPath form a separate uncached Bitmap path, and the
 * remaining methods convert between Drawable, JPEG bytes and a flattened path string.
 */
package com.wu.family.utils.ze;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.wu.family.config.DeviceInfo;
import com.wu.family.publish.PublishActivity;
import com.wu.family.utils.FilesTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadSDcardImageMgr {
	private static LoadSDcardImageMgr instance = null; // 单例的本身实例
	private ExecutorService executorService = Executors.newFixedThreadPool(5); // 固定五个线程来执行任务
	/**
	 * Keyed by image path; the values are weak, so an entry can outlive its Drawable and must be
	 * checked for a cleared reference before use.
	 */
	public Map<String, WeakReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, WeakReference<Drawable>>()); // 图片缓存
	final Handler imageHandler = new Handler() { // 这个handler的作用是如果当前图片不需要用到异步的线程获取。，图片取回来后将引用传递
		@Override
		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			Map<String, Object> dataMap = (Map<String, Object>) msg.obj;
			ImageView view = (ImageView) dataMap.get("view");
			Drawable drawable = (Drawable) dataMap.get("drawable");
			view.setImageDrawable(drawable);
		}
	};

	/**
	 * The tag check drops results for a view that has since been tagged with another path, as
	 * happens when a list row is reused.
	 */
	public ImageCallBack imageCallBack = new ImageCallBack() {
		@Override
		public void setImage(Drawable d, String url, ImageView view) {
			if (url.equals((String) view.getTag())) {
				view.setImageDrawable(d);
			}
		}
	};
	public ImageCallBack imageCallBack2 = new ImageCallBack() {
		@Override
		public void setImage(Drawable d, String url, ImageView view) {
			if (url.equals((String) view.getTag())) {
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
				view.setImageDrawable(d);
			}
		}
	};

	public interface ImageCallBack {

		public void setImage(Drawable d, String url, ImageView view);
	}

	private LoadSDcardImageMgr() {
	}

	/**
	 * 单例化这个对象
	 * 
	 * @return
	 */
	public static LoadSDcardImageMgr getInstance() {
		if (instance == null) {
			instance = new LoadSDcardImageMgr();
		}
		return instance;
	}

	public void removeImageCache(String urlString) {
		if (imageCache.containsKey(urlString)) {
			imageCache.remove(urlString);
		}
	}

	/**
	 * 这个是主体的方法，Drawable是返回的缓存图片，imageUrl是图片路径，view是imagView，customCallBack是自定义回调（为空则用默认回调）
	 * 
	 * @param imageUrl
	 * @param view
	 * @param customCallBack
	 * @return
	 */
	public Drawable loadDrawble(final String imageUrl, final ImageView view, final ImageCallBack customCallBack) {
		Drawable drawable = null;
		final ImageCallBack back = customCallBack != null ? customCallBack : imageCallBack;// 取callBack的值，是自定义的值还是默认的值
		// Created on the calling thread, so loadDrawble must run on a thread with a Looper,
		// normally the UI thread; what 1 carries findLocalImage's result and is ignored when it
		// holds null.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					back.setImage((Drawable) msg.obj, imageUrl, view);
				} else if (msg.what == 1) {
					if (msg.obj != null) {
						back.setImage((Drawable) msg.obj, imageUrl, view); // 当两个图片的url不一样时这里不会妨碍下面新的任务的继续
					}
				}
			}
		};
		view.setTag(imageUrl);// 给这个iamgView打上标签，这个标签就是这个图片的url。如果这个view在其它地方有添加，却没有给这个imgview打上标签则抛弃
		if (imageCache.containsKey(imageUrl)) {// 看看缓存里面是否已经缓存好了这个图片在
			// obtain the cache
			WeakReference<Drawable> softReference = imageCache.get(imageUrl);// 得到这个引用

			if (softReference != null) {
				drawable = softReference.get(); // 将引用取回来
			} else {
				drawable = null;
			}

			// The reference was cleared: once the entry is removed, the recursive call takes the
			// no-cache branch and starts a fresh load.
			if (drawable == null) {
				// the object has been destroyed
				imageCache.remove(imageUrl); // 移除这个缓存，解脱这个引用，
				loadDrawble(imageUrl, view, customCallBack); // 重新获取这个图片
			} else {
				// obtain the cache
				back.setImage(drawable, imageUrl, view); // 回调设置图片的
			}
		} else {
			// no cache

			findLocalImage(imageUrl, handler); // 异步读取本地图片
			// drawable is still null here, so the callback clears the view's old image until the
			// background result arrives, and the method returns null.
			back.setImage(drawable, imageUrl, view);// 先回掉一张空白的图片；
		}

		return drawable;
	}

	/**
	 * 获取本地图片，以drawable的形式，返回
	 * 
	 * @param imageUrl
	 * @param handler
	 */
	public void findLocalImage(final String imageUrl, final Handler handler) {

		// If scaleImageThumb throws, the exception is only printed and no message is sent, so the
		// view keeps the blank image.
		executorService.submit(new Runnable() {
			public void run() {
				Drawable drawable = null;
				FileInputStream inputStream = null;
				ObjectInputStream objectInputStream = null;
				try {
					Bitmap bitmap = FilesTool.scaleImageThumb(imageUrl);
					drawable = new BitmapDrawable(bitmap);

					if (drawable != null) {
						imageCache.put(imageUrl, new WeakReference<Drawable>(drawable)); // 将读出来的图片流，放进缓存中，以便再次使用，加上弱引用
					}
					handler.sendMessage(handler.obtainMessage(1, drawable));// 会调Drawable
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
						if (objectInputStream != null) {
							objectInputStream.close();
						}
					} catch (Exception e2) {
					}

				}
			}
		});
	}

	/**
	 * 吧圖片drawable轉化成byte
	 * 
	 * @param drawable
	 * @return
	 */
	public byte[] drawable2ByteArray(Drawable drawable) {
		// Only a BitmapDrawable works here; any other Drawable type throws ClassCastException.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
		Bitmap bitmap = bitmapDrawable.getBitmap();
		// 设置输出流
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// 将Bitmap压缩成JPEG编码，质量为100%存储
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		// 取出压缩后的字节
		byte[] byteArray = baos.toByteArray();

		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return byteArray;
	}

	/**
	 * byte转换成drawable
	 * 
	 * @param byteArray
	 * @return
	 */
	public Drawable ByteArray2Drawable(byte[] byteArray) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
		return bitmapDrawable;
	}

	/**
	 * 去掉路径中的"/"，并截取最后一个"com"开始的部分
	 * 
	 * @param from
	 * @return
	 */
	public String formatString(String from) {
		// Example: "/sdcard/com/a/b.jpg" joins to "sdcardcomab.jpg" and the result is "comab.jpg";
		// with no "com", lastIndexOf gives -1 and substring throws.
		String[] strs = new String(from).split("/");
		String formatString = "";
		for (int i = 0; i < strs.length; i++) {
			formatString += strs[i];
		}
		return formatString.substring(formatString.lastIndexOf("com")); // 截取最后一个com开始的部分
	}

	public void LoadImgFromFileNoCache(final String url, final ImageView view,
			final ImageCallBackBm callBackBm) {
		// callBackBm runs on the calling thread, and there is no tag check here, so the callback
		// must cope with reused views itself.
		final Handler handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:
					callBackBm.setImage((Bitmap) msg.obj, url, view);
					break;

				default:
					break;
				}
			};
		};
		executorService.submit(new Runnable() {
			public void run() {
				// Targets about one sixth of the screen width per side; the result, possibly null,
				// is both posted and added to PublishActivity.recycleBitmaps.
				Bitmap bitmap = decodeImgFormPath(url, DeviceInfo.SCREEN_WIDTH / 6,
						DeviceInfo.SCREEN_WIDTH / 6);
				handler.sendMessage(handler.obtainMessage(0, bitmap));
				PublishActivity.recycleBitmaps.add(bitmap);
			};
		});

	}

	public interface ImageCallBackBm {

		public void setImage(Bitmap bm, String url, ImageView view);
	}

	/**
	 * Decodes in two passes, first reading only the dimensions and then decoding with a subsample
	 * factor; returns null if the file is missing or any error, including OutOfMemoryError,
	 * occurs.
	 */
	public static Bitmap decodeImgFormPath(String url, int needW, int needH) {

		Bitmap mBitmap = null;
		try {
			File f = new File(url);
			if (f.exists()) {

				BitmapFactory.Options dop = new BitmapFactory.Options();
				dop.inJustDecodeBounds = true;
				FileInputStream boundsIn = new FileInputStream(f);
				try {
					BitmapFactory.decodeStream(boundsIn, null, dop);
				} finally {
					boundsIn.close();
				}
				int width = dop.outWidth;
				int height = dop.outHeight;
				int inSimpleSize = 1;
				// The larger integer ratio becomes the sample factor, or 1 if neither exceeds 1;
				// for 1200x800 with 120x120 needed, the ratios are 10 and 6, so the factor is 10,
				// and a need of 0 throws ArithmeticException, caught below.
				int widthSize = width / needW;
				int heightSize = height / needH;
				if (widthSize >= heightSize && widthSize > 1) {
					inSimpleSize = widthSize;
				}
				if (heightSize > widthSize && heightSize > 1) {
					inSimpleSize = heightSize;
				}
				dop.inJustDecodeBounds = false;
				dop.inSampleSize = inSimpleSize;
				System.out.println("inSampleSize:" + inSimpleSize);
				// RGB_565 stores two bytes per pixel instead of four, halving the memory of each
				// thumbnail.
				dop.inPreferredConfig = Bitmap.Config.RGB_565;
				dop.inPurgeable = true;
				dop.inInputShareable = true;
				FileInputStream decodeIn = new FileInputStream(f);
				try {
					mBitmap = BitmapFactory.decodeStream(decodeIn, null, dop);
				} finally {
					decodeIn.close();
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

		}

		return mBitmap;
	}

}
