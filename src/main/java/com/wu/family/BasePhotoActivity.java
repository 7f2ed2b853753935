/*
 * Adds photo acquisition to BaseActivity, using the camera, the gallery or a multi-select picker,
 * with results routed back through onActivityResult by request code. A caller first stores a
 * listener in onPhotoListener or onAlbumSelectListener, then starts another activity, and the
 * listener is read when its result arrives. Single photos from the camera or gallery go first to
 * CustomCropActivity. The cropped result is then decoded and given to onPhotoListener, and a photo
 * is decoded directly only when the crop screen cannot be started. fitBitmapToScreen is separate:
 * it downsamples an image to about screen size and caches it to a file.
 */
package com.wu.family;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.example.localphotodemo.SelectPhotoActivity;
import com.example.localphotodemo.bean.PhotoInfo;
import com.example.localphotodemo.bean.PhotoSelectedSerializable;
import com.norrivex.app.media.CustomCropActivity;
import com.norrivex.util.BitmapUtil;
import com.wu.family.publish.IConfigInfo;
import com.wu.family.publish.photo.CustomCameraNewActivity;
import com.wu.family.publish.photo.PhotoEditorActivity;
import com.wu.family.utils.FilesTool;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public class BasePhotoActivity extends BaseActivity {
    private Bundle bundle = null;
    private IConfigInfo mConfigInfo;
    private boolean mFinish;

    /**
     * Set by showSelPhotoDialog or showSelPhotoDialogToPub and replaced on each call, so only the
     * most recent caller gets the decoded bitmap.
     */
    OnPhotoListener onPhotoListener;
    OnAlbumSelectListener onAlbumSelectListener;

    public interface OnPhotoListener {
        void onDealPhoto(Bitmap bitmap);
    }

    public interface OnAlbumSelectListener {
        void onMultiSelect(List<PhotoInfo> list);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Item 0 launches the system camera and item 1 the gallery; either way the bitmap reaches the
     * listener later through onActivityResult.
     */
    public void showSelPhotoDialog(OnPhotoListener onPhotoListener) {
        this.onPhotoListener = onPhotoListener;
        AlertDialog dialog = new AlertDialog.Builder(this).setItems(
                new String[]{"拍摄照片", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0)
                            takePhotoWithCamera();
                        else
                            selectPhotoWithAlbum();

                        dialog.dismiss();
                    }
                }
        ).create();

        dialog.show();
    }

    /**
     * The listener built here writes each non-null bitmap to a cache file, recycles it and opens
     * PhotoEditorActivity with that path and mConfigInfo. It finishes this screen afterwards when
     * finish was true.
     */
    public void showSelPhotoDialogToPub(IConfigInfo configInfo, Bundle bundle, boolean finish) {
        onPhotoListener = new OnPhotoListener() {
            @Override
            public void onDealPhoto(Bitmap bitmap) {

                if (bitmap != null) {
                    String path = FilesTool.cacheBMP(bitmap);
                    bitmap.recycle();

                    Intent intent = new Intent(context, PhotoEditorActivity.class);
                    intent.putExtra("path", path);
                    //拼接数据传递
                    intent.putExtra("ConfigInfo", mConfigInfo);
                    startActivity(intent);

                    if (mFinish)
                        finish();
                }
            }
        };
        this.mConfigInfo = configInfo;
        this.bundle = bundle;
        this.mFinish = finish;
        AlertDialog dialog = new AlertDialog.Builder(this).setItems(
                new String[]{"拍摄照片", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike showSelPhotoDialog, item 0 opens CustomCameraNewActivity, whose
                        // result does not come back through onActivityResult.
                        if (which == 0)
                            takePhotoWithCustomCamera();
                        else
                            selectPhotoWithAlbum();

                        dialog.dismiss();
                    }
                }
        ).create();

        dialog.show();
    }

    private void takePhotoWithCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // A leftover capture is deleted first, so the existence check under request code 1234 only
        // succeeds if the camera wrote a new file.
        File file = new File(FilesTool.ROOT_PATH, "familyicon_capture.jpg");
        if (file.exists())
            file.delete();
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startActivityForResult(intent, 1234);
    }

    private void selectPhotoWithAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 4321);
    }

    private void takePhotoWithCustomCamera() {
        Intent intent = new Intent(context, CustomCameraNewActivity.class);

        //拼接数据传递
        intent.putExtra("ConfigInfo", mConfigInfo);
        // Started without a request code, so no onActivityResult case handles it; the custom
        // camera gets only the ConfigInfo extra.
        startActivity(intent);
    }

    public void selectPhotoWithMultiAlbum(int selectTotal, int selectCount, OnAlbumSelectListener listener) {
        onAlbumSelectListener = listener;
        Intent it = new Intent(context, SelectPhotoActivity.class);
        // count is the number of slots still free, for example selectTotal 9 with selectCount 3
        // gives count 6 and maxLimit 9.
        it.putExtra("count", selectTotal - selectCount);
        it.putExtra("maxLimit", selectTotal);
        startActivityForResult(it, 3241);
    }


    /**
     * Returns true once the crop screen has been launched, whose result arrives as request code
     * 4123. It returns false only if startActivityForResult throws, and callers then decode the
     * original image themselves.
     */
    private boolean startCustomCROP(Uri uri) {
        Intent intent = new Intent(this, CustomCropActivity.class);
        intent.setData(uri);

        File file = new File(FilesTool.TEMP_CACHE_PATH, "family_tempbmp.jpg");
        intent.putExtra("output", Uri.fromFile(file));
        boolean retVal = false;
        try {
            startActivityForResult(intent, 4123);                            //使用自定义剪切页面
            retVal = true;
        } catch (Exception e) {}

        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip all handling and only reach super.onActivityResult.
        if (resultCode == RESULT_OK) {
            if (requestCode == 4321) {
                // The && chain runs startCustomCROP first, so the direct decode below happens only
                // when the crop screen could not be started.
                if (data != null && data.getData() != null && !startCustomCROP(data.getData())) {
                    Bitmap bitmap = BitmapUtil.decode(getApplicationContext(),
                            data.getData(), BitmapUtil.getOptions());

                    if (onPhotoListener != null)
                        onPhotoListener.onDealPhoto(bitmap);

                }
            } else if (requestCode == 1234) {
                File file = new File(FilesTool.ROOT_PATH, "familyicon_capture.jpg");
                // When cropping starts, the capture file is kept, and the next takePhotoWithCamera
                // deletes it before reusing the name.
                if (file.exists() && !startCustomCROP(Uri.fromFile(file))) {
                    Bitmap bitmap = BitmapUtil.decode(getApplicationContext(),
                            Uri.fromFile(file), BitmapUtil.getOptions());

                    if (onPhotoListener != null)
                        onPhotoListener.onDealPhoto(bitmap);

                    file.delete();
                }
            } else if (requestCode == 4123) {
                if (data != null) {
                    // Decodes the URI the crop screen returned in its result intent, not the
                    // output file given to it.
                    Bitmap bitmap = BitmapUtil.decode(getApplicationContext(),
                            data.getData(), BitmapUtil.getOptions());

                    if (onPhotoListener != null)
                        onPhotoListener.onDealPhoto(bitmap);
                }
            } else if (requestCode == 3241) {
                // Expects the picker to return a PhotoSelectedSerializable under "list" whenever
                // the result is OK.
                PhotoSelectedSerializable pss = (PhotoSelectedSerializable) data.getSerializableExtra("list");
                List<PhotoInfo> list = pss.getList();
                if (onAlbumSelectListener != null)
                    onAlbumSelectListener.onMultiSelect(list);

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Returns the URI of a downsampled copy in ROOT_PATH. If uri is null or any step fails, it
     * returns the uri it was given unchanged.
     */
    public Uri fitBitmapToScreen(Uri uri) {
        ContentResolver resolver = getContentResolver();
        Bitmap temp = null;
        if (uri != null) {
            InputStream is = null;
            try {
                is = resolver.openInputStream(uri);

                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inJustDecodeBounds = true;//只读取图片尺寸，不生成位图
                BitmapFactory.decodeStream(is, null, options);
                // 读取尺寸时流已被消耗，重新打开以解码位图
                is.close();
                is = resolver.openInputStream(uri);

                // Each ratio is rounded up: a 4000x1000 image (height x width) on a 1280x720
                // screen gives hRatio ceil(3.125)=4 and wRatio ceil(1.39)=2.
                int hRatio = (int) Math.ceil(options.outHeight / (float) screenHeight);
                int wRatio = (int) Math.ceil(options.outWidth / (float) screenWidth);

                System.out.println("hRatio:" + hRatio + "  wRatio:" + wRatio);
                // In that example the larger ratio, 4, becomes inSampleSize. If both ratios are 1
                // or less, the image is decoded at full size.
                if (hRatio > 1 || wRatio > 1) {
                    if (hRatio > wRatio) {
                        options.inSampleSize = hRatio;
                    } else {
                        options.inSampleSize = wRatio;
                    }
                }

                options.inJustDecodeBounds = false;
                // RGB_565 stores two bytes per pixel instead of four for ARGB_8888, halving the
                // memory of the decoded copy.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inPurgeable = true;
                options.inInputShareable = true;

                temp = BitmapFactory.decodeStream(is, null, options);
                is.close();

                File file = new File(FilesTool.ROOT_PATH, "family_tempbmp.jpg");
                FilesTool.cacheBMP(temp, file.getAbsolutePath());
                temp.recycle();
                uri = Uri.fromFile(file);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } finally {
                // Closes whichever stream is still open, including the second one if decoding or
                // caching threw.
                FilesTool.closeQuietly(is);
            }
        }
        return uri;
    }

}
