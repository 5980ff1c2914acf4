/*
 * Stand-in for the analytics library's tracker: hits are only logged locally. The app switches
 * two settings on right after creating it; its calls do not show which, so those two keep the
 * names the app calls.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    /**
     * Ignored here, and the library attaches it to later hits.
     */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
        Log.i("Analytics", "" + hit);
    }
}
