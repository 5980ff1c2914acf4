/*
 * Shared fixture for the Robolectric tests. reset returns the app's static state to process-start
 * values and grants listener access, and startListener creates NLService and lets its agents come
 * up. offerWatch and connectWatch add peers to the accessory SDK's static offered list and make
 * the consumer agent search it. notification and maps build ongoing navigation-style
 * notifications, and post and remove drive the listener as the system would. received,
 * awaitMessage and status read and feed the peer's socket, polling because sends run on another
 * thread. Tests call reset, then startListener, then connect a watch.
 */
package calvovio.app.gears3navigation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: the app's static state as in a fresh process, the system's notification listener
 * and the watch, acted through the accessory stand-in.
 */
class Harness {

    /**
     * Status template for the watch. The event fills the ninth semicolon-separated field, and the
     * other fields are sent as they stand.
     */
    static final String STATUS = "1;360;360;1;0.8;0;0;true;%s;1;2;metric";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's static state as in a newly started process, with notification access granted. */
    static void reset() {
        // Taken once, so every start and notification time reset here holds the same instant.
        long now = Calendar.getInstance().getTimeInMillis();
        // Cancels a timer left by an earlier test so it cannot fire during this one.
        if (WatchParameterParser.sessionTimer != null) WatchParameterParser.sessionTimer.cancel();
        WatchParameterParser.sessionTimer = null;
        NavigationMessenger.currentState = NavigationMessenger.NavigationState.WAITING;
        NavigationMessenger.previousState = NavigationMessenger.NavigationState.ENABLE_LISTENER;
        NavigationMessenger.sessionReady = NavigationMessenger.mapsPresent = NavigationMessenger.mapsSuppressed = false;
        NavigationMessenger.providerSessionActive = NavigationMessenger.consumerSessionActive = false;
        NavigationMessenger.appRaterPending = false;
        NavigationMessenger.enabled = true;
        NavigationMessenger.lastSentMessage = new HashMap<>();
        NavigationMessenger.lastMessage = null;
        NavigationMessenger.lastNotification = null;
        NavigationMessenger.lastNotificationTime = now;
        NavigationMessenger.lastAdminStart = NavigationMessenger.startTime = 0;
        NavigationMessenger.lastMapsAutoStartTime = NavigationMessenger.unusedTimestampN = 0;
        NavigationMessenger.lastAgentRestartTime = NavigationMessenger.lastNLServiceRestartTime = 0;
        WatchParameterParser.watchWidth = WatchParameterParser.watchHeight = 360;
        WatchParameterParser.watchIsCircular = 1;
        // Called after the size and shape are set, so anything it derives matches a 360 x 360
        // round watch.
        WatchParameterParser.applyResolutionLayout();
        WatchParameterParser.brightness = 0.5;
        WatchParameterParser.brightnessStep = 0.1;
        WatchParameterParser.dimmingAllowed = WatchParameterParser.voiceOutputSupported = true;
        WatchParameterParser.watchModelName = "NA";
        WatchParameterParser.lastWatchEvent = WatchParameterParser.lastInstruction = WatchParameterParser.lastIconHash = "";
        WatchParameterParser.lastBrightnessTime = WatchParameterParser.lastSessionTime = WatchParameterParser.lastStartAttemptTime = 0;
        WatchParameterParser.startTime = now;
        WatchParameterParser.lastConnectionLostReason = 0;
        WatchParameterParser.suppressSync = false;
        NotificationReader.nextVoiceTime = 0;
        NotificationReader.firstVoiceSent = NotificationReader.approachSpoken = NotificationReader.approachQueued = false;
        NotificationReader.finalWarningSpoken = NotificationReader.farWarningSpoken = false;
        NotificationReader.remainingTimeTracker = new GpsSpeedState();
        // These three fields are set through reflection rather than directly.
        ReflectionHelpers.setStaticField(NotificationReader.class, "lastVibrationInstruction", "");
        ReflectionHelpers.setStaticField(NotificationReader.class, "lastVoiceInstruction", "");
        ReflectionHelpers.setStaticField(NotificationReader.class, "lastVibrationTime", 0L);
        AppInfo.checksFailed = 0;
        // The offered list is static, so without clearing it, watches offered in earlier tests
        // would carry over.
        SAAgentV2.offeredPeers.clear();
        // With the singletons nulled, code that looks up a running agent or service finds none
        // until startListener creates them.
        ConsumerServiceNew.instance = null;
        ProviderServiceNew.instance = null;
        NLService.instance = null;
        NLService.consumerService = null;
        NLService.providerService = null;
        NLService.gpsListener = null;
        NLService.voiceSupport = null;
        AdministrationActivity.resumed = AdministrationActivity.mapsPromptNeeded = AdministrationActivity.updateCompanionPending = false;
        AdministrationActivity.instance = null;
        AdministrationActivity.startTime = now;
        SettingsActivity.activeInstance = null;
        VoiceSupport.mode = VoiceSupport.languageState = 0;
        MapAppPackages.packageList.clear();
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "calvovio.app.gears3navigation/calvovio.app.gears3navigation.NLService");
    }

    /** The system creates the notification listener; its agents come up. */
    static NLService startListener() {
        NLService service = Robolectric.buildService(NLService.class).create().get();
        // Lets the work NLService posts during create, such as bringing up the agents, run before
        // returning.
        idle();
        return service;
    }

    static SAPeerAgent offerWatch(String productId, boolean hasWatchApp) {
        // The boolean says whether the peer has the watch app. connectWatch passes true.
        SAPeerAgent peer = new SAPeerAgent(productId, hasWatchApp);
        SAAgentV2.offeredPeers.add(peer);
        return peer;
    }

    /** A watch with the watch app, found and connected by the consumer agent. */
    static SAPeerAgent connectWatch(String productId) {
        SAPeerAgent peer = offerWatch(productId, true);
        findWatch();
        return peer;
    }

    /** The consumer agent, a while after its last start attempt, looks for the offered watches. */
    static void findWatch() {
        // Zeroing the last attempt time means startWatchApp is not held back by a recent earlier
        // attempt.
        WatchParameterParser.lastStartAttemptTime = 0;
        ConsumerServiceNew.getInstance().startWatchApp();
        idle();
    }

    static Bitmap icon(int color) {
        // A 48 x 48 bitmap in one colour. Tests tell turn icons apart by colour, such as LEFT in
        // NavigationTest.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static StatusBarNotification notification(String packageName, String title, String text, String subText, Bitmap largeIcon, long postTime) {
        // Ongoing, with an Exit action, like a navigation app's notification. FLAG_IMMUTABLE is
        // required for PendingIntents on recent Android versions.
        PendingIntent exit = PendingIntent.getBroadcast(app(), 0, new Intent("exit"), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(app(), "navigation")
                .setContentTitle(title).setContentText(text).setSubText(subText).setLargeIcon(largeIcon)
                .setOngoing(true).addAction(new Notification.Action.Builder(null, "Exit", exit).build()).build();
        // Arguments are package and op package, id 1, no tag, this process's uid, pid 0, the
        // notification, this user, no override group key, and the given post time.
        return new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0, notification,
                Process.myUserHandle(), null, postTime);
    }

    static StatusBarNotification maps(String title, String subText, Bitmap largeIcon, long postTime) {
        // No content text. The title carries distance and instruction and subText the trip
        // summary, as NavigationTest uses them.
        return notification(MapAppPackages.googleMapsPackage, title, null, subText, largeIcon, postTime);
    }

    /** The system posts the notification, which stays active. */
    static void post(NLService service, StatusBarNotification sbn) {
        // Added to the active list first, so any lookup of active notifications during the
        // callback finds it.
        shadowOf(service).addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
    }

    /** The system removes the notification. */
    static void remove(NLService service, StatusBarNotification sbn) {
        // Cancelled first, so the notification is gone from the active list before the removal
        // callback runs.
        service.cancelNotification(sbn.getKey());
        service.onNotificationRemoved(sbn);
    }

    /** As for a watch seen before: its resolution is known, so a session's page goes out at once. */
    static void knownWatch() {
        // The keys keep their spelling as written because that is the exact name they are stored
        // and looked up under.
        prefs().edit().putInt("device_watchResoultionHeight", 360).putInt("device_watchResoultionWidth", 360).commit();
    }

    /** Whether any message the watch received, within a short wait, contains the text (JSON's "\/" read as "/"). */
    static boolean received(SAPeerAgent peer, String text) throws Exception {
        // Up to 100 polls 20 ms apart, about 2 s, before returning false.
        for (int i = 0; i < 100; i++) {
            // The send thread fills this list, so it is read under the list's own lock.
            synchronized (peer.socket.sent) {
                for (String message : peer.socket.sent) {
                    // JSON escapes "/" as "\/", so unescaping lets tests search for markup such as
                    // "</span>".
                    if (message.replace("\\/", "/").contains(text)) return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Waits until the watch has received at least count messages (sends run on their own thread),
     * then a moment more for any that follow, and returns the latest.
     */
    static JSONObject awaitMessage(SAPeerAgent peer, int count) throws Exception {
        // Up to 250 polls 20 ms apart, about 5 s. On timeout it still returns the latest message,
        // or throws if none was sent.
        for (int i = 0; i < 250 && peer.socket.sent.size() < count; i++) {
            Thread.sleep(20);
        }
        // The extra 100 ms lets trailing messages arrive, so the newest one is returned.
        Thread.sleep(100);
        List<String> sent = peer.socket.sent;
        synchronized (sent) {
            // Parsed as JSON so tests can read fields such as main by key.
            return new JSONObject(sent.get(sent.size() - 1));
        }
    }

    /** The watch app's status message with the given event. */
    static void status(SAPeerAgent peer, String event) {
        // Delivered as if received from the watch on channel 0. The bytes use the platform's
        // default charset.
        peer.socket.onReceive(0, String.format(STATUS, event).getBytes());
    }
}
