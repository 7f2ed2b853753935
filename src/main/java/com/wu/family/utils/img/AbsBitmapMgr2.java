/*
 * Loads images for ImageViews through three tiers: a static in-memory map of weak references,
 * files under PIC_CACHE_PATH, and an HTTP GET. loadBitmap answers from memory at once; otherwise
 * findLocalImage reads the file on a background runnable and posts to a Handler, which falls back
 * to netLoadImage when nothing was read. A download is put in memory, posted back, and written to
 * disk as a serialized byte[] of JPEG data under the name formatString gives. Subclasses decide
 * where the runnables run through findLocalBackground and netLoadBackground. Every instance and
 * subclass shares imageCache.
 */
package com.wu.family.utils.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class AbsBitmapMgr2 implements IBitmapMgr {

	/**
	 * The constructor moves this directory to PIC_CACHE_PATH when it still exists; both paths end
	 * with "/" so a formatString result can be appended directly.
	 */
	public static final String OLD_CACHE_PATH = Environment.getExternalStorageDirectory() + "/family/pic_cache/";
	public static final String PIC_CACHE_PATH = Environment.getExternalStorageDirectory() + "/family/.picCache/";
	/**
	 * 用于Cache内容的存储
	 */
	public static Map<String, WeakReference<Bitmap>> imageCache = Collections
			.synchronizedMap(new HashMap<String, WeakReference<Bitmap>>());

	/**
	 * Called with every result of loadBitmap, null included; the handler does not check the view's
	 * tag, so implementations must.
	 */
	public interface ImageCallBack {

		public void setImage(Bitmap bmp, String imgUrl, ImageView view);
	}

	public AbsBitmapMgr2() {
		
		File oldFile = new File(OLD_CACHE_PATH);
		File newFile = new File(PIC_CACHE_PATH);
		// When the old directory exists it is renamed and nothing is created; only when it is
		// absent is the new directory made, and only if missing.
		if (oldFile.exists()) {
			oldFile.renameTo(newFile);
		} else if (!newFile.exists()) {
			newFile.mkdirs();
		}
	}

	/**
	 * The tag check drops late results: a later loadBitmap on the same view replaces its tag, so a
	 * bitmap for the earlier URL is ignored.
	 */
	public ImageCallBack defaultCallBack = new ImageCallBack() {

		public void setImage(Bitmap bmp, String imgUrl, ImageView view) {
			if (imgUrl.equals((String) view.getTag())) view.setImageBitmap(bmp);
		}
	};

	/**
	 * Puts the bitmap in memory and replaces its disk file, returning that file's path; a null
	 * bitmap does nothing and yields "".
	 */
	public String addImageCache(Bitmap bitmap, String imgUrl) {

		String localStr = "";

		try {

			if (null != bitmap) {

				imageCache.put(imgUrl, new WeakReference<Bitmap>(bitmap));
				localStr = PIC_CACHE_PATH + formatString(imgUrl);
				File file = new File(localStr);
				if (file.exists()) file.delete();
				file.createNewFile();

				FileOutputStream fo = new FileOutputStream(file);
				try {
					// Must match findLocalImage: exactly one serialized byte[] per file, since the
					// reader rejects any other class.
					ObjectOutputStream oo = new ObjectOutputStream(fo);
					oo.writeObject(bitmap2ByteArray(bitmap));
					oo.flush();
					oo.close();
				} finally {
					fo.close();
				}

			}

		} catch (Exception e) {

			e.printStackTrace();
		}

		return localStr;
	}

	/**
	 * Removes both tiers for the URL, so the next loadBitmap downloads again.
	 */
	public void removeImageCache(String imgUrl) {

		if (imageCache.containsKey(imgUrl)) imageCache.remove(imgUrl);
		File file = new File(PIC_CACHE_PATH + formatString(imgUrl));
		if (file.exists()) file.delete();
	}

	/**
	 * Memory only: returns null when the URL is absent or its bitmap was garbage-collected,
	 * without looking at disk.
	 */
	public Bitmap getImageCache(String imgUrl) {

		Bitmap bitmap = null;

		if (imageCache.containsKey(imgUrl)) {
			WeakReference<Bitmap> bitmapRef = imageCache.get(imgUrl);
			if (null != bitmapRef) {

				bitmap = bitmapRef.get();
			}

		}

		return bitmap;
	}

	/**
	 * Deletes each regular file in the cache directory whose absolute path has no "!";
	 * subdirectories and such files stay.
	 */
	public void deleteSDcardBugCache() {
		File file = new File(PIC_CACHE_PATH);
		if (file.exists()) {
			File[] files = file.listFiles();
			if (null != files && files.length > 0) {
				for (File fileTmp : files) {
					if (fileTmp.isFile() && !fileTmp.getAbsolutePath().contains("!")) {
						fileTmp.delete();
					}
				}
			}
		}
	}

	/**
	 * Applies formatString's extension mapping to existing files, e.g. ".../a.png" becomes
	 * ".../a.pimg", so they match the names lookups now build.
	 */
	public void renameAllCache() {
		File fileDir = new File(PIC_CACHE_PATH);
		if (fileDir.exists()) {
			File[] files = fileDir.listFiles();
			if (null != files && files.length > 0) {
				for (File fileTmp : files) {
					String path = fileTmp.getAbsolutePath();
					if (fileTmp.isFile() && path.matches(".*\\.(jpg|jpeg|png).*")) {
						File f = new File(path.replaceAll("\\.(jpg|jpeg)", "\\.img").replaceAll("\\.png", "\\.pimg"));
						fileTmp.renameTo(f);
					}
				}
			}
		}
	}

	/**
	 * 异步获取图片（缓存、本地、网络）
	 * 
	 * @param imgUrl
	 *            图片URL
	 * @param view
	 *            ImageView
	 * @param cb
	 *            回调，为null时使用默认回调
	 */
	public Bitmap loadBitmap(final String imgUrl, final ImageView view, ImageCallBack cb) {
		// 将Callback聲明为final，以便在下面調用
		final ImageCallBack back = cb != null ? cb : defaultCallBack;
		
		// A Handler built with no Looper binds to the calling thread's Looper, so loadBitmap must
		// run on a looper thread. what 0 carries a downloaded bitmap; what 1 carries the disk
		// result, and null there starts a download reporting to this same handler.
		Handler handler = new Handler() {

			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// 從網絡上加載完成時的處理
					back.setImage((Bitmap) msg.obj, imgUrl, view);
				} else if (msg.what == 1) {
					// 從本地獲取圖片時的处理
					if (msg.obj == null) {

						// 沒有從本地獲取圖片，則從網絡加載
						netLoadImage(imgUrl, this);
					} else {

						back.setImage((Bitmap) msg.obj, imgUrl, view);
					}
				}
			}
		};

		// Set before any lookup so callbacks can tell whether the view still wants this URL.
		view.setTag(imgUrl);
		Bitmap b = null;
		if (imageCache.containsKey(imgUrl)) {

			WeakReference<Bitmap> bitmapRef = imageCache.get(imgUrl);
			if (null != bitmapRef) {

				b = bitmapRef.get();
			}
			if (b != null)
			// 從緩存中獲取圖片
			{
				back.setImage(b, imgUrl, view);
				return b;
			} else {
				// The reference was cleared: removing the key makes the nested call take the disk
				// path, and that nested call also reports null to the callback.
				imageCache.remove(imgUrl);
				loadBitmap(imgUrl, view, back);
			}

		} else {
			// 從本地獲取圖片
			findLocalImage(imgUrl, handler);
		}
		// Reached on a memory miss: the callback gets null now, and the real bitmap comes later
		// through the handler.
		back.setImage(b, imgUrl, view);
		return b;
	}

	public void findLocalImage(final String imgUrl, final Handler handler) {
		findLocalBackground(new Runnable() {
			public void run() {
				Bitmap b = null;
				FileInputStream fi = null;
				ObjectInputStream os = null;
				try {
					File file = new File(PIC_CACHE_PATH + formatString(imgUrl));
					if (file.exists()) {
						fi = new FileInputStream(file);
						os = new ObjectInputStream(fi) {
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException,
									ClassNotFoundException {
								// "[B" is the JVM name of byte[]; any other class fails here, and
								// the resulting InvalidClassException falls to the general catch
								// below.
								if (!"[B".equals(desc.getName())) {
									throw new InvalidClassException(desc.getName());
								}
								return super.resolveClass(desc);
							}
						};
						b = ByteArray2Bitmap((byte[]) os.readObject());
					}
					if (null != b) {

						imageCache.put(imgUrl, new WeakReference<Bitmap>(b));
					}
					// b is null when the file is absent or its bytes do not decode, which makes
					// the handler start a download.
					handler.sendMessage(handler.obtainMessage(1, b));
				} catch (EOFException e) {
					Log.d("EOFExcep imgUrl", imgUrl);
					File file = new File(PIC_CACHE_PATH + formatString(imgUrl));
					if (file.exists()) file.delete();
					handler.sendMessage(handler.obtainMessage(1, null));
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {

						if (fi != null) {
							fi.close();
						}

						if (os != null) {
							os.close();
						}

					} catch (Exception e) {

					}
				}
			}
		});

	}

	/**
	 * Runs on a netLoadBackground runnable; the result reaches the view only when a bitmap was
	 * decoded.
	 */
	public void netLoadImage(final String imgUrl, final Handler handler) {
		netLoadBackground(new Runnable() {
			public void run() {
				Bitmap b = null;
				try {
					HttpURLConnection connection;
					connection = (HttpURLConnection) new URL(imgUrl).openConnection();
					// 8000 ms bounds only the connect; 8 seconds is the longest wait for the
					// socket to open.
					connection.setConnectTimeout(8000);
					connection.setRequestMethod("GET");
					try {
						// Any code but 200 leaves b null, so nothing is cached, posted or written.
						if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {

							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inJustDecodeBounds = false;
							opt.inSampleSize = 1;
							// RGB_565 uses 2 bytes per pixel with no alpha, at full size since
							// inSampleSize is 1: a 1000×1000 image takes 2,000,000 bytes instead
							// of 4,000,000 as ARGB_8888.
							opt.inPreferredConfig = Bitmap.Config.RGB_565;
							opt.inPurgeable = true;
							opt.inInputShareable = true;

							BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
							try {
								b = BitmapFactory.decodeStream(bis, null, opt);
							} finally {
								bis.close();
							}
						}
					} finally {
						connection.disconnect();
					}

					if (null != b) {
						imageCache.put(imgUrl, new WeakReference<Bitmap>(b));
						// Posted before the disk write, so the view updates without waiting for
						// file I/O, which then runs on this background thread.
						handler.sendMessage(handler.obtainMessage(0, b));
						File file = new File(PIC_CACHE_PATH + formatString(imgUrl));
						if (file.exists()) file.delete();
						file.createNewFile();

						FileOutputStream fo = new FileOutputStream(file);
						try {
							ObjectOutputStream oo = new ObjectOutputStream(fo);
							oo.writeObject(bitmap2ByteArray(b));
							oo.flush();
							oo.close();
						} finally {
							fo.close();
						}
					}

				} catch (Exception e) {
					Log.d("Excep imgUrl", imgUrl);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Always JPEG at quality 100, so a PNG source loses its alpha once stored and reloaded.
	 */
	public byte[] bitmap2ByteArray(Bitmap bitmap) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		byte[] bitmapbyte = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmapbyte;
	}

	/**
	 * Decodes with the same options as a download, so disk and network bitmaps share one format;
	 * undecodable bytes give null.
	 */
	public Bitmap ByteArray2Bitmap(byte[] bytes) {

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = false;
		opt.inSampleSize = 1;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
		return bm;
	}

	/**
	 * Drops every "/", keeps the text from the last "com", then maps extensions anywhere in it:
	 * "pics/a.com/p/q.png" joins to "picsa.compq.png", is cut to "compq.png", and becomes
	 * "compq.pimg". With no "com" the whole joined string is kept.
	 */
	public String formatString(String str) {
		String[] strs = new String(str).split("/");
		String formatStr = "";
		for (int i = 0; i < strs.length; i++) {
			formatStr += strs[i];
		}
		int idx = formatStr.lastIndexOf("com");
		if (idx == -1) {
			idx = 0;
		}
		return formatStr.substring(idx).replaceAll("\\.(jpg|jpeg)", "\\.img")
				.replaceAll("\\.png", "\\.pimg");
	}

	public void recycle() {

		// Iterating a Collections.synchronizedMap needs its lock held, or puts from loader threads
		// could throw ConcurrentModificationException during the loop.
		synchronized (imageCache) {
			for (Map.Entry<String, WeakReference<Bitmap>> entry : imageCache.entrySet()) {
				Bitmap bitmap = null;
				String key = entry.getKey();
				System.out.println("key:" + key);
				WeakReference<Bitmap> bitmapRef = imageCache.get(key);
				if (null != bitmapRef) {
					bitmap = bitmapRef.get();
				}

				if (null != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}

			// Cleared after recycling, so later lookups never return a recycled bitmap from this
			// map.
			imageCache.clear();
		}
	}
}
