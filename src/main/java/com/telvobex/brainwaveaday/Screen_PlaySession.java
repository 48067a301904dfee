/*
 * Shows the day's brainwave session and lets the user stream it, download it to external storage
 * and play it, or buy it through in-app billing. onCreate either reuses a session cached in
 * AppPreferences, if its file was downloaded earlier the same calendar day, or fetches the session
 * details as JSON and saves them. A set of state fields (Loading, ChosenPlayMethod,
 * DownloadSuccess, PurchaseConfirmed, hasStartedMusicService) is read by DoLayoutProcedures, which
 * recomputes which panels are visible after every change. Playback runs in a started and bound
 * MusicService whose ready, error and done callbacks drive the media controller and close the
 * screen. Billing reuses the IabHelper owned by MainActivity and needs the session's SKU, so it
 * starts only after the details are known.
 */
package com.telvobex.brainwaveaday;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvobex.brainwaveaday.purchases.IabHelper;
import com.telvobex.brainwaveaday.purchases.IabResult;
import com.telvobex.brainwaveaday.purchases.Inventory;
import com.telvobex.brainwaveaday.purchases.Purchase;
import com.telvobex.brainwaveaday.purchases.SkuDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for one session; most methods are called from click handlers, billing callbacks, the
 * JSON listener or the download thread, and they meet in the shared fields below.
 */
public class Screen_PlaySession extends FragmentActivity {

	// in-app purchase
	static int CONTACTUS_SCREEN = 3;
	/**
	 * Request codes for child activities: BUY_SCREEN goes to the purchase flow and comes back
	 * through onActivityResult to mHelper; TRANSFER_SCREEN and GOOGLEPLAY_INSTALL are used with
	 * startActivityForResult.
	 */
	static int BUY_SCREEN = 1001;
	static int TRANSFER_SCREEN = 114;
	static int GOOGLEPLAY_INSTALL = 1008;
	/**
	 * Taken from MainActivity in SetupInAppBilling; until then it is null and onActivityResult
	 * passes nothing on.
	 */
	public IabHelper mHelper;
	/**
	 * Created in onCreate before any branch, so onDestroy can always call Cancel on it.
	 */
	JSONParser jp;

	// session details
	String strSessionID;
	/**
	 * Session details, filled either from the JSON reply or from the copies saved in preferences.
	 */
	String strTitle;
	String strDescript;
	String strHowMadePath;
	String strPurchasePath;
	String strInAppId;
	String strInstructions;
	String strLength;
	/**
	 * Per-install ID from preferences; sent as the uid query parameter and as the developer
	 * payload of a purchase.
	 */
	String uniqueID;

	Long DownloadID;
	/**
	 * Set only when external storage is mounted; the download button checks SDCardAvailable before
	 * anything writes here.
	 */
	String strDownloadDirectoryPath;
	String strDownloadPath;
	/**
	 * Local file name: prefix, session ID, then suffix; with the empty suffix, ID "42" gives
	 * "session42".
	 */
	String strStoredMP3FileName;
	DownloadManager manager;

	// layout
	private ProgressBar mProgress;

	// media player
	MusicService mService;
	/**
	 * Media controller, created once by instantiateMediaPlayer and only re-anchored after that.
	 */
	MyMediaController mc;
	MediaController.MediaPlayerControl playerServiceForDriveMediaPlayer;
	public int isLoading;

	/**
	 * True only after MusicService reports it is ready, not as soon as the connection is made; tap
	 * handlers and the controller wait for it.
	 */
	boolean mBound = false;
	/**
	 * Lets the first qualifying touch create the controller; later touches only show it.
	 */
	boolean first = true;
	/**
	 * Stops startMusicService from binding and starting twice; in DOWNLOAD mode it also picks the
	 * after-play panel over the play button.
	 */
	boolean hasStartedMusicService = false;
	/**
	 * Stops instantiateMediaPlayer from creating a second controller.
	 */
	boolean MediaControllerShown = false;

	/**
	 * Aliases of this activity for use inside anonymous listeners.
	 */
	final Context ctx = this;
	final Activity act = this;
	final Screen_PlaySession self = this;

	/**
	 * Play mode: "" means none chosen, then "STREAM" or "DOWNLOAD"; DoLayoutProcedures picks
	 * panels from it.
	 */
	String ChosenPlayMethod = "";

	NotificationManager mNotificationManager;
	Notification mNotification = null;

	/**
	 * Day precision only, so a parsed stored date is midnight at the start of that day.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

	boolean SDCardAvailable = false;
	String sessionURL;
	/**
	 * True until the JSON reply arrives or a cached session is accepted; while true,
	 * DoLayoutProcedures hides the play panels and spins the loading icon.
	 */
	boolean Loading = true;
	String strSessionStoredFilePrefix = "session";
	String strSessionStoredFileSuffix = "";
	/**
	 * True once a complete file exists for this session, whether freshly downloaded or reused from
	 * the cache.
	 */
	boolean DownloadSuccess = false;
	/**
	 * Volatile because onDestroy writes it on the UI thread while the download thread reads it
	 * after every chunk.
	 */
	volatile boolean CancelDownload = false;
	protected AppPreferences appPrefs;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The layout must be set before BindEvents and HideAllButtons look up views.
		setContentView(R.layout.screen_playsession);

		// check to see if SD card available
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// The downloads folder sits under external storage; without mounted storage the path
			// stays null.
			SDCardAvailable = true;
			strDownloadDirectoryPath = Environment
					.getExternalStorageDirectory() + "/bdayses/";
		}
		if (BuildConfiguration.EnableLogging) {
			System.out.println("Downloads path: " + strDownloadDirectoryPath);
			Log.i("Log.i", "Downloads path: " + strDownloadDirectoryPath);
		}

		// Listeners are attached first; the screen then starts with every play panel hidden and
		// the spinner running until details arrive.
		BindEvents();
		HideAllButtons();
		ShowLoadingAnimation();

		appPrefs = new AppPreferences(ctx);
		uniqueID = appPrefs.getUniqueID();
		if (BuildConfiguration.EnableLogging)
			System.out.println("unique ID " + uniqueID);

		// get JSON from server
		jp = new JSONParser();
		// Handles the fetched session; a null object or any missing key leads to the error dialog,
		// which closes the screen.
		jp.setOnJSONGetListener(new JSONParser.JSONGetListener() {
			public void onJSONGet(JSONObject jsonObj) {
				if (BuildConfiguration.EnableLogging)
					System.out.println("JSON retrieved");
				boolean json_error = false;

				// Cleared before parsing so DoLayoutProcedures below shows the panels rather than
				// the spinner.
				Loading = false;

				// Null means the fetch failed; the dialog then uses the error subject and message
				// that JSONParser recorded.
				if (jsonObj == null) {
					json_error = true;
				} else {
					try {
						// getString throws on the first missing key, leaving the fields read
						// before it set and the rest unchanged.
						strSessionID = jsonObj.getString("ID");
						strTitle = jsonObj.getString("Title");
						strDescript = jsonObj.getString("Description");
						strInstructions = jsonObj.getString("Instructions");
						strLength = jsonObj.getString("Length");
						strHowMadePath = jsonObj.getString("HowMadePath");
						strPurchasePath = jsonObj.getString("PurchasePath");
						strInAppId = jsonObj.getString("InAppID");
						strDownloadPath = jsonObj.getString("DownloadURL");
						sessionURL = jsonObj.getString("SessionURL");

						// The file name depends on the new ID, so it is rebuilt before any
						// download or existence check.
						strStoredMP3FileName = strSessionStoredFilePrefix
								+ strSessionID + strSessionStoredFileSuffix;

						// save details in preferences
						appPrefs.saveSessionID(strSessionID);
						// Saved so a later launch on the same day can rebuild the screen from
						// preferences without a fetch.
						appPrefs.saveTitle(strTitle);
						appPrefs.saveDescript(strDescript);
						appPrefs.saveInstructions(strInstructions);
						appPrefs.saveLength(strLength);
						appPrefs.saveHowMadePath(strHowMadePath);
						appPrefs.savePurchasePath(strPurchasePath);
						appPrefs.saveInAppId(strInAppId);
						appPrefs.saveDownloadPath(strDownloadPath);

						// The disclaimer appears only on this fetch path, not when a cached
						// session is reused.
						Disclaimer.show(self);

						// Layout runs before billing, so PurchaseConfirmed is still false and the
						// buy panel shows until the inventory query answers.
						DoLayoutProcedures();

						// do inapp stuff
						SetupInAppBilling();

					} catch (JSONException e) {
						e.printStackTrace();
						json_error = true;
					}

				}
				// A single exit for both failure kinds; with a null subject the dialog uses
				// JSONParser's stored error text.
				if (json_error == true)
					ReturnAndGoToFeedbackForm(null, null);
			}
		});

		// The uid parameter carries uniqueID so the server can answer per install.
		String JSONURL = "http://www.sessions.example/php/android/brainwaveaday/getjson.php?uid=" + uniqueID;
		// see if we have a session yet
		strSessionID = appPrefs.getSessionID();
		// A session ID in preferences means there may be a reusable download from an earlier run.
		if (strSessionID != "") {

			// Needed here because DoesLocalFileExist below looks for this name.
			strStoredMP3FileName = strSessionStoredFilePrefix + strSessionID
					+ strSessionStoredFileSuffix;

			// The cache is reused only when the last successful download belongs to this same
			// session and its file is still readable.
			String strLastDownloadedSessionID = appPrefs.getDownloadSuccessID();
			// make sure there was a successful download, if there was, check
			// the date it was downloaded
			if (strLastDownloadedSessionID.equals(strSessionID)
					&& DoesLocalFileExist()) {

				// pull all previous execution info
				strTitle = appPrefs.getTitle();
				strDescript = appPrefs.getDescript();
				strInstructions = appPrefs.getInstructions();
				strLength = appPrefs.getLength();
				strHowMadePath = appPrefs.getHowMadePath();
				strPurchasePath = appPrefs.getPurchasePath();
				strDownloadPath = appPrefs.getDownloadPath();
				strInAppId = appPrefs.getInAppId();

				// show saved download

				String strDate = appPrefs.getDate();
				// The saved date is written by downloadCompleteSuccess in yyyy-MM-dd form.
				if (BuildConfiguration.EnableLogging) {
					System.out.println("stored date: " + strDate);
					Log.i("Log.i", "stored date: " + strDate);
				}
				Date date;
				try {
					// Parsed to midnight of the download day, then one day is added, so the file
					// counts as current only until the next midnight. For example, a file
					// downloaded at 23:00 is reused at 23:59 but refetched at 00:01.
					date = formatter.parse(strDate);
					Calendar c = Calendar.getInstance();
					c.setTime(date); // start from the stored download date
					c.add(Calendar.DATE, 1); // adding 1 day
					Date OneDayFurtherThanSessionDate = c.getTime();

					// check to see if we run try to run the new one or not
					Date Today = new Date();
					if (Today.before(OneDayFurtherThanSessionDate)) {
						// Marks the cached file as ready, so DOWNLOAD mode shows the play button
						// straight away.
						DownloadSuccess = true;
						ChosenPlayMethod = "DOWNLOAD";
						// Loading is still true here, so the play panels are hidden first; the
						// non-null title then hides the spinner and shows the right panels.
						DoLayoutProcedures();
						SetupInAppBilling();
						Loading = false;
					} else {
						// saved download has expired, so get new one
						ClearDownloadsDirectory();
						jp.execute(JSONURL);
					}

				} catch (ParseException e1) {
					// if there is no saved download, then try and get one
					jp.execute(JSONURL);
				}
			} else {
				// if there is no saved download, then try and get one
				jp.execute(JSONURL);
			}

		} else {
			// if we don't even have a session, then retrieve it and save it.
			jp.execute(JSONURL);
		}
	}

	/**
	 * Runs when the purchase flow returns through onActivityResult and
	 * mHelper.handleActivityResult.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				if (BuildConfiguration.EnableLogging)
					Log.d("Log.i", "Error purchasing: " + result);
				// Response 7 is treated as already owned, as the alert says, so the screen
				// switches to the after-buy panel.
				if (result.getResponse() == 7) {
					ShowAlert("Already Own",
							"Good news! You already own this MP3.");
					PurchaseConfirmed = true;
					DoLayoutProcedures();
				}

				// Other failures leave PurchaseConfirmed as it was, so the buy panel stays.
				return;
			} else {
				if (BuildConfiguration.EnableLogging)
					Log.d("Log.i", "Purchased SKU " + purchase.getSku());
				// The static test SKU is consumed so it can be bought again in testing; other SKUs
				// are kept as owned.
				if (purchase.getSku().equals("android.test.purchased")) {
					if (BuildConfiguration.EnableLogging)
						Log.d("onIabPurchaseFinished",
								"Purchase is android.test.purchase");
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
			}

			// Any successful purchase, including the test SKU, flips to the after-buy panel and is
			// recorded in preferences.
			PurchaseConfirmed = true;
			DoLayoutProcedures();
			appPrefs.saveHasPurchased();
		}
	};

	/**
	 * Consume result is only logged; ownership was already recorded by the purchase listener.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (BuildConfiguration.EnableLogging)
				Log.d("Log.i", "Consumption finished. Purchase: " + purchase
						+ ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			// Nothing is provisioned here beyond logging.
			if (result.isSuccess()) {
				if (BuildConfiguration.EnableLogging)
					Log.d("Log.i", "Consumption successful. Provisioning.");
			}
		}
	};

	/**
	 * Billing state shared by the inventory listener and the buy button; an empty
	 * BillingQueryError means no known problem.
	 */
	Boolean PurchaseConfirmed = false;
	Boolean BillingQuerySuccess = false;
	String BillingQueryError = "";

	/**
	 * Resets the error, then either queries inventory for strInAppId or, while MainActivity's
	 * setup is unfinished, checks once again after 500 ms on a Timer thread. If setup has finished
	 * by then without error, it calls itself to run the query; if it failed, it maps the error
	 * code; if it is still pending, the buy button reports the state when tapped.
	 */
	void SetupInAppBilling() {
		BillingQueryError = "";
		
		try {
			mHelper = MainActivity.GetBillingHelper();
			
			if (!MainActivity.BillingSetup)
			{
				// check again once the main billing setup had time to finish
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
	                @Override
	                public void run() {
	                	// Stops the deferred check once onDestroy has started, so no query runs
	                	// for a closing screen.
	                	if (Destroying)
	        			{
	        				timer.cancel();
	        				return;
	        			}
	                	else if (MainActivity.BillingSetup || MainActivity.BillingSetupError > 0)
	        			{
	        				timer.cancel();
	        				if (MainActivity.BillingSetupError == 0)
		        				SetupInAppBilling();
		        			else
		        				ParseMainBillingError();
	        			}
	                }
	            }, 500);
			}
			else {
				// An error code of 0 from MainActivity means setup succeeded.
				if (MainActivity.BillingSetupError == 0) {
					// load inventory with SKU (product ID) info
	    			ArrayList<String> additionalSkuList = new ArrayList<String>();
	    			// Only this session's SKU is queried, with SKU details requested (true), so
	    			// getSkuDetails and getPurchase below can find it.
	    			additionalSkuList.add(strInAppId );
	    			mHelper.queryInventoryAsync(true, additionalSkuList,
	    					mQueryFinishedListener);
				}
	    		else
	    			ParseMainBillingError();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Turns MainActivity's setup error code into the text the buy button shows; codes other than 1
	 * to 3 leave BillingQueryError as it was.
	 */
	void ParseMainBillingError()
	{
		switch (MainActivity.BillingSetupError)
		{
		case 1: BillingQueryError = "There was a problem connecting to the server to retrieve in-app billing details. Please contact us for assistance.";
					break;
		case 2: BillingQueryError = "We encountered a problem setting up in-app purchases. Please make sure you have the latest Google Play Services installed and that you are logged in.";
					break;
		case 3: BillingQueryError = "There was a problem retrieving your information from Google Play. Please contact us for assistance.";
					break;
		default: break;
		}
	}
	
	/**
	 * Records a query failure as a message for the buy button, or sets PurchaseConfirmed from the
	 * inventory and refreshes the layout.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				if (BuildConfiguration.EnableLogging) Log.d("Log.i", "Inteventory failure");
				BillingQueryError = "Could not connect to your Google Play account. Make sure you have the latest Google Play Services installed and that you are signed in.";
				return;
			}
			// check to make sure we got an inventory
			if (inventory == null)
			{
				if (BuildConfiguration.EnableLogging) Log.d("Log.i", "Inteventory is null");
				BillingQueryError = "A problem occurred when connecting to your Google Play account. Make sure you have the latest Google Play Services installed and that you are signed in.";
				return;
			}
				 
			// Set once the inventory is usable, before any SKU lookup.
			BillingQuerySuccess = true;
			
			// update the SKU details
			try {
				SkuDetails mp3Details = inventory.getSkuDetails(strInAppId);
				if (mp3Details != null)
				{
					mp3Details.getPrice();
				}
				else
				{
					if (BuildConfiguration.EnableLogging) Log.d("Log.i", "Could not find details for SKU " + strInAppId);
				}
				
				// getPurchase returns null unless the user owns the SKU, so PurchaseConfirmed is
				// false for unowned items.
				Purchase mp3PurchaseStatus = inventory.getPurchase(strInAppId);
				PurchaseConfirmed = (mp3PurchaseStatus != null && verifyDeveloperPayload(mp3PurchaseStatus));
				if (BuildConfiguration.EnableLogging) Log.d("Log.i", "User " + ((PurchaseConfirmed) ? "HAS" : "HAS NOT") + " purchased " + strInAppId);
				
				// Switches between the buy and after-buy panels now that ownership is known.
				DoLayoutProcedures();
				
			} catch (Exception e) {
				if (BuildConfiguration.EnableLogging) Log.d("Log.i", "Error while getting inventory on play screen.");
			}
		}
	};
	
	boolean verifyDeveloperPayload(Purchase p) {
		p.getDeveloperPayload();

		// the payload is not checked; every purchase is accepted
		return true;
	}

	/**
	 * Hides only the four play-flow panels; the buy panels and texts are left alone.
	 */
	void HideAllButtons() {
		LinearLayout pnlPlayOptions = (LinearLayout) findViewById(R.id.pnlPlayOptions);
		LinearLayout pnlPlayButton = (LinearLayout) findViewById(R.id.pnlPlayButton);
		LinearLayout pnlDownloading = (LinearLayout) findViewById(R.id.pnlDownloading);
		LinearLayout pnlAfterPlay = (LinearLayout) findViewById(R.id.pnlAfterPlay);
		pnlAfterPlay.setVisibility(View.GONE);
		pnlPlayOptions.setVisibility(View.GONE);
		pnlPlayButton.setVisibility(View.GONE);
		pnlDownloading.setVisibility(View.GONE);
	}

	/**
	 * Creates the downloads folder if needed (mkdir makes only the last level) and starts the
	 * background download, or shows the error dialog, which closes the screen.
	 */
	private void StartDownloadToDrive() {
		ChosenPlayMethod = "DOWNLOAD";

		File folder = new File(strDownloadDirectoryPath);
		boolean success = true;
		if (!folder.exists()) {
			success = folder.mkdir();
			if (BuildConfiguration.EnableLogging)
				Log.i("Log.i", "Is folder hidden: " + folder.isHidden());

		}
		if (success) {
			downloadFile(sessionURL);
		} else {
			ReturnAndGoToFeedbackForm(
					"File drive error",
					"Oops! We had a problem accessing the drive on this device. Please contact us about this problem.");
		}
	}

	/**
	 * Called from the download thread after each chunk; the maximum is reset every time to the
	 * content length. For example, 512 of 2048 bytes shows a quarter-full bar.
	 */
	void updateProgress(int size, int totalsize) {
		mProgress = (ProgressBar) findViewById(R.id.progressBar1);
		if (mProgress != null) {
			mProgress.setMax(totalsize);
			mProgress.setProgress(size);
		}
	}

	/**
	 * Saves today's date and the session ID; onCreate compares both on a later launch to decide
	 * whether the file can be reused.
	 */
	void downloadCompleteSuccess() {
		DownloadSuccess = true;
		// save the date of the download
		String strDate = formatter.format(new Date());
		appPrefs.saveDate(strDate);

		appPrefs.saveDownloadSuccessID(strSessionID);

		// DownloadSuccess is now true, so the downloading panel gives way to the play button.
		DoLayoutProcedures();
	}

	/**
	 * Deletes every entry listed in the downloads folder; File.delete does not remove a directory
	 * that still has contents.
	 */
	private void ClearDownloadsDirectory() {
		// Get a handle to the Directory
		File dir = new File(strDownloadDirectoryPath);
		if (BuildConfiguration.EnableLogging) {
			System.out.println("Clearing downloads directory: "
					+ strDownloadDirectoryPath);
			Log.i("Log.i", "Clearing downloads directory: "
					+ strDownloadDirectoryPath);
		}

		// See if it is a directory
		if (dir.isDirectory()) {
			// Get a list of all Files in the directory
			File[] Files = dir.listFiles();
			for (File child : Files) {
				// Delete each file
				child.delete();
			}
		}
	}

	/**
	 * Empties the folder, then streams the URL into the session file on a new thread, reporting
	 * progress and cancelling when CancelDownload is set.
	 */
	public void downloadFile(String fileURL) {

		if (BuildConfiguration.EnableLogging) {
			System.out.println("downloadFile: " + fileURL);
			Log.i("Log.i", "downloadFile: " + fileURL);
		}

		ClearDownloadsDirectory();

		final String fFileURL = fileURL;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(fFileURL);
					HttpURLConnection urlConnection;
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");

					// connect
					urlConnection.connect();

					// create a new file, specifying the path, and the filename
					// which we want to save the file as.
					File file = new File(strDownloadDirectoryPath,
							strStoredMP3FileName);

					// Created before the length is known; a partial file is deleted below.
					FileOutputStream fileOutput = new FileOutputStream(file);

					// Stream used for reading the data from the internet
					InputStream inputStream = urlConnection.getInputStream();

					// this is the total size of the file which we are
					// downloading
					int totalSize = urlConnection.getContentLength();

					// create a buffer...
					byte[] buffer = new byte[1024];
					int bufferLength = 0; // used to store a temporary size of
											// the buffer
					int downloadedSize = 0;
					boolean success = true;
					// now, read through the input buffer and write the contents
					// to the file
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						// Cancellation is checked once per 1 KB chunk, so onDestroy stops the
						// download within one read.
						if (CancelDownload) {
							success = false;
							break;
						}
						// add the data in the buffer to the file on the sd card
						fileOutput.write(buffer, 0, bufferLength);
						// add up the size so we know how much is downloaded
						downloadedSize += bufferLength;
						// report the progress
						updateProgress(downloadedSize, totalSize);

					}
					// close the output stream when complete
					fileOutput.close();
					// A cancelled or short file is deleted so DoesLocalFileExist cannot pick it
					// up. For example, 700 of 1000 bytes without a cancel throws below and shows
					// the storage-space message.
					if (!success || downloadedSize < totalSize) {
						file.delete();
						if (!CancelDownload) {
							// the server ended the stream short
							throw new IOException("Download ended at " + downloadedSize + " of " + totalSize + " bytes");
						}
					} else {
						// UI changes must run on the UI thread, so the success handler is posted
						// there.
						if (!CancelDownload)
						{
							// we've finished downloading it
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									downloadCompleteSuccess();
								}
							});
						}
						else
						{
							ReturnAndGoToFeedbackFormOnUiThread(
									"Download failed",
									"Oops! The download of the session failed for an unknown reason. Please contact us and let us know.");
						}
					}
				} catch (final MalformedURLException e) {
					e.printStackTrace();
					ReturnAndGoToFeedbackFormOnUiThread(
							"Download failed",
							"Oops! The download of the session failed. Please contact us and let us know what happened.");
				} catch (final IOException e) {
					e.printStackTrace();
					ReturnAndGoToFeedbackFormOnUiThread(
							"Download failed",
							"Oops! The download of the session failed. Please make sure you have enough space on your phone or try choosing the option to stream it from the net instead. Contact us with any questions.");
				}
			}
		});
		thread.start();
	}

	// dialogs must be created on the UI thread
	void ReturnAndGoToFeedbackFormOnUiThread(final String Subject, final String Message) {
		// Posts the dialog to the UI thread so the download thread can report failures.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ReturnAndGoToFeedbackForm(Subject, Message);
			}
		});
	}

	/**
	 * Recomputes panel visibility from the state fields. It does nothing beyond the spinner until
	 * a title is known. Then ownership picks buy or after-buy, and the play method picks: none
	 * gives the play options; STREAM gives after-play; DOWNLOAD gives downloading, then the play
	 * button once the file is ready, then after-play once the service has started.
	 */
	private void DoLayoutProcedures() {

		// check to see if we're still loading session
		if (Loading) {
			HideAllButtons();
			ShowLoadingAnimation();
		}

		if (strTitle != null) {
			HideLoadingAnimation();

			// Exactly one of the buy and after-buy panels is visible at any time.
			if (PurchaseConfirmed) {
				LinearLayout pnlAfterBuy = (LinearLayout) findViewById(R.id.pnlAfterBuy);
				pnlAfterBuy.setVisibility(View.VISIBLE);
				LinearLayout pnlBuy = (LinearLayout) findViewById(R.id.pnlBuy);
				pnlBuy.setVisibility(View.GONE);
			} else {
				LinearLayout pnlBuy = (LinearLayout) findViewById(R.id.pnlBuy);
				pnlBuy.setVisibility(View.VISIBLE);
				LinearLayout pnlAfterBuy = (LinearLayout) findViewById(R.id.pnlAfterBuy);
				pnlAfterBuy.setVisibility(View.GONE);
			}

			TextView txtTitle = (TextView) findViewById(R.id.lblMissionStatement);
			txtTitle.setText(strTitle);

			TextView txtDescript = (TextView) findViewById(R.id.txtDescript);
			txtDescript.setText(strDescript);

			TextView txtInstructions = (TextView) findViewById(R.id.txtInstructions);
			txtInstructions.setText(strInstructions);

			TextView txtLength = (TextView) findViewById(R.id.txtLength);
			txtLength.setText(strLength);

			LinearLayout pnlPlayOptions = (LinearLayout) findViewById(R.id.pnlPlayOptions);
			LinearLayout pnlPlayButton = (LinearLayout) findViewById(R.id.pnlPlayButton);
			LinearLayout pnlDownloading = (LinearLayout) findViewById(R.id.pnlDownloading);
			LinearLayout pnlAfterPlay = (LinearLayout) findViewById(R.id.pnlAfterPlay);

			// Exactly one, or in DOWNLOAD mode none, of the four play panels is shown for each
			// mode.
			if (ChosenPlayMethod.equals("")) {
				pnlAfterPlay.setVisibility(View.GONE);
				pnlPlayOptions.setVisibility(View.VISIBLE);
				pnlPlayButton.setVisibility(View.GONE);
				pnlDownloading.setVisibility(View.GONE);
			} else if (ChosenPlayMethod.equals("STREAM")) {
				pnlAfterPlay.setVisibility(View.VISIBLE);
				pnlPlayOptions.setVisibility(View.GONE);
				pnlPlayButton.setVisibility(View.GONE);
				pnlDownloading.setVisibility(View.GONE);
			} else if (ChosenPlayMethod.equals("DOWNLOAD")) {
				pnlPlayOptions.setVisibility(View.GONE);

				// DownloadSuccess is set by a finished download, by the same-day cache in
				// onCreate, or by the play button finding the file.
				if (DownloadSuccess) {
					if (hasStartedMusicService) {
						pnlAfterPlay.setVisibility(View.VISIBLE);
						pnlPlayButton.setVisibility(View.GONE);
						pnlDownloading.setVisibility(View.GONE);
					} else {
						pnlAfterPlay.setVisibility(View.GONE);
						pnlPlayButton.setVisibility(View.VISIBLE);
						pnlDownloading.setVisibility(View.GONE);
					}
				} else {
					pnlAfterPlay.setVisibility(View.GONE);
					pnlDownloading.setVisibility(View.VISIBLE);
					pnlPlayButton.setVisibility(View.GONE);
				}

			}

		}
	}

	/**
	 * True only for an existing, readable regular file at the expected name in the downloads
	 * folder.
	 */
	boolean DoesLocalFileExist() {
		File file = new File(strDownloadDirectoryPath, strStoredMP3FileName);
		if (file != null && file.exists() && file.isFile() && file.canRead())
			return true;
		else
			return false;
	}

	/**
	 * Single-button notice; the OK button only dismisses it.
	 */
	void ShowErrorMsg(String Subject, String Message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Create and show the alert
		builder.setTitle(Subject);
		builder.setMessage(Message);
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Create the dialog box
		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
		myAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(
				Button.GONE);

	}

	/**
	 * Attaches all click listeners; it must run again after setContentView because replacing the
	 * layout discards the old views and their listeners.
	 */
	private void BindEvents() {

		Button btnStreamButton = (Button) findViewById(R.id.btnStream);
		btnStreamButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The mode is set before the layout refresh so the play options give way to the
				// after-play panel; a null path tells startMusicService to stream sessionURL.
				ChosenPlayMethod = "STREAM";
				DoLayoutProcedures();
				startMusicService(null);

			}
		});

		Button btnHowWasThisMade = (Button) findViewById(R.id.btnHowWasThisMade);
		btnHowWasThisMade.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// View Intent url Activity
				Intent i = new Intent(ctx, Screen_SessionDetails.class);
				Bundle b = new Bundle();
				b.putString("url", strHowMadePath);
				i.putExtras(b);
				startActivity(i);
			}
		});

		Button btnDownloadButton = (Button) findViewById(R.id.btnDownload);
		btnDownloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!SDCardAvailable) {
					ShowAlert("No SD Card",
							"An SD Card is required to download files to your device. Try streaming from the internet instead.");
				} else {
					// DownloadSuccess is still false, so the refresh shows the downloading panel
					// while the thread runs.
					StartDownloadToDrive();
					DoLayoutProcedures();
				}
			}
		});

		Button btnPlayButton = (Button) findViewById(R.id.btnPlay);
		btnPlayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Plays the local file when it is still present; otherwise falls back to
				// streaming.
				if (DoesLocalFileExist()) {
					DownloadSuccess = true;
					ChosenPlayMethod = "DOWNLOAD";
					// The folder path ends with "/", so plain concatenation forms the full file
					// path.
					startMusicService(strDownloadDirectoryPath
							+ strStoredMP3FileName);
				} else {
					ChosenPlayMethod = "STREAM";
					startMusicService(null);
				}

				DoLayoutProcedures();
			}
		});

		Button btnContactUs = (Button) findViewById(R.id.btnContactUs);
		btnContactUs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ShowContactUsScreen();
			}
		});

		Button btnBuySession = (Button) findViewById(R.id.btnBuySession);
		btnBuySession.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {	
				
								// Maps any known setup error first, so a failed setup is reported
								// rather than the still-setting-up message.
								if (!MainActivity.BillingSetup)
								{
									ParseMainBillingError();
								}
									
				
								// A recorded billing error takes precedence; the purchase flow
								// starts only when setup has finished with no recorded error.
								if (BillingQueryError != "") // failure detected
								{
									ShowGooglePlayAlert(
											"Google Play Problem",
											BillingQueryError);
								}
								else if (!MainActivity.BillingSetup) // not setup yet
								{
									ShowGooglePlayAlert(
											"Google Play Problem",
											"Billing service is still setting up. Try again in a moment. If this problem continues, make sure the latest Google Play Services is installed and you are logged into it.");
								}
								else // all is good
								{
									try {
										// uniqueID goes in as the developer payload; the result
										// returns through onActivityResult with BUY_SCREEN.
										mHelper.launchPurchaseFlow(self, strInAppId, BUY_SCREEN,
												mPurchaseFinishedListener, uniqueID);
									} catch (Exception e) {
										e.printStackTrace();
										ShowGooglePlayAlert(
												"Google Play Problem",
												"Billing service may still be setting up. Try again in a moment. If this problem continues, please make sure the latest Google Play Services is installed and you are logged into it.");
									}
								}

			}
		});

		Button btnTransferToDevice = (Button) findViewById(R.id.btnTransferToDevice);
		btnTransferToDevice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {				
				// View Intent url Activity
				Intent i = new Intent(ctx, Screen_TransferSession.class);
				Bundle b = new Bundle();
				b.putString("downloadURL", strDownloadPath);
				b.putString("name", strTitle);
				i.putExtras(b);
				startActivityForResult(i, TRANSFER_SCREEN);

			}
		});

		// Both tap targets show the controller only after the service is ready.
		ImageView btnTapForPlayControls = (ImageView) findViewById(R.id.imgTapHere);
		btnTapForPlayControls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mBound)
					ShowMediaPlayer();
			}
		});
		
		
		RelativeLayout pnlTapForPlayControls = (RelativeLayout) findViewById(R.id.pnlTapHere);
		pnlTapForPlayControls.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (mBound)
					ShowMediaPlayer();
			}
		});
	}
	
	/**
	 * Set at the start of onDestroy; the billing timer task reads it to stop rescheduling work.
	 */
	boolean Destroying = false;

	void ShowContactUsScreen() {
		Intent i = new Intent(ctx, Feedbackform.class);
		startActivityForResult(i, CONTACTUS_SCREEN);
	}

	/**
	 * All results go to mHelper first; only those it does not handle reach the base class and the
	 * feedback check, and nothing is passed on while mHelper is null.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (mHelper != null) {
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled by the billing helper, so handle it ourselves
				super.onActivityResult(requestCode, resultCode, data);

				// A child screen that returns RESULT_SHOW_FEEDBACK opens the feedback form from
				// here.
				if (resultCode == MainActivity.RESULT_SHOW_FEEDBACK)
					ContactUs();
			} else {
				if (BuildConfiguration.EnableLogging)
					Log.d("Log.i", "onActivityResult handled by IABUtil.");
			}
		}
	}

	void ContactUs() {
		Intent resultIntent = new Intent(this, Feedbackform.class);
		startActivity(resultIntent);
	}

	/**
	 * Two-button notice: Contact Us opens the feedback screen for a result, OK dismisses.
	 */
	void ShowAlert(String Subject, String Message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Create and show the alert
		builder.setTitle(Subject);
		builder.setMessage(Message);
		builder.setPositiveButton("Contact Us",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ShowContactUsScreen();
					}
				});
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Create the dialog box
		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	/**
	 * Like ShowAlert, plus a neutral button that opens the Play Services store page and then shows
	 * a follow-up alert about restarting the app.
	 */
	void ShowGooglePlayAlert(String Subject, String Message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Create and show the alert
		builder.setTitle(Subject);
		builder.setMessage(Message);
		builder.setPositiveButton("Contact Us",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ShowContactUsScreen();
					}
				});
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// Create the dialog box
		
		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,  "Install Play Services", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {

		    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms"));
	    		startActivityForResult(browserIntent, GOOGLEPLAY_INSTALL); 
		        ShowAlert("After Install", "After installing Google Play Services, restart this app and try again. If you have any problems contact us.");
		    }
		});
		
		myAlertDialog.show();
	}

	/**
	 * Error dialog whose buttons both finish the screen; Contact Us also returns
	 * RESULT_SHOW_FEEDBACK so the caller can open the form. A null subject falls back to
	 * JSONParser's stored error, then to a generic message.
	 */
	void ReturnAndGoToFeedbackForm(String Subject, String Message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// Create and show the alert
		if (Subject != null) {
			builder.setTitle(Subject);
			builder.setMessage(Message);
		} else {
			if (JSONParser.jsonRetrievalErrorSubject != null) {
				builder.setTitle(JSONParser.jsonRetrievalErrorSubject);
				builder.setMessage(JSONParser.jsonRetrievalErrorMsg);
			} else {
				builder.setTitle("Unknown problem");
				builder.setMessage("Oops! The app experienced an unknown problem. Sorry about that. Please contact us and let us know. We'll fix this for you ASAP!");
			}
		}
		builder.setPositiveButton("Contact Us",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent resultIntent = new Intent();
						setResult(MainActivity.RESULT_SHOW_FEEDBACK,
								resultIntent);
						finish();
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		// Create the dialog box
		AlertDialog myAlertDialog = builder.create();
		myAlertDialog.show();
	}

	/**
	 * Makes the spinner visible and starts its rotation; HideLoadingAnimation reverses both.
	 */
	void ShowLoadingAnimation() {
		// show loading icon
		ImageView imgLoading = (ImageView) findViewById(R.id.imgLoading);
		imgLoading.setVisibility(View.VISIBLE);

		Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
		imgLoading.startAnimation(rotate);
	}
	
	void HideLoadingAnimation()
	{
		ImageView imgLoading = (ImageView) findViewById(R.id.imgLoading);
		imgLoading.clearAnimation();
		imgLoading.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs only once per screen. It shows the spinner until the service reports ready, binds with
	 * BIND_AUTO_CREATE for the callbacks, and starts the service so playback is not tied to the
	 * binding. Either a local path or the stream URL goes under the same sessionURL extra.
	 */
	public void startMusicService(String filePath) {

		if (!hasStartedMusicService) {
			if (BuildConfiguration.EnableLogging)
				System.out.println("Starting MusicService ");
			
			ShowLoadingAnimation();
			
			// Sends a suspend request to an external package's service; the matching resume is
			// sent from onDestroy and stopMusicService.
			Intent widgetlock = new Intent("com.teslacoilsw.widgetlocker.SUSPEND").setPackage("com.teslacoilsw.widgetlocker");
			startService(widgetlock);
			
			Intent intent = new Intent(this, MusicService.class);
			bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

			Intent playIntent = new Intent(this, MusicService.class);
			if (filePath == null)
				playIntent.putExtra("sessionURL", sessionURL);
			else
				playIntent.putExtra("sessionURL", filePath);
			startService(playIntent);

			hasStartedMusicService = true;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Wires the service callbacks on connect; mBound becomes true only when the service calls
	 * onReady, which also shows the playback layout.
	 */
	ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// We've bound to the MusicService, cast the IBinder and get
			// the service instance
			MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
			mService = binder.getService();

			mService.setOnReadyListener(new MusicService.OnReadyListener() {
				@Override
				public void onReady() {
					mBound = true;
					DoMediaPlayingLayoutProcedures();
				}
			});
			
			mService.setOnMusicErrorListener(new MusicService.MusicErrorListener() {
				@Override
				public void onError(int what, int extra) {
					// Any playback error leads to the dialog that closes the screen.
					ReturnAndGoToFeedbackForm("Trouble playing music", "Oops! We could not play the brainwave sound for an unknown reason. Please contact us and let us know. We'll try to fix it for you ASAP.");
				}
			});
			
			mService.setDonePlayingListener(new MusicService.OnDonePlayingListener()
			{
				@Override
				public void onDonePlaying() {
					// The screen closes when the session finishes playing.
					finish();
				}				
			});

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the service ends the screen.
			mBound = false;
			finish();
		}
	};
	
	
	/**
	 * Sets Destroying before anything else so the billing timer stops. Full cleanup runs only when
	 * the activity is finishing: it cancels the download, unbinds and stops the service, cancels
	 * the JSON fetch and sends the resume request.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onDestroy() {
		if (BuildConfiguration.EnableLogging)
			System.out.println("Destroying service..");
		Destroying = true;
		super.onDestroy();
		if(isFinishing()) {
			if (BuildConfiguration.EnableLogging) System.out.println("Destroy, finishing..");
			
			// shutdown thread that downloads mp3 file if running
			CancelDownload = true;
			
			// stop the music service
			if (mBound) {
				if (BuildConfiguration.EnableLogging) System.out.println("Destroy, unbinding..");
				unbindService(mConnection);
			    mBound = false;
			   
			}	
			Intent stop = new Intent(this, MusicService.class);
			stopService(stop);
			hasStartedMusicService = false;
			
			// shutdown json retrieval
			jp.Cancel();
			
			Intent unwidgetlock = new Intent("com.teslacoilsw.widgetlocker.RESUME").setPackage("com.teslacoilsw.widgetlocker");
			startService(unwidgetlock);
		}
	}
	
	protected void onUnbind() {
		if (BuildConfiguration.EnableLogging)
			System.out.println("Unbind..");
		finish();
	}

	public void stopMusicService() {
		if (BuildConfiguration.EnableLogging)
			System.out.println("Stopping service..");
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
		Intent stop = new Intent(this, MusicService.class);
		stopService(stop);
		
		Intent unwidgetlock = new Intent("com.teslacoilsw.widgetlocker.RESUME").setPackage("com.teslacoilsw.widgetlocker");
    	startService(unwidgetlock);
    	
		finish();
	}

	/**
	 * The first touch while the service reports its state as true creates the controller; later
	 * touches show it again. It returns false so the touch is not consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mService != null) {
			boolean check = mService.returnState();
			if (check) {
				if (first) {
					if (mBound) {
						instantiateMediaPlayer();
						first = false;
					}

				} else {
					if (mBound)
						ShowMediaPlayer();
				}
			}
		}
		return false;
	}
	
	/**
	 * Rebuilds the screen for a new orientation: the layout first, then the playback and panel
	 * state, then the listeners on the new views.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    // rebuild the layout for the new orientation
	    if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation==Configuration.ORIENTATION_PORTRAIT )
	    {
	        setContentView( R.layout.screen_playsession ); 
	        // With the controller already created, this re-anchors it to the new tap panel and
	        // reattaches the service.
	        DoMediaPlayingLayoutProcedures();
	        DoLayoutProcedures();
	        BindEvents();
	    }
	}
	
	
	/**
	 * Once the service is ready, shows the controller, instructions and tap panel, and hides the
	 * spinner and play button.
	 */
	private void DoMediaPlayingLayoutProcedures() {
		if (mBound) {
			
			instantiateMediaPlayer();
			
			HideLoadingAnimation();
			
			findViewById(R.id.pnlPlayButton).setVisibility(View.GONE);
			
			LinearLayout pnlInstructionsTitle = (LinearLayout) findViewById(R.id.pnlInstructionsTitle);
			pnlInstructionsTitle.setVisibility(View.VISIBLE);
			
			LinearLayout pnlInstructions = (LinearLayout) findViewById(R.id.pnlInstructions);
			pnlInstructions.setVisibility(View.VISIBLE);
			
			RelativeLayout imgTapButton = (RelativeLayout) findViewById(R.id.pnlTapHere);
			imgTapButton.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * The first call creates the controller, wires back and menu to finish and the options menu,
	 * and shows it; later calls only re-anchor it and reattach the service.
	 */
	public void instantiateMediaPlayer() {
		if (mBound && !MediaControllerShown) {
			MediaControllerShown = true;
			mc = new MyMediaController(this, false);
			mc.setAnchorView(findViewById(R.id.pnlTapHere));
			mc.setMediaPlayer(mService);
			mc.setEnabled(true);

			mc.setOnBackPressed(new MyMediaController.BackButtonPressedListener() {
				@Override
				public void onBackPressed() {
					finish();
				}
			});
			
			mc.setOnMenuPressed(new MyMediaController.MenuButtonPressedListener() {
				@Override
				public void onMenuPressed() {
					openOptionsMenu();
				}
			});

			ShowMediaPlayer();
		} else if (mc != null) {
			mc.setAnchorView(findViewById(R.id.pnlTapHere));
			mc.setMediaPlayer(mService);

			// hide the controller on Android versions before API 13
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2)
				mc.hide();
		}
	}

	/**
	 * show(0) keeps the controller visible until it is hidden explicitly.
	 */
	public void ShowMediaPlayer() {
		if (mc != null) {
			mc.show(0);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (BuildConfiguration.EnableLogging)
			System.out.println("Opening menu..");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.playscreen, menu);
		return true;
	}
	
	/**
	 * Handles the two menu entries itself and always returns the base-class result.
	 */
	@Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
	        case R.id.mnuVisitUs: 
	    		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.visitus_url)));
	    		startActivity(browserIntent); 
	    		break;
	    		
	    	case R.id.mnuHowDoesThisWork:
	             startActivity(new Intent(this, Screen_HowDoesItWork.class));
	             break;

	        default: break;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * The menu is opened from the controller's menu button, so the controller is shown again when
	 * the menu closes.
	 */
	@Override 
    public void onOptionsMenuClosed(Menu menu) {
        ShowMediaPlayer();
    }

}
