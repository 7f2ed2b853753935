/*
 * Two hooks through which AbsBitmapMgr2 hands its disk reads and downloads to executors its
 * subclasses choose.
 */
package com.wu.family.utils.img;

public interface IBitmapMgr {

	void findLocalBackground(Runnable run);

	void netLoadBackground(Runnable run);

}
