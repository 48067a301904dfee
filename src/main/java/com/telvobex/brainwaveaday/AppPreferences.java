/*
 * Stores this install's settings as strings in one private SharedPreferences file, with a getter
 * and saver per fixed key, all going through get and save. saveHasPurchased writes a boolean flag
 * to the same file instead. Every write calls commit(), so the value is on disk before the call
 * returns. Because get falls back to "", callers cannot tell a key that was never saved from one
 * saved as an empty string.
 */
package com.telvobex.brainwaveaday;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved settings: this install's unique id and the details of the last session
 * retrieved. Each getter gives "" when nothing is saved yet.
 */
public class AppPreferences {
	/**
	 * Name of the preferences file; changing it would strand every value already saved under the
	 * old name.
	 */
	private static final String APP_SHARED_PREFS = "com.telvobex.brainwaveaday_preferences";
	private SharedPreferences appSharedPrefs;

	public AppPreferences(Context context) {
		this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
	}

	private String get(String key) {
		// getString throws ClassCastException if the key holds a non-string, so a boolean key such
		// as HasPurchased must not be read through here.
		return appSharedPrefs.getString(key, "");
	}

	private void save(String key, String value) {
		// commit() writes synchronously on the calling thread; its success result is not checked.
		appSharedPrefs.edit().putString(key, value).commit();
	}

	public String getUniqueID() { return get("UniqueID"); }
	public void saveUniqueID(String value) { save("UniqueID", value); }

	public String getSessionID() { return get("SessionID"); }
	public void saveSessionID(String value) { save("SessionID", value); }

	public String getTitle() { return get("Title"); }
	public void saveTitle(String value) { save("Title", value); }

	public String getDescript() { return get("Descript"); }
	public void saveDescript(String value) { save("Descript", value); }

	public String getInstructions() { return get("Instructions"); }
	public void saveInstructions(String value) { save("Instructions", value); }

	public String getLength() { return get("Length"); }
	public void saveLength(String value) { save("Length", value); }

	public String getHowMadePath() { return get("HowMadePath"); }
	public void saveHowMadePath(String value) { save("HowMadePath", value); }

	public String getPurchasePath() { return get("PurchasePath"); }
	public void savePurchasePath(String value) { save("PurchasePath", value); }

	public String getInAppId() { return get("InAppId"); }
	public void saveInAppId(String value) { save("InAppId", value); }

	public String getDownloadPath() { return get("DownloadPath"); }
	public void saveDownloadPath(String value) { save("DownloadPath", value); }

	public String getDate() { return get("Date"); }
	public void saveDate(String value) { save("Date", value); }

	public String getDownloadSuccessID() { return get("DownloadSuccessID"); }
	public void saveDownloadSuccessID(String value) { save("DownloadSuccessID", value); }

	/**
	 * The flag is only ever set to true by this class, and this class has no getter for it.
	 */
	public void saveHasPurchased() {
		appSharedPrefs.edit().putBoolean("HasPurchased", true).commit();
	}
}
