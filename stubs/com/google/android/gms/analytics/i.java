/*
 * Stand-in for the analytics library's tracker, under the name the app calls: hits are only
 * logged locally.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class i {

    public void a(boolean enabled) {
    }

    public void b(boolean enabled) {
    }

    /** Sets the screen name. */
    public void f(String screenName) {
    }

    /** Sends a hit. */
    public void a(Map<String, String> hit) {
        Log.i("Analytics", "" + hit);
    }
}
