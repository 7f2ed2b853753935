/*
 * loadNextPage reserves the range [start, end) by advancing loadedCount at once, sets isLoading,
 * and decodes that range on a new thread. Each bitmap is posted through the handler to addImage on
 * the handler's thread, and isLoading clears when the page's last index has been handled there.
 * addImage sizes each image from the column width and its aspect ratio and adds it to the shorter
 * column. onScrollChanged calls loadNextPage when the bottom is reached.
 */
package com.wu.family.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.wu.family.dailytopic.SpaceWaterfallLocalActivity;
import com.wu.family.utils.ze.LoadSDcardImageMgr;

import java.util.ArrayList;
import java.util.Map;

/**
 * 本地相册的两列瀑布流（SpaceWaterfallLocalActivity 用）。列由它自己建，布局里不放子视图。
 * setImageList 给出 SDcardMediaUtil.getImageInfoList 的结果（取 "imagePath"），
 * 每次在后台线程解码一页缩略图（存进 LocalImageLoader），放进较矮的一列；滚到底部时加载下一页。
 * 点图片打开第 index 张大图。宿主销毁时把 threadRun 置 false，解码线程随即停止。
 */
public class MyScrollView extends ScrollView {
	private static final int PAGE_SIZE = 20;

	public boolean threadRun = true;

	private LinearLayout[] columns = new LinearLayout[2];
	/**
	 * Running pixel height of each column; it only grows and decides which column receives the
	 * next image.
	 */
	private int[] columnHeights = new int[2];
	private int columnWidth;
	private ArrayList<Map<String, Object>> imageList;
	private int loadedCount;
	private boolean isLoading;
	/** 解码线程经它把图片交给主线程：View.post 在视图挂上窗口之前从别的线程调用可能丢失任务。 */
	private final Handler handler = new Handler();

	public MyScrollView(Context context) {
		super(context);
		init(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// Half the screen width, used both as the decode target size and as the displayed image
		// width.
		columnWidth = getResources().getDisplayMetrics().widthPixels / columns.length;
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new LinearLayout(context);
			columns[i].setOrientation(LinearLayout.VERTICAL);
			content.addView(columns[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setImageList(ArrayList<Map<String, Object>> imageList) {
		this.imageList = imageList;
		loadNextPage();
	}

	private void loadNextPage() {
		// Returns when there is no list, when everything is already loaded, or when a page is
		// still in progress.
		if (isLoading || imageList == null || loadedCount >= imageList.size())
			return;
		isLoading = true;
		final int start = loadedCount;
		final int end = Math.min(start + PAGE_SIZE, imageList.size());
		// loadedCount advances before decoding starts, so a second call cannot take the same
		// range.
		loadedCount = end;
		new Thread() {
			@Override
			public void run() {
				// threadRun is checked before each image, which lets the host stop the loop
				// between decodes.
				for (int i = start; i < end && threadRun; i++) {
					String path = (String) imageList.get(i).get("imagePath");
					Bitmap bitmap = LocalImageLoader.getInstance().getBitmapFromMemoryCache(path);
					if (bitmap == null) {
						bitmap = LoadSDcardImageMgr.decodeImgFormPath(path, columnWidth, columnWidth);
						// A null bitmap is not stored, because addBitmapToMemoryCache ignores it.
						LocalImageLoader.getInstance().addBitmapToMemoryCache(path, bitmap);
					}
					final Bitmap bm = bitmap;
					final int index = i;
					// Posts run in index order, so images are placed in list order.
					handler.post(new Runnable() {
						public void run() {
							addImage(bm, index);
							// 这一页的最后一张放好时才能加载下一页，此时已能滚到底部
							if (index == end - 1)
								isLoading = false;
						}
					});
				}
			}
		}.start();
	}

	private void addImage(Bitmap bitmap, final int index) {
		// 解码失败的图片不占位置；界面已销毁时不再添加
		if (bitmap == null || !threadRun)
			return;
		ImageView imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setPadding(3, 3, 3, 3);
		imageView.setImageBitmap(bitmap);
		imageView.setOnClickListener(new View.OnClickListener() {
			// index is the position in imageList; if getContext() is not
			// SpaceWaterfallLocalActivity, the cast throws ClassCastException.
			public void onClick(View v) {
				((SpaceWaterfallLocalActivity) getContext()).goToDetail(index);
			}
		});
		// Example: columnWidth 540 and a 200x300 bitmap give 540*300/200 = 810 px.
		int height = columnWidth * bitmap.getHeight() / bitmap.getWidth();
		// On equal heights, the left column gets the image.
		int column = columnHeights[0] <= columnHeights[1] ? 0 : 1;
		columns[column].addView(imageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		columnHeights[column] += height;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// The content reaches the bottom when t plus the visible height is at least the child's
		// height; repeat calls while a page is loading are dropped by the guards in loadNextPage.
		super.onScrollChanged(l, t, oldl, oldt);
		// 滚到底部时加载下一页
		if (t + getHeight() >= getChildAt(0).getHeight())
			loadNextPage();
	}
}
