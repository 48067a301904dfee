package com.telvobex.brainwaveaday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class TransferSessionTest extends AppHarness {

	static Screen_TransferSession open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Screen_TransferSession.class);
		intent.putExtra("downloadURL", todaysAudioURL());
		intent.putExtra("name", today().getProperty("Title"));
		return Robolectric.buildActivity(Screen_TransferSession.class, intent).setup().get();
	}

	static boolean shows(Screen_TransferSession screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static File downloaded(File folder) throws Exception {
		return new File(folder, today().getProperty("Audio"));
	}

	@Test
	public void savesToTheMusicFolder() throws Exception {
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		Screen_TransferSession screen = open();
		screen.findViewById(R.id.btnDownloadToMusicFolder).performClick();
		waitFor(() -> shows(screen, R.id.pnlAfterDownloaded));
		assertArrayEquals(todaysAudio(), Files.readAllBytes(downloaded(music).toPath()));
	}

	@Test
	public void savesToAFolderMadeAndPickedInTheChooser() throws Exception {
		Screen_TransferSession screen = open();
		screen.findViewById(R.id.btnDownloadToCustomFolder).performClick();
		clickLatestDialog(AlertDialog.BUTTON_NEUTRAL);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Brainwaves");
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		File made = new File(Environment.getExternalStorageDirectory(), "Brainwaves");
		assertEquals(made.getAbsolutePath(), latestDialogTitle());

		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> shows(screen, R.id.pnlAfterDownloaded));
		assertArrayEquals(todaysAudio(), Files.readAllBytes(downloaded(made).toPath()));
	}

	@Test
	public void chooserEntersAFolderAndGoesUp() throws Exception {
		File top = Environment.getExternalStorageDirectory();
		new File(top, "Podcasts").mkdirs();
		new DirectoryChooserDialog(RuntimeEnvironment.getApplication(), dir -> {}).chooseDirectory("");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(new File(top, "Podcasts").getAbsolutePath(), latestDialogTitle());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(top.getAbsolutePath(), latestDialogTitle());
	}

	@Test
	public void unwritableDownloadFailsAndOffersTheOptionsAgain() throws Exception {
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		downloaded(music).mkdirs();
		Screen_TransferSession screen = open();
		screen.findViewById(R.id.btnDownloadToMusicFolder).performClick();
		waitFor(() -> shows(screen, R.id.pnlDownloadOptions));
		assertEquals("Download failed", latestDialogTitle());
	}

	@Test
	public void downloadEndedShortByTheServerFailsAndOffersTheOptionsAgain() throws Exception {
		File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket client = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					while (!request.readLine().isEmpty()) {
					}
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nten bytes.".getBytes());
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}).start();
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), Screen_TransferSession.class)
					.putExtra("downloadURL", "http://localhost:" + server.getLocalPort() + "/short.mp3");
			Screen_TransferSession screen = Robolectric.buildActivity(Screen_TransferSession.class, intent).setup().get();
			screen.findViewById(R.id.btnDownloadToMusicFolder).performClick();
			waitFor(() -> shows(screen, R.id.pnlDownloadOptions));
			assertEquals("Download failed", latestDialogTitle());
			assertFalse(new File(music, "short.mp3").exists());
		}
	}

	@Test
	public void contactUsAsksAboutThePurchasedMP3() throws Exception {
		Screen_TransferSession screen = open();
		screen.findViewById(R.id.txtContactUs).performClick();
		Intent form = shadowOf(screen).getNextStartedActivity();
		assertEquals(Feedbackform.class.getName(), form.getComponent().getClassName());
		assertEquals("Question about purchased MP3", form.getStringExtra("titletext"));
	}
}
