/*
 * Tests the buy panels of Screen_PlaySession against the billing helper created by MainActivity.
 * openLoaded waits for the loaded session and a successful billing query. markOwned marks today's
 * InAppID as owned on the helper. The tests check panel visibility, the Already Own dialog, the
 * Google Play Problem dialog when setup is flagged as failed, and the transfer intent's extras.
 */
package com.telvobex.brainwaveaday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingTest extends AppHarness {

	static Screen_PlaySession openLoaded() throws Exception {
		Screen_PlaySession screen = PlaySessionTest.openLoaded();
		// Which panel shows depends on the billing query, so the test waits for it to succeed.
		waitFor(() -> screen.BillingQuerySuccess);
		return screen;
	}

	static void markOwned() throws Exception {
		// The id comes from today's session properties, so it matches what the screen queries.
		MainActivity.GetBillingHelper().markOwned(today().getProperty("InAppID"));
	}

	@Test
	public void unpaidBuyLeavesTheAfterBuyPanelHidden() throws Exception {
		Screen_PlaySession screen = openLoaded();
		assertTrue(PlaySessionTest.shows(screen, R.id.pnlBuy));
		screen.findViewById(R.id.btnBuySession).performClick();
		assertFalse(PlaySessionTest.shows(screen, R.id.pnlAfterBuy));
		assertTrue(PlaySessionTest.shows(screen, R.id.pnlBuy));
	}

	@Test
	public void ownedSessionShowsAfterBuyPanelAndTransfers() throws Exception {
		// MainActivity is built first so GetBillingHelper returns a helper; marking ownership
		// before the screen exists lets its first query see it.
		Robolectric.buildActivity(MainActivity.class).setup();
		markOwned();
		Screen_PlaySession screen = Robolectric.buildActivity(Screen_PlaySession.class).setup().get();
		// Blocks until the session JSON task has finished.
		screen.jp.get();
		waitFor(() -> screen.BillingQuerySuccess);
		assertTrue(PlaySessionTest.shows(screen, R.id.pnlAfterBuy));
		assertFalse(PlaySessionTest.shows(screen, R.id.pnlBuy));

		screen.findViewById(R.id.btnTransferToDevice).performClick();
		// The transfer screen is started for a result and carries the audio URL and title as
		// extras.
		Intent transfer = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Screen_TransferSession.class.getName(), transfer.getComponent().getClassName());
		assertEquals(todaysAudioURL(), transfer.getStringExtra("downloadURL"));
		assertEquals(today().getProperty("Title"), transfer.getStringExtra("name"));
	}

	@Test
	public void buyingAnOwnedSessionSaysAlreadyOwn() throws Exception {
		Screen_PlaySession screen = openLoaded();
		markOwned();
		screen.findViewById(R.id.btnBuySession).performClick();
		assertEquals("Already Own", latestDialogTitle());
		assertTrue(PlaySessionTest.shows(screen, R.id.pnlAfterBuy));
	}

	@Test
	public void buyWithoutBillingSetUpGivesGooglePlayProblem() throws Exception {
		Screen_PlaySession screen = openLoaded();
		// The static flags are set after loading to make the buy tap meet a failed setup; code 2
		// is the setup error.
		MainActivity.BillingSetup = false;
		MainActivity.BillingSetupError = 2;
		screen.findViewById(R.id.btnBuySession).performClick();
		assertEquals("Google Play Problem", latestDialogTitle());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("We encountered a problem setting up in-app purchases"));
	}
}
