/*
 * Stand-in for the analytics library's tracker factory (no registry serves the library).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    /** A tracker configured from the given xml resource. */
    public Tracker newTracker(int configResId) {
        // The xml resource is ignored, and no settings are read.
        return new Tracker();
    }
}
