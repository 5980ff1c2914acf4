/*
 * Keeps the watch's reported state in static fields and turns messages from the watch into
 * preference changes and phone-side actions. parseParameters splits a semicolon-separated status
 * payload and updates resolution, brightness and dimming. It then applies any "pref:name:value"
 * event, and on a new session or an INITIAL event it counts starts, may launch navigation and
 * starts a repeating check timer once. applyResolutionLayout derives layout sizes from the stored
 * resolution on every parse, buildSettingsMap packs the stored preferences into one message for
 * the watch, and parseWatchModel sets the resolution default and the voice flag that a later voice
 * request reads.
 */
package calvovio.app.gears3navigation;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class WatchParameterParser
{
    /**
     * Default resolution and round flag until a payload supplies others; applyResolutionLayout
     * reads them and forces the round flag for known sizes.
     */
    public static int watchWidth=360;
    public static int watchHeight=360;
    public static int watchIsCircular=1;
    /**
     * Brightness from the payload; -1.0 is kept as is, any other value below 0.3 is raised to 0.3.
     */
    public static double brightness=0.5;
    public static double brightnessStep=0.1;
    public static boolean dimmingAllowed=true;
    public static String watchModelName="NA";
    /**
     * Set by parseWatchModel; when false, a watch request to enable voice gets a popup instead of
     * a preference write.
     */
    public static boolean voiceOutputSupported=true;
    /**
     * Event string of the latest parse, empty when the payload failed or ended before field 8.
     */
    public static String lastWatchEvent="";
    /**
     * parseParameters only ever sets this true, on any pref: event, even one that then fails.
     */
    public static boolean prefChanged=false;
    /**
     * Payload field 11 as sent, unchanged when the payload is shorter.
     */
    public static String watchUnits="NA";
    /**
     * Whole seconds since the last maps notification, computed only for an INITIAL event that
     * passes the auto-start checks.
     */
    public static float secondsSinceLastStart=0;
    public static String pendingPayload="";
    public static String lastControlString = "";
    /**
     * Time at which a session step last took brightness from the payload.
     */
    public static long lastBrightnessTime=0;
    public static long lastSessionTime =0;
    public static long startTime = Calendar.getInstance().getTimeInMillis();
    public static long lastUpdateTime = 0;
    public static String lastInstruction = "";
    public static String lastIconHash = "";
    public static int brightnessHoldSeconds = 10;
    public static long lastStartAttemptTime = 0;
    public static boolean suppressSync = false;
    public static int lastConnectionLostReason = 0;


    /**
     * Fields expected: 0 with an optional scale after "!", 1 width, 2 height, 3 round flag, 4
     * brightness, 7 dimming, 8 event, 9 a number, 10 density, 11 units. One try covers these
     * steps, so a missing or malformed field stops the rest of that block but keeps earlier
     * updates, and the session step below still runs. Returns the event string.
     */
    public static String parseParameters(Context ctx, String payload)
    {
        Log.i("parseParameters:", payload);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);


        // String.split drops trailing empty strings, so a payload ending in semicolons yields
        // fewer fields and a later index throws.
        String[] params = payload.split(";");
        int msgLength = params.length;

        String lastWatchEventLocal="";

        try
        {
            // E.g. a first field "x!420" sets layoutScale to 420; without "!" the scale is kept.
            if(params[0].split("!").length>1)
                layoutScale = Integer.parseInt(params[0].split("!")[1]);

            // Parsed only as a check: a non-numeric brightness throws here, before any resolution
            // change. Commas become dots so either decimal mark parses.
            Double.parseDouble(params[4].replace(",", "."));

            // Resolution is rewritten and stored only when the reported height differs from the
            // current one.
            if(watchHeight!=Integer.parseInt(params[2])) //log/update resolutions
            {
                watchWidth=Integer.parseInt(params[1]);
                watchHeight=Integer.parseInt(params[2]);
                watchIsCircular=Integer.parseInt(params[3]);

                // A reported -1 is kept as 0, not round.
                if(watchIsCircular==-1)
                    watchIsCircular=0;

                try
                {
                    // Stored under device_ keys, which buildSettingsMap leaves out of the settings
                    // sent back.
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("device_watchResoultionHeight", watchHeight);
                    editor.putInt("device_watchResoultionWidth", watchWidth);
                    editor.putInt("device_watchDisplayIsCircular", watchIsCircular);
                    editor.apply();
                }
                catch(Exception e)
                {
                    Log.i("error", e.toString());
                }

            }

            // Runs on every parse, so layout sizes follow the current resolution even when it did
            // not change.
            applyResolutionLayout();


            //update brightness

            if(NavigationMessenger.sessionReady)
            {
                Log.i("setInitialBrightness :","after0 from "+brightness+" to "+params[4]);
                // Taken only while a session is pending; e.g. 0.8 becomes about 0.7, and 0.35
                // becomes 0.25, which the next check raises to 0.3.
                brightness= Double.parseDouble(params[4].replace(",", "."));
                lastBrightnessTime=Calendar.getInstance().getTimeInMillis();
                if(brightness>=0.3 && brightness<=1.0)
                    brightness=brightness-0.1;
            }


            // Applies on every parse, so a low value kept from earlier is raised too; -1.0 passes
            // unchanged.
            if(brightness<0.3 && (brightness!=-1.0))
                brightness = 0.3;

            //log onscreen dimming status

            if(params[7].equals("false"))
                dimmingAllowed=false;
            else
                dimmingAllowed=true;


            //check preference changes

            lastWatchEventLocal=params[8];

            Log.i("RECEIVED:", "lastWatchEvent:"+lastWatchEventLocal);

            // Events look like pref:name:value; when the value part is missing, prefData[2] throws
            // before the commit and nothing from that event is saved.
            if(lastWatchEventLocal.contains("pref:"))
            {
                String[] prefData = lastWatchEventLocal.split(":");
                prefChanged=true;
                SharedPreferences.Editor editPref = sharedPref.edit();

                // Each name maps to one preference key; an unknown name writes nothing, yet the
                // commit below still runs.
                if(prefData[1].equals("time"))
                {
                    if(prefData[2].equals("true"))
                        editPref.putBoolean("preferences_checkbox_clock", true);
                    else
                        editPref.putBoolean("preferences_checkbox_clock", false);
                }
                else
                if(prefData[1].equals("eta"))
                {
                    // The value is stored as sent; anything other than true or false also switches
                    // the clock on.
                    editPref.putString("preferences_listpref_eta", prefData[2]);

                    if(!prefData[2].equals("true") && !prefData[2].equals("false"))
                        editPref.putBoolean("preferences_checkbox_clock", true);
                }
                else
                if(prefData[1].equals("speed"))
                {
                    if(prefData[2].equals("true"))
                    {
                        // Without fine-location permission the speed preference is left unchanged:
                        // the settings screen opens with a tick request, the watch gets a popup,
                        // and the permission is asked for later.
                        if (!(ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED))
                        {
                            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context
                            // that is not an activity.
                            Intent intent = new Intent(ctx, SettingsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("tickSpeedBox", "1");
                            try
                            {

                                ctx.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                String controlString2 = "{\"p_popup\":\"" + ctx.getResources().getString(R.string.notificationAccessWatch2) + "\"}";
                                String payload2 = "";
                                HashMap<String, String> dataMsg2 = new HashMap<String, String>();
                                dataMsg2.put("controlString", controlString2);
                                dataMsg2.put("payload", payload2);

                                // The consumer session is tried first; the provider session is
                                // used only when no consumer session is active, and a missing
                                // service instance only logs.
                                if (NavigationMessenger.consumerSessionActive)

                                {
                                    ConsumerServiceNew csn = ConsumerServiceNew.getInstance();
                                    if (csn != null)
                                        csn.sendMessage(dataMsg2, null);
                                    else
                                        Log.i("consumerService :", "NULL IN MESSAGE SEND");

                                } else if (NavigationMessenger.providerSessionActive)

                                {
                                    ProviderServiceNew psn = ProviderServiceNew.getInstance();
                                    if (psn != null)
                                        psn.sendControlMessage(dataMsg2, null);
                                    else
                                        Log.i("providerService :", "NULL IN MESSAGE SEND");

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // request the permission after a delay, retry once on failure
                            Handler mHandler = new Handler();
                            // The request runs 1 s later on this thread's looper against whatever
                            // SettingsActivity.activeInstance holds then; if it throws, one more
                            // attempt follows 2 s after that.
                            mHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run() {
                                   try
                                   {
                                       ActivityCompat.requestPermissions(SettingsActivity.activeInstance, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 8);
                                   }
                                   catch(Exception e)
                                    {
                                        Handler mHandler = new Handler();
                                        mHandler.postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run() {
                                                try
                                                {
                                                    ActivityCompat.requestPermissions(SettingsActivity.activeInstance, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 8);
                                                }
                                                catch(Exception e)
                                                {
                                                    e.printStackTrace();
                                                }

                                            }
                                        }, 2000L);
                                       e.printStackTrace();
                                    }

                                }
                            }, 1000L);


                        }
                        else
                            editPref.putBoolean("preferences_checkbox_speed", true);
                    }
                    else
                        editPref.putBoolean("preferences_checkbox_speed", false);
                }
                else
                if(prefData[1].equals("voice"))
                {
                    if(prefData[2].equals("true")==false)
                        editPref.putBoolean("preferences_checkbox_voiceoutput", false);
                    else
                    {
                        // Voice is enabled only if parseWatchModel left voiceOutputSupported true;
                        // otherwise the watch gets a no-speaker popup and the preference keeps its
                        // value.
                        if(voiceOutputSupported)
                            editPref.putBoolean("preferences_checkbox_voiceoutput", true);
                        else
                        {
                            try {
                                String controlString = "{\"p_popup\":\"" + ctx.getResources().getString(R.string.watch_has_no_speaker) + "\"}";
                                String popupPayload = "";
                                HashMap<String, String> dataMsg = new HashMap<String, String>();
                                dataMsg.put("controlString", controlString);
                                dataMsg.put("payload", popupPayload);
                                if (NavigationMessenger.consumerSessionActive) {
                                    ConsumerServiceNew csn = ConsumerServiceNew.getInstance();
                                    if (csn != null)
                                        csn.sendMessage(dataMsg, null);
                                    else
                                        Log.i("consumerService :", "NULL IN MESSAGE SEND");
                                } else if (NavigationMessenger.providerSessionActive) {
                                    ProviderServiceNew psn = ProviderServiceNew.getInstance();
                                    if (psn != null)
                                        psn.sendControlMessage(dataMsg, null);
                                    else
                                        Log.i("providerService :", "NULL IN MESSAGE SEND");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
                else
                if(prefData[1].equals("vibration"))
                {
                    // off maps to -1, short to 0, long to 1, and any other value to 2.
                    if(prefData[2].equals("off"))
                        editPref.putString("preferences_listpref_vibduration", "-1");
                    else
                    if(prefData[2].equals("short"))
                        editPref.putString("preferences_listpref_vibduration", "0");
                    else
                    if(prefData[2].equals("long"))
                        editPref.putString("preferences_listpref_vibduration", "1");
                    else
                        editPref.putString("preferences_listpref_vibduration", "2");
                }
                else
                if(prefData[1].equals("autostart"))
                {
                    if(prefData[2].equals("true"))
                        editPref.putBoolean("preferences_checkbox_autostart_watch", true);
                    else
                    editPref.putBoolean("preferences_checkbox_autostart_watch", false);

                }
                else
                if(prefData[1].equals("top"))
                {
                    if(prefData[2].equals("true"))
                        editPref.putBoolean("preferences_checkbox_force_foreground", true);
                    else
                    editPref.putBoolean("preferences_checkbox_force_foreground", false);
                }
                else
                if(prefData[1].equals("dim"))
                {
                    if(prefData[2].equals("true"))
                        editPref.putBoolean("preferences_checkbox_energysaving", true);
                    else
                    editPref.putBoolean("preferences_checkbox_energysaving", false);

                }
                else
                if(prefData[1].equals("units"))
                {
                    if(prefData[2].equals("true"))
                        editPref.putBoolean("preferences_checkbox_units", true);
                    else
                    editPref.putBoolean("preferences_checkbox_units", false);

                }
                else
                if(prefData[1].equals("rotate"))
                {
                    // Only true or false change the setting; any other value leaves it unchanged.
                    if(prefData[2].equals("true"))
                        editPref.putBoolean("preferences_listpref_rotateByRing", true);
                    else
                    if(prefData[2].equals("false"))
                        editPref.putBoolean("preferences_listpref_rotateByRing", false);

                }
                else
                if(prefData[1].equals("end"))
                {
                    try {

                        // Fires the first action of the last navigation notification on API 19 or
                        // later; any failure, such as a notification without actions, is only
                        // printed.
                        if (NavigationMessenger.mapsPresent && (NavigationMessenger.lastNotification != null) && (Build.VERSION.SDK_INT >= 19)) {
                            NavigationMessenger.lastNotification.getNotification().actions[0].actionIntent.send();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // commit writes synchronously and covers whichever key was set above.
                editPref.commit();

            }

            // Another parse used only as a check: a non-numeric field 9 ends the block before
            // units are read.
            Double.parseDouble(params[9].replace(",", "."));
            String watchDensity = params[10];


            watchUnits=params[11];


        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        Log.i("onReceive:",payload+"::"+msgLength+"elements::"+watchWidth+" "+watchHeight+" "+watchIsCircular+" "+brightness+" "+lastWatchEventLocal);

        try
        {
            // Runs on every INITIAL event and once per session signal, because sessionReady is
            // cleared at the end.
            if ((NavigationMessenger.sessionReady) || (lastWatchEventLocal.equals("INITIAL")))
            {
                Log.i("NEW SESSION DETECTED:", "lastWatchEvent:" + lastWatchEventLocal);

                if (sharedPref != null)
                {
                    SharedPreferences.Editor editor = sharedPref.edit();

                    // startNumber counts sessions; on the first one the ETA option is switched on
                    // for a 432-pixel-high or 320x320 screen.
                    int currentStartNumber = sharedPref.getInt("startNumber", 0);

                    if (currentStartNumber==0)
                    {
                        if ((watchHeight==432) || ((watchHeight==320) && (watchWidth==320)))
                            editor.putBoolean("preferences_checkbox_eta", true);
                    }
                    editor.putInt("startNumber", (currentStartNumber + 1));
                    // Debug is switched off at every session start.
                    editor.putBoolean("preferences_checkbox_debug", false);

                    editor.commit();

                }//END sharedPref not null

                // The long division happens before the float conversion, so the result is whole
                // seconds, e.g. 61999 ms gives 61.
                float secs = (Calendar.getInstance().getTimeInMillis() - NavigationMessenger.lastMapsAutoStartTime)/1000;


                boolean mapsPresent = NavigationMessenger.isNotificationListenerEnabled(ctx);

                // Together with the 180 s check below, navigation starts only when the
                // notification listener is enabled and enough time has passed since both the last
                // auto-start and the last maps notification.
                if ((lastWatchEventLocal.equals("INITIAL")) && (mapsPresent) && (secs > 60) )  //1 minute anti-looping
                {

                    secondsSinceLastStart = (Calendar.getInstance().getTimeInMillis() - NavigationMessenger.lastNotificationTime)/1000;

                    if(secondsSinceLastStart>180) // more than 3 minutes: start maps navigation
                    {

                        Log.i("autostart maps :","mapsIsRunning create body, last event:"+lastWatchEventLocal);

                        NavigationMessenger.lastMapsAutoStartTime =Calendar.getInstance().getTimeInMillis();

                        // The navigation: URI asks a handling app to open; without a handler the
                        // exception is only logged.
                        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:"));
                        try
                        {
                            ctx.startActivity(myIntent);
                        }
                        catch(Exception e)
                        {
                            Log.i("error :","thisContext.startActivity(myIntent)");
                        }


                    }
                }

                // Updating this here means another INITIAL event within 180 s of this one does not
                // start navigation again.
                NavigationMessenger.lastNotificationTime = Calendar.getInstance().getTimeInMillis();


                // Created only on the first session step and reused afterwards; it fires at once
                // and then every 2000 ms.
                if(sessionTimer==null)
                {
                    sessionTimer = new Timer();
                    sessionTimer.schedule(new TimerTask() {
                        @Override
                        public void run()
                        {
                            // Each tick asks the notification listener, when one is running, to
                            // check for a navigation notification.
                            NLService nls = NLService.getInstance();
                            if (nls != null)
                                nls.isMapsNotificationActive(true, true);

                            try
                            {
                                // The admin screen's instructions are refreshed only while it is
                                // resumed and needs no maps prompt, no navigation notification has
                                // been recorded in preferences, and it started more than 90 s ago.
                                if ((AdministrationActivity.resumed) && (!AdministrationActivity.mapsPromptNeeded))
                                {

                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
                                    long currentTime = Calendar.getInstance().getTimeInMillis();
                                    double secondsSinceStart = (currentTime - AdministrationActivity.startTime)/1000.0; //seconds

                                    // The empty then-branch means the refresh below runs only when
                                    // mapsNotificationDetected is false or absent.
                                    if (sharedPreferences.getBoolean("mapsNotificationDetected", false));
                                    else
                                    {
                                        if (secondsSinceStart > 90)
                                        {
                                            Log.i("rebuildAdminScreen :", "test color set to red");
                                            AdministrationActivity.instance.refreshInstructions();
                                        }
                                    }

                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                    }, 0, 2000);
                }


                // Clearing the flag makes the brightness update and this step wait for the next
                // session signal.
                NavigationMessenger.sessionReady=false;
            }
        }//try
        catch(Exception e)
        {
            e.printStackTrace();
        }



        lastWatchEvent=lastWatchEventLocal;

        return lastWatchEventLocal;

    }



    public static Timer sessionTimer = null;

    /**
     * Builds a p_settings message: each preference whose key lacks device_ becomes key:value| with
     * the checkbox and list prefixes removed, e.g. preferences_checkbox_units=true gives
     * units:true|. Resolution keys are left out through that filter.
     */
    public static HashMap<String, String> buildSettingsMap(Context ctx)
    {
        String controlString="{\"p_settings\":\"";

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        Map<String, ?> keys = sharedPrefs.getAll();

        for (Map.Entry<String, ?> entry : keys.entrySet())
        {
            Log.d("map values", entry.getKey() + ": " + entry.getValue().toString());

            if(!entry.getKey().contains("device_"))
                controlString = controlString + entry.getKey().replace("preferences_checkbox_", "").replace("preferences_listpref_", "") + ":" + entry.getValue().toString()+"|";
        }

        controlString = controlString + "\"}";

        HashMap<String, String> dataMsg = new HashMap<String, String>();
        dataMsg.put("controlString", controlString);
        // Sent with an empty payload, the same shape as the popup messages in parseParameters.
        dataMsg.put("payload", "");

        return dataMsg;
    }


    /**
     * Replaced by the number after "!" in the first payload field.
     */
    public static int layoutScale=400;
    public static int layoutOffset = 30;
    public static int layoutGravity = -1;

    public static int layoutTextSize=142;
    public static int layoutMarginTop=78;
    public static int layoutMarginBottom=-15;
    public static int layoutIconSize = 60;
    public static String layoutWrapStyle="word-wrap:normal;";
    public static int layoutRowHeight = 62;
    public static int layoutSpeedSize = 72;
    public static int layoutDistanceSize = 85;
    public static int layoutEtaSize = 35;
    public static int layoutLabelSize = 28;
    public static int layoutPadding = 19;

    /**
     * Every size is first reset to the defaults so nothing from a previous resolution carries
     * over. A known resolution then overrides sizes and forces the round flag, while an unknown
     * one keeps the defaults and the flag the watch reported.
     */
    public static void applyResolutionLayout()
    {
        // preset defaults
        layoutTextSize=142;
        layoutMarginTop=78;
        layoutMarginBottom=-15;
        layoutIconSize = 60;
        layoutWrapStyle="word-wrap:normal;";
        layoutRowHeight = 62;
        layoutSpeedSize = 72;
        layoutDistanceSize = 85;
        layoutEtaSize = 35;
        layoutLabelSize = 28;
        layoutPadding = 19;

        if ((watchWidth==320) && (watchHeight==320)) // 320x320
        {
            watchIsCircular = 0;
            layoutTextSize=120;
            layoutMarginTop=69;
            layoutMarginBottom=-13;
            layoutIconSize = 53;
            layoutRowHeight = 55;
            layoutSpeedSize = 64;
            layoutDistanceSize = 76;
            layoutEtaSize = 31;
            layoutLabelSize = 25;
            layoutPadding = 17;
        }
        else
        if ((watchWidth==360) && (watchHeight==360)) // 360x360 -- default
        {
            watchIsCircular = 1;
        }
        else
        if ((watchWidth==360) && (watchHeight==480)) // 360x480
        {
            watchIsCircular = 0;
        }
        else
        if ((watchWidth==216) && (watchHeight==432)) // 216x432
        {
            // For this narrow screen only the wrap style changes; the sizes stay at the defaults.
            watchIsCircular = 0;
            layoutWrapStyle="word-wrap:break-word;";
        }
        else
        if ((watchWidth==400) && (watchHeight==400)) // 400x400
        {
            watchIsCircular = 1;

            layoutTextSize = 158;
            layoutMarginTop=87;
            layoutMarginBottom=-17;
            layoutIconSize = 67;
            layoutRowHeight = 69;
            layoutSpeedSize = 80;
            layoutDistanceSize = 94;
            layoutEtaSize = 39;
            layoutLabelSize = 31;
            layoutPadding = 21;
        }
        else
        if ((watchWidth==348) && (watchHeight==250)) // 348x250 -- defaults scaled down
        {
            watchIsCircular = 0;

            // Each default is scaled and the int cast truncates toward zero: 142 gives 98, 78
            // gives 54, 60 gives 41 and -15 gives -10.
            layoutTextSize = (int)(layoutTextSize * 0.6944444444444444);
            layoutMarginTop = (int)(layoutMarginTop * 0.6944444444444444);
            layoutMarginBottom = (int)(layoutMarginBottom * 0.6944444444444444);
            layoutIconSize = (int)(layoutIconSize * 0.6944444444444444);
            layoutRowHeight = (int)(layoutRowHeight * 0.6944444444444444);
            layoutSpeedSize= (int)(layoutSpeedSize * 0.6944444444444444);
            layoutDistanceSize = (int)(layoutDistanceSize * 0.6944444444444444);
            layoutEtaSize = (int)(layoutEtaSize * 0.6944444444444444);
            layoutLabelSize = (int)(layoutLabelSize * 0.6944444444444444);
            layoutPadding = (int)(layoutPadding * 0.6944444444444444);
        }

    }

    /**
     * A null model changes nothing. Otherwise characters 4 to 6 are read as a number, e.g.
     * ABCD800X gives 800, and a number from 600 to 990 other than 750 stores a 360x360 round
     * resolution. A model that is too short or not numeric there only prints an error, and the
     * voice check still runs.
     */
    public static void parseWatchModel(Context ctx, String model)
    {
        Log.i("parseWatchModel :", "watch model:" + model);

        if(model!=null)
        {
            try
            {
                int modelNumber = Integer.parseInt(model.substring(4, 7));
                if ((modelNumber>=600) && (modelNumber<=990) && (modelNumber!=750)) // model numbers 600-990 except 750: round 360x360 display
                {
                    try
                    {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                        editor.putInt("device_watchResoultionHeight", 360);
                        editor.putInt("device_watchResoultionWidth", 360);
                        editor.putInt("device_watchDisplayIsCircular", 1);
                        editor.apply();
                    }
                    catch(Exception e)
                    {
                        Log.i("error", e.toString());
                    }
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // Reset before the prefix check, so a model shorter than six characters leaves voice
            // supported.
            voiceOutputSupported=true;

            if(model.length()>=6)
            {
                // A model starting with one of these five six-character prefixes turns voice
                // support off and writes the voice preference off at once.
                if ((model.substring(0, 6).equals("SM-R72")) || (model.substring(0, 6).equals("SM-R60")) ||
                        (model.substring(0, 6).equals("SM-R50")) || (model.substring(0, 6).equals("SM-R36")) || (model.substring(0, 6).equals("SM-R35")))
                {
                    voiceOutputSupported=false;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
                    editor.putBoolean("preferences_checkbox_voiceoutput", false);
                    editor.commit();
                }
                else
                    voiceOutputSupported=true;
            }
            else
                Log.i("error :","watch model too short:"+model);
        }

    }//parseWatchModel

}
