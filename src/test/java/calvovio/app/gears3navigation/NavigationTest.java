/*
 * End-to-end tests of the listener. Each test starts from reset with a known 360 x 360 watch,
 * creates NLService, connects a watch with the app and waits for its first message. It then posts
 * maps notifications and checks what the watch's socket received. navigate counts the messages
 * already sent and waits for one more, and time increases with every post so each notification is
 * newer than the last.
 */
package calvovio.app.gears3navigation;

import static calvovio.app.gears3navigation.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.service.notification.StatusBarNotification;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    /** The colour of the left-turn reference icon (raw/normal_left_16). */
    static final int LEFT = Color.rgb(255, 128, 0);

    private NLService service;
    private SAPeerAgent peer;
    private long time;

    @Before
    public void setUp() throws Exception {
        reset();
        knownWatch();
        service = startListener();
        peer = connectWatch("SM-R800");
        awaitMessage(peer, 1);
        // Post times start at the current clock and are incremented per notification.
        time = System.currentTimeMillis();
    }

    /** A navigation update, which the listener forwards to the watch. */
    private JSONObject navigate(String title, String subText, Bitmap icon) throws Exception {
        int before = peer.socket.sent.size();
        post(service, maps(title, subText, icon, time++));
        return awaitMessage(peer, before + 1);
    }

    @Test
    public void mapsNavigationReachesTheWatchAndOtherNotificationsDoNot() throws Exception {
        // With the arrival-time preference on, the 14:35 from the subText should reach the watch.
        prefs().edit().putString("preferences_listpref_eta", "true").commit();
        navigate("500 m Turn left onto Main St", "10 min · 5 km · 14:35", icon(LEFT));
        // The title is split into a distance and an instruction, each in its own span.
        assertTrue(received(peer, "<span>500 m</span>"));
        assertTrue(received(peer, "<span>Turn left onto Main St</span>"));
        assertTrue(received(peer, "14:35"));

        // Neither a maps notification without a distance and turn, nor a turn from another
        // package, should produce a message.
        int before = peer.socket.sent.size();
        post(service, maps("You are sharing your location", "", icon(LEFT), time++));
        post(service, notification("com.example.chat", "400 m Turn right", null, null, icon(LEFT), time++));
        assertFalse(received(peer, "Turn right"));
        // Waits past the send thread before checking that the message count did not change.
        Thread.sleep(200);
        assertEquals(before, peer.socket.sent.size());
    }

    @Test
    public void vibrationFollowsTheSetting() throws Exception {
        // With duration "2" the left-turn icon should give pattern L. With "0" the blue icon
        // should give the p_vibrate value checked below.
        prefs().edit().putString("preferences_listpref_vibduration", "2").commit();
        navigate("80 m Turn left", null, icon(LEFT));
        assertTrue(received(peer, "\"p_vibpattern\":\"L\""));

        prefs().edit().putString("preferences_listpref_vibduration", "0").commit();
        navigate("90 m Turn right", null, icon(Color.BLUE));
        assertTrue(received(peer, "\"p_vibrate\":\"0220\""));
    }

    @Test
    public void gpsSpeedIsShownOnThePage() throws Exception {
        // Location permission is needed for the app to register for GPS updates at all.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs().edit().putBoolean("preferences_checkbox_speed", true).putBoolean("preferences_checkbox_units", false).commit();
        navigate("500 m Turn left", null, icon(LEFT));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // A fix of 10 m/s is delivered to any registered listener.
        fix.setSpeed(10f);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        idle();

        navigate("400 m Turn left", null, icon(LEFT));
        // 10 m/s × 3.6 = 36 km/h, which appears just before the unit span.
        assertTrue(received(peer, ">36 <span"));

        // Destroying the service must unregister its location listener.
        service.onDestroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void removingTheNavigationNotificationShowsTheWaitingPage() throws Exception {
        StatusBarNotification sbn = maps("450 m Turn left", null, icon(LEFT), time++);
        post(service, sbn);
        assertTrue(received(peer, "450 m"));

        int before = peer.socket.sent.size();
        // Cancels the notification before the removal callback, as the system would.
        service.cancelAllNotifications();
        service.onNotificationRemoved(sbn);
        // After removal, the next message's main field shows the waiting text.
        assertTrue(awaitMessage(peer, before + 1).getString("main").contains(app().getString(R.string.nav_wait)));
    }
}
