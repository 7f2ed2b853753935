/*
 * Holds one inflated footer view and switches which of its two child areas is visible. Each of the
 * three state methods sets both children, so at most one area shows at a time. The caller adds
 * getFooter() to its list and then drives the state.
 */
package com.wu.family.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.wu.family.R;

/**
 * 列表页脚：不是 View，getFooter() 给出要加到列表（或容器）里的视图，
 * showLoading() 显示“正在加载”，showNoData() 显示“没有更多了”，hideAll() 两者都隐藏。
 * isLoadingTip 为 true 时用较小的 footer_loading_progress_tip（对话页顶部加载更早的消息）。
 */
public class FooterView {
	private View footer;
	private View loadingLayout;
	private View noDataLayout;

	public FooterView(Context context) {
		this(context, false);
	}

	public FooterView(Context context, boolean isLoadingTip) {
		footer = LayoutInflater.from(context).inflate(
				isLoadingTip ? R.layout.footer_loading_progress_tip : R.layout.footer_load_progress_tip, null);
		loadingLayout = footer.findViewById(R.id.footer_loading_layout);
		noDataLayout = footer.findViewById(R.id.footer_nodata_layout);
	}

	public View getFooter() {
		return footer;
	}

	public void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		noDataLayout.setVisibility(View.GONE);
	}

	public void showNoData() {
		loadingLayout.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.VISIBLE);
	}

	public void hideAll() {
		loadingLayout.setVisibility(View.GONE);
		noDataLayout.setVisibility(View.GONE);
	}
}
