/*
 * Loads bitmaps for image URLs through three layers: a map of soft references in memory, files in
 * a cache directory on external storage, and HTTP downloads run on a pool of five threads.
 * loadDrawble reads the file on the calling thread and reports through a Handler. Message 1
 * carries the local result; when it is null, the handler starts a download, whose bitmap returns
 * as message 0 and is stored in memory and passed to the callback. Each cache file is named by
 * formatString and holds one serialized byte array of JPEG data.
 */
package com.wu.family.feed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InstaLoadImageMgr {

	/**
	 * Ends with a separator so formatString's result can be appended directly; checkCacheCount
	 * builds the same directory path without it.
	 */
	public static final String PIC_CACHE_PATH = Environment.getExternalStorageDirectory() + "/family/.pic_cache/";

	/**
	 * Only netLoadImage submits work here, so at most five downloads run at once and the rest wait
	 * in the queue.
	 */
	private ExecutorService executorService;
	private static InstaLoadImageMgr instance = null;

	// 图片软引用的缓存  
	public Map<String, SoftReference<Bitmap>> imageCache;

	/**
	 * Creates the cache directory up front so later writes into PIC_CACHE_PATH find it; the mkdirs
	 * result is not checked.
	 */
	private InstaLoadImageMgr() {
		this.executorService = Executors.newFixedThreadPool(5);
		this.imageCache = new HashMap<String, SoftReference<Bitmap>>();
		File cahceDirFile = new File(PIC_CACHE_PATH);
		if (!cahceDirFile.exists()) {
			cahceDirFile.mkdirs();
		}
	}

	public static InstaLoadImageMgr getInstance() {
		if (instance == null) {
			instance = new InstaLoadImageMgr();
		}
		return instance;
	}

	// 缓存文件中只保存byte[]，读取时只接受该类型
	private static ObjectInputStream openCacheStream(InputStream in) throws IOException {
		// Rejects a stream that names any class other than byte[], or any proxy class, with
		// InvalidClassException before resolving it; callers catch that as an ordinary read
		// failure and get no bitmap.
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!byte[].class.getName().equals(desc.getName())) {
					throw new InvalidClassException(desc.getName(), "unexpected class in image cache");
				}
				return super.resolveClass(desc);
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("unexpected proxy class in image cache");
			}
		};
	}

	// 从内存缓存和本地文件中移除图片
	public void removeImageCache(String urlString) {
		// Both the memory entry keyed by the raw URL and the file named by formatString must go
		// for the next load to download again.
		if (imageCache.containsKey(urlString)) {
			imageCache.remove(urlString);
		}
		File bmFile = new File(PIC_CACHE_PATH + formatString(urlString));
		if (bmFile.exists()) {
			bmFile.delete();
		}
	}


	// 从本地，网络获取Bitmap实例  
	public Bitmap loadDrawble(final String picUrl, final ImageView view, final ImageCallBack callBack) {
		
		// The no-argument Handler binds to the calling thread's Looper, so that thread needs a
		// Looper and setImage runs back on it.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					imageCache.put(picUrl, new SoftReference<Bitmap>(
							(Bitmap) msg.obj));
					if (callBack != null)
						callBack.setImage((Bitmap) msg.obj, picUrl, view);
				} else if (msg.what == 1) {
					if (msg.obj == null) {
						System.out.println("**********\u3010local null\ufffd?findlocalImage fail! *********");
						// A local miss, including a read exception, becomes a background download
						// that reports to this same handler as message 0.
						netLoadImage(picUrl, this);
					} else if (callBack != null && view != null) {
						callBack.setImage((Bitmap) msg.obj, picUrl, view);
					}
				}
			}
		};
		// The tag records the latest URL asked for this view, which imageCallBack checks; view
		// must be non-null whenever callBack is.
		if (callBack != null)
			view.setTag(picUrl);
		imageCache.containsKey(picUrl);
		// Returns the file's bitmap at once, or null when the file is missing or unreadable, in
		// which case the image arrives later through the callback.
		return this.findLocalImage(picUrl, handler);
	}

	// 从本地文件寻找图片  
	public Bitmap findLocalImage(String imageUrl, Handler handler) {
		Bitmap bitmap = null;
		FileInputStream fileInputStream = null;
		ObjectInputStream oInputStream = null;
		try {
			File bmFile = new File(PIC_CACHE_PATH + formatString(imageUrl));
			if (bmFile.exists()) {
				System.out.println("cache exist!");
				fileInputStream = new FileInputStream(bmFile);
				oInputStream = openCacheStream(fileInputStream);
				// openCacheStream lets only a byte[] through, matching what the download code
				// writes.
				byte[] data = (byte[]) oInputStream.readObject();
				bitmap = ByteArray2Drawable(data);			
			}
			if (bitmap != null)
				imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));

			// Message 1 is sent even when no file or no bitmap was found, so the caller can fall
			// back to the network. If reading throws an exception, message 1 carries null as well.
			if (handler != null) {
				Message msg = handler.obtainMessage(1, bitmap);
				handler.sendMessage(msg);
			}

		} catch (OutOfMemoryError oom) {
			System.out.println("findlocalImage fail!---findLocalImage---");
			oom.printStackTrace();
		} catch (Exception e) {
			System.out.println("findlocalImage fail!---findLocalImage---");
			e.printStackTrace();
			if (handler != null)
				handler.sendMessage(handler.obtainMessage(1, null));
		} finally {
			try {
				if (fileInputStream != null)
					fileInputStream.close();
				if (oInputStream != null)
					oInputStream.close();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	// 从本地寻找图片
	public Bitmap findLocalImage(String imageUrl, int sampleSize) {
		Bitmap bitmap = null;
		FileInputStream fileInputStream = null;
		ObjectInputStream oInputStream = null;
		try {
			File bmFile = new File(PIC_CACHE_PATH + formatString(imageUrl));

			if (bmFile.exists()) {
				System.out.println("cache exist!");

				fileInputStream = new FileInputStream(bmFile);
				oInputStream = openCacheStream(fileInputStream);

				byte[] data = (byte[]) oInputStream.readObject();
				bitmap = ByteArray2Drawable(data, sampleSize);
			}
			if (bitmap != null)
				imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));

		} catch (OutOfMemoryError oom) {
			System.out.println("findlocalImage fail!---findLocalImage---");
			oom.printStackTrace();
		} catch (Exception e) {
			System.out.println("findlocalImage fail!---findLocalImage---");
			e.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null)
					fileInputStream.close();
				if (oInputStream != null)
					oInputStream.close();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * Synchronous lookup without handler or downsampling; returns null for a missing file, an
	 * undecodable one or any Exception.
	 */
	public Bitmap getLocalImage(String imageUrl) {
		Bitmap bitmap = null;
		FileInputStream fileInputStream = null;
		try {
			File bmFile = new File(PIC_CACHE_PATH + formatString(imageUrl));
			ObjectInputStream oInputStream = null;
			if (bmFile.exists()) {
				fileInputStream = new FileInputStream(bmFile);

				oInputStream = openCacheStream(fileInputStream);

				byte[] data = (byte[]) oInputStream.readObject();
				bitmap = ByteArray2Drawable(data);
			}
			if (oInputStream != null)
				oInputStream.close();
			if (bitmap != null) {
				imageCache.put(imageUrl, new SoftReference<Bitmap>(bitmap));
				return bitmap;
			}
		} catch (Exception e) {
			Log.v("log img loading", "**********\u3010Exception\ufffd?findlocalImage fail! *********");
			e.printStackTrace();
		} finally {
			try {
				if (fileInputStream != null)
					fileInputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Downloads and saves on the calling thread; only the file is written, with no message and no
	 * memory entry, so a later local lookup finds it.
	 */
	public void loadImageFromUrl(String picUrl) {
		Bitmap bitmap = null;
		FileOutputStream fileOutputStream = null;
		ObjectOutputStream oOutputStream = null;
		HttpURLConnection conn = null;
		InputStream inputStream = null;
		try {
			URL url = new URL(picUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			// Five seconds to connect and 25 seconds between reads; exceeding either raises
			// SocketTimeoutException, which is logged and leaves no file.
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(25 * 1000);

			inputStream = conn.getInputStream();
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			opts.inSampleSize = 1;
			opts.inJustDecodeBounds = false;
			// RGB_565 stores two bytes per pixel instead of four, so a 1000 by 800 image takes
			// about 1.6 MB rather than 3.2 MB.
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			opts.inInputShareable=true;
			opts.inPurgeable = true;

			bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
			if (bitmap != null){

				// The count check runs before writing, so with more than 500 files the directory
				// is emptied and this file becomes its first entry.
				this.checkCacheCount();
				// save to local host  
				File bmFile = new File(PIC_CACHE_PATH + formatString(picUrl));
				if (bmFile.exists()) {
					bmFile.delete();
				}
				bmFile.createNewFile();
				fileOutputStream = new FileOutputStream(bmFile);
				oOutputStream = new ObjectOutputStream(fileOutputStream);
				// The stored bytes are the decoded bitmap re-encoded as JPEG at quality 100, not
				// the bytes received from the server.
				oOutputStream.writeObject(drawable2ByteArray(bitmap));
				oOutputStream.flush();
				fileOutputStream.flush();					
			}			
		} catch (OutOfMemoryError oom) {
			System.out.println("OutOfMemoryError---loadImageFromUrl");
			oom.printStackTrace();
		} catch (SocketTimeoutException e) {
			System.out.println("SocketTimeoutException---loadImageFromUrl");
			e.printStackTrace();
		} catch (MalformedURLException e) {
			System.out.println("MalformedURLException---loadImageFromUrl");
			e.printStackTrace();
		} catch (IOException e) {
			System.out.println("IOException---loadImageFromUrl");
			e.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception---loadImageFromUrl");
			e.printStackTrace();
		} finally{
			try {
				if (oOutputStream != null)
					oOutputStream.close();
				if (fileOutputStream != null)
					fileOutputStream.close();
				if (inputStream != null)
					inputStream.close();
				if (conn != null)
					conn.disconnect();
			} catch 
			(Exception e) {
				e.printStackTrace();
			}
		}
	}

	// form net src  
	public void netLoadImage(final String picUrl, final Handler handler) {		
		// sendMessage is called from the worker thread and delivered on the handler's own thread.
		executorService.submit(new Runnable() {
			public void run() {
				Bitmap bitmap = null;
				FileOutputStream fileOutputStream = null; 
				ObjectOutputStream oOutputStream = null;
				HttpURLConnection conn = null;
				InputStream inputStream = null;
				try {
					URL url = new URL(picUrl);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setReadTimeout(25 * 1000);

					inputStream = conn.getInputStream();
					BitmapFactory.Options opts = new BitmapFactory.Options(); 
					opts.inSampleSize = 1;
					opts.inJustDecodeBounds = false;
					opts.inPreferredConfig = Bitmap.Config.RGB_565;
					opts.inInputShareable=true;
					opts.inPurgeable = true;

					bitmap = BitmapFactory.decodeStream(inputStream, null, opts);
					if (bitmap != null){
						// The bitmap is reported before the file is written, so the view updates
						// even if saving fails afterwards.
						handler.sendMessage(handler.obtainMessage(0, bitmap));
						checkCacheCount();
						// save to local host  
						File bmFile = new File(PIC_CACHE_PATH + formatString(picUrl));
						if (bmFile.exists()) {
							bmFile.delete();
						}
						bmFile.createNewFile();
						fileOutputStream = new FileOutputStream(bmFile);
						oOutputStream = new ObjectOutputStream(fileOutputStream);
						oOutputStream.writeObject(drawable2ByteArray(bitmap));
						oOutputStream.flush();
						fileOutputStream.flush();
					}
					// Also printed when decoding returned null, since only exceptions skip this
					// line.
					System.out.println("net load success!---netLoadImage");
				} catch (OutOfMemoryError oom) {
					System.out.println("OutOfMemoryError---netLoadImage");
					oom.printStackTrace();
				} catch (SocketTimeoutException e) {
					System.out.println("SocketTimeoutException---netLoadImage");
					e.printStackTrace();
				} catch (MalformedURLException e) {
					System.out.println("MalformedURLException---netLoadImage");
					e.printStackTrace();
				} catch (IOException e) {
					System.out.println("IOException---netLoadImage");
					e.printStackTrace();
				} finally{
					try {
						if (oOutputStream != null)
							oOutputStream.close();
						if (fileOutputStream != null)
							fileOutputStream.close();
						if (inputStream != null)
							inputStream.close();
						if (conn != null)
							conn.disconnect();
					} catch 
					(Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Produces the payload of every cache file: the bitmap compressed to JPEG at quality 100 in
	 * memory.
	 */
	public byte[] drawable2ByteArray(Bitmap bitmap) {	
		byte[] array = null;
		ByteArrayOutputStream baops = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baops);
		array = baops.toByteArray();	
		try {
			baops.flush();
			baops.close();
			baops = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				if (baops != null)
					baops.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return array;
	}

	// 把流转换成bitmap，指定生成大小  
	public Bitmap ByteArray2Drawable(byte[] data, int sampleSize) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
			// A sample size of n asks for about 1/n of the width and height.
			opts.inSampleSize = sampleSize;
			opts.inInputShareable=true;
			opts.inPurgeable = true;

			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);   
		} catch (OutOfMemoryError oom) {
			// Each OutOfMemoryError retries with the size one larger, e.g. 1, then 2, then 3,
			// until a decode succeeds.
			bitmap = ByteArray2Drawable(data, ++sampleSize);
		} 
		return bitmap;
	}


	// 把流转换成bitmap,默认大小  
	public Bitmap ByteArray2Drawable(byte[] data) {
		Bitmap bitmap = null;
		try {
			// Decodes at full size with default options first; only on OutOfMemoryError is a
			// half-size decode tried once, and a second failure returns null.
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);   
		} catch (OutOfMemoryError oom) {
			System.out.println("OutOfMemoryError!---ByteArray2Drawable()---");
			oom.printStackTrace();
			BitmapFactory.Options opts = new BitmapFactory.Options(); 
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = 2;

			try {
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts); 
			} catch (OutOfMemoryError e) {
				e.printStackTrace();     	
			}
		} 
		return bitmap;
	}

	// 截取到第一个"!"为止（含"!"），没有"!"时返回null  
	public String clearTail(String from) {
		String s_notTail = null;
		// For example "a.jpg!small" gives "a.jpg!".
		int find = from.indexOf("!");
		if (find != -1)
			s_notTail = from.substring(0, find + 1);
		return s_notTail;
	}

	/**
	 * Removes every "/" and keeps the text from the last "com" onward: "x/y.com/p/q.jpg" joins to
	 * "xy.compq.jpg" and yields "compq.jpg". Without "com", lastIndexOf returns -1 and substring
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String formatString(String from) {
		String[] datas = new String(from).split("/");
		String temp = "";
		for (int idx = 0; idx < datas.length; idx++) {
			temp += datas[idx];
		}
		String a =temp.substring(temp.lastIndexOf("com"));
		return a;
	}

	public String getMiddleHead(String avatar){
		// replace swaps every occurrence, so "p_small.jpg" becomes "p_middle.jpg"; a name without
		// "small" comes back unchanged.
		return avatar.replace("small", "middle");	
	}

	public String getBigHead(String avatar){
		return avatar.replace("small", "big");
	}

	public interface ImageCallBack {
		public void setImage(Bitmap bitmap, String url, ImageView view);
	}

	public interface TemplateImageCallBack {
		public void setImage(Bitmap bitmap, String url, View view);
	}

	/**
	 * Sets the bitmap only while the view's tag still equals the URL, so a view since tagged with
	 * another URL keeps its newer image.
	 */
	public ImageCallBack imageCallBack = new ImageCallBack() {
		@Override
		public void setImage(Bitmap bitmap, String url, ImageView view) {
			String tag = (String) view.getTag();
			if (url.equals(tag))
				view.setImageBitmap(bitmap);
		}     	
	};

	/**
	 * Counts the entries directly inside the cache directory; above 500 it deletes every file,
	 * leaving only the memory map until new downloads are saved.
	 */
	public void checkCacheCount() {
		File cahceDirFile = new File(Environment.getExternalStorageDirectory() + "/family/.pic_cache");
		if (!cahceDirFile.exists()) {
			cahceDirFile.mkdirs();
		}
		String[] cacheNames = cahceDirFile.list();
		// list returns null when the directory cannot be read, which skips the purge.
		if (cacheNames != null && cacheNames.length > 500) {
			String path1 = Environment.getExternalStorageDirectory() + "/family/.pic_cache";
			delAllFile(path1);
		}
	}

	/**
	 * File.delete fails on a non-empty directory, so the contents are removed first.
	 */
	public void  delFolder(String folderPath) {
		try {
			delAllFile(folderPath); 
			String filePath = folderPath;
			filePath = filePath.toString();
			java.io.File myFilePath = new java.io.File(filePath);
			myFilePath.delete(); 
		}
		catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	/**
	 * Deletes the files inside path and recurses into subdirectories, removing each once emptied;
	 * path itself stays. A missing path or a plain file is left alone.
	 */
	public void delAllFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (!file.isDirectory()) {
			return;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Avoids a doubled separator when path already ends with one; the recursive calls
			// below always add "/".
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				delAllFile(path+"/"+ tempList[i]);//先删除文件夹里面的文件
				delFolder(path+"/"+ tempList[i]);//再删除空文件夹
			}
		}
	}
}
