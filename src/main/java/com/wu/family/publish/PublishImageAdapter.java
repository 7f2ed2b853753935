/*
 * Supplies square ImageViews for a Gallery, either from image URLs or from ready Bitmaps,
 * depending on which constructor built it. Each constructor fills only one list. Views are reused
 * when possible, and their side length comes from the galley_high dimension.
 */
package com.wu.family.publish;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.wu.family.R;
import com.wu.family.utils.img.BitmapMgrImpl;

import java.util.ArrayList;
import java.util.List;

public class PublishImageAdapter extends BaseAdapter {   
	private Context mContext;
	private ArrayList<String> url_list = null;
	private ArrayList<Bitmap> img_list ;
	
	public PublishImageAdapter(Context context, ArrayList<String> url_list) {    
		mContext = context;
		this.url_list = url_list;
	}   
	
	/**
	 * The argument must really be an ArrayList; any other List implementation fails this cast with
	 * a ClassCastException.
	 */
	public PublishImageAdapter(Context context, List<Bitmap> bitmap) {
		mContext = context;
		img_list = (ArrayList<Bitmap>) bitmap;
	}

	public int getCount() {
		
		// Count and item come from whichever list the constructor filled. The bitmap list is
		// checked first here, while getView checks the URL list first.
		return ((img_list != null)? 
				img_list.size() : url_list.size());
	}   
	
	public Object getItem(int position) {  
		return ((img_list != null)? 
				img_list.get(position) : url_list.get(position));
	}

	public long getItemId(int position) {  
		return position;  
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {  
		ImageView img = (ImageView) convertView;
		if(img == null){
			img = new ImageView(mContext);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		if (url_list != null) {
			// Whatever loadBitmap returns is shown right away; the ImageView is also passed to it.
			img.setImageBitmap(BitmapMgrImpl.getInstance().loadBitmap(
					url_list.get(position), img, null));
		} else {
			img.setImageBitmap(img_list.get(position));
		}
		img.setLayoutParams(new Gallery.LayoutParams(
			(int) mContext.getResources().getDimension(R.dimen.galley_high),
			(int) mContext.getResources().getDimension(R.dimen.galley_high)
		));
		
		return img;

	}
}
