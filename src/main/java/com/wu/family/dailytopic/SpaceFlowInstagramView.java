/*
 * Builds one waterfall-grid cell that shows a picture together with the author name and caption
 * from the cell's FlowTag data map. Callers set the FlowTag and a Handler, then call LoadImage. A
 * background LoadImageThread decodes the picture and falls back to a bundled placeholder when none
 * is obtained. On the UI thread it then sizes the ImageView to the picture's aspect ratio,
 * measures the whole cell, and sends message 1 with the width and measured height so the grid can
 * place the cell. Reload fetches again only when no bitmap is held, and recycle frees it.
 */
package com.wu.family.dailytopic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wu.family.R;
import com.wu.family.feed.AudioCommentView;
import com.wu.family.model.UserComment;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.json.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * 瀑布流的Item view
 */
public class SpaceFlowInstagramView extends LinearLayout implements View.OnLongClickListener {
	/**
	 * The picture currently shown. The loader threads write it, the UI thread reads it, recycle
	 * clears it, and Reload checks it to decide whether to fetch again.
	 */
	public Bitmap bitmap;
	private TextView tvName;
	private TextView tvDesp;
	private LinearLayout llComments;
	private int columnIndex;
	private int rowIndex;
	private LinearLayout llPage;
	private Context context;
	private ImageView ivPic;
	private AnimationDrawable loadingAnimation;
	private FlowTag flowTag;
	
	/** 如果下图没有下载下来则。用缓存中默认的顶着 **/
	Bitmap picBitmap;

	public SpaceFlowInstagramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Init();
	}

	public SpaceFlowInstagramView(Context context) {
		super(context);
		this.context = context;
		Init();
	}

	private void Init() {
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.space_waterfall_item, null);
		llPage = (LinearLayout) view.findViewById(R.id.llPage);

		ivPic = (ImageView) view.findViewById(R.id.ivPic);

		tvName = (TextView) view.findViewById(R.id.tvName);
		tvDesp = (TextView) view.findViewById(R.id.tvDesp);
		tvDesp.setMaxLines(4);
		tvDesp.setEllipsize(TextUtils.TruncateAt.END);
		this.addView(view, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		llComments = (LinearLayout) view.findViewById(R.id.llComments);
		
		this.setOnLongClickListener(this);
		ivPic.setAdjustViewBounds(true);
	}

	/**
	 * Returns true, which consumes every long press, and only logs it.
	 */
	@Override
	public boolean onLongClick(View v) {
		Log.d("FlowView", "LongClick");
		return true;
	}
	
	
	// class LoadImageThread
	class LoadImageThread extends Thread {

		@Override
		public void run() {
			if (flowTag != null) {
				
				try {
	
						if (flowTag.getFileName().startsWith("http://")) {
							bitmap = NetHelper.getBitmapByUrlCache(context,
									flowTag.getFileName());
							
							System.out.println("bitmap1"+bitmap);
						} else {
							bitmap = FilesTool.scaleImage(flowTag.getFileName());
							System.out.println("bitmap2"+bitmap);
						}
						
					// Falling back to the placeholder means a missing picture still produces a
					// sized cell rather than the hidden-image branch below.
					if(bitmap == null){
						if(picBitmap == null){
							InputStream is = getResources().openRawResource(R.drawable.downfall_pic_default);
							try {
								picBitmap = BitmapFactory.decodeStream(is);
							} finally {
								is.close();
							}
						}
						bitmap = picBitmap;
					}
					

				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("bitmap exception!");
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
							// When there are no params yet, new ones take the full item width,
							// while existing params keep their width and change only height.
							if (lp == null) {
								lp = new LinearLayout.LayoutParams(flowTag.getItemWidth(), hhh);
							} else {

								lp.height = hhh;
							}
							ivPic.setLayoutParams(lp);
							
							// The placeholder is fitted inside the box without cropping, while a
							// real picture is cropped to fill it.
							if(bitmap.equals(picBitmap)){
								ivPic.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							}else{
								ivPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
			
							ivPic.setImageBitmap(bitmap);
							// measure(0, 0) passes UNSPECIFIED specs, so the cell reports its
							// natural height with the new image size before the grid lays it out.
							measure(0, 0);

							int measuredHeigh = getMeasuredHeight();
							Handler h = getViewHandler(); 
							// In message 1, arg1 is the bitmap width, arg2 is the measured cell
							// height, and obj is this view. setViewHandler must have been called
							// before LoadImage.
							Message m = h.obtainMessage(1,
									bitmap.getWidth(), measuredHeigh, SpaceFlowInstagramView.this);
							h.sendMessage(m);
						} else {
							// With no picture, the image is hidden and the item width goes in
							// arg1, so the grid still gets a message for this cell.
							ivPic.setVisibility(View.GONE);
		
							measure(0, 0);
		
							int measuredHeigh = getMeasuredHeight();
		
							Handler h = getViewHandler(); 
		
							Message m = h.obtainMessage(1,
									flowTag.getItemWidth(), measuredHeigh,
									SpaceFlowInstagramView.this);
		
							h.sendMessage(m);
						}
		
					}
				});
			}
		}
	}// class LoadImageThread
	
	/**
	 * Fills the text fields on the calling thread and then starts the loader, with an empty
	 * caption shown as "无标题".
	 */
	public void LoadImage() {
		if (getFlowTag() != null) {
			Map<String, Object> map = (Map<String, Object>) flowTag.getDataMap();
			if (map != null) {
				tvName.setText((String) map.get("username"));
				String subject = (String) map.get("caption");
				tvDesp.setText((subject.equals("") ? "无标题" : subject));
			}
			
			new LoadImageThread().start();
		}
	}
	
	/**
	 * Builds a vertical list from at most the first two comments. Each row shows the audio player
	 * when the comment's audio URL passes StringUtil.isUrl, and the text message otherwise, never
	 * both.
	 */
	private View getCommentsView(ArrayList<UserComment> commentList){
		LinearLayout rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);
		
		for(int i = 0; i < commentList.size() && i < 2; i++){
			UserComment userComment = commentList.get(i);
			View commentView = LayoutInflater.from(context).inflate(R.layout.space_waterfall_comment_item, null);
			TextView tvCommentName = (TextView) commentView.findViewById(R.id.tvCommentName);
			TextView tvComtContent = (TextView) commentView.findViewById(R.id.tvComtContent);
			TextView tvCommentTime = (TextView) commentView.findViewById(R.id.tvCommentTime);
			
			AudioCommentView audioCommentView= (AudioCommentView) commentView.findViewById(R.id.audioCommentView);
			
			tvCommentName.setText(userComment.getUser().getName());
			tvComtContent.setText(userComment.getMessage());
			tvCommentTime.setText(TimeUtil.transTime(userComment.getDateline()));
			
			
			// 判断一下该评论是语音评论还是普通文本评论
			if(StringUtil.isUrl(userComment.getAudio().getAudioUrl())){
				
				audioCommentView.setVisibility(View.VISIBLE);
				tvComtContent.setVisibility(View.GONE);
				
				audioCommentView.setAudio(userComment.getAudio());
			}else{
				audioCommentView.setVisibility(View.GONE);
				tvComtContent.setVisibility(View.VISIBLE);
			}
			
			rootView.addView(commentView, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		return rootView;
	}

	

	/**
	 * Does nothing while a bitmap is held, so only cells whose load left bitmap null, or that were
	 * recycled, fetch again.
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
						bitmap = FilesTool.scaleImage(flowTag.getFileName());
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Unlike the first load, a reload only swaps the image: there is no
						// placeholder, no resizing and no handler message, so the cell keeps its
						// earlier height.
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
		// The view drops its reference before the bitmap is recycled, so it never draws a recycled
		// bitmap.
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

	/**
	 * Receives the message-1 layout reports posted from the UI thread after each first load.
	 */
	private Handler viewHandler;

	public Handler getViewHandler() {
		return viewHandler;
	}

	/**
	 * Returns this so the call can be chained.
	 */
	public SpaceFlowInstagramView setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
		return this;
	}


}
