/*
 * A MediaController that takes over the back and menu keys. Both the down and the up event are
 * consumed, but the listener runs only on up, so one press fires once. Other keys get the base
 * class's handling. Either listener may be unset; its key is still consumed and does nothing.
 */
package com.telvobex.brainwaveaday;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * A MediaController that hands the back and menu keys to the screen instead of only hiding itself.
 */
public class MyMediaController extends MediaController {

	BackButtonPressedListener backListener;
	MenuButtonPressedListener menuListener;

	public MyMediaController(Context context, boolean useFastForward) {
		super(context, useFastForward);
	}

	public void setOnBackPressed(BackButtonPressedListener listener) {
		backListener = listener;
	}

	public void setOnMenuPressed(MenuButtonPressedListener listener) {
		menuListener = listener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				if (keyCode == KeyEvent.KEYCODE_BACK && backListener != null)
					backListener.onBackPressed();
				else if (keyCode == KeyEvent.KEYCODE_MENU && menuListener != null)
					menuListener.onMenuPressed();
			}
			// Returning true for both events keeps the base class from hiding the controller or
			// passing the key to the activity.
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public static interface BackButtonPressedListener {
		public void onBackPressed();
	}

	public static interface MenuButtonPressedListener {
		public void onMenuPressed();
	}
}
