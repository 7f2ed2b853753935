/*
 * Loads images for ImageViews through three tiers: a shared map of weak references (or the
 * LocalBitmapMgr store in loadBitmap2), a disk cache of serialized JPEG bytes, and an HTTP
 * download. loadBitmap and loadBitmap2 tag the view with the URL, answer from memory when they
 * can, and otherwise hand a per-call Handler to findLocalImage. That read replies with message 1;
 * a null bitmap makes the handler call netLoadImage, which replies with message 0 and writes the
 * disk file. Disk file names come from formatString, so writers and readers must build paths the
 * same way.
 */
package com.wu.family.utils.img;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.wu.family.utils.FilesTool;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 图片管理器基类
 */
public abstract class AbsBitmapMgr implements IBitmapMgr{

	public static final String OLD_CACHE_PATH=Environment.getExternalStorageDirectory()+"/family/pic_cache/";	//旧图片缓存路径
	public static final String PIC_CACHE_PATH=Environment.getExternalStorageDirectory()+"/family/.picCache/";	//图片缓存路径
	/**
	 * Static, so every subclass instance shares one map. Values are weak references, so a key can
	 * stay present after its bitmap has been collected.
	 */
	public static Map<String,WeakReference<Bitmap> > imageCache =new HashMap<String,WeakReference<Bitmap>>();//缓存弱引用图片集合

	/**
	 * 构造方法,创建存储路径
	 */
	public AbsBitmapMgr(){
		// If the older directory exists it is renamed to the new path and kept; the new directory
		// is created only when neither exists.
		File old = new File(OLD_CACHE_PATH);
		File pic_cache = new File(PIC_CACHE_PATH);
		if (old.exists()){
			old.renameTo(pic_cache);
		}else if (!pic_cache.exists()){
			pic_cache.mkdirs();
		}
	}

	/**
	 * 默认的图片回调函数,完成填充的动作
	 */
	public ImageCallBack defaultCallBack=new ImageCallBack() {
		@Override
		public void setImage(Bitmap bmp,String imageUrl,ImageView view) {
			// Sets the bitmap only while the view's tag still equals this URL. A view that was
			// reused for another URL before the load finished is left alone.
			if(imageUrl.equals((String) view.getTag())){
				view.setImageBitmap(bmp);
			}
		}
	};

	/**
	 * 存储弱引用图片...顺带存到路径中去..
	 * @param bitmap 传入的图片
	 * @param imageUrl 图片URL
	 * @return 返回图片路径
	 */
	public  String addImageCache(Bitmap bitmap,String imageUrl){
		// Stays empty only when bitmap is null; once the path is built it is returned even if the
		// write below fails.
		String localUrl="";
		FileOutputStream outputStream=null;
		ObjectOutputStream objectOutputStream=null;
		try{
			if(bitmap!=null){
				imageCache.put(imageUrl, new WeakReference<Bitmap>(bitmap));
				localUrl=PIC_CACHE_PATH+formatString(imageUrl);
				File bitmapFile =new File(localUrl);
				if(bitmapFile.exists()){
					bitmapFile.delete();
				}
				bitmapFile.createNewFile();
				outputStream =new FileOutputStream(bitmapFile);
				objectOutputStream =new ObjectOutputStream(outputStream);
				// Stores a serialized byte[] of JPEG bytes, the only class findLocalImage will
				// accept back.
				objectOutputStream.writeObject(bitmap2ByteArray(bitmap));
				objectOutputStream.flush();
				objectOutputStream.close();
				outputStream.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			FilesTool.closeQuietly(objectOutputStream);
			FilesTool.closeQuietly(outputStream);
		}
		return localUrl;
	}

	/**
	 * 删除图片缓存
	 * @param urlString 图片的URL地址
	 */
	public void removeImageCache(String urlString){
		// Clears both tiers, so the next load of this URL goes to the network.
		if(imageCache.containsKey(urlString)){
			imageCache.remove(urlString);
		}
		File file =new File(PIC_CACHE_PATH+formatString(urlString));
		if(file.exists()){
			file.delete();
		}
	}

	/**
	 * 获取内存中的图片缓存
	 * @param imageUrl 获取
	 * @return 图片Bitmap 没有返回空
	 */
	public Bitmap getImageCache(String imageUrl){
		Bitmap bitmap =null;
		// Returns null both for an unknown URL and for one whose bitmap has been collected.
		if(imageCache.containsKey(imageUrl)){
			WeakReference<Bitmap> bitmapCache = imageCache.get(imageUrl);
			if(bitmapCache!=null){
				bitmap = bitmapCache.get();
			}
			return bitmap;
		}
		return null;
	}

	/**
	 * 删除SDcard BUG 仅仅保留存在!的文件
	 */
	public void deleteSDcardBugCache(){
		File sPath =new File(PIC_CACHE_PATH);
		if(sPath.exists()){
			File[] listFiles = sPath.listFiles();
			if(listFiles!=null&&listFiles.length>0){
				for(File f:listFiles){
					if(f.isFile()){
						// Files whose absolute path contains "!" are kept; every other plain file
						// in the cache directory is deleted.
						if(f.getAbsolutePath().contains("!")){
						}else{
							f.delete();
						}
					}
				}
			}
		}
	}

	/**
	 * 将缓存中的jpg/jpeg/png文件改名为img/pimg后缀
	 */
	public void renameAllCache(){
		File sPath =new File(PIC_CACHE_PATH);
		if(sPath.exists()){
			File[] listFiles = sPath.listFiles();
			if(listFiles!=null&&listFiles.length>0){
				for(File f:listFiles){
					String path = f.getAbsolutePath();
					// The pattern matches the extension anywhere in the path, and the replacement
					// applies to the whole path. This gives old files the names formatString now
					// produces.
					if(f.isFile()&&path.matches(".*\\.(jpg|jpeg|png).*")){
						File file = new File(path.replaceAll("\\.(jpg|jpeg)", "\\.img").replaceAll("\\.png", "\\.pimg"));
						f.renameTo(file);
					}
				}
			}
		}
	}

	/**
	 * 加载图片,优先使用弱引用缓存,其次本地文件,最后网络
	 * @param imageUrl 图片的URL
	 * @param view 需要显示的ImageView
	 * @param customCallBack 自定义回调,为空时使用默认回调
	 * @return 缓存中已有的图片,没有返回空
	 */
	public Bitmap loadBitmap(final String imageUrl, final ImageView view, ImageCallBack customCallBack){
		ImageCallBack callBack;
		if(customCallBack!=null){
			callBack=customCallBack;
		}else{
			callBack=defaultCallBack;
		}
		final ImageCallBack back=callBack;
		// new Handler() binds to the calling thread's Looper, so loadBitmap must be called on a
		// thread that has one. handleMessage then runs there, on the thread that owns the view.
		// Message 0 carries a network result; message 1 carries a disk result, where null starts a
		// network load on this same handler.
		Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==0){
					if((Bitmap) msg.obj!=null){
						imageCache.put(imageUrl, new WeakReference<Bitmap>((Bitmap) msg.obj));
					}
					back.setImage((Bitmap) msg.obj, imageUrl, view);
				}else if(msg.what==1){
					if(msg.obj==null){
						//本地没有,从网络加载
						netLoadImage(imageUrl, this);
					}else{
						imageCache.put(imageUrl, new WeakReference<Bitmap>((Bitmap) msg.obj));
						back.setImage((Bitmap) msg.obj, imageUrl, view);
					}
				}
			}
		};
		// Set before any load starts, so defaultCallBack can later tell whether this view still
		// wants this URL.
		view.setTag(imageUrl);
		Bitmap bitmap=null;
		if(imageCache.containsKey(imageUrl)){
			WeakReference<Bitmap> bitmapCache = imageCache.get(imageUrl);
			if(bitmapCache!=null){
				bitmap = bitmapCache.get();
			}else{
				bitmap=null;
			}
			if(bitmap!=null){
				callBack.setImage(bitmap, imageUrl, view);
				return bitmap;
			}
			//引用已被回收,移除后重新加载
			imageCache.remove(imageUrl);
			loadBitmap(imageUrl, view, callBack);
		}else{
			findLocalImage(imageUrl, handler);
		}
		// Reached whenever no bitmap was found in memory, so bitmap is null here. With the default
		// callback this clears the view's old image while the load runs.
		callBack.setImage(bitmap, imageUrl, view);
		return null;
	}

	/**
	 * 加载图片,使用LocalBitmapMgr作为内存缓存
	 * @param imageUrl 图片的URL
	 * @param view 需要显示的ImageView
	 * @param customCallBack 自定义回调,为空时使用默认回调
	 * @return 缓存中已有的图片,没有返回空
	 */
	public Bitmap loadBitmap2(final String imageUrl, final ImageView view, ImageCallBack customCallBack){
		ImageCallBack callBack;
		if(customCallBack!=null){
			callBack=customCallBack;
		}else{
			callBack=defaultCallBack;
		}
		final ImageCallBack back=callBack;
		Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what==0){
					if((Bitmap) msg.obj!=null){
						// Same flow as loadBitmap, but results are stored in LocalBitmapMgr
						// instead of the weak map.
						LocalBitmapMgr.getInstance().addBitmap(imageUrl, (Bitmap) msg.obj);
					}
					back.setImage((Bitmap) msg.obj, imageUrl, view);
				}else if(msg.what==1){
					if(msg.obj==null){
						//本地没有,从网络加载
						netLoadImage(imageUrl, this);
					}else{
						LocalBitmapMgr.getInstance().addBitmap(imageUrl, (Bitmap) msg.obj);
						back.setImage((Bitmap) msg.obj, imageUrl, view);
					}
				}
			}
		};
		view.setTag(imageUrl);
		Bitmap bitmap=LocalBitmapMgr.getInstance().getBitmap(imageUrl);
		if(bitmap!=null){
			// A bitmap that is still held but recycled cannot be drawn, so it is removed and
			// reloaded from disk.
			if(!bitmap.isRecycled()){
				callBack.setImage(bitmap, imageUrl, view);
				return bitmap;
			}
			//图片已被回收,移除后重新加载
			LocalBitmapMgr.getInstance().removeKey(imageUrl);
			bitmap=null;
			findLocalImage(imageUrl, handler);
		}else{
			findLocalImage(imageUrl, handler);
		}
		callBack.setImage(bitmap, imageUrl, view);
		return null;
	}

	/**
	 * 根据URL从本地文件缓存读取Bitmap,通过handler发送
	 * @param imageUrl 图片的URL
	 * @param handler 接收结果的Handler
	 */
	public void findLocalImage(final String imageUrl, final Handler handler) {
		findLocalBackground(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap =null;
				FileInputStream inputStream=null;
				ObjectInputStream objectInputStream=null;
				try{
					// Uses the same formatString path as addImageCache and netLoadImage.
					File file = new File(PIC_CACHE_PATH+formatString(imageUrl));
					if(file.exists()){
						inputStream = new FileInputStream(file);
						objectInputStream = new ObjectInputStream(inputStream){
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
								// Only a serialized byte[] is accepted; any other class aborts the
								// read, lands in the generic catch below, and a null bitmap is
								// sent to the handler.
								if(!byte[].class.getName().equals(desc.getName())){
									throw new InvalidClassException(desc.getName(), "Unexpected class in image cache");
								}
								return super.resolveClass(desc);
							}

							@Override
							protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
								throw new InvalidClassException("Unexpected proxy class in image cache");
							}
						};
						byte[] byteArray = (byte[]) objectInputStream.readObject();
						bitmap = ByteArray2Bitmap(byteArray);
					}
					// Exactly one message 1 is sent on each path. A missing file or an undecodable
					// array gives null, which sends the handler to the network.
					handler.sendMessage(handler.obtainMessage(1, bitmap));
				}catch (EOFException e) {
					// A cut-off file is deleted, so the network result can rewrite it.
					Log.d("EOFExcep imgUrl",imageUrl);
					File file = new File(PIC_CACHE_PATH+formatString(imageUrl));
					if(file.exists()){
						file.delete();
					}
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(1, null));
				}catch (Exception e) {
					e.printStackTrace();
					handler.sendMessage(handler.obtainMessage(1, null));
				}finally{
					try{
						if(inputStream!=null){
							inputStream.close();
						}
						if(objectInputStream!=null){
							objectInputStream.close();
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 根据URLspath加载网络图片,通过handler发送并存入本地缓存
	 * @param imageUrl 图片的URL
	 * @param handler 异步线程
	 */
	public void netLoadImage(final String imageUrl, final Handler handler) {
		netLoadBackground(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap =null;
				HttpURLConnection conn = null;
				BufferedInputStream inputStream = null;
				FileOutputStream outputStream = null;
				ObjectOutputStream objectOutputStream = null;
				try {
					URL url = new URL(imageUrl);
					conn = (HttpURLConnection) url.openConnection();
					// Bounds only the connect. Any failure, or a status other than 200, leaves
					// bitmap null, and then no message is sent.
					conn.setConnectTimeout(8000);
					conn.setRequestMethod("GET");
					if(conn.getResponseCode()==HttpURLConnection.HTTP_OK){
						BitmapFactory.Options options =new BitmapFactory.Options();
						options.inJustDecodeBounds=false;
						options.inSampleSize=1;
						// RGB_565 uses 2 bytes per pixel instead of 4. A 1000×1000 image takes
						// about 2 MB instead of 4 MB.
						options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inPurgeable = true;
						options.inInputShareable=true;
						inputStream = new BufferedInputStream(conn.getInputStream());
						bitmap=BitmapFactory.decodeStream(inputStream, null,options);
					}
					if(bitmap!=null){
						// Sent before the disk write, so the view is not kept waiting on file I/O.
						handler.sendMessage(handler.obtainMessage(0, bitmap));
						File bitmapFile =new File(PIC_CACHE_PATH+formatString(imageUrl));
						if(bitmapFile.exists()){
							bitmapFile.delete();
						}
						bitmapFile.createNewFile();
						outputStream =new FileOutputStream(bitmapFile);
						objectOutputStream =new ObjectOutputStream(outputStream);
						objectOutputStream.writeObject(bitmap2ByteArray(bitmap));
						objectOutputStream.flush();
						objectOutputStream.close();
						outputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					FilesTool.closeQuietly(objectOutputStream);
					FilesTool.closeQuietly(outputStream);
					FilesTool.closeQuietly(inputStream);
					if(conn!=null){
						conn.disconnect();
					}
				}
			}
		});
	}


	/**
	 * 将原始Bitmap转换为Byte数组,用于存储到文件.
	 * @param bitmap
	 * @return
	 */
	public byte[] bitmap2ByteArray(Bitmap bitmap) {  
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		// JPEG has no alpha channel, so transparent areas of PNG sources are lost. Quality 100
		// keeps compression loss lowest.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);  
		byte[] bitmapArray = baos.toByteArray();  
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmapArray;
	}

	/**
	 * 从ByteArray中转为bitmap
	 * @param bitmapArray
	 * @return
	 */
	public Bitmap ByteArray2Bitmap(byte[] bitmapArray){
		// Same decode options as netLoadImage, so disk and network results use the same pixel
		// format.
		BitmapFactory.Options options =new BitmapFactory.Options();
		options.inJustDecodeBounds=false;
		options.inSampleSize=1;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inInputShareable=true;
		// Returns null when the bytes do not decode.
		Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length,options);
		return bitmap;
	}


	/**
	 * 将URI格式化为合法文件名路径
	 * @param from 输入图片URI字符串
	 * @return	输出图片路径字符串
	 */
	public String formatString(String from){
		String[] strs = new String(from).split("/");
		String formatStr="";
		for(int i=0;i<strs.length;i++){
			formatStr+=strs[i];
		}
		int index = formatStr.lastIndexOf("com");
		if(index==-1){
			index=0;
		}
		return formatStr.substring(index).replaceAll("\\.(jpg|jpeg)", "\\.img").replaceAll("\\.png", "\\.pimg");
	}


	/** 图片回调接口*/
	public interface ImageCallBack {
		/**
		 * 设置图片
		 * @param bmp 图片
		 * @param imageUrl 图片URL地址
		 * @param view 显示图片的View
		 */
		void setImage(Bitmap bmp,String imageUrl,ImageView view);
	}


	/**
	 * Recycles the bitmaps still reachable for these URLs and drops their entries. Views still
	 * showing them must get a new image first, because Android cannot draw a recycled bitmap. Disk
	 * files are kept, so a later load reads them again.
	 */
	public void recycle(List<String> photoUrl){
		if(photoUrl!=null){
			for(int i=0;i<photoUrl.size();i++){
				String url = photoUrl.get(i);
				if(imageCache.containsKey(url)){
					Bitmap bitmap=null;
					WeakReference<Bitmap> bitmapCache = imageCache.get(url);
					if(bitmapCache!=null){
						bitmap = bitmapCache.get();
					}
					if(bitmap!=null&&!bitmap.isRecycled()){
						bitmap.recycle();
					}
					imageCache.remove(url);
				}
			} 
		}
	}
}
