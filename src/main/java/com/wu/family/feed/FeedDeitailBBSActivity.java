/*
 * Shows a web page inside this screen, taking its address from the launching intent's "url" extra
 * and adding the current user's uid. A loading dialog is shown when a page starts and hidden when
 * it finishes, and four buttons close the screen or move through the page history.
 */
package com.wu.family.feed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.wu.family.BaseActivity;
import com.wu.family.R;
import com.wu.family.config.UserInfo;
import com.wu.family.utils.WebViewUtil;

public class FeedDeitailBBSActivity extends BaseActivity implements
		View.OnClickListener {

	WebView webView;
	Context context;
	private ImageButton ibBbsRefresh;
	private ImageButton ibBbsGoBack;
	private ImageButton ibBbsForward;
	private ImageButton ibBbsBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_detail_bbs_layout);
		webView = (WebView) findViewById(R.id.webView);
		context = this;
		// The listener is set up before loadUrl so the first page's start and finish already show
		// and hide the dialog.
		WebViewUtil.config(context, webView, new WebViewUtil.OnWebLoadLintener() {

			@Override
			public void onReceivedTitle(String title) {
			}

			@Override
			public void onProgressChanged(int newProgress) {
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

		// The extra is expected to already carry a query string, since only "&uid=" is added:
		// "thread.php?tid=5" with uid 42 becomes "thread.php?tid=5&uid=42".
		String url = getIntent().getStringExtra("url")+"&uid="+ UserInfo.getInstance(context).getUid();
		
		webView.loadUrl(url);
		// initView must run before initEvent, which calls setOnClickListener on the buttons it
		// finds.
		initView();
		initEvent();
	}
	
	
	private void initView() {
		ibBbsBack = (ImageButton) findViewById(R.id.ibBbsBack);
		ibBbsForward = (ImageButton) findViewById(R.id.ibBbsForward);
		ibBbsGoBack = (ImageButton) findViewById(R.id.ibBbsGoBack);
		ibBbsRefresh = (ImageButton) findViewById(R.id.ibBbsRefresh);
	}

	private void initEvent() {
		ibBbsBack.setOnClickListener(this);
		ibBbsForward.setOnClickListener(this);
		ibBbsGoBack.setOnClickListener(this);
		ibBbsRefresh.setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v){
		// Views are matched by reference to the four stored buttons; ibBbsBack closes the screen
		// while ibBbsGoBack steps back in the page history, and clicks from any other view do
		// nothing.
		if (v==ibBbsBack){
			this.finish();
		}else if(v==ibBbsForward){
			webView.goForward();
		}else if(v==ibBbsGoBack){
			webView.goBack();
		}else if(v==ibBbsRefresh){
			webView.reload();
		}
	}

}
