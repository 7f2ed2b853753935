/*
 * Opens the text decoded from a QR code by loading the "qrcontext" intent extra as a URL in a
 * WebView. A back button finishes the activity.
 */
package com.eldevan.qrcode;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.wu.family.R;

public class QrContextShowActivity extends Activity{

	private WebView webView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrshow);	
		Button mButtonBack = (Button) findViewById(R.id.button_back);
		webView = (WebView) findViewById(R.id.qrcontextWebView);
		mButtonBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setAllowContentAccess(false);
		webView.loadUrl(getIntent().getStringExtra("qrcontext"));
	}
}
