/*
 * Stand-in for Firebase Analytics: events are only logged locally.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        // A new object per call, unlike the library's shared instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
