/*
 * Stand-in for Fabric, which starts the crash reporting kits: it starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Returns a new object on every call, where Fabric's own with keeps one shared instance.
     */
    public static Fabric with(Context context, Crashlytics... kits) {
        return new Fabric();
    }
}
