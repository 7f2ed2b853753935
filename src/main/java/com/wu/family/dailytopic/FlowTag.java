/*
 * A plain data holder that the waterfall screens fill and hand to a flow view through setFlowTag
 * before calling LoadImage. The screens shown set the id, file name, item width and data map, and
 * the topic screen also sets the click listener; neither screen sets the image size or the asset
 * manager.
 */
package com.wu.family.dailytopic;

import android.content.res.AssetManager;
import android.view.View;

import java.util.Map;

/**
 * 瀑布流里一格的数据：序号、图片文件名（或地址）、格宽、图片原始宽高、这一格的数据和点击回调。
 */
public class FlowTag {
	private int flowId;
	private String fileName;
	private int itemWidth;
	private int imageWidth;
	private int imageHeight;
	private Map<String, Object> dataMap;
	private View.OnClickListener onClickListener;
	private AssetManager assetManager;

	public int getFlowId() {
		return flowId;
	}

	/**
	 * The topic screen passes a running count across pages; the Instagram screen passes the item's
	 * position in photoUrls.
	 */
	public void setFlowId(int flowId) {
		this.flowId = flowId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getItemWidth() {
		return itemWidth;
	}

	public void setItemWidth(int itemWidth) {
		this.itemWidth = itemWidth;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	public void setDataMap(Map<String, Object> dataMap) {
		this.dataMap = dataMap;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setAssetManager(AssetManager assetManager) {
		this.assetManager = assetManager;
	}
}
