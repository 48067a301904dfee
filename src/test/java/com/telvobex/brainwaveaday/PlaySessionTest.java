/*
 * Drives Screen_PlaySession through Robolectric. open builds MainActivity first so the billing
 * helper exists, and openLoaded waits for the JSON task to finish and Loading to turn false. The
 * tests cover showing and saving today's session, accepting and refusing the disclaimer, a failed
 * fetch routed to the feedback form, the JSON reading error, streamed and downloaded playback
 * through a MusicService bound by hand, a missing SD card, reusing or expiring a saved download by
 * its date, and the menu.
 */
package com.telvobex.brainwaveaday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import server.ReplacementServer;

public class PlaySessionTest extends AppHarness {

	static Screen_PlaySession open() {
		// Built first so MainActivity's billing helper and flags are set up before the screen.
		Robolectric.buildActivity(MainActivity.class).setup();
		return Robolectric.buildActivity(Screen_PlaySession.class).setup().get();
	}

	static Screen_PlaySession openLoaded() throws Exception {
		Screen_PlaySession screen = open();
		// Waits up to 10 s for the fetch; waitFor then lets the main-thread result handling clear
		// Loading.
		screen.jp.get(10, TimeUnit.SECONDS);
		waitFor(() -> !screen.Loading);
		return screen;
	}

	static boolean shows(Screen_PlaySession screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static String text(Screen_PlaySession screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void loadsTodaysSessionShowsAndSavesItWithTheDisclaimer() throws Exception {
		Properties today = today();
		Screen_PlaySession screen = openLoaded();

		assertEquals(today.getProperty("Title"), text(screen, R.id.lblMissionStatement));
		assertEquals(today.getProperty("Description"), text(screen, R.id.txtDescript));
		assertEquals(today.getProperty("Instructions"), text(screen, R.id.txtInstructions));
		assertEquals(today.getProperty("Length"), text(screen, R.id.txtLength));
		assertTrue(shows(screen, R.id.pnlPlayOptions));
		AppPreferences prefs = new AppPreferences(screen);
		// The download path saved is the full audio URL, the same one the stream uses.
		assertEquals(today.getProperty("ID"), prefs.getSessionID());
		assertEquals(today.getProperty("Title"), prefs.getTitle());
		assertEquals(todaysAudioURL(), prefs.getDownloadPath());

		// The disclaimer shows on the first load; after it is accepted, the record is reset and
		// the screen reloaded.
		assertEquals("Disclaimer", latestDialogTitle());
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		// Clearing the latest-dialog record means any dialog built on reload would be seen.
		ShadowAlertDialog.reset();
		openLoaded();
		assertNull("accepted disclaimer shown again", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refusingTheDisclaimerClosesTheScreen() throws Exception {
		Screen_PlaySession screen = openLoaded();
		clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void failedFetchOffersContactUsThroughTheCaller() throws Exception {
		ReplacementServer.stop();
		try {
			Screen_PlaySession screen = openLoaded();
			// The subject comes from JSONParser's connection-error branch.
			assertEquals("Trouble connecting", latestDialogTitle());
			clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
			// The dialog's positive button sets RESULT_SHOW_FEEDBACK and finishes, so MainActivity
			// opens the form.
			assertEquals(MainActivity.RESULT_SHOW_FEEDBACK, shadowOf(screen).getResultCode());
			assertTrue(screen.isFinishing());
		} finally {
			ReplacementServer.start();
		}
	}

	@Test
	public void unreadableJsonIsReportedAsSuch() throws Exception {
		JSONParser parser = new JSONParser();
		// This URL's response is not a JSON object, as the assertion on the reading-error subject
		// requires.
		parser.execute(RuntimeEnvironment.getApplication().getString(R.string.howdoesitwork_url));
		assertNull(parser.get(10, TimeUnit.SECONDS));
		assertEquals("Problem reading session", JSONParser.jsonRetrievalErrorSubject);
	}

	/** Binds the service the screen starts, as the system would, and plays what it was asked to. */
	static ServiceController<MusicService> bindMusicService() {
		// Robolectric does not create bound services by itself; registering this instance's binder
		// makes the screen's bindService connect to it.
		ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class), service.get().onBind(null));
		return service;
	}

	@Test
	public void streamPlaysSessionURLAndControlsBackKeyFinishes() throws Exception {
		Screen_PlaySession screen = openLoaded();
		ServiceController<MusicService> service = bindMusicService();

		screen.findViewById(R.id.btnStream).performClick();
		// Skips the intent recorded by binding and takes the one carrying sessionURL.
		Intent started = startedMusicService();
		assertEquals(todaysAudioURL(), started.getStringExtra("sessionURL"));
		assertFalse(shows(screen, R.id.pnlTapHere));

		// Delivers the start intent by hand; with zero preparation delay the player becomes ready
		// on the looper.
		service.withIntent(started).startCommand(0, 1);
		waitFor(() -> screen.mBound);
		assertTrue(service.get().isPlaying());
		assertTrue(shows(screen, R.id.pnlTapHere));
		assertTrue(shows(screen, R.id.pnlInstructions));
		assertTrue(screen.mc.isShowing());

		screen.mc.hide();
		View tapHere = screen.findViewById(R.id.pnlTapHere);
		// Child 1 of pnlTapHere holds the hint text.
		assertEquals("Tap for play controls", ((TextView) ((ViewGroup) tapHere).getChildAt(1)).getText().toString());
		tapHere.performClick();
		assertTrue(screen.mc.isShowing());

		// Only ACTION_UP runs the back listener, which here finishes the screen.
		screen.mc.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void downloadSavesTheFileThenPlayPlaysItToTheEnd() throws Exception {
		Screen_PlaySession screen = openLoaded();
		ServiceController<MusicService> service = bindMusicService();

		screen.findViewById(R.id.btnDownload).performClick();
		waitFor(() -> shows(screen, R.id.pnlPlayButton));
		// The download is saved as bdayses/session followed by the session ID on external storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "bdayses/session" + today().getProperty("ID"));
		assertArrayEquals(todaysAudio(), Files.readAllBytes(saved.toPath()));
		assertEquals(today().getProperty("ID"), new AppPreferences(screen).getDownloadSuccessID());

		screen.findViewById(R.id.btnPlay).performClick();
		Intent started = startedMusicService();
		assertEquals(saved.getPath(), new File(started.getStringExtra("sessionURL")).getPath());
		service.withIntent(started).startCommand(0, 1);
		waitFor(() -> screen.mBound);
		assertFalse(screen.isFinishing());
		// Idling 4 s passes the 3000 ms media length, so completion fires and the screen closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue("end of play closes the screen", screen.isFinishing());
	}

	@Test
	public void downloadWithoutSdCardGivesItsAlert() throws Exception {
		// Overrides the harness's mounted state for this test only.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Screen_PlaySession screen = openLoaded();
		screen.findViewById(R.id.btnDownload).performClick();
		assertEquals("No SD Card", latestDialogTitle());
	}

	/** A session downloaded on the given day, as an earlier run left it. */
	static File savedDownload(Date day) throws Exception {
		AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
		prefs.saveSessionID("7");
		prefs.saveDownloadSuccessID("7");
		prefs.saveTitle("Yesterday's session");
		// The day is saved as yyyy-MM-dd, which the screen compares with today to decide whether
		// to reuse the download.
		prefs.saveDate(new SimpleDateFormat("yyyy-MM-dd").format(day));
		File saved = new File(Environment.getExternalStorageDirectory(), "bdayses/session7");
		saved.getParentFile().mkdirs();
		Files.write(saved.toPath(), new byte[] { 1, 2, 3 });
		return saved;
	}

	@Test
	public void sameDayShowsTheSavedDownloadAndADayLaterFetchesAnew() throws Exception {
		File saved = savedDownload(new Date());
		Screen_PlaySession screen = open();
		// A PENDING task shows that no fetch started when a same-day download was found.
		assertEquals(AsyncTask.Status.PENDING, screen.jp.getStatus());
		assertEquals("Yesterday's session", text(screen, R.id.lblMissionStatement));
		assertTrue(shows(screen, R.id.pnlPlayButton));

		// A date one day earlier no longer matches today, so the screen deletes the file and
		// fetches today's session.
		savedDownload(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L));
		screen = openLoaded();
		assertFalse("expired download kept", saved.exists());
		assertEquals(today().getProperty("Title"), text(screen, R.id.lblMissionStatement));
	}

	@Test
	public void menuVisitsUsAndOpensHowItWorks() throws Exception {
		Screen_PlaySession screen = openLoaded();
		// Visit Us opens visitus_url in an ACTION_VIEW intent.
		shadowOf(screen).clickMenuItem(R.id.mnuVisitUs);
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(screen.getString(R.string.visitus_url), browser.getDataString());

		shadowOf(screen).clickMenuItem(R.id.mnuHowDoesThisWork);
		assertEquals(Screen_HowDoesItWork.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
