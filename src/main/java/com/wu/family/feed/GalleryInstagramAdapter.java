/*
 * Gallery adapter like GalleryAdapter, but backed by InstaLoadImageMgr. A locally found image sets
 * the view's size. Otherwise a screen-sized view is returned and loadDrawble fills it later
 * through the shared imageCallBack. Views are never reused, and no rebuild follows the callback.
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
import com.wu.family.views.MyImageView;

import java.util.ArrayList;

public class GalleryInstagramAdapter extends BaseAdapter {   
	private Context context;
	private ArrayList<String>  photoUrls;
	/**
	 * The last position getView was called for, not necessarily the selected item.
	 */
	private int curPosition;
	public GalleryInstagramAdapter(Context context, ArrayList<String> photoUrls) {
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
		// Passing null means no callback for this local lookup; only a bitmap returned at once is
		// used.
		Bitmap bmp = InstaLoadImageMgr.getInstance().findLocalImage(photoUrls.get(position), null);
		if(bmp!= null) {
			MyImageView imagView = new MyImageView(context, bmp.getWidth(), bmp.getHeight());
			imagView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));   
			imagView.setImageBitmap(bmp);
			return imagView;
		} else {
			MyImageView imagView = new MyImageView(context, MainGroupActivity.screenWidth, MainGroupActivity.screenHeight);
			imagView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));   
			InstaLoadImageMgr.getInstance().loadDrawble(photoUrls.get(position), imagView, imageCallBack);
			
			return imagView;
		}
	}
	
	/**
	 * One callback shared by every view. It sets the bitmap only when the URL matches the view's
	 * tag, and it does not call notifyDataSetChanged, so the view keeps the screen size it was
	 * created with.
	 */
	public InstaLoadImageMgr.ImageCallBack imageCallBack = new InstaLoadImageMgr.ImageCallBack() {
		@Override
		public void setImage(Bitmap bm, String url, ImageView view) {
			if (url.equals((String)view.getTag())) {
				view.setImageBitmap(bm);
			}
		}
	};

	public int getCurPosition() {
		return curPosition;
	}
}
