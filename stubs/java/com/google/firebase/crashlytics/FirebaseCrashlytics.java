package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for Firebase Crashlytics, which can't be had: it keeps reports local (Android's log) and
 * sends nothing anywhere.
 */
public final class FirebaseCrashlytics {

	private static final String TAG = "FirebaseCrashlytics";

	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void log(final String message) {
		Log.i(TAG, message);
	}

	public void recordException(final Throwable throwable) {
		Log.e(TAG, "recorded", throwable);
	}

	private FirebaseCrashlytics() {
	}
}
