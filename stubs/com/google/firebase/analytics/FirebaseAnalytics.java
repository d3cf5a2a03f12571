package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Stand-in for Firebase Analytics (not served by the reachable registries). It sends nothing: it
 * logs what it would send under "FirebaseAnalytics" and keeps it, readable through getSent(),
 * while collection is enabled; while it is off, nothing is kept. One instance per application.
 */
public final class FirebaseAnalytics {
	public static final class Param {
		public static final String ITEM_NAME = "item_name";
		public static final String ITEM_VARIANT = "item_variant";
		public static final String VALUE = "value";
	}

	private static FirebaseAnalytics instance;

	private final Context app;
	private final List<String> sent = new ArrayList<>();
	private boolean enabled = true;

	private FirebaseAnalytics(Context app) {
		this.app = app;
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A different application context replaces the instance, which drops the kept lines and
		// the enabled flag; the real getInstance keeps one instance.
		if (instance == null || instance.app != app)
			instance = new FirebaseAnalytics(app);
		return instance;
	}

	public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
		// Kept only in memory here, whereas Firebase persists this setting across app launches.
		this.enabled = enabled;
	}

	public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
		send("screen " + screenName + " (" + screenClassOverride + ")");
	}

	public void logEvent(String name, Bundle params) {
		TreeMap<String, Object> values = new TreeMap<>();
		if (params != null) {
			for (String key : params.keySet())
				values.put(key, params.get(key));
		}
		send("event " + name + " " + values);
	}

	/** What was sent so far, one line each, e.g. "event cat {item_variant=MFT}". */
	public synchronized List<String> getSent() {
		return new ArrayList<>(sent);
	}

	private synchronized void send(String what) {
		if (!enabled)
			return;
		Log.i("FirebaseAnalytics", what);
		sent.add(what);
	}
}
