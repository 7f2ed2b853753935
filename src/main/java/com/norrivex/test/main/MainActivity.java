/*
 * Test screen that opens the base class's photo picker dialog as soon as it is created. When the
 * base class hands back the chosen bitmap through OnPhotoListener, the whole layout is replaced by
 * an ImageView showing it.
 */
package com.norrivex.test.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ImageView;

import com.norrivex.android.R;
import com.wu.family.BasePhotoActivity;

public class MainActivity extends BasePhotoActivity implements BasePhotoActivity.OnPhotoListener{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        showSelPhotoDialog(this);
    }

    @Override
    public void onDealPhoto(Bitmap photo) {
        // The new view is created from the application context and replaces the activity's
        // previous content.
        ImageView imageView = new ImageView(getApplicationContext());
        imageView.setImageBitmap(photo);
        setContentView(imageView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

}
