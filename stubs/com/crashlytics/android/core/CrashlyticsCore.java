/*
 * Stand-in for Crashlytics' core kit: crash reporting is not sent anywhere.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {

    public static class Builder {
        /**
         * The flag is ignored, unlike the library's builder.
         */
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
