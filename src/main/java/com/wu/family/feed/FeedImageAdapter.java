/*
 * Feeds FeedImageActivity's gallery one CustomPhotoView per image path or URL. The constructor
 * takes the first list entry as a mode marker and removes it from the caller's list, which also
 * shortens the Activity's list. In "publish" mode each position's file is decoded through
 * BitmapTools and cached by position; any other marker hands loading to LoadBitmapMgr. recycle()
 * frees everything and is called from the Activity's onDestroy.
 */
package com.wu.family.feed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.norrivex.view.CustomPhotoView;
import com.wu.family.utils.BitmapTools;
import com.wu.family.utils.ze.LoadBitmapMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedImageAdapter extends BaseAdapter
{

    private Context context;
    private ArrayList<String> photoUrls;
    private String isPublish = "";
    /**
     * Every bitmap decoded in publish mode, including re-decodes, so that recycle() can free them
     * all.
     */
    List<Bitmap> recycleLists = new ArrayList<Bitmap>();
    /**
     * Position-to-bitmap cache so that revisiting a page in publish mode reuses its decoded image.
     */
    private Map<Integer, Bitmap> decodedBitmaps = new HashMap<Integer, Bitmap>();
    
    public FeedImageAdapter( Context context, ArrayList<String> photoUrls )
    {
        this.context = context;
        
        // the first entry is a marker telling whether the images are local files
        if(photoUrls.size()>0){
        	isPublish = photoUrls.get(0);
        	// remove(0) changes the caller's list, so later indexes line up with gallery
        	// positions.
        	photoUrls.remove(0);
        }
        
        
        this.photoUrls = photoUrls;
    }

    public int getCount()
    {
        return photoUrls != null?photoUrls.size():0;
    }

    public Object getItem( int position )
    {
        // Items are identified only by position, so no item object is returned.
        return null;
    }

    public long getItemId(int position )
    {
        return position;
    }

    public View getView( int position, View convertView, ViewGroup parent )
    {
        // convertView is never reused. In publish mode each position's bitmap is decoded once and
        // kept until recycle().
        CustomPhotoView imageView = new CustomPhotoView( parent.getContext() );
        // -1 by -1 is MATCH_PARENT in both directions, so each page fills the gallery.
        imageView.setLayoutParams(new Gallery.LayoutParams(-1, -1));
        if(isPublish.equals("publish")){
        	Bitmap bitmap = decodedBitmaps.get(position);
        	// A cached bitmap that has been recycled is decoded again and replaces the map entry.
        	if(bitmap==null||bitmap.isRecycled()){
        		bitmap = BitmapTools.decode(photoUrls.get(position), 1);
        		decodedBitmaps.put(position, bitmap);
        		recycleLists.add(bitmap);
        	}
        	imageView.setImageBitmap(bitmap);
        }else{
        	LoadBitmapMgr.getInstance().loadBitmap(photoUrls.get(position),imageView, null);
        }
        return imageView;
    }
    
    /**
     * Recycles only bitmaps not yet recycled, asks LoadBitmapMgr to drop these photo URLs, then
     * requests garbage collection.
     */
    public void recycle(){
    	for(int i=0;i<recycleLists.size();i++){
    		Bitmap bitmap = recycleLists.get(i);
    		if(bitmap!=null&&!bitmap.isRecycled()){
    			bitmap.recycle();
    		}
    	}
    	recycleLists = null;
    	LoadBitmapMgr.getInstance().recycle(photoUrls);
    	System.gc();
    }
}
