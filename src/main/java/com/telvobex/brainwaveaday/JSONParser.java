/*
 * An AsyncTask: doInBackground reads the whole HTTP response into memory and parses it as a UTF-8
 * JSON object, and onPostExecute passes the result to the listener on the main thread. The error
 * fields are static, shared by every instance, and cleared at the start of each run, so they
 * describe only the most recent run. Start it with execute and a single URL.
 */
package com.telvobex.brainwaveaday;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a JSON object from the URL given to execute() and hands it to the listener, or null when
 * it could not be had; the reason is then left in jsonRetrievalErrorSubject and jsonRetrievalErrorMsg.
 */
public class JSONParser extends AsyncTask<String, Void, JSONObject> {

	/**
	 * Static so a caller can read the reason after a null result without holding the task.
	 */
	static String jsonRetrievalErrorSubject;
	static String jsonRetrievalErrorMsg;

	JSONGetListener listener;

	public void setOnJSONGetListener(JSONGetListener listener) {
		this.listener = listener;
	}

	@Override
	protected JSONObject doInBackground(String... urls) {
		// Cleared first, so a successful run leaves both null.
		jsonRetrievalErrorSubject = null;
		jsonRetrievalErrorMsg = null;
		try {
			// Only urls[0] is used; with no argument this throws ArrayIndexOutOfBoundsException.
			// An HTTP error status makes getInputStream throw IOException, which gives the
			// connection message.
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(urls[0]).openConnection();
			InputStream in = urlConnection.getInputStream();
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bufferLength;
			while ((bufferLength = in.read(buffer)) > 0) {
				content.write(buffer, 0, bufferLength);
			}
			in.close();
			if (BuildConfiguration.EnableLogging)
				System.out.println("JSON: " + content);
			// The body must be a JSON object; a top-level array or plain text raises JSONException
			// and gives the reading message.
			return new JSONObject(content.toString("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			jsonRetrievalErrorSubject = "Trouble connecting";
			jsonRetrievalErrorMsg = "Oops! We could not connect to the server to get today's session. Please check your internet connection. Contact us if you continue to have problems.";
		} catch (JSONException e) {
			e.printStackTrace();
			jsonRetrievalErrorSubject = "Problem reading session";
			jsonRetrievalErrorMsg = "Oops! The server sent today's session in a form we could not read. Please contact us and let us know. We'll fix this for you ASAP!";
		}
		// Reached only after one of the caught exceptions.
		return null;
	}

	@Override
	protected void onPostExecute(JSONObject jsonObj) {
		if (listener != null)
			listener.onJSONGet(jsonObj);
	}

	// stops the retrieval; the listener is not called afterwards
	public void Cancel() {
		// Clearing the listener before cancel(true) means no callback even if the background work
		// has already completed. An interrupt during a read can still surface as an IOException
		// and set the connection message.
		listener = null;
		cancel(true);
	}

	public static interface JSONGetListener {
		public void onJSONGet(JSONObject jsonObj);
	}
}
