/*
 * Posts a feedback form to a fixed HTTP endpoint on a background thread and reports "success" or
 * "fail" to every registered listener on the UI thread. Callers add listeners with
 * setOnSendEmailListener before execute, then pass seven strings in this order: name, comment,
 * email, OS release, device model, application name and unique id.
 */
package com.telvobex.brainwaveaday;

import android.os.AsyncTask;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SendEmail extends AsyncTask<String, String, String> {

	ArrayList<SendEmailListener> listeners = new ArrayList<SendEmailListener>();

	@Override
	public String doInBackground(String... args) {

		// Stays "fail" unless the status check below passes; any exception, including an index
		// error from passing fewer than seven arguments, also returns it.
		String Result = "fail";

		try {

			if (BuildConfiguration.EnableLogging) {
				System.out.println("Release : " + args[3]);
				System.out.println("Model" + args[4]);
				System.out.println("Application" + args[5]);
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();
			String link = "http://www.feedback-server.example/php/android/brainwaveaday/sendfeedback.php";
			HttpPost httpPost = new HttpPost(link);

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("name", args[0]));
			params.add(new BasicNameValuePair("email", args[2]));
			params.add(new BasicNameValuePair("comment", args[1]));
			params.add(new BasicNameValuePair("osversion", args[3]));
			params.add(new BasicNameValuePair("device", args[4]));
			params.add(new BasicNameValuePair("applicationname", args[5]));
			params.add(new BasicNameValuePair("uniqueid", args[6]));

			// Form-encodes the pairs as UTF-8 so that non-ASCII names and comments keep their
			// characters.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			InputStream in = response.getEntity().getContent();

			StringBuffer sb = new StringBuffer();

			int chr;

			// The body is read only for logging; the result depends solely on the status code.
			while ((chr = in.read()) != -1) {
				sb.append((char) chr);
			}

			String content = sb.toString();

			if (BuildConfiguration.EnableLogging) {
				System.out.println("Content : " + content);
			}

			in.close();

			// an error status such as 404 or 500 means the feedback was not taken
			if (response.getStatusLine().getStatusCode() < 300) {
				// A status below 300, such as 200, counts as delivered, while 302 or 404 falls
				// through to "fail".
				return "success";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return Result;
	}

	@Override
	protected void onPostExecute(String result) {
		// Runs on the UI thread after doInBackground, so listeners may update views with the
		// result.
		for (SendEmailListener listener : listeners) {
			listener.onSendEmail(result);
		}
	}

	public void setOnSendEmailListener(SendEmailListener listener) {
		listeners.add(listener);
	}

	public static interface SendEmailListener {
		public void onSendEmail(String result);
	}

}
