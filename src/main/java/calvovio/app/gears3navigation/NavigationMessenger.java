/*
 * Turns the latest maps notification into a watch update. sendMessage parses it through
 * NotificationReader and chooses a page state: unlicensed, listener access, maps hint, exit,
 * waiting or navigating. It builds the page with NavHtmlBuilder and a control dictionary with
 * clock format, font size, vibration, brightness, voice and terminate keys. It then sends either
 * the whole page or only the changed fields through ConsumerServiceNew or ProviderServiceNew.
 * lastMessage, previousState and lastSentMessage form the baseline each call diffs against, and
 * these fields are shared with NLService, WatchParameterParser and AdministrationActivity without
 * any synchronization here.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Builds the watch page and control dictionary from the latest maps notification and sends them
 * over whichever session is active. All of its state is static and shared across calls.
 */
public class NavigationMessenger {

    /**
     * The page state chosen on each call; a change from previousState restarts the full-brightness
     * hold and sends the whole page instead of a field diff.
     */
    public enum NavigationState {
        NAVIGATING,
        ENABLE_LISTENER,
        WAITING,
        EXITING,
        UNLICENSED
    }

    /**
     * Starts as WAITING while previousState starts as ENABLE_LISTENER, so the first call that
     * picks any state other than ENABLE_LISTENER counts as a state change.
     */
    public static NavigationState currentState = NavigationState.WAITING;
    public static NavigationState previousState = NavigationState.ENABLE_LISTENER;
    public static  boolean sessionReady = false;
    /**
     * Read but never written in this class; false leads to the waiting, exit or maps-hint pages
     * and to the terminate checks.
     */
    public static boolean mapsPresent;
    /**
     * When true, the control dictionary reports "maps" as 0 even while mapsPresent is true.
     */
    public static boolean mapsSuppressed;
    /**
     * sendMessage needs one of the two session flags, and it clears the one it used after handing
     * over a terminate command.
     */
    public static boolean providerSessionActive = false;
    public static boolean consumerSessionActive = false;
    public static boolean enabled = true;
    public static long lastSentKeepAlive = 0;
    public static long lastAdminStart = 0;
    public static long lastGmapsNotification = 0;
    public static long lastGmapsGeoAttempt = 0;
    /**
     * Set at class load and reset only when launch_count moves from 1 to 2, so the 60, 600, 660
     * and 7200 second thresholds count from one of those two moments.
     */
    public static long lastNotificationTime = Calendar.getInstance().getTimeInMillis();
    public static long lastMapsNotification = 0;
    public static long lastMapsNotificationTap = 0;
    public static boolean weWereForeGround = false;
    public static boolean appRaterPending = false;
    public static boolean unusedFlag = false;
    public static long startTime = 0;
    public static long lastWatchAppAutoStart = 0;
    public static long lastWatchAppStartRequest = 0;
    public static long lastMapsAutoStartTime = 0;
    public static long unusedTimestampN = 0;
    public static long lastAgentRestartTime = 0;
    public static long lastNLServiceRestartTime = 0;

    /**
     * Replaced only after a successful send, by the very map that was sent, and compared against
     * to decide whether a new send is needed.
     */
    public static HashMap<String, String> lastSentMessage = new HashMap<>();
    /**
     * Null until the first call passes the session check.
     */
    public static SharedPreferences preferences;
    /**
     * The message the next diff compares against; its pageContent must hold non-null values for
     * the seven diffed keys.
     */
    public static NavigationMessage lastMessage;
    /**
     * Used when sendMessage gets a null sbn; no code in this class assigns it.
     */
    public static StatusBarNotification lastNotification;


    /**
     * Requires an active consumer or provider session and returns immediately without one. A null
     * sbn reuses the last stored notification. lastWatchEvent must be non-null.
     */
    public static void sendMessage(Context thisContext, StatusBarNotification sbn, String lastWatchEvent, boolean forcedUpdate) {
        // Runs in stages: pick the page, build the control dictionary, add terminate and distance
        // keys, diff against the baseline, then send and advance the baseline.
        Log.i("buildMessage", "lastWatchEvent:" + lastWatchEvent);

        // The session check comes first, so without a session nothing is parsed and no preferences
        // are loaded.
        if (!providerSessionActive && !consumerSessionActive) {
            Log.i("ERROR :", "NO SESSION ACTIVE");
            return;
        }

        // Preferences are reloaded from the given context on every call.
        preferences = PreferenceManager.getDefaultSharedPreferences(thisContext);

        NavigationMessage message = null;

        // Without sbn or lastNotification, message stays null until a page branch below replaces
        // it with a new one.
        if (sbn != null) {
            Log.i("buildMessage", "newSbn");

            message = NotificationReader.parseNotification(thisContext, sbn);
        } else if(lastNotification != null) {
                Log.i("buildMessage", "lastSbn");
                message = NotificationReader.parseNotification(thisContext, lastNotification);
        }

        // The first parsed message becomes the comparison baseline.
        if (lastMessage == null) {
                // Seeding stores this same object, so on this call message and lastMessage are one
                // reference unless a page branch swaps message for a new one.
                lastMessage = message;
        }

        // This seeds both keys so the comparison before sending has both values on the first call.
        if (lastSentMessage.size() == 0) {
            lastSentMessage.put("controlString", "");
            lastSentMessage.put("payload", "");
        }

        // The GPS listener's speed text overrides whatever the parser put in speedText, and only
        // while a listener exists.
        if (message != null && NLService.gpsListener != null) {
            NLService.gpsListener.updateSpeedDisplay();
            message.speedText = NLService.gpsListener.speedText;
        }

        // This value is used only in the status log.
        float secondsSinceLastUpdate = (float) ((Calendar.getInstance().getTimeInMillis() - WatchParameterParser.startTime) / 1000.0);

        // Example: a lastNotificationTime 630 000 ms before now gives 630.0, which is past the 600
        // s exit threshold but short of the 660 s terminate threshold below.
        float secondsSinceLastNotification = (float) ((Calendar.getInstance().getTimeInMillis() - lastNotificationTime) / 1000.0);

        Log.i("STATUS :","secondsSinceLastUpdate:" + secondsSinceLastUpdate + " secondsSinceLastNotification:" + secondsSinceLastNotification + " isMapsPresent:" + mapsPresent);

        // create initial message content
        HashMap<String, String> pageHtml = new HashMap<>();
        // An exception inside is only printed; pageHtml and message then keep whatever they held
        // when it was thrown.
        try {

            // License check
            Integer checks_failed = AppInfo.checksFailed;
            Log.i("license:", "checks_failed:" + checks_failed);
            boolean license_ok = true;
            // Fifty or more failed license checks switch the watch to the unlicensed page.
            if (checks_failed >= 50) {
                license_ok = false;
            }
            boolean isNotificationEnabled = isNotificationListenerEnabled(thisContext);
            // time_since_start is in seconds since AdministrationActivity.startTime; only the
            // maps-hint branch reads it, and that branch requires more than 300.
            double time_since_start = (Calendar.getInstance().getTimeInMillis() - AdministrationActivity.startTime);
            time_since_start = time_since_start / 1000.0;
            boolean setting_maps_notification_detected = preferences.getBoolean("mapsNotificationDetected", false);

            // Branch order sets precedence: licence failure, missing listener access, maps never
            // seen, long absence of maps, then waiting or navigating; only the first matching
            // branch runs.
            if (license_ok == false) {
                currentState = NavigationState.UNLICENSED;
                pageHtml = NavHtmlBuilder.buildPageHtml(thisContext, null, null, "License check failed. Please log into Play Store with account that you used to buy  this app. Mail: info@ mailhost.example", null, null, null, null);
                message = new NavigationMessage();
                message.pageContent = pageHtml;
            } else if (isNotificationEnabled == false) {
                Log.i("onCreate :", "isNotificationEnabled create body");
                currentState = NavigationState.ENABLE_LISTENER;
                Bitmap bm = BitmapFactory.decodeResource(thisContext.getResources(), R.drawable.phone);
                pageHtml = NavHtmlBuilder.buildPageHtml(thisContext, bm, null, thisContext.getString(R.string.notificationAccessWatch1) + " " + thisContext.getString(R.string.notificationAccessWatch2), null, null, null, null);
                message = new NavigationMessage();
                message.pageContent = pageHtml;
                // The long division truncates before the float conversion, so a gap of 60 999 ms
                // gives 60 and fails the "> 60" test. With lastAdminStart still 0, the gap is huge
                // and the first call launches.
                float lastAdminStartActMillis = (Calendar.getInstance().getTimeInMillis() - lastAdminStart) / 1000;
                // Both admin-launch blocks share lastAdminStart, so together they never open
                // AdministrationActivity within 61 000 ms of the previous launch, and only while
                // its resumed flag is false.
                if (AdministrationActivity.resumed == false && lastAdminStartActMillis > 60) {
                    Log.i("START ADMIN ACT :", "isNotificationEnabled start intent " + lastAdminStartActMillis);
                    lastAdminStart = Calendar.getInstance().getTimeInMillis();
                    // The flag is set before the launch so later calls do not start the activity
                    // again while it is pending.
                    AdministrationActivity.resumed = true;
                    Intent myIntent = new Intent(thisContext, AdministrationActivity.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.putExtra("key", "0");
                    try {
                        thisContext.startActivity(myIntent);
                    } catch (Exception e) {
                        Log.i("error :", "thisContext.startActivity(myIntent)");
                    }
                }
            } else if (!setting_maps_notification_detected && time_since_start > 300 && !mapsPresent && secondsSinceLastNotification >= 60) {
                    currentState = NavigationState.NAVIGATING;
                    Bitmap bm = BitmapFactory.decodeResource(thisContext.getResources(), R.drawable.phone);
                    pageHtml = NavHtmlBuilder.buildPageHtml(thisContext, bm, null, thisContext.getString(R.string.notificationMapsWatch1) + " " + thisContext.getString(R.string.notificationAccessWatch2), null, null, null, null);
                    message = new NavigationMessage();
                    message.pageContent = pageHtml;
                    float lastAdminStartActMillis = (Calendar.getInstance().getTimeInMillis() - lastAdminStart) / 1000;
                    if (AdministrationActivity.resumed == false && lastAdminStartActMillis > 60) {
                        Log.i("START ADMIN ACT :", "notificationTextIsRed start intent " + lastAdminStartActMillis);
                        lastAdminStart = Calendar.getInstance().getTimeInMillis();
                        AdministrationActivity.resumed = true;
                        Intent myIntent = new Intent(thisContext, AdministrationActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        myIntent.putExtra("key", "0");
                        try {
                            thisContext.startActivity(myIntent);
                        } catch (Exception e) {
                            Log.i("error :", "thisContext.startActivity(myIntent)");
                        }
                    }
            } else if (!mapsPresent && secondsSinceLastNotification >= 600 && !lastWatchEvent.equals("INITIAL")) {
                        currentState = NavigationState.EXITING;
                        Bitmap bm = BitmapFactory.decodeResource(thisContext.getResources(),R.drawable.on_off3);
                        pageHtml = NavHtmlBuilder.buildPageHtml(thisContext, bm, null, thisContext.getString(R.string.nav_exit), null, null, null, null);
                        message = new NavigationMessage();
                        message.pageContent = pageHtml;
            } else {
                    // Without maps or without a parsed message, the waiting page replaces any
                    // partial message.
                    if (!mapsPresent || message == null) {
                        // This also catches a parsed message while mapsPresent is false, so a
                        // parsed notification becomes the navigation page only while mapsPresent
                        // is true.
                        currentState = NavigationState.WAITING;
                        Bitmap bm = BitmapFactory.decodeResource(thisContext.getResources(),R.drawable.check3);
                        pageHtml = NavHtmlBuilder.buildPageHtml(thisContext, bm, null, thisContext.getString(R.string.nav_wait), null, null, null, null);
                        message = new NavigationMessage();
                        message.pageContent = pageHtml;
                    } else {
                        if (message != null) {
                            currentState = NavigationState.NAVIGATING;
                            // The parsed fields, including the speed text set above, fill the
                            // page; message keeps its parsed vibration, icon hash and distance for
                            // the control stage.
                            pageHtml = NavHtmlBuilder.buildPageHtml(thisContext, message.icon, message.distance, message.instruction, message.eta, message.timeRemaining, message.distanceRemaining, message.speedText);
                            message.pageContent = pageHtml;
                        }
                    }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // build the control data dictionary
        HashMap<String, String> controlStringHashMap = new HashMap<>();
        // As in the page stage, an exception here is only printed, and the keys put so far are
        // kept.
        try {
            if (DateFormat.is24HourFormat(thisContext)) {
                controlStringHashMap.put("24h", "1");
            } else {
                controlStringHashMap.put("24h", "0");
            }
            if (mapsPresent && !mapsSuppressed) {
                controlStringHashMap.put("maps", "1");
            } else {
                controlStringHashMap.put("maps", "0");
            }
            // The watch receives AppInfo.appVersion as a decimal string, so 902 is sent as "902".
            controlStringHashMap.put("version", Integer.toString(AppInfo.appVersion));
            if(message != null) {
                // fontsize is left out entirely when message is null, which differs from the "-01"
                // sent for a message without an instruction.
                String fontSize = "-01";
                if (message.instruction != null) {
                    // The font size depends on instruction length: up to 2 characters uses
                    // layoutDistanceSize, up to 4 uses layoutSpeedSize, and longer uses
                    // layoutRowHeight. It is zero-padded to three digits, so 7 becomes "007".
                    // "-01" means no instruction.
                    if (message.instruction.length() <= 2) {
                        fontSize = String.format("%03d", WatchParameterParser.layoutDistanceSize);
                    } else if (message.instruction.length() <= 4) {
                        fontSize = String.format("%03d", WatchParameterParser.layoutSpeedSize);
                    } else {
                        fontSize = String.format("%03d", WatchParameterParser.layoutRowHeight);
                    }
                }
                controlStringHashMap.put("fontsize", fontSize);
            }

            // foreground is added only when the setting is on; nothing is put for the off case.
            boolean setting_force_foreground = preferences.getBoolean("preferences_checkbox_force_foreground", false);
            if (setting_force_foreground) {
                controlStringHashMap.put("foreground", "1");
            }

            // The first call starts the hold window now rather than at epoch 0.
            if (WatchParameterParser.lastBrightnessTime == 0) {
                WatchParameterParser.lastBrightnessTime = Calendar.getInstance().getTimeInMillis();
            }

            if (message != null) {
                // Any vibration, state change, new instruction or new icon resets
                // lastBrightnessTime. This restarts the full-brightness hold below.
                if(message.vibration != null && !message.vibration.equals("0000")) {
                    // A vibration string of "0000" is neither forwarded nor allowed to reset the
                    // hold.
                    controlStringHashMap.put("vibrate", message.vibration);
                    WatchParameterParser.lastBrightnessTime = Calendar.getInstance().getTimeInMillis();
                }
                // Any non-null pattern is forwarded and resets the hold, with no equivalent of the
                // "0000" check.
                if(message.vibrationPattern != null) {
                    controlStringHashMap.put("vibpattern", message.vibrationPattern);
                    WatchParameterParser.lastBrightnessTime = Calendar.getInstance().getTimeInMillis();
                }
            }

            // previousState advances only on calls that pass the send check, so this compares
            // against that call's state, not simply the previous call's.
            if (currentState != previousState) {
                Log.i("Message", "State Change from:" + previousState + " to:" + currentState);
                WatchParameterParser.lastBrightnessTime = Calendar.getInstance().getTimeInMillis();
            }
            if(message != null) {
                if (message.instruction != null) {
                    // WatchParameterParser.lastInstruction must be non-null here, because equals
                    // is called on it.
                    if (!WatchParameterParser.lastInstruction.equals(message.instruction)) {
                        Log.i("set brightness", "INSTRUCTION CHANGE DETECTED");
                        WatchParameterParser.lastBrightnessTime = Calendar.getInstance().getTimeInMillis();
                    }
                    // Stored even when unchanged, so the next call compares against this
                    // instruction.
                    WatchParameterParser.lastInstruction = message.instruction;
                }
                if(message.iconHash != null && message.ignoreIconHash == false) {
                    // WatchParameterParser.lastIconHash must be non-null here. Icons flagged with
                    // ignoreIconHash neither reset the hold nor replace the stored hash.
                    if (!WatchParameterParser.lastIconHash.equals(message.iconHash)) {
                        Log.i("set brightness", "ICON HASH CHANGE DETECTED");
                        WatchParameterParser.lastBrightnessTime = Calendar.getInstance().getTimeInMillis();
                    }
                    WatchParameterParser.lastIconHash = message.iconHash;
                }
            }

            // Energy saving comes from the preference or, below, from a long route; either way it
            // only affects the "bright" value.
            boolean setting_energy_saving = preferences.getBoolean("preferences_checkbox_energysaving", false);

            if (setting_energy_saving) {
                // The user's energy-saving setting dims to 0.1.
                WatchParameterParser.brightnessStep = 0.1;
            }
            // brightnessStep is a shared static that is not reset here, so a 0.2 set by a long
            // route stays stored for later calls until the preference sets 0.1.
            if (!setting_energy_saving) {
                // Routes longer than 150 000 m (150 km) force energy saving with a dimmer step of
                // 0.2.
                if(message.distanceMeters > 150000) {
                    // Only the local flag changes and the preference is never written, so a
                    // shorter route on a later call turns dimming off again.
                    setting_energy_saving = true;
                    WatchParameterParser.brightnessStep = 0.2;
                }
            }

            // -1 means no brightness has been received yet, and then no "bright" key is sent.
            if (WatchParameterParser.brightness != -1) {
                // Without energy saving the full value is sent; with it, the full value is sent
                // during the hold or while dimming is not allowed, and brightnessStep is sent
                // otherwise.
                if (setting_energy_saving == false) {
                    // energy saving not active, always full brightness
                    Log.i("set brightness INACTIVE","XX");
                    // "%.2f" follows the default locale and may use a decimal comma. For example,
                    // 0.5 becomes "0,50" and is normalized to "0.50".
                    String br_str = String.format("%.2f", WatchParameterParser.brightness).replace(",", ".");
                    controlStringHashMap.put("bright", br_str);
                } else {
                    // energy saving is active
                    if (WatchParameterParser.dimmingAllowed) {
                        // allowed to use reduced brightness
                        Log.i("set brightness", "APP IN FOREGROUND");
                        // Example: if brightnessHoldSeconds were 10, a reset 9.5 s ago keeps full
                        // brightness and one 10.5 s ago drops to brightnessStep; the logged figure
                        // uses integer division, so 9.5 s logs as 9.0.
                        Log.i("sec since", "lastDisplaySetToFullBrightness " + ((float) ((Calendar.getInstance().getTimeInMillis() - WatchParameterParser.lastBrightnessTime) / 1000)));
                        // Full brightness lasts for brightnessHoldSeconds after the last reset.
                        // After that the display drops to brightnessStep.
                        if ((Calendar.getInstance().getTimeInMillis() - WatchParameterParser.lastBrightnessTime) <= (WatchParameterParser.brightnessHoldSeconds * 1000)) {
                            // energy saving is active within hold time (set full brightness)
                            Log.i("set brightness full", "" + WatchParameterParser.brightness);
                            String br_str = String.format("%.2f", WatchParameterParser.brightness).replace(",", ".");
                            controlStringHashMap.put("bright", br_str);
                        } else {
                            // energy saving is active outside of hold time (set low brightness)
                            Log.i("set brightness low", "" + WatchParameterParser.brightnessStep);
                            String br_str = String.format("%.2f", WatchParameterParser.brightnessStep).replace(",", ".");
                            controlStringHashMap.put("bright", br_str);
                        }
                    } else {
                        // not allowed to use reduced brightness (app is in background)
                        Log.i("set brightness", "APP IN BACKGROUND");
                        String br_str = String.format("%.2f", WatchParameterParser.brightness).replace(",", ".");
                        controlStringHashMap.put("bright", br_str);
                    }
                }
            } else {
                Log.i("no initial brightness!", "" + WatchParameterParser.brightness);
            }

            // A consumer session takes precedence over a provider session when both are active.
            String service = consumerSessionActive ? "con" : "pro";
            controlStringHashMap.put("service", service);

            // Any returned request goes out under "a_play" and is also kept on message for the
            // service send call.
            message.voiceRequest = VoiceSupport.takeVoiceRequest();
            if (message.voiceRequest != null) {
                Log.i("VOICE","request play " + message.voiceRequest);
                controlStringHashMap.put("a_play",message.voiceRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // This checks the shared WatchParameterParser.lastWatchEvent, not the lastWatchEvent
            // argument that drives the INITIAL checks.
            if(WatchParameterParser.lastWatchEvent.equals("TERMINATE")) {
                controlStringHashMap.put("terminate", "TERMINATE");
            }

            // launch_count is read from preferences; this class only ever writes 2, and only when
            // the stored value is 1.
            long launch_count = preferences.getLong("launch_count", 0);

            // This uses the same truncating division as above. It measures time since
            // lastNotificationTime, which is reset the first time maps appear.
            float secondsSinceLastStart = (Calendar.getInstance().getTimeInMillis() - lastNotificationTime) / 1000;
            // launch_count 1 moves to 2 on the first call that sees maps, and the notification
            // clock restarts. This happens only once.
            if( mapsPresent && launch_count == 1) {
                SharedPreferences.Editor editor_1 = preferences.edit();
                editor_1.putLong("launch_count", 2);
                editor_1.apply();
                // Restarting the notification clock here pushes the 600 s exit page and the 660 s
                // terminate rule back by a full interval.
                lastNotificationTime = Calendar.getInstance().getTimeInMillis();
            }

            if(mapsPresent == false) {
                Log.i("MAPS NOT PRESENT:", " launch_count:" + launch_count + " " + secondsSinceLastStart);
                // Without maps, a consumer-only session is terminated once launch_count is above
                // 1.
                if (consumerSessionActive && !providerSessionActive && launch_count > 1) {
                    Log.i("MAPS NOT PRESENT:", " terminate1");
                    controlStringHashMap.put("terminate", "TERMINATE");
                } else if (secondsSinceLastStart > 660 && secondsSinceLastStart < 7200 && !lastWatchEvent.equals("INITIAL") && launch_count >= 1) {
                    // Example: 700 s since the clock restarted, with maps absent, no INITIAL event
                    // and launch_count 1, sends terminate; at 7200 s or more this rule stops
                    // firing.
                    Log.i("MAPS NOT PRESENT:", " terminate2");
                    controlStringHashMap.put("terminate", "TERMINATE");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The double is appended as text, so 1234.5 m becomes "1234.5" and a whole value such as
        // 800 becomes "800.0".
        controlStringHashMap.put("m_dist", "" + message.distanceMeters);

        boolean update_past = false;
        if(message != null) {
            // A message older than the last sent one is dropped. A timestamp of 0 counts as
            // unknown and is never treated as outdated.
            if (message.postTime < WatchParameterParser.lastSessionTime && message.postTime != 0) {
                // An outdated message still ran the page and control stages above; only the diff
                // and send are skipped, and the baseline stays unchanged.
                update_past = true;
                Log.i("TIMESTAMP", "NOT SENDING OUTDATED MESSAGE: " + NotificationReader.formatTimestamp(WatchParameterParser.lastSessionTime) + "  " + NotificationReader.formatTimestamp(message.postTime));
            }
        }

        boolean send_message = false;

        HashMap<String, String> messageHashMap = new HashMap<>();
        messageHashMap.put("controlString", "");
        messageHashMap.put("payload", "");

        Log.i("CHECK IF SEND NECESSARY",":");
        if (update_past == false) {
            // current_updates collects either the seven-key field diff or the single "main" page.
            JSONObject current_updates = new JSONObject();
            JSONObject empty_updates = new JSONObject();
            try {
                // A field-by-field diff is sent only when the state is unchanged, the event is not
                // INITIAL and both messages exist. In every other case the whole "main" page is
                // sent.
                if (currentState == previousState && !lastWatchEvent.equals("INITIAL") && message != null && lastMessage != null) {
                    // run comparison and restrict update
                    if (message != lastMessage) {  // not equal

                        // The test above compares references: when lastMessage was seeded from
                        // this very object, no field is diffed and the payload is "{}".
                        if (message != null && lastMessage != null) {

                            // Each diffed key must have a non-null value in message.pageContent; a
                            // missing one throws before send_message is set, so nothing is sent
                            // and the baseline stays. The new values come from pageHtml, which is
                            // the same map as message.pageContent in the navigating branch.
                            if(!message.pageContent.get("icon").equals(lastMessage.pageContent.get("icon"))) {
                                current_updates.put("icon", pageHtml.get("icon"));
                            }
                            if(!message.pageContent.get("distance").equals(lastMessage.pageContent.get("distance"))) {
                                current_updates.put("distance", pageHtml.get("distance"));
                            }
                            if(!message.pageContent.get("instruction").equals(lastMessage.pageContent.get("instruction"))) {
                                current_updates.put("instruction", pageHtml.get("instruction"));
                            }
                            if(!message.pageContent.get("speed").equals(lastMessage.pageContent.get("speed"))) {
                                current_updates.put("speed", pageHtml.get("speed"));
                            }
                            if(!message.pageContent.get("eta").equals(lastMessage.pageContent.get("eta"))) {
                                current_updates.put("eta", pageHtml.get("eta"));
                            }
                            if(!message.pageContent.get("clock").equals(lastMessage.pageContent.get("clock"))) {
                                current_updates.put("clock", pageHtml.get("clock"));
                            }
                            if(!message.pageContent.get("battery").equals(lastMessage.pageContent.get("battery"))) {
                                current_updates.put("battery", pageHtml.get("battery"));
                            }
                        }
                    }
                } else {
                    // The full page goes out instead of a diff on a state change, on an INITIAL
                    // event, or when message or the baseline is missing.
                    current_updates.put("main", pageHtml.get("main"));
                }

                // a speed-only update is held back until the speed interval has passed
                send_message = true;
                if(current_updates.length() == 1 && current_updates.has("speed")) {
                    // Example: if fallbackSpeed were 5, a speed change 3.2 s after the last
                    // successful send is held back, and one 5.0 s after it is sent.
                    float secondsSinceLastSession = (float) ((Calendar.getInstance().getTimeInMillis() - WatchParameterParser.lastSessionTime) / 1000.0);
                    // lastSessionTime holds the timestamp of the last successfully sent message,
                    // so a lone speed change waits fallbackSpeed seconds from that point.
                    if (secondsSinceLastSession < NLService.gpsListener.fallbackSpeed)
                        send_message = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // These are filled only for messages that are not outdated. Otherwise both stay "",
            // and the payload length check below blocks the send.
            messageHashMap.put("payload", current_updates.toString());
                // The control dictionary becomes a JSON string through MapJsonConverter, and that
                // text is what the change check compares.
                messageHashMap.put("controlString", MapJsonConverter.toJsonObject(controlStringHashMap).toString());
        }

        // A call without a new notification, which reuses lastNotification, counts as ongoing. A
        // notification that is not ongoing is never sent.
        boolean isOngoing = sbn != null ? sbn.isOngoing() : true;

        // The payload must be non-empty, a session must still be active, and the notification must
        // be ongoing; a held-back speed update fails the first test.
        if(send_message && messageHashMap.get("payload").length() > 0 && (consumerSessionActive || providerSessionActive) && isOngoing) {
                    // && binds tighter than ||, so this sends on INITIAL, or when the payload
                    // changed and is longer than 2 characters, or when the control string changed.
                    // An empty diff serializes as "{}", which is 2 characters, so it counts as a
                    // payload change only if the control string also differs.
                    if (lastWatchEvent.equals("INITIAL") || !messageHashMap.get("payload").equals(lastSentMessage.get("payload")) && messageHashMap.get("payload").length() > 2 || !messageHashMap.get("controlString").equals(lastSentMessage.get("controlString"))) {
                        try {
                            // Above 1000 characters both slices are in range, so the substrings
                            // cannot throw.
                            if (messageHashMap.get("payload").length() > 1000) {
                                // Long payloads are logged as their first 300 and last 1000
                                // characters.
                                Log.e("SENDING", ":" + messageHashMap.get("controlString") + messageHashMap.get("payload").substring(0, 300) + "   . . .   " + messageHashMap.get("payload").substring(messageHashMap.get("payload").length() - 1000));
                            } else {
                                Log.e("SENDING", ":" + messageHashMap.get("controlString") + messageHashMap.get("payload"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        if(sbn != null) {
                            try {
                                // The posting delay is only logged and does not affect sending.
                                long delay = Calendar.getInstance().getTimeInMillis() - sbn.getPostTime();
                                double delayInSec = delay / 1000.0;
                                Log.i("delayInSec :", "" + delayInSec);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // result stays false if neither service call runs, and the call then
                        // returns before the baseline moves.
                        boolean result = false;
                        try {
                            // A terminate command clears the session flag only after it has been
                            // handed to the service. Later calls then return early at the session
                            // check.
                            if (consumerSessionActive) {
                                // A null instance counts as a failed send.
                                ConsumerServiceNew consumerServiceNew = ConsumerServiceNew.getInstance();
                                if (consumerServiceNew != null) {
                                    Log.i("consumerServiceNew :","SENDING");
                                    result = consumerServiceNew.sendMessage(messageHashMap, message);
                                    if(controlStringHashMap.containsKey("terminate")) {
                                        consumerSessionActive = false;
                                        // resetTimer and stopTimer run right after a terminate
                                        // send, whatever its result.
                                        consumerServiceNew.resetTimer();
                                    }
                                } else {
                                    Log.i("consumerService :","NULL IN MESSAGE SEND");
                                    result = false;
                                }
                            } else if (providerSessionActive) {
                                ProviderServiceNew providerServiceNew = ProviderServiceNew.getInstance();
                                if (providerServiceNew != null) {
                                    Log.i("providerService :","SENDING");
                                    result = providerServiceNew.sendControlMessage(messageHashMap, message);
                                    if (controlStringHashMap.containsKey("terminate")) {
                                        providerSessionActive = false;
                                        providerServiceNew.stopTimer();
                                    }
                                } else {
                                    Log.i("providerService :","NULL IN MESSAGE SEND");
                                    result = false;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Sent state is recorded only on success. After a failure, the next call
                        // compares against the older sent message and builds the same update
                        // again.
                        if (result) {
                            // The sent map itself, not a copy, becomes the baseline for the change
                            // check.
                            lastSentMessage = messageHashMap;
                            // Restarting startTime resets the secondsSinceLastUpdate figure in the
                            // status log.
                            WatchParameterParser.startTime = Calendar.getInstance().getTimeInMillis();
                            if (message != null) {
                                // A postTime of 0 sets lastSessionTime to 0, which disables the
                                // outdated check and lets the next speed-only update through at
                                // once.
                                WatchParameterParser.lastSessionTime = message.postTime;
                            }
                        } else {
                            return;
                        }
                    }
            // This runs whenever the outer send check passes and nothing failed to send, even if
            // the change check skips the send, so the diff baseline moves forward. A held-back
            // speed-only update or a failed send leaves the baseline in place, so the next diff
            // still includes those changes.
            previousState = currentState;
            // Stored by reference; the next call parses a new object, so the diff compares two
            // distinct pageContent maps.
            lastMessage = message;
            // INITIAL is consumed once, so later calls use the diff path.
            if(WatchParameterParser.lastWatchEvent.equals("INITIAL")) {
                WatchParameterParser.lastWatchEvent = "";
            }
        }
    }

    /**
     * Runs on every sendMessage call, so revoking listener access switches the watch to the
     * ENABLE_LISTENER page on the next call.
     */
    public static boolean isNotificationListenerEnabled(Context thisContext) {
        boolean isNotificationEnabled = false;
        try {
            String enabledListeners = Settings.Secure.getString(thisContext.getContentResolver(), "enabled_notification_listeners");
            // The setting is a colon-separated list of component names, and this matches on the
            // package name. A null setting throws, is caught, and yields false.
            isNotificationEnabled = enabledListeners.contains("calvovio.app.gears3navigation");
        } catch(Exception e) {
            Log.i("onCreate :","isNotificationEnabled " + isNotificationEnabled);
        }
        return isNotificationEnabled;
    }

}
