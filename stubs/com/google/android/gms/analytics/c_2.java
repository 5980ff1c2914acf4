/*
 * Stand-in for the analytics library's tracker factory, under the name the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class c_2 {

    public static c_2 a(Context context) {
        return new c_2();
    }

    /** A tracker configured from the given xml resource. */
    public i a(int configResId) {
        return new i();
    }
}
