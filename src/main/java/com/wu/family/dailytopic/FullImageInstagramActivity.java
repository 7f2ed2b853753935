/*
 * Shows one picture full-screen in a zoomable view: a bundled placeholder is decoded and shown at
 * once, then a worker thread fetches the picture named by the "imgUrl_standard" intent extra. The
 * worker sends the result to mHandler as message 0, and the handler hides the spinner and either
 * shows the picture or shows a failure toast.
 */
package com.wu.family.dailytopic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;

import com.wu.family.R;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.ToastUtil;

public class FullImageInstagramActivity extends Activity {
	private ZoomImageView mZoomImageView;
	private String mImgUrl;
	private Context mContext;
	private ProgressBar pbLoading;
	
	/**
	 * Runs on the main thread. Message 0 carries the downloaded Bitmap, or null, in obj, and the
	 * spinner is hidden in both cases.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				pbLoading.setVisibility(View.GONE);
				Bitmap bitmap = (Bitmap) msg.obj;
				if(bitmap == null){
					ToastUtil.show(mContext, "下载大图失败了！");
				}else{
					mZoomImageView.setImageBitmap(bitmap);
				}
			default:
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_img_instagram);
		
		mContext = this;
		this.pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
		this.mZoomImageView = (ZoomImageView) findViewById(R.id.zoom_image_view);
		this.mZoomImageView.setClickBack(clickBack);
		
		// 设置一个默认背景
		InputStream defaultStream = getResources().openRawResource(R.drawable.full_pic_default);
		Bitmap bitmap;
		// The raw stream is closed in finally even if decoding throws, and an error while closing
		// is ignored.
		try {
			bitmap = BitmapFactory.decodeStream(defaultStream);
		} finally {
			try {
				defaultStream.close();
			} catch (IOException e) {
			}
		}
		this.mZoomImageView.setImageBitmap(bitmap);
		
		// 异步去下载大图
		mImgUrl = getIntent().getStringExtra("imgUrl_standard");
		loadFullImageTask();
	}

	/**
	 * The worker never touches views. It only posts a message, so every UI change happens in
	 * mHandler.
	 */
	private void loadFullImageTask() {
		pbLoading.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
					public void run() {
						Bitmap bitmap = null;
						if(mImgUrl.startsWith("http://")){
							bitmap = NetHelper.getBitmapByUrlCache(mContext,
									mImgUrl);
						}
						Message msg = new Message();
						msg.what = 0;
						msg.obj = bitmap;
						mHandler.sendMessage(msg);
					}
				}).start();
	}

	private ZoomImageView.ClickBack clickBack = new ZoomImageView.ClickBack() {

		public void myclick() {
		}
	};
}
