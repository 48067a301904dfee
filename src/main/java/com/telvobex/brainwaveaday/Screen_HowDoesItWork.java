/*
 * Shows a remotely hosted help page in a WebView built in code, with a spinning loading image
 * until the first page finishes. initUI builds the WebView once, loads the howdoesitwork_url
 * string into it and attaches it to the layout's placeholder. On a configuration change the
 * activity handles itself, the same WebView moves into the freshly inflated layout, so the page is
 * not loaded again. The first page-finished or error callback decides the outcome: a title
 * containing HOW_IT_WORKS reveals the page, while a missing marker or a load error shows a dialog
 * that finishes the activity.
 */
package com.telvobex.brainwaveaday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class Screen_HowDoesItWork extends Activity {
	protected FrameLayout webViewPlaceholder;
	protected WebView webview;
    Context ctx = this;
    final Activity act = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.howdoesitwork);
		
		getWindow().getAttributes().format = PixelFormat.RGBA_8888;
		// Must come after setContentView, because the spinner image is looked up in the inflated
		// layout.
		ShowLoadingAnimation();

		initUI();
	}
	
	protected void initUI()
	{
		webViewPlaceholder = (FrameLayout) findViewById(R.id.webViewPlaceholder);
		// Only the first call builds and loads the WebView; after a configuration change the
		// existing one, still holding its page, is reused and the spinner is dropped at once.
		if (webview == null) {			
			webview = new WebView(this);
			
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			webview.setLayoutParams(lp);

			WebSettings settings = webview.getSettings();
			settings.setJavaScriptEnabled(true);
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setLoadsImagesAutomatically(true);
			webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webview.setScrollbarFadingEnabled(true);
			
			CustomWebViewClient cwvc = new CustomWebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url)
				{
					// Only the first finished page is judged, since the flag is set true
					// afterwards and later navigations skip the check. Any exception during the
					// check is swallowed, and the flag is still set.
					if (DoneInitialLoadingWebView == false) {
						try {
							HideLoadingAnimation();

							String pageTitle = view.getTitle();
							if (BuildConfiguration.EnableLogging)
							{
								System.out.println("Page Finished Loading: " + pageTitle);
								Log.i("Log.i", "Page Finished Loading: " + pageTitle);
							}
							// Only accept the page if its title carries the expected marker.
							if (pageTitle.contains("HOW_IT_WORKS") == false) { 
								ShowErrorAndFinish();					
							}
							else {
								webViewPlaceholder.setVisibility(View.VISIBLE);
								this.LoadUrlsInOutsideBrowser = true;
							}
						}
						catch (Exception ex)
						{
						}
						DoneInitialLoadingWebView = true;
					}
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingURL)
				{
					if (DoneInitialLoadingWebView == false) 
					{
						// the error page's own page-finished must not show a second error
						DoneInitialLoadingWebView = true;
						try {
							System.out.println("Webview error");
							HideLoadingAnimation();
							ShowErrorAndFinish();
						} catch (Exception e) {
						}
					}
				}
			};

			webview.setWebViewClient(cwvc);
			webview.loadUrl(getString(R.string.howdoesitwork_url));
		}
		else
		{
			HideLoadingAnimation();
			webViewPlaceholder.setVisibility(View.VISIBLE);
		}
		// Runs on both branches, so the placeholder gets either the new WebView or the one moved
		// from the old layout.
		webViewPlaceholder.addView(webview);
	}
	
	/**
	 * The WebView is detached from the old placeholder first because a view that still has a
	 * parent cannot be added to another one. The layout is then re-inflated, and initUI takes its
	 * reuse branch.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (webview != null) {
			webViewPlaceholder.removeView(webview);
		}
		
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.howdoesitwork);
		initUI();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history goes into the activity's Bundle. It is read back in
        // onRestoreInstanceState, which runs after onCreate and so acts on the WebView initUI has
        // just created.
        webview.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webview.restoreState(savedInstanceState);
    }

	/**
	 * Both buttons finish the activity. Contact Us first sets the result code
	 * MainActivity.RESULT_SHOW_FEEDBACK, so the launching activity can tell that choice from
	 * Cancel, which leaves the default result.
	 */
	void ShowErrorAndFinish() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Trouble connecting");
		builder.setMessage("Oops! Our bad. We're very sorry, but something appears to have gone wrong when we tried to connect to the server to get the latest documentation. Please check your internet connection. Contact us if you continue to have problems.");
		builder.setPositiveButton("Contact Us", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			    Intent resultIntent = new Intent();
				setResult(MainActivity.RESULT_SHOW_FEEDBACK, resultIntent);
			    finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}
	
	void ShowLoadingAnimation() {
		Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);

		View img = findViewById(R.id.imgLoading);
		img.startAnimation(rotate);		
	}
	void HideLoadingAnimation()
	{
		ImageView imgLoading = (ImageView) findViewById(R.id.imgLoading);
		imgLoading.clearAnimation();
		// INVISIBLE rather than GONE, so the image keeps its space in the layout.
		imgLoading.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		System.out.println("Opening menu..");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.genericscreen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId()) {
		// Opens visitus_url in whatever app handles ACTION_VIEW, then falls through to the
		// superclass call, whose result is returned.
		case R.id.mnuVisitUs_Generic:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.visitus_url)));
			startActivity(browserIntent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
