/*
 * A waterfall-flow item view that inflates one item layout, fills its text from the attached
 * FlowTag's data map and loads its picture on a background thread from NetHelper's bitmap cache.
 * setFlowTag and setViewHandler must be called before LoadImage. Once the bitmap arrives,
 * LoadImage resizes the image to the item width, measures the view and sends message 1 with the
 * bitmap width and measured height to the handler. recycle frees the bitmap, and Reload fetches it
 * again only while the bitmap field is null. The loader threads write the public bitmap field, and
 * their UI-thread runnables read it back.
 */
package com.wu.family.dailytopic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.ToastUtil;

import java.util.Map;

/**
 * @Desc 瀑布流控件布局
 *
 */
public class TopicFlowView extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {

	private TextView tvTopicNum, tvName, tvDesp;
	private ImageView ivPic, ivJoin;
	private LinearLayout llPage;
	/**
	 * Written by the loader threads and read on the UI thread; recycle sets it to null, which is
	 * the condition Reload checks before fetching again.
	 */
	public Bitmap bitmap;
	private FlowTag flowTag;
	private Context context;
	private Handler viewHandler;
	private AnimationDrawable loadingAnimation;
	private int columnIndex; // 列标,存放到第几列
	private int rowIndex; // 行标，存放到第几行

	public TopicFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Init();
	}

	public TopicFlowView(Context context) {
		super(context);
		this.context = context;
		Init();
	}

	/**
	 * Both constructors run this. Inflating with a null parent drops the layout root's own params,
	 * so addView gives it fill-width, wrap-height params instead.
	 */
	private void Init() {
		View view = LayoutInflater.from(context).inflate(
				R.layout.daily_topic_waterfall_item, null);

		tvTopicNum = (TextView) view.findViewById(R.id.tvTopicNum);
		llPage = (LinearLayout) view.findViewById(R.id.llPage);
		ivPic = (ImageView) view.findViewById(R.id.ivPic);
		tvName = (TextView) view.findViewById(R.id.tvName);
		tvDesp = (TextView) view.findViewById(R.id.tvDesp);
		ivJoin = (ImageView) view.findViewById(R.id.ivJoin);

		addView(view, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// let it to listen
		this.setOnClickListener(this);
		this.setOnLongClickListener(this);
		
		// set view style
		ivPic.setAdjustViewBounds(true);
	}

	/**
	 * Returning true consumes the long press, so no click fires after it.
	 */
	@Override
	public boolean onLongClick(View v) {
		Log.d("FlowView", "LongClick");
		return true;
	}

	@Override
	public void onClick(View v) {
		Log.d("FlowView", "Click");
	}

	/**
	 * Without a FlowTag nothing is bound and no thread starts. The map's subject and topicid
	 * values must be non-null, or equals throws.
	 */
	public void LoadImage() {
		if (this.getFlowTag() != null) {
			Map<String, Object> map = flowTag.getDataMap();

			if (map != null) {
				tvName.setText((String) map.get("name"));
				String subject = (String) map.get("subject");

				tvDesp.setText(subject.equals("") ? "无标题" : subject);
				tvTopicNum.setVisibility(View.GONE);
				// A non-empty topicid marks a joinable topic. A flowId of 1 or less counts as
				// current: it shows the topic number and lets the join icon forward to the tag's
				// listener; a later one only toasts that the topic has expired.
				if (!((String) map.get("topicid")).equals("")) {
					ivJoin.setVisibility(View.VISIBLE);

					llPage.setBackgroundColor(Color.parseColor("#9ED54A"));
					tvName.setTextColor(Color.parseColor("#FFFFFF"));
					tvDesp.setTextColor(Color.parseColor("#000000"));

					if (flowTag.getFlowId() <= 1) {
						tvTopicNum.setVisibility(View.VISIBLE);
					}

					ivJoin.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (flowTag.getFlowId() <= 1) {
								flowTag.getOnClickListener().onClick(v);
							} else {
								ToastUtil.show(context, "此话题已过期");
							}
						}
					});
				}
			}

			// Starts even when the data map is null, so the picture still loads.
			LoadImageThread loadImageThread = new LoadImageThread();
			loadImageThread.start();
		}
	}

	/**
	 * Only repaints the picture; unlike LoadImage it neither recomputes the size nor notifies the
	 * handler.
	 */
	public void Reload() {
		if (bitmap == null && this.getFlowTag() != null) {
			ReloadImageThread reloadImageTask = new ReloadImageThread();
			reloadImageTask.start();
		}
	}

	public void recycle() {
		// Clears the ImageView first so it never draws a recycled bitmap.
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

	public Handler getViewHandler() {
		return viewHandler;
	}

	public TopicFlowView setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
		return this;
	}

	/**
	 * 加载图片的线程
	 * 
	 */
	class LoadImageThread extends Thread {
		/**
		 * The context must be an Activity, because of the runOnUiThread cast below.
		 */
		public void run() {
			if (flowTag != null) {
				try {
					// get cache bitmap
					bitmap = NetHelper.getBitmapByUrlCache(context,
							flowTag.getFileName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (bitmap != null) {							
							int width = bitmap.getWidth();
							int height = bitmap.getHeight();
							// 设置imageView
							ViewGroup.LayoutParams lp = ivPic.getLayoutParams();
							// Scales the image height to the item width less 28dp. Example: item
							// width 300px with 28dp = 56px gives 244; a 400×600 bitmap gives
							// 244*600/401 = 365. Multiplying before dividing keeps precision, and
							// the +1 avoids division by zero.
							int h = (int) (flowTag
									.getItemWidth()
									- DisplayUtil.dip2px(context, 28))
									* height / (width + 1);
							if (lp == null) {
								lp = new LayoutParams(flowTag.getItemWidth(),
										h);
							} else {
								lp.height = h;
							}
							ivPic.setLayoutParams(lp);
							ivPic.setImageBitmap(bitmap);

							// 计算view的实际高度
							measure(0, 0);
							int measuredHeigh = TopicFlowView.this
									.getMeasuredHeight();
							Handler h1 = getViewHandler();
							// arg1 carries the bitmap width, not the view width, and arg2 the
							// measured height. A handler that was never set makes this throw.
							Message m = h1.obtainMessage(
									1, width,
									measuredHeigh, TopicFlowView.this);
							h1.sendMessage(m);
						}
					}
				});
			}
		}
	}

	/**
	 * 重新加载图片的线程
	 * 
	 */
	class ReloadImageThread extends Thread {
		/**
		 * Reloads the cached bitmap for the same file name and only sets it on the ImageView.
		 */
		public void run() {
			if (flowTag != null) {
				try {
					// get cache bitmap
					bitmap = NetHelper.getBitmapByUrlCache(context,
							flowTag.getFileName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (bitmap != null) {
							ivPic.setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	};
}
