/*
 * Stand-in for the licence server: every check is refused.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(Context context, ServerManagedPolicy policy, String publicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        // Refused at once, not after a server reply.
        callback.dontAllow(0);
    }
}
