package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

/**
 * Stand-in for the Adobe AIR runtime's extension context. The host side gives the context its
 * Activity (setActivity) and receives its status events (setStatusEventListener), which AIR hands
 * to the app as StatusEvents with the given code and level.
 */
public abstract class FREContext {
	/** Receives the status events that the context dispatches. */
	public interface StatusEventListener {
		void onStatusEvent(String code, String level);
	}

	private Activity activity;
	private StatusEventListener listener;

	public Activity getActivity() {
		return activity;
	}

	/**
	 * Calls the listener at once on the caller's thread, or drops the event if there is none; AIR
	 * queues the event asynchronously.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		StatusEventListener l = listener;
		if (l != null)
			l.onStatusEvent(code, level);
	}

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	/** Host side: the Activity that the app runs in. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/** Host side: where the status events go. */
	public void setStatusEventListener(StatusEventListener listener) {
		this.listener = listener;
	}
}
