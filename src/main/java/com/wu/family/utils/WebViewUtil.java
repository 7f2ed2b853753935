/*
 * Sets up a WebView: JavaScript on, UTF-8 as the default encoding, zoom controls off. Progress,
 * title, page start and finish, and link clicks are all passed to one listener. The listener must
 * not be null, because every callback calls it without a check.
 */
package com.wu.family.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView的统一设置
 */
public class WebViewUtil {

	/**
	 * 打开JS、utf-8编码,把加载进度、标题和页面开始/结束交给listener;
	 * 点击的链接先问listener.onAppForwordUrl,返回true表示应用已处理,否则在本WebView中打开
	 */
	public static void config(Context context, WebView webView, final OnWebLoadLintener listener) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setBuiltInZoomControls(false);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress runs from 0 to 100.
				listener.onProgressChanged(newProgress);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				listener.onReceivedTitle(title);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load the link itself.
				return listener.onAppForwordUrl(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				listener.onPageStarted(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onPageFinished(url);
			}
		});
	}

	public interface OnWebLoadLintener {
		public void onReceivedTitle(String title);

		public void onProgressChanged(int newProgress);

		public void onPageStarted(String url);

		public void onPageFinished(String url);

		/**
		 * @return true 链接由应用处理,WebView不再加载
		 */
		public boolean onAppForwordUrl(String url);
	}

	/**
	 * 以"jsInterface"加入WebView,页面里的链接点击时调用dealForward
	 */
	public static class JavascriptInterface {
		public JavascriptInterface(Context context) {
		}

		/**
		 * 链接本身由WebViewClient打开,这里只记下点击的地址
		 */
		@android.webkit.JavascriptInterface
		public void dealForward(String url) {
			Log.d("jsInterface", "dealForward " + url);
		}
	}
}
