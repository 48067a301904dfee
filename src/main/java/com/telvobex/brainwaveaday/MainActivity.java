package com.telvobex.brainwaveaday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telvobex.brainwaveaday.purchases.IabHelper;
import com.telvobex.brainwaveaday.purchases.IabResult;

/**
 * The launcher screen. It sets up in-app billing for the play screen and opens today's session or
 * the how-it-works page; a screen that returns RESULT_SHOW_FEEDBACK gets the feedback form opened.
 */
public class MainActivity extends Activity {

	// result a child screen sets to ask for the feedback form
	public static final int RESULT_SHOW_FEEDBACK = RESULT_FIRST_USER;
	static int PLAYSESSION_SCREEN = 1;
	static int HOWITWORKS_SCREEN = 2;

	static IabHelper mHelper;
	public static boolean BillingSetup = false;
	// 0 none; 1 server connection, 2 setup, 3 account retrieval (worded by Screen_PlaySession)
	public static int BillingSetupError = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Button btnUseTodaysBrainwave = (Button) findViewById(R.id.btnUseTodaysBrainwave);
		btnUseTodaysBrainwave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivityForResult(new Intent(MainActivity.this, Screen_PlaySession.class), PLAYSESSION_SCREEN);
			}
		});

		Button btnHowDoesWork = (Button) findViewById(R.id.btnHowDoesWork);
		btnHowDoesWork.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				startActivityForResult(new Intent(MainActivity.this, Screen_HowDoesItWork.class), HOWITWORKS_SCREEN);
			}
		});

		BillingSetup = false;
		BillingSetupError = 0;
		mHelper = new IabHelper(this);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess())
					BillingSetup = true;
				else
					BillingSetupError = 2;
			}
		});
	}

	public static IabHelper GetBillingHelper() {
		return mHelper;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_SHOW_FEEDBACK)
			startActivity(new Intent(this, Feedbackform.class));
	}
}
