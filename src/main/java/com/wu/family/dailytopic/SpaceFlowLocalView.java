/*
 * Builds one waterfall-grid cell for a picture that is either fetched by URL or read from a local
 * file, captioned with its date from the FlowTag data map. The call order matches the Instagram
 * cell: set the FlowTag and Handler, then call LoadImage. A LoadImageThread decodes the picture,
 * sizes the ImageView to its aspect ratio on the UI thread, and sends message 1 with the width and
 * measured cell height. Local decodes are cached in LocalBitmapMgr by file name. There is no
 * placeholder, so a missing picture hides the image.
 */
package com.wu.family.dailytopic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.utils.BitmapTools;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.img.LocalBitmapMgr;

import java.util.Map;

/**
 * 瀑布流的Item view
 */
public class SpaceFlowLocalView extends LinearLayout implements View.OnClickListener,
	View.OnLongClickListener {
	public Bitmap bitmap;
	private TextView tvName;
	private TextView tvDesp;
	private int columnIndex;
	private int rowIndex;
	private LinearLayout llPage;
	private Context context;
	private ImageView ivPic;
	private AnimationDrawable loadingAnimation;
	private FlowTag flowTag;

	
	public SpaceFlowLocalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Init();
	}

	public SpaceFlowLocalView(Context context) {
		super(context);
		this.context = context;
		Init();
	}

	private void Init() {
		View view = LayoutInflater.from(this.context).inflate(R.layout.space_waterfall_item, null);
		llPage = (LinearLayout) view.findViewById(R.id.llPage);

		ivPic = (ImageView) view.findViewById(R.id.ivPic);
		
		tvName = (TextView) view.findViewById(R.id.tvName);
		
		tvDesp = (TextView) view.findViewById(R.id.tvDesp);
		this.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// This logging listener is replaced by LoadImage when the tag has a data map.
		setOnClickListener(this);
		setOnLongClickListener(this);
		ivPic.setAdjustViewBounds(true);
	}



	/**
	 * Returns true, which consumes every long press, and only logs it.
	 */
	public boolean onLongClick(View v) {
		Log.d("FlowView", "LongClick");
		return true;
	}

	public void onClick(View v) {
		Log.d("FlowView", "Click");
	}
	
	class LoadImageThread extends Thread {

		@Override
		public void run() {
			if (flowTag != null) {
				
				try {
	
						if (flowTag.getFileName().startsWith("http://")) {
							bitmap = NetHelper.getBitmapByUrlCache(context,
									flowTag.getFileName());
						} else {
							// A local file is decoded once with BitmapTools.decode(name, 1) and
							// stored in LocalBitmapMgr under its file name. Later loads of the
							// same name reuse that object, so the cache and this view can hold the
							// same bitmap.
							if(LocalBitmapMgr.getInstance().getBitmap(flowTag.getFileName()) == null){
								bitmap = BitmapTools.decode(flowTag.getFileName(), 1);
								LocalBitmapMgr.getInstance().addBitmap(flowTag.getFileName(), bitmap);
							}else{
								bitmap = LocalBitmapMgr.getInstance().getBitmap(flowTag.getFileName());	
							}
						}
						
				} catch (Exception e) {
					e.printStackTrace();
				}

				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							ViewGroup.LayoutParams lp = ivPic.getLayoutParams();
							// 按图片宽高比计算显示高度
							int hhh =  (flowTag.getItemWidth()-DisplayUtil.dip2px(context, 28))*height/(width+1);
							if (lp == null) {
								lp = new LinearLayout.LayoutParams(flowTag.getItemWidth(), hhh);
							} else {

								lp.height = hhh;
							}
							ivPic.setLayoutParams(lp);
			
							ivPic.setImageBitmap(bitmap);
							measure(0, 0);

							int measuredHeigh = getMeasuredHeight();
							Handler h = getViewHandler(); 
							Message m = h.obtainMessage(1,
									bitmap.getWidth(), measuredHeigh, SpaceFlowLocalView.this);
							h.sendMessage(m);
						} else {
							// Reached when no bitmap was obtained. Only the date text remains, and
							// the item width is reported in arg1.
							ivPic.setVisibility(View.GONE);
		
							measure(0, 0);
		
							int measuredHeigh = getMeasuredHeight();
		
							Handler h = getViewHandler(); 
		
							Message m = h.obtainMessage(1,
									flowTag.getItemWidth(), measuredHeigh,
									SpaceFlowLocalView.this);
		
							h.sendMessage(m);
						}
		
					}
				});
			}
		}
	}// class LoadImageThread
	
	public void LoadImage() {
		if (getFlowTag() != null) {
			Map<String,Object> map = (Map<String,Object>)flowTag.getDataMap();
			if (map != null){
				tvName.setVisibility(View.GONE);
				String imageDate = (String) map.get("imageDate");
				// imageDate must be a decimal long string, because Long.parseLong throws
				// NumberFormatException otherwise and the loader would then not start.
				tvDesp.setText(TimeUtil.transTimeToString(Long.parseLong(imageDate)));
				
				//点击事件
				setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						flowTag.getOnClickListener().onClick(v);
					}});
			}
			new LoadImageThread().start();
		}
	}

	/**
	 * Fetches again only when no bitmap is held. Local files then use FilesTool.scaleImageThumb
	 * rather than the cached decode.
	 */
	public void Reload() {
		if (bitmap == null) {
			if (getFlowTag() != null){
				new ReloadImageThread().start();
			}
		}
	}

	// class ReloadImageThread
	class ReloadImageThread extends Thread {

		@Override
		public void run() {
			if (flowTag != null) {
				
				try {
					if (flowTag.getFileName().startsWith("http://")) {
						bitmap = NetHelper.getBitmapByUrlCache(context,
								flowTag.getFileName());
					} else {
						bitmap = FilesTool.scaleImageThumb(flowTag.getFileName());
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A reload only swaps the image, with no resizing and no handler message.
						if (bitmap != null) {
							ivPic.setImageBitmap(bitmap);
						}
						

					}
				});
			}
		}
	}

	// //// public 方法 ///////////////////////

	public void recycle() {
		// The ImageView is cleared before recycling, so it never draws the recycled bitmap.
		ivPic.setImageBitmap(null);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public FlowTag getFlowTag() {
		return flowTag;
	}

	public void setFlowTag(FlowTag flowTag) {
		this.flowTag = flowTag;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	private Handler viewHandler;

	public Handler getViewHandler() {
		return viewHandler;
	}

	/**
	 * Returns this for chaining. The handler must be set before LoadImage, because the UI step
	 * sends to it unconditionally.
	 */
	public SpaceFlowLocalView setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
		return this;
	}



}
