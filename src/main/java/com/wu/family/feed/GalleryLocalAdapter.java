/*
 * Gallery adapter for photos given as local file paths. getView first checks LocalBigImageLoader's
 * memory cache. On a miss it decodes the file on the calling thread with a sample size from
 * BitmapTools.getSize, rotates it by the degrees BitmapTools reports, and caches the result. The
 * bitmap's own size then sets the MyImageView's size, or a fixed-size empty view is returned when
 * decoding fails.
 */
package com.wu.family.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.wu.family.config.DeviceInfo;
import com.wu.family.utils.BitmapTools;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.views.LocalBigImageLoader;
import com.wu.family.views.MyImageView;

import java.util.ArrayList;

public class GalleryLocalAdapter extends BaseAdapter {   
	private Context context;
	private ArrayList<String>  photoUrls;
	/**
	 * The last position getView was called for, not necessarily the selected item.
	 */
	private int curPosition;
	
	public GalleryLocalAdapter(Context context, ArrayList<String> photoUrls) {
		this.context = context;
		this.photoUrls = photoUrls;
	}
	

	@Override
	public int getCount() {
		return photoUrls != null ? photoUrls.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		curPosition = position;
		String path = photoUrls.get(position);
		Bitmap bmp = LocalBigImageLoader.getInstance().getBitmapFromMemoryCache(path);
		
		if(null == bmp) {
			// getSize receives the screen width and one fifth of it, and its result is passed on
			// to decode.
			int size = com.wu.family.utils.BitmapTools.getSize(path, DeviceInfo.SCREEN_WIDTH, DeviceInfo.SCREEN_WIDTH/5);
			bmp = com.wu.family.utils.BitmapTools.decode(path, size);
			
			int degrees = BitmapTools.getRotateDegress(path);
			// No rotation is applied when the reported angle is 0 or when decoding returned null.
			if(degrees != 0 && bmp != null) {
				bmp = BitmapTools.rotateBm(bmp, degrees);
			}
			
			// Only successful decodes are cached, so a path that fails to decode is read again on
			// every getView.
			if (bmp != null) {
				System.out.println("w : h = " + bmp.getWidth() + " : " + bmp.getHeight() );
				LocalBigImageLoader.getInstance().addBitmapToMemoryCache(path, bmp);
			}
		}
		View v;
		if(bmp != null) {
			MyImageView imagView = new MyImageView(context, bmp.getWidth(), bmp.getHeight());
			imagView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));   
			imagView.setImageBitmap(bmp);
			v = imagView;
		} else {
			// The fallback view is given 480 by 640 dp converted to pixels; nothing loads into it
			// afterwards, so it stays empty.
			MyImageView imagView = new MyImageView(context, DisplayUtil.dip2px(context, 480), DisplayUtil.dip2px(context, 640));
			imagView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));   
			v = imagView;
		}
		return v;
	}

	public int getCurPosition() {
		return curPosition;
	}
	
}
