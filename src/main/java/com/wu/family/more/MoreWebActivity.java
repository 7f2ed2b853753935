/*
 * Shows a web page in a WebView with a title bar, a close button and refresh, back and forward
 * controls. The URL and title come from a WebsiteInfo passed as the "WebsiteInfo" intent extra.
 * Callbacks given to WebViewUtil.config show the loading dialog when a page starts and hide it
 * when the page finishes.
 */
package com.wu.family.more;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.model.Entity;
import com.wu.family.utils.WebViewUtil;

public class MoreWebActivity extends BaseActivity implements View.OnClickListener {

	private LinearLayout llLlTitle;
	private TextView tvTvTitle;
	private WebView webView;
	private RelativeLayout rlRlBottom;
	private ImageButton ibBtnBack;
	private ImageButton ibBtnWebRefresh;
	private ImageButton ibBtnWebBack;
	private ImageButton ibBtnWebForword;
	WebsiteInfo websiteInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MobclickAgent.onError(this);
        MobclickAgent.update(this);
        MobclickAgent.setUpdateOnlyWifi(false);
        
		setContentView(R.layout.more_web);
		// Must run before initView, which reads websiteInfo for the title and URL.
		dealIntent();
		initView();
		initEvent();
	}
	
	private void dealIntent() {
		websiteInfo = (WebsiteInfo) getIntent().getSerializableExtra("WebsiteInfo");
		// A missing extra gives an empty WebsiteInfo, whose URL and title are "".
		websiteInfo = websiteInfo != null ? websiteInfo : new WebsiteInfo();
	}
	
	private void initView() {
		llLlTitle = (LinearLayout) findViewById(R.id.llTitle);
		tvTvTitle = (TextView) findViewById(R.id.tvTitle);
		webView = (WebView) findViewById(R.id.webView);
		rlRlBottom = (RelativeLayout) findViewById(R.id.rlBottom);
		ibBtnBack = (ImageButton) findViewById(R.id.btnBack);
		ibBtnWebRefresh = (ImageButton) findViewById(R.id.btnWebRefresh);
		ibBtnWebBack = (ImageButton) findViewById(R.id.btnWebBack);
		ibBtnWebForword = (ImageButton) findViewById(R.id.btnWebForword);
		
		tvTvTitle.setText(websiteInfo.getTitle());
		// Of these callbacks, only page start and finish do anything; progress and title updates
		// are ignored.
		WebViewUtil.config(context, webView, new WebViewUtil.OnWebLoadLintener() {
			@Override
			public void onProgressChanged(int newProgress) {
			}
			@Override
			public void onReceivedTitle(String title) {
			}
			@Override
			public void onPageStarted(String url) {
				showLoadingDialog();
			}
			@Override
			public void onPageFinished(String url) {
				hideLoadingDialog();
			}
			@Override
			public boolean onAppForwordUrl(String url) {
				return false;
			}
		});
		// Loaded after config so the page callbacks are already attached.
		webView.loadUrl(websiteInfo.getUrl());
	}
	
	private void initEvent() {
		ibBtnBack.setOnClickListener(this);
		ibBtnWebRefresh.setOnClickListener(this);
		ibBtnWebBack.setOnClickListener(this);
		ibBtnWebForword.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == ibBtnBack) {
			finish();
		}else if (v == ibBtnWebRefresh) {
			webView.reload();
		}else if (v == ibBtnWebBack) {
			// The back and forward buttons do nothing at either end of the history.
			if (webView.canGoBack()) {
				webView.goBack();
			}
		}else if (v == ibBtnWebForword) {
			if (webView.canGoForward()) {
				webView.goForward();
			}
		}
	}
	
	/**
	 * Serializable carrier for the page to open; a caller sets the URL and title, then puts it in
	 * the intent under "WebsiteInfo". Both fields start as "", so the getters return null only if
	 * a setter was given null.
	 */
	public static class WebsiteInfo extends Entity {
		private static final long serialVersionUID = -8681639275816877842L;
		private String url = "";
		private String title = "";
		public String getUrl() {
			return url;
		}
		public void setUrl(String url) {
			this.url = url;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
	}
	
}
