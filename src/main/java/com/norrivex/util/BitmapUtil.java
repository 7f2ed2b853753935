/*
 * Static helpers for bitmap loading under tight memory. getOptions with a URI measures the image
 * through a bounds-only decode, then returns options whose sample size brings it within a target
 * box. decode reads from an http(s) URL or a ContentResolver URI and retries with a larger sample
 * size after running out of memory. scaledBitmap resizes a bitmap and returns null instead of
 * failing on OutOfMemoryError.
 */
package com.norrivex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.wu.family.utils.FilesTool;

import java.io.InputStream;
import java.net.URL;

public class BitmapUtil {
    /**
     * Full-size options: sample size 1, two bytes per pixel in RGB_565, and a 16 KB decode buffer.
     */
    public static BitmapFactory.Options getOptions(){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16384];
        return options;
    }

    public static BitmapFactory.Options getOptions(Context mContext, Uri mUri, int desWidth, int desHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(mContext, mUri, options);

        int width = options.outWidth;
        int height = options.outHeight;

        int scale = 1;
        // Example: a 4000x3000 image in a 1000x1000 box is still too large at scale 3 (1333) and
        // fits at scale 4 (1000 by 750), so scale ends at 4.
        while(checkSize(width / scale > desWidth, height / scale > desHeight, false)){
            scale++;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16384];

        return options;
    }

    private static boolean checkSize(boolean width, boolean height, boolean crop) {
        if (crop)
            return (width && height);
        else
            return (width || height);
    }

    public static Bitmap decode(Context mContext, Uri mUri, BitmapFactory.Options option){
        Bitmap bitmap=null;
        InputStream inputStream = null;
        try {
            if ((mUri.getScheme().startsWith("http"))
                    || (mUri.getScheme().startsWith("https")))
                inputStream = new URL(mUri.toString()).openStream();
            else
                inputStream = mContext.getContentResolver()
                        .openInputStream(mUri);
            bitmap = BitmapFactory
                    .decodeStream(inputStream, null, option);
        } catch (OutOfMemoryError e) {
            System.gc();
            e.printStackTrace();
            Log.w("OOM", "inSampleSize:" + option.inSampleSize);
            option.inSampleSize ++;//内存分配不足，压缩比例+1继续尝试
            bitmap = decode(mContext, mUri, option);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FilesTool.closeQuietly(inputStream);
        }
        return bitmap;
    }

    /**
     * Callers must check for null, which is returned when the scaled copy could not be allocated.
     */
    public static Bitmap scaledBitmap(Bitmap oldBmp, int width, int height){
        Bitmap newBmp = null;
        try {
            newBmp = Bitmap.createScaledBitmap(oldBmp, width, height, true);
        } catch (OutOfMemoryError e) {
            System.gc();
            e.printStackTrace();
            Log.w("OOM", "scaledBitmap:width:" + width + " height:" + height);
        }
        return newBmp;
    }
}
