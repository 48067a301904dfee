/*
 * Shows a disclaimer dialog that cannot be cancelled, unless the "disclaimer" preferences already
 * record acceptance. Accepting stores the flag, so later calls return at once. Refusing finishes
 * the given activity and stores nothing, so the dialog appears again on the next call.
 */
package com.telvobex.brainwaveaday;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Shows the disclaimer until the user accepts it. Refusing closes the activity.
 */
public class Disclaimer {
	private static final String PREFERENCE_DISCLAIMER_ACCEPTED = "disclaimer.accepted";
	private static final String PREFERENCES_DISCLAIMER = "disclaimer";

	static void show(final Activity activity) {
		final SharedPreferences preferences = activity.getSharedPreferences(
				PREFERENCES_DISCLAIMER, Context.MODE_PRIVATE);
		// Checked on every call, so once accepted the dialog is never built again.
		if (preferences.getBoolean(PREFERENCE_DISCLAIMER_ACCEPTED, false))
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.disclaimer_title);
		builder.setMessage(R.string.disclaimer_text);
		// Back or a tap outside cannot dismiss it; the user must pick one of the two buttons.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.disclaimer_accept,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						preferences.edit().putBoolean(PREFERENCE_DISCLAIMER_ACCEPTED, true).commit();
					}
				});
		builder.setNegativeButton(R.string.disclaimer_refuse,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				});
		builder.create().show();
	}
}
