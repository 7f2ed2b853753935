/*
 * Singleton over AbsBitmapMgr, created on the first getInstance call, adding no callback.
 * Runnables given to findLocalBackground run on a pool of 5 threads and those given to
 * netLoadBackground on a separate pool of 8.
 */
package com.wu.family.utils.img;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapMgrImplT extends AbsBitmapMgr {
private static BitmapMgrImplT instance = null;
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private ExecutorService executorServiceNet = Executors.newFixedThreadPool(8);

	public static BitmapMgrImplT getInstance() {

		if (null == instance) instance = new BitmapMgrImplT();
		return instance;
	}

	private BitmapMgrImplT() {

	}

	public void findLocalBackground(Runnable run) {
		executorService.submit(run);
	}

	public void netLoadBackground(Runnable run) {
		executorServiceNet.submit(run);
	}

}
