/*
 * Shows a session page, given by the launching Intent's url extra, in a WebView built in code. The
 * request carries an ID read from AppPreferences, which is created as a random UUID and saved the
 * first time it is empty. The first page-finished or error callback decides the outcome: a title
 * containing SESSION_DETAILS reveals the page, while a missing marker or a load error shows a
 * dialog that finishes the activity. On a configuration change the activity handles itself, the
 * same WebView moves into the re-inflated layout without reloading. A Contact Us text opens
 * Feedbackform with a custom title.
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.UUID;

public class Screen_SessionDetails extends Activity {
	protected FrameLayout webViewPlaceholder;
	protected WebView webview;
    Context ctx = this;
    final Activity act = this;
    /**
     * Request code passed when Feedbackform is started from the Contact Us text.
     */
    static int CONTACTUS_SCREEN = 3;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.session_details);
		
		getWindow().getAttributes().format = PixelFormat.RGBA_8888;
		// Must come after setContentView, because the spinner image is looked up in the inflated
		// layout.
		ShowLoadingAnimation();

		initUI();
	}
	
	protected void initUI()
	{
		webViewPlaceholder = (FrameLayout) findViewById(R.id.webViewPlaceholder);
		// Only the first call builds, configures and loads the WebView; on later calls the
		// existing one keeps its page and the spinner is hidden at once.
		if (webview == null) {			
			webview = new WebView(this);
			
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			webview.setLayoutParams(lp);

			WebSettings settings = webview.getSettings();
			settings.setJavaScriptEnabled(true);
			webview.setWebChromeClient(new WebChromeClient());
			settings.setSupportZoom(true);
			settings.setBuiltInZoomControls(true);
			settings.setLoadsImagesAutomatically(true);
			webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webview.setScrollbarFadingEnabled(true);
			
			CustomWebViewClient cwvc = new CustomWebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url)
				{
					// Only the first finished page is judged: the flag is set true at the end, so
					// later navigations inside the WebView skip the title check.
					if (DoneInitialLoadingWebView == false) {
						HideLoadingAnimation();

						String pageTitle = view.getTitle();
						if (BuildConfiguration.EnableLogging)
						{
							System.out.println("Page Finished Loading: " + pageTitle);
							Log.i("Log.i", "Page Finished Loading: " + pageTitle);
						}
						// Only accept the page if its title carries the expected marker.
						if (pageTitle.contains("SESSION_DETAILS") == false) { 
							ShowErrorAndFinish();					
						}
						else {
							webViewPlaceholder.setVisibility(View.VISIBLE);
							this.LoadUrlsInOutsideBrowser = true;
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
						if (BuildConfiguration.EnableLogging)
						{
							System.out.println("Webview error");
						}
						HideLoadingAnimation();
						ShowErrorAndFinish();
					}
				}
			};

			webview.setWebViewClient(cwvc);
			
			AppPreferences appPrefs = new AppPreferences(ctx);
	    	String uniqueID = appPrefs.getUniqueID(); 
	    	if (BuildConfiguration.EnableLogging)
	    	{
	    		Log.v("Log.i", "UniqueID: " + uniqueID);
	    		System.out.println("unique ID "+uniqueID);
	    	}
	    	// An empty stored value means no ID has been saved yet; the new UUID is saved so that
	    	// later visits send the same value.
	    	if(uniqueID.equals(""))
	        {
	        	UUID uid = UUID.randomUUID();
	        	uniqueID = uid.toString();
	    		appPrefs.saveUniqueID(uniqueID);
	        	if (BuildConfiguration.EnableLogging)
	        	{
	        		System.out.println("NEW unique ID"+uniqueID);
	        	}
	    		
	        }

			Bundle b = getIntent().getExtras();
			// The launching Intent must carry extras with a url entry. Its value is used as is,
			// with ?uid= and the ID appended, so an extra X becomes X?uid= followed by the ID.
			String sdURL = b.getString("url") + "?uid=" + uniqueID;
			webview.loadUrl(sdURL);
			// Set right after the load starts rather than once the page is accepted, so the flag
			// is already on during the first load; onPageFinished sets it again.
			cwvc.LoadUrlsInOutsideBrowser = true;
		}
		else
		{
			HideLoadingAnimation();
			webViewPlaceholder.setVisibility(View.VISIBLE);
		}
		// Runs on both branches, so the placeholder gets either the new WebView or the one moved
		// from the old layout.
		webViewPlaceholder.addView(webview);
		
    	TextView txtContactUs = (TextView) findViewById(R.id.txtContactUs);
    	txtContactUs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
		        // ctx is used because, inside this listener, this refers to the listener rather
		        // than the activity.
		        Intent i = new Intent(ctx, Feedbackform.class);
				Bundle b = new Bundle();
				b.putString("titletext", "Get more information");
				i.putExtras(b);
	        	startActivityForResult(i, CONTACTUS_SCREEN);					
			}
		});
	}
	
	/**
	 * The WebView is detached first because a view with a parent cannot be added to the new
	 * placeholder. The layout is then re-inflated, and initUI reuses the WebView and attaches a
	 * listener to the new Contact Us view.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (webview != null) {
			webViewPlaceholder.removeView(webview);
		}
		
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.session_details);
		initUI();
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history is stored in the activity's Bundle. onRestoreInstanceState runs
        // after onCreate, so the restore acts on the WebView initUI has just created.
        webview.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        webview.restoreState(savedInstanceState);
    }

	/**
	 * Both buttons finish the activity. Only Contact Us sets the result code
	 * MainActivity.RESULT_SHOW_FEEDBACK; Cancel leaves the default result.
	 */
	void ShowErrorAndFinish() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle("Trouble connecting");
		builder.setMessage("Oops! Our bad. We're very sorry, but something appears to have gone wrong when we tried to connect to the server to get the latest documentation. Please contact us and let us know. We'll fix this ASAP.");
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
		if (BuildConfiguration.EnableLogging)
		{
			System.out.println("Opening menu..");
		}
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
