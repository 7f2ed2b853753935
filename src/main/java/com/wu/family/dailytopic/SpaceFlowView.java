/*
 * A waterfall-grid cell that inflates an item layout with a cover image, title, description and up
 * to two comment rows, filled from the data map of an attached FlowTag. Callers set the FlowTag
 * and the Handler before calling LoadImage. LoadImage fills the text and comments on the calling
 * thread, then starts a worker that sizes the image on the UI thread, reports the measured height
 * to the handler, and fetches the bitmap from LocalBitmapMgr, the network or a file. recycle frees
 * the bitmap, and Reload fetches it again only while the field is null.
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
import com.wu.family.feed.AudioCommentView;
import com.wu.family.model.UserComment;
import com.wu.family.utils.DisplayUtil;
import com.wu.family.utils.FilesTool;
import com.wu.family.utils.NetHelper;
import com.wu.family.utils.TimeUtil;
import com.wu.family.utils.img.LocalBitmapMgr;
import com.wu.family.utils.json.StringUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * 自定义视图
 */
public class SpaceFlowView extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {
	private LinearLayout llPage; // 容器
	private ImageView ivPic; // 图片
	private TextView tvDesp; // 描述
	private TextView tvName; // 名称
	// 所在瀑布流的列索引
	private int columnIndex;
	// 所在瀑布流的行索引
	private int rowIndex;

	private Context context; // 上下文环境
	/**
	 * Written by the worker threads and read on the UI thread; null before loading, after a failed
	 * load and after recycle, which is the state Reload checks.
	 */
	public Bitmap bitmap; // Bitmap 对象
	private FlowTag flowTag; // 瀑布流的标签对象
	private LinearLayout llComments;// 评论容器

	/**
	 * Receives message what=1, arg1=200, arg2=measured height, obj=this view from LoadImageThread,
	 * so it must be set before LoadImage runs.
	 */
	private Handler viewHandler;// 消息处理句柄

	private AnimationDrawable loadingAnimation; // 加载动画

	public SpaceFlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		Init();


	}

	public SpaceFlowView(Context context) {
		super(context);
		this.context = context;
		Init();
	}

	// init
	private void Init() {
		// 创建一个容器视图，该视图的上面是图片，然后是文字
		View view = LayoutInflater
				.from(context)
				.inflate(
						com.wu.family.R.layout.space_waterfall_item,
						null);
		llPage = (LinearLayout) view.findViewById(R.id.llPage); // 页面
		ivPic = (ImageView) view.findViewById(R.id.ivPic); // 封面图片
		tvName = (TextView) view.findViewById(R.id.tvName); // 文本名称

		// 瀑布流内容
		tvDesp = (TextView) view.findViewById(R.id.tvDesp);

		// The layout was inflated with a null parent, so width fill and height wrap are supplied
		// here instead.
		addView(view, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		llComments = (LinearLayout) view.findViewById(R.id.llComments);// 评论的容器

		// 设置鼠标和长按的监视器
		setOnClickListener(this);
		setOnLongClickListener(this);
		ivPic.setAdjustViewBounds(true);
	}

	// 长按处理
	@Override
	public boolean onLongClick(View v) {
		Log.d("FlowView", "LongClick");
		return true;
	}

	// 鼠标单击处理
	@Override
	public void onClick(View v) {
		Log.d("FlowView", "Click");
	}

	// 加载封面图片
	public void LoadImage() {
		// Without a FlowTag nothing is filled and no thread starts.
		if (getFlowTag() != null) {
			Map<String, Object> mapData = this.flowTag.getDataMap(); // 获得数据

			if (mapData != null) {

				// The map must hold a String under "subject", since equals is called on it; an
				// empty subject shows "无标题" in both the name and description fields.
				String name = (String) mapData.get("subject");// subject为空的时候就赋予一个默认值
				if (!name.equals(""))
					tvName.setText(name);
				else
					tvName.setText("无标题");

				String subject = (String) mapData.get("subject");
				tvDesp.setText(subject.equals("") ? "无标题" : subject);

				// The comment block is appended rather than replacing earlier children of the
				// container.
				llComments
						.addView(getCommentsView((ArrayList<UserComment>) mapData
								.get("UserCommentList")));
         // Only items with a non-empty "id" replace the log-only click listener from Init with one
         // that forwards to the FlowTag's listener; "id" must be present as a String.
         if(!(((String) mapData.get("id")).equals("")))
				setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						flowTag.getOnClickListener().onClick(v);
					}
				});
			}

			// 开始线程加载图片
			LoadImageThread loadImageThread = new LoadImageThread();
			// Starts even when the data map is null, because only the FlowTag is checked.
			loadImageThread.start();

		}
	}

	// 获取评论视图
	private View getCommentsView(ArrayList<UserComment> userComments) {
		LinearLayout  layout = new LinearLayout (context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// 这里显示两条评论即可
		for (int i = 0; i < userComments.size() && i < 2; i++) {
			UserComment userComment = userComments.get(i);
			// 创建一个评论条目
			View view = LayoutInflater
					.from(context)
					.inflate(
							com.wu.family.R.layout.space_waterfall_comment_item,
							null);
			// 评论者姓名
			TextView tvCommentName = (TextView) view
					.findViewById(R.id.tvCommentName);
			// 评论内容
			TextView tvComtContent = (TextView) view
					.findViewById(R.id.tvComtContent);
			// 评论时间
			TextView tvCommentTime = (TextView) view
					.findViewById(R.id.tvCommentTime);
			// 语音评论的视图
			AudioCommentView audioCommentView = (AudioCommentView) view
					.findViewById(R.id.audioCommentView);

			// 设置评论人
			tvCommentName.setText(userComment.getUser().getName());
			// 设置评论内容
			tvComtContent.setText(userComment.getMessage());
			// 设置评论时间
			tvCommentTime
					.setText(TimeUtil.transTime(userComment.getDateline()));

			// 如果是url就是语音评论 先使用语音评论
			if (StringUtil.isUrl(userComment.getAudio().getAudioUrl())) {
				// A URL in the audio field takes precedence: the audio player is shown and the
				// text hidden, so getAudio must not be null.
				audioCommentView.setVisibility(View.VISIBLE);
				tvComtContent.setVisibility(View.GONE);

				// 设置语音
				audioCommentView.setAudio(userComment.getAudio());

			} else {
				audioCommentView.setVisibility(View.GONE);
				tvComtContent.setVisibility(View.VISIBLE);
			}


			layout.addView(view, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		}
		return layout;
	}

	// 重载图片
	public void Reload() {
		// Runs only when no bitmap is held, i.e. after recycle or a failed load.
		if (bitmap == null) {
			if (getFlowTag() != null) {
				ReloadImageThread reloadImageThread = new ReloadImageThread();
				reloadImageThread.start();
			}
		}
	}

	// 释放内存
	public void recycle() {
		// The image view is cleared first so it never draws a recycled bitmap.
		ivPic.setImageBitmap(null);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	// 获取标签对象
	public FlowTag getFlowTag() {
		return flowTag;
	}

	// 设置标签对象
	public void setFlowTag(FlowTag flowTag) {
		this.flowTag = flowTag;
	}

	// 获取所在的列索引
	public int getColumnIndex() {
		return columnIndex;
	}

	// 设置所在的列索引
	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	// 获取所在的行索引
	public int getRowIndex() {
		return rowIndex;
	}

	// 设置所在的行索引
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	// 加载图片线程类
	class LoadImageThread extends Thread {
		public void run() {
			if (flowTag != null) {

				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						ViewGroup.LayoutParams params = ivPic.getLayoutParams();
						// 调整大小
						int height = (flowTag.getItemWidth()
								- DisplayUtil.dip2px(context, 28))
								* flowTag.getImageHeight()
								/ (flowTag.getImageWidth() + 1);
						// Without existing params, new ones take the full item width.
						if (params == null) {
							params = new LinearLayout.LayoutParams(
									flowTag.getItemWidth(), height);
						} else {
							params.height = height;
						}
						ivPic.setLayoutParams(params);

						// 发送适时重新布局消息
						SpaceFlowView.this.measure(0, 0);
						Handler handler = getViewHandler();

						int msgWhat = 200;
						int nextHeight = SpaceFlowView.this.getMeasuredHeight();
						Message message = handler.obtainMessage(1, msgWhat, nextHeight, // 传递测量后的高度
								SpaceFlowView.this);
						handler.sendMessage(message);
					}
				});

				try {

					bitmap = LocalBitmapMgr.getInstance().getBitmap(
							flowTag.getFileName());

					if (bitmap == null) {
						if (flowTag.getFileName().startsWith("http://")) {
							bitmap = NetHelper.getBitmapByUrlCache(context,
									flowTag.getFileName());
						} else {
							// 直接从文件中加载
							bitmap = FilesTool.scaleImage(flowTag.getFileName());
						}
						// 加入缓存
						LocalBitmapMgr.getInstance().addBitmap(
								flowTag.getFileName(), bitmap);
					}
				} catch (Exception e) {
					// A failed fetch only prints the trace and leaves the bitmap to the UI step
					// below.
					e.printStackTrace();
				}

				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (bitmap != null) {
							bitmap.getWidth();
							bitmap.getHeight();
							ivPic.setImageBitmap(bitmap);
						} else {
							// With no bitmap the image slot is removed from the layout entirely.
							ivPic.setVisibility(View.GONE);
						}
					}
				});
			}

		}
	}

	// 重新加载图片
	class ReloadImageThread extends Thread {
		public void run() {
			if (flowTag != null) {
				try {
					// Unlike LoadImage, this path neither reads nor fills the LocalBitmapMgr
					// cache.
					if (flowTag.getFileName().startsWith("http://")) {
						bitmap = NetHelper.getBitmapByUrlCache(context,
								flowTag.getFileName());
					} else {
						// 直接从文件中加载
						bitmap = FilesTool.scaleImage(flowTag.getFileName());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						// A failed reload leaves the image view unchanged.
						if (bitmap != null) {
							ivPic.setImageBitmap(bitmap);
						}
					}
				});
			}
		}
	}

	// 获取Handler句柄
	public Handler getViewHandler() {
		return viewHandler;
	}

	// 设置Handler句柄
	public SpaceFlowView setViewHandler(Handler viewHandler) {
		this.viewHandler = viewHandler;
		// Returns this so the call can be chained after construction.
		return this;
	}
}
