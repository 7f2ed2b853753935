/*
 * Resolves a network audio URL to a local file path and passes it to a callback. It checks an
 * in-memory map of weak references first, then a file under SOUND_CACHE_PATH, and downloads the
 * file as a last resort. getSoundPath builds a Handler that receives results from findLocalFile
 * and netLoadFile, which both run on a five-thread pool. A local miss (what 1 with a null path)
 * starts the download, and a finished download posts what 0. The path map is shared between caller
 * threads and pool workers, and formatString gives the file name that every lookup, write and
 * delete uses.
 */
package com.wu.family.utils.audio;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundMgr {

	public static final String SOUND_CACHE_PATH = Environment.getExternalStorageDirectory() + "/family/.sound/";
	private static SoundMgr instance = null;
	private ExecutorService executorService;
	
	/**
	 * Maps a source URL to its cached absolute path; since values are weak references, a present
	 * key can still yield null, which getSoundPath treats as a miss.
	 */
	public Map<String,WeakReference<String>> soundPathCache = Collections.synchronizedMap(new HashMap<String,WeakReference<String>>());
	
	public interface SoundCallBack {
		
		public void onFoundCachePath(String soundUrl,String path);
		
	}
	
	/**
	 * Used when getSoundPath receives a null callback, so a found path is played straight away
	 * through SoundPlayer.
	 */
	public SoundCallBack defaultCallBack = new SoundCallBack() {
		public void onFoundCachePath(String soundUrl, String path) {
			SoundPlayer.getInstance().playMusic(path);
		}
	};
	
	private SoundMgr(){
		// At most five lookups or downloads run at once; later submissions wait in the pool's
		// queue.
		executorService = Executors.newFixedThreadPool(5);
		File file = new File(SOUND_CACHE_PATH);
		if(!file.exists()){
			file.mkdirs();
		}
	}
	
	/**
	 * Created on first call, which also creates the cache directory.
	 */
	public static SoundMgr getInstance(){
		if(instance == null){
			instance = new SoundMgr();
		}
		return instance;
	}
	
	/**
	 * 删除某个音频(网络)的本地文件缓存
	 * @param netSourcceURL
	 */
	public void removeSoundCache(final String netSourcceURL){
		if(soundPathCache.containsKey(netSourcceURL)){
			soundPathCache.remove(netSourcceURL);
		}
		// Uses the same formatString name as the writers, so this deletes the file that
		// netLoadFile stored for this URL.
		File file = new File(SOUND_CACHE_PATH + formatString(netSourcceURL));
		if(file.exists()){
			file.delete();
		}
	}
	
	/**
	 * 本地缓存路径加入音频缓存的内存集合中
	 * @param key
	 * @param value
	 */
	public void addSoundCache(String key,String value) {
		if(value != null){
			try {
				soundPathCache.put(key, new WeakReference<String>(value));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取音频的本地缓存路径
	 * @param netSourcceURL
	 * @param callBack
	 * @return 内存中找到的缓存路径，否则为null
	 */
	public String getSoundPath(final String netSourcceURL,SoundCallBack callBack) {
		
		final SoundCallBack back = callBack != null ? callBack : defaultCallBack;
		// Bound to the calling thread's Looper, so callbacks run on that thread. what 0 carries a
		// downloaded path. what 1 carries the local lookup result, and a null there starts the
		// download with this same handler so its reply also returns here.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					back.onFoundCachePath(netSourcceURL, (String)msg.obj);
				}else if(msg.what == 1){
					if(msg.obj == null){
						netLoadFile(netSourcceURL, this);
					}else{
						back.onFoundCachePath(netSourcceURL, (String)msg.obj);
					}
				}
			};
		};
		/* 音频缓存路径获取的三层顺序优先级为：内存, 本地, 网络  */
		if(soundPathCache.containsKey(netSourcceURL)){
			WeakReference<String> weakReference = soundPathCache.get(netSourcceURL);
			String cachePath = null;
			if(weakReference != null){
				cachePath = weakReference.get();
			}
			// A collected referent drops the entry and recurses; the second call finds no key and
			// goes to findLocalFile.
			if(cachePath != null){
				/* 在内存中找出缓存路径成功 */
				back.onFoundCachePath(netSourcceURL,cachePath);
				return cachePath;
			}else{
				/* 缓存路径在内存中失效被回收 */
				soundPathCache.remove(netSourcceURL);
				getSoundPath(netSourcceURL, back);
			}
		}else{
			/* 在内存中找不到缓存路径，去本地（SD卡）寻找 */
			findLocalFile(netSourcceURL, handler);
		}
		// Null means the path is not known yet and arrives later through the callback. If the
		// download throws or the response is not 200, no message is sent and the callback never
		// runs.
		return null;
	}
	/**
	 * 依据formatString(netSourcceURL)文件在本地查找，通过handler发送文件绝对路径，找不到时发送null
	 * @param netSourcceURL
	 * @param handler
	 */
	public void findLocalFile(final String netSourcceURL,final Handler handler){
		
		executorService.submit(new Runnable() {
			public void run() {
				String cachePath = null;
				try {
					File file = new File(SOUND_CACHE_PATH + formatString(netSourcceURL));
					if(file.exists()){
						cachePath = file.getAbsolutePath();
					}
					// A disk hit is stored in memory, so the next request for this URL is answered
					// synchronously.
					if(cachePath != null){
						/* 在本地找到缓存文件，加入到内存缓存 */
						soundPathCache.put(netSourcceURL, new WeakReference<String>(cachePath));
					}
					/* 音频缓存路径发送给调用方 */
					handler.sendMessage(handler.obtainMessage(1, cachePath));
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		});
	}
	
	/**
	 * 文件在网络上进行数据流下载
	 * @param netSourcceURL
	 * @param handler
	 */
	public void netLoadFile(final String netSourcceURL,final Handler handler) {
		executorService.submit(new Runnable() {
			public void run() {
				FileOutputStream fout = null;
				BufferedInputStream bin = null;
				HttpURLConnection conn = null;
				File file = null;
				try {
					URL url = new URL(netSourcceURL);
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setRequestMethod("GET");
					// Only an HTTP 200 response writes a file and replies; any other code ends
					// with no message.
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						file = new File(SOUND_CACHE_PATH + formatString(netSourcceURL));
						if(file.exists()){
							file.delete();
						}
						file.createNewFile();
						bin = new BufferedInputStream(conn.getInputStream());
						fout = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int len = 0;
						// Copies in 1 KB chunks until read returns -1 at end of stream.
						while (true) {
							len = bin.read(buf);
							if (len == -1) {
								break;
							} else {
								fout.write(buf, 0, len);
							}
						}
						fout.flush();
						/* 加入内存缓存 */
						String cachePath = file.getAbsolutePath();
						
						// The map is updated before the message is sent, so a request made from
						// the callback finds the path in memory.
						soundPathCache.put(netSourcceURL, new WeakReference<String>(cachePath));
						/* 缓存路径回调给用户 */
						handler.sendMessage(handler.obtainMessage(0, cachePath));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Deletes the partly written file so a later findLocalFile does not report it
					// as a cache hit.
					if (file != null) {
						file.delete();
					}
				} finally {
					try {
						if (fout != null) {
							fout.flush();
							fout.close();
						}
						if (bin != null) {
							bin.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});		
	}
		
	
	/**
	 * 截取路径存储用的文件名
	 * @param from
	 * @return
	 */
	public String formatString(String from){
		String[] strs = new String(from).split("/");
		
		String formatString = "";
		for(int i = 0; i < strs.length; i++){
			formatString += strs[i];
		}
		int indexOf = formatString.lastIndexOf("com");
		if(indexOf == -1){
			indexOf = 0;
		}
		formatString = formatString.substring(indexOf);
		return formatString;
	}
			
}
