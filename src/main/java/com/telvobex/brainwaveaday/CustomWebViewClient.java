package com.telvobex.brainwaveaday;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the first page inside the WebView; once LoadUrlsInOutsideBrowser is set, links open in the
 * outside browser.
 */
public class CustomWebViewClient extends WebViewClient {
	public boolean DoneInitialLoadingWebView = false;
	public boolean LoadUrlsInOutsideBrowser = false;

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (LoadUrlsInOutsideBrowser) {
			view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
		return false;
	}
}
