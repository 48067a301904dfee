/*
 * A started and bound service that wraps one MediaPlayer. The first onStartCommand creates the
 * player and prepares it asynchronously; onPrepared starts playback itself, sets isReady and tells
 * the ready listener. Errors and completion go to listeners that a client sets through the binder.
 * The MediaPlayerControl methods delegate to mPlayer, which exists only after the first start
 * command and until onDestroy.
 */
package com.telvobex.brainwaveaday;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.widget.MediaController;

import java.io.IOException;

/**
 * Plays the session named by the "sessionURL" extra (a URL to stream, or the path of the downloaded
 * file) and lets a MediaController drive the player.
 */
public class MusicService extends Service implements MediaController.MediaPlayerControl,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	/**
	 * The binder hands back this same service object, so only clients in this process can use it.
	 */
	private final IBinder mBinder = new LocalBinder();
	MediaPlayer mPlayer;
	boolean isReady = false;

	OnReadyListener readyListener;
	MusicErrorListener errorListener;
	OnDonePlayingListener donePlayingListener;

	public class LocalBinder extends Binder {
		MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first start builds a player; while mPlayer exists, a later intent's sessionURL
		// is ignored.
		if (mPlayer == null) {
			String sessionURL = intent.getStringExtra("sessionURL");
			if (BuildConfiguration.EnableLogging)
				System.out.println("MusicService playing " + sessionURL);
			mPlayer = new MediaPlayer();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnPreparedListener(this);
			mPlayer.setOnErrorListener(this);
			mPlayer.setOnCompletionListener(this);
			try {
				// setDataSource takes either a URL or a file path; both kinds are passed in.
				mPlayer.setDataSource(sessionURL);
				mPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				// A data-source failure goes through onError, so the client gets the same callback
				// as a playback error, with extra 0.
				onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			}
		}
		// If the process is killed, the system does not restart the service to replay the session.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		// Set only after start(), so returnState and setOnReadyListener report ready only once
		// sound is playing.
		isReady = true;
		if (readyListener != null)
			readyListener.onReady();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (errorListener != null)
			errorListener.onError(what, extra);
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion for it.
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (donePlayingListener != null)
			donePlayingListener.onDonePlaying();
	}

	@Override
	public void onDestroy() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	// true once the session is playing
	public boolean returnState() {
		return isReady;
	}

	// a listener set after the player became ready is told at once
	public void setOnReadyListener(OnReadyListener listener) {
		readyListener = listener;
		// The listener must be non-null when the player is already ready.
		if (isReady)
			listener.onReady();
	}

	public void setOnMusicErrorListener(MusicErrorListener listener) {
		errorListener = listener;
	}

	public void setDonePlayingListener(OnDonePlayingListener listener) {
		donePlayingListener = listener;
	}

	public void start() { mPlayer.start(); }
	public void pause() { mPlayer.pause(); }
	public int getDuration() { return mPlayer.getDuration(); }
	public int getCurrentPosition() { return mPlayer.getCurrentPosition(); }
	public void seekTo(int pos) { mPlayer.seekTo(pos); }
	public boolean isPlaying() { return mPlayer.isPlaying(); }
	/**
	 * Always reports a full buffer, so the controller's bar shows no buffering gap even while
	 * streaming.
	 */
	public int getBufferPercentage() { return 100; }
	public boolean canPause() { return true; }
	public boolean canSeekBackward() { return true; }
	public boolean canSeekForward() { return true; }
	public int getAudioSessionId() { return mPlayer.getAudioSessionId(); }

	public static interface OnReadyListener {
		public void onReady();
	}

	public static interface MusicErrorListener {
		public void onError(int what, int extra);
	}

	public static interface OnDonePlayingListener {
		public void onDonePlaying();
	}
}
