package com.telvobex.brainwaveaday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class WebScreensTest extends AppHarness {

	/** The page the WebView shows finishes loading with the given title. */
	static void pageFinished(WebView webview, String title) {
		ShadowWebView shadow = shadowOf(webview);
		String url = shadow.getLastLoadedUrl();
		shadow.pushEntryToHistory(title);
		shadow.getWebViewClient().onPageFinished(webview, url);
	}

	@Test
	public void howItWorksWithoutItsMarkerOffersContactUsThroughTheCaller() {
		Screen_HowDoesItWork screen = Robolectric.buildActivity(Screen_HowDoesItWork.class).setup().get();
		assertEquals(screen.getString(R.string.howdoesitwork_url), shadowOf(screen.webview).getLastLoadedUrl());
		pageFinished(screen.webview, "404 Not Found");
		assertEquals("Trouble connecting", latestDialogTitle());
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(MainActivity.RESULT_SHOW_FEEDBACK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void howItWorksShowsThePageThenOpensLinksOutside() {
		Screen_HowDoesItWork screen = Robolectric.buildActivity(Screen_HowDoesItWork.class).setup().get();
		pageFinished(screen.webview, "HOW_IT_WORKS How does it work?");
		assertEquals(View.VISIBLE, screen.webViewPlaceholder.getVisibility());

		WebViewClient client = shadowOf(screen.webview).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(screen.webview, "http://www.sessions.example/more"));
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.sessions.example/more", browser.getDataString());
	}

	static Screen_SessionDetails openDetailsFrom(Screen_PlaySession play) {
		play.findViewById(R.id.btnHowWasThisMade).performClick();
		Intent intent = shadowOf(play).getNextStartedActivity();
		return Robolectric.buildActivity(Screen_SessionDetails.class, intent).setup().get();
	}

	@Test
	public void sessionDetailsLoadsHowMadePathWithTheSameUniqueID() throws Exception {
		Screen_PlaySession play = PlaySessionTest.openLoaded();
		String howMade = "http://www.sessions.example/howmade/" + today().getProperty("ID");
		String first = shadowOf(openDetailsFrom(play).webview).getLastLoadedUrl();
		assertTrue(first, first.matches(howMade.replace(".", "\\.") + "\\?uid=[0-9a-f-]{36}"));
		assertEquals(first, shadowOf(openDetailsFrom(play).webview).getLastLoadedUrl());
	}

	@Test
	public void sessionDetailsContactAndVisitUs() {
		Intent intent = new Intent().putExtra("url", "http://www.sessions.example/howmade/1");
		Screen_SessionDetails screen = Robolectric.buildActivity(Screen_SessionDetails.class, intent).setup().get();
		screen.findViewById(R.id.txtContactUs).performClick();
		Intent form = shadowOf(screen).getNextStartedActivity();
		assertEquals(Feedbackform.class.getName(), form.getComponent().getClassName());
		assertEquals("Get more information", form.getStringExtra("titletext"));

		shadowOf(screen).clickMenuItem(R.id.mnuVisitUs_Generic);
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(screen.getString(R.string.visitus_url), browser.getDataString());
	}
}
