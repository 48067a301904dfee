/*
 * A Robolectric base class for the app's tests. ReplacementServer is started once per test class.
 * Before each test, external storage is set to mounted and every media source reports a 3000 ms
 * length. The helpers poll the main looper for conditions, read today's session properties and
 * audio, click the latest dialog's buttons, and find the intent that started MusicService.
 */
package com.telvobex.brainwaveaday;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.ReplacementServer;

/** The device and the servers the app's tests run against. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	@BeforeClass
	public static void startServers() throws IOException {
		ReplacementServer.start();
	}

	@Before
	public void device() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// MediaInfo(3000, 0): every source lasts 3000 ms and prepares with no delay, so playback
		// ends after three seconds of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** Runs the main looper until the condition holds, as the app's threads and tasks finish. */
	static void waitFor(BooleanSupplier condition) {
		// Up to 400 rounds with 25 ms sleeps, about ten seconds; idling runs posted callbacks such
		// as onPostExecute, and the sleeps give background threads time.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// The final check makes a timeout fail with a message instead of passing unnoticed.
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	static Properties today() throws IOException {
		return ReplacementServer.todaysSession();
	}

	static String todaysAudioURL() throws IOException {
		// The Audio property from today's session is appended to the audio base URL.
		return "http://www.sessions.example/audio/" + today().getProperty("Audio");
	}

	static byte[] todaysAudio() throws IOException {
		return Files.readAllBytes(ReplacementServer.SESSIONS.resolve(today().getProperty("Audio")));
	}

	static String latestDialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	static void clickLatestDialog(int whichButton) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(whichButton).performClick();
		// Idling after the click runs the handlers the click queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent that started MusicService on a session (binding it is recorded too). */
	static Intent startedMusicService() {
		Intent intent;
		do {
			// getNextStartedService consumes each intent; intents without sessionURL are skipped,
			// and null is returned once none remain.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !intent.hasExtra("sessionURL"));
		return intent;
	}
}
