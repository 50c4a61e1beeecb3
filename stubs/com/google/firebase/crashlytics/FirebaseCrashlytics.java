// Stand-in for Firebase Crashlytics (no crash-report server here): reports and keys are only
// written to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Every call only writes to the Android log. While collection is switched off, recordException and
 * both setCustomKey forms write nothing.
 */
public class FirebaseCrashlytics {

    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private boolean mCollectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void recordException(Throwable throwable) {
        if (mCollectionEnabled) Log.w(TAG, "Non-fatal exception recorded", throwable);
    }

    public void setCustomKey(String key, int value) {
        setCustomKey(key, String.valueOf(value));
    }

    public void setCustomKey(String key, String value) {
        if (mCollectionEnabled) Log.i(TAG, "Custom key " + key + " = " + value);
    }
}
