/*
 * On Send, reads the name, email and comment fields and runs a SendEmail task with them, followed
 * by OS version, device model, app name and this install's unique id. The listener closes the
 * screen when the result is "success" and otherwise shows a toast while keeping the form open for
 * another try. Cancel closes the screen without sending.
 */
package com.telvobex.brainwaveaday;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The contact form. The "titletext" extra, when given, replaces its heading. Send posts the form
 * through SendEmail.
 */
public class Feedbackform extends Activity {
	/**
	 * Inside the anonymous listeners this refers to the listener, so this field gives them the
	 * activity for toasts.
	 */
	final Activity act = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedbacklayout);

		Bundle b = getIntent().getExtras();
		// Guards both a missing extras bundle and a bundle without the key; the layout's heading
		// stays otherwise.
		if (b != null && b.getString("titletext") != null) {
			TextView txtFeedbackTitleText = (TextView) findViewById(R.id.txtFeedbackTitleText);
			txtFeedbackTitleText.setText(b.getString("titletext"));
		}

		final EditText name = (EditText) findViewById(R.id.name);
		final EditText mailid = (EditText) findViewById(R.id.mailid);
		final EditText comment = (EditText) findViewById(R.id.comment);

		Button send = (Button) findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A new task on each tap, because an AsyncTask instance can execute only once.
				SendEmail sendEmail = new SendEmail();
				sendEmail.setOnSendEmailListener(new SendEmail.SendEmailListener() {
					public void onSendEmail(String result) {
						// Any result other than exactly "success" is treated as a failure.
						if (result.equals("success")) {
							Toast.makeText(act, "Thank you! Your feedback was sent.", Toast.LENGTH_LONG).show();
							finish();
						} else {
							Toast.makeText(act, "Sorry, your feedback could not be sent. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
						}
					}
				});
				// Fields are read at tap time, so edits made just before Send are included; the
				// unique id is "" if none was ever saved.
				sendEmail.execute(name.getText().toString(), comment.getText().toString(),
						mailid.getText().toString(), Build.VERSION.RELEASE, Build.MODEL,
						getString(R.string.app_name), new AppPreferences(act).getUniqueID());
			}
		});

		Button cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}
}
