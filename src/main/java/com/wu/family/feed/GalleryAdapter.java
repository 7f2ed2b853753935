/*
 * Gallery adapter that shows remote photos from URLs. Every getView builds a new MyImageView and
 * never reuses convertView. A first loader call with a throwaway ImageView and no callback checks
 * for a bitmap available right away, which then sets the view's size. Otherwise a screen-sized
 * view is returned, and the callback fills it in later and asks the Gallery to rebuild.
 */
package com.wu.family.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.wu.family.MainGroupActivity;
import com.wu.family.utils.img.AbsBitmapMgr;
import com.wu.family.utils.ze.LoadBitmapMgr;
import com.wu.family.views.MyImageView;

import java.util.ArrayList;

public class GalleryAdapter extends BaseAdapter {   
	private Context context;
	private ArrayList<String>  photoUrls;
	/**
	 * Records the last position getView was called for, which need not be the selected item.
	 */
	private int curPosition;
	public GalleryAdapter(Context context, ArrayList<String> photoUrls) {
		this.context = context;
		this.photoUrls = photoUrls;
	}
	

	@Override
	public int getCount() {
		return photoUrls != null ? photoUrls.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns no item; callers work from the position and photoUrls.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		curPosition = position;
		Bitmap bmp = null;
		// This view serves only the first loader call; because no callback is passed, only a
		// bitmap returned at once is used.
		ImageView tempView = new ImageView(context);
		bmp = LoadBitmapMgr.getInstance().loadBitmap(photoUrls.get(position), tempView, null);
		if(bmp!= null) {
			MyImageView imagView = new MyImageView(context, bmp.getWidth(), bmp.getHeight());
			imagView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));   
			imagView.setImageBitmap(bmp);
			return imagView;
		} else {
			MyImageView imagView = new MyImageView(context, MainGroupActivity.screenWidth, MainGroupActivity.screenHeight);
			imagView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));   
			// The second request uses the real view with a callback. The callback updates the view
			// only when its tag equals the URL, so a view tagged for a different URL is left
			// alone.
			bmp = LoadBitmapMgr.getInstance().loadBitmap(photoUrls.get(position), (ImageView)imagView, new AbsBitmapMgr.ImageCallBack() {
				@Override
				public void setImage(Bitmap bm, String url, ImageView view) {
					if((view instanceof MyImageView) && url.equals((String)view.getTag())) {
						((MyImageView)view).setImageBitmap(bm);
						// Makes the Gallery run getView again for its views after a bitmap
						// arrives.
						GalleryAdapter.this.notifyDataSetChanged();
					}
				}
			});
			if(bmp != null) {
				imagView.setImageBitmap(bmp);
			}
			return imagView;
		}
	}

	public int getCurPosition() {
		return curPosition;
	}
}
