package com.quanetix.android.dif;

import android.app.Activity;

import com.quanetix.android.view.CatalogWebView;

/**
 * The preview page that the server names in the sign-in screen.
 */
public class PreviewWebView extends CatalogWebView {

	public PreviewWebView(Activity act, String url) {
		super(act, url);
	}
}
