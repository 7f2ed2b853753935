package com.wu.family.utils;

import android.content.Context;

import com.wu.family.model.DraftBoxList;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 本地对象缓存：对象序列化到应用的 files 目录，文件名就是 key。
 */
public class DataUtil {

	/**
	 * The drafts saved under DraftBoxList.getKey(uid, page), or null when none are saved.
	 * refresh: the list only lives on this device, so there is nothing to refresh from.
	 */
	public static DraftBoxList getDraftBoxList(Context context, String uid, int page, boolean refresh) {
		return (DraftBoxList) readObject(context, DraftBoxList.getKey(uid, page));
	}

	public static void saveObject(Context context, Serializable object, String key) {
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
			oos.writeObject(object);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (oos != null) oos.close();
			} catch (Exception e) {
			}
		}
	}

	/** null when nothing is saved under key or it cannot be read */
	private static Serializable readObject(Context context, String key) {
		if (!context.getFileStreamPath(key).exists()) {
			return null;
		}
		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(context.openFileInput(key));
			return (Serializable) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (ois != null) ois.close();
			} catch (Exception e) {
			}
		}
	}
}
