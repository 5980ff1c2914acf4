/*
 * Watches the device's status-bar notifications for navigation from a configurable set of map apps
 * and passes the current one to a watch through NavigationMessenger, using the Samsung accessory
 * consumer and provider agents held in static fields. Posted notifications go straight into
 * handleNotification. A removal, or a bind, triggers isMapsNotificationActive, which rescans all
 * active notifications, feeds each match back through handleNotification and, when none remains,
 * ends the session and stops GPS updates. Session state is shared through static fields here and
 * in NavigationMessenger (mapsPresent, lastNotification, enabled, session flags). onCreate must
 * run before the other callbacks, since it sets preferences, gpsListener and voiceSupport, which
 * they dereference. A repeating alarm and onStartCommand keep asking the system to rebind the
 * listener.
 */
package calvovio.app.gears3navigation;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.samsung.android.sdk.accessory.SAAgentV2;

import androidx.core.content.ContextCompat;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NLService extends NotificationListenerService {
    /**
     * Counts calls in which getActiveNotifications returned null. Once it reaches 10, each further
     * null result asks the provider agent to restart this service.
     */
    public static int nullNotificationCount = 0;
    /**
     * Default shared preferences, assigned in onCreate. updateMonitoredPackages and
     * handleNotification read it, so they depend on onCreate having run first.
     */
    public static SharedPreferences preferences = null;
    /**
     * Refreshed from ProviderServiceNew.getInstance in onCreate and handleNotification, or filled
     * later by providerAgentCallback once requestAgent delivers the agent.
     */
    public static ProviderServiceNew providerService = null;
    public static ConsumerServiceNew consumerService = null;
    public static boolean providerServiceConnected = false;
    /**
     * When true, onDestroy closes the consumer connection before releasing the consumer agent;
     * otherwise the agent is only released.
     */
    public static boolean stopConsumerOnDestroy = false;
    List<StatusBarNotification> handledNotifications = new ArrayList<StatusBarNotification>();
    /**
     * Set in onCreate and returned by getInstance, so it stays null until the service has been
     * created.
     */
    public static NLService instance;
    public static VoiceSupport voiceSupport;
    /**
     * Created in onCreate. Its locationManager is filled lazily the first time updates are
     * attached or removed.
     */
    public static GpsSpeedListener gpsListener = null;
    private String tag = NLService.class.getSimpleName();
    /**
     * Set in onCreate before getTracker runs. getTracker dereferences it when the tracker does not
     * exist yet.
     */
    private static GoogleAnalytics analyticsFactory;
    public static Tracker tracker;
    /**
     * Both callbacks only log. The disconnect callback also clears providerServiceConnected.
     */
    ServiceConnection providerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.i("onProviderService", "onServiceConnected");
            Log.i("onProviderService", "onProviderServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            providerServiceConnected = false;
            Log.i("onProviderService", "onProviderServiceDisconnected");
        }
    };
    /**
     * On any preference change, rebuilds the monitored package list. For most keys it then sends
     * NavigationMessenger a message that carries no notification.
     */
    SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            Log.i("Settings :", "Settings key changed: " + key);
            updateMonitoredPackages();

            // Keys startNumber, launch_count and any key containing "device_" skip the message.
            // For example, "device_name" sends nothing, while "preferences_checkbox_herewego"
            // sends one.
            if (!(key.equals("startNumber") || key.equals("launch_count") || key.contains("device_"))) {
                NavigationMessenger.sendMessage(getBaseContext(), null, "", true);
            }


        }
    };
    /**
     * Receives the consumer agent after SAAgentV2.requestAgent. It stores the agent as
     * consumerService and, if the agent arrives within 10 seconds of
     * NavigationMessenger.lastAgentRestartTime, starts a peer search at once.
     */
    public SAAgentV2.RequestAgentCallback consumerAgentCallback = new SAAgentV2.RequestAgentCallback() {
        @Override
        public void onAgentAvailable(SAAgentV2 agent) {
            Log.i("NLService :", "onAgentAvailable mAgentConsumerNewCallback");
            try {
                // Dividing by 1000.0 gives fractional seconds. For example, 12 500 ms after the
                // restart time gives 12.5, which is not below 10, so findPeers is skipped.
                float secondsSinceLastAgentRestart = ((float) (((Calendar.getInstance().getTimeInMillis() - NavigationMessenger.lastAgentRestartTime) / 1000.0)));
                Log.i("NLService :", "secondsSinceLastAgentRestart:" + secondsSinceLastAgentRestart);

                Log.i("STARTWATCHAPP", "RESTARTING AGENT AVAILABLE");
                consumerService = (ConsumerServiceNew) agent;

                // Casting a null agent yields null, so this check keeps findPeers from throwing
                // when no agent was delivered.
                if (secondsSinceLastAgentRestart < 10 && consumerService != null) {
                    Log.i("STARTWATCHAPP", "FIND PEERS");
                    consumerService.findPeers();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(tag, "Agent initialization error: " + errorCode + ". ErrorMsg: " + message);
        }
    };
    /**
     * Stores the delivered provider agent. Errors are only logged, so providerService keeps its
     * earlier value.
     */
    public SAAgentV2.RequestAgentCallback providerAgentCallback = new SAAgentV2.RequestAgentCallback() {
        @Override
        public void onAgentAvailable(SAAgentV2 agent) {
            providerService = (ProviderServiceNew) agent;
        }

        @Override
        public void onError(int errorCode, String message) {
            Log.e(tag, "Agent initialization error: " + errorCode + ". ErrorMsg: " + message);
        }
    };

    /**
     * Starts this service with action REBIND_ACTION one minute from now and then every hour
     * (60*60*1000 = 3 600 000 ms). Each start reaches onStartCommand with a non-null intent, which
     * calls requestRebind. The intent and request code are the same on every call, so a new
     * schedule matches the earlier PendingIntent and replaces its alarm.
     */
    private void scheduleRebindAlarm() {
        try {
            Log.d(tag, "ALARM PROGRAMMATED at" + new Date());

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            int minute = calendar.get(Calendar.MINUTE);
            // Calendar is lenient by default, so minute 59 plus one rolls over to the next hour.
            // For example, 10:59 becomes 11:00.
            calendar.set(Calendar.MINUTE, minute + 1);

            Intent intent = new Intent(this, NLService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setAction("REBIND_ACTION");
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60 * 60 * 1000, pendingIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static NLService getInstance() {
        return instance;
    }

    /**
     * Releases what onCreate acquired: the locale receiver, voice support, the preference listener
     * and GPS updates, then the provider and consumer agents. Most steps sit in their own try
     * block, so a failure in one still lets the later ones run.
     */
    public void onDestroy() {
        super.onDestroy();
        Log.i(tag, "onDestroy ");

        try {
            // unregisterReceiver throws if the receiver was never registered, for example when
            // registration failed in onCreate. The exception is caught here.
            unregisterReceiver(localeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }


        voiceSupport.finalize();
        try {
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
            // If gpsListener is null, the resulting exception is caught after the preference
            // listener has already been removed.
            if (gpsListener.locationManager != null)
                gpsListener.locationManager.removeUpdates(gpsListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (providerService != null)
                providerService.releaseAgent();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The consumer connection is closed only when stopConsumerOnDestroy is set. The agent
            // below is released in either case.
            if (stopConsumerOnDestroy) {

                if (consumerService != null) {
                    consumerService.closeConnection();
                }
            }
            if (consumerService != null)
                consumerService.releaseAgent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 21 and later, disables and then re-enables this listener component. DONT_KILL_APP
     * keeps the process alive across the change. requestRebind runs this step before, and on API
     * 24+ alongside, the platform rebind call.
     */
    private void toggleRebindComponent() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                PackageManager pm = getPackageManager();
                pm.setComponentEnabledSetting(
                        new ComponentName(this, NLService.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
                Log.d(tag, "REBIND SERVICE DISABLED");
                pm.setComponentEnabledSetting(
                        new ComponentName(this, NLService.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
                Log.d(tag, "REBIND SERVICE ENABLED");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily builds one shared tracker from the global_tracker XML configuration. The method is
     * synchronized so that concurrent first calls create only one tracker. It throws if
     * analyticsFactory was never set.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = analyticsFactory.newTracker(R.xml.global_tracker);
            tracker.b(true);
            tracker.a(true);
        }
        return tracker;
    }

    /**
     * Decides whether a notification belongs to an active navigation session, and if so records it
     * and forwards it. pushedSBN is true when the system posted it (onNotificationPosted) and
     * false when it was pulled from the active list by isMapsNotificationActive. Rejected
     * notifications return early without touching session state.
     */
    public void handleNotification(StatusBarNotification sbn, boolean pushedSBN) {
        try {
            try {
                // An empty package list is rebuilt from preferences before any filtering happens.
                if (MapAppPackages.packageList.size() == 0)
                    updateMonitoredPackages();

                if (sbn.getPackageName() == null)
                    return;

                boolean isOngoing = sbn.isOngoing();
                boolean isGoogleMapsOngoing = sbn.getPackageName().equals(MapAppPackages.googleMapsPackage);

                // Only ongoing Google Maps or Geovelo notifications, and Here Maps notifications
                // whether ongoing or not, get past this point. For example, a non-ongoing Google
                // Maps notification is ignored, while a non-ongoing Here Maps one continues.
                if (!(sbn.getPackageName().equals(MapAppPackages.googleMapsPackage)
                        || sbn.getPackageName().equals(MapAppPackages.geoveloPackage))
                        || !isOngoing) {

                    if (!sbn.getPackageName().equals(MapAppPackages.hereMapsPackage)) {
                        Log.i("ignoring", "wrong package or not ongoing");
                        return;
                    }
                }
                try {
                    // Notification extras exist only from API 19, so the shared-location check
                    // runs only above API 18 and only for Google Maps.
                    if (Build.VERSION.SDK_INT > 18) {
                        if (sbn.getPackageName().equals(MapAppPackages.googleMapsPackage)) {
                            if (sbn.getNotification().extras != null) {
                                CharSequence chssTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                                // A missing title or text becomes an empty string, so the
                                // lowercase comparisons below cannot throw.
                                String title = "";
                                if (chssTitle != null)
                                    title = chssTitle.toString();

                                CharSequence chssText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                                String text = "";
                                if (chssText != null)
                                    text = chssText.toString();

                                // a shared location notification is not a navigation session
                                if (title.toLowerCase().contains(getBaseContext().getResources().getString(R.string.sharedLocation).toLowerCase())
                                        || (title.toLowerCase().contains(getBaseContext().getResources().getString(R.string.sharedLocationTitle).toLowerCase())
                                        && text.toLowerCase().contains(getBaseContext().getResources().getString(R.string.sharedLocationText).toLowerCase()))) {

                                    Log.i("MAPS NOT ACTIVE!", "shared location:" + title);
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // If the shared-location check fails, the exception is swallowed and the
                    // notification is treated as navigation.
                    e.printStackTrace();
                }

                Log.i("MAPS ACTIVE!", sbn.getPackageName() + " isOngoing:" + isOngoing);


                // Agents are taken from their singletons. When one is missing, it is requested
                // asynchronously, and its callback fills the field later. So consumerService can
                // still be null for the rest of this call, which the startWatchApp condition
                // allows for.
                consumerService = ConsumerServiceNew.getInstance();
                if (consumerService == null) {
                    Log.i("ERROR", "CONSUMER SERVICE NOT CONNECTED, REQUESTING...");
                    SAAgentV2.requestAgent(getApplicationContext(), ConsumerServiceNew.class.getName(), consumerAgentCallback);
                }
                providerService = ProviderServiceNew.getInstance();

                if (providerService == null) {
                    Log.i("ERROR", "PROVIDER SERVICE NOT CONNECTED, REQUESTING...");
                    SAAgentV2.requestAgent(getApplicationContext(), ProviderServiceNew.class.getName(), providerAgentCallback);
                }

                // mapsPresent is false when no session is being tracked, so this notification
                // opens a new one. The remaining-time tracker is replaced with a fresh
                // GpsSpeedState, and GPS updates are attached if permitted.
                if (!NavigationMessenger.mapsPresent) { //NEW SESSION
                    NotificationReader.remainingTimeTracker = new GpsSpeedState();
                    boolean locationPermissionGranted = false;

                    // locationPermissionGranted is true when fine location, which the GPS provider
                    // needs, is already granted on API 23 or later. Below API 23 the GPS listener
                    // is never attached here.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationPermissionGranted = true;
                    } else {
                        Log.i("GpsSpeed", "permission is NOT granted1");
                    }
                    if (locationPermissionGranted) {
                        Log.i("GpsSpeed", "permission is granted in SettingsActivity - attaching listener");
                        if (gpsListener.locationManager == null)
                            gpsListener.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        // Asks for GPS fixes at most every 1000 ms and only after 1 m of movement.
                        // This dereferences gpsListener, which onCreate creates.
                        gpsListener.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, gpsListener);
                    }
                }

                Calendar calendarNow = Calendar.getInstance();
                // Updated for every notification that passed the filters, including outdated ones
                // rejected by the timestamp check below.
                NavigationMessenger.lastNotificationTime = calendarNow.getTimeInMillis();

                NavigationMessenger.mapsPresent = true;

                //CHECKING TIMESTAMPS
                if (NavigationMessenger.lastNotification == null || sbn.getPostTime() < 1025002845063L || sbn.getPostTime() > NavigationMessenger.lastNotification.getPostTime()) {
                    NavigationMessenger.lastNotification = sbn;

                    boolean autostart_watch = preferences.getBoolean("preferences_checkbox_autostart_watch", true);
                    {
                        Log.i("StartWatchApp?", "providerServiceActive:" + NavigationMessenger.providerSessionActive + " consumerServiceActive:" + NavigationMessenger.consumerSessionActive + " autostart_watch:" + autostart_watch + " startWatchApp:" + NavigationMessenger.enabled);
                        // The watch app is started only when neither session is active, autostart
                        // is on (default true), enabled is set and the consumer agent has arrived.
                        if (!NavigationMessenger.providerSessionActive && !NavigationMessenger.consumerSessionActive && autostart_watch && NavigationMessenger.enabled && consumerService != null) {
                            consumerService.startWatchApp();
                        }
                        if (NavigationMessenger.providerSessionActive || NavigationMessenger.consumerSessionActive) {

                            // Pulled and pushed notifications take the same path; only the log
                            // line differs.
                            if (!pushedSBN)
                                Log.i("TIMESTAMP", "PULLED SBN WAS NEWEST: " + NotificationReader.formatTimestamp(NavigationMessenger.lastNotification.getPostTime()) + "  " + NotificationReader.formatTimestamp(sbn.getPostTime()));

                            // Each accepted notification during an active session starts its own
                            // thread for sendMessage. This method returns without waiting, so
                            // several sends can overlap when notifications arrive quickly.
                            Thread t = new Thread() {
                                public void run() {
                                    NavigationMessenger.sendMessage(getBaseContext(), sbn, "", true);
                                }
                            };
                            t.start();
                        }
                    }

                } else if ((NavigationMessenger.providerSessionActive || NavigationMessenger.consumerSessionActive) && pushedSBN) {
                    Log.i("TIMESTAMP", "NOT SAVING OUTDATED PUSHED SBN: " + NotificationReader.formatTimestamp(NavigationMessenger.lastNotification.getPostTime()) + "  " + NotificationReader.formatTimestamp(sbn.getPostTime()));
                }

                // Records synchronously, via commit, that a maps notification was seen. This
                // happens for every notification that passed the filters, outdated or not.
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                if (settings != null) {
                    Log.i(tag, "mapsNotificationDetected!");
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("mapsNotificationDetected", true);
                    editor.commit();
                }

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rescans the active notifications to rebuild session state and returns false on every path,
     * so callers rely on its side effects. Each match is re-fed to handleNotification. If none
     * counts as active, the session is ended.
     */
    public boolean isMapsNotificationActive(boolean localAnalysis, boolean fromRemoval) {
        boolean isMapsNotificationActive = false;

        try {
            // Below API 21 nothing is scanned, and session state is left unchanged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return false;

            Log.i(tag, "isMapsNotificationActive");

            StatusBarNotification[] activeNotifications = this.getActiveNotifications();

            // The counter is incremented after logging. On the tenth null result it reaches 10 and
            // the restart request is made, and again on each null result after that.
            if (activeNotifications == null) {
                Log.i(tag, "SBNs are NULL!!!" + nullNotificationCount);
                nullNotificationCount++;
                if (nullNotificationCount >= 10) {
                    ProviderServiceNew pnsn = ProviderServiceNew.getInstance();
                    if (pnsn != null) {
                        pnsn.restartNlService();
                    }
                }
                return false;
            }

            // Only packages in packageList are considered, so Here Maps takes part only when the
            // herewego preference put it there. The acceptance rule then matches
            // handleNotification's.
            for (StatusBarNotification sbn : activeNotifications) {
                if (MapAppPackages.packageList.contains(sbn.getPackageName())) {
                    boolean isOngoing = sbn.isOngoing();
                    if (!((sbn.getPackageName().equals(MapAppPackages.googleMapsPackage)
                            || sbn.getPackageName().equals(MapAppPackages.geoveloPackage))
                            && isOngoing)) {

                        if (!sbn.getPackageName().equals(MapAppPackages.hereMapsPackage)) {
                            continue;
                        }
                    }
                    // A Google Maps shared-location notification does not count as active. It is
                    // still passed to handleNotification below, which drops it by the same test.
                    boolean isSharedLocation = false;
                    try {
                        if (Build.VERSION.SDK_INT > 18) {
                            if (sbn.getPackageName().equals(MapAppPackages.googleMapsPackage)) {
                                if (sbn.getNotification().extras != null) {
                                    CharSequence chssTitle = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE);
                                    String title = "";
                                    if (chssTitle != null)
                                        title = chssTitle.toString();

                                    CharSequence chssText = sbn.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
                                    String text = "";
                                    if (chssText != null)
                                        text = chssText.toString();

                                    if (title.toLowerCase().contains(getBaseContext().getResources().getString(R.string.sharedLocation).toLowerCase())
                                            || (title.toLowerCase().contains(getBaseContext().getResources().getString(R.string.sharedLocationTitle).toLowerCase())
                                            && text.toLowerCase().contains(getBaseContext().getResources().getString(R.string.sharedLocationText).toLowerCase()))) {

                                        isSharedLocation = true;
                                        Log.i("MAPS NOT ACTIVE!", "shared location:" + title);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!isSharedLocation)
                        isMapsNotificationActive = true;

                    // Feeding every match in as pulled means lastNotification ends up as the
                    // newest by post time among them.
                    handleNotification(sbn, false);
                }
            }
            // No navigation notification is left, so the session ends. enabled is set back to true
            // because handleNotification starts the watch app only while enabled is set.
            if (!isMapsNotificationActive) {

                Log.i(tag, "NO MAPS NOTIFICATION FOUND!");

                boolean previousMapsPresent = NavigationMessenger.mapsPresent;
                NavigationMessenger.mapsPresent = false;
                NavigationMessenger.enabled = true;

                boolean locationPermissionGranted = false;
                // GPS updates are removed under the same permission condition that attached them
                // in handleNotification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    locationPermissionGranted = true;
                } else {
                    Log.i("GpsSpeed", "permission was NOT granted - NOT removing listener");
                }
                if (locationPermissionGranted) {
                    Log.i("GpsSpeed", "removing listener");
                    if (gpsListener.locationManager == null)
                        gpsListener.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    gpsListener.locationManager.removeUpdates(gpsListener);
                }


                // A message with no notification tells NavigationMessenger that navigation has
                // stopped.
                NavigationMessenger.sendMessage(getBaseContext(), null, "", true);

            }


        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rebuilds the monitored package list. With the herewego preference on, the list holds Google
     * Maps, Here Maps and Geovelo; otherwise it holds Google Maps and Geovelo. Clearing first
     * prevents duplicates. If preferences is still null, the exception is caught and the list is
     * left as it was.
     */
    public void updateMonitoredPackages() {
        try {
            boolean preferences_checkbox_herewego = preferences.getBoolean("preferences_checkbox_herewego", false);
            if (preferences_checkbox_herewego) {
                MapAppPackages.packageList.clear();
                MapAppPackages.packageList.add(MapAppPackages.googleMapsPackage);
                MapAppPackages.packageList.add(MapAppPackages.hereMapsPackage);
                MapAppPackages.packageList.add(MapAppPackages.geoveloPackage);

            } else {
                MapAppPackages.packageList.clear();
                MapAppPackages.packageList.add(MapAppPackages.googleMapsPackage);

                MapAppPackages.packageList.add(MapAppPackages.geoveloPackage);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the component, and on API 24+ also calls the inherited static
     * NotificationListenerService.requestRebind(ComponentName). That is a different method from
     * this no-argument instance method.
     */
    public void requestRebind() {
        try {
            toggleRebindComponent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //ANDROID 7.0
                NLService.requestRebind(new ComponentName(getApplicationContext(), NLService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs each time the system connects the listener, so the hourly rebind alarm is rescheduled
     * on every connection.
     */
    public void onListenerConnected() {
        super.onListenerConnected();
        Log.d(tag, "Service Reader Connected");
        scheduleRebindAlarm();
    }

    /**
     * Every posted notification, from any package, goes to handleNotification marked as pushed;
     * the filtering happens there.
     */
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            Log.i(tag, "onNotificationPosted " + sbn.getPackageName());
            Log.i("read notification", sbn.toString());
            handleNotification(sbn, true);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a removal from a monitored package triggers a full rescan. The rescan decides whether
     * another navigation notification is still active or the session should end.
     */
    public void onNotificationRemoved(StatusBarNotification sbn) {

        try {
            if (sbn.getPackageName() != null)
                if (MapAppPackages.packageList.contains(sbn.getPackageName())) {
                    Log.i("MAPS REMOVED!", sbn.getPackageName());
                    isMapsNotificationActive(true, true);
                }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {

            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder iBinder = super.onBind(intent);
        Log.i(tag, "onBind");

        final Handler handler = new Handler();
        //delay 1000 ms
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(tag, "isMapsNotificationActive OnBind");
                try {
                    isMapsNotificationActive(true, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);

        return iBinder;
    }

    public boolean onUnbind(Intent intent) {
        boolean result = super.onUnbind(intent);
        Log.i(tag, "onUnbind");
        return result;
    }

    /**
     * Order matters here: preferences must be set before updateMonitoredPackages, and
     * analyticsFactory before getTracker. gpsListener and voiceSupport must exist before
     * notifications arrive or the service is destroyed.
     */
    public void onCreate() {
        super.onCreate();
        Log.i(tag, "onCreate ");
        instance = this;

        try {
            CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder();
            coreBuilder.disabled(false);
            CrashlyticsCore core = coreBuilder.build();
            Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();
            crashlyticsBuilder.core(core);
            // Crash reporting is set up inside its own try block, so a failure here does not stop
            // the rest of onCreate.
            Fabric.with(this, crashlyticsBuilder.build());
        } catch (Exception e) {e.printStackTrace();}
        requestRebind();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Assigns the static preferences field shared with the other methods.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);

        updateMonitoredPackages();

        try {
            // An existing agent instance is taken first. requestAgent is still called for both
            // agents, and their callbacks overwrite the fields when they arrive.
            consumerService = ConsumerServiceNew.getInstance();
            SAAgentV2.requestAgent(getApplicationContext(), ConsumerServiceNew.class.getName(), consumerAgentCallback);
            providerService = ProviderServiceNew.getInstance();
            SAAgentV2.requestAgent(getApplicationContext(), ProviderServiceNew.class.getName(), providerAgentCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // localeReceiver re-initializes this same instance when the system language changes.
        voiceSupport = new VoiceSupport();
        voiceSupport.initialize(getBaseContext());


        try {
            IntentFilter localeIntent = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            registerReceiver(localeReceiver, localeIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //to check gps speed:
        gpsListener = new GpsSpeedListener();
        // Uses the application context so the listener does not hold on to this service's context.
        gpsListener.context = getApplicationContext();

        try {
            // If this fails, getTracker below throws on the null factory. The exception is caught,
            // and tracker stays null.
            analyticsFactory = GoogleAnalytics.getInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Sends one test event each time the service is created.
            tracker = getTracker();
            if (tracker != null) {
                tracker.setScreenName("NLService");
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
                eventBuilder.setCategory("Test");
                eventBuilder.setAction("NLService onCreate");
                tracker.send(eventBuilder.build());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any non-null start intent triggers a rebind, including the REBIND_ACTION from the alarm,
     * because the action is not checked. START_STICKY has the system recreate the service after it
     * is killed, with a null intent when no start is pending, and in that case no rebind runs.
     */
    public int onStartCommand(Intent i, int flags, int startId) {
        Log.d(tag, "Notification service onStartCommandCalled");
        if (i != null) {
            try {
                requestRebind();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return START_STICKY;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. When the locale changes, it reloads
     * the voice meanings and re-initializes voice support for the new language.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
          @Override
         public void onReceive(Context context, Intent intent) {
            String lang = Locale.getDefault().getLanguage();
              Log.e(tag, "LOCALE CHANGED to " + lang);

              NotificationReader.loadVoiceMeanings(getApplicationContext());

              voiceSupport.initialize(getBaseContext());
        }
    };
}
