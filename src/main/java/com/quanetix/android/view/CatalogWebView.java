package com.quanetix.android.view;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanetix.android.sync.HttpConn;

/**
 * A web view on a catalog or store page; links stay in the view so back walks its history.
 */
public class CatalogWebView {

	private WebView wv;

	public CatalogWebView(Activity act, String url) {
		wv = new WebView(act);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		HttpConn.loadUrlWithHeaders(act, wv, url);
	}

	public View getView() {
		return wv;
	}

	public boolean canGoBack() {
		return wv.canGoBack();
	}

	public void goBack() {
		wv.goBack();
	}
}
