/*
 * Lets the user save one remote audio file, whose URL and display name arrive as intent extras,
 * either into the shared Music folder or into a folder picked in a directory chooser. Both buttons
 * lead to downloadFile, which swaps the options panel for a progress panel and streams the file on
 * a background thread, posting outcomes back through runOnUiThread. A finished download is handed
 * to the media scanner and the after-download panel is shown. A failure either shows a retry
 * message with the options restored or offers to return to the caller with a feedback result.
 * onDestroy sets a volatile flag that the worker checks to stop writing.
 */
package com.telvobex.brainwaveaday;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Screen_TransferSession extends Activity {
	/**
	 * Dialog builders and anonymous listeners below use this field as their context.
	 */
	Context ctx = this; // needed when displaying alert dialogues

	final Activity act = this;
	final Screen_TransferSession self = this;

	String DownloadURL;
	/**
	 * Written by onDestroy on the UI thread and read by the download thread, so it is volatile to
	 * make the write visible across threads; nothing sets it back to false.
	 */
	volatile boolean CancelDownload = false;
	/**
	 * Written by the download thread with the target file's absolute path and read by
	 * downloadCompleteSuccess to tell the media scanner which file to index.
	 */
	String FullFilePath = "";

	// This is used in "startActivityForResult" in the case
	// if we need to send an email somewhere.
	static int CONTACTUS_SCREEN = 3;

	private ProgressBar mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.session_transfer);

		// Use a 32-bit pixel format for the window.
		getWindow().getAttributes().format = PixelFormat.RGBA_8888;

		// Now retrieve the data we need
		try {

			// Throws an exception if no parameters.
			Bundle b = getIntent().getExtras();

			// Get the download url
			DownloadURL = b.getString("downloadURL");
			String name = b.getString("name");

			TextView lblName = (TextView) findViewById(R.id.lblName);
			lblName.setText(name);

		} catch (Exception e) {
		}

		// If we didn't get a download url
		if (DownloadURL == null || DownloadURL.trim() == "") {
			// A missing URL is only logged here; the buttons are still bound below.
			if (BuildConfiguration.EnableLogging) {
				Log.d("Log.i", "Download URL not passed.");
			}
		}

		// Wire up events now
		BindEvents();
	}

	/**
	 * Must run after setContentView so that findViewById can find the buttons and the contact
	 * link.
	 */
	protected void BindEvents() {

		Button btnDownloadToMusicFolder = (Button) findViewById(R.id.btnDownloadToMusicFolder);
		btnDownloadToMusicFolder.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				String PathToMusicDirectory = "";

				// If the lookup throws, the catch disables this button, leaving the custom folder
				// button as the way to choose a target.
				try {

					// Make sure the user has a Music folder
					PathToMusicDirectory = Environment
							.getExternalStoragePublicDirectory(
									Environment.DIRECTORY_MUSIC)
							.getAbsolutePath();

				} catch (Exception e) {

					ShowErrorMsg(
							"No Music Folder",
							"Could not locate the Music folder on this device. Please choose the folder you want to use.");

					btnDownloadToMusicFolder.setEnabled(false);

				}

				// An empty path means the lookup threw, so no download starts.
				if (PathToMusicDirectory != "")
					downloadFile(PathToMusicDirectory);
			}

		});

		Button btnDownloadToCustomFolder = (Button) findViewById(R.id.btnDownloadToCustomFolder);
		btnDownloadToCustomFolder.setOnClickListener(new View.OnClickListener() {
			// Both fields live in the listener object, so they persist across clicks, and the last
			// chosen folder becomes the starting folder of the next chooser.
			private String m_chosenDir = "";
			private boolean m_newFolderEnabled = true;

			@Override
			public void onClick(View arg0) {

				DirectoryChooserDialog directoryChooserDialog =
						new DirectoryChooserDialog(self,
								new DirectoryChooserDialog.ChosenDirectoryListener() {
									@Override
									public void onChosenDir(String chosenDir) {
										m_chosenDir = chosenDir;
										Toast.makeText(
												self, "Chosen directory: " +
														chosenDir, Toast.LENGTH_LONG).show();
										// The chooser callback starts the download directly, so
										// picking a folder both records it and begins the
										// transfer.
										if (m_chosenDir != "")
											downloadFile(m_chosenDir);

									}
								});
				// Toggle new folder button enabling
				directoryChooserDialog.setNewFolderEnabled(m_newFolderEnabled);
				// Load directory chooser dialog for initial 'm_chosenDir'
				// directory.
				// The registered callback will be called upon final directory
				// selection.
				directoryChooserDialog.chooseDirectory(m_chosenDir);
				// Flips the new-folder option after each opening, so the first chooser allows
				// creating folders, the second does not, the third does again, and so on.
				m_newFolderEnabled = !m_newFolderEnabled;

			}

		});

		// Email link
		TextView txtContactUs = (TextView) findViewById(R.id.txtContactUs);
		txtContactUs.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				Intent i = new Intent(ctx, Feedbackform.class);

				Bundle b = new Bundle();
				b.putString("titletext", "Question about purchased MP3");
				i.putExtras(b);

				// Passes a fixed title under the titletext key and launches the form for a result
				// with CONTACTUS_SCREEN as the request code.
				startActivityForResult(i, CONTACTUS_SCREEN);
			}

		});

	}

	/**
	 * Reverses the panel swap made in downloadFile, letting the user pick a folder again after a
	 * failed download.
	 */
	void ShowDownloadOptions_HideDownloadProgress() {

		((LinearLayout) this.findViewById(R.id.pnlDownloading))
				.setVisibility(LinearLayout.GONE);
		((LinearLayout) this.findViewById(R.id.pnlDownloadOptions))
				.setVisibility(LinearLayout.VISIBLE);

	}

	/**
	 * Hides both panels and the mission statement label and shows only the after-download panel;
	 * called once the file is saved and passed to the media scanner.
	 */
	void ShowAfterDownloadText() {

		LinearLayout pnlDownloading = (LinearLayout) this
				.findViewById(R.id.pnlDownloading);
		pnlDownloading.setVisibility(LinearLayout.GONE);

		LinearLayout pnlDownloadOptions = (LinearLayout) this
				.findViewById(R.id.pnlDownloadOptions);
		pnlDownloadOptions.setVisibility(LinearLayout.GONE);

		TextView lblMissionStatement = (TextView) this
				.findViewById(R.id.lblMissionStatement);
		lblMissionStatement.setVisibility(LinearLayout.GONE);

		((LinearLayout) this.findViewById(R.id.pnlAfterDownloaded))
				.setVisibility(LinearLayout.VISIBLE);

	}

	/**
	 * Must be called on the UI thread because it changes view visibility before spawning the
	 * worker; if localFolder cannot be written to, FileOutputStream throws and the IOException
	 * branch shows the space or folder message.
	 */
	public void downloadFile(String localFolder) {

		if (BuildConfiguration.EnableLogging) {
			System.out.println("downloadFile: " + DownloadURL);
			Log.i("Log.i", "downloadFile: " + DownloadURL + " to "
					+ localFolder);
		}

		((LinearLayout) this.findViewById(R.id.pnlDownloading))
				.setVisibility(LinearLayout.VISIBLE);
		((LinearLayout) this.findViewById(R.id.pnlDownloadOptions))
				.setVisibility(LinearLayout.GONE);

		// Copied into final locals so the anonymous Runnable can capture them; the worker uses the
		// URL as it was when the download started.
		final String fFileURL = DownloadURL;
		final String fLocalFolder = localFolder;

		new Thread(new Runnable() {

			public void run() {

				try {

					URL url = new URL(fFileURL);
					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();

					// The file name is everything after the last slash, so a URL ending in
					// /audio/alpha.mp3 is saved as alpha.mp3 in the chosen folder.
					String fileName = fFileURL.substring(fFileURL
							.lastIndexOf('/') + 1);

					String PATH = fLocalFolder;

					File file = new File(PATH, fileName);
					// Recorded before writing so that the scanner gets the path on success.
					FullFilePath = file.getAbsolutePath();

					FileOutputStream fileOutput = new FileOutputStream(file);
					InputStream inputStream = urlConnection.getInputStream();

					byte[] buffer = new byte[1024];
					int bufferLength = 0;
					int downloadedSize = 0;
					// getContentLength returns -1 when the server sends no length, and then the
					// size check after the loop passes for any amount read.
					int totalSize = urlConnection.getContentLength();

					boolean IsDownloadCompleted = true;

					// Reads up to 1024 bytes at a time until read returns -1 at end of stream.
					while ((bufferLength = inputStream.read(buffer)) > 0) {

						// The flag is checked only after a read returns, and the chunk just read
						// is not written once it is set.
						if (CancelDownload) {
							IsDownloadCompleted = false;
							break;
						}

						fileOutput.write(buffer, 0, bufferLength);
						downloadedSize += bufferLength;

						updateProgress(downloadedSize, totalSize);

					}

					fileOutput.close();

					// Success needs the loop to end without a cancel and at least the advertised
					// byte count: 10000 of 10000 passes, 9000 of 10000 falls to the else branch.
					if (IsDownloadCompleted == true && downloadedSize >= totalSize) {

						// Checked again because onDestroy may set the flag after the last loop
						// pass; the saved file is then kept and the failure dialog is shown
						// instead.
						if (CancelDownload == false) {

							// download completed successfully

							runOnUiThread(new Runnable() {

								public void run() {
									downloadCompleteSuccess();
								}

							});

						} else {

							// Dialogs and views must be touched on the UI thread.
							runOnUiThread(new Runnable() {

								public void run() {
									ReturnAndGoToFeedbackForm(
											"Download failed",
											"Oops! The download of the brainwave file failed for an unknown reason. Please contact us and let us know.");
								}

							});

						}

					} else {

						// delete partial download
						file.delete();
						// A short stream without a cancel becomes an IOException so it shares the
						// catch below with write and connection errors; a cancelled partial file
						// is deleted silently.
						if (CancelDownload == false) {
							// the server ended the stream short
							throw new IOException("Download ended at " + downloadedSize + " of " + totalSize + " bytes");
						}

					}

				} catch (MalformedURLException e) {
					// Reached when the URL text cannot be parsed; the dialog offers to return to
					// the caller with a feedback request.
					e.printStackTrace();
					runOnUiThread(new Runnable() {

						public void run() {
							ReturnAndGoToFeedbackForm(
									"Download failed",
									"Oops! The download of the brainwave file failed. Please contact us and let us know what happened.");
						}

					});

				} catch (IOException e) {
					e.printStackTrace();
					// Shows the retry message and brings back the folder buttons so the user can
					// pick another location.
					runOnUiThread(new Runnable() {

						public void run() {
							ShowErrorMsg(
									"Download failed",
									"Oops! The download of the brainwave file failed. Please make sure you have enough space on your phone or try choosing a different folder to download it to.");
							ShowDownloadOptions_HideDownloadProgress();
						}

					});
				}

			}

		}).start();

	}

	/**
	 * Shows a one-button informational dialog; must run on the UI thread, which is why the worker
	 * posts to runOnUiThread before calling it.
	 */
	void ShowErrorMsg(String Subject, String Message) {
		// Generate the alert message that gets displayed
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		builder.setTitle(Subject);
		builder.setMessage(Message);

		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				// nothing to do as this dialogue box will be dismissed for us
			}
		});

		// Go ahead and show the message now. Use "create" for this or else the
		// user
		// gets this -> "Android unable to add window. Is your activity running?"
		AlertDialog myAlertDialog = builder.create();
		// AlertDialog creates its buttons only when shown, so hiding the positive button has to
		// come after show.
		myAlertDialog.show();

		// Make sure the positive button is not visible.
		myAlertDialog.getButton(AlertDialog.BUTTON1).setVisibility(
				View.INVISIBLE);
	}

	/**
	 * Takes the dialog text from the given subject first, then from the static JSONParser error
	 * fields, then a generic message; Message is used only when Subject is non-null. Either button
	 * finishes the activity.
	 */
	void ReturnAndGoToFeedbackForm(String Subject, String Message) {
		// Generate the alert message that gets displayed
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

		if (Subject != null) {

			builder.setTitle(Subject);
			builder.setMessage(Message);

		} else if (JSONParser.jsonRetrievalErrorSubject != null) {

			builder.setTitle(JSONParser.jsonRetrievalErrorSubject);
			builder.setMessage(JSONParser.jsonRetrievalErrorMsg);

		} else {

			builder.setTitle("Unknown problem");
			builder.setMessage("Oops! The app experienced an unknown problem. Sorry about that. Please contact us and let us know. We'll fix this for you ASAP!");

		}

		builder.setPositiveButton("Contact Us",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int arg1) {
						// Bubble up the notice that we want to display the
						// feedback form.
						Intent resultIntent = new Intent();
						// Hands MainActivity.RESULT_SHOW_FEEDBACK back to the calling activity,
						// which receives it after finish.
						setResult(MainActivity.RESULT_SHOW_FEEDBACK,
								resultIntent);
						finish();
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int arg1) {
						finish();
					}
				});

		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();

	}

	/**
	 * Asks the media scanner to index the saved file. If that call throws, it falls back to
	 * broadcasting ACTION_MEDIA_MOUNTED for external storage, first through the activity with a
	 * parsed file URI, then through ctx with Uri.fromFile. The completion panel is shown whether
	 * or not any of these succeed.
	 */
	void downloadCompleteSuccess() {

		try {

			MediaScannerConnection.scanFile(ctx,
					new String[] { FullFilePath }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						// Runs once indexing ends and only logs the resulting path and URI.
						public void onScanCompleted(String path, Uri uri) {
							if (BuildConfiguration.EnableLogging) {
								Log.i("Log.i",
										String.format(
												"Scanned path %s -> URI = %s",
												path, uri.toString()));
							}
						}
					});
		} catch (Exception e) {

			try {

				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED,
						Uri.parse("file://"
								+ Environment.getExternalStorageDirectory())));

			} catch (Exception e3) {

				try {

					Uri uri = Uri.fromFile(Environment
							.getExternalStorageDirectory());
					ctx.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED, uri));

				} catch (Exception e2) {

					if (BuildConfiguration.EnableLogging) {
						Log.d("Log.i", "sendBroadcast methods failed");
					}
				}
			}
		}

		// Switch to showing that download completed!
		ShowAfterDownloadText();

	}

	/**
	 * Looks the bar up on each call and passes raw byte counts, so 3000 of 10000 bytes sets max
	 * 10000 and progress 3000.
	 */
	void updateProgress(int size, int totalsize) {

		mProgress = (ProgressBar) findViewById(R.id.progressBar1);

		if (mProgress != null) {
			mProgress.setMax(totalsize);
			mProgress.setProgress(size);
		}

	}

	@Override
	@SuppressLint("NewApi")
	protected void onDestroy() {
		if (BuildConfiguration.EnableLogging) {
			System.out.println("Destroying service..");
		}
		super.onDestroy();
		// isFinishing separates a real exit from a configuration change, so only a finishing
		// destroy sets the cancel flag that the worker checks.
		if (isFinishing()) {
			if (BuildConfiguration.EnableLogging) {
				System.out.println("Destroy, finishing..");
			}
			CancelDownload = true;
		}
	}

}
