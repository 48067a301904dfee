/*
 * Tests Feedbackform against ReplacementServer's feedback log. fillIn opens the form with a
 * titletext extra, checks the heading and types the three fields. One test checks that the last
 * logged post carries the tab-separated fields in SendEmail's argument order. The other stops the
 * server and checks the failure toast and that the form stays open.
 */
package com.telvobex.brainwaveaday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.ReplacementServer;

public class FeedbackformTest extends AppHarness {

	static Feedbackform fillIn() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Feedbackform.class)
				.putExtra("titletext", "Get more information");
		Feedbackform form = Robolectric.buildActivity(Feedbackform.class, intent).setup().get();
		assertEquals("Get more information", ((TextView) form.findViewById(R.id.txtFeedbackTitleText)).getText().toString());
		((EditText) form.findViewById(R.id.name)).setText("Ann Lee");
		((EditText) form.findViewById(R.id.mailid)).setText("ann@example.org");
		((EditText) form.findViewById(R.id.comment)).setText("Lovely & calm");
		return form;
	}

	@Test
	public void sendPostsTheFormToTheFeedbackServer() throws Exception {
		// Saved before the form opens, so the post carries uniqueid=uid-42.
		new AppPreferences(RuntimeEnvironment.getApplication()).saveUniqueID("uid-42");
		Feedbackform form = fillIn();
		form.findViewById(R.id.send).performClick();
		// The form finishes only on a "success" result, so this waits for the full round trip.
		waitFor(form::isFinishing);

		List<String> posts = Files.readAllLines(ReplacementServer.FEEDBACK_LOG);
		String post = posts.get(posts.size() - 1);
		// endsWith ignores whatever the log writes before the name field; the ampersand checks
		// that the comment arrives in one piece.
		assertTrue(post, post.endsWith("\tname=Ann Lee\temail=ann@example.org\tcomment=Lovely & calm\tosversion="
				+ Build.VERSION.RELEASE + "\tdevice=" + Build.MODEL + "\tapplicationname=Brainwave a Day\tuniqueid=uid-42"));
	}

	@Test
	public void failedSendSaysSoAndKeepsTheForm() throws Exception {
		// Stopped before the form opens; finally restarts the server, since it is started only
		// once per class.
		ReplacementServer.stop();
		try {
			Feedbackform form = fillIn();
			form.findViewById(R.id.send).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sorry, your feedback could not be sent"));
			assertFalse(form.isFinishing());
		} finally {
			ReplacementServer.start();
		}
	}
}
