/*
 * Feeds a gallery exactly one full-size poster image, chosen by substring match on the aboutWhat
 * text passed at construction.
 */
package com.wu.family.more;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.wu.family.R;
import com.wu.family.views.MyImageView;

public class AboutGalleryAdapter extends BaseAdapter{

	private String aboutWhat;
	
	private Context context;
	
	public AboutGalleryAdapter(Context context,String aboutWhat)
	{
		this.context=context;
		this.aboutWhat=aboutWhat;
	}
	
	@Override
	public int getCount()
	{
		// Always a single poster, so position is only ever 0.
		return 1;
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{	
		Bitmap bitmap=null;
		
		// Matching is by contains, so "x_about_vip" also picks the VIP image; any text without
		// either marker falls back to the family poster.
		if(aboutWhat.contains("about_coin"))
		{
			bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.about_coin);   
		}
		else if(aboutWhat.contains("about_vip"))
		{
			bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.about_vip);
		}
		else
		{
			bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.about_family);
		}

		// The bitmap is decoded on every call and convertView is not reused; its pixel width and
		// height are handed to MyImageView along with the bitmap itself.
		MyImageView imageView=new MyImageView(context, bitmap.getWidth(), bitmap.getHeight());
		
		imageView.setIsfillWidth(true);
		
		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
		
		imageView.setImageBitmap(bitmap);
		
		return imageView;
	}
}
