/*
 * Checks that MainActivity's two buttons start Screen_PlaySession and Screen_HowDoesItWork for a
 * result, that billing setup has completed by the end of activity setup, and that a
 * RESULT_SHOW_FEEDBACK result from the child opens Feedbackform. The class runs without
 * AppHarness, so no server, storage or media setup applies.
 */
package com.telvobex.brainwaveaday;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void buttonsOpenTodaysSessionAndHowItWorks() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// BillingSetup must already be true once setup() returns.
		assertEquals(true, MainActivity.BillingSetup);
		ShadowActivity shadow = shadowOf(main);

		main.findViewById(R.id.btnUseTodaysBrainwave).performClick();
		assertEquals(Screen_PlaySession.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

		main.findViewById(R.id.btnHowDoesWork).performClick();
		assertEquals(Screen_HowDoesItWork.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void childAskingForFeedbackOpensFeedbackForm() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnUseTodaysBrainwave).performClick();
		ShadowActivity shadow = shadowOf(main);
		Intent request = shadow.getNextStartedActivityForResult().intent;
		// receiveResult sends the result back through onActivityResult, which reacts only to
		// RESULT_SHOW_FEEDBACK.
		shadow.receiveResult(request, MainActivity.RESULT_SHOW_FEEDBACK, new Intent());
		assertEquals(Feedbackform.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}
}
