/*
 * Collects licence-check outcomes as a LicenseCheckerCallback: allow and applicationError only
 * log, while dontAllow raises the static checksFailed counter that sendMessage reads on every
 * call.
 */
package calvovio.app.gears3navigation;

import android.util.Log;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Receives the result of each session's licence check. NavigationMessenger shows the unlicensed
 * page on the watch once checksFailed reaches fifty.
 */
public class AppInfo implements LicenseCheckerCallback {

    public static final byte[] appKey = new byte[] {
            -46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89
    };
    public static final int appVersion = 902;
    /**
     * Static and never reset here, so refusals add up across callback instances for the life of
     * the process.
     */
    public static int checksFailed = 0;

    public void allow(int reason) {
        Log.i("License", "allow " + reason);
    }

    public void dontAllow(int reason) {
        checksFailed++;
        Log.i("License", "dontAllow " + reason + " checksFailed:" + checksFailed);
    }

    public void applicationError(int errorCode) {
        Log.i("License", "applicationError " + errorCode);
    }
}
