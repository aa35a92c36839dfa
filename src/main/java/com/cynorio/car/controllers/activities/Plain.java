/*
 * Shows either a web page or an HTML string in a WebView, reading the title, content and url from
 * intent extras in onPostCreate. A non-empty url takes priority over content. When no title extra
 * is given, the page's own title is used once loading finishes.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.eltanix.bridge.ChromeClient;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;

public class Plain extends BaseActivity {

	public final static int layoutId = R.layout.activity_plain;

	Handler handler;

	String title;
	String content;
	String url;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_plain;
	}

	@Override
	protected void onPostCreate() {
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("title")) {
				title = intent.getStringExtra("title");
				setTitle(title);
			}
			if (intent.hasExtra("content")) {
				content = intent.getStringExtra("content");
			}
			if (intent.hasExtra("url")) {
				url = intent.getStringExtra("url");
			}
		}

		webView = (WebView) findViewById(R.id.wv_content);
		setupWebView(webView);

	}

	public void setupWebView(WebView webView) {
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setDomStorageEnabled(true);

		webView.setWebChromeClient(new ChromeClient(appContext));
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links load inside this WebView instead of being handed to another app, because
				// returning true marks the navigation as handled here.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (title == null || title.length() < 1) {
					setTitle(view.getTitle());
				}
			}

		});

		if (url != null && !"".equals(url)) {
			webView.loadUrl(url);
		} else {
			// With no url, content is rendered as HTML with a null base URL; content is null if
			// that extra was also absent.
			webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
		}
	}
}
